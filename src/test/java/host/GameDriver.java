/*
 * Drives the game's activity under Robolectric the way a player and Android would. The constructor
 * sets up the sound provider and then runs the activity's launch. The input methods build
 * MotionEvents and KeyEvents and send them to the activity or its view. After each input they call
 * waitMs, which sleeps in real time while idling the main looper, so the game's own frame thread
 * and the work posted to the main thread both move on. Reads and shots come from
 * AndroidSystem.instance.buff.bitmap. stop sets the static MyGameCanvas.exitApp and should end
 * every run, since that flag is shared with the game.
 */
package host;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cat.platform.j2me.MyGameCanvas;

import com.nordanex.ShanZhaiActivity;
import com.nordanex.achieve.AndroidSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: launches the activity as Android does, delivers taps, drags and keys
 * to it, lets the game's own frame thread run, and saves what the player sees.
 */
public class GameDriver {
	/** A landscape screen of the game's own size, so that screen and game coordinates agree. */
	public static final String SCREEN = "w640dp-h360dp-land-mdpi";

	/**
	 * The activity as it is after setup; its view is where touches go.
	 */
	public final ShanZhaiActivity activity;
	/** Android's side of the activity's life: pause() and resume() hide and show it. */
	public final ActivityController<ShanZhaiActivity> controller;

	public GameDriver() {
		// The device plays any sound it is given: every clip lasts a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() runs create, start and resume. It comes after the media provider is set, so any
		// sound loaded during launch already has media info.
		controller = Robolectric.buildActivity(ShanZhaiActivity.class).setup();
		activity = controller.get();
	}

	/** Game coordinates (the 640x360 buffer) to screen coordinates. */
	public static int screenX(int gameX) {
		// Multiplying before dividing keeps the scale from truncating to zero. For example, a
		// 1280-wide screen over a 640-wide game maps game x 100 to 200; fractions are dropped.
		return gameX * AndroidSystem.SCREEN_WIDTH / AndroidSystem.GAME_WIDTH;
	}

	public static int screenY(int gameY) {
		return gameY * AndroidSystem.SCREEN_HEIGHT / AndroidSystem.GAME_HEIGHT;
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Both the down time and the event time are now, and the event has a single pointer. After
		// recycle the event goes back to the pool, so nothing may keep it past dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.view.dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The press and the release are 150 ms apart, with a wait after the release too, instead
		// of both being sent in the same instant.
		waitMs(150);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(150);
	}

	/** A tap at a point of the game's 640x360 buffer. */
	public void tapGame(int x, int y) {
		tap(screenX(x), screenY(y));
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// The drag goes in five steps, 60 ms apart, along the straight line. From (0,0) to
		// (100,50) it moves through (20,10), (40,20) and so on up to (100,50); integer division
		// drops fractions.
		for (int i = 1; i <= 5; i++) {
			waitMs(60);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		waitMs(60);
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(100);
	}

	/** Holds a finger down at a point for a while, then lifts it. */
	public void hold(int x1, int y1, int x2, int y2, int ms) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		waitMs(60);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		waitMs(ms);
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(100);
	}

	public void key(int androidKeyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidKeyCode));
		waitMs(120);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidKeyCode));
		waitMs(120);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	/** Lets the frame thread run for ms milliseconds, running the main looper's work meanwhile. */
	public void waitMs(long ms) {
		// The deadline is in wall-clock time. The do-while idles the looper at least once, even
		// for ms of 0 or less, in 20 ms sleep steps.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt returns at once and skips the final idle.
				return;
			}
		} while (System.currentTimeMillis() < end);
		// The work posted during the last sleep runs before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds, at most ms milliseconds; answers whether it held. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a condition that is already true
		// returns true without waiting. Otherwise it is checked every 50 ms or so.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			waitMs(50);
		}
		return true;
	}

	/** The pixel the player sees at a point of the game buffer. */
	public int pixel(int x, int y) {
		// Reads the live buffer, not a copy. The coordinates are in game pixels and must lie
		// inside the bitmap.
		return AndroidSystem.instance.buff.bitmap.getPixel(x, y);
	}

	public File shot(String name) throws IOException {
		// The path is relative to the working directory. A shot with the same name overwrites the
		// older one.
		File dir = new File("target/shots");
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		// A snapshot is taken so the PNG is encoded from a fixed image while the frame thread may
		// keep drawing into the buffer.
		Bitmap copy = AndroidSystem.instance.buff.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		try (FileOutputStream out = new FileOutputStream(f)) {
			copy.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Ends the game's frame thread so that the next test starts alone. */
	public void stop() {
		// The 200 ms wait gives the frame thread time to see the flag before the next test starts.
		MyGameCanvas.exitApp = true;
		waitMs(200);
	}
}
