/*
 * A plain holder: the constructor keeps only the owning map, and every other field stays at its
 * default (null, zero or false) until code outside sets it.
 */
package app.map;

import javax.microedition.lcdui.Image;

/**
 * An image that drifts over or under a map (clouds and the like). TileMap reads and moves it:
 * speedX and speedY are frames per pixel, their sign the direction; tickX and tickY count the
 * frames.
 */
public class MapAnimation {
    public TileMap map;
    public String fileName;
    public Image image;
    public int x;
    public int y;
    public byte speedX;
    public byte speedY;
    public int tickX;
    public int tickY;
    public boolean front;

    public MapAnimation(TileMap map) {
        this.map = map;
    }
}
