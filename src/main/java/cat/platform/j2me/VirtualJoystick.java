package cat.platform.j2me;

import app.Enemy;
import app.battle.BattleScene;
import app.util.GameUtil;
import game.Game;
import game.MainGame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VirtualJoystick {
    public float padX = 0, padY = 0, centerX = 0, centerY = 0, dragDistance = 0;
    public boolean disabled = false;
    public int radius = 0;
    public float angleDegrees = -180;
    public boolean pressed; // whether finger is on the pad
    public int pointerId = -1; // current pointer ID
    public Image knobImage, baseImage;
    float knobX = 0, knobY = 0; // finger display position
    private BattleScene owner;

    public VirtualJoystick(BattleScene owner) {
        this.owner = owner;
        pressed = false;
        knobImage = GameUtil.loadImage("/rpg/sprite/UI_xunijianpan5.png");
        baseImage = GameUtil.loadImage("/rpg/sprite/UI_xunijianpan3.png");

        padX = 60f; // left margin
        // The base sits 60 px from the left and 40 px above the bottom. With the 120 px base and
        // designHeight 360, padY is 200, the center is (120, 260) and the radius is 60.
        padY = Game.designHeight - baseImage.getHeight() - 40; // bottom margin
        centerX = padX + (baseImage.getWidth() >> 1); // center X = bg center
        centerY = padY + (baseImage.getHeight() >> 1); // center Y = bg center
        radius = baseImage.getWidth() >> 1;
    }

    private void updateKnob(float touchX, float touchY) {
        // Clamp drag distance to the pad radius
        if (dragDistance > radius) dragDistance = radius;
        // The angle follows the real touch even when the distance was clamped, so the knob stays
        // on the rim in that direction. 0 degrees points right and 90 points down, since screen y
        // grows downward.
        float angle = (float) Math.atan2(touchY - centerY, touchX - centerX); // radians
        angleDegrees = (float) (180f * angle / Math.PI);
        knobX = (float) (centerX + dragDistance * Math.cos(angle));
        knobY = (float) (centerY + dragDistance * Math.sin(angle));
    }

    public final void paint(Graphics g) {
        // Draw base
        g.drawImage(baseImage, (int) padX, (int) padY, Graphics.TOP | Graphics.LEFT);

        // Draw knob
        if (!pressed) {
            g.drawImage(knobImage, (int) (centerX - (knobImage.getWidth() >> 1)),
                    (int) (centerY - (knobImage.getHeight() >> 1)), Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(knobImage, (int) (knobX - (knobImage.getWidth() >> 1)),
                    (int) (knobY - (knobImage.getHeight() >> 1)), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Pointer pressed. Returns false when the press was taken by the pad. */
    public final boolean onPress(float pressX, float pressY, int pointerId) {
        // Only one pointer can hold the pad at a time. A second press while pointerId is set falls
        // through and returns true.
        if (Game.scriptsIdle && (MainGame.instance.gameState.equals(owner))
                &&  BattleScene.sceneState == 0
                && this.pointerId == -1
                && !owner.hasPendingReward
                && !Enemy.halted) {

            // Distance from center
            dragDistance = (float) Math.sqrt((pressX - centerX) * (pressX - centerX) + (pressY - centerY) * (pressY - centerY));

            // The catch radius is a fixed 120 px, independent of the base image radius.
            if (Math.sqrt((pressX - centerX) * (pressX - centerX) + (pressY - centerY) * (pressY - centerY)) < 120.0) {
                updateKnob(pressX, pressY);
                pressed = true;
                this.pointerId = pointerId;
                return false;
            }
        }
        return true;
    }

    /** Pointer released. Returns true to let caller do further cleanup. */
    public final boolean onRelease(float touchX, float touchY, int pointerId) {
        // Events from other pointers return true and leave the pad unchanged.
        if (pointerId != this.pointerId) return true;

        pressed = false;
        updateKnob(touchX, touchY);
        this.pointerId = -1;

        return false;
    }

    /** Pointer dragged. */
    public final boolean onDrag(float dragX, float dragY, int pointerId) {
        if (pointerId != this.pointerId)
            return true;

        // A drag that reaches the left edge or comes within 2 px of the bottom ends control as if
        // released.
        if (dragX <= 0 || dragY >= Game.designHeight - 2) {
            pressed = false;
            this.pointerId = -1;
            updateKnob(dragX, dragY);
            return false; // treat as release
        }

        dragDistance = (float) Math.sqrt((dragX - centerX) * (dragX - centerX) + (dragY - centerY) * (dragY - centerY));

        if (pressed) {
            updateKnob(dragX, dragY);
        }

        return false;
    }
}
