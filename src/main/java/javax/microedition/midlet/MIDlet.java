/*
 * Base for games run as MIDlets. The constructor makes a MIDletAccess whose methods call the
 * protected lifecycle methods, so code outside this package can start, pause and destroy the app.
 * The final system methods hand straight on to AndroidSystem.instance.
 */
package javax.microedition.midlet;

import com.nordanex.achieve.AndroidSystem;
import com.nordanex.tool.MIDletAccess;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * A MIDP application run by ShanZhaiActivity, which makes it with newInstance() and drives its
 * lifecycle through the MIDletAccess made here. System calls go to AndroidSystem.
 */
public abstract class MIDlet {
	private final MIDletAccess midletAccess;
	private boolean exit;

	protected MIDlet() {
		midletAccess = new MIDletAccess(this) {
			public void startApp() {
				MIDlet.this.startApp();
			}

			public void pauseApp() {
				MIDlet.this.pauseApp();
			}

			public void destroyApp(boolean unconditional) {
				MIDlet.this.destroyApp(unconditional);
				// exit becomes true only after destroyApp returns normally, so isExit stays false
				// when it throws.
				exit = true;
			}

			public boolean isExit() {
				return exit;
			}
		};
	}

	public MIDletAccess getMidletAccess() {
		return midletAccess;
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	public final void notifyDestroyed() {
		AndroidSystem.instance.notifyDestroyed();
	}

	/** Reads the property from AndroidSystem, which answers "0" for one it does not have. */
	public final String getAppProperty(String key) {
		return AndroidSystem.instance.getProperty(key);
	}

	/** Opens the URL in the Android browser. */
	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		return AndroidSystem.instance.platformRequest(url);
	}
}
