/*
 * The methods mirror Canvas's protected handlers one for one, so an implementation can pass each
 * call straight through.
 */
package com.nordanex.tool;

/**
 * What the Android side calls on a MIDlet's display: Display registers one on the MIDletAccess,
 * and each call reaches the Canvas shown at the time.
 */
public interface DisplayAccess {
	void pointerPressed(int x, int y);

	void pointerReleased(int x, int y);

	void pointerDragged(int x, int y);

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void hideNotify();

	void showNotify();
}
