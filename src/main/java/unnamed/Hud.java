package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI resource played through MMAPI. A missing or unplayable file leaves
 * the player null; then, as on any player error, the calls do nothing.
 */
public final class Hud {

    Player player;

    /** loops is the play count; -1 repeats forever. */
    public Hud(String path, int loops) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.setLoopCount(loops);
            player.prefetch();
        } catch (Throwable e) {
            System.out.println("no music " + path);
            dispose();
        }
    }

    public void play() {
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public void dispose() {
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }
}
