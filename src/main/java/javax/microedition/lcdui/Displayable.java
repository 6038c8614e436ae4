package javax.microedition.lcdui;

/**
 * What a Display can show; on Android only a Canvas is ever shown.
 */
public abstract class Displayable {
}
