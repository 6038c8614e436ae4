/*
 * A single map tile, drawn as a TileMap.tileSize square. When it has an image, draw renders a
 * region of that image with the stored transform; when it has none, draw fills the square with
 * color.
 */
package app.map;

import app.util.DrawUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapTile {

    protected byte transform;

    public int tileIndex;

    /**
     * Read only by the fallback fill in draw, when image is null.
     */
    private int color;

    protected Image image;

    /**
     * -1 marks a tile with no tileIndex.
     */
    public MapTile() {
        tileIndex = -1;
    }

    public MapTile(Image img, int tileIndex) {
        this.image = img;
        this.tileIndex = tileIndex;
    }

    public final void setTransform(byte tr) {
        transform = tr;
    }

    public final void draw(Graphics g, int x, int y) {
        if (image != null) {
            DrawUtil.drawImageRegion(g, image, x, y, TileMap.tileSize, TileMap.tileSize, transform);
        } else {
            g.setColor(color);
            g.fillRect(x, y, TileMap.tileSize, TileMap.tileSize);
        }
    }
}
