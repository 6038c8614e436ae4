/*
 * A mutable integer point used by GameUtil's hit tests; toString prints it as "pt x y".
 */
package app.util;

public final class Point
{
	public int x;
	public int y;

	public Point() {
	}

	public Point(int xPos, int yPos) {
		x = xPos;
		y = yPos;
	}

	public final String toString()
	{
		return "pt " + x + " " + y;
	}
}
