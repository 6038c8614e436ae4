/*
 * Image subclass flagged as not mutable, plus a loader that rewraps a named image's bitmap in it.
 */
package javax.microedition.lcdui;

import java.io.IOException;

class ImmutableImage extends Image {
	public ImmutableImage(android.graphics.Bitmap bitmap) {
		super(bitmap);
		this.mutable = false;
	}

	/**
	 * When createImage throws IOException, the stack trace is printed and null is returned, so
	 * callers must handle a null icon.
	 */
	public static javax.microedition.lcdui.Image createIcon(String name) {
		javax.microedition.lcdui.Image image = null;
		try {
			image = new ImmutableImage(
					javax.microedition.lcdui.Image
							.createImage(
									name)
							.getBitmap());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;

	}
}
