package app.map;

/**
 * A map link: the area left, top, width, height (pixels) leads to tile (targetTileX, targetTileY)
 * of targetMap. Plain data holder with no behaviour. Fields stay zero or null until assigned.
 */
public final class TileInfo {

    public String targetMap;

    public int targetTileX;
    public int left, top, width, height;

    public int targetTileY;
}
