/*
 * Serves Nokia DirectGraphics calls through a wrapped MIDP Graphics. drawImage converts the
 * manipulation code with toMidpTransform and draws the whole image through drawRegion, and int
 * pixel arrays go to drawRGB. fillTriangle and setARGBColor set the colour on the shared Graphics,
 * and fillTriangle restores the previous colour afterwards.
 */
package com.nordanex.impl;

import com.nordanex.achieve.AndroidSystem;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AndroidDirectGraphics implements DirectGraphics
{
	private Graphics g;

	/** 将Nokia的图像变换值转换为MIDP的变换值 */
	private int toMidpTransform(int manipulation)
	{
		int out = 0;
		switch (manipulation)
		{
		case (180):
			out = 3;
			break;
		case (270):
			out = 5;
			break;
		case (90):
			out = 6;
			break;

		case (8192):
		case (16564):
			out = 2;
			break;
		case (8282):
			out = 7;
			break;
		case (8372):
			out = 1;
			break;
		case (8462):
			out = 4;
			break;
		case (16384):
			out = 1;
			break;
		case (16474):
			out = 4;
			break;
		case (16654):
			out = 7;
			break;

		}
		return out;
	}

	public AndroidDirectGraphics(Graphics g)
	{
		this.g = g;
	}

	public int getAlphaComponent()
	{
		// Reads the static AndroidSystem instance, so one must have been constructed; the result
		// is 8.
		return AndroidSystem.instance.numAlphaLevels();
	}

	public int getNativePixelFormat()
	{
		return 8888;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		g.drawRegion(img, 0, 0,img.getWidth(), img.getHeight(), toMidpTransform(manipulation), x, y, anchor);
	}

	public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanLength, int x, int y, int width, int height, int manipulation, int format)
	{
	}

	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanLength, int x, int y, int width, int height, int manipulation, int format)
	{
		// manipulation and format are ignored; pixels go to drawRGB as given.
		g.drawRGB(pixels, offset, scanLength, x, y, width, height, transparency);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanLength, int x, int y, int width, int height, int manipulation, int format)
	{
	}

	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
	{
		int oldColor = g.getColor();
		g.setColor(argbColor);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		// Restoring the colour keeps later draws on the same Graphics unaffected.
		g.setColor(oldColor);
	}

	public void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanLength, int x, int y, int width, int height, int format)
	{
	}

	public void getPixels(int[] pixels, int offset, int scanLength, int x, int y, int width, int height, int format)
	{
	}

	public void getPixels(short[] pixels, int offset, int scanLength, int x, int y, int width, int height, int format)
	{
	}

	public void setARGBColor(int argbColor)
	{
		g.setColor(argbColor);
	}
}
