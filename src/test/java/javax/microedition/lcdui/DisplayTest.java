/*
 * Tests Display routing and the running game. The first test uses an empty MIDlet and a Canvas
 * that only logs, and checks that a pointer press reaches the current canvas through the static
 * display access. It also checks that hideNotify reaches the canvas through the MIDlet's display
 * access. The second test starts the real game through GameDriver and checks an app property, the
 * shake offset at paint time, and which finger a multi-touch pointer-up releases. The second test
 * stops its driver in finally.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import cat.platform.j2me.MainLet;

import com.nordanex.achieve.AndroidSystem;

import game.MainGame;

import host.GameDriver;
import host.PortRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortRunner.class)
public class DisplayTest {

	static class TestMidlet extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	static class TestCanvas extends Canvas {
		/**
		 * Events are appended in arrival order, so one string checks both which handlers ran and
		 * in what order.
		 */
		String log = "";

		protected void paint(Graphics g) {
		}

		protected void pointerPressed(int x, int y) {
			log += "press " + x + "," + y + ";";
		}

		protected void pointerReleased(int x, int y) {
			log += "release " + x + "," + y + ";";
		}

		protected void hideNotify() {
			log += "hide;";
		}
	}

	@Test
	public void displayRoutesPointerAndHideToCurrentCanvas() {
		TestMidlet midlet = new TestMidlet();
		TestCanvas canvas = new TestCanvas();
		Display.getDisplay(midlet).setCurrent(canvas);

		// AndroidSystem reaches the canvas through the static access, ShanZhaiActivity.onPause
		// through the MIDlet's.
		Display.getCurrentDisplayAccess().pointerPressed(12, 34);
		midlet.getMidletAccess().getDisplayAccess().hideNotify();

		// No release appears, so each call reached only its own handler.
		assertEquals("press 12,34;hide;", canvas.log);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = GameDriver.SCREEN)
	public void runningGameReadsPropertiesShakesAndReleasesTheLiftedFinger() {
		GameDriver d = new GameDriver();
		try {
			assertEquals("http://www.example.com/", MainLet.instance.getAppProperty("GameCenterUrl"));

			// A horizontal shake moves the picture along x.
			MainGame.shakeOffsetX = 6;
			// The paint goes into a separate 640x360 bitmap, not into the view.
			d.activity.view.paint(new Graphics(new android.graphics.Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888))));
			assertEquals(6, AndroidSystem.instance.offx);
			assertEquals(0, AndroidSystem.instance.offy);

			// Fingers 1 and 2 are down (finger 0 has lifted); finger 1, at index 0, lifts.
			TestCanvas canvas = new TestCanvas();
			MainLet.getDisplay().setCurrent(canvas);
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			ids[0].id = 1;
			ids[1].id = 2;
			at[0].x = 100;
			at[0].y = 50;
			at[1].x = 200;
			at[1].y = 60;
			// The action has no index bits, so the lifting pointer is index 0, which is id 1 at
			// (100,50), with pointer count 2. Screen and game have the same size, so the canvas
			// should get the same coordinates. Finger 2 must not be released.
			d.activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
			assertEquals("release 100,50;", canvas.log);
		} finally {
			// Runs even when an assertion fails, so the frame thread ends before the next test.
			d.stop();
		}
	}
}
