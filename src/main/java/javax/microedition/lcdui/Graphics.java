/*
 * Turns MIDP drawing calls into android.graphics.Canvas calls while keeping colour, font,
 * translation and clip as its own state. Every draw first calls prepare, which drops the call when
 * there is no canvas. Once per canvas after each clip change, prepare also saves and clips that
 * canvas if the clip is narrower than the full area. setClip, clipRect and reset go through
 * clipChanged to undo that save. Positions get the translation added, and anchors are resolved by
 * anchorX, anchorY or drawString's text rules.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nordanex.achieve.AndroidSystem;

/**
 * MIDP drawing on an android.graphics.Canvas. Translation is kept here and added to every
 * coordinate; the clip is applied to the canvas before each draw, so the canvas may be swapped
 * between frames (ShanZhaiView assigns a new one each frame).
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	public android.graphics.Canvas canvas;
	/** Fills, images and text (it carries the font). Its colour has the alpha setColor gave. */
	public Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();

	private int color;
	private Font font = Font.getDefaultFont();
	private int transX, transY;
	/** The clip in canvas coordinates; its full size is that of the canvas or bitmap. */
	private Rect clip = new Rect();
	private int fullWidth, fullHeight;
	/** The canvas the clip was last applied to; the clip is applied again when it changes. */
	private android.graphics.Canvas clipCanvas;
	/** Whether clipCanvas holds a save() made for the clip. */
	private boolean clipSaved;

	/**
	 * The canvas may be null (a surface not yet there); then nothing is drawn until one is
	 * assigned.
	 */
	public Graphics(android.graphics.Canvas canvas) {
		this.canvas = canvas;
		// No size is known from a missing canvas, so the clip is left open.
		if (canvas != null) {
			init(canvas.getWidth(), canvas.getHeight());
		} else {
			// With this size the clip always counts as full in prepare, so a canvas assigned later
			// is drawn on unclipped until setClip or clipRect narrows the clip.
			init(Integer.MAX_VALUE >> 1, Integer.MAX_VALUE >> 1);
		}
	}

	Graphics(Bitmap bitmap) {
		this.canvas = new android.graphics.Canvas(bitmap);
		init(bitmap.getWidth(), bitmap.getHeight());
	}

	private void init(int width, int height) {
		fullWidth = width;
		fullHeight = height;
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(0);
		fillPaint.setAntiAlias(AndroidSystem.antiAlias);
		strokePaint.setAntiAlias(AndroidSystem.antiAlias);
		fillPaint.setFilterBitmap(false);
		// setColor(0) starts in opaque black. reset must come after the sizes stored above, since
		// it builds the full clip from them.
		setColor(0);
		setFont(font);
		reset();
	}

	/** Back to no translation and the full clip, as at the start of a frame. */
	public void reset() {
		transX = 0;
		transY = 0;
		clip.set(0, 0, fullWidth, fullHeight);
		clipChanged();
	}

	/** Drops the clip applied to the canvas; prepare applies the new one. */
	private void clipChanged() {
		// If the canvas was swapped since the save, that save belongs to the old canvas, so no
		// restore is issued on the new one.
		if (clipSaved && clipCanvas == canvas) {
			canvas.restore();
		}
		clipSaved = false;
		clipCanvas = null;
	}

	/** Applies the clip to the current canvas; false when there is nothing to draw on. */
	private boolean prepare() {
		if (canvas == null) {
			return false;
		}
		if (clipCanvas != canvas) {
			clipCanvas = canvas;
			// Only a clip narrower than the full area costs a save; the full clip, e.g.
			// 0,0,640,360 on a 640 by 360 canvas, draws directly.
			clipSaved = clip.left > 0 || clip.top > 0 || clip.right < fullWidth || clip.bottom < fullHeight;
			if (clipSaved) {
				canvas.save();
				canvas.clipRect(clip);
			}
		}
		return true;
	}

	public void setColor(int rgb) {
		// The colour is opaque whatever the top byte says.
		color = rgb & 0xFFFFFF;
		fillPaint.setColor(0xFF000000 | rgb);
		strokePaint.setColor(0xFF000000 | rgb);
	}

	public void setColor(int red, int green, int blue) {
		setColor((red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
	}

	/** Sets a colour with its alpha, 0xAARRGGBB. */
	public void setAColor(int argb) {
		// The alpha reaches both paints, but getColor still answers only the low 24 bits.
		color = argb & 0xFFFFFF;
		fillPaint.setColor(argb);
		strokePaint.setColor(argb);
	}

	public int getColor() {
		return color;
	}

	public void setGrayScale(int value) {
		setColor(value, value, value);
	}

	public void setFont(Font font) {
		// Null selects the shared default font; only typeface and text size are copied into
		// fillPaint, which does the drawing.
		this.font = font == null ? Font.getDefaultFont() : font;
		fillPaint.setTypeface(this.font.paint.getTypeface());
		fillPaint.setTextSize(this.font.paint.getTextSize());
	}

	public Font getFont() {
		return font;
	}

	/** Replaces the clip with the given rectangle (translated coordinates). */
	public void setClip(int x, int y, int width, int height) {
		// The rectangle is stored in canvas coordinates, so a later translate does not move it,
		// and it is cut to the full area. E.g. with translation 10,0, setClip(-20, 0, 50, 30)
		// becomes 0,0,40,30.
		clip.set(x + transX, y + transY, x + transX + width, y + transY + height);
		if (!clip.intersect(0, 0, fullWidth, fullHeight)) {
			clip.set(0, 0, 0, 0);
		}
		clipChanged();
	}

	/** Intersects the clip with the given rectangle (translated coordinates). */
	public void clipRect(int x, int y, int width, int height) {
		// An empty intersection leaves the zero clip, under which prepare saves and clips to
		// nothing, so every draw is dropped by the canvas.
		if (!clip.intersect(x + transX, y + transY, x + transX + width, y + transY + height)) {
			clip.set(0, 0, 0, 0);
		}
		clipChanged();
	}

	public int getClipX() {
		return clip.left - transX;
	}

	public int getClipY() {
		return clip.top - transY;
	}

	public int getClipWidth() {
		return clip.width();
	}

	public int getClipHeight() {
		return clip.height();
	}

	public void translate(int x, int y) {
		transX += x;
		transY += y;
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (prepare()) {
			canvas.drawLine(x1 + transX, y1 + transY, x2 + transX, y2 + transY, strokePaint);
		}
	}

	/** Outlines width + 1 by height + 1 pixels, as MIDP does. */
	public void drawRect(int x, int y, int width, int height) {
		if (prepare()) {
			canvas.drawRect(x + transX, y + transY, x + transX + width, y + transY + height, strokePaint);
		}
	}

	public void fillRect(int x, int y, int width, int height) {
		if (prepare()) {
			canvas.drawRect(x + transX, y + transY, x + transX + width, y + transY + height, fillPaint);
		}
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (prepare()) {
			canvas.drawRoundRect(new RectF(x + transX, y + transY, x + transX + width, y + transY + height),
					arcWidth / 2f, arcHeight / 2f, strokePaint);
		}
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (prepare()) {
			canvas.drawRoundRect(new RectF(x + transX, y + transY, x + transX + width, y + transY + height),
					arcWidth / 2f, arcHeight / 2f, fillPaint);
		}
	}

	/**
	 * MIDP angles run counter-clockwise from 3 o'clock and Android's clockwise, hence the
	 * negated angles.
	 */
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (prepare()) {
			canvas.drawArc(new RectF(x + transX, y + transY, x + transX + width, y + transY + height),
					-startAngle, -arcAngle, false, strokePaint);
		}
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (prepare()) {
			canvas.drawArc(new RectF(x + transX, y + transY, x + transX + width, y + transY + height),
					-startAngle, -arcAngle, true, fillPaint);
		}
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (prepare()) {
			Path path = new Path();
			path.moveTo(x1 + transX, y1 + transY);
			path.lineTo(x2 + transX, y2 + transY);
			path.lineTo(x3 + transX, y3 + transY);
			path.close();
			canvas.drawPath(path, fillPaint);
		}
	}

	/**
	 * Anchor 0 is TOP|LEFT. VCENTER, which MIDP does not allow for text, centres the font height
	 * on y.
	 */
	public void drawString(String str, int x, int y, int anchor) {
		if (!prepare()) {
			return;
		}
		// The horizontal and vertical cases are separate chains: HCENTER wins over RIGHT and
		// BOTTOM over VCENTER. A width is halved with integer division, so 15 becomes 7.
		if ((anchor & HCENTER) != 0) {
			x -= font.stringWidth(str) / 2;
		} else if ((anchor & RIGHT) != 0) {
			x -= font.stringWidth(str);
		}
		if ((anchor & BOTTOM) != 0) {
			y -= font.getHeight();
		} else if ((anchor & VCENTER) != 0) {
			y -= font.getHeight() / 2;
		}
		// Without BASELINE, y is the top of the line after the shifts above, and the baseline
		// offset is added because Android draws text at its baseline. With height 24 and baseline
		// 19, BOTTOM at y 100 draws at baseline 95.
		if ((anchor & BASELINE) == 0) {
			y += font.getBaselinePosition();
		}
		canvas.drawText(str, x + transX, y + transY, fillPaint);
	}

	public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
		drawString(str.substring(offset, offset + len), x, y, anchor);
	}

	public void drawChar(char character, int x, int y, int anchor) {
		drawString(String.valueOf(character), x, y, anchor);
	}

	/**
	 * Draws text wrapped every lineChars characters, one font height apart, from (x, y) down to
	 * at most maxHeight pixels; each line is placed with the anchor.
	 */
	public void drawString1(String str, int x, int y, int lineChars, int maxHeight, int anchor) {
		int lineHeight = font.getHeight();
		// A line is drawn only while it fits whole. With line height 20 and maxHeight 50, lines go
		// at dy 0 and 20, and dy 40 stops the loop because 60 exceeds 50.
		for (int i = 0, dy = 0; i < str.length() && dy + lineHeight <= maxHeight; i += lineChars, dy += lineHeight) {
			drawString(str.substring(i, Math.min(i + lineChars, str.length())), x, y + dy, anchor);
		}
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		if (!prepare()) {
			return;
		}
		x = anchorX(x, img.getWidth(), anchor);
		y = anchorY(y, img.getHeight(), anchor);
		canvas.drawBitmap(img.bitmap, x + transX, y + transY, fillPaint);
	}

	/**
	 * Transforms 0..7 in the MIDP order (Sprite.TRANS_NONE .. TRANS_MIRROR_ROT90); 4..7 swap width
	 * and height.
	 */
	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
			int xDest, int yDest, int anchor) {
		if (!prepare()) {
			return;
		}
		// Transforms 4..7 turn the region a quarter, so a 30 by 20 region takes a 20 by 30 box on
		// screen, and the anchor works on that box.
		int destWidth = transform < 4 ? width : height;
		int destHeight = transform < 4 ? height : width;
		int left = anchorX(xDest, destWidth, anchor) + transX;
		int top = anchorY(yDest, destHeight, anchor) + transY;
		if (transform == 0) {
			canvas.drawBitmap(src.bitmap, new Rect(xSrc, ySrc, xSrc + width, ySrc + height),
					new Rect(left, top, left + width, top + height), fillPaint);
			return;
		}
		Matrix matrix = transformMatrix(transform, width, height);
		// preTranslate brings the region's top-left to the origin before the transform, and
		// postTranslate moves the result to the anchored place. E.g. under transform 2 the source
		// point (xSrc + width, ySrc) lands on (left, top).
		matrix.preTranslate(-xSrc, -ySrc);
		matrix.postTranslate(left, top);
		// The matrix draws the whole source bitmap, so the temporary clip to the destination box
		// hides everything outside the region. save and restore keep the clip's own save
		// underneath intact.
		canvas.save();
		canvas.clipRect(left, top, left + destWidth, top + destHeight);
		canvas.drawBitmap(src.bitmap, matrix, fillPaint);
		canvas.restore();
	}

	/** Maps a width x height region at 0,0 onto its transformed place at 0,0. */
	static Matrix transformMatrix(int transform, int width, int height) {
		// Each array is the first two rows of a 3 by 3 affine matrix in Android's order: scaleX,
		// skewX, transX, skewY, scaleY, transY. E.g. case 2 maps x to width - x and keeps y, and
		// case 5 maps (x, y) to (height - y, x).
		float[] v;
		switch (transform) {
		case 1:
			v = new float[] { 1, 0, 0, 0, -1, height };
			break;
		case 2:
			v = new float[] { -1, 0, width, 0, 1, 0 };
			break;
		case 3:
			v = new float[] { -1, 0, width, 0, -1, height };
			break;
		case 4:
			v = new float[] { 0, 1, 0, 1, 0, 0 };
			break;
		case 5:
			v = new float[] { 0, -1, height, 1, 0, 0 };
			break;
		case 6:
			v = new float[] { 0, 1, 0, -1, 0, width };
			break;
		case 7:
			v = new float[] { 0, -1, height, -1, 0, width };
			break;
		default:
			v = new float[] { 1, 0, 0, 0, 1, 0 };
			break;
		}
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] { v[0], v[1], v[2], v[3], v[4], v[5], 0, 0, 1 });
		return matrix;
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width,
			int height, boolean processAlpha) {
		if (!prepare()) {
			return;
		}
		// The rows are packed into a width by height array because the source may be wider than
		// the region. Pixel (col, row) comes from offset + row * scanlength + col, so offset 0,
		// scanlength 100, row 2, col 3 reads index 203.
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int pixel = rgbData[offset + row * scanlength + col];
				pixels[row * width + col] = processAlpha ? pixel : 0xFF000000 | pixel;
			}
		}
		canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
				x + transX, y + transY, fillPaint);
	}

	private static int anchorX(int x, int width, int anchor) {
		// HCENTER is tested before RIGHT and VCENTER before BOTTOM, so an anchor holding both uses
		// the centring one; BASELINE has no effect on images.
		if ((anchor & HCENTER) != 0) {
			return x - width / 2;
		}
		if ((anchor & RIGHT) != 0) {
			return x - width;
		}
		return x;
	}

	private static int anchorY(int y, int height, int anchor) {
		if ((anchor & VCENTER) != 0) {
			return y - height / 2;
		}
		if ((anchor & BOTTOM) != 0) {
			return y - height;
		}
		return y;
	}
}
