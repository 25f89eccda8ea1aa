package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text panel: help/about pages, dialogue, messages, descriptions. Text may carry the
 * colour markup "<RRGGBB>text^" and '\n' line breaks. Style 0 draws plain text, 1 outlined,
 * 2 shadowed. A panel with a view height auto-scrolls up and down, unless the view is fixed: then
 * only its caller moves it. scrollOffset is in 1/10 px.
 * The typewriter (state 1) reveals the line at cursor one character every second frame.
 */
public class ProgressBar {

    /** The source text of the last setText, and its wrapped lines. */
    public String text;
    public String[] lines;
    public int lineHeight = GameCanvas.font.getHeight() + 2;
    public int scrollOffset, scrollSpeed, scrollPause;
    /** Cache key of the caller (battle menus). */
    public int lastIndex;
    /** Typewriter: state 1 = revealing, timer = frames, cursor = line being typed. */
    public int state, timer, cursor, charIndex;

    int style, color, edgeColor, height, width;
    boolean fixed;

    /** Sets style and colours; the view height is cleared (no scrolling). */
    public void setColors(int style, int color, int edgeColor) {
        this.style = style;
        this.color = color;
        this.edgeColor = edgeColor;
        height = 0;
        fixed = false;
    }

    /** As setColors; viewHeight is the view height for styles 0 and 2 (style 1 never scrolls). */
    public void setStyle(int style, int color, int edgeColor, int viewHeight) {
        setColors(style, color, edgeColor);
        if (style != 1) {
            height = viewHeight;
        }
    }

    /** As setStyle, but the view does not scroll by itself: the caller moves scrollOffset. */
    public void setFixedStyle(int style, int color, int edgeColor, int viewHeight) {
        setStyle(style, color, edgeColor, viewHeight);
        fixed = true;
    }

    /** As setStyle, for a view w pixels wide before any text is wrapped. */
    public void setBoxStyle(int style, int color, int edgeColor, int w, int viewHeight) {
        setStyle(style, color, edgeColor, viewHeight);
        width = w;
    }

    /** Wraps s to w pixels and resets the scroll; returns the lines. */
    public String[] setText(String s, int w) {
        text = s;
        width = w;
        if (s == null) {
            s = "";
        }
        Vector v = new Vector();
        StringBuffer b = new StringBuffer();
        String open = "";
        int lw = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (tag(s, i) >= 0) {
                open = s.substring(i, i + 8);
                b.append(open);
                i += 7;
                continue;
            }
            if (c == '^') {
                open = "";
            } else {
                int cw = GameCanvas.font.charWidth(c);
                if (c == '\n' || lw + cw > w && lw > 0) {
                    // a colour still open goes on with the next line
                    v.addElement(b.toString());
                    b = new StringBuffer(open);
                    lw = 0;
                    if (c == '\n') {
                        continue;
                    }
                }
                lw += cw;
            }
            b.append(c);
        }
        v.addElement(b.toString());
        lines = new String[v.size()];
        v.copyInto(lines);
        scrollOffset = 0;
        scrollPause = 20;
        scrollSpeed = 5;
        return lines;
    }

    public int getTextHeight() {
        return lines == null ? 0 : lines.length * lineHeight;
    }

    /** Width of the widest '\n' line of s, markup excluded. */
    public static int textWidth(String s) {
        int w = 0, m = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (tag(s, i) >= 0) {
                i += 7;
            } else if (c == '\n') {
                w = 0;
            } else if (c != '^') {
                w += GameCanvas.font.charWidth(c);
                m = Math.max(m, w);
            }
        }
        return m;
    }

    public void draw(Graphics g, int x, int y) {
        if (lines == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int top = 0, max = (getTextHeight() - height) * 10;
        if (height > 0) {
            if (max > 0) {
                // pause at each end, then turn round
                if (fixed) {
                    // where the caller put it
                } else if (scrollPause > 0) {
                    scrollPause--;
                } else {
                    scrollOffset += scrollSpeed;
                    if (scrollOffset < 0 || scrollOffset > max) {
                        scrollPause = 20;
                        scrollSpeed = -scrollSpeed;
                    }
                }
                scrollOffset = Math.max(0, Math.min(scrollOffset, max));
                top = scrollOffset / 10;
            }
            g.clipRect(x - 2, y - 1, width + 4, height + 2);
        }
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * lineHeight - top, 999, color, edgeColor, style == 2 ? -1 : style);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws n lines from first; while state is 1 the line at cursor is typed out. */
    public void drawLines(Graphics g, int x, int y, int first, int n) {
        for (int i = first; i < first + n && i < lines.length; i++) {
            boolean typing = state == 1 && i == cursor;
            if (state == 1 && i > cursor) {
                break;
            }
            int max = typing ? charIndex : 999;
            if (drawText(g, lines[i], x, y, max, color, edgeColor, style == 2 ? -1 : style) < max && typing) {
                cursor++;
                charIndex = 0;
            }
            y += lineHeight;
        }
        if (state == 1 && (++timer & 1) == 0) {
            charIndex++;
        }
    }

    /** The colour of a "<RRGGBB>" tag at i, or -1. */
    static int tag(String s, int i) {
        if (s.charAt(i) == '<' && i + 7 < s.length() && s.charAt(i + 7) == '>') {
            try {
                return Integer.parseInt(s.substring(i + 1, i + 7), 16);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Draws one line with markup, at most max characters; returns the number drawn. edge > 0 is
     * an outline of edge px in edgeColor, edge < 0 a shadow in edgeColor.
     */
    static int drawText(Graphics g, String s, int x, int y, int max, int color, int edgeColor, int edge) {
        int c = color, n = 0;
        for (int i = 0; i < s.length() && n < max; i++) {
            char ch = s.charAt(i);
            int k = tag(s, i);
            if (k >= 0) {
                c = k;
                i += 7;
            } else if (ch == '^') {
                c = color;
            } else {
                g.setColor(edgeColor);
                if (edge < 0) {
                    g.drawChar(ch, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                }
                for (int dx = -edge; dx <= edge; dx++) {
                    for (int dy = -edge; dy <= edge; dy++) {
                        if (dx != 0 || dy != 0) {
                            g.drawChar(ch, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                g.setColor(c);
                g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
                x += GameCanvas.font.charWidth(ch);
                n++;
            }
        }
        return n;
    }
}
