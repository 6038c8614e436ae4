package javax.microedition.lcdui;

import java.io.IOException;

class ImmutableImage extends Image {
	public ImmutableImage(android.graphics.Bitmap bitmap) {
		super(bitmap);
		this.mutable = false;
	}

	/**
	 * Returns null if loading the named image throws IOException; the error is only printed.
	 */
	public static Image createIcon(String name) {
		Image image = null;
		try {
			image = new ImmutableImage(Image.createImage(name).getBitmap());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;

	}
}
