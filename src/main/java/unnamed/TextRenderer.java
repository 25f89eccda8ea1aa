package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Outlined labels in a system font. /zz.bin is optional and holds three bytes: the Font face,
 * style and size; without it the small system font is used.
 */
public final class TextRenderer {

    static Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = font.getHeight();

    int color;
    int outline;

    public void load(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            font = Font.getFont(in.readByte(), in.readByte(), in.readByte());
            in.close();
        } catch (Exception e) {
            // keep the default font
        }
        lineHeight = font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Fill and outline colours as ARGB; the alpha byte is ignored. */
    public void setColors(int fill, int outline) {
        this.color = fill & 0xffffff;
        this.outline = outline & 0xffffff;
    }

    /** Callers prepare each label before drawing it; a system font needs no preparation. */
    public void setText(String s) {
    }

    /** Releases prepared labels; there are none to release. */
    public static void clear() {
    }

    public void drawString(Graphics g, String s, int x, int y) {
        Font old = g.getFont();
        g.setFont(font);
        Gfx.drawOutlinedString(g, s, x, y, color, outline);
        g.setFont(old);
    }
}
