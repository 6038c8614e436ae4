package core;

/**
 * Marker for things drawn on the map; it declares nothing.
 */
public interface Drawable {
}
