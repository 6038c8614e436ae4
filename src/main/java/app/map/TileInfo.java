/*
 * Holds a map rectangle together with a target map name and target tile coordinates.
 */
package app.map;

public final class TileInfo {

    public String targetMap;

    public int targetTileX;
    public int left, top, width, height;

    public int targetTileY;
}
