/*
 * Plays one new game through the headless emulator and checks the party menu and the stat rules
 * behind it. Setup starts the MIDlet, plays the opening to the map and keeps the first two hero
 * records. The tests run in name order on that one shared game, so each builds on what the earlier
 * ones left: the quest picked in the first test brings 苏雪 and the gear that the equip, item and
 * quest tests use. A @Before step returns to map state 5 before each test. The r-tests call
 * GameCanvas methods by name through reflection and read the stats directly.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The party menu (state 9) played on the real MIDlet, in play order: 苏雪 joins through the
 * chief's quest, then each tab's job; then the growth and gear rules the tabs rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
    static GameCanvas game;
    /**
     * Elements 0 and 1 of game.heroes, fetched once in setup; tests read them and also set hp and
     * mp on them directly.
     */
    static CharacterStats hero, su;

    @BeforeClass
    public static void start() {
        Emu.start();
        game = Emu.canvas();
        // the wolf wandering near the village neither notices nor fights the hero: not wanted here
        game.heroHidden = true;
        // FIRE on the title screen starts a new game; playUntilControl then taps through the
        // opening until state 5 with scriptState 2.
        Emu.tap(Emu.FIRE);
        Emu.playUntilControl();
        hero = game.heroes[0];
        su = game.heroes[1];
    }

    /** Back on the map, whatever a failed test left open. */
    @Before
    public void toMap() {
        // States 9, 11 and 18 are left with SOFT_R and any other state is tapped with FIRE, which
        // advances messages. The loop stops at state 5, and its bound of 12 taps keeps a stuck
        // screen from looping forever, so the test's own asserts then fail.
        for (int i = 0; i < 12 && GameCanvas.state != 5; i++) {
            Emu.tap(GameCanvas.state == 9 || GameCanvas.state == 11 || GameCanvas.state == 18 ? Emu.SOFT_R : Emu.FIRE);
        }
    }

    /** Talks to the chief (walking up to him the first time) and picks 任务. */
    static void askChiefForQuest() {
        // UP is held for at most 100 frames until some actor is nearby; when the hero already
        // stands by the chief, nearbyActor is set and the loop ends at once.
        Emu.press(Emu.UP);
        for (int i = 0; i < 100 && game.nearbyActor == null; i++) {
            Emu.waitFrames(1);
        }
        Emu.release(Emu.UP);
        Emu.waitFrames(2);
        assertEquals("村长", game.nearbyActor.name);
        // The first FIRE starts the talk, then up to 30 more taps run the dialogue until the
        // choice list, state 12, appears.
        Emu.tap(Emu.FIRE);
        for (int i = 0; i < 30 && GameCanvas.state != 12; i++) {
            Emu.tap(Emu.FIRE);
        }
        // Three DOWN taps and FIRE select the 任务 entry, so this count is tied to that entry's
        // place in the chief's choice list.
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE});
        Emu.playUntilControl();
    }

    /** Opens the menu from the map on tab n and enters it. */
    static void openTab(int n) {
        Emu.tap(Emu.SOFT_L);
        assertEquals(9, GameCanvas.state);
        // Tabs 0 to 6 wrap around, so at most 7 DOWN taps reach any tab from wherever the cursor
        // starts.
        for (int i = 0; i < 7 && game.menuCursor != n; i++) {
            Emu.tap(Emu.DOWN);
        }
        assertEquals(n, game.menuCursor);
        Emu.tap(Emu.FIRE);
        assertTrue(game.tabOpen);
    }

    /** Leaves the tab and the menu. */
    static void close() {
        // The first SOFT_R closes the tab and the second leaves the menu, the same order the first
        // test checks step by step.
        Emu.tap(new int[] {Emu.SOFT_R, Emu.SOFT_R});
        assertEquals(5, GameCanvas.state);
    }

    /** Closes the message on screen and checks the menu is back. */
    static void dismiss() {
        // State 8 is the message; FIRE must return to the menu in state 9, not to the map.
        assertEquals(8, GameCanvas.state);
        Emu.tap(Emu.FIRE);
        assertEquals(9, GameCanvas.state);
    }

    /** A sum over the avatar box of the status page. */
    static long avatarPixels() {
        // Two frames first, so the screen shows the page after the last key. The rolling sum*31
        // over the 44 by 58 box is offset by the canvas origin; the long may overflow, which is
        // harmless because the value is only compared with another one.
        Emu.waitFrames(2);
        long sum = 0;
        for (int y = 46; y < 104; y++) {
            for (int x = 21; x < 65; x++) {
                sum = sum * 31 + Emu.screen().getRGB(game.originX + x, game.originY + y);
            }
        }
        return sum;
    }

    /**
     * A linear scan of learnedSkills; an empty array gives false.
     */
    static boolean knows(CharacterStats c, int skill) {
        for (int i = 0; i < c.learnedSkills.length; i++) {
            if (c.learnedSkills[i] == skill) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_menuOpensWithOneAvatarPerMemberAndMovesOverTheTabs() {
        // Must run first: the quest picked here is what adds 苏雪 and the gifts that the later tests
        // count on.
        askChiefForQuest();
        // the quest script: 苏雪 joins with her sword and sword art, gifts for the hero
        assertEquals(2, GameCanvas.party.size());
        assertEquals(13, su.equippedArts[2]);
        assertEquals(1, GameCanvas.bag.getEquipmentCount(1));
        assertEquals(2, GameCanvas.bag.getItemCount(0));
        assertEquals(1, GameCanvas.activeQuests.size());
        Emu.tap(Emu.SOFT_L);
        assertEquals(9, GameCanvas.state);
        assertEquals(2, game.avatars.length);
        // Two DOWN taps move the cursor from 0 to 2. Then three UP taps go 2, 1, 0 and wrap to 6,
        // the last tab.
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN});
        assertEquals(2, game.menuCursor);
        Emu.tap(new int[] {Emu.UP, Emu.UP, Emu.UP});
        assertEquals(6, game.menuCursor);
        Emu.tap(Emu.FIRE);
        assertTrue(game.tabOpen);
        Emu.tap(Emu.SOFT_R);
        assertFalse(game.tabOpen);
        Emu.tap(Emu.SOFT_R);
        assertEquals(5, GameCanvas.state);
        // The first follower is 苏雪's actor. Holding DOWN for 15 frames moves the hero, and the
        // follower's position must change with him.
        Actor follower = (Actor) game.followers.elementAt(0);
        int x = follower.x, y = follower.y, heroY = game.hero.y;
        Emu.press(Emu.DOWN);
        Emu.waitFrames(15);
        Emu.release(Emu.DOWN);
        assertTrue(game.hero.y > heroY);
        assertTrue("苏雪 follows the hero", follower.x != x || follower.y != y);
    }

    @Test
    public void b_statusLeftAndRightChangeMember() {
        openTab(0);
        long avatar = avatarPixels();
        // With two members, stepping right from member 1 wraps back to 0, and stepping left from
        // the first wraps to the second.
        Emu.tap(Emu.RIGHT);
        assertEquals(1, game.selectedRoleId);
        assertTrue("苏雪's avatar is drawn", avatar != avatarPixels());
        Emu.tap(new int[] {Emu.DOWN, Emu.RIGHT});
        assertEquals(0, game.selectedRoleId);
        Emu.tap(Emu.LEFT);
        assertEquals(1, game.partyCursor);
        close();
    }

    @Test
    public void c_equipSwapsTheWeaponAndItsArtAndRefusesWhatDoesNotFit() {
        openTab(1);
        // 苏雪 can use no blade: the only weapon in the bag is the chief's 柴刀
        Emu.tap(new int[] {Emu.RIGHT, Emu.FIRE, Emu.FIRE});
        assertEquals("没有可以更换的装备", game.logList.elementAt(0));
        dismiss();
        // SOFT_R leaves 苏雪's slot list and LEFT returns to the hero, whose weapon slot accepts 柴刀.
        Emu.tap(new int[] {Emu.SOFT_R, Emu.LEFT});
        int attack = hero.attack;
        assertTrue(knows(hero, 8));
        // Four FIREs go through the swap and leave equipStep at 0. The old weapon, equipment 0,
        // goes back to the bag, so its count becomes 1.
        Emu.tap(new int[] {Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.FIRE});
        assertEquals(0, game.equipStep);
        assertEquals(1, hero.equipped[0]);
        assertEquals(1, GameCanvas.bag.getEquipmentCount(0));
        // 柴刀 17 attack for 木剑 8, 外功 基础武艺 (+2) for the blade art 狂风刀法 (+4) and its skill
        assertEquals(attack + 9 + 2, hero.attack);
        assertEquals(11, hero.equippedArts[2]);
        assertTrue(knows(hero, 12));
        assertFalse(knows(hero, 8));
        int def = hero.defense, life = hero.maxHp;
        // DOWN to slot 1 and FIRE, then DOWN and FIRE take off the armour: slot 1 becomes -1,
        // defense drops by 2, maxHp by 10, and equipment 34 returns to the bag.
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.FIRE});
        assertEquals(-1, hero.equipped[1]);
        assertEquals(def - 2, hero.defense);
        assertEquals(life - 10, hero.maxHp);
        assertEquals(1, GameCanvas.bag.getEquipmentCount(34));
        close();
    }

    @Test
    public void d_slotsTakeLearnedArtsThatFitTheWeapon() {
        // a script teaches the hero the sword art 青锋剑法 (ADDART)
        Emu.call(game, "runCommand", "H0,13");
        openTab(2);
        // Two DOWN taps reach the art slot, equippedArts[2], and two FIREs open the list of
        // learned arts, which is martialStep 2.
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE});
        assertEquals(2, game.martialStep);
        Emu.tap(new int[] {Emu.UP, Emu.FIRE});
        assertEquals("该武功不适合当前装备武器", game.logList.elementAt(0));
        dismiss();
        assertEquals(11, hero.equippedArts[2]);
        // The next art fits the blade: it replaces art 11, and the hero loses skill 12 and gets
        // skill 8 back.
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE});
        assertEquals(0, game.martialStep);
        assertEquals(14, hero.equippedArts[2]);
        assertTrue(knows(hero, 8));
        assertFalse(knows(hero, 12));
        close();
    }

    @Test
    public void e_martialArtsListsEachMembersArtsWithTheirDetails() {
        openTab(3);
        // Three DOWN taps and FIRE open the detail page, state 10, for the equipped blade art;
        // FIRE closes it. RIGHT then shows 苏雪, who lists three arts.
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE});
        assertEquals(10, GameCanvas.state);
        assertEquals("狂风刀法", game.detailTitle);
        assertEquals("外功", game.detailText);
        assertTrue(game.detailPanel.text.indexOf("等级:1") >= 0);
        assertTrue(game.detailPanel.text.indexOf("武学列表") >= 0);
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.RIGHT);
        assertEquals(3, game.martialArtList.itemCount);
        Emu.tap(Emu.FIRE);
        assertEquals("回春诀", game.detailTitle);
        Emu.tap(Emu.FIRE);
        close();
    }

    @Test
    public void f_itemsHealOneMemberOrTheWholeParty() {
        // Low hp makes each heal visible. 金疮药 takes 苏雪 from 5 to 55 and the potion count from 2 to
        // 1; 九花玉露 takes the hero from 10 to 90 and caps 苏雪 at maxHp.
        hero.hp = 10;
        su.hp = 5;
        openTab(4);
        Emu.tap(Emu.RIGHT);
        assertEquals(1, game.itemCategory);
        assertEquals(3, game.itemList.itemCount);
        // 金疮药 (50) on 苏雪
        Emu.tap(new int[] {Emu.FIRE, Emu.DOWN, Emu.FIRE});
        Emu.waitFrames(3);
        assertEquals(55, su.hp);
        assertEquals(10, hero.hp);
        assertEquals(1, GameCanvas.bag.getItemCount(0));
        // 九花玉露 (80) on everyone, the last one
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE});
        Emu.waitFrames(3);
        assertEquals(90, hero.hp);
        assertEquals(su.maxHp, su.hp);
        assertEquals(0, GameCanvas.bag.getItemCount(5));
        // The last 九花玉露 is used up, so its row leaves the item list, which shrinks from 3 rows to
        // 2.
        assertEquals(2, game.itemList.itemCount);
        // 还魂丹 is for battles only
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE});
        assertEquals("<ff0000>只能在战斗中使用^", game.logList.elementAt(0));
        dismiss();
        // The refused item stays in the bag, one left.
        assertEquals(1, GameCanvas.bag.getItemCount(8));
        close();
    }

    @Test
    public void g_questListAndDetailThenTheChiefChecksAndRewardsIt() {
        openTab(5);
        Emu.tap(Emu.FIRE);
        assertEquals(10, GameCanvas.state);
        assertEquals("狼患", game.detailTitle);
        assertEquals("主线", game.detailText);
        Emu.tap(Emu.FIRE);
        close();
        // two of the three wolf teeth (loot): the chief says not yet
        game.grantItem(10, 2);
        // playUntilControl taps through whatever the grant shows until the player has control
        // again.
        Emu.playUntilControl();
        askChiefForQuest();
        assertEquals(0, Emu.var("ISMISSION"));
        assertEquals(1, GameCanvas.activeQuests.size());
        game.grantItem(10, 1);
        Emu.playUntilControl();
        int money = GameCanvas.bag.money;
        askChiefForQuest();
        // The third tooth meets the quest: the chief removes it, pays 200, takes every tooth and
        // gives equipment 38.
        assertEquals(0, GameCanvas.activeQuests.size());
        assertEquals(money + 200, GameCanvas.bag.money);
        assertEquals(0, GameCanvas.bag.getItemCount(10));
        assertEquals(1, GameCanvas.bag.getEquipmentCount(38));
        // 400 exp: 50 + 80 + 110 + 140 to level 5, 20 left of the next 340, for each member
        assertEquals(5, hero.level);
        assertEquals(20, hero.exp);
        assertEquals(340, hero.nextLevelExp);
        assertEquals(5, su.level);
    }

    @Test
    public void i_systemOpensSettingsAndHelp() {
        openTab(6);
        // Two DOWN taps and FIRE open settings, state 11; back in the menu, DOWN and FIRE open
        // help, state 18, where help must hold more than five lines.
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.FIRE});
        assertEquals(11, GameCanvas.state);
        Emu.tap(Emu.SOFT_R);
        assertEquals(9, GameCanvas.state);
        Emu.tap(new int[] {Emu.DOWN, Emu.FIRE});
        assertEquals(18, GameCanvas.state);
        assertTrue(GameCanvas.helpScroll.lines.length > 5);
        Emu.tap(Emu.SOFT_R);
        assertEquals(9, GameCanvas.state);
        close();
    }

    @Test
    public void j_aMemberWhoLeavesIsGoneFromTheMenu() {
        openTab(0);
        // The menu is left with member 1 selected, so when that member leaves, the cursor must
        // fall back to 0 rather than point past the one member left.
        Emu.tap(Emu.RIGHT);
        close();
        Emu.call(game, "runCommand", "\u00151,false");
        assertEquals(1, GameCanvas.party.size());
        openTab(0);
        assertEquals(0, game.partyCursor);
        assertTrue(Emu.waitFrames(3));
        Emu.tap(Emu.RIGHT);
        assertEquals(0, game.selectedRoleId);
        close();
    }

    // ---- rules ----

    static boolean call(String name, int a, int b) {
        // True only when the called method returns Boolean.TRUE; a null result counts as false.
        return Boolean.TRUE.equals(Emu.call(game, name, Integer.valueOf(a), Integer.valueOf(b)));
    }

    @Test
    public void r1_gearAddsItsStatsAndACompleteSetItsBonusOnce() {
        // heroes[3] is not in the party. equipItem refuses equipment 38 below level 5 and refuses
        // it for 石头, heroes[2], who cannot wear a sword.
        CharacterStats c = game.heroes[3];
        assertFalse("level 5 needed", call("equipItem", 3, 38));
        assertFalse("石头 wears no sword", call("equipItem", 2, 38));
        assertEquals(-1, c.equipped[0]);
        Emu.call(game, "levelUpTo", Integer.valueOf(3), Integer.valueOf(5));
        int atk = c.attack, def = c.defense, hp = c.maxHp, mp = c.maxMp;
        assertTrue(call("equipItem", 3, 38));
        assertTrue(call("equipItem", 3, 39));
        // With both pieces on, slot 4 holds the set, 33. The slot-0 piece gives +30 attack; the
        // slot-1 piece and the set together give +15 attack, +28 defense, +110 hp and +20 mp, and
        // all of these go when slot 1 is emptied, which clears slot 4.
        assertEquals(33, c.equipped[4]);
        assertEquals(atk + 30 + 15, c.attack);
        assertEquals(def + 18 + 10, c.defense);
        assertEquals(hp + 60 + 50, c.maxHp);
        assertEquals(mp + 20, c.maxMp);
        // no bare-hand art: the weapon stays on
        Emu.call(game, "unequipItem", Integer.valueOf(3), Integer.valueOf(0), Boolean.TRUE);
        assertEquals(38, c.equipped[0]);
        Emu.call(game, "unequipItem", Integer.valueOf(3), Integer.valueOf(1), Boolean.TRUE);
        assertEquals(-1, c.equipped[4]);
        assertEquals(atk + 30, c.attack);
        assertEquals(def, c.defense);
        assertEquals(hp, c.maxHp);
        assertTrue(c.hp <= c.maxHp);
        Emu.playUntilControl();
    }

    @Test
    public void r2_levelThresholdsCarryOverAndStopAtTheCap() {
        CharacterStats c = game.heroes[2];
        int hp = c.maxHp;
        // 49 exp is one short of 50. The next 86 give 1 to reach level 2, then 80 for level 3,
        // leaving 5 of the next 110; maxHp rises 26 for each of the two levels.
        assertEquals(50, c.nextLevelExp);
        game.addExperience(2, 49);
        assertEquals(1, c.level);
        game.addExperience(2, 1 + 80 + 5);
        assertEquals(3, c.level);
        assertEquals(5, c.exp);
        assertEquals(110, c.nextLevelExp);
        assertEquals(hp + 2 * 26, c.maxHp);
        assertTrue(game.logList.contains("石头升至3"));
        // At level 49, 8939 exp stay one short and 1 more reaches the cap. After that, extra exp
        // and a direct levelUp leave the level at the cap with exp 0.
        Emu.call(game, "levelUpTo", Integer.valueOf(2), Integer.valueOf(49));
        game.addExperience(2, 8939);
        assertEquals(49, c.level);
        game.addExperience(2, 1);
        assertEquals(GameCanvas.maxHeroLevel, c.level);
        game.addExperience(2, 1000);
        Emu.call(game, "levelUp", Integer.valueOf(2), Integer.valueOf(1), Boolean.FALSE);
        assertEquals(GameCanvas.maxHeroLevel, c.level);
        assertEquals(0, c.exp);
        Emu.playUntilControl();
    }

    @Test
    public void r3_artExperienceRaisesItsLevelUnlocksSkillsAndStopsAtTheCap() {
        CharacterStats c = game.heroes[2];
        int atk = c.attack, crit = c.crit;
        // Equipping art 3 to 石头 gives crit +1 and skill 5. Three more art levels make crit +4 and
        // attack +8 in total.
        Emu.call(game, "addMartialArt", Integer.valueOf(2), Integer.valueOf(3));
        Emu.call(game, "equipMartialArt", Integer.valueOf(2), Integer.valueOf(3));
        MartialArt art = (MartialArt) c.martialArts.elementAt(0);
        assertEquals(crit + 1, c.crit);
        assertTrue(knows(c, 5));
        assertFalse(knows(c, 6));
        // caps 11, then expForNextLevel(2) 80, expForNextLevel(3) 110 to level 4, which unlocks skill 6
        game.addArtExperience(2, 3, 11 + 80 + 110 + 7);
        assertEquals(4, art.level);
        assertEquals(7, art.currentExp);
        assertTrue(knows(c, 6));
        assertEquals(crit + 4, c.crit);
        assertEquals(atk + 8, c.attack);
        assertTrue(game.logList.contains("石头的<12e3fc>玄天功^：提升1级"));
        // This raises the art from level 4 to the cap, where 1000 more exp leave currentExp at 0.
        Emu.call(game, "levelUpMartialArt", Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(GameCanvas.maxArtLevel - 4), Boolean.TRUE);
        game.addArtExperience(2, 3, 1000);
        assertEquals(GameCanvas.maxArtLevel, art.level);
        assertEquals(0, art.currentExp);
        Emu.playUntilControl();
    }

    @Test
    public void r4_scriptsTeachForgetAndHeal() {
        CharacterStats c = game.heroes[3];
        Emu.call(game, "runCommand", "\u00163,13,false");
        assertTrue(knows(c, 13));
        Emu.call(game, "runCommand", "\u00173,13,false");
        assertFalse(knows(c, 13));
        c.hp = 1;
        c.mp = 0;
        Emu.call(game, "runCommand", "1");
        assertEquals(c.maxHp, c.hp);
        assertEquals(c.maxMp, c.mp);
    }

    @Test
    public void r5_regenIsClampedToTheMaximum() {
        hero.hp = hero.maxHp - 10;
        // computeRegen returns hp then mp. With 10 hp missing, mode 0 gives exactly 10; from 1 hp,
        // mode 2 gives 30 percent of maxHp; with full mp, mode 3 gives 0 mp.
        assertEquals(10, ((int[]) Emu.call(game, "computeRegen", Integer.valueOf(0), Integer.valueOf(0)))[0]);
        hero.hp = 1;
        assertEquals(30 * hero.maxHp / 100, ((int[]) Emu.call(game, "computeRegen", Integer.valueOf(0), Integer.valueOf(2)))[0]);
        hero.mp = hero.maxMp;
        assertEquals(0, ((int[]) Emu.call(game, "computeRegen", Integer.valueOf(0), Integer.valueOf(3)))[1]);
    }

    @Test
    public void r6_aKillQuestPaysOutAndLeavesTheBagAlone() {
        Mission quest = GameCanvas.missions[0];
        Mission kill = new Mission();
        kill.type = 2;
        kill.requirements = new int[] {7, 5};
        GameCanvas.missions[0] = kill;
        Emu.call(game, "runCommand", "\u001c0,false");
        GameCanvas.bag.addItem(7, 1);
        int roots = GameCanvas.bag.getItemCount(7);
        Emu.call(game, "runCommand", "\u001d0");
        GameCanvas.missions[0] = quest;
        assertEquals(0, GameCanvas.activeQuests.size() + GameCanvas.killProgress.size());
        assertEquals("five wolves killed, not five 人参 handed in", roots, GameCanvas.bag.getItemCount(7));
    }
}
