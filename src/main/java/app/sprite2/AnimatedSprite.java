/*
 * Entity drawn by an Animation loaded from a path under /rpg/sprite/. Each render replays
 * baseSequence with the stored loop count, or, while attacking is set, plays the attack sequence
 * once and clears the flag when it finishes. When the base sequence finishes, the animation is
 * released and the sprite hidden, after which render returns at once. Frames are anchored at the
 * horizontal centre and the bottom edge, shifted by the camera.
 */
package app.sprite2;

import app.animation.Animation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Entity {

    public Animation animation;

    public String spritePath;

    public int baseSequence;
    private int loops;

    public Image image;
    public boolean attacking;

    public AnimatedSprite() {
        // The default loop count is -1. This constructor loads no animation, so loadSprite must
        // run before render.
        loops = -1;
    }

    /**
     * loops must be set before loadSprite, because loadSprite plays the animation with that loop
     * count.
     */
    public AnimatedSprite(String path, int sequence, int loopCount) {
        loops = loopCount;
        loadSprite(path, sequence);
    }

    /**
     * Adds extraHeight to the plain bottom edge.
     */
    public final int getBottom() {
        return y + height + extraHeight;
    }

    /**
     * baseSequence keeps sequence as the base sequence that render plays from.
     */
    public final void loadSprite(String path, int sequence) {
        spritePath = "/rpg/sprite/" + path;
        baseSequence = sequence;
        animation = new Animation("/rpg/sprite/" + path);
        animation.play(sequence, loops);
    }

    public final void render(Graphics g, int cameraX, int cameraY) {
        if (!visible)
            return;

        if (attacking) {
            // Attack sequences sit in the second half of the images. With 8 images and baseSequence 1,
            // sequence 5 plays.
            int attackOffset = animation.resource.images.length >> 1;
            animation.play(baseSequence + attackOffset, 1);

            if (animation.isFinished()) {
                attacking = false;
            }

            // The attack frame is still painted on the call where the attack finishes; the next
            // render returns to the base sequence.
            animation.paint(g, getCenterX() - cameraX, y + height - cameraY);
        } else {
            animation.play(baseSequence, loops);

            // dispose leaves animation null, and hiding the sprite makes later renders return
            // before touching it.
            if (animation.isFinished()) {
                dispose();
                visible = false;
            } else {
                animation.paint(g, getCenterX() - cameraX, y + height - cameraY);
            }
        }
    }

    public final boolean isInView(int rectX, int rectY, int rectW, int rectH) {
        return super.isInView(rectX, rectY, rectW, rectH);
    }

    public final int getCenterX() {
        return x + (width >> 1);
    }

    public final void dispose() {
        if (animation != null) {
            animation.release();
            animation = null;
        }

        if (image != null) {
            image = null;
        }
    }

    /**
     * Builds a new Animation from spritePath without calling play or changing visible; the next
     * render calls play itself.
     */
    public final void reload() {
        if (animation != null) {
            dispose();
        }

        animation = new Animation(spritePath);
    }
}
