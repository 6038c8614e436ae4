/*
 * Bridges MIDP-style display, input and device calls to an Android activity. The constructor
 * stores the object in the static instance field and takes the activity singleton; setActivity
 * then reads the jar manifest into a key/value map that getProperty serves. setScreen records the
 * device size, lets setGameRect pick the game and screen rectangles and offsets from orientation
 * and the zoom flag, and creates the game-sized buffer Image, so it must run before getGraphics or
 * repaint. multiTouch scales touch positions from screen to game space and offers each to
 * Game.joystick. It forwards to the current Display's pointer callbacks only when the joystick
 * returns true.
 */
package com.nordanex.achieve;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;

import game.Game;

import com.nordanex.ShanZhaiActivity;
import com.nordanex.impl.AndroidHttpConnection;
import com.nordanex.impl.AndroidMessageConnection;
import com.nordanex.impl.AndroidSocketConnection;
import com.nordanex.impl.sms.SMSRecvListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AndroidSystem
{
	private SMSRecvListener smsRecvListener;

	/**
	 * Cap on the pointers multiTouch reads from one event; with 2, a third finger's index is never
	 * visited.
	 */
	public final int maxPointers=2;
	public Image buff;
	public int pointerId, pointerCount;// 当前触摸点的id, 触摸点的数量
	/**
	 * Last game-space position per pointer, indexed by the Android pointer id rather than by its
	 * index in the event.
	 */
	private int[] touchX = new int[10], touchY = new int[10];

	public static int SCREEN_WIDTH, SCREEN_HEIGHT;
	/**
	 * Logical game resolution; the buffer and the game rectangle always use it, whatever the
	 * device size.
	 */
	public static int GAME_WIDTH = 640, GAME_HEIGHT = 360;
	/**
	 * When true the screen rectangle is the whole device, so touches are scaled to game size. When
	 * false it equals the game size, touches map one to one, and offx centres the game
	 * horizontally.
	 */
	public static boolean zoom = true;// 缩放标志
	public static boolean enableModeMenu = false;
	public static boolean showJoyStick = false;
	/** 是否横屏 */
	public static boolean landScape = true;
	/** 是否抗锯齿 */
	public static boolean antiAlias = false;

	/**
	 * Set only by setGameRect; offy is always 0 there.
	 */
	public int offx, offy;
	public Rect game = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);
	/**
	 * Built from the static sizes at construction, which stay 0 until setScreen runs; setGameRect
	 * replaces it.
	 */
	public Rect screen = new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

	private HashMap properties = new HashMap();
	/**
	 * 65536, reported by numColors.
	 */
	private int colorCount = 1 << 16;
	private ShanZhaiActivity activity;
	public static AndroidSystem instance;

	public static ShanZhaiActivity getActivity()
	{
		return ShanZhaiActivity.getInstance();
	}

	public int getWidth()
	{
		return game.width();
	}

	public int getHeight()
	{
		return game.height();
	}

	public Graphics getGraphics()
	{
		return buff.getGraphics();
	}

	public void repaint(int x, int y, int width, int height)
	{
		if (activity.view != null)
		{
			activity.view.repaint();
			this.buff.getGraphics().reset();
		}
	}

	public void repaint()
	{
		if (activity.view != null)
		{
			activity.view.repaint();
			this.buff.getGraphics().reset();
		}
	}

	/**
	 * Both orientations give the same rectangles and offsets and differ only in landScape; any
	 * other orientation value leaves every field as it was.
	 */
	public void setGameRect()
	{
		Configuration config = activity.getResources().getConfiguration();
		
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.landScape = true;
			if (zoom)
			{
				this.offx = 0;
				this.offy = 0;
				game = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);
				screen = new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			} else
			{
				// Subtraction binds tighter than the shift, so device width 800 and game width 640
				// give (800 - 640) >> 1 = 80.
				this.offx = SCREEN_WIDTH - GAME_WIDTH >> 1;
				this.offy = 0;
				game = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);
				screen = new Rect(0, 0, game.width(), game.height());
			}
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			this.landScape = false;
			if (zoom)
			{
				this.offy = 0;
				this.offx = 0;
				game = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);
				screen = new Rect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			} else
			{
				this.offx = SCREEN_WIDTH - GAME_WIDTH >> 1;
				this.offy = 0;
				game = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);
				screen = new Rect(0, 0, game.width(), game.height());
			}
		}
	}

	/** 设置游戏屏幕的长宽(缩放) */
	public void setScreen(int w, int h)
	{
		// The statics are set first because setGameRect reads them.
		SCREEN_WIDTH = w;
		SCREEN_HEIGHT = h;
		setGameRect();
		// A new buffer on each call, at game size even when zoom stretches the screen rectangle.
		this.buff = Image.createImage(GAME_WIDTH, GAME_HEIGHT);
	}

	public boolean isColor()
	{
		return true;
	}

	public int numColors()
	{
		return colorCount;
	}

	public int numAlphaLevels()
	{
		return 8;
	}

	public boolean hasRepeatEvents()
	{
		return true;
	}

	public void updateDisplayable(Displayable nextDisplayable)
	{
	}

	/**
	 * Takes the activity from the singleton and stores this object in the static instance that
	 * other classes read, such as AndroidDirectGraphics.
	 */
	public AndroidSystem()
	{
		activity = ShanZhaiActivity.getInstance();
		instance = this;
	}

	/**
	 * Replacing the activity also rereads the manifest, adding to entries already stored.
	 */
	public void setActivity(ShanZhaiActivity activity)
	{
		this.activity = activity;
		loadProperties();
	}

	/** 读取清单文件的属性 */
	private void loadProperties()
	{
		try
		{
			InputStream is = activity.getInputStream("/META-INF/MANIFEST.MF");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			while (line != null)
			{
				// Splitting at the first colon only keeps values that contain colons whole; lines
				// without a colon are skipped, and a repeated key keeps its last value.
				String[] fields = line.split(":", 2);
				if (fields.length > 1)
				{
					for (int i = 0; i < fields.length; i++)
						fields[i] = fields[i].trim();
					this.properties.put(fields[0], fields[1]);
				}
				line = br.readLine();
			}
		} catch (IOException ioe)
		{
			// A read failure keeps whatever entries were stored before it.
			ioe.printStackTrace();
		}
	}

	/** 是否支持触摸事件 */
	public boolean hasPointerEvents()
	{
		return true;
	}

	public boolean hasPointerMotionEvents()
	{
		return true;
	}

	public void checkPointEvent(MotionEvent event)
	{
		multiTouch(event);
	}

	/** 对多点触摸的支持 */
	public boolean multiTouch(MotionEvent event)
	 {
		int i, id, action;
		float x, y, gameX, gameY;
		try
		{
			pointerCount = event.getPointerCount();
			if (pointerCount > maxPointers)
			{
				pointerCount = maxPointers;
			}

			action = event.getAction();
			// The acting pointer: index 0 for a single pointer, otherwise the index packed into
			// the action's pointer-index bits.
			pointerId = event.getPointerId(0);
			if (pointerCount > 1)
				pointerId = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			action = action & MotionEvent.ACTION_MASK;
			// ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) become ACTION_DOWN (0) and
			// ACTION_UP (1), so a second finger goes through the same cases as the first.
			if (action <= MotionEvent.ACTION_POINTER_UP && action >= MotionEvent.ACTION_POINTER_DOWN)
			{
				action = action - 5;// 高版本的pointer输入按下去的值高了5
			}

			switch (action)
			{
			// Every counted pointer may have moved, so each is stored and offered to the joystick
			// in turn.
			case MotionEvent.ACTION_MOVE:
				for (i = 0; i < pointerCount; i++)
				{
					id = event.getPointerId(i);
					x = event.getX(i);
					y = event.getY(i);

					// E.g. game width 640, screen width 1280, x = 400 gives gameX = 200. Truncation
					// happens only when the value is stored.
					gameX = x * game.width() / screen.width();
					gameY = y * game.height() / screen.height();

					touchX[id] = (int) gameX;
					touchY[id] = (int) gameY;

					if (Game.joystick.onDrag(gameX, gameY, id))
						Display.getCurrentDisplayAccess().pointerDragged(touchX[id], touchY[id]);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				for (i = 0; i < pointerCount; i++)
				{
					id = event.getPointerId(i);
					x = event.getX(i);
					y = event.getY(i);

					gameX = x * game.width() / screen.width();
					gameY = y * game.height() / screen.height();

					touchX[id] = (int) gameX;
					touchY[id] = (int) gameY;

					// Only the pointer that went down is pressed; the break leaves the loop, so
					// pointers after it keep their old stored positions.
					if (id == pointerId)
					{
						if (Game.joystick.onPress(gameX, gameY, pointerId))
							Display.getCurrentDisplayAccess().pointerPressed(touchX[id], touchY[id]);
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				for (i = 0; i < pointerCount; i++)
				{
					id = event.getPointerId(i);
					x = event.getX(i);
					y = event.getY(i);

					gameX = x * game.width() / screen.width();
					gameY = y * game.height() / screen.height();

					touchX[id] = (int) gameX;
					touchY[id] = (int) gameY;

					// Likewise only the lifted pointer is released. Other actions, such as
					// ACTION_CANCEL, match no case and change nothing.
					if (id == pointerId)
					{
						if (Game.joystick.onRelease(gameX, gameY, id))
							Display.getCurrentDisplayAccess().pointerReleased(touchX[id], touchY[id]);
						break;
					}
				}
				break;
			}
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public String getProperty(String key)
	{
		String value = (String) this.properties.get(key);
		// A missing key yields the string "0", never null.
		return value == null ? "0" : value;
	}

	public boolean vibrate(int millis)
	{
		Vibrator buzzer = (Vibrator) (activity.getSystemService(Service.VIBRATOR_SERVICE));
		// The pattern waits 10 ms, vibrates for millis, and -1 means no repeat; the method always
		// returns false.
		buzzer.vibrate(new long[] { 10, millis }, -1);
		return false;
	}

	/**
	 * Inverse of getGameAction: arrows and FIRE map to -1 to -5, and GAME_A to GAME_D map to 49,
	 * 51, 55, 57, the codes getKeyName calls "1", "3", "7", "9". For example, GAME_A gives 49,
	 * which maps back to GAME_A. Unlisted actions give 0.
	 */
	public int getKeyCode(int gameAction)
	{
		int retCode = 0;
		switch (gameAction)
		{
		case Canvas.UP:
			retCode = -1;
			break;
		case Canvas.DOWN:
			retCode = -2;
			break;
		case Canvas.LEFT:
			retCode = -3;
			break;
		case Canvas.RIGHT:
			retCode = -4;
			break;
		case Canvas.GAME_A:
			retCode = 49;
			break;
		case Canvas.GAME_B:
			retCode = 51;
			break;
		case Canvas.GAME_C:
			retCode = 55;
			break;
		case Canvas.GAME_D:
			retCode = 57;
			break;
		case Canvas.FIRE:
			retCode = -5;
			break;
		}
		return retCode;
	}

	/**
	 * Unknown key codes give 0.
	 */
	public int getGameAction(int keyCode)
	{
		int retCode = 0;
		switch (keyCode)
		{
		case -1:
			retCode = Canvas.UP;
			break;
		case -2:
			retCode = Canvas.DOWN;
			break;
		case -3:
			retCode = Canvas.LEFT;
			break;
		case -4:
			retCode = Canvas.RIGHT;
			break;
		case -5:
			retCode = Canvas.FIRE;
			break;
		case 49:
			retCode = Canvas.GAME_A;
			break;
		case 51:
			retCode = Canvas.GAME_B;
			break;
		case 55:
			retCode = Canvas.GAME_C;
			break;
		case 57:
			retCode = Canvas.GAME_D;
			break;
		}
		return retCode;
	}

	public String getKeyName(int keyCode)
	{
		// -6 and -7 get an empty name; any unlisted code stays null.
		String retStr = null;
		switch (keyCode)
		{
		case -1:
			retStr = "Up";
			break;
		case -2:
			retStr = "Down";
			break;
		case -3:
			retStr = "Left";
			break;
		case -4:
			retStr = "Right";
			break;
		case -5:
			retStr = "Select";
			break;
		case -6:
		case -7:
			retStr = "";
			break;
		case 48:
			retStr = "0";
			break;
		case 49:
			retStr = "1";
			break;
		case 50:
			retStr = "2";
			break;
		case 51:
			retStr = "3";
			break;
		case 52:
			retStr = "4";
			break;
		case 53:
			retStr = "5";
			break;
		case 54:
			retStr = "6";
			break;
		case 55:
			retStr = "7";
			break;
		case 56:
			retStr = "8";
			break;
		case 57:
			retStr = "9";
			break;
		}
		return retStr;
	}

	public Connection open(String url, int mode, boolean throwsException) throws IOException
	{
		Connection connection = null;
		// The scheme is matched by case-sensitive prefix; the sms connection ignores mode and the
		// exception flag.
		if (url.startsWith("http:"))
		{
			connection = new AndroidHttpConnection(url, mode, throwsException);
		} else if (url.startsWith("sms:"))
		{
			connection = new AndroidMessageConnection(url);
		} else if (url.startsWith("socket:"))
		{
			connection = new AndroidSocketConnection(url, mode, throwsException);
		} else
			throw new IOException("Unkown protocl:" + url);
		return connection;
	}

	public void setSmsRecvListener(SMSRecvListener listener)
	{
		this.smsRecvListener = listener;
	}

	public SMSRecvListener getSmsRecvListener()
	{
		return this.smsRecvListener;
	}

	/** 系统接口-退出J2me游戏 */
	public void notifyDestroyed()
	{
		// Ends the whole process at once instead of finishing the activity.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** 系统接口-调用系统默认浏览器 */
	public final boolean platformRequest(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		// Returns true once startActivity returns.
		activity.startActivity(intent);
		return true;
	}

}
