/*
 * Declares the Nokia drawing calls a game expects: images with a manipulation flag, raw pixel
 * arrays in byte, int or short form, polygons and triangles with an explicit ARGB colour, and
 * pixel read-back. Each implementation decides how these calls map onto the platform Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The Nokia drawing extension; com.nordanex.impl.AndroidDirectGraphics implements it on a MIDP
 * Graphics.
 */
public interface DirectGraphics {
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/**
	 * The byte form carries a separate transparency mask array, while the int and short forms take
	 * only a transparency flag.
	 */
	void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanLength, int x, int y, int width, int height, int manipulation, int format);

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanLength, int x, int y, int width, int height, int manipulation, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanLength, int x, int y, int width, int height, int manipulation, int format);

	/**
	 * Points are read from each array starting at its own offset, for nPoints entries, and the
	 * colour comes from the argbColor argument instead of the Graphics colour.
	 */
	void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

	int getAlphaComponent();

	/**
	 * The read-back calls name a pixel format; this reports the format the implementation handles
	 * natively.
	 */
	int getNativePixelFormat();

	void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanLength, int x, int y, int width, int height, int format);

	void getPixels(int[] pixels, int offset, int scanLength, int x, int y, int width, int height, int format);

	void getPixels(short[] pixels, int offset, int scanLength, int x, int y, int width, int height, int format);

	void setARGBColor(int argbColor);
}
