/*
 * Backs each MIDP image with an Android Bitmap. Decoding goes through BitmapFactory, regions reuse
 * Graphics.transformMatrix, and Graphics draws straight from the public bitmap field. getGraphics
 * builds its ImageGraphics lazily, on the first call only.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordanex.achieve.AndroidSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * A MIDP image on an Android Bitmap. Images made by createImage(width, height) are mutable and
 * give one shared ImageGraphics; every other image is an immutable ImmutableImage.
 */
public class Image {
	public Bitmap bitmap;
	protected boolean mutable = true;
	private Graphics graphics;

	protected Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** A mutable image, white as in MIDP. */
	public static Image createImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A new ARGB_8888 bitmap starts fully transparent, so it is painted opaque white first.
		bitmap.eraseColor(0xFFFFFFFF);
		return new Image(bitmap);
	}

	/**
	 * Loads an asset by path, e.g. "/rpg/sprite/UI_17.png" opens assets/rpg/sprite/UI_17.png. A
	 * missing or undecodable file raises IOException.
	 */
	public static Image createImage(String name) throws IOException {
		InputStream in = AndroidSystem.getActivity().getInputStream(name);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			// Closing in finally releases the stream even when decoding throws.
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("can't decode image " + name);
		}
		return new ImmutableImage(bitmap);
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength);
		if (bitmap == null) {
			throw new IllegalArgumentException("can't decode image data");
		}
		return new ImmutableImage(bitmap);
	}

	/** A region of another image, turned by a transform as in Graphics.drawRegion. */
	public static Image createImage(Image image, int x, int y, int width, int height, int transform) {
		return new ImmutableImage(Bitmap.createBitmap(image.bitmap, x, y, width, height,
				Graphics.transformMatrix(transform, width, height), false));
	}

	/** With processAlpha false every pixel is made opaque. */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] pixels = rgb;
		// With processAlpha true the caller's array is passed straight through; either way it must
		// hold at least width * height pixels.
		if (!processAlpha) {
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = 0xFF000000 | rgb[i];
			}
		}
		return new ImmutableImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	/**
	 * The same Graphics every time, so a caller may keep it; AndroidSystem resets the buffer's
	 * after each frame.
	 */
	public Graphics getGraphics() {
		if (!mutable) {
			throw new IllegalStateException("immutable image");
		}
		if (graphics == null) {
			graphics = new ImageGraphics(this);
		}
		return graphics;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
}
