/*
 * Android surface that shows the emulated J2ME screen and translates Android input. toJ2meKey maps
 * key codes for ShanZhaiActivity's key handlers, and touches go to AndroidSystem.checkPointEvent.
 * repaint locks the surface canvas and clears it, then paint copies AndroidSystem's off-screen
 * buffer onto it, shifted by MainGame's shake offsets. Those offsets are reset to zero after each
 * frame, so a shake lasts one frame unless set again.
 */
package com.nordanex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import game.MainGame;

import com.nordanex.achieve.AndroidSystem;
import com.nordanex.tool.multipoint.WrapMotionEvent;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Graphics;

public class ShanZhaiView extends SurfaceView implements
SurfaceHolder.Callback {

	/**
	 * Negative values are J2ME game-action codes; digit, star and pound keys use their character
	 * codes, e.g. KEY_NUM5 is 53.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_CMDLEFT = -6;
	public static final int KEY_CMDRIGHT = -7;
	public static final int KEY_NUM0 = '0';
	public static final int KEY_NUM1 = '1';
	public static final int KEY_NUM2 = '2';
	public static final int KEY_NUM3 = '3';
	public static final int KEY_NUM4 = '4';
	public static final int KEY_NUM5 = '5';
	public static final int KEY_NUM6 = '6';
	public static final int KEY_NUM7 = '7';
	public static final int KEY_NUM8 = '8';
	public static final int KEY_NUM9 = '9';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';

	/**
	 * The J2ME key code for an Android key code: the d-pad and its centre, the soft keys, digits,
	 * '*' and '#'. Any other key, BACK included, gives 0.
	 */
	public static int toJ2meKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return KEY_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return KEY_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return KEY_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return KEY_RIGHT;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return KEY_FIRE;
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return KEY_CMDLEFT;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return KEY_CMDRIGHT;
		case KeyEvent.KEYCODE_STAR:
			return KEY_STAR;
		case KeyEvent.KEYCODE_POUND:
			return KEY_POUND;
		}
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// E.g. KEYCODE_7 gives '0' + 7, which is '7' (55).
			return KEY_NUM0 + keyCode - KeyEvent.KEYCODE_0;
		}
		return 0;
	}

	public String vender = "market://search?q=pub:sample_studio";
	public Paint mPaint = new Paint();
	public int[] reflectOrder = { KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT,
		KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9, KEY_NUM0, KEY_FIRE,
		KEY_STAR, KEY_POUND, KEY_CMDLEFT, KEY_CMDRIGHT, KEY_NUM2,
		KEY_NUM4, KEY_NUM6, KEY_NUM8 };
	public AndroidSystem system = AndroidSystem.instance;
	public SurfaceHolder mHolder;
	private int keyPoint;
		public void draw(Context context,GL10 gl) {
		}

	public List mApps;

	public ShanZhaiView(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		// repaint swaps a fresh canvas into g every frame, so this one Graphics object is reused.
		g  = new Graphics(mHolder.lockCanvas());
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = ShanZhaiActivity.getInstance().getPackageManager();
		
		// MAIN with CATEGORY_LAUNCHER lists every installed launchable activity.
		mApps = pm.queryIntentActivities(mainIntent, 0);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void onJoyStickTouchEvent(MotionEvent e)  {
		WrapMotionEvent event = WrapMotionEvent.wrap(e);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		case MotionEvent.ACTION_UP:
			
			break;
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent e)  {
		// Always returns true, so every gesture is consumed; the joystick path runs only while
		// showJoyStick is set.
		system.checkPointEvent(e);
		if(AndroidSystem.showJoyStick){
			onJoyStickTouchEvent(e);
		}
		return true;
	}

	public void paint(Graphics g){
		// Anti-aliasing and bitmap filtering smooth the scaling from the system.game source
		// rectangle to the system.screen target.
		g.canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		system.offx = MainGame.shakeOffsetX;
		system.offy = MainGame.shakeOffsetY;
		
		g.canvas.translate(system.offx, system.offy);
		g.canvas.drawBitmap(system.buff.bitmap,system.game,system.screen,g.fillPaint);
		// Undoes the shake shift so later drawing on this canvas is not offset.
		g.canvas.translate(-system.offx, -system.offy);
		
		MainGame.shakeOffsetY = 0;
		MainGame.shakeOffsetX = 0;

	}
	public Graphics g;
	public void repaint(){
		// lockCanvas returns null while the surface is not ready; that frame is skipped with a log
		// line.
		Canvas canvas = mHolder.lockCanvas();
		
		if (canvas != null) {
			g.canvas = canvas;
			// The whole screen is cleared to colour 0 before the buffer is drawn.
			g.setColor(0x00000000);
			g.fillRect(0, 0, AndroidSystem.SCREEN_WIDTH, AndroidSystem.SCREEN_HEIGHT);
			{
				paint(g);
			}
			mHolder.unlockCanvasAndPost(canvas);
		} else {
			System.out.println(canvas + " canvas paint error!");
		}
	}

	
}
