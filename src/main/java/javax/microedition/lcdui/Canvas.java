/*
 * Keeps the MIDP canvas contract on top of AndroidSystem: repaint only raises a flag, and
 * serviceRepaints is the one place paint runs, against the shared Graphics, followed by a push to
 * the screen. Every input and notify handler does nothing unless a subclass overrides it.
 */
package javax.microedition.lcdui;

import com.nordanex.achieve.AndroidSystem;

/**
 * A MIDP canvas drawn into AndroidSystem's off-screen buffer, which ShanZhaiView scales onto the
 * screen. Input and visibility reach it through the Display's DisplayAccess.
 */
public abstract class Canvas extends Displayable {
	public static final int UP = 1;
	public static final int DOWN = 6;
	public static final int LEFT = 2;
	public static final int RIGHT = 5;
	public static final int FIRE = 8;
	public static final int GAME_A = 9;
	public static final int GAME_B = 10;
	public static final int GAME_C = 11;
	public static final int GAME_D = 12;

	/**
	 * Set by repaint and cleared by serviceRepaints, so several repaints before a service still
	 * produce a single paint.
	 */
	private boolean repaintPending;

	protected Canvas() {
	}

	/** The Android view always fills the screen, so there is nothing to switch. */
	public void setFullScreenMode(boolean mode) {
	}

	/** Asks for a paint; serviceRepaints does it. */
	public final void repaint() {
		repaintPending = true;
	}

	/**
	 * Paints a pending repaint into the buffer and hands the buffer on to the screen, returning
	 * when both are done.
	 */
	public final void serviceRepaints() {
		if (repaintPending) {
			// The flag is cleared before paint runs, so a repaint called from inside paint is kept
			// for the next service rather than lost.
			repaintPending = false;
			paint(AndroidSystem.instance.getGraphics());
			// The hand-off comes only after paint returns, so this call always shows a finished
			// frame.
			AndroidSystem.instance.repaint();
		}
	}

	/**
	 * Subclasses draw the whole frame here; within this class only serviceRepaints calls it.
	 */
	protected abstract void paint(Graphics g);

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}
}
