package app.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘制相关的工具类
 *
 */
public final class DrawUtil
{
	/**
	* 绘制文字
	*/
	public static void drawText(Graphics g, String str, int x, int y,
			int anchor)
	{
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Draws the top-left width by height region with the given transform, anchored TOP|LEFT; null is
	 * skipped.
	 */
	public static void drawImageRegion(Graphics g, Image image, int x, int y,
			int width, int height, int transform)
	{
		if (image != null)
			g.drawRegion(image, 0, 0, width, height, transform, x, y, 20);
	}
}
