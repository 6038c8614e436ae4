package game;

import com.nordanex.ShanZhaiView;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base screen that turns input events into static state on Game; subclasses only draw.
 */
public abstract class KeyCanvas implements GameListener {
    public static int heldKeyMask = 0;
    static Vector pressedKeys = new Vector();
    public static boolean keyDown;

    public KeyCanvas() {
        Game.displayWidth = Game.designWidth;
        Game.displayHeight = Game.designHeight;
    }

    // Maps a normalized key code to its bit in heldKeyMask.
    private static int toKeyMask(int keyCode) {
        // Digits 48..57 take bits 1<<0..1<<9, e.g. 53 gives 32; all unknown codes, including 0,
        // share 524288.
        switch (keyCode) {
            case ShanZhaiView.KEY_CMDRIGHT:
                return 131072;
            case ShanZhaiView.KEY_CMDLEFT:
                return 262144;
            case ShanZhaiView.KEY_FIRE:
                return 65536;
            case ShanZhaiView.KEY_RIGHT:
                return 32768;
            case ShanZhaiView.KEY_LEFT:
                return 16384;
            case ShanZhaiView.KEY_DOWN:
                return 8192;
            case ShanZhaiView.KEY_UP:
                return 4096;
            case ShanZhaiView.KEY_POUND:
                return 2048;
            case ShanZhaiView.KEY_STAR:
                return 1024;
            case ShanZhaiView.KEY_NUM0:
                return 1;
            case ShanZhaiView.KEY_NUM1:
                return 2;
            case ShanZhaiView.KEY_NUM2:
                return 4;
            case ShanZhaiView.KEY_NUM3:
                return 8;
            case ShanZhaiView.KEY_NUM4:
                return 16;
            case ShanZhaiView.KEY_NUM5:
                return 32;
            case ShanZhaiView.KEY_NUM6:
                return 64;
            case ShanZhaiView.KEY_NUM7:
                return 128;
            case ShanZhaiView.KEY_NUM8:
                return 256;
            case ShanZhaiView.KEY_NUM9:
                return 512;
            default:
                return 524288;
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        int normalized = Game.normalizeKey(keyCode);
        keyDown = true;
        // A deferred press only sets deferredKey; held keys, lastKey and heldKeyMask stay
        // unchanged.
        if (Game.deferKey) {
            Game.deferredKey = normalized;
            return;
        }

        Integer key = Integer.valueOf(normalized);
        // Kept unique because removeElement on release drops one occurrence only.
        if (!pressedKeys.contains(key)) {
            pressedKeys.addElement(key);
        }
        Game.lastKey = normalized;
        heldKeyMask |= toKeyMask(normalized);
    }

    @Override
    public void pointerPressed2(int x, int y) {
        Game.pointerStartX = x;
        Game.pointerStartY = y;
        Game.pointerX = x;
        Game.pointerY = y;
        Game.pointerMoving = false;
        Game.pointerDown = true;
    }

    @Override
    public final void paint(Graphics graphics) {
        drawScene(graphics);
    }

    @Override
    public final void keyReleased(int keyCode) {
        int normalized = Game.normalizeKey(keyCode);
        heldKeyMask &= ~toKeyMask(normalized);
        pressedKeys.removeElement(Integer.valueOf(normalized));
        // lastKey reverts to the latest key still held; with none held it keeps the released code.
        if (!pressedKeys.isEmpty()) {
            Game.lastKey = ((Integer) pressedKeys.lastElement()).intValue();
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        Game.pointerX = -1;
        Game.pointerY = -1;
        Game.pointerDown = false;
    }

    public abstract void drawScene(Graphics graphics);

    @Override
    public void pointerDragged(int x, int y) {
        // Previous position is kept for computing the drag step.
        Game.prevPointerX = Game.pointerX;
        Game.prevPointerY = Game.pointerY;
        Game.pointerX = x;
        Game.pointerY = y;
        Game.pointerMoving = true;
    }
}
