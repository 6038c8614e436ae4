/*
 * Abstract wrapper around a MIDlet: subclasses supply the start, pause, destroy and exit-check
 * callbacks, and a DisplayAccess is attached later.
 */
package com.nordanex.tool;

import javax.microedition.midlet.MIDlet;

public abstract class MIDletAccess {
	private DisplayAccess displayAccess;
	public MIDlet midlet;

	public MIDletAccess(MIDlet midlet) {
		this.midlet = midlet;
	}

	public abstract void destroyApp(boolean unconditional);

	/**
	 * Returns null until setDisplayAccess has been called.
	 */
	public DisplayAccess getDisplayAccess() {
		return displayAccess;
	}

	public abstract boolean isExit();

	public abstract void pauseApp();

	public void setDisplayAccess(DisplayAccess access) {
		displayAccess = access;
	}

	public abstract void startApp();
}
