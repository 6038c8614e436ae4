/*
 * Graphics that draws straight into an Image's bitmap and runs its clip, colour and translate
 * calls under a lock on this object.
 */
package javax.microedition.lcdui;

public class ImageGraphics extends Graphics {

	ImageGraphics(Image image) {
		super(image.getBitmap());
	}

	/**
	 * In MIDP, clipRect intersects the current clip, so holding the lock keeps this
	 * read-and-update from interleaving with setClip or translate on another thread.
	 */
	public void clipRect(final int x, final int y, final int width,
			final int height) {
		synchronized (this) {
			super.clipRect(x, y, width, height);
		}
	}

	/**
	 * Reads also take the lock so a clip is not seen halfway through an update.
	 */
	public int getClipX() {
		synchronized (this) {
			return super.getClipX();
		}
	}

	public int getClipY() {
		synchronized (this) {
			return super.getClipY();
		}
	}

	public void setClip(final int x, final int y, final int width,
			final int height) {
		synchronized (this) {
			super.setClip(x, y, width, height);
		}
	}

	public void setColor(final int rgb) {
		synchronized (this) {
			super.setColor(rgb);
		}
	}

	public void setColor(final int red, final int green, final int blue) {
		synchronized (this) {
			super.setColor(red, green, blue);
		}
	}

	public void setGrayScale(final int value) {
		synchronized (this) {
			super.setGrayScale(value);
		}
	}

	public void translate(final int x, final int y) {
		synchronized (this) {
			super.translate(x, y);
		}
	}
}
