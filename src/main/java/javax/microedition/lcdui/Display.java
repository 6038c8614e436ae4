/*
 * Binds one Display to each MIDlet and routes platform input and visibility events to whichever
 * Canvas that Display shows. getDisplay looks up the DisplayAccess already stored on the MIDlet's
 * MIDletAccess and returns its outer Display when it is this class's Access, so repeated calls
 * give the same object. Otherwise it creates a Display and stores its Access both on the MIDlet
 * and in the static slot. setCurrent swaps the shown Displayable, and the Access forwards pointer,
 * key and show/hide calls to it only while it is a Canvas.
 */
package javax.microedition.lcdui;

import com.nordanex.tool.DisplayAccess;

import javax.microedition.midlet.MIDlet;

/**
 * One per MIDlet. getDisplay registers the display's DisplayAccess on the MIDlet's MIDletAccess,
 * through which the activity and AndroidSystem reach the current Canvas.
 */
public class Display {
	private static DisplayAccess currentAccess;

	private Displayable current;
	private final DisplayAccess access = new Access();

	private Display() {
	}

	public static Display getDisplay(MIDlet midlet) {
		DisplayAccess registered = midlet.getMidletAccess().getDisplayAccess();
		// Any other kind of registered access, or none at all, is replaced by a new Display.
		if (registered instanceof Access) {
			return ((Access) registered).getDisplay();
		}
		Display display = new Display();
		midlet.getMidletAccess().setDisplayAccess(display.access);
		currentAccess = display.access;
		return display;
	}

	/** The access of the display made last, that is of the running MIDlet. */
	public static DisplayAccess getCurrentDisplayAccess() {
		return currentAccess;
	}

	/** The old Canvas is told it is hidden and the new one that it is shown. */
	public void setCurrent(Displayable next) {
		// Setting the same Displayable again would send hide and then show to one Canvas, so the
		// call returns early.
		if (next == current) {
			return;
		}
		if (current instanceof Canvas) {
			((Canvas) current).hideNotify();
		}
		current = next;
		if (next instanceof Canvas) {
			((Canvas) next).showNotify();
		}
	}

	/** Hands each call on to the current Canvas; with none shown the call is dropped. */
	private class Access implements DisplayAccess {
		Display getDisplay() {
			return Display.this;
		}

		private Canvas canvas() {
			return current instanceof Canvas ? (Canvas) current : null;
		}

		public void pointerPressed(int x, int y) {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.pointerPressed(x, y);
			}
		}

		public void pointerReleased(int x, int y) {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.pointerReleased(x, y);
			}
		}

		public void pointerDragged(int x, int y) {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.pointerDragged(x, y);
			}
		}

		public void keyPressed(int keyCode) {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.keyPressed(keyCode);
			}
		}

		public void keyReleased(int keyCode) {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.keyReleased(keyCode);
			}
		}

		public void hideNotify() {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.hideNotify();
			}
		}

		public void showNotify() {
			Canvas canvas = canvas();
			if (canvas != null) {
				canvas.showNotify();
			}
		}
	}
}
