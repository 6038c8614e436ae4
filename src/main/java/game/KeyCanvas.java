/*
 * Turns raw key and pointer events into shared input state that the game reads each frame, and
 * leaves drawing to subclasses through drawScene. Each key press is normalized, recorded in a
 * vector of held keys and in heldKeyMask, and copied to Game.lastKey. Releases undo both, and the
 * most recently pressed key still held becomes current. Pointer events fill Game's pointer fields,
 * where -1 means no pointer.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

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
        // Digits 0 to 9 take bits 0 to 9 (key 53 gives 32), star and pound take bits 10 and 11,
        // and -1 to -7 take bits 12 to 18. Every other code, including the 0 that normalizeKey
        // returns, shares bit 19, so releasing any one of those keys clears the bit for all of
        // them.
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 32768;
            case -3:
                return 16384;
            case -2:
                return 8192;
            case -1:
                return 4096;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 524288;
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        int normalized = Game.normalizeKey(keyCode);
        keyDown = true;
        // While a key is deferred, keyDown still becomes true, but pressedKeys, lastKey and the
        // mask are left as they were.
        if (Game.deferKey) {
            Game.deferredKey = normalized;
            return;
        }

        Integer key = Integer.valueOf(normalized);
        // Keeping one entry per code means a repeated press can't leave a copy behind after a
        // single release.
        if (!pressedKeys.contains(key)) {
            pressedKeys.addElement(key);
        }
        Game.lastKey = normalized;
        heldKeyMask |= toKeyMask(normalized);
    }

    @Override
    public void pointerPressed2(int x, int y) {
        // The start and current positions are both set here, so a later drag measures its distance
        // from this point.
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
        // The latest key still held becomes lastKey: pressing up, then fire, then releasing fire
        // brings back up. When no key is left held, lastKey keeps the released code.
        if (!pressedKeys.isEmpty()) {
            Game.lastKey = ((Integer) pressedKeys.lastElement()).intValue();
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        // The press start position is kept after release; only the current position goes back to
        // -1.
        Game.pointerX = -1;
        Game.pointerY = -1;
        Game.pointerDown = false;
    }

    public abstract void drawScene(Graphics graphics);

    @Override
    public void pointerDragged(int x, int y) {
        // The old position is saved before it is overwritten, so prev and current together give
        // the last drag step.
        Game.prevPointerX = Game.pointerX;
        Game.prevPointerY = Game.pointerY;
        Game.pointerX = x;
        Game.pointerY = y;
        Game.pointerMoving = true;
    }
}
