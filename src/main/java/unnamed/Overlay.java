package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Rain over the map, shown while GameCanvas.raining is set (the lightning flashes are
 * GameCanvas's own). Drops fall down and slightly left and wrap at the screen edges.
 */
public final class Overlay {

    int[] dropX = new int[40];
    int[] dropY = new int[40];

    public Overlay() {
        for (int i = 0; i < dropX.length; i++) {
            dropX[i] = Gfx.randomInt(0, 240);
            dropY[i] = Gfx.randomInt(0, 320);
        }
    }

    public void update() {
        for (int i = 0; i < dropX.length; i++) {
            dropX[i] = (dropX[i] + 236) % 240;
            dropY[i] = (dropY[i] + 16) % 320;
        }
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xa0b4c8);
        for (int i = 0; i < dropX.length; i++) {
            g.drawLine(dropX[i], dropY[i], dropX[i] - 3, dropY[i] + 10);
        }
    }
}
