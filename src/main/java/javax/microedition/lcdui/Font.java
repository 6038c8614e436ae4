/*
 * Wraps a Paint set to a MIDP style and pixel size and caches its metrics, so Graphics can place
 * and measure text. getFont builds a new instance on every call, while getDefaultFont creates one
 * shared medium plain font on first use. Graphics.setFont copies this Paint's typeface and size
 * into its own fill paint.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A MIDP font as an Android text size and typeface. Sizes are in pixels of the 640x360 game
 * screen: SIZE_SMALL 16, SIZE_MEDIUM 20, SIZE_LARGE 24.
 */
public class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	private static Font defaultFont;

	/** Graphics takes its typeface and text size from here. */
	final Paint paint = new Paint();
	private final int height;
	private final int baseline;

	private Font(int face, int style, int size) {
		// STYLE_BOLD 1 and STYLE_ITALIC 2 have the values of Typeface.BOLD and ITALIC.
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, style & 3));
		// Any size other than small or large, including unknown values, gets the medium 20.
		paint.setTextSize(size == SIZE_SMALL ? 16 : size == SIZE_LARGE ? 24 : 20);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Android reports ascent as negative, so an ascent of -19 and a descent of 5 give a height
		// of 24 with the baseline 19 below the top.
		height = metrics.descent - metrics.ascent;
		baseline = -metrics.ascent;
	}

	public static Font getFont(int face, int style, int size) {
		return new Font(face, style, size);
	}

	public static Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
		}
		return defaultFont;
	}

	public int getHeight() {
		return height;
	}

	/** Distance from the top of the text to its baseline. */
	public int getBaselinePosition() {
		return baseline;
	}

	public int charWidth(char ch) {
		return stringWidth(String.valueOf(ch));
	}

	public int stringWidth(String str) {
		// measureText gives a fraction; rounding up keeps a measured box from falling short of the
		// drawn text.
		return (int) Math.ceil(paint.measureText(str));
	}
}
