/*
 * Plays the cover's entries, the exit dialog and pausing from a real launch through GameDriver.
 * After each tap it checks GameMenuScreen's static screenState, subState and menuState, plus Game
 * flags. toSoundPrompt creates the driver and waits for screenState 2. toCover answers the prompt
 * and ends the title loop. saveInSlot0AndReturnToCover builds on toCover, so tests that need a
 * save in slot 0 start from it. end stops the driver only if the test made one.
 */
package game.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import app.KeyFlags;
import cat.platform.j2me.MyGameCanvas;
import game.Game;
import game.MainGame;
import game.audio.MusicPlayer;
import host.GameDriver;
import host.PortRunner;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of the cover screen, exit and pause (jobs J1-J10), each played from the real start:
 * the activity launched as Android does, taps delivered to its view. Screen coordinates are the
 * boxes of the shipped placeholder art (/work/coord/DATA.md, appendix A).
 */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = GameDriver.SCREEN)
public class CoverJobsTest {
    private static final int[] SOUND_ON = { 40, 320 };   // Z0, "开启"
    private static final int[] SOUND_OFF = { 600, 340 }; // Z1, "关闭"
    /**
     * The cover entries sit in one column at x 320, 46 apart from y 79 to 309. A tap on an entry
     * that isn't highlighted only highlights it, which is why most tests tap an entry twice.
     */
    private static final int[] NEW_GAME = { 320, 79 };
    private static final int[] CONTINUE = { 320, 125 };
    private static final int[] SOUND = { 320, 171 };
    private static final int[] HELP = { 320, 217 };
    private static final int[] ABOUT = { 320, 263 };
    private static final int[] EXIT = { 320, 309 };
    /**
     * The two slot rows of the continue and save lists, 66 apart.
     */
    private static final int[] SLOT_0 = { 320, 97 };
    private static final int[] SLOT_1 = { 320, 163 };
    /**
     * BACK is the same point as SOUND_OFF.
     */
    private static final int[] BACK = { 600, 340 };      // Z1
    private static final int[] CONFIRM = { 425, 230 };   // UI_09 frame 0 box 2
    private static final int[] CANCEL = { 215, 230 };    // UI_09 frame 0 box 1

    private GameDriver driver;

    @After
    public void end() {
        if (driver != null) {
            driver.stop();
        }
    }

    private MainGame game() {
        return MainGame.instance;
    }

    private void tap(int[] p) {
        driver.tap(p[0], p[1]);
    }

    /**
     * Every wait here allows 10 s and fails with the given label.
     */
    private void await(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what, driver.waitFor(condition, 10000));
    }

    /** Launches the game and waits through the logos for the sound prompt. */
    private void toSoundPrompt() {
        driver = new GameDriver();
        await("sound prompt", () -> GameMenuScreen.screenState == 2);
        driver.waitMs(200);
    }

    /** Answers the sound prompt, waits for the title loop and ends it with a tap beside the entries. */
    private void toCover(int[] answer) {
        toSoundPrompt();
        tap(answer);
        GameMenuScreen cover = game().coverState;
        // The loop is over only when screenState is 3 and menuReady is set. The tap at (100,200)
        // falls beside the entries, so it ends the loop without choosing one. Waiting for
        // animating to clear lets the entries take taps.
        await("title loop", () -> GameMenuScreen.screenState == 3 && cover.menuReady);
        driver.tap(100, 200);
        await("menu", () -> !cover.animating);
    }

    /**
     * Like MenuTestBase.onMap, but also needs mapManager to be non-null before its name is read.
     */
    private boolean onMap(String name) {
        return game().gameState == game().mapState && game().mapState.mapManager != null
                && (name + ".map").equals(game().mapState.mapManager.mapName)
                && MainGame.loadingProgress >= 100;
    }

    /**
     * Reads MusicPlayer's private player field by reflection. It is false with no MusicPlayer or
     * no player, and true only in state STARTED, so a paused or stopped player counts as silent.
     */
    private static boolean musicPlaying() throws Exception {
        MusicPlayer music = MainGame.instance.musicPlayer;
        if (music == null) {
            return false;
        }
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        Player player = (Player) f.get(music);
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Plays a new game, saves it in slot 0 through the in-game menu (存档, slot 0, then a tap
     * closes "存档成功"), and goes back to the cover through 系统 / 返回主菜单 / 确定.
     */
    private void saveInSlot0AndReturnToCover() {
        toCover(SOUND_OFF);
        tap(NEW_GAME);
        await("new game on map01", () -> onMap("map01"));
        driver.waitMs(2000); // the map's opening squares take taps only once they are gone
        // The HUD save button at (400,20) opens the slot list.
        driver.tap(400, 20);
        driver.waitMs(800);
        tap(SLOT_0);
        await("slot 0 saved", () -> Game.slotLoaded[0]);
        driver.tap(320, 330);
        tap(BACK);
        await("back on the map", () -> game().gameState == game().mapState);
        // The system page (468,20), then (320,255) and CONFIRM take the game back to the cover.
        driver.tap(468, 20);
        driver.waitMs(300);
        driver.tap(320, 255);
        driver.tap(320, 255);
        driver.waitMs(300);
        tap(CONFIRM);
        GameMenuScreen cover = game().coverState;
        // Same end as toCover: wait for menuReady, tap beside the entries, wait for the animation.
        await("cover again", () -> game().gameState == cover && cover.menuReady);
        driver.tap(100, 200);
        await("menu", () -> !cover.animating);
    }

    @Test
    public void startShowsLogosThenSoundPromptThenCover() throws Exception {
        driver = new GameDriver();
        // Order is checked by pixel (5,5): white during the logo (screenState 0), then black once
        // the sound prompt (screenState 2) shows.
        await("logo on white", () -> GameMenuScreen.screenState == 0 && driver.pixel(5, 5) == Color.WHITE);
        await("sound prompt", () -> GameMenuScreen.screenState == 2);
        driver.waitMs(200);
        assertEquals(Color.BLACK, driver.pixel(5, 5));
        // Game.loadSettings ran at start: the slots are read and the new game's map is known.
        assertEquals("无记录", Game.slotNames[0]);
        assertEquals("initX from setting.ini", 4, Game.initX);

        // Sound on takes effect on the tap itself: screenState 3, subState 0 and music playing,
        // with no wait.
        tap(SOUND_ON);
        assertEquals(3, GameMenuScreen.screenState);
        assertEquals(0, GameMenuScreen.subState);
        assertTrue(Game.musicEnabled);
        assertTrue(musicPlaying());
        GameMenuScreen cover = game().coverState;
        await("title loop", () -> cover.menuReady);
        driver.tap(100, 200);
        await("menu", () -> !cover.animating);
        driver.shot("cover_menu");
    }

    @Test
    public void soundOffAtThePromptStopsTheMusic() throws Exception {
        toSoundPrompt();
        // Music plays before the prompt is answered, so sound off has to stop it.
        assertTrue("music plays from the launch", musicPlaying());
        tap(SOUND_OFF);
        assertEquals(3, GameMenuScreen.screenState);
        assertFalse(Game.musicEnabled);
        assertFalse(musicPlaying());
    }

    @Test
    public void newGameWithoutSaveStartsTheFirstMap() {
        toCover(SOUND_OFF);
        tap(NEW_GAME);
        await("map01", () -> onMap("map01"));
        // With no save, new game goes straight to the map without the overwrite question.
        assertFalse(game().coverState.confirmPending);
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        saveInSlot0AndReturnToCover();
        GameMenuScreen cover = game().coverState;
        tap(NEW_GAME); // highlights: entry 1 was preselected for the save
        tap(NEW_GAME);
        assertTrue("overwrite question", cover.confirmPending);
        // Cancel closes the question and stays on the cover. Confirm then starts map01.
        tap(CANCEL);
        assertFalse(cover.confirmPending);
        assertTrue(game().gameState == cover);

        tap(NEW_GAME);
        assertTrue(cover.confirmPending);
        tap(CONFIRM);
        await("map01", () -> onMap("map01"));
        assertFalse(Game.slotLoaded[2]);
    }

    @Test
    public void continueLoadsTheSavedSlot() {
        saveInSlot0AndReturnToCover();
        // Because entry 1 is already highlighted after the save, one tap on CONTINUE opens the
        // slot list (subState 1).
        assertEquals("entry 1 preselected", 1, GameMenuScreen.menuState[2]);
        assertEquals("1级", Game.slotInfo[0]);
        tap(CONTINUE);
        assertEquals(1, GameMenuScreen.subState);
        tap(SLOT_0);
        await("slot 0 loaded on map01", () -> onMap("map01"));
    }

    @Test
    public void continueOnAnEmptySlotSaysSo() {
        toCover(SOUND_OFF);
        // Entry 0 is highlighted, so CONTINUE and then the empty slot 1 each take two taps. The
        // 无记录 popup shows and the cover goes back to subState 0.
        tap(CONTINUE);
        tap(CONTINUE);
        assertEquals(1, GameMenuScreen.subState);
        tap(SLOT_1);
        tap(SLOT_1);
        await("no-record popup", () -> Game.currentPopup != null && "无记录".equals(Game.currentPopup.lines[0]));
        assertEquals(0, GameMenuScreen.subState);
        assertTrue(game().gameState == game().coverState);
    }

    @Test
    public void soundScreenTurnsMusicOffAndOn() throws Exception {
        toCover(SOUND_ON);
        // subState 5 is the sound screen: off at (320,195), on at (180,195), back at (460,195).
        // Each leaves it, and after that SOUND stays highlighted, so one tap reopens it.
        tap(SOUND);
        tap(SOUND);
        assertEquals(5, GameMenuScreen.subState);
        driver.tap(320, 195); // 关闭
        assertEquals(0, GameMenuScreen.subState);
        assertFalse(Game.musicEnabled);
        assertFalse(musicPlaying());

        tap(SOUND);
        driver.tap(180, 195); // 开启
        assertTrue(Game.musicEnabled);
        assertTrue(musicPlaying());
        tap(SOUND);
        // Back leaves the sound screen without changing musicEnabled.
        driver.tap(460, 195); // 返回
        assertEquals(0, GameMenuScreen.subState);
        assertTrue(Game.musicEnabled);
    }

    @Test
    public void helpAndAboutShowTheirTextAndGoBack() {
        toCover(SOUND_OFF);
        // Help is subState 6 and about is 7; BACK returns both to 0.
        tap(HELP);
        tap(HELP);
        assertEquals(6, GameMenuScreen.subState);
        tap(BACK);
        assertEquals(0, GameMenuScreen.subState);
        tap(ABOUT);
        tap(ABOUT);
        assertEquals(7, GameMenuScreen.subState);
        tap(BACK);
        assertEquals(0, GameMenuScreen.subState);
    }

    @Test
    public void exitEntryShowsTheExitDialogAndCancelStays() {
        toCover(SOUND_OFF);
        tap(EXIT);
        tap(EXIT);
        await("exit dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button closes the dialog without pausing and keeps the cover.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.waitMs(200);
        assertFalse(dialog.isShowing());
        assertFalse(MyGameCanvas.pause);
        assertTrue(game().gameState == game().coverState);
    }

    @Test
    public void backPausesAndShowsTheSameExitDialog() {
        toCover(SOUND_ON);
        // Back pauses at once and shows the same exit dialog. Cancel closes it but keeps the
        // pause, and only the tap at (320,180) ends it.
        driver.back();
        assertTrue(MyGameCanvas.pause);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.waitMs(200);
        assertTrue("cancel leaves the pause screen", MyGameCanvas.pause);
        driver.tap(320, 180);
        assertFalse(MyGameCanvas.pause);
    }

    @Test
    public void hiddenGamePausesAndTheNextTapOnlyResumes() throws Exception {
        toCover(SOUND_ON);
        // Pausing the activity sets the pause, stops music and turns pixel (5,5) black. Resuming
        // the activity alone keeps the pause until a tap.
        driver.controller.pause();
        driver.waitMs(300);
        assertTrue(MyGameCanvas.pause);
        assertFalse(musicPlaying());
        assertEquals(Color.BLACK, driver.pixel(5, 5));
        driver.controller.resume();
        driver.waitMs(300);
        assertTrue("still paused after onResume", MyGameCanvas.pause);

        // That tap only resumes: music restarts, but CONTINUE is neither highlighted (menuState[2]
        // stays 0) nor run.
        tap(CONTINUE);
        assertFalse(MyGameCanvas.pause);
        assertTrue(musicPlaying());
        assertEquals("the resuming tap is swallowed", 0, GameMenuScreen.menuState[2]);
        assertEquals(0, GameMenuScreen.subState);
    }

    @Test
    public void aHeldTapActsOnceAndKeepsTheInventory() {
        toCover(SOUND_OFF);
        // Known inventory values are set before a 500 ms hold on CONTINUE. The press must act
        // once, highlighting without opening, and leave these values as they are.
        KeyFlags.itemCounts[3] = 5;
        KeyFlags.equipSlots[0] = 7;
        driver.hold(CONTINUE[0], CONTINUE[1], CONTINUE[0], CONTINUE[1], 500);
        assertEquals("highlighted", 1, GameMenuScreen.menuState[2]);
        assertEquals("not run by the same press", 0, GameMenuScreen.subState);
        assertEquals(5, KeyFlags.itemCounts[3]);
        assertEquals(7, KeyFlags.equipSlots[0]);
    }
}
