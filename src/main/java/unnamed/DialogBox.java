package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List menu. update() moves selectedIndex with up/down; the caller reads confirm and cancel
 * itself. Rows are drawn with ProgressBar markup, outlined by outlineWidth px in outlineColor;
 * the selected row is a box filled with selectionColor and edged with highlightColor.
 */
public class DialogBox {

    public int x, y, width, height, selectedIndex, itemCount;
    public int rowSpacing, outlineWidth = 1, outlineColor, textColor = 0xffffff;
    public int highlightColor = 0xfbde90, selectionColor = 0x6b4a1c;
    /** scrollable: draw scroll marks; wrapCursor: the cursor wraps at the ends. */
    public boolean scrollable, showBackground = true, showBorder = true, compact, wrapCursor = true;
    /** Set by the caller; a choice list that cancel may not close. */
    public boolean closable;

    String[] items;
    int rows, rowHeight, top;
    boolean centred;

    /** Sets the rows, the number of visible rows and the width; the cursor goes to 0. */
    public void setItems(String[] items, int rows, int width, boolean centred) {
        this.items = items;
        itemCount = items.length;
        this.rows = rows;
        this.width = width;
        this.centred = centred;
        selectedIndex = top = 0;
        setRowHeight(rowHeight > 0 ? rowHeight : GameCanvas.font.getHeight() + (compact ? 2 : 6));
    }

    public void setRowHeight(int h) {
        rowHeight = h;
        height = rows * (h + rowSpacing);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void update() {
        int i = selectedIndex;
        if (Input.isUpPressed()) {
            i--;
        } else if (Input.isDownPressed()) {
            i++;
        }
        if (i < 0) {
            i = wrapCursor ? itemCount - 1 : 0;
        } else if (i >= itemCount) {
            i = wrapCursor ? 0 : itemCount - 1;
        }
        selectedIndex = Math.max(i, 0);
    }

    public void draw(Graphics g, int x, int y) {
        setPosition(x, y);
        drawList(g, 0, null);
    }

    public void draw(Graphics g) {
        drawList(g, 0, null);
    }

    public void drawList(Graphics g, int x, int y, int margin, String[] right) {
        setPosition(x, y);
        drawList(g, margin, right);
    }

    /** Draws the rows; right[i], if given, is right-aligned margin px from the right edge. */
    public void drawList(Graphics g, int margin, String[] right) {
        int rh = rowHeight + rowSpacing;
        if (showBackground) {
            g.setColor(0x10222f);
            g.fillRect(x, y, width, height);
        }
        if (showBorder) {
            g.setColor(highlightColor);
            g.drawRect(x, y, width - 1, height - 1);
        }
        if (selectedIndex < top) {
            top = selectedIndex;
        }
        if (selectedIndex >= top + rows) {
            top = selectedIndex - rows + 1;
        }
        for (int i = 0; i < rows && top + i < itemCount; i++) {
            int k = top + i, ry = y + i * rh, ty = ry + (rowHeight - GameCanvas.font.getHeight()) / 2;
            if (k == selectedIndex) {
                g.setColor(selectionColor);
                g.fillRect(x + 1, ry + 1, width - 2, rowHeight - 2);
                g.setColor(highlightColor);
                g.drawRect(x + 1, ry + 1, width - 3, rowHeight - 3);
            }
            String s = items[k];
            ProgressBar.drawText(g, s, centred ? x + (width - ProgressBar.textWidth(s)) / 2 : x + 5, ty, 999, textColor, outlineColor, outlineWidth);
            if (right != null && k < right.length && right[k] != null) {
                s = right[k];
                ProgressBar.drawText(g, s, x + width - margin - ProgressBar.textWidth(s), ty, 999, textColor, outlineColor, outlineWidth);
            }
        }
        if (scrollable && itemCount > rows) {
            // marks at the right edge while rows are hidden above or below
            g.setColor(highlightColor);
            int ax = x + width - 6;
            if (top > 0) {
                g.fillTriangle(ax, y, ax - 4, y + 5, ax + 4, y + 5);
            }
            if (top + rows < itemCount) {
                g.fillTriangle(ax, y + height, ax - 4, y + height - 5, ax + 4, y + height - 5);
            }
        }
    }
}
