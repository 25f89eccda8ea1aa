package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: an image /action/<name>.p (PNG) cut into frames by /action/<name>.an.
 *
 * .an layout (DataInputStream, big-endian):
 *   short F, then F x { short sx, sy, w, h, ox, oy }   frame = image region; (ox, oy) is the
 *                                                       region's top-left relative to the anchor
 *   short A, then A x { boolean loop, short n, n x short frameIdx,
 *                       short h, h x short hitPos }    hitPos = position in frameIdx (>= 1)
 *   [short depthOffset]                                 the footprint; 0 where the file ends before it
 *
 * Each frame shows for frameStride + 1 calls of update(). A one-shot (loop false) animation holds
 * its last frame; either kind reports isFinished() once it has played through.
 */
public class Sprite {
    /** Extra updates each frame is held. */
    static int frameStride = 1;

    Data data;
    Image image;
    Image overlay;
    /** Current animation index. */
    int action;
    /** Position in the current animation. */
    int frame;
    int time;
    boolean finished;
    /** Hit frames reached and not yet taken by atHitFrame(). */
    int hits;
    /** Draw anchor used by draw(Graphics) and draw(Graphics, boolean). */
    int posX, posY;
    /** Free world position (talk marker). */
    int x, y;
    int homeX, homeY;
    /** true draws the art mirrored. */
    boolean facingRight;
    int kind;
    String name;

    /** Loads /action/<image>.p, /action/<anim>.an and, if named, an overlay /action/<extra>.p. */
    public void load(String image, String anim, String extra) {
        this.image = Gfx.loadImage("/action/" + image + ".p", true);
        overlay = absent(extra) ? null : Gfx.loadImage("/action/" + extra + ".p", true);
        String path = "/action/" + anim + ".an";
        data = (Data) Gfx.imageCache.get(path);
        if (data == null) {
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
                data = new Data();
                data.frames = new Frame[in.readShort()];
                for (int i = 0; i < data.frames.length; i++) {
                    Frame f = data.frames[i] = new Frame();
                    f.x = in.readShort();
                    f.y = in.readShort();
                    f.width = in.readShort();
                    f.height = in.readShort();
                    f.ox = in.readShort();
                    f.oy = in.readShort();
                }
                data.anims = new Anim[in.readShort()];
                for (int i = 0; i < data.anims.length; i++) {
                    Anim a = data.anims[i] = new Anim();
                    a.loop = in.readBoolean();
                    a.frameIdx = new short[a.frameCount = in.readShort()];
                    for (int k = 0; k < a.frameCount; k++) {
                        a.frameIdx[k] = in.readShort();
                    }
                    a.hits = new int[in.readShort()];
                    for (int k = 0; k < a.hits.length; k++) {
                        a.hits[k] = in.readShort();
                    }
                }
                try {
                    data.footprint.depthOffset = in.readShort();
                } catch (EOFException e) {
                }
                in.close();
                Gfx.imageCache.put(path, data);
            } catch (Exception e) {
                data = null;
                System.out.println("sprite " + path + " " + e);
            }
        }
        setAction(0);
    }

    static boolean absent(String s) {
        return s == null || s.length() == 0 || s.equals("null");
    }

    /** Starts animation a from its first frame, even if it is already playing. */
    public void setAction(int a) {
        action = a;
        frame = time = hits = 0;
        finished = false;
    }

    public void update() {
        if (data == null || ++time <= frameStride) {
            return;
        }
        time = 0;
        Anim a = data.anims[action];
        if (frame + 1 < a.frameCount) {
            frame++;
            for (int i = 0; i < a.hits.length; i++) {
                if (a.hits[i] == frame) {
                    hits++;
                }
            }
        } else {
            finished = true;
            if (a.loop) {
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return finished || data == null;
    }

    /** True once for every hit frame reached since the last call. */
    public boolean atHitFrame() {
        if (hits > 0) {
            hits--;
            return true;
        }
        return false;
    }

    /** Hit frame positions of the current animation. */
    public int[] getHitFrames() {
        return data.anims[action].hits;
    }

    public int getHitCount() {
        return data.anims[action].hits.length;
    }

    /** The frame now shown (its width and height are the sprite's size). */
    public Frame getSize() {
        return data.frames[data.anims[action].frameIdx[frame]];
    }

    public void draw(Graphics g) {
        draw(g, posX, posY, facingRight);
    }

    public void draw(Graphics g, boolean mirror) {
        draw(g, posX, posY, mirror);
    }

    public void draw(Graphics g, int x, int y, boolean mirror) {
        if (data == null || image == null) {
            return;
        }
        Frame f = data.getFrame(getSize(), mirror);
        int t = mirror ? 2 : 0;
        g.drawRegion(image, f.x, f.y, f.width, f.height, t, x + f.ox, y + f.oy, 20);
        if (overlay != null) {
            g.drawRegion(overlay, f.x, f.y, f.width, f.height, t, x + f.ox, y + f.oy, 20);
        }
    }

    public void release() {
        data = null;
        image = overlay = null;
    }

    /** Parsed .an file, shared by every sprite that loads it. */
    static class Data {
        Frame[] frames;
        Anim[] anims;
        Footprint footprint = new Footprint();

        /** Frame f as drawn, mirrored about the anchor when mirror is true. */
        Frame getFrame(Frame f, boolean mirror) {
            if (!mirror) {
                return f;
            }
            Frame m = new Frame();
            m.x = f.x;
            m.y = f.y;
            m.width = f.width;
            m.height = f.height;
            m.ox = -f.ox - f.width;
            m.oy = f.oy;
            return m;
        }
    }

    static class Anim {
        boolean loop;
        short frameCount;
        short[] frameIdx;
        int[] hits;
    }

    static class Frame {
        int x, y, width, height, ox, oy;
    }

    static class Footprint {
        int depthOffset;
    }
}
