package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import host.PortRunner;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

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
		String log = "";

		protected void paint(Graphics g) {
		}

		protected void pointerPressed(int x, int y) {
			log += "press " + x + "," + y + ";";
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

		assertEquals("press 12,34;hide;", canvas.log);
	}
}
