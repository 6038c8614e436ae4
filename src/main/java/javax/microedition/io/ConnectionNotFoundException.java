/*
 * Extends IOException, so callers that catch IOException also catch it.
 */
package javax.microedition.io;

import java.io.IOException;

/** The target of a connection or platform request cannot be found. */
public class ConnectionNotFoundException extends IOException {
	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
