/*
 * Runs the game's main canvas: it owns every screen, paints each frame and turns input into state
 * changes. tick() handles taps for whichever modal overlay is open (talk text, a two-way choice,
 * an option list, credits or the ending text), steps the script queue and then lets the current
 * state update. drawScene() paints a loading screen or the current state with its overlays,
 * popups, flashes and transitions on top. setGameState() is the one place screens are swapped; the
 * constructor uses it to enter the cover screen. Much state is shared through statics here and in
 * Game: loadingProgress and loadingTarget gate input and drawing, and dialogLine and
 * dialogCharCount page the typewriter text between tick() and drawDialogText().
 */
package game;

import app.Hero;
import app.KeyFlags;
import app.ScriptCommandHandler;
import app.Tutorial;
import cat.platform.j2me.VirtualJoystick;
import com.nordanex.ShanZhaiActivity;
import app.animation.Animation;
import app.animation.Box;
import game.audio.MusicPlayer;
import app.battle.BattleScene;
import game.menu.GameMenuScreen;
import game.save.GameSaver;
import game.scene.Scene;
import app.scene.BattleSelectScreen;
import app.scene.MenuScene;
import app.scene.VictoryScreen;
import app.sprite3.Sprite;
import game.script.EventQueue;
import game.script.SceneHelper;
import game.script.DialogKeys;
import game.script.variable.ColorTable;
import game.script.variable.Variable;
import app.text.TextBase;
import app.util.BoxRenderer;
import app.util.DrawUtil;
import app.util.ErrorLog;
import app.util.GameUtil;
import app.util.Point;
import app.util.Rect2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGame extends KeyCanvas {

	/**
	 * Frames of screen shake left; drawScene counts it down and puts shakeMode back to 0 when it
	 * reaches zero. The offsets are computed in drawScene.
	 */
	public static int shakeFrames;
	public static byte shakeMode;
	public static int shakeOffsetX;
	public static int shakeOffsetY;
	/**
	 * Frames of full-screen flash left; drawScene fills one colour per frame and counts it down.
	 */
	public static int flashCount;
	public static int flashEvenColor;
	public static int flashOddColor;
	/**
	 * Loading goal in steps of 10. While loadingProgress is below it, pointer handlers ignore
	 * positions and tick() returns at once.
	 */
	public static int loadingTarget;
	/**
	 * Characters revealed on the current talk page. drawScene adds one per frame; tick() sets it
	 * to the page length to finish a page, or to 0 to start the next one.
	 */
	public static int dialogCharCount;
	public static MainGame instance;
	public static Animation dialogSprite;
	/**
	 * choiceBoxes[3], [4] and [5] place the two choice texts and the title. talkBoxes[0] is the
	 * text origin and talkBoxes[1] the speaker label, both offset from the screen centre.
	 */
	public static Box choiceBoxes[];
	public static Box talkBoxes[];
	public static String speakerName;
	public static boolean useNativeInput;
	/**
	 * 100 means no loading screen; drawScene shows the loading screen only while this is below
	 * 100.
	 */
	public static int loadingProgress = 100;
	/**
	 * Talk page size in lines; tick() advances dialogLine by it. The options overlay leaves it at
	 * 3.
	 */
	private static int linesPerPage = 2;
	public static int margin = 5;
	public static int textPadding = 25;
	/**
	 * The width leaves textPadding on both sides: designWidth - 2 * 25.
	 */
	public static int dialogTextWidth = Game.designWidth - 50;
	public static int dialogTextHeight = Game.lineHeight * 3 + MainGame.margin * 2;
	public static int screenWidth = Game.designWidth;
	/**
	 * Static fields initialise in text order, so this uses linesPerPage = 2 (2 * lineHeight + 10).
	 * Later changes to linesPerPage do not update it.
	 */
	public static int dialogHeight = GameSettings.lineHeight * MainGame.linesPerPage + MainGame.margin * 2;
	public static int dialogX = 0;
	/**
	 * The dialog strip sits at the bottom of the design area, so dialogY + dialogHeight equals
	 * designHeight.
	 */
	public static int dialogY = Game.designHeight - MainGame.dialogHeight;
	public static int textX = MainGame.dialogX + MainGame.textPadding;
	public static int textY = MainGame.dialogY + MainGame.margin;
	/**
	 * boxWidth and boxHeight are the inner text area: dialogHeight - 2 * margin leaves exactly
	 * linesPerPage * lineHeight.
	 */
	public static int boxWidth = MainGame.screenWidth - MainGame.textPadding * 2;
	public static int boxHeight = MainGame.dialogHeight - MainGame.margin * 2;
	public static String statusText = "";
	public static boolean isInitialized = false;

	/**
	 * Current inner edges of the black curtain that drawFade draws. Each call moves them one pixel
	 * toward the matching target fields.
	 */
	public int curtainLeft;
	public int curtainTop;
	public int shakeLimit;
	/**
	 * Image drawn centred on (fadeX, fadeY) while fadeFrames > 0. It replaces all other drawing
	 * and is dropped when the count runs out.
	 */
	public Image fadeImage;
	public int fadeX;
	public int fadeY;
	public Animation portraitSprite;
	private boolean dialogActive;
	/**
	 * Shatter transition grid. In each Rect2, x and y are the tile's screen position, and width
	 * and height serve as its x and y speed, not as a size.
	 */
	private Rect2 tiles[][];
	private Image tileImage;
	private boolean transitionActive;
	/**
	 * Side length of each mosaic square in transition 0; it starts at 40 and shrinks by 2 every
	 * frame.
	 */
	private int squareSize;
	/**
	 * Degrees spanned by each of the five black sectors in transitions 1 and 100.
	 */
	private int arcSweep;
	private int transitionType;
	private int scrollTick;
	/**
	 * Index in Game.textLines of the first line on the current talk page.
	 */
	private int dialogLine;
	/**
	 * Host canvas used by exit() and repaintScreen(); setCanvas must have run before either is
	 * called.
	 */
	private GameHost canvas;
	/**
	 * Set by stop() and cleared by resume(); tick() does nothing while it is set.
	 */
	private boolean paused;
	public Animation talkBoxSprite;
	public Box talkNextBox;
	/**
	 * Lines of the ending text, split on '|'. While dialogActive is set they fade in one after
	 * another.
	 */
	public String[] dialogLines;
	public Animation anim_ui_one;
	public Animation anim_ui_two;
	public Animation anim_ui_three;
	public Animation choiceSprite;
	Box[] box_ui_one;
	Box[] choiceHitBoxes;
	public VictoryScreen victoryScreen;
	public MusicPlayer musicPlayer;
	/**
	 * State that was current before the last setGameState call; clearPrevious unloads it.
	 */
	public GameScene prevState;
	/**
	 * Targets the curtain edges move toward. They start at the full design area, so no curtain
	 * shows until other code moves them.
	 */
	public int targetLeft;
	public int targetTop;
	boolean pendingFlag;
	/**
	 * Screens registered by the constructor: the cover, map and cutscene states, in that order.
	 */
	public Vector scenes;
	public GameScene gameState;
	public int targetRight;
	public int targetBottom;
	public int curtainRight;
	public int curtainBottom;
	/**
	 * Direction of the horizontal shake. shakeFlip toggles on each left turn and, in shake mode 1,
	 * decides the sign of shakeOffsetY.
	 */
	public boolean shakeForward;
	public boolean shakeFlip;
	public final byte maxSlots;
	int blinkTick;
	public String[] hintTexts;
	/**
	 * -1 means off; drawScene acts only on values above zero.
	 */
	public int fadeFrames;
	/**
	 * Edge length in pixels of each shatter tile.
	 */
	private int shatterCellSize;
	/**
	 * Credits scroll by scrollStep pixels every scrollDelay frames.
	 */
	private int scrollStep;
	private int scrollDelay;
	public int scrollLimit;
	public int lastSelection;
	/**
	 * Current RGB of the line that is fading in. Each channel rises by fadeColorStep (20) per
	 * frame: after 12 frames it is 240, and on the 13th it reaches 260, is clamped to 255, and the
	 * phase ends.
	 */
	private int[] fadeColor;
	private int[] fadeColorStep;
	/**
	 * tick() does nothing while this is not -1.
	 */
	public int pendingCommand;
	public MenuScene battleState;
	public BattleSelectScreen mapSelectState;
	public BoxRenderer boxRenderer;
	public GameMenuScreen coverState;
	public BattleScene mapState;
	public GameSaver saver;
	public Scene cutsceneState;
	public EventQueue eventQueue;

	/**
	 * instance is set before the screens are built. The screens are registered before setGameState
	 * starts coverState, and that call also runs the cover reset of inventory, player state and map
	 * progress.
	 */
	public MainGame() {
		this.pendingFlag = false;
		this.scenes = new Vector();
		this.gameState = new TitleScene();
		this.targetRight = Game.designWidth;
		this.targetBottom = Game.designHeight;
		this.curtainRight = Game.designWidth;
		this.curtainBottom = Game.designHeight;
		this.shakeForward = true;
		this.shakeFlip = true;
		this.maxSlots = 6;
		this.blinkTick = 0;
		this.hintTexts = new String[] { "。", "。 。", "。 。 。" };
		this.fadeFrames = -1;
		this.shatterCellSize = 24;
		this.scrollStep = 1;
		this.scrollDelay = 2;
		this.scrollLimit = 0;
		this.lastSelection = -1;
		this.fadeColor = new int[] { 0, 0, 0 };
		this.fadeColorStep = new int[] { 20, 20, 20 };
		this.pendingCommand = -1;
		MainGame.instance = this;
		// Settings are loaded before any screen is built, so every constructor below can read
		// them.
		Game.loadSettings();
		this.battleState = new MenuScene(this);
		this.mapSelectState = new BattleSelectScreen(this);
		this.boxRenderer = new BoxRenderer();
		this.coverState = new GameMenuScreen(this);
		this.mapState = new BattleScene(this);
		this.saver = new GameSaver(this);
		this.cutsceneState = new Scene(this);
		this.eventQueue = new EventQueue(this);
		this.scenes.addElement(this.coverState);
		this.scenes.addElement(this.mapState);
		this.scenes.addElement(this.cutsceneState);
		// Only the map state and the event queue take part in saving; the other screens are not in
		// savables.
		this.saver.savables.addElement(this.mapState);
		this.saver.savables.addElement(this.eventQueue);
		// The virtual joystick sends its input to the map state, whatever state is current.
		Game.joystick = new VirtualJoystick(this.mapState);
		this.setGameState(this.coverState, -1, false, true, false);
		// The script extension is installed only after the cover state has been loaded.
		this.eventQueue.setExtension(new ScriptCommandHandler(this));
	}

	/**
	 * Returns the index of the first box containing p, or -1. Game.resetCursor() runs only on
	 * a hit.
	 */
	public static int indexOfHit(Box[] t, Point p) {
		for (int i = 0; i < t.length; i++) {
			// Boxes are tested in array order, so where boxes overlap the lowest index wins.
			if (GameUtil.pointInCell(p, t[i])) {
				Game.resetCursor();
				return i;
			}
		}
		return -1;
	}

	/**
	 * Typewriter text: dialogCharCount grows by one on every call, and drawing stops once curCol
	 * reaches it, so one more character shows each frame. colorOffsets holds character offsets into
	 * the whole text; at each offset the colour at the same index in textColors takes over.
	 */
	private void drawDialogText(Graphics g, int lineX) {
		MainGame.dialogCharCount++;
		g.setColor(0);
		// Box coordinates are relative to the screen centre, so half the display size is added.
		// Only the first page line starts here; later lines start at lineX.
		int x = MainGame.talkBoxes[0].x + Game.displayWidth / 2;
		int y = MainGame.talkBoxes[0].y + Game.displayHeight / 2;
		final int lineHeight = g.getFont().getHeight();
		int charOffset = 0;
		for (int j = 0; j < dialogLine; j++) {
			charOffset += Game.textLines[j].length();
		}
		// The starting colour belongs to the last offset at or below charOffset. With colorOffsets
		// {0, 10} and charOffset 4, index 1 is the first offset above 4, so textColors[0] applies;
		// past the last offset, the last colour applies.
		if (charOffset <= Game.colorOffsets[Game.colorOffsets.length - 1]) {
			for (int colorIndex = 0; colorIndex < Game.colorOffsets.length; colorIndex++) {
				if (charOffset < Game.colorOffsets[colorIndex]) {
					g.setColor(Game.textColors[colorIndex - 1]);
					break;
				}
			}
		} else {
			g.setColor(Game.textColors[Game.colorOffsets.length - 1]);
		}
		int curCol = 0;
		// At most linesPerPage lines, beginning at dialogLine, are drawn.
		for (int line = dialogLine; line < Game.textLines.length && line < dialogLine + MainGame.linesPerPage; line++) {
			for (int col = 0; col < Game.textLines[line].length(); col++) {
				// The colour changes exactly at the character whose running offset equals an entry
				// in colorOffsets.
				for (int codeIndex = 0; codeIndex < Game.colorOffsets.length; codeIndex++) {
					if (charOffset != Game.colorOffsets[codeIndex])
						continue;
					g.setColor(Game.textColors[codeIndex]);
					break;
				}
				final char c = Game.textLines[line].charAt(col);
				g.drawChar(c, x, y, 20);
				x += g.getFont().charWidth(c);
				charOffset++;
				curCol++;
				// Returning in the middle of a line leaves the rest of the page undrawn until
				// later frames raise dialogCharCount.
				if (curCol == MainGame.dialogCharCount)
					return;
			}
			y += lineHeight;
			x = lineX;
		}
	}

	/**
	 * Reports whether p lies in t; the cursor is cleared only on a hit, and only when clear is
	 * true.
	 */
	public static boolean pointInCellCheck(Box t, Point p, boolean clear) {
		if (GameUtil.pointInCell(p, t)) {
			if (clear)
				Game.resetCursor();
			return true;
		}
		return false;
	}

	/**
	 * Same check against an int[] rectangle; the cursor is cleared only on a hit.
	 */
	public static boolean hitTestRect(int[] t, Point p) {
		if (GameUtil.pointInRect(p, t)) {
			Game.resetCursor();
			return true;
		}
		return false;
	}

	/**
	 * Shifts scroll by scratchBytes[0] and [1], then translates g by the new totals. Each call
	 * also lowers creditsY by 1 and raises selectedTarget by 2. resetCameraOffset undoes the
	 * translation only if scrollX and scrollY are unchanged in between.
	 */
	public static void applyCameraOffset(Graphics g) {
		Game.scrollX += Game.scratchBytes[0];
		Game.scrollY += Game.scratchBytes[1];
		Game.creditsY--;
		Game.selectedTarget +=  2;

		g.translate(Game.scrollX, Game.scrollY);
	}

	public static void resetCameraOffset(Graphics g) {
		g.translate(-Game.scrollX, -Game.scrollY);
	}

	/**
	 * Each call moves every curtain edge one pixel toward its target and then fills up to four
	 * black bars around the open rectangle. drawScene calls it twice per frame, so closing the top
	 * edge from 0 to a target of 40 takes 20 frames.
	 */
	private void drawFade(Graphics g) {
		if (curtainLeft < targetLeft) {
			curtainLeft++;
		} else if (curtainLeft > targetLeft) {
			curtainLeft--;
		}
		if (curtainRight > targetRight) {
			curtainRight--;
		} else if (curtainRight < targetRight) {
			curtainRight++;
		}
		if (curtainTop < targetTop) {
			curtainTop++;
		} else if (curtainTop > targetTop) {
			curtainTop--;
		}
		if (curtainBottom > targetBottom) {
			curtainBottom--;
		} else if (curtainBottom < targetBottom) {
			curtainBottom++;
		}
		// MIDP setColor ignores the high byte, so 0xFF000000 is plain black; -1 below is white in
		// the same way.
		g.setColor(0xFF000000);
		if (curtainTop > 0) {
			g.fillRect(0, 0, Game.designWidth, curtainTop);
		}
		if (Game.designHeight - curtainBottom > 0) {
			g.fillRect(0, curtainBottom, Game.designWidth,
					Game.designHeight - curtainBottom);
		}
		// The side bars span only between the top and bottom bars, so no pixel is filled twice.
		if (curtainBottom - curtainTop > 0) {
			g.fillRect(0, curtainTop, curtainLeft, curtainBottom - curtainTop);
		}
		if (curtainBottom - curtainTop > 0
				&& Game.designWidth - curtainRight > 0) {
			g.fillRect(curtainRight, curtainTop, Game.designWidth
					- curtainRight, curtainBottom - curtainTop);
		}
	}

	/**
	 * Takes the head of pendingPopups into Game.currentPopup. popupShown is true exactly when a
	 * popup was taken; drawScene and processInput rely on this before they touch
	 * Game.currentPopup.
	 */
	private static void nextPopup() {
		if (Game.pendingPopups.size() != 0) {
			Game.popupShown = true;
			Game.currentPopup = (TextBase) Game.pendingPopups.elementAt(0);
			Game.pendingPopups.removeElement(Game.currentPopup);
		} else {
			Game.popupShown = false;
			Game.currentPopup = null;
		}
	}

	private void initTiles() {
		// Integer division drops partial tiles: a 240 by 320 area gives a 10 by 13 grid of
		// 24-pixel tiles.
		int tilesX = Game.designWidth / shatterCellSize;
		int tilesY = Game.designHeight / shatterCellSize;
		this.tiles = new Rect2[tilesX][tilesY];
		for (int i = 0; i < this.tiles.length; i++) {
			for (int j = 0; j < this.tiles[i].length; j++) {
				this.tiles[i][j] = new Rect2();
				this.tiles[i][j].x = this.shatterCellSize * i;
				this.tiles[i][j].y = this.shatterCellSize * j;
				// Each speed is (nextPositiveInt() % 10) - 5, a value from -5 to 4 pixels per
				// frame.
				this.tiles[i][j].width = (GameUtil.nextPositiveInt() % 10) - 5;
				this.tiles[i][j].height = (GameUtil.nextPositiveInt() % 10) - 5;
			}
		}
		this.tileImage = Image.createImage(Game.designWidth, Game.designHeight);
		Graphics g = this.tileImage.getGraphics();
		// The snapshot is taken after setGameState has switched gameState and loaded the new
		// state, so the tiles show the incoming screen. This extra drawScene call also advances
		// that frame's counters once more.
		this.drawScene(g);
	}

	private void endCredits() {
		Game.creditsRolling = false;
		if (portraitSprite != null) {
			portraitSprite.release();
			portraitSprite = null;
		}
	}

	/** 加载界面与过场所需的精灵资源 */
	@Override
	public final void start() {
		// The talk box and choice sprites are loaded only to read the hit boxes in frame 0 and are
		// released at once. The three UI sprites stay loaded.
		this.talkBoxSprite = new Animation("/rpg/sprite/D_10", (byte) 0);
		this.talkNextBox = this.talkBoxSprite.getFrame(0).boxes[1];
		if (this.talkBoxSprite != null) {
			this.talkBoxSprite.release();
			this.talkBoxSprite = null;
		}
		this.choiceSprite = new Animation("/rpg/sprite/D_16", (byte) 0);
		// Boxes 1 and 2 of this frame are the two answers that tick() tests when a choice is open.
		this.choiceHitBoxes = this.choiceSprite.getFrame(0).boxes;
		if (this.choiceSprite != null) {
			this.choiceSprite.release();
			this.choiceSprite = null;
		}
		anim_ui_one = new Animation("/rpg/sprite/UI_17");
		box_ui_one = anim_ui_one.getFrame(0).boxes;
		anim_ui_two = new Animation("/rpg/sprite/UI_18");
		anim_ui_three = new Animation("/rpg/sprite/UI_19");
	}

	@Override
	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
	}

	@Override
	public final void pointerPressed2(int x, int y) {
		// In native input mode, presses go to the native activity. Otherwise a press sets the
		// cursor only after loading has reached its target.
		if (useNativeInput) {
			ShanZhaiActivity.getInstance().pointerPressed(x, y);
		} else {
			super.pointerPressed2(x, y);
			if (loadingProgress >= loadingTarget) {
				Game.cursorPoint.x = x;
				Game.cursorPoint.y = y;
			}
		}
	}

	@Override
	public final void setCanvas(GameHost canvas) {
		this.canvas = canvas;
	}

	/**
	 * mosaicType -1 means no transition; 0, 1, 3 and 100 select the effect that drawScene plays.
	 * clearPrevious frees the outgoing state and initNew starts the incoming one. resetMusic
	 * reloads music only while Game.musicEnabled.
	 */
	public final void setGameState(GameScene state, int mosaicType,
			boolean clearPrevious, boolean initNew, boolean resetMusic) {
		if (GameSettings.debugEnabled)
			System.out.print("====SimpleGame.setGameState from"
					+ gameState + " ");
		// prevState must be captured before gameState is replaced; otherwise clearPrevious would
		// free the new state.
		this.prevState = this.gameState;
		this.gameState = state;
		if (GameSettings.debugEnabled)
			System.out.println("====to " + gameState);
		if (clearPrevious) {
			if (GameSettings.debugEnabled)
				System.out.println("====" + prevState + " clear");
			this.prevState.unload();
		}

		// Entering the cover screen always wipes inventory, player state and map progress, even when
		// initNew is false.
		if (this.gameState.equals(this.coverState)) {
			Game.resetInventory();
			Game.resetPlayerState();
			Game.resetMapProgress();
			if (GameSettings.debugEnabled)
				System.out.println("cover claer");
		}
		if (initNew) {
			if (GameSettings.debugEnabled)
				System.out.println("====" + this.gameState + " init");
			this.gameState.load();
		}

		// The transition starts here, and drawScene draws it over the state each frame until it
		// ends.
		if (mosaicType != -1) {
			this.transitionType = mosaicType;
			switch (mosaicType) {
			case 0: {
				// The squares shrink 2 pixels per frame, so the mosaic clears in 20 frames.
				this.squareSize = 40;
				break;
			}
			case 1: {
				// The sectors shrink 3 degrees per frame from 72, so the circle opens in 24
				// frames; case 100 runs the other way, from 0 up to 72.
				this.arcSweep = 72;
				break;
			}
			case 3: {
				this.initTiles();
				break;
			}
			case 100: {
				this.arcSweep = 0;
				break;
			}
			}
			this.transitionActive = true;
		} else {
			this.transitionActive = false;
		}
		if (resetMusic && Game.musicEnabled) {
			this.reloadMusic();
		}
		Game.resetCursor();
	}

	public final void showEffect(String animName, int x, int y, int index) {
		// Calls SceneHelper.loadMap with the name and the position x, y, then turns the player to
		// direction index.
		SceneHelper.loadMap(this, animName, x, y);
		Game.playerStats.setDirection(index);
	}

	public final void setDialogActive(boolean active) {
		this.dialogActive = active;
	}

	/** 暂停：停止音乐并标记为暂停状态 */
	@Override
	public final void stop() {
		// pauseMusic only stops the player; resume() builds a new one through reloadMusic.
		if (Game.musicEnabled) {
			this.pauseMusic();
		}
		this.paused = true;
	}

	@Override
	public final synchronized void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		// The state's pointerReleased() runs while the cursor still holds the release point; only
		// afterwards is the cursor set to -1, -1.
		if (loadingProgress >= loadingTarget) {
			this.gameState.pointerReleased();
			Game.cursorPoint.x = -1;
			Game.cursorPoint.y = -1;
		}
	}

	@Override
	public final synchronized void drawScene(Graphics g) {
		// Each frame starts by clearing the whole design area to black.
		g.setFont(Game.smallFont);
		g.setColor(0xFF000000);
		g.fillRect(0, 0, Game.designWidth, Game.designHeight);
		// The loading screen replaces all other drawing. Progress rises by 10 per frame only while
		// it is below loadingTarget. Resources are freed only when it lands exactly on 100, so
		// it must start at a multiple of 10.
		if (loadingProgress < 100) {
			// The loading sprites are created on the first loading frame and kept until progress
			// reaches 100.
			if (Game.loadingScreenSprite == null) {
				Game.loadingScreenSprite = new Animation("/rpg/sprite/UI_15");
				Game.spriteExtra = new Animation("/rpg/sprite/lvbu");
				Game.effectList = Game.loadingScreenSprite.getFrame(0).boxes;
			}
			// If progress is already at or above the target but below 100, only the black screen
			// is drawn. A load from 0 to 100 takes 10 frames.
			if (loadingProgress < loadingTarget) {
				loadingProgress += 10;
				Game.loadingScreenSprite.play(0, -1);
				Game.loadingScreenSprite.paint(g, Game.centerX, Game.centerY);
				g.setColor(-1);
				// blinkTick cycles through 0, 1 and 2 on loading frames.
				if (++blinkTick > 2) {
					blinkTick = 0;
				}
				if (loadingProgress == 100) {
					loadingTarget = 0;
					if (Game.loadingScreenSprite != null) {
						Game.loadingScreenSprite.release();
						Game.loadingScreenSprite = null;
						Game.spriteExtra.release();
						Game.spriteExtra = null;
					}
				}
			}
			return;
		}
		// Screen shake: shakeOffsetX moves 6 px per frame and turns back past -shakeLimit and
		// +shakeLimit; mode 1 turns back at 0 and moves shakeOffsetY with it. The mode lasts
		// until the shake ends.
		if (shakeFrames > 0) {
			shakeFrames--;
			if (shakeForward) {
				// Example with shakeLimit 12, starting at 0: X goes 0, -6, -12, -18 and turns,
				// then -12, -6, 0, 6, 12, 18 and turns again. In mode 1 it turns back at 0 instead
				// of at 18.
				if ((shakeOffsetX -= 6) < -shakeLimit) {
					shakeForward = false;
					shakeFlip = !shakeFlip;
				}
			} else {
				shakeOffsetX += 6;
				if (shakeMode == 1) {
					if (shakeOffsetX >= 0) {
						shakeForward = true;
					}
				} else if (shakeOffsetX > shakeLimit) {
					shakeForward = true;
				}
			}
			if (shakeMode == 1) {
				if (shakeFlip) {
					shakeOffsetY = shakeForward ? shakeOffsetX : -shakeOffsetX;
				} else {
					shakeOffsetY = shakeForward ? -shakeOffsetX : shakeOffsetX;
				}
			}
			if (shakeFrames == 0) {
				shakeMode = 0;
			}
		}
		// The ending text takes over the frame; the return below skips the state and all other
		// overlays while it is active.
		if (dialogActive) {
			if (Game.windowIndex > 0) {
				String[] lines = this.dialogLines;
				int length = this.dialogLines.length;
				for (int i = 0; i < lines.length; i++) {
					// Lines before fadingLine are white, the line at fadingLine uses fadeColor,
					// and later lines are black on black, so they are hidden.
					if (Game.fadingLine < length && Game.fadingLine == i) {
						g.setColor(fadeColor[0], fadeColor[1], fadeColor[2]);
						int[] step = this.fadeColorStep;
						if (Game.fadePhase == 0) {
							for (int j = 0; j < fadeColor.length; j++) {
								fadeColor[j] += step[j];
								if (fadeColor[j] > 255) {
									fadeColor[j] = 255;
									Game.fadePhase = 1;
								}
							}
						} else if (Game.fadePhase == 1 && ++Game.waitCounter > 0) {
							Game.waitCounter = 0;
							Game.fadingLine++;
							Game.fadePhase = 0;
							for (int j = 0; j < fadeColor.length; j++) {
								fadeColor[j] = 0;
							}
						}
					} else if (Game.fadingLine < i) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					// Anchor 17 is TOP|HCENTER. Rows are 30 pixels apart around the middle: with 3
					// lines, rows sit at centre - 30, centre and centre + 30.
					g.drawString(lines[i], Game.designWidth >> 1,
							(Game.designHeight >> 1) + (i - length / 2) * 30, 17);
				}
				// After the last line the text holds for 16 more frames, then closes. tick()
				// runs the same reset when the skip button is hit, so keep the two in step.
				if (Game.fadingLine >= this.dialogLines.length && ++Game.waitCounter > 15) {
					if (Game.windowIndex == 10) {
						this.victoryScreen = new VictoryScreen(this);
						this.setGameState(this.victoryScreen, -1, true, false, false);
					}
					this.dialogLines = null;
					Game.waitCounter = 0;
					Game.fadingLine = 0;
					this.dialogActive = false;
					Game.windowIndex = 0;
				}
				g.setColor(16777215);
				// Anchor 40 is BOTTOM|RIGHT, which puts the skip label in the bottom-right corner.
				g.drawString("跳过", Game.designWidth, Game.designHeight, 40);
			}
			return;
		}
		if (fadeFrames > 0) {
			fadeFrames--;
			g.drawImage(fadeImage, fadeX - fadeImage.getWidth() / 2, fadeY - fadeImage.getHeight() / 2, 0);
			if (fadeFrames <= 0) {
				fadeImage = null;
			}
			return;
		}
		// The state draws first; the overlays below are painted on top in code order.
		gameState.render(g);
		if (gameState instanceof BattleScene) {
			// With two calls per frame, the curtain edges move up to 2 pixels per frame, and only
			// while the battle scene is current.
			drawFade(g);
			drawFade(g);
		}
		if (Game.talkOpen) {
			if (MainGame.dialogSprite != null) {
				MainGame.dialogSprite.update();
				MainGame.dialogSprite.paint(g, Game.designWidth >> 1, Game.designHeight >> 1);
			}
			// Speakers 34 to 39 get no label. For all others the speaker name is drawn four times,
			// offset by one pixel in blue, then in white on top, which gives an outline.
			if (Game.speakerIndex < 34 || Game.speakerIndex > 39) {
				g.setColor(255);
				g.drawString(speakerName, talkBoxes[1].x + talkBoxes[1].width / 2 - Game.smallFont.stringWidth(speakerName) / 2
						+ Game.displayWidth / 2 - 1, talkBoxes[1].y + Game.displayHeight / 2, 0);
				g.drawString(speakerName, talkBoxes[1].x + talkBoxes[1].width / 2 - Game.smallFont.stringWidth(speakerName) / 2
						+ Game.displayWidth / 2 + 1, talkBoxes[1].y + Game.displayHeight / 2, 0);
				g.drawString(speakerName, talkBoxes[1].x + talkBoxes[1].width / 2 - Game.smallFont.stringWidth(speakerName) / 2
						+ Game.displayWidth / 2, talkBoxes[1].y + Game.displayHeight / 2 - 1, 0);
				g.drawString(speakerName, talkBoxes[1].x + talkBoxes[1].width / 2 - Game.smallFont.stringWidth(speakerName) / 2
						+ Game.displayWidth / 2, talkBoxes[1].y + Game.displayHeight / 2 + 1, 0);
				g.setColor(16777215);
				g.drawString(speakerName, talkBoxes[1].x + talkBoxes[1].width / 2 - Game.smallFont.stringWidth(speakerName) / 2
						+ Game.displayWidth / 2, talkBoxes[1].y + Game.displayHeight / 2, 0);
			}
			// textPadding is where the second and later lines begin; the first line starts at
			// talkBoxes[0].
			drawDialogText(g, textPadding);
		} else if (Game.choiceOpen) {
			if (MainGame.dialogSprite != null) {
				// The choice sprite is played with play(0, 1), while the talk sprite is advanced
				// with update().
				MainGame.dialogSprite.play(0, 1);
				MainGame.dialogSprite.paint(g, Game.designWidth >> 1, Game.designHeight >> 1);
			}
			g.setColor(ColorTable.colors[0]);
			DrawUtil.drawText(g, Game.choiceTitle, choiceBoxes[5].x + Game.centerX + choiceBoxes[5].width / 2,
					choiceBoxes[5].y + Game.centerY + choiceBoxes[5].height / 2, 65);
			DrawUtil.drawText(g, Game.firstChoiceText, choiceBoxes[3].x + Game.centerX,
					choiceBoxes[3].y + Game.centerY, 0);
			DrawUtil.drawText(g, Game.secondChoiceText, choiceBoxes[4].x + Game.centerX,
					choiceBoxes[4].y + Game.centerY, 0);
		} else if (Game.optionsOpen) {
			// One row for each text line and option, plus one spare. "designHeight - boxH >>
			// 1" parses as (designHeight - boxH) >> 1; for example, 320 and 120 give 100.
			int rows = Game.textLines.length + Game.optionTexts.length + 1;
			int boxH = GameSettings.lineHeight * rows;
			int left = Game.designWidth >> 3;
			int top = Game.designHeight - boxH >> 1;
			int width = (Game.designWidth >> 2) * 3;
			g.setColor(12249082);
			g.fillRect(left, top, width, boxH);
			g.setColor(4754385);
			g.fillRect(left + 2, top + 2, width - 4, boxH - 4);
			// linesPerPage is widened so every text line is drawn, then set to 3. It stays 3 as
			// the page size for later dialog paging.
			linesPerPage = Game.textLines.length;
			int textLeft = (Game.designWidth >> 3) + textPadding;
			drawDialogText(g, textLeft);
			linesPerPage = 3;
			for (int i = 0; i < Game.optionTexts.length; i++) {
				// The highlighted option is the one whose index equals the variable under
				// DialogKeys.keys[2]; tick() moves that value.
				if (SceneHelper.getEntry(DialogKeys.keys[2]).getValue() == i) {
					g.setColor(-65536);
				} else {
					g.setColor(-1);
				}
				// Option rows follow the text rows: top + lineHeight / 2 + (textLines.length + i)
				// * lineHeight.
				DrawUtil.drawText(g, Game.optionTexts[i], Game.designWidth >> 2,
						(Game.designHeight - boxH >> 1) + GameSettings.lineHeight / 2
								+ (Game.textLines.length + i) * GameSettings.lineHeight, 20);
			}
		} else if (Game.creditsRolling) {
			g.setColor(0xFF000000);
			g.fillRect(0, 0, Game.designWidth, Game.designHeight);
			g.setColor(-1);
			for (int i = 0; i < Game.textLines.length; i++) {
				// A credit line is drawn only while its y is between scrollLimit and designHeight.
				if (Game.creditsY + g.getFont().getHeight() * i > scrollLimit
						&& Game.creditsY + g.getFont().getHeight() * i < Game.designHeight) {
					DrawUtil.drawText(g, Game.textLines[i], Game.creditsX,
							Game.creditsY + g.getFont().getHeight() * i, 20);
				}
			}
			if (portraitSprite != null) {
				portraitSprite.play(0, -1);
				portraitSprite.paint(g, Game.designWidth >> 1, Game.designHeight >> 1);
			}
			// The roll moves scrollStep px every scrollDelay frames, which with the defaults is 1
			// px every 2 frames. Input in tick() that does not close the roll raises the step
			// to 2. The roll closes once the last line passes above scrollLimit.
			scrollTick = (scrollTick + 1) % scrollDelay;
			if (scrollTick == 0) {
				Game.creditsY -= scrollStep;
			}
			if (Game.creditsY + Game.textLines.length * g.getFont().getHeight() < scrollLimit) {
				endCredits();
			}
			g.setColor(-1);
			DrawUtil.drawText(g, "跳过", Game.designWidth, Game.designHeight, 40);
		}
		if (gameState instanceof BattleScene) {
			// Battle sprites are drawn after the overlays, so they appear above talk and choice
			// boxes.
			for (int i = 0; i < Game.activeSprites.size(); i++) {
				((Sprite) Game.activeSprites.elementAt(i)).draw(g);
			}
		}
		// Queued popups show one at a time. An idle slot pulls the next one, a finished
		// popup is replaced, and otherwise the current one is drawn.
		if (!Game.popupShown) {
			if (Game.pendingPopups.size() > 0) {
				nextPopup();
			}
		} else if (Game.currentPopup.isExpired()) {
			nextPopup();
		} else {
			Game.currentPopup.draw(g);
		}
		// Fills the whole scene with flashEvenColor on even counts and flashOddColor on odd ones, one
		// fill per frame.
		if (flashCount > 0) {
			if (flashCount % 2 == 0) {
				g.setColor(flashEvenColor);
			} else {
				g.setColor(flashOddColor);
			}
			g.fillRect(0, 0, Game.designWidth, Game.designHeight);
			flashCount--;
		}
		if (transitionActive) {
			switch (transitionType) {
			case 0: {
				if (squareSize > 0) {
					squareSize -= 2;
				} else {
					transitionActive = false;
				}
				g.setColor(0xFF000000);
				// The extra column and row cover the part of the screen left over after whole
				// 40-pixel cells. Each square is centred in its cell: a size of 30 gives an inset
				// of (40 - 30) >> 1 = 5.
				for (int i = 0; i < Game.designWidth / 40 + 1; i++) {
					for (int j = 0; j < Game.designHeight / 40 + 1; j++) {
						g.fillRect(i * 40 + (40 - squareSize >> 1), j * 40 + (40 - squareSize >> 1), squareSize,
								squareSize);
					}
				}
				break;
			}
			case 1: {
				if (arcSweep > 0) {
					arcSweep -= 3;
				} else {
					transitionActive = false;
				}
				g.setColor(0xFF000000);
				// A 640-pixel circle centred on the design area. Sector i spans from 162 -
				// arcSweep + i * 72 to 162 + i * 72 degrees, so at 72 the five sectors cover the
				// whole circle.
				int arcX = Game.designWidth - 640 >> 1;
				int arcY = Game.designHeight - 640 >> 1;
				for (int i = 0; i < 5; i++) {
					g.fillArc(arcX, arcY, 640, 640, 162 - arcSweep + i * 72, arcSweep);
				}
				break;
			}
			case 3: {
				int minY = Integer.MAX_VALUE;
				for (int i = 0; i < tiles.length; i++) {
					for (int j = 0; j < tiles[i].length; j++) {
						Rect2 tile = tiles[i][j];
						// Clipping to the tile's current cell and offsetting the image by the
						// tile's home cell shows only that cell of the snapshot at the tile's new
						// place.
						g.setClip(tile.x, tile.y, shatterCellSize, shatterCellSize);
						g.drawImage(tileImage, tiles[i][j].x - shatterCellSize * i, tiles[i][j].y - shatterCellSize * j,
								20);
						tile.x += tile.width;
						tile.y += tile.height;
						// Adding 1 to the y speed every frame makes tiles accelerate downward.
						tile.height++;
						minY = Math.min(tile.y, minY);
					}
				}
				g.setClip(0, 0, Game.designWidth, Game.designHeight);
				// The transition ends only when every tile's top is below the screen, and then it
				// frees the snapshot and the tiles.
				if (minY > Game.designHeight) {
					transitionActive = false;
					tileImage = null;
					for (int i = 0; i < tiles.length; i++) {
						for (int j = 0; j < tiles[i].length; j++) {
							tiles[i][j] = null;
						}
					}
				}
				break;
			}
			case 100: {
				if (arcSweep < 72) {
					arcSweep += 3;
				} else {
					transitionActive = false;
				}
				g.setColor(0xFF000000);
				int arcX = Game.designWidth - 640 >> 1;
				int arcY = Game.designHeight - 640 >> 1;
				for (int i = 0; i < 5; i++) {
					// In case 100 each sector starts at 90 + i * 72 degrees and grows until the
					// five sectors close the circle.
					g.fillArc(arcX, arcY, 640, 640, i * 72 + 90, arcSweep);
				}
				break;
			}
			default:
				break;
			}
		}
		// 新手引导的提示判断，目前不绘制任何内容
		hints: {
			if (Game.guideEnabled && !Tutorial.done) {
				if (gameState.equals(battleState)
						&& (battleState.menuPage == 1 || battleState.menuPage == 2 || battleState.menuPage == 4)
						&& battleState.menuLoaded) {
					break hints;
				}
				if (gameState.equals(battleState) && battleState.menuPage == 5 && battleState.viewState == 1
						&& (battleState.subState == 2 || battleState.subState == 3 || battleState.subState == 4)) {
					break hints;
				}
				if (!gameState.equals(mapState) || BattleScene.deathState != 1) {
					if (gameState.equals(battleState) && battleState.menuPage == 5 && battleState.viewState == 1
							&& battleState.subState == 1) {
						break hints;
					}
					if (gameState.equals(battleState) && (Game.chapter == 2 || Game.chapter == 3)) {
						byte step = battleState.viewState;
					}
				}
			}
		}
		if (GameSettings.showFps) {
			// The FPS figure is the frame count of the last full window of more than one second.
			if (System.currentTimeMillis() - Game.fpsTime > 1000L) {
				Game.fpsTime = System.currentTimeMillis();
				Game.fps = Game.frameCount;
				Game.frameCount = 0;
			}
			Game.frameCount++;
			g.setColor(16711680);
			g.drawString("" + Game.fps, 40, Game.displayHeight - 40, Graphics.TOP | Graphics.LEFT);
		}
		if (useNativeInput) {
			// In native input mode the native activity paints its own overlay last.
			ShanZhaiActivity.getInstance().paintJifei(g);
		}
	}

	@Override
	public final void resume() {
		if (Game.musicEnabled) {
			System.out.println("resume");
			this.reloadMusic();
		}
		this.paused = false;
	}

	@Override
	public final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		if (loadingProgress >= loadingTarget) {
			if (gameState.equals(mapState)) {
				Game.cursorPoint.x = x;
				Game.cursorPoint.y = y;
			}
		}
	}

	@Override
	public final synchronized void tick() {
		// Nothing is handled while the native layer has input, a command is pending, the game is
		// paused, or loading is unfinished.
		if (useNativeInput || this.pendingCommand != -1 || this.paused || loadingProgress < loadingTarget) {
			return;
		}
		// A tap on touchZones[1] skips the ending text, including the switch to the victory screen
		// when windowIndex is 10.
		if (this.dialogActive && MainGame.hitTestRect(Game.touchZones[1], Game.cursorPoint)) {
			if (Game.windowIndex == 10) {
				this.victoryScreen = new VictoryScreen(this);
				this.setGameState(this.victoryScreen, -1, true, false, false);
			}
			this.dialogLines = null;
			Game.waitCounter = 0;
			Game.fadingLine = 0;
			this.dialogActive = false;
			Game.windowIndex = 0;
			return;
		}
		// While the map state's flash runs, input, scripts and state updates all wait.
		if (this.mapState.flashFrames > 0) {
			return;
		}
		// Modal overlays take input only when no transition is running. Each branch clears the
		// cursor and returns, so scripts and the state's update skip that frame. During a
		// transition, only processInput runs.
		if (!transitionActive) {
			if (Game.talkOpen) {
				boolean tapped = false;
				// textMode decides whether the next-page box or the whole viewRect advances the
				// text; other modes ignore taps.
				switch (SceneHelper.textMode) {
				case 0:
				case 1:
				case 3:
				case 7:
				case 9: {
					tapped = MainGame.pointInCellCheck(this.talkNextBox, Game.cursorPoint, true);
					break;
				}
				case 5: {
					tapped = MainGame.hitTestRect(Game.viewRect, Game.cursorPoint);
					break;
				}
				default: {
					tapped = false;
					break;
				}
				}

				if (tapped) {
					// pageChars covers dialogLine and the next line. With lines of 12 and 8
					// characters it is 20: the first tap while fewer than 20 show reveals all 20,
					// and the next tap turns the page or closes.
					int pageChars = Game.textLines[this.dialogLine].length();
					if (Game.textLines.length > this.dialogLine + 1) {
						pageChars += Game.textLines[this.dialogLine + 1].length();
					}

					if (MainGame.dialogCharCount < pageChars) {
						MainGame.dialogCharCount = pageChars;
					} else if (this.dialogLine + MainGame.linesPerPage >= Game.textLines.length) {
						this.dialogLine = 0;
						if (MainGame.dialogSprite != null) {
							MainGame.dialogSprite.release();
							MainGame.dialogSprite = null;
						}
						Game.talkOpen = false;
					} else {
						MainGame.dialogCharCount = 0;
						this.dialogLine += MainGame.linesPerPage;
					}
				}
				Game.resetCursor();
				return;
			} else if (Game.creditsRolling) {
				if (Game.skipPressed()) {
					this.endCredits();
				} else {
					// Input that does not skip only speeds the roll up; scrollStep stays 2 after
					// that.
					this.scrollStep = 2;
				}
				Game.resetCursor();
				return;
			} else if (Game.choiceOpen) {
				// choiceId picks what each of the two answer boxes does: cases 1 and 2 load a map,
				// and cases 3 and 4 start ending text. A tap outside both boxes leaves the choice
				// open.
				switch (Game.choiceId) {
				case 1: {
					if (MainGame.pointInCellCheck(this.choiceHitBoxes[1], Game.cursorPoint, true)) {
						this.showEffect("qimazhandou3", 17, 13, 3);
						Game.choiceOpen = false;
					} else if (MainGame.pointInCellCheck(this.choiceHitBoxes[2], Game.cursorPoint,
							true)) {
						this.showEffect("qimazhandou1", 17, 13, 3);
						Game.choiceOpen = false;
					}
					break;
				}
				case 2: {
					if (MainGame.pointInCellCheck(this.choiceHitBoxes[1], Game.cursorPoint, true)) {
						this.showEffect("qimazhandou2", 5, 13, 3);
						Game.choiceOpen = false;
					} else if (MainGame.pointInCellCheck(this.choiceHitBoxes[2], Game.cursorPoint,
							true)) {
						this.showEffect("chengneizhandou15", 7, 37, 1);
						Game.choiceOpen = false;
					}
					break;
				}
				case 3: {
					if (MainGame.pointInCellCheck(this.choiceHitBoxes[1], Game.cursorPoint, true)) {
						Game.dialogText = "曹操在吕布一时大意下逃跑|虽吕布最终一统天下|但貂蝉从此下落不明。";
						// windowIndex 10 makes the ending text switch to a new VictoryScreen once
						// it closes or is skipped.
						Game.windowIndex = 10;
						this.dialogActive = true;
						this.dialogLines = GameUtil.splitString(Game.dialogText, "|");
						Game.choiceOpen = false;
					} else if (MainGame.pointInCellCheck(this.choiceHitBoxes[2], Game.cursorPoint,
							true)) {
						Game.dialogText = "斩杀曹操后得到手下回报|在长安城内找到了被困的貂蝉|只因原来曹操还是贪恋美色|不忍将貂蝉杀了。|吕布和貂蝉受世人朝拜";
						Game.windowIndex = 10;
						this.dialogActive = true;
						this.dialogLines = GameUtil.splitString(Game.dialogText, "|");
						Game.choiceOpen = false;
					}
					break;
				}
				case 4: {
					if (MainGame.pointInCellCheck(this.choiceHitBoxes[1], Game.cursorPoint, true)) {
						Game.dialogText = "吕布自刎下邳将军府中|而貂蝉从此下落不明。";
						Game.windowIndex = 10;
						this.dialogActive = true;
						this.dialogLines = GameUtil.splitString(Game.dialogText, "|");
						Game.choiceOpen = false;
					} else if (MainGame.pointInCellCheck(this.choiceHitBoxes[2], Game.cursorPoint,
							true)) {
						Game.dialogText = "吕布最后跟貂蝉隐居山林";
						Game.windowIndex = 10;
						this.dialogActive = true;
						this.dialogLines = GameUtil.splitString(Game.dialogText, "|");
						Game.choiceOpen = false;
					}
					break;
				}
				}
				Game.resetCursor();
				return;
			} else if (Game.optionsOpen) {
				Variable choice = SceneHelper.getEntry(DialogKeys.keys[2]);
				if (Game.isUpKey()) {
					// Adding the option count keeps the sum from going negative before the modulo:
					// with 3 options, up from 0 gives (0 + 3 - 1) % 3 = 2, and down from 2 gives
					// (2 + 3 + 1) % 3 = 0.
					choice.setValue((choice.getValue() + Game.optionTexts.length - 1)
							% Game.optionTexts.length);
				} else if (Game.isDownKey()) {
					choice.setValue((choice.getValue() + Game.optionTexts.length + 1)
							% Game.optionTexts.length);
				} else if (Game.isSelectKey()) {
					Game.optionsOpen = false;
				}
				// Setting lastKey to 0 consumes the key so it is not read again on the next tick.
				Game.lastKey = 0;
				Game.resetCursor();
				return;
			}
			// Scripted events wait while a persistent popup is showing.
			if (!Game.popupShown || !Game.currentPopup.persistent) {
				// Scripts run only when no overlay branch above has returned and no transition is
				// active.
				this.eventQueue.runScripts();
			}
		}
		this.processInput();
	}

	/**
	 * Runs one repaintScreen for every 10 points of loading still to go, with a 1 ms sleep each. It
	 * does not change loadingProgress itself.
	 */
	public final void flushFrames() {
		// Example: progress 40 and target 100 give six repaints.
		for (int i = loadingProgress; i < loadingTarget; i += 10) {
			mapState.gameContext.repaintScreen();
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {
				ErrorLog.report(e);
			}
		}
	}

	public final void reloadMusic() {
		// Picks the track for the current state. Any existing player is stopped and closed, and a
		// new one is made for the scene and started if forScene returns one.
		String musicName = MusicPlayer.trackNameFor(this, this.gameState);
		if (this.musicPlayer != null) {
			this.musicPlayer.stop();
			this.musicPlayer.close();
			this.musicPlayer = null;
		}
		if (this.musicPlayer == null || !musicName.equals(MusicPlayer.currentTrack)) {
			this.musicPlayer = MusicPlayer.forScene(this, this.gameState);
			if (this.musicPlayer != null) {
				this.musicPlayer.start();
				System.out.println("play");
			}
		}
	}

	public final void pauseMusic() {
		if (this.musicPlayer != null) {
			this.musicPlayer.stop();
		}
	}

	public final void processInput() {
		// This compares with 100, not loadingTarget, so state updates wait until loading has fully
		// finished.
		if (loadingProgress >= 100) {
			// A persistent popup blocks the state's update; only a tap inside viewRect
			// dismisses it.
			if (Game.popupShown && Game.currentPopup.persistent) {
				if (MainGame.hitTestRect(Game.viewRect, Game.cursorPoint)) {
					MainGame.nextPopup();
				}
			} else {
				gameState.update();
			}
		}
	}

	public final void exit() {
		canvas.exit();
	}

	public final void repaintScreen() {
		canvas.repaint();
		// MIDP serviceRepaints blocks until pending repaints are done, so the frame has been
		// painted when this returns.
		canvas.serviceRepaints();
	}

	/** 计费成功后按购买项目发放奖励 */
	public final synchronized void onPurchaseSuccess() {
		// Both billing answers come on the UI thread; synchronized (as destroy and drawScene) keeps
		// them from switching screens in the middle of the frame thread's tick or paint.
		// Input returns to the game before any reward is applied. Every case adds purchasePoints
		// and calls saveRecord; saveGame runs only where the current map allows saving.
		useNativeInput = false;
		// pendingFeeIndex picks the reward. Cases 2 to 6 add 2 to saveSlot, and case 1 adds 4.
		switch (BattleScene.pendingFeeIndex) {
		case 1:
			// Case 1 marks save data as present, saves and loads a map; the failure path clears
			// the flag and loads a different map.
			Game.hasSaveData = true;
			Game.saveSlot += 4;
			Game.saveGame();
			this.showEffect("qimazhandou3", 17, 13, 3);
			break;
		case 2:
			// Gold is capped: 9,980,000 + 50,000 = 10,030,000, which is clamped to 9,999,999.
			if ((Game.actionIndex += 50000) >= 9999999) {
				Game.actionIndex = 9999999;
			}
			Game.saveSlot += 2;
			if (battleState.isSpecialMap()) {
				SceneHelper.addMessage("当前地图无法存档,请及时保存游戏", true);
			} else {
				SceneHelper.addMessage("保存成功", true);
				SceneHelper.saveToSlot(this, 2);
			}
			Game.saveGame();
			SceneHelper.addMessage("获得5万金币", true);
			break;
		case 3:
			Game.hardMode = true;
			SceneHelper.addMessage("永久觉醒!", true);
			if (battleState.isSpecialMap()) {
				SceneHelper.addMessage("当前地图无法存档,请及时保存游戏", true);
			} else {
				SceneHelper.addMessage("保存成功", true);
				SceneHelper.saveToSlot(this, 2);
			}
			Game.saveSlot += 2;
			Game.saveGame();
			break;
		case 4:
			// Level is capped at 99: 97 + 5 = 102 becomes 99. Stats are recomputed before the
			// refill, so the refill uses the new maximums.
			Game.playerStats.level += 5;
			if (Game.playerStats.level >= 99) {
				Game.playerStats.level = 99;
			}
			Game.playerStats.updateStats();
			Game.playerStats.refill();
			Game.saveSlot += 2;
			Game.saveGame();
			if (battleState.isSpecialMap()) {
				SceneHelper.addMessage("当前地图无法存档,请及时保存游戏", true);
			} else {
				SceneHelper.addMessage("保存成功", true);
				SceneHelper.saveToSlot(this, 2);
			}
			SceneHelper.addMessage("连升五级!", true);
			break;
		case 5:
			// Revive clears death, refills HP and MP to their maximums, and returns to the map
			// state without reloading it.
			Game.revived = true;
			Game.playerStats.dead = false;
			Game.playerStats.setAction((byte) 16);
			Game.playerStats.health[0] = Game.playerStats.getMaxHp();
			Game.playerStats.mp[0] = Game.playerStats.getMaxMp();
			BattleScene.deathState = 0;
			Game.saveSlot += 2;
			if (battleState.isSpecialMap()) {
				SceneHelper.addMessage("当前地图无法存档,请及时保存游戏", true);
			} else {
				SceneHelper.addMessage("保存成功", true);
				SceneHelper.saveToSlot(this, 2);
			}
			Game.saveGame();
			SceneHelper.addMessage("原地复活", true);
			this.setGameState(mapState, -1, false, false, false);
			break;
		case 6:
			// Hides the actor whose id is pageLimit, then swaps equipment slot 0 to menuCursor.
			// Any item that was equipped is taken off and its count at itemCounts[id + 6] goes up
			// by one before the new item is applied.
			mapState.mapManager.actors.findById(Game.pageLimit).visible = false;
			Hero.changeEquipment(0, KeyFlags.equipSlots[0], Game.menuCursor);
			if (KeyFlags.equipSlots[0] != -1) {
				MenuScene.removeEquipment(KeyFlags.equipSlots[0]);
				KeyFlags.itemCounts[KeyFlags.equipSlots[0] + 6]++;
			}
			KeyFlags.equipSlots[0] = Game.menuCursor;
			MenuScene.applyEquipment(KeyFlags.equipSlots[0]);
			// Equipment ids from 40 up map to slotPositions[id - 40]. A value of -101 there is
			// replaced by 300.
			if (KeyFlags.equipSlots[0] >= 40 && Game.slotPositions[KeyFlags.equipSlots[0] - 40] == -101) {
				Game.slotPositions[KeyFlags.equipSlots[0] - 40] = 300;
				SceneHelper.addMessage("装备特殊武器成功,攻击力大幅度增强。", true);
			}
			// pageLimit 40 to 43 sets trophyFlags[pageLimit - 40].
			if (Game.pageLimit == 40) {
				Game.trophyFlags[0] = true;
			} else if (Game.pageLimit == 41) {
				Game.trophyFlags[1] = true;
			} else if (Game.pageLimit == 42) {
				Game.trophyFlags[2] = true;
			} else if (Game.pageLimit == 43) {
				Game.trophyFlags[3] = true;
			}
			Game.saveSlot += 2;
			if (battleState.isSpecialMap()) {
				SceneHelper.addMessage("当前地图无法存档,请及时保存游戏", true);
			} else {
				SceneHelper.addMessage("保存成功", true);
				SceneHelper.saveToSlot(this, 2);
			}
			Game.saveGame();
			SceneHelper.addMessage("已获得神兵", true);
			this.setGameState(mapState, -1, false, false, false);
			break;
		default:
			break;
		}
	}

	/** 计费取消或失败后的处理 */
	public final synchronized void onPurchaseFailed() {
		// Input always comes back from the native layer. Cases 2, 3 and 4 need nothing else on
		// failure.
		useNativeInput = false;
		switch (BattleScene.pendingFeeIndex) {
		case 1:
			Game.hasSaveData = false;
			this.showEffect("qimazhandou1", 17, 13, 3);
			break;
		case 5:
			// A failed revive clears the death state and returns to the cover screen. That unloads
			// the map and, through setGameState, resets inventory, player state and map progress.
			BattleScene.deathState = 0;
			this.setGameState(coverState, -1, true, true, true);
			break;
		case 6:
			// A failed weapon purchase goes back to the map state without reloading it, but the
			// music is reloaded.
			this.setGameState(mapState, -1, false, false, true);
			break;
		default:
			break;
		}
	}
}
