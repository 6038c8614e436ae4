/*
 * Draws into mutable Images through their Graphics and reads the pixels back with getRGB. One test
 * checks a fill colour against the white background. The other measures the columns the text's ink
 * covers and compares them with Font.stringWidth.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGraphicsTest {

	@Test
	public void imageDrawnIntoReadsBackTheColour() {
		Image image = Image.createImage(10, 10);
		Graphics g = image.getGraphics();
		// The colour has no alpha byte and is expected back as opaque 0xFFFF00FF.
		g.setColor(0xFF00FF);
		g.fillRect(2, 2, 4, 4);

		int[] pixels = new int[2];
		// Reads a 1x2 column at (3,3) and (3,4) with a scan length of 1. pixels[0] is (3,3),
		// inside the fill, which covers 2 to 5.
		image.getRGB(pixels, 0, 1, 3, 3, 1, 2);
		assertEquals(0xFFFF00FF, pixels[0]);
		image.getRGB(pixels, 0, 1, 8, 8, 1, 1);
		assertEquals("outside the fill the new image is white", 0xFFFFFFFF, pixels[0]);
	}

	@Test
	public void textIsAsWideAsTheFontSays() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		String text = "田田田田";
		Image image = Image.createImage(200, 40);
		Graphics g = image.getGraphics();
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, 10, 5, Graphics.TOP | Graphics.LEFT);

		int[] pixels = new int[200 * 40];
		image.getRGB(pixels, 0, 200, 0, 0, 200, 40);
		// The start values are inverted, so a blank image leaves left > right and the asserts
		// below fail.
		int left = 200, right = -1;
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] != 0xFFFFFFFF) {
				// The scan length is 200, so i % 200 is the pixel's column.
				left = Math.min(left, i % 200);
				right = Math.max(right, i % 200);
			}
		}
		int width = font.stringWidth(text);
		assertEquals(4 * font.charWidth('田'), width);
		// The ink lies inside the reported width and fills it but for the glyphs' side bearings.
		assertTrue(left >= 10 && right < 10 + width);
		// A total of 4 pixels is allowed for the side bearings. A width of 96, for example, needs
		// an ink span of at least 92.
		assertTrue("ink " + (right - left + 1) + " of " + width, right - left + 1 >= width - 4);
	}
}
