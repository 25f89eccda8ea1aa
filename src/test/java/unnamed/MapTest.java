package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on the real MIDlet: the opening, walking, talking, map events and travel, in play order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        Emu.start();
        game = Emu.canvas();
        // the wolf wandering near the village neither notices nor fights the hero: not wanted here
        game.heroHidden = true;
    }

    /** Holds a direction until the hero reaches the line (x for left/right, y for up/down) or stops; waits while the wolf is in the way. */
    static void walk(int key, int to) {
        Emu.press(key);
        int last = -1;
        for (int still = 0; still < 8; ) {
            Emu.waitFrames(1);
            int now = key == Emu.LEFT || key == Emu.RIGHT ? game.hero.x : game.hero.y;
            if ((key == Emu.LEFT || key == Emu.UP) ? now <= to : now >= to) {
                break;
            }
            still = now == last && !wolfInTheWay() ? still + 1 : 0;
            last = now;
        }
        Emu.release(key);
        Emu.waitFrames(2);
    }

    /** The map plays and the wolf stands within a step of the hero. */
    static boolean wolfInTheWay() {
        Actor wolf = (Actor) Emu.call(null, "findActor", "野狼"), h = game.hero;
        return GameCanvas.state == 5 && wolf != null && wolf.intersects(h.x - 8, h.y - 8, h.width + 16, h.height + 16);
    }

    @Test
    public void a_newGameLoadsTheMapWithTheHero() {
        Emu.tap(Emu.FIRE);
        for (int i = 0; i < 200 && GameCanvas.state != 5; i++) {
            Emu.waitFrames(1);
        }
        assertTrue(Emu.seen.get(4));
        assertNotNull(game.hero);
        assertEquals(384, Battle.mapWidth);
        assertTrue(GameCanvas.actors.contains(game.hero));
    }

    @Test
    public void b_openingPlaysNarrationTitleCardDialoguePanAndMessage() {
        Emu.playUntilControl();
        int[] states = {7, 3, 6, 16, 8};
        for (int i = 0; i < states.length; i++) {
            assertTrue("state " + states[i], Emu.seen.get(states[i]));
        }
        assertEquals(1, Emu.var("STEP"));
    }

    @Test
    public void c_walkingMovesTheHeroAndTheCameraWithinTheMap() {
        int x = game.hero.x, y = game.hero.y, camera = GameCanvas.cameraX;
        walk(Emu.UP, y - 40);
        assertEquals(x, game.hero.x);
        assertTrue(game.hero.y <= y - 40);
        assertEquals(0, game.hero.direction);
        walk(Emu.RIGHT, x + 60);
        assertTrue(game.hero.x > x);
        assertTrue(GameCanvas.cameraX > camera);
    }

    @Test
    public void d_thePondBlocksAndItsShoreTileRunsItsScript() {
        walk(Emu.LEFT, 0);
        assertEquals("the pond's east shore is x 112", 112, game.hero.x);
        assertEquals(0, GameCanvas.cameraX);
        Emu.waitFrames(5);
        assertEquals("the lake tile's message", 8, GameCanvas.state);
        Emu.playUntilControl();
    }

    @Test
    public void e_talkingToTheChiefRunsHisScriptToAChoice() {
        walk(Emu.RIGHT, 176);
        assertNotNull("hero at " + game.hero.x + "," + game.hero.y, game.nearbyActor);
        assertEquals(3, game.marker.action);
        assertEquals("村长", game.nearbyActor.name);
        Emu.tap(Emu.FIRE);
        for (int i = 0; i < 100 && GameCanvas.state != 6; i++) {
            Emu.waitFrames(1);
        }
        Emu.waitFrames(1);
        assertEquals("村长", game.speakerName);
        // the name box above the panel leaves the panel's frame drawn: its left edge, then inside
        javax.microedition.lcdui.Image page = javax.microedition.lcdui.Image.createImage(240, 320);
        Emu.call(game, "drawPopup", page.getGraphics(), 0, 245, 70);
        int[] panel = new int[2];
        page.getRGB(panel, 0, 1, 2, 280, 1, 1);
        page.getRGB(panel, 1, 1, 120, 305, 1, 1);
        assertTrue("the dialog panel's frame", panel[0] != panel[1]);
        for (int i = 0; i < 30 && GameCanvas.state != 12; i++) {
            Emu.tap(Emu.FIRE);
        }
        assertEquals(12, GameCanvas.state);
        for (int i = 0; i < 5; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
        assertEquals(5, Emu.var("CHOICE"));
        Emu.playUntilControl();
    }

    @Test
    public void f_theChestGivesItsContentsOnce() {
        walk(Emu.UP, 140);
        walk(Emu.LEFT, 48);
        int money = GameCanvas.bag.money, potions = GameCanvas.bag.getItemCount(0);
        walk(Emu.UP, 0);
        assertEquals("hero at " + game.hero.x + "," + game.hero.y, "宝箱", game.nearbyActor.name);
        Emu.tap(Emu.FIRE);
        Emu.playUntilControl();
        assertEquals(money + 100, GameCanvas.bag.money);
        assertEquals(potions + 3, GameCanvas.bag.getItemCount(0));
        Emu.tap(Emu.FIRE);
        Emu.playUntilControl();
        assertEquals(money + 100, GameCanvas.bag.money);
    }

    @Test
    public void g_pauseShowsItsScreenAndTheBackKeyResumes() {
        game.hideNotify();
        assertEquals(20, GameCanvas.state);
        Emu.tap(Emu.SOFT_R);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void h_theDoorLoadsTheHouse() {
        walk(Emu.DOWN, 140);
        walk(Emu.RIGHT, 176);
        walk(Emu.UP, 0);
        for (int i = 0; i < 200 && Battle.mapWidth != 224; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(224, Battle.mapWidth);
        Emu.playUntilControl();
        assertEquals(96, game.hero.x);
    }

    static Object call(String name, Object[] args) {
        return Emu.call(game, name, args);
    }

    @Test
    public void i_scriptArgumentsAreCommaSeparatedAfterTheOpcode() {
        String line = "Xa, b ,,BOX2";
        assertEquals("a", call("getScriptArg", new Object[] {line, new Integer(1)}));
        assertEquals("b", call("getScriptArg", new Object[] {line, new Integer(2)}));
        assertNull("an empty argument", call("getScriptArg", new Object[] {line, new Integer(3)}));
        assertNull("past the end", call("getScriptArg", new Object[] {line, new Integer(6)}));
        assertNull("no arguments", call("getScriptArg", new Object[] {"X", new Integer(1)}));
        Emu.call(null, "setVariableValue", "BOX2", new Integer(7));
        assertEquals("a variable gives its value", new Integer(7), call("getScriptIntArg", new Object[] {line, new Integer(4)}));
        assertEquals("not a number", new Integer(0), call("getScriptIntArg", new Object[] {line, new Integer(1)}));
        assertEquals(Boolean.TRUE, call("getScriptBoolArg", new Object[] {"XTRUE,x", new Integer(1)}));
        assertEquals(Boolean.FALSE, call("getScriptBoolArg", new Object[] {"XTRUE,x", new Integer(2)}));
    }

    @Test
    public void j_conditionsCompareAVariableWithANumberOrAVariable() {
        Emu.call(null, "setVariableValue", "BOX2", new Integer(3));
        Emu.call(null, "setVariableValue", "KEY", new Integer(3));
        String[] yes = {"BOX2=3", "BOX2<4", "BOX2>2", "BOX2!4", "BOX2]3", "BOX2[3", "BOX2=KEY", "BOX2=3&&KEY=3", "BOX2=1||KEY=3"};
        String[] no = {"BOX2=4", "BOX2<3", "BOX2>3", "BOX2!3", "BOX2]4", "BOX2[2", "BOX2", "BOX2=3&&KEY=1", "BOX2=1||KEY=1"};
        for (int i = 0; i < yes.length; i++) {
            assertEquals(yes[i], Boolean.TRUE, call("evalExpression", new Object[] {yes[i]}));
            assertEquals(no[i], Boolean.FALSE, call("evalExpression", new Object[] {no[i]}));
        }
        Emu.call(null, "setVariableValue", "BOX2", new Integer(0));
        Emu.call(null, "setVariableValue", "KEY", new Integer(0));
    }

    @Test
    public void j2_assignmentsComputeAndADivisorOfZeroLeavesZero() {
        Emu.call(game, "runCommand", "\u0003BOX2=7%4");
        assertEquals(3, Emu.var("BOX2"));
        Emu.call(game, "runCommand", "\u0003BOX2=7%0");
        assertEquals(0, Emu.var("BOX2"));
    }

    @Test
    public void k_tilesAndOtherActorsBlockAMove() {
        assertFalse("the house's table", Battle.isFree(3 * 16 + 1, 4 * 16 + 1));
        assertTrue(Battle.isFree(6 * 16, 6 * 16));
        assertFalse("outside the map", Battle.isWalkableTile(-1, 3));
        Actor boss = (Actor) Emu.call(null, "findActor", "山贼头目");
        Actor walker = new Actor(GameCanvas.actorTemplates[1]);
        walker.x = boss.x - walker.width - 2;
        walker.y = boss.y;
        walker.direction = 3;
        assertEquals("the boss is in the way", Boolean.FALSE, call("canMove", new Object[] {walker}));
        walker.direction = 1;
        assertEquals(Boolean.TRUE, call("canMove", new Object[] {walker}));
        walker.y = 320 - walker.height;
        assertEquals("the map's bottom edge", Boolean.FALSE, call("canMove", new Object[] {walker}));
    }

    @Test
    public void l_aSlideStopsOnItsOffsetEvenWhenShorterThanAStep() {
        int x = game.hero.x, y = game.hero.y;
        // 5 right and 3 up, 4 pixels a frame, from the hero
        Emu.call(game, "runCommand", "65,-3,4,true");
        for (int i = 0; i < 100 && GameCanvas.state != 5; i++) {
            Emu.waitFrames(1);
        }
        assertEquals(x + 5, game.cameraPoint.x);
        assertEquals(y - 3, game.cameraPoint.y);
        Emu.call(game, "runCommand", "7");
    }

    @Test
    public void m_aSceneWithNothingBeforeItsLoadedLineDrawsItsLoadingScreen() {
        assertEquals(Boolean.TRUE, call("startScript", new Object[] {"/loaded.s"}));
        Emu.call(game, "drawLoadingScreen", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        Emu.playUntilControl();
    }
}
