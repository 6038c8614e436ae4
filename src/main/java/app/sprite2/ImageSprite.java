/*
 * Entity that draws its single image at its position, shifted by the camera, using the stored
 * transform. frames and overlay are not drawn by render and are only cleared by dispose.
 */
package app.sprite2;

import app.util.DrawUtil;
import game.GameSettings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Entity {

    public byte transform;
    public Image[] frames = new Image[8];

    public String name;

    public Image image;
    public Image overlay;

    /**
     * image must be non-null while the sprite is visible, because its size is read here. The debug
     * line is drawn even when the sprite is hidden, along getBottom from x to x + width, in green.
     */
    public final void render(Graphics g, int cameraX, int cameraY) {
        if (visible) {
            DrawUtil.drawImageRegion(g, image, x - cameraX, y - cameraY, image.getWidth(),
                    image.getHeight(), transform);
        }

        if (GameSettings.debugVerbose) {
            g.setColor(0xFF00);
            int bottom = getBottom();
            g.drawLine(x - cameraX, bottom - cameraY, x + width - cameraX, bottom - cameraY);
        }
    }

    public final boolean isInView(int rectX, int rectY, int rectW, int rectH) {
        return super.isInView(rectX, rectY, rectW, rectH);
    }

    /**
     * dispose sets the frames array itself to null, so code that touches frames afterwards must
     * check for null first.
     */
    public final void dispose() {
        if (image != null) {
            image = null;
        }

        if (overlay != null) {
            overlay = null;
        }

        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i] = null;
                }
            }

            frames = null;
        }
    }
}
