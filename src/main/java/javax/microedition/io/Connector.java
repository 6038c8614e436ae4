/*
 * A static front over AndroidSystem.instance, together with the MIDP access-mode constants.
 */
package javax.microedition.io;

import com.nordanex.achieve.AndroidSystem;

import java.io.IOException;

/**
 * Opens http:, sms: and socket: URLs through AndroidSystem; any other scheme raises IOException.
 */
public class Connector {
	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;

	public static Connection open(String name) throws IOException {
		// Always opens read-write with timeouts off; this overload gives callers no choice of
		// either.
		return AndroidSystem.instance.open(name, READ_WRITE, false);
	}
}
