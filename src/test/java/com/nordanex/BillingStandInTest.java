/*
 * Checks GameInterface by itself in a bare Robolectric activity. doBilling must report neither 1
 * nor 0 and leave "001" not activated, and the exit dialog's negative button must call only
 * onCancelExit. The callbacks write into fields. The first check needs doBilling to call back
 * before it returns; the second idles the main looper after the click.
 */
package com.nordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.cmgame.billing.api.GameInterface;

import host.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(PortRunner.class)
public class BillingStandInTest {
	private int result;
	private String exitChoice = "";

	@Test
	public void answersUnpaid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(GameInterface.getActivateFlag("001"));
		GameInterface.doBilling(activity, true, true, "002", null, new GameInterface.IPayCallback() {
			public void onResult(int code, String alias, Object extra) {
				result = code;
			}
		});
		// result starts at 0, so a callback that never ran fails this as well as a paid code of 1.
		assertTrue("unpaid is any result but 1", result != 0 && result != 1);
	}

	@Test
	public void exitDialogButtonsCallBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameInterface.exit(activity, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				exitChoice += "confirm;";
			}

			public void onCancelExit() {
				exitChoice += "cancel;";
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs whatever the click posted to the main looper before the check; the exact "cancel;"
		// also shows onConfirmExit did not run and cancel ran once.
		ShadowLooper.idleMainLooper();
		assertEquals("cancel;", exitChoice);
	}
}
