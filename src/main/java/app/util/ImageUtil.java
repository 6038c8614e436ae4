/*
 * Builds a translucent copy of an image whose magenta and transparent pixels become fully clear.
 * It draws the image over a magenta fill, reads the pixels back, and creates a new RGB image with
 * alpha.
 */
package app.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil
{
	public static int[] pixelBuffer = new int[10000];

	public final static Image makeMagentaTransparent(Image image)
	{
		if (image == null)
			return null;

		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];

		Image transparentImage = Image.createImage(width, height);
		Graphics graphics = transparentImage.getGraphics();
		graphics.setColor(0xffff00ff);
		graphics.fillRect(0, 0, width, height);
		// Transparent source pixels show the magenta fill, so the loop clears them, together with
		// source pixels that were already opaque magenta.
		graphics.drawImage(image, 0, 0, 20);

		transparentImage.getRGB(rgb, 0, width, 0, 0, width, height);

		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == 0xffff00ff) {
				rgb[i] = 0;
			} else {
				// reduce the alpha of every other pixel
				rgb[i] &= 0xc4ffffff;
			}
		}



		transparentImage = Image.createRGBImage(rgb, width, height, true);
		return transparentImage;
	}
}
