package app.map;

/**
 * Plain data holder with no behaviour. Fields stay zero or null until assigned.
 */
public final class TileInfo {

    public String name;

    public int frame;
    public int left, top, right, bottom;

    public int speed;
}
