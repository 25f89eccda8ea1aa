/*
 * Plays the game through Emu and checks battles by the numbered states of GameCanvas and
 * BattleScreen. JUnit runs the tests by name, and that order matters. Tests a to d share one live
 * battle, which a starts and d leaves by fleeing. Tests r1 to r6 build their own BattleScreen with
 * rig while the hero waits on the map. Test z loses a real battle last. Random rolls are pinned by
 * setting roll just before the action that rolls and setting it back to -1 right after.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Random battles played on the real MIDlet: the wolf on the village map, the hero's
 * skill, item and flee commands, a won and a lost battle; then the battle rules on a second
 * BattleScreen that the game loop does not drive, while the game waits on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Shared with BattleBossTest, which calls start() and reuses this canvas.
     */
    static GameCanvas game;
    /** When not -1, Gfx.randomInt(lo, hi) returns lo + roll % (hi - lo). */
    static int roll = -1;

    @BeforeClass
    public static void start() {
        Emu.start();
        game = Emu.canvas();
        // Only nextInt() is replaced; roll is read on every call, so a roll left set would fix
        // every later roll too, including the game loop's.
        Gfx.rnd = new Random() {
            public int nextInt() {
                return roll < 0 ? super.nextInt() : roll * 2;
            }
        };
    }

    /** New game from the title; the opening is skipped with keys until the hero walks. */
    static void newGame() {
        // FIRE on the title starts a new game; playUntilControl then keys through the opening.
        Emu.tap(Emu.FIRE);
        Emu.playUntilControl();
    }

    static Actor actor(String name) {
        // Null while the actor is not on the current map; walkTo then just waits a frame.
        return (Actor) Emu.call(null, "findActor", name);
    }

    /** Steps towards the actor until the map is left (a battle, a talk); talk presses fire after each step. */
    static void walkTo(String name, boolean talk) {
        // State 5 is the map: stepping stops as soon as a battle or talk takes over, or after 400
        // steps, and the assert below fails if the map is still showing.
        for (int i = 0; i < 400 && GameCanvas.state == 5; i++) {
            Actor a = actor(name);
            if (a == null) {
                Emu.waitFrames(1);
            } else {
                // The actor's position is read again each step, since it may be moving.
                step(a.x, a.y, talk);
            }
        }
        assertTrue(GameCanvas.state != 5);
    }

    /** One short step towards the point, the longer way first. */
    static void step(int x, int y, boolean talk) {
        int dx = x - game.hero.x, dy = y - game.hero.y;
        // Picks the axis with the larger distance; a tie goes vertical. Example: dx -30, dy 10
        // gives LEFT; dx 5, dy 5 gives DOWN.
        int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Emu.LEFT : Emu.RIGHT) : (dy < 0 ? Emu.UP : Emu.DOWN);
        // Holding the key for two frames and then releasing keeps the move short, so the hero
        // cannot overshoot far.
        Emu.press(key);
        Emu.waitFrames(2);
        Emu.release(key);
        if (talk) {
            Emu.tap(Emu.FIRE);
        }
    }

    /** Pops messages and waits until the hero's command turn (or the battle is over). */
    static void waitForTurn() {
        // Ends at the hero's command turn (canvas 15 with battle phase 2) or when the battle phase
        // reaches 17, with a cap of 600 frames. States 8 and 6 are messages and dialogue, which
        // FIRE pops.
        for (int i = 0; i < 600 && !(GameCanvas.state == 15 && BattleScreen.state == 2) && BattleScreen.state != 17; i++) {
            if (GameCanvas.state == 8 || GameCanvas.state == 6) {
                Emu.tap(Emu.FIRE);
            } else if (GameCanvas.state == 5 && GameCanvas.scriptState == 2) {
                // Back on the map with the script in state 2: no turn will come.
                return;
            } else {
                Emu.waitFrames(1);
            }
        }
    }

    /** Waits while the battle is in the given phase. */
    static void waitWhile(int phase) {
        // No assert here; callers check the phase they expect afterwards.
        for (int i = 0; i < 200 && BattleScreen.state == phase; i++) {
            Emu.waitFrames(1);
        }
    }

    /** Waits for the first victory message, then pops them all. */
    static Vector rewards() {
        for (int i = 0; i < 60 && GameCanvas.state != 8; i++) {
            Emu.waitFrames(1);
        }
        return popMessages();
    }

    /** Pops every message; returns them in the order shown. */
    static Vector popMessages() {
        Vector seen = new Vector();
        // State 6 (dialogue) is pressed through as well, but only state 8 is held to one message
        // per press.
        for (int i = 0; i < 40 && (GameCanvas.state == 8 || GameCanvas.state == 6); i++) {
            int left = game.logList.size();
            if (left > 0) {
                seen.addElement(game.logList.elementAt(0));
            }
            Emu.tap(Emu.FIRE);
            if (left > 0 && GameCanvas.state == 8) {
                assertEquals("one message per press", left - 1, game.logList.size());
            }
        }
        return seen;
    }

    @Test
    public void a_touchingTheWolfStartsARandomBattle() {
        newGame();
        // Set on the hero's stats before touching the wolf; the battle copies them into
        // playerUnits.
        game.heroes[0].speed = 250;
        walkTo("野狼", false);
        assertEquals(15, GameCanvas.state);
        waitForTurn();
        BattleScreen b = game.battleScene;
        assertTrue(b.canEscape);
        assertTrue(b.enemyUnits.length == 2 || b.enemyUnits.length == 3);
        for (int i = 0; i < b.enemyUnits.length; i++) {
            Fighter e = b.enemyUnits[i];
            assertEquals("野狼", e.name);
            assertTrue(e.level == 1 || e.level == 2);
            // Wolf hp grows by 12 a level: 60 at level 1, 72 at level 2.
            assertEquals(60 + 12 * (e.level - 1), e.maxHp);
            // the gauge fills by speed each frame
            assertTrue(e.tick > 0 && e.tick % e.speed == 0);
        }
        assertEquals(game.heroes[0].hp, b.playerUnits[0].hp);
        assertEquals(game.heroes[0].maxMp, b.playerUnits[0].maxMp);
    }

    @Test
    public void b_skillNeedsMpThenHitsForTheNumbersShown() {
        BattleScreen b = game.battleScene;
        Fighter hero = b.playerUnits[0];
        // Three MP is below the skill's cost (it spends 5, from 45 to 40 below), so the menu must
        // refuse it and stay in phase 6.
        hero.mp = 3;
        Emu.tap(Emu.FIRE);
        assertEquals(6, BattleScreen.state);
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.FIRE});
        assertEquals("内力不足", game.logList.elementAt(0));
        popMessages();
        assertEquals(6, BattleScreen.state);
        hero.mp = 45;
        Emu.tap(Emu.FIRE);
        assertEquals(10, BattleScreen.state);
        Fighter target = b.enemyUnits[b.targetUnit];
        int hp = target.hp;
        // every number the skill shows, however few frames the test sees
        final Vector shown = new Vector();
        // Numbers are recorded only while phase 7 plays the skill, and the subclass sees each one
        // even if the test misses frames in which it is shown.
        b.damageNumbers = new Vector() {
            public synchronized void addElement(Object n) {
                if (BattleScreen.state == 7) {
                    shown.addElement(n);
                }
                super.addElement(n);
            }
        };
        roll = 98; // the wolf does not dodge
        Emu.tap(Emu.FIRE);
        assertEquals(40, hero.mp);
        waitWhile(7);
        int sum = 0;
        for (int k = 0; k < shown.size(); k++) {
            // Field 1 of each shown entry is the amount, so the sum is the total damage; the hp
            // check allows for the target dying at 0.
            sum += ((int[]) shown.elementAt(k))[1];
        }
        roll = -1;
        assertTrue(sum > 0);
        assertEquals(Math.max(0, hp - sum), target.hp);
    }

    @Test
    public void c_itemHealsAndTheCountGoesDown() {
        // Two of item 0 are added, so one use must leave one.
        GameCanvas.bag.addItem(0, 2);
        waitForTurn();
        Fighter hero = game.battleScene.playerUnits[0];
        hero.hp = 20;
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE});
        assertEquals(8, BattleScreen.state);
        Emu.tap(Emu.FIRE);
        assertEquals(11, BattleScreen.state);
        Emu.tap(Emu.FIRE);
        waitWhile(9);
        // From 20 hp to 70: item 0 heals 50 here.
        assertEquals(70, hero.hp);
        assertEquals(1, GameCanvas.bag.getItemCount(0));
    }

    @Test
    public void d_fleeIsRolledAndReturnsToTheMap() {
        waitForTurn();
        // 99 makes the flee roll fail; 0 below makes it succeed.
        roll = 99;
        Emu.tap(new int[] {Emu.UP, Emu.FIRE});
        roll = -1;
        assertEquals("逃跑失败", game.logList.elementAt(0));
        waitForTurn();
        int hp = game.battleScene.playerUnits[0].hp;
        roll = 0;
        Emu.tap(new int[] {Emu.UP, Emu.FIRE});
        roll = -1;
        for (int i = 0; i < 40 && GameCanvas.state != 5; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(5, GameCanvas.state);
        // Fleeing keeps the battle hp on the hero, and the hero's MP is expected at its maximum
        // again.
        assertEquals(hp, game.heroes[0].hp);
        assertEquals(game.heroes[0].maxMp, game.heroes[0].mp);
        // the wolf back at its place leaves the hero alone while the rules below run on the map
        game.heroHidden = true;
    }

    // ---- rules, on a BattleScreen of their own while the game waits on the map ----

    static Object call(Object o, String name, Object[] args) {
        // Reflection reaches BattleScreen's private members by name; a null object is for static
        // ones.
        return Emu.callOn(BattleScreen.class, o, name, args);
    }

    static Fighter unit(int x, int y) {
        Fighter f = new Fighter();
        f.load("hero_f", "hero_f", null);
        f.kind = 1;
        // Position and home start equal, so r4 can check that an enemy returns to exactly its
        // place.
        f.posX = f.homeX = x;
        f.posY = f.homeY = y;
        return f;
    }

    /** The hero against wolves of the given levels. */
    static BattleScreen rig(int[] levels) {
        // BattleScreen.state is static and shared with any live battle, so a rigged screen may
        // only run while the game has none.
        assertTrue("no live battle", GameCanvas.state != 15);
        BattleScreen r = new BattleScreen(game);
        Fighter h = unit(185, 195);
        CharacterStats s = game.heroes[0];
        h.hp = s.hp;
        h.maxHp = s.maxHp;
        h.maxMp = s.maxMp;
        // Fixed stats: r2's expected skill powers are computed from attack 40, defense 10 and
        // magic attack 20.
        h.attack = 40;
        h.defense = 10;
        h.magicAttack = 20;
        h.level = 1;
        h.speed = 10;
        r.playerUnits = new Fighter[] {h};
        r.playerEffects = new Sprite[1];
        r.enemyUnits = new Fighter[levels.length];
        r.enemyEffects = new Sprite[levels.length];
        for (int i = 0; i < levels.length; i++) {
            r.enemyUnits[i] = unit(68, 193);
            r.enemyUnits[i].level = levels[i];
            // Each enemy gets template 7 at its level, the same enemy id that r5's kill quest
            // counts.
            call(null, "applyTemplate", new Object[] {Integer.valueOf(levels[i]), Integer.valueOf(7), r.enemyUnits[i]});
        }
        return r;
    }

    static int lastShown(BattleScreen r, int field) {
        return ((int[]) r.damageNumbers.lastElement())[field];
    }

    @Test
    public void r1_fighterActionsEndByThemselves() {
        Fighter f = unit(0, 0);
        // Frame 0 of action 0 is 32 px wide for the hero_f art.
        assertEquals(32, f.getSize().width);
        f.setAction(3);
        int hits = 0;
        for (int i = 0; i < 20 && !f.isFinished(); i++) {
            f.update();
            hits += f.atHitFrame() ? 1 : 0;
        }
        assertEquals(f.getHitCount(), hits);
        assertTrue(f.isFinished());
        // setAction clears finished even when the same action is restarted.
        f.setAction(3);
        assertFalse(f.isFinished());
        f.setAction(5);
        for (int i = 0; i < 20; i++) {
            f.update();
        }
        // Action 5 is expected to end by itself and fall back to action 0; action 6 is expected to
        // leave the fighter dead.
        assertEquals(0, f.action);
        f.setAction(6);
        for (int i = 0; i < 20; i++) {
            f.update();
        }
        assertTrue(f.isDead);
    }

    @Test
    public void r2_damageIsSplitOverHitsCritsDoubleAndZeroStillHurts() {
        BattleScreen r = rig(new int[] {1});
        Fighter e = r.enemyUnits[0];
        e.hp = 100;
        roll = 50;
        // attack 30 on defense 10: 20 at 80 + 50 % 40 = 90 percent; a stronger defense gives a flat 10
        assertEquals(Integer.valueOf(18), call(null, "randomDamage", new Object[] {Integer.valueOf(30), Integer.valueOf(10)}));
        assertEquals(Integer.valueOf(9), call(null, "randomDamage", new Object[] {Integer.valueOf(5), Integer.valueOf(10)}));
        // damageEnemy(enemy 0, attack 30, 3 hits, 0) at roll 50: 100 hp to 90, with 10 shown last.
        call(r, "damageEnemy", new Object[] {Integer.valueOf(0), Integer.valueOf(30), Integer.valueOf(3), Integer.valueOf(0)});
        assertEquals(90, e.hp);
        assertEquals(0, lastShown(r, 0));
        assertEquals(10, lastShown(r, 1));
        // Same call with 51 as the last argument: 20 taken, double the 10 above, and field 0 of
        // the shown entry becomes 3.
        call(r, "damageEnemy", new Object[] {Integer.valueOf(0), Integer.valueOf(30), Integer.valueOf(3), Integer.valueOf(51)});
        assertEquals(70, e.hp);
        assertEquals(3, lastShown(r, 0));
        // Attack 0 still costs the wolf 6 hp; attack 500 takes it to 0 and switches it to the
        // death action 6.
        call(r, "damageEnemy", new Object[] {Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(0)});
        assertEquals(64, e.hp);
        call(r, "damageEnemy", new Object[] {Integer.valueOf(0), Integer.valueOf(500), Integer.valueOf(1), Integer.valueOf(0)});
        roll = -1;
        assertEquals(0, e.hp);
        assertEquals(6, e.action);
        // skill power: attack * scale% + base - defense (重击), the heal ignores defense (疗伤)
        BattleScreen.state = 7;
        r.skillId = 8;
        assertEquals(Integer.valueOf(40 * 120 / 100 + 20 - e.defense), call(r, "calcSkillPower", new Object[] {Integer.valueOf(0)}));
        r.skillId = 1;
        assertEquals(Integer.valueOf(20 * 50 / 100 + 40), call(r, "calcSkillPower", new Object[] {Integer.valueOf(0)}));
    }

    @Test
    public void r3_defenceBuffLastsUntilTheThirdTurn() {
        BattleScreen r = rig(new int[] {1});
        Fighter h = r.playerUnits[0];
        BattleScreen.state = 7;
        r.skillId = 3;
        call(r, "prepareSkill", new Object[0]);
        // updateSkill is pumped by hand because the game loop does not drive this screen; phase 1
        // marks the skill done.
        for (int i = 0; i < 40 && BattleScreen.state == 7; i++) {
            call(r, "updateSkill", new Object[0]);
        }
        assertEquals(1, BattleScreen.state);
        assertEquals(20, h.defense);
        assertEquals(3, h.defBuffTurns);
        // The buff doubles defense, from 10 to 20, for three ticks; the third tick restores 10 and
        // clears the counter.
        call(null, "tickStatus", new Object[] {h});
        call(null, "tickStatus", new Object[] {h});
        assertEquals(20, h.defense);
        call(null, "tickStatus", new Object[] {h});
        assertEquals(10, h.defense);
        assertEquals(0, h.defBuffTurns);
    }

    @Test
    public void r4_enemyWalksOutHitsTheHeroAndWalksBackToItsPlace() {
        BattleScreen r = rig(new int[] {1});
        Fighter h = r.playerUnits[0];
        Fighter e = r.enemyUnits[0];
        BattleScreen.state = 1;
        // Phase 13 starts the enemy's attack; the loop updates the screen and both sprites itself.
        call(r, "setState", new Object[] {Byte.valueOf((byte) 13)});
        int farthest = e.homeX, back = e.homeX;
        for (int i = 0; i < 100 && BattleScreen.state != 1; i++) {
            call(r, "update", new Object[0]);
            e.update();
            h.update();
            // farthest shows how far the wolf walked out; back takes the smallest x seen while
            // returning in phase 15, which must not go below home.
            farthest = Math.max(farthest, e.posX);
            if (BattleScreen.state == 15) {
                back = Math.min(back, e.posX);
            }
        }
        assertTrue(h.hp < h.maxHp);
        assertTrue(farthest > e.homeX + 50);
        assertEquals("never walks past its place", e.homeX, back);
        assertEquals(e.homeX, e.posX);
    }

    @Test
    public void r5_victoryPaysExpGoldDropsKillsAndArts() {
        BattleScreen r = rig(new int[] {1, 6});
        CharacterStats s = game.heroes[0];
        Mission quest = GameCanvas.missions[0];
        Mission kill = new Mission();
        kill.type = 2;
        kill.requirements = new int[] {7, 5};
        // Mission 0 is swapped for a kill quest needing 5 of enemy 7, with a new counter; both are
        // put back before the asserts, so a failure here does not leave them changed.
        GameCanvas.missions[0] = kill;
        PartyMember counter = new PartyMember();
        counter.progress = new int[1];
        GameCanvas.killProgress.addElement(counter);
        int money = GameCanvas.bag.money;
        int fang = GameCanvas.bag.getItemCount(10);
        MartialArt art = (MartialArt) s.martialArts.elementAt(0);
        int artLevel = art.level, artExp = art.currentExp;
        roll = 0;
        call(r, "endBattle", new Object[] {Boolean.TRUE});
        roll = -1;
        GameCanvas.missions[0] = quest;
        GameCanvas.killProgress.removeElement(counter);
        // Both wolves count, one each.
        assertEquals(2, counter.progress[0]);
        // wolves of level 1 and 6: (15 + 10) + (90 + 10) exp, 15 + 30 gold from getchance rows 0 and 1
        assertEquals(money + 45, GameCanvas.bag.money);
        assertEquals(fang + 2, GameCanvas.bag.getItemCount(10));
        Vector m = popMessages();
        assertEquals("得到经验:125", m.elementAt(0));
        assertTrue(m.contains("得到道具：金疮药*1"));
        assertTrue(m.contains("得到道具：止血散*1"));
        assertTrue(m.indexOf("得到金钱:45") > m.indexOf("得到道具：止血散*1"));
        // Either the art levelled up or it gained exactly 50 exp from the fight.
        assertTrue(art.level > artLevel || art.currentExp == artExp + 50);
    }

    @Test
    public void r6_setPieceLeadDropsExactlyOneEquipByWeight() {
        // Level -1 marks the map's set-piece lead, as with the bandit chief in BattleBossTest;
        // template 9 with 200 exp gives 300 gold and, at roll 0, one weighted equipment drop.
        BattleScreen r = rig(new int[] {-1});
        r.fromMap = true;
        r.enemyTypeIndex = 9;
        r.expGain = 200;
        r.enemyUnits[0].templateId = 9;
        int swords = GameCanvas.bag.equipment.size();
        roll = 0;
        call(r, "endBattle", new Object[] {Boolean.TRUE});
        roll = -1;
        Vector m = popMessages();
        assertEquals("得到经验:200", m.elementAt(0));
        assertTrue(m.contains("得到金钱:300"));
        assertEquals(swords + 1, GameCanvas.bag.equipment.size());
    }

    @Test
    public void z_losingRunsTheEndScript() {
        // With 1 hp and speed 1, and enemies at speed 1000 below, the wolves act first and the
        // hero dies. heroHidden is cleared so the wolf engages again.
        game.heroes[0].hp = 1;
        game.heroes[0].speed = 1;
        game.heroHidden = false;
        walkTo("野狼", false);
        for (int i = 0; i < 100 && BattleScreen.state != 1; i++) {
            Emu.waitFrames(1);
        }
        BattleScreen b = game.battleScene;
        for (int i = 0; i < b.enemyUnits.length; i++) {
            b.enemyUnits[i].speed = 1000;
        }
        Fighter hero = b.playerUnits[0];
        for (int i = 0; i < 200 && !hero.isDead; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(0, hero.hp);
        for (int i = 0; i < 100 && GameCanvas.state != 8; i++) {
            Emu.waitFrames(1);
        }
        assertTrue(((String) game.logList.elementAt(0)).startsWith("你身受重伤"));
        popMessages();
        // After the defeat messages the game is expected to end up in canvas state 2.
        for (int i = 0; i < 100 && GameCanvas.state != 2; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(2, GameCanvas.state);
    }
}
