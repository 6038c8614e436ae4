/*
 * Replays a scripted game session rather than asserting anything. run swaps System.out for a
 * filtered stream around play. play builds a GameDriver, waits for launch, then reads the input
 * file one line at a time. Each command goes to the driver or to the activity controller, and
 * after every line printDialog reports any newly opened alert. The printed field links successive
 * printDialog calls so that each dialog appears once. The run always ends with game.stop.
 */
package host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the game's activity as Android does and replays the input file named by the
 * system property "input", one command a line: tap X Y, drag X1 Y1 X2 Y2, key CODE, back, wait MS,
 * shot NAME, dialog yes|no, hide, show (screen coordinates; the screen is 640x360, the game's own
 * size). Shots are written to target/shots/NAME.png; a dialog that opens is printed with its buttons.
 * Run it with the README's start command.
 */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = GameDriver.SCREEN)
public class Start {
	/** The dialog last printed, so that each one is printed once. */
	private Dialog printed;

	@Test
	public void run() throws Exception {
		// Robolectric gives the view no surface, so it reports every frame as "null canvas paint
		// error!"; only those lines are left out of the game's log.
		PrintStream log = System.out;
		// The stream flushes on every line. Only println(String) is filtered, so print and the
		// other println overloads pass through unchanged. A null line is printed.
		System.setOut(new PrintStream(log, true) {
			@Override
			public void println(String x) {
				if (x == null || !x.endsWith("canvas paint error!")) {
					super.println(x);
				}
			}
		});
		try {
			play();
		} finally {
			// Restored in finally so the original stream comes back even when a command throws.
			System.setOut(log);
		}
	}

	private void play() throws Exception {
		GameDriver game = new GameDriver();
		// Half a second passes before the first command so the launch work can run.
		game.waitMs(500);
		// Without the property nothing is replayed and the game is just stopped.
		String input = System.getProperty("input");
		if (input != null) {
			try (BufferedReader in = new BufferedReader(new FileReader(input))) {
				String line;
				while ((line = in.readLine()) != null) {
					// A blank line splits to a single empty word and falls to default. A missing
					// argument or a non-number throws and ends the run.
					String[] w = line.trim().split("\\s+");
					System.out.println("> " + line.trim());
					switch (w[0]) {
					case "tap":
						game.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
						break;
					case "drag":
						game.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
								Integer.parseInt(w[3]), Integer.parseInt(w[4]));
						break;
					case "key":
						// An all-digit word is a raw key code: "key 4" sends code 4. Any other
						// word is looked up as a name, such as "key KEYCODE_MENU".
						game.key(w[1].matches("\\d+") ? Integer.parseInt(w[1])
								: KeyEvent.keyCodeFromString(w[1]));
						break;
					case "back":
						game.back();
						break;
					case "wait":
						game.waitMs(Long.parseLong(w[1]));
						break;
					case "shot":
						System.out.println("shot " + game.shot(w[1]));
						break;
					case "dialog":
						AlertDialog open = openDialog();
						if (open != null) {
							// Any word other than "yes" presses the negative button.
							open.getButton("yes".equals(w[1]) ? AlertDialog.BUTTON_POSITIVE
									: AlertDialog.BUTTON_NEGATIVE).performClick();
							game.waitMs(200);
						} else {
							System.out.println("no dialog is open");
						}
						break;
					case "hide":
						// pause then stop, and restart then resume, follow the order Android uses
						// when an app leaves the screen and comes back.
						game.controller.pause().stop();
						game.waitMs(200);
						break;
					case "show":
						game.controller.restart().resume();
						game.waitMs(200);
						break;
					default:
						break;
					}
					// Called after every line, unknown ones included, so a dialog opened by any
					// command is reported.
					printDialog();
				}
			}
		}
		game.stop();
	}

	/** The alert dialog showing now, or null. */
	private static AlertDialog openDialog() {
		Dialog latest = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, so one that was dismissed gives null.
		return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
	}

	/** Prints a dialog that has opened since the last line: title, message and its two buttons. */
	private void printDialog() {
		AlertDialog alert = openDialog();
		// Compared by identity, so a dialog that stays open across lines prints only once, while a
		// new dialog object prints again.
		if (alert != null && alert != printed) {
			printed = alert;
			ShadowAlertDialog shadow = shadowOf(alert);
			String title = String.valueOf(shadow.getTitle());
			System.out.println("dialog: " + (title.isEmpty() ? "" : title + " / ") + shadow.getMessage() + " [yes: "
					+ label(alert.getButton(AlertDialog.BUTTON_POSITIVE)) + "] [no: "
					+ label(alert.getButton(AlertDialog.BUTTON_NEGATIVE)) + "]");
		}
	}

	private static CharSequence label(Button button) {
		// A missing button is shown as "-".
		return button == null ? "-" : button.getText();
	}
}
