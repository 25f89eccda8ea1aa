package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Set-piece battles (script ') on the real MIDlet: the chief's sparring match and the bandit
 * chief in the house, in a game that has not fought a random battle yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleBossTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        BattleTest.start();
        game = BattleTest.game;
        // the wolf wandering near the village neither notices nor fights the hero: not wanted here
        game.heroHidden = true;
        BattleTest.newGame();
    }

    /** Pops dialogue until the battle's first command turn. */
    static BattleScreen fightStarts() {
        for (int i = 0; i < 40 && GameCanvas.state != 15; i++) {
            Emu.tap(Emu.FIRE);
        }
        BattleTest.waitForTurn();
        assertEquals(2, BattleScreen.state);
        BattleScreen b = game.battleScene;
        assertFalse(b.canEscape);
        return b;
    }

    /** The hero uses 重击 on the first living enemy each turn until no enemy is left. */
    static void winWith999() {
        for (int i = 0; i < 10 && BattleScreen.state == 2; i++) {
            while (game.battleScene.cmdIndex != 0) {
                Emu.tap(Emu.DOWN);
            }
            Emu.tap(new int[] {Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.FIRE});
            BattleTest.waitWhile(7);
            Emu.waitFrames(8);
            Fighter[] e = game.battleScene.enemyUnits;
            if (e == null || e[e.length - 1].isDead && e[0].isDead) {
                return;
            }
            BattleTest.waitForTurn();
        }
    }

    @Test
    public void a_chiefsSparringCannotBeFledAndHeSpeaksAfterTheWin() {
        game.heroes[0].speed = 250;
        game.heroes[0].attack = 999;
        BattleTest.walkTo("村长", true);
        for (int i = 0; i < 20 && GameCanvas.state != 12; i++) {
            Emu.tap(Emu.FIRE);
        }
        assertEquals(12, GameCanvas.state);
        Emu.tap(new int[] {Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE});
        BattleScreen b = fightStarts();
        assertEquals(1, b.enemyUnits.length);
        assertEquals("山贼", b.enemyUnits[0].name);
        Emu.tap(new int[] {Emu.UP, Emu.FIRE});
        assertEquals("头目战无法逃跑", game.logList.elementAt(0));
        BattleTest.popMessages();
        assertEquals("the turn is kept", 2, BattleScreen.state);
        winWith999();
        assertEquals("得到经验:30", BattleTest.rewards().elementAt(0));
        for (int i = 0; i < 40 && GameCanvas.state != 6; i++) {
            Emu.waitFrames(1);
        }
        assertEquals("好身手！看来可以放心把村子交给你了。", game.infoPanel.text);
        BattleTest.popMessages();
    }

    @Test
    public void b_banditChiefsEndScriptPlaysThenTheStoryGoesOn() {
        // through the house door (tiles 11-12, row 7) to the bandit chief
        for (int i = 0; i < 200 && GameCanvas.state == 5; i++) {
            BattleTest.step(180, 100, false);
        }
        for (int i = 0; i < 100 && !(GameCanvas.state == 5 && BattleTest.actor("山贼头目") != null); i++) {
            Emu.waitFrames(1);
        }
        game.heroes[0].hp = game.heroes[0].maxHp = 5000;
        BattleTest.walkTo("山贼头目", true);
        BattleTest.roll = 0;
        BattleScreen b = fightStarts();
        assertEquals(-1, b.enemyUnits[0].level);
        Fighter escort = b.enemyUnits[1];
        assertTrue(escort.level >= 1);
        // with the roll at 0 every enemy turn is its skill: the escort casts 重击 between the hero's turns
        escort.speed = 5000;
        winWith999();
        BattleTest.roll = -1;
        assertTrue(escort.mp < escort.maxMp);
        for (int i = 0; i < 60 && GameCanvas.state != 6; i++) {
            Emu.waitFrames(1);
        }
        assertEquals("over the battle, before the rewards", 1, BattleScreen.state);
        assertEquals("好汉饶命！我这就走，再也不敢来了！", game.infoPanel.text);
        for (int i = 0; i < 5 && GameCanvas.state == 6; i++) {
            Emu.tap(Emu.FIRE);
        }
        assertEquals("得到经验:200", BattleTest.rewards().elementAt(0));
        for (int i = 0; i < 40 && GameCanvas.state != 8; i++) {
            Emu.waitFrames(1);
        }
        assertEquals("山贼头目落荒而逃，青石村恢复了平静。", game.logList.elementAt(0));
        assertNull(BattleTest.actor("山贼头目"));
        BattleTest.popMessages();
    }
}
