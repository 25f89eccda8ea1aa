/*
 * Drives the title screen with Emu key taps on the real MIDlet and checks GameCanvas state, the
 * menu cursor and the music player. Tests run in name order, so zzQuitEndsTheMidlet comes last.
 * The @Before method returns to state 2 first, so each test starts on the title.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen's jobs, played on the real MIDlet. The last test quits the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        Emu.start();
        game = Emu.canvas();
        assertEquals(2, GameCanvas.state);
    }

    /** Back on the title, whatever a failed test left open. */
    @Before
    public void toTitle() {
        // Three right soft key taps at most, so a screen that never returns leaves the state as it
        // is rather than looping.
        for (int i = 0; i < 3 && GameCanvas.state != 2; i++) {
            Emu.tap(Emu.SOFT_R);
        }
    }

    /** Moves the cursor to a menu entry from wherever it is, going down. */
    static void select(int index) {
        // Capped at ten taps, so an index the cursor never lands on fails the assert instead of
        // hanging.
        for (int i = 0; i < 10 && game.mainMenuIndex != index; i++) {
            Emu.tap(Emu.DOWN);
        }
        assertEquals(index, game.mainMenuIndex);
    }

    @Test
    public void cursorSkipsTheEntriesWithNoWayIn() {
        select(0);
        int[] seen = new int[7];
        for (int i = 0; i < 7; i++) {
            Emu.tap(Emu.DOWN);
            seen[i] = game.mainMenuIndex;
        }
        // Down from 0 lands on 1, 4, 5, 6 and 8 and then wraps to 0, so indexes 2, 3 and 7 are
        // never selected.
        assertArrayEquals(new int[] {1, 4, 5, 6, 8, 0, 1}, seen);
        // From 1, up goes to 0 and then wraps back to 8.
        Emu.tap(Emu.UP);
        Emu.tap(Emu.UP);
        assertEquals(8, game.mainMenuIndex);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        select(5);
        Emu.tap(Emu.FIRE);
        assertEquals(18, GameCanvas.state);
        assertTrue(GameCanvas.helpScroll.lines.length > 5);
        Emu.press(Emu.DOWN);
        for (int i = 0; i < 10 && GameCanvas.helpScroll.scrollOffset <= 0; i++) {
            Emu.waitFrames(1);
        }
        int held = GameCanvas.helpScroll.scrollOffset;
        Emu.release(Emu.DOWN);
        assertTrue(held > 0);
        Emu.tap(Emu.SOFT_R);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() {
        select(6);
        Emu.tap(Emu.FIRE);
        assertEquals(19, GameCanvas.state);
        assertTrue(GameCanvas.aboutScroll.lines.length > 0);
        Emu.tap(Emu.SOFT_R);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void settingsTurnMusicOnAndOff() {
        select(4);
        Emu.tap(Emu.FIRE);
        assertEquals(11, GameCanvas.state);
        Emu.tap(Emu.FIRE);
        assertEquals(2, GameCanvas.state);
        assertEquals(Player.STARTED, game.music.player.getState());
        Player on = game.music.player;
        // The cursor is still on 4, so this reopens settings and picks its second entry, which
        // turns music off.
        Emu.tap(new int[] {Emu.FIRE, Emu.DOWN, Emu.FIRE});
        assertNull(game.music);
        // The old player is left prefetched, not started.
        assertEquals(Player.PREFETCHED, on.getState());
    }

    @Test
    public void zzQuitEndsTheMidlet() {
        select(8);
        Emu.tap(Emu.FIRE);
        // The empty loop waits at most 100 frames and stops early once waitFrames returns false.
        for (int i = 0; i < 100 && Emu.waitFrames(1); i++) {
        }
        assertTrue(Emu.quit());
    }
}
