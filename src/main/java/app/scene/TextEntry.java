package app.scene;

/**
 * Plain holder for an id, a title and a body text.
 */
public final class TextEntry
{
    public int id;
    public String body;
    public String heading;
}
