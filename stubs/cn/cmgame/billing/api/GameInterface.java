package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the mobile billing SDK, which is outside code and not to be had here. It holds
 * only what ShanZhaiActivity calls. It answers unpaid: nothing is activated and every billing
 * fails, unless a test's own call to setPaidForTest says otherwise.
 */
public class GameInterface {
	/** The SDK's result for a successful billing; the stand-in answers BILLING_FAILED. */
	private static final int BILLING_SUCCESS = 1;
	private static final int BILLING_FAILED = 2;

	private static boolean paid = false;

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public interface IPayCallback {
		void onResult(int result, String billingIndex, Object obj);
	}

	/** Only tests call this. */
	public static void setPaidForTest(boolean testPaid) {
		paid = testPaid;
	}

	public static void initializeApp(Activity activity) {
	}

	public static boolean isMusicEnabled() {
		return true;
	}

	public static boolean getActivateFlag(String billingIndex) {
		return paid;
	}

	public static void doBilling(Context context, boolean useSms, boolean isRepeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		callback.onResult(paid ? BILLING_SUCCESS : BILLING_FAILED, billingIndex, null);
	}

	/** Asks whether to leave; the buttons call onConfirmExit or onCancelExit. */
	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context)
				.setMessage("退出游戏？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				})
				.show();
	}
}
