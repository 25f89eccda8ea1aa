package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current scene, read from /map/<name>.map (DataInputStream, big-endian):
 *   UTF   tileset image path (e.g. "/map/tiles.png"), tiles in rows of tileset width / tileWidth
 *   byte  tileWidth, byte tileHeight, short cols, short rows
 *   cols*rows bytes background, cols*rows bytes foreground (tile numbers, 0 = nothing drawn),
 *   cols*rows bytes walkability (1 = walkable)
 * Cells are stored row by row. The collision data is static: there is one map at a time.
 */
public class Battle {
    static int tileWidth, tileHeight, cols, rows;
    /** Map size in pixels. */
    static int mapWidth, mapHeight;
    static byte[] walkable;
    byte[] background, foreground;
    Image tiles;
    int viewWidth, viewHeight, scrollX, scrollY;
    /** While above 0 the map layers jitter up and down. */
    int shakeTimer;

    public Battle(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    /** Loads /map/<name>.map; resetView puts the view back at 0,0 and stops any shake. */
    public void load(String name, boolean resetView) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/map/" + name + ".map"));
            tiles = Gfx.loadImage(in.readUTF(), true);
            tileWidth = in.readByte();
            tileHeight = in.readByte();
            cols = in.readShort();
            rows = in.readShort();
            mapWidth = cols * tileWidth;
            mapHeight = rows * tileHeight;
            in.readFully(background = new byte[cols * rows]);
            in.readFully(foreground = new byte[cols * rows]);
            in.readFully(walkable = new byte[cols * rows]);
            in.close();
        } catch (Exception e) {
            System.out.println("map " + name + " " + e);
        }
        if (resetView) {
            scrollX = scrollY = shakeTimer = 0;
        }
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void drawBackground(Graphics g, int x, int y) {
        drawLayer(g, background, x, y);
    }

    public void drawForeground(Graphics g, int x, int y) {
        drawLayer(g, foreground, x, y);
    }

    private void drawLayer(Graphics g, byte[] layer, int x, int y) {
        if (layer == null || tiles == null) {
            return;
        }
        g.setClip(x, y, viewWidth, viewHeight);
        x -= scrollX;
        y -= scrollY;
        if (shakeTimer > 0) {
            y += (shakeTimer & 1) * 4 - 2;
        }
        int perRow = tiles.getWidth() / tileWidth;
        int c0 = Math.max(0, scrollX / tileWidth);
        int c1 = Math.min(cols - 1, (scrollX + viewWidth) / tileWidth);
        int r1 = Math.min(rows - 1, (scrollY + viewHeight) / tileHeight + 1);
        for (int r = Math.max(0, scrollY / tileHeight - 1); r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = layer[r * cols + c] & 0xff;
                if (t != 0) {
                    g.drawRegion(tiles, t % perRow * tileWidth, t / perRow * tileHeight, tileWidth, tileHeight,
                            0, x + c * tileWidth, y + r * tileHeight, 20);
                }
            }
        }
    }

    /** Every cell showing tile a shows tile b instead (both layers). */
    public void setTile(int a, int b) {
        for (int i = 0; i < background.length; i++) {
            if ((background[i] & 0xff) == a) {
                background[i] = (byte) b;
            }
            if ((foreground[i] & 0xff) == a) {
                foreground[i] = (byte) b;
            }
        }
    }

    public void setTileFlag(int col, int row, boolean walk) {
        if (col >= 0 && row >= 0 && col < cols && row < rows) {
            walkable[row * cols + col] = (byte) (walk ? 1 : 0);
        }
    }

    public static boolean isWalkableTile(int col, int row) {
        return col >= 0 && row >= 0 && col < cols && row < rows && walkable[row * cols + col] != 0;
    }

    /** The pixel (x, y) lies on a walkable tile. */
    public static boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && isWalkableTile(x / tileWidth, y / tileHeight);
    }
}
