/*
 * Buffers an entire input stream into a byte array and hands it to AndroidPlayer, so the returned
 * player never reads from the stream again.
 */
package javax.microedition.media;

import com.nordanex.impl.AndroidPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes players that play through android.media.MediaPlayer.
 */
public class Manager {
	/** Reads the whole stream; the type ("audio/midi") is left to MediaPlayer to find out. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read answers -1 at the end; the stream is left open for the caller.
		for (int n; (n = stream.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		return new AndroidPlayer(data.toByteArray());
	}
}
