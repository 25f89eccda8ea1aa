package com.dobetter.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The MIDlet: shows the game canvas, which runs its own thread and calls quit() when it ends. */
public final class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    GameCanvas canvas;

    public GameMidlet() {
        instance = this;
    }

    /** The canvas is built on the first start; a start after pauseApp only shows it again. */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.notifyDestroyed();
    }
}
