package app.scene;

/**
 * Plain holder for an id, a body text and a heading.
 */
public final class TextEntry
{
    public int id;
    public String body;
    public String heading;
}
