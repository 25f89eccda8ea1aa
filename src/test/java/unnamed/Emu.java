package unnamed;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator without a window (240x320, record stores in memory) and plays it
 * as a person would: keys go in through the emulator's input method, painted frames come out.
 * One game per JVM, as its statics live on: surefire forks a new JVM for each test class.
 */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static volatile int frames;
    static volatile BufferedImage screen;
    static MIDletContext game;
    /** Every game state painted so far. */
    static java.util.BitSet seen = new java.util.BitSet();

    public static void start() {
        start("com.dobetter.client.GameMidlet");
    }

    /** Starts the MIDlet and waits for its first frame. */
    public static void start(String midlet) {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", midlet});
        game = MIDletBridge.getMIDletContext();
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage img) {
                screen = (BufferedImage) ((J2SEMutableImage) img).getImage();
                seen.set(GameCanvas.state);
                frames++;
            }
        });
        if (!waitFrames(1)) {
            throw new IllegalStateException("no frame from " + midlet);
        }
    }

    /** Presses and holds a key: UP..SOFT_R above, or '0'..'9'; returns once the game holds it. */
    public static void press(int key) {
        input().buttonPressed(button(key), (char) 0);
        for (int i = 0; i < 100 && (Input.held & Input.keyBit(key)) == 0 && waitFrames(1); i++) {
        }
    }

    /** Lets a key go; returns once the game loop has let it go (the emulator sends it 50 ms later). */
    public static void release(int key) {
        input().buttonReleased(button(key), (char) 0);
        for (int i = 0; i < 100 && (Input.held & Input.keyBit(key)) != 0 && waitFrames(1); i++) {
        }
    }

    /** Taps each key in turn: press, two frames, release, two frames. */
    public static void tap(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            waitFrames(2);
            release(keys[i]);
            waitFrames(2);
        }
    }

    public static void tap(int key) {
        tap(new int[] {key});
    }

    /** Waits until n more frames are painted; false if the game quit. A game that stops painting fails the test. */
    public static boolean waitFrames(int n) {
        int end = frames + n;
        long until = System.currentTimeMillis() + 60000;
        while (frames < end) {
            if (quit()) {
                return false;
            }
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("no frame painted for a minute");
            }
            sleep(5);
        }
        return true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The last painted screen, 240x320. */
    public static BufferedImage screen() {
        return screen;
    }

    /** True once the MIDlet called notifyDestroyed (MicroEmulator then shows its launcher). */
    public static boolean quit() {
        return MIDletBridge.getMIDletContext() != game;
    }

    static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    static J2SEButton button(int key) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == key) {
                return b;
            }
        }
        throw new IllegalArgumentException("no key " + key);
    }

    /** The game's canvas, the MIDlet's current screen. */
    public static GameCanvas canvas() {
        return (GameCanvas) javax.microedition.lcdui.Display.getDisplay(com.dobetter.client.GameMidlet.instance).getCurrent();
    }

    /** Plays on with the action key (跳过 on narration text) until the player has control. */
    public static void playUntilControl() {
        for (int i = 0; i < 200 && !(GameCanvas.state == 5 && GameCanvas.scriptState == 2); i++) {
            waitFrames(3);
            if (GameCanvas.state != 5 && GameCanvas.state != 16 && GameCanvas.state != 4) {
                tap(GameCanvas.state == 7 && canvas().introImage == null ? SOFT_R : FIRE);
            }
        }
        org.junit.Assert.assertEquals(2, GameCanvas.scriptState);
    }

    /** Calls a GameCanvas method of any access by name (static when target is null). */
    public static Object call(Object target, String name, Object... args) {
        return callOn(GameCanvas.class, target, name, args);
    }

    /** Calls a method of class c of any access by name (static when target is null). */
    public static Object callOn(Class c, Object target, String name, Object... args) {
        try {
            java.lang.reflect.Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(target, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** A script variable's value. */
    public static int var(String name) {
        return ((Integer) call(null, "getVariableValue", name)).intValue();
    }
}
