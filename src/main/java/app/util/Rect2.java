/*
 * A mutable rectangle given by its top-left corner and size, with a test of its far edges against
 * a point.
 */
package app.util;

public final class Rect2
{
	public int x;
	public int y;
	public int width;
	public int height;
	public Rect2() {

	}

	public Rect2(int left, int top, int w, int h) {
		x = left;
		y = top;
		width = w;
		height = h;
	}

	/**
	 * True only when the size is not negative, the point is at or past the top-left corner, and
	 * both far edges lie beyond it. With x 0, y 0 and size 10 by 10, the point (5, 5) gives true
	 * and (20, 5) gives false.
	 */
	public final boolean isOutside(int right, int bottom)
	{
		boolean outside = false;
		final int boxWidth = width;
		final int boxHeight = height;

		// OR keeps the sign bit of either operand, so this holds only when neither width nor
		// height is negative.
		if ((boxWidth | boxHeight) >= 0)
		{
			final int boxLeft = x;
			final int boxTop = y;
			if (right >= boxLeft && bottom >= boxTop)
			{
				int boxRight = boxWidth + boxLeft;
				int boxBottom = boxHeight + boxTop;
				// the "< left/top" checks cover integer overflow of the far edges
				if ((boxRight < boxLeft || boxRight > right)
						&& (boxBottom < boxTop || boxBottom > bottom))
					outside = true;
			}
		}
		return outside;
	}
}
