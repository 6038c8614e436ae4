/*
 * A single static helper that turns a box position and width into a centred text draw through
 * DrawUtil.
 */
package app.util;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a label or a number inside a box.
 */
public class BoxRenderer {
    /**
     * Draws text centred in the box of the given width whose top-left corner is (x, y), in the
     * current font and colour. cellWidth and cellHeight are the glyph cell, spacing, style and
     * mode the callers' look; the plain drawing uses the font and ignores them.
     */
    public static void drawText(Graphics g, String text, int x, int y, int cellWidth, int cellHeight,
            int spacing, int style, int mode, int width) {
        // Adding half the width puts the anchor at the box's middle, and HCENTER centres the
        // string on that point; for example, x 10 and width 60 anchor at 40, and an odd width
        // rounds down.
        DrawUtil.drawText(g, text, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
    }
}
