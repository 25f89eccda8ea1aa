package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static image loading and drawing helpers. Images are PNG files; a bare name is read from
 * /img/<name>.png. imageCache is keyed by resource path and also holds the sprite data that
 * Sprite loads under /action/ paths.
 */
public final class Gfx {

    public static Hashtable imageCache = new Hashtable();
    public static Hashtable pendingTexts = new Hashtable();
    static Random rnd = new Random();

    /** Loads /img/<name>.png; mode 1 keeps the image in imageCache. The last argument is unused. */
    public static Image loadImage(String name, int mode, Object unused) {
        return loadImage("/img/" + name + ".png", mode == 1);
    }

    /** An image by full resource path, taken from imageCache if there; keep puts a new one in. */
    static Image loadImage(String path, boolean keep) {
        Image img = (Image) imageCache.get(path);
        if (img == null && (img = loadImage(path)) != null && keep) {
            imageCache.put(path, img);
        }
        return img;
    }

    /** Loads an image by full resource path, uncached; null if it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    /** Drops every cached image, then collects. */
    public static void releaseAll() {
        imageCache.clear();
        freeMemory();
    }

    public static void freeMemory() {
        System.gc();
    }

    /** Called once per frame; nothing in Gfx animates, so there is nothing to advance. */
    public static void tick() {
    }

    /** A random int with lo <= r < hi; lo when hi <= lo. */
    public static int randomInt(int lo, int hi) {
        return hi <= lo ? lo : lo + (rnd.nextInt() >>> 1) % (hi - lo);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Splits s at every c; empty parts are kept. */
    public static String[] split(String s, char c) {
        Vector v = new Vector();
        int start = 0;
        for (int i; (i = s.indexOf(c, start)) >= 0; start = i + 1) {
            v.addElement(s.substring(start, i));
        }
        v.addElement(s.substring(start));
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }

    /**
     * Draws a part of img at (x, y), clipped to the image, with a Sprite transform (0 plain,
     * 2 mirrored).
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        if (img == null) {
            return;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }
    }

    /**
     * Nine-patch: img holds 3x3 cells of cw x ch (corners, tiled edges, unused centre). With fill,
     * the inside is filled with the RGB color first.
     */
    public static void drawFrame(Graphics g, Image img, int cw, int ch, int color, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            g.setColor(color);
            g.fillRect(x + cw / 2, y + ch / 2, w - cw, h - ch);
        }
        for (int i = cw; i < w - cw; i += cw) {
            int n = Math.min(cw, w - cw - i);
            drawRegion(g, img, cw, 0, n, ch, 0, x + i, y);
            drawRegion(g, img, cw, 2 * ch, n, ch, 0, x + i, y + h - ch);
        }
        for (int j = ch; j < h - ch; j += ch) {
            int n = Math.min(ch, h - ch - j);
            drawRegion(g, img, 0, ch, cw, n, 0, x, y + j);
            drawRegion(g, img, 2 * cw, ch, cw, n, 0, x + w - cw, y + j);
        }
        for (int k = 0; k < 4; k++) {
            int a = k & 1, b = k >> 1;
            drawRegion(g, img, a * 2 * cw, b * 2 * ch, cw, ch, 0, x + a * (w - cw), y + b * (h - ch));
        }
    }

    /** A filled nine-patch panel. */
    public static void drawPanel(Graphics g, Image img, int cw, int ch, int color, int x, int y, int w, int h) {
        drawFrame(g, img, cw, ch, color, x, y, w, h, true);
    }

    /** A box filled with fill and outlined with border; unless thin, a second inner line. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int border, int fill, boolean thin) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w, h);
        if (!thin) {
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
    }

    /** Fills a rectangle with an ARGB colour, blended by its alpha. */
    public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    /**
     * Digit strips hold 11 cells of dw pixels: 0-9 then '/'. gap is the space between digits.
     */
    public static void drawNumber(Graphics g, Image img, int dw, int gap, int value, int x, int y) {
        drawDigits(g, img, dw, gap, String.valueOf(value), x, y);
    }

    /** value/max, e.g. 45/60. */
    public static void drawFraction(Graphics g, Image img, int dw, int value, int max, int x, int y) {
        drawDigits(g, img, dw, 0, value + "/" + max, x, y);
    }

    private static void drawDigits(Graphics g, Image img, int dw, int gap, String s, int x, int y) {
        for (int i = 0; i < s.length() && img != null; i++) {
            int c = s.charAt(i) - '0';
            drawRegion(g, img, (c >= 0 && c <= 9 ? c : 10) * dw, 0, dw, img.getHeight(), 0, x + i * (dw + gap), y);
        }
    }

    /** s in the current font and color with a 1 px outline in outline (both RGB). */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline) {
        g.setColor(outline);
        for (int k = 0; k < 9; k++) {
            g.drawString(s, x + k % 3 - 1, y + k / 3 - 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
