/*
 * Hosts a J2ME MIDlet inside an Android activity and connects it to the billing SDK's
 * GameInterface. onCreate sets up the shared AndroidSystem and the full-screen ShanZhaiView, and
 * startApp creates the MIDlet class named by R.string.midlet. After that, lifecycle and key
 * callbacks are forwarded to that MIDlet's display access. Purchase screens come from the fee.bin
 * animation: send_fee picks the frame, paintJifei draws it with the matching xinxi text, and
 * pointerPressed hit-tests its boxes before calling doBilling and reporting the result to
 * MainGame. Exit is offered through the SDK's exit screen (BACK key) or through
 * exitDialogHandler's own confirm dialog.
 */
package com.nordanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import game.Game;
import game.GameSettings;
import game.MainGame;
import app.animation.Animation;
import app.animation.Box;
import app.battle.BattleScene;

import cat.platform.j2me.MyGameCanvas;

import cn.cmgame.billing.api.GameInterface;

import com.nordanex.achieve.AndroidSystem;
import com.qiyou.sgmjws_yd.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ShanZhaiActivity extends Activity {
	/**
	 * Display size in pixels, read once in onCreate.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set in onCreate to the newest activity; static code, the handlers and ShanZhaiView reach the
	 * activity through getInstance().
	 */
	private static ShanZhaiActivity instance;
	/**
	 * False between onPause and onResume.
	 */
	public static boolean MusicOPenOrClose = true;
	public static boolean isStart = true;
	/**
	 * Six codes, the same count as the xinxi rows and the aliases getFeeAlias knows.
	 */
	public static final String[] mPayCode = { "30000829203201",
			"30000829203202", "30000829203203", "30000829203204",
			"30000829203205", "30000829203206" };
	public static final int START_FEE = 1000;
	public static final int SHOW_PROGRESS = 2000;
	public Animation jifei;

	public Image zhengban;

	/**
	 * Selects both the fee.bin frame and the xinxi row in paintJifei, so it must stay within 0..5.
	 */
	public static int feeIndex = 0;
	/**
	 * Boxes of frame 0 only, so every fee frame shares one button layout; pointerPressed uses [0]
	 * as cancel and [2] as confirm, so at least three boxes are needed.
	 */
	public Box[] jifeiCollision_JH;
	/**
	 * Static, so it outlives the activity: a re-created activity skips startApp and reuses this
	 * MIDlet.
	 */
	public static MIDlet currMIDlet;
	public static String currMIDletName;
	/**
	 * Created once per process and pointed at each new activity in onCreate.
	 */
	static AndroidSystem system;

	/**
	 * 根据计费序号返回计费别名，未知序号返回空串
	 */
	public static String getFeeAlias(int key) {
		String serviceID = "";
		// Keys 1..6 map to zero-padded three-digit aliases, e.g. 3 gives "003"; pointerPressed
		// passes BattleScene.pendingFeeIndex, so 0 yields the empty alias.
		switch (key) {
		case 1:
			serviceID = "001";
			break;
		case 2:
			serviceID = "002";
			break;
		case 3:
			serviceID = "003";
			break;
		case 4:
			serviceID = "004";
			break;
		case 5:
			serviceID = "005";
			break;
		case 6:
			serviceID = "006";
			break;
		default:
			break;
		}
		return serviceID;
	}

	public static ShanZhaiActivity getInstance() {
		return instance;
	}

	private boolean needAd = false;
	private Configuration newConfig;
	private Bundle savedInstanceState;
	// 退出确认对话框
	public Handler exitDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyGameCanvas.pause = true;
			MainGame.instance.stop();
			AlertDialog alertDialog = new AlertDialog.Builder(getInstance())
					.create();
			alertDialog.setTitle("确认");
			alertDialog
					.setMessage("确认退出 \"" + getString(R.string.app_name) + "\"吗？");
			alertDialog.setButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							system.notifyDestroyed();
						}
					});
			alertDialog.setButton2("否",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertDialog.show();
		}
	};

	public ShanZhaiView view;

	private void initContentView() {
		System.out.println("================initContentView=====================");
		view = new ShanZhaiView(getContext());
		setContentView(view);
		// The MIDlet is started only when no MIDlet exists yet in this process.
		if (currMIDlet == null) {
			startApp(getString(R.string.midlet));
		}
	}

	/**
	 * 计费消息，目前不做处理
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only the message code is read; order() sends START_FEE here.
			int currentEvent = msg.what;
		}
	};

	/**
	 * 各计费点的标题与说明
	 */
	public String[][] xinxi = {
			{
					"游戏激活",
					"你已经做出了伟大的决策，立即开启三国枭雄之旅，把江山和美人尽揽自己的怀抱。" },
			{ "购买金钱",
					"一分钱难倒英雄汉，想要瞬间腰缠万贯不再遥远，立即拥有四万钱（另附赠一万），总五万金钱，用金钱能直线提升你的战斗力。" },
			{ "觉醒",
					"觉醒后力量是不是很强大，想要一直拥有如同战神般强大的力量吗？立即让您的攻击力翻倍！。" },
			{ "连升五级",
					"是否因为等级太低而不能进行筋脉修炼和换高级装备？是否因为战斗力不高不爽？只要轻轻按下确认键即可瞬间连升五级，保证您的战斗力直线提升。" },
			{ "原地复活", "应该属于您的骄傲才开始，英雄怎么能倒下？赶快回到属于您的战场，纵横天下，一统江山吧！" },
			{ "获取神兵",
					"只有你这样的英雄才配得上神兵和美女，拥有此神兵，征战沙场、一统江山尽在掌握！神兵将会大幅度提升您的战斗力。" } };

	/**
	 * 格式化字符串
	 */
	public void drawWrappedText(Graphics g, String s, int startX, int startY,
			int drawWidth, int drawHeight, int lineSpace) {

		// A one-element array serves as a mutable local.
		int lastNewline[] = new int[1];
		lastNewline[0] = -1;
		// lastNewline[0] ends as the index of the last '\n', or -1 if there is none. Only that last newline
		// splits the text.
		for (int i = 0; i < s.length(); i++) {
			lastNewline[0] = s.charAt(i) == '\n' ? i : lastNewline[0];
		}
		if (lastNewline[0] != -1) {
			g.setFont(GameSettings.mediumFont);
			// E.g. drawWidth 200 and chineseCharWidth 20 give (180 / 20) + 1 = 10 chars per line.
			int charsPerLine = ((drawWidth - GameSettings.chineseCharWidth) / GameSettings.chineseCharWidth) + 1;
			// Ceiling division over the text before the newline: with the last newline at 25 and
			// 10 per line, 25 / 10 = 2, plus 1 for the remainder 5, gives 3 lines.
			int lineCount = lastNewline[0] / charsPerLine;
			if (lastNewline[0] % charsPerLine != 0) {
				lineCount++;
			}
			g.setAColor(-1);
			int row = 0;
			// row moves with i, so after the loop it equals lineCount and places the tail line at
			// the bottom.
			for (int i = 0; i < lineCount; i++, row++) {
				// The last line takes whatever is left instead of a full charsPerLine.
				if (i == lineCount - 1) {
					// Continuing the example, the third line starts at 20 and takes 25 - 2 * 10 =
					// 5 chars, ending just before the newline.
					g.drawSubstring(s, row * charsPerLine, lastNewline[0] - (lineCount - 1) * charsPerLine,
							startX + GameSettings.chineseCharWidth / 2,
							startY
									+ (drawHeight - (GameSettings.lineHeight + lineSpace)
											* lineCount) / 2 + GameSettings.lineHeight
									* row, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawSubstring(s, row * charsPerLine, charsPerLine, startX
							+ GameSettings.chineseCharWidth / 2, startY
							+ (drawHeight - (GameSettings.lineHeight + lineSpace)
									* lineCount) / 2 + GameSettings.lineHeight * row, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Everything after the last newline is drawn as one unwrapped line; it steps by
			// lineHeight + lineSpace, while the wrapped rows step by lineHeight alone, and it sits
			// 10 pixels lower.
			g.drawSubstring(s, lastNewline[0] + 1, s.length() - lastNewline[0] - 1, startX
					+ GameSettings.chineseCharWidth / 2, startY
					+ (drawHeight - (lineCount + 1) * (GameSettings.lineHeight + lineSpace))
					/ 2 + (GameSettings.lineHeight + lineSpace) * row + 10, Graphics.TOP | Graphics.LEFT);

		} else {
			// Without a newline the whole string is wrapped in the large font; e.g. 23 chars at 10
			// per line give 3 rows, the last holding 3 chars.
			g.setFont(GameSettings.largeFont);
			int charsPerLine = ((drawWidth - GameSettings.chineseCharWidth) / GameSettings.chineseCharWidth) + 1;
			int lineCount = s.length() / charsPerLine;
			if (s.length() % charsPerLine != 0) {
				lineCount++;
			}
			g.setAColor(-1);
			for (int i = 0, row = 0; i < lineCount; i++, row++) {
				if (i == lineCount - 1) {
					g.drawSubstring(s, row * charsPerLine, s.length() - (lineCount - 1) * charsPerLine,
							startX + GameSettings.chineseCharWidth / 2,
							startY
									+ (drawHeight - (GameSettings.lineHeight + lineSpace)
											* lineCount) / 2 + GameSettings.lineHeight
									* row, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawSubstring(s, row * charsPerLine, charsPerLine, startX
							+ GameSettings.chineseCharWidth / 2, startY
							+ (drawHeight - (GameSettings.lineHeight + lineSpace)
									* lineCount) / 2 + GameSettings.lineHeight * row, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	static String PayTips = "";

	// 发送计费消息
	public void order() {
		// The handler reads only msg.what, so nothing else is set on the message.
		Message msg = new Message();
		msg.what = START_FEE;
		handler.sendMessage(msg);
	}

	public int jifeiIndex = -1;

	public AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 释放计费界面动画
	 */
	public void clear() {
		// paintJifei dereferences jifei, so jifeiInit must run again before the next purchase
		// screen is drawn.
		if (jifei != null) {
			jifei.release();
			jifei = null;
		}
	}

	public void exit() {
		finish();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public InputStream getInputStream(String path) {
		// Asset paths are relative, e.g. "/rpg/sprite/fee.bin" opens asset "rpg/sprite/fee.bin".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		InputStream is;
		try {
			is = getAssets().open(path);
		} catch (IOException e) {
			is = new ByteArrayInputStream(new byte[] {});
			System.out.println("err open file: " + path);
			e.printStackTrace();
		}
		return is;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
	}

	public void jifeiInit() {
		jifei = new Animation("/rpg/sprite/fee.bin");
		jifeiCollision_JH = jifei.getFrame(0).boxes;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// 横竖屏切换
		this.newConfig = newConfig;
		Display display = getWindowManager().getDefaultDisplay();
		// This updates only the AndroidSystem screen size; screenWidth and screenHeight keep the values set
		// in onCreate.
		system.setScreen(display.getWidth(), display.getHeight());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate()");
		this.savedInstanceState = savedInstanceState;
		// instance is set before initContentView because the ShanZhaiView constructor calls
		// getInstance().getPackageManager().
		super.onCreate(savedInstanceState);

		instance = this;

		if(system == null) system = new AndroidSystem();
		system.setActivity(this);
		Display display = getWindowManager().getDefaultDisplay();

		// Android requires window features to be requested before setContentView, which
		// initContentView calls below.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// 横竖屏切换
		system.setScreen(display.getWidth(), display.getHeight());

		initContentView();
		// ----移动代码----
		jifeiInit();
		// The SDK is initialised after the view and MIDlet exist; its music setting then decides
		// Game.musicEnabled, and music is reloaded only when enabled.
		GameInterface.initializeApp(this);
		if (GameInterface.isMusicEnabled()) { // 有音乐配置的记得加上这两句
			Game.musicEnabled = true;
			MainGame.instance.reloadMusic();
		} else {
			Game.musicEnabled = false;
		}
	}

	@Override
	protected void onDestroy() {
		System.out.println("onDestroy()");
		super.onDestroy();
	}

	public void showExitDialog() {
		// open confirm window
		Message msg = new Message();
		// exitDialogHandler ignores the message contents; sending the message is all that matters.
		msg.obj = new Object[] {};

		exitDialogHandler.sendMessage(msg);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 移动MM关键代码，设置截取返回值
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The game is paused before the SDK exit screen; onCancelExit does nothing, so the
			// game stays paused after a cancel.
			MyGameCanvas.pause = true;
			MainGame.instance.stop();
			chinaMobileExitGame();// 进入游戏退出计费界面
		} else if (ShanZhaiView.toJ2meKey(keyCode) != 0) {
			currMIDlet.getMidletAccess().getDisplayAccess().keyPressed(ShanZhaiView.toJ2meKey(keyCode));
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys other than BACK go to the current Canvas as J2ME key codes.
		if (ShanZhaiView.toJ2meKey(keyCode) != 0) {
			currMIDlet.getMidletAccess().getDisplayAccess().keyReleased(ShanZhaiView.toJ2meKey(keyCode));
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 弹出计费SDK的退出游戏界面
	 */
	public void chinaMobileExitGame() {
		// The cover's exit entry calls this from the game thread; the dialog needs the UI thread.
		runOnUiThread(new Runnable() { public void run() {
		// Confirming leads to exit(), which finishes the activity and ends the process.
		GameInterface.exit(getInstance(), new GameInterface.GameExitCallback() {

			@Override
			public void onConfirmExit() {
				exit();
			}

			@Override
			public void onCancelExit() {

			}
		});
		} });
	}

	@Override
	protected void onPause() {
		System.out.println("onPause()");
		
		MusicOPenOrClose = false;

		// hideNotify here and showNotify in onResume mirror J2ME Canvas visibility callbacks for
		// the running MIDlet.
		currMIDlet.getMidletAccess().getDisplayAccess().hideNotify();
		
		super.onPause();
	}

	@Override
	protected void onRestart() {
		System.out.println("onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		MusicOPenOrClose = true;
		System.out.println("onResume()");
		currMIDlet.getMidletAccess().getDisplayAccess().showNotify();
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		System.out.println("onStop()");
		super.onStop();
	}

	public void paintJifei(Graphics g) {
		// 在这将内容绘制上去哦。
		g.setFont(GameSettings.mediumFont);
		g.setColor(-1);
		jifei.getFrame(feeIndex).paint(g,Game.centerX, Game.centerY);
		// The description text sits at fixed coordinates, not relative to the centred frame.
		g.drawString1(xinxi[feeIndex][1], 100, 120, 20, 100, 0);
	}

	/**
	 * 响应用户的点击
	 */
	public void pointerPressed(int x, int y) {
		// 取消按钮
		if (x > jifeiCollision_JH[0].x + Game.centerX
				&& x < jifeiCollision_JH[0].x + Game.centerX
						+ jifeiCollision_JH[0].width
				&& y > jifeiCollision_JH[0].y + Game.centerY
				&& y < jifeiCollision_JH[0].y + Game.centerY
						+ jifeiCollision_JH[0].height) {
			MainGame.instance.onPurchaseFailed();
		} else if (x > jifeiCollision_JH[2].x + Game.centerX
				&& x < jifeiCollision_JH[2].x + Game.centerX
						+ jifeiCollision_JH[2].width
				&& y > jifeiCollision_JH[2].y + Game.centerY
				&& y < jifeiCollision_JH[2].y + Game.centerY
						+ jifeiCollision_JH[2].height) {
			// The alias comes from BattleScene.pendingFeeIndex, not from feeIndex.
			final String feeAlias = getFeeAlias(BattleScene.pendingFeeIndex);
			
			GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
				
				@Override
				public void onResult(int result, String arg1, Object arg2) {
					// Only result 1 counts as success; any other code reports failure.
					if(result == 1){			
						MainGame.instance.onPurchaseSuccess();
					}else{	
						MainGame.instance.onPurchaseFailed();
					}
				}
			};
			
			// Fee point 1 first checks the activation flag, so an already activated item succeeds
			// without billing again.
			if (BattleScene.pendingFeeIndex == 1) {
				boolean active = GameInterface.getActivateFlag(feeAlias);
				if(active){
					//已激活了该道具
					MainGame.instance.onPurchaseSuccess();
				}else{
					GameInterface.doBilling(instance,true, false, feeAlias, null,
							payCallback);
				}
				
			} else {
				GameInterface.doBilling(instance,true, true, feeAlias, null, payCallback);
			}
		}

	}

	public void send_fee(int index) {
		// Only selects what paintJifei shows; billing starts when the confirm box is tapped.
		MainGame.useNativeInput = true;
		feeIndex = index;
	}

	// 系统弹出对话框
	public void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(getResources().getDrawable(R.drawable.icon));
		// A null message shows "Undefined error" instead.
		builder.setMessage(message == null ? "Undefined error" : message);
		builder.setPositiveButton("OK",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	HashMap midlets = new HashMap();

	private void startApp(String MIDletName) {
		System.out.println("execute:" + MIDletName + ".startApp");
		currMIDletName = MIDletName;

		try {
			// The class is loaded by name and built with its no-arg constructor. Any exception,
			// from lookup to the MIDlet's own startApp, is only printed, and currMIDlet stays null
			// only if construction failed.
			Class midletClass = Class.forName(currMIDletName);
			currMIDlet = (MIDlet) midletClass.newInstance();

			currMIDlet.getMidletAccess().startApp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Context getContext() {
		// Returns the base context rather than the activity; initContentView builds the view with
		// it.
		return getBaseContext();
	}
}
