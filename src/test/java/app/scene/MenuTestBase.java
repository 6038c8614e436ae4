/*
 * Gives every map, menu, shop, billing and save test the same start and the same way to act on the
 * game. Each test gets a fresh GameDriver in launch, and end stops it and sets GameInterface
 * unpaid again. Helpers read state from static MainGame.instance and Game fields, not from the
 * driver. Each step that changes the screen pairs a driver tap with a waitFor on a condition or a
 * fixed waitMs. So calls follow a player's order: newGame first, then hud, tap, tip or the fee
 * helpers.
 */
package app.scene;

import static org.junit.Assert.assertTrue;

import app.battle.BattleScene;
import cn.cmgame.billing.api.GameInterface;
import game.Game;
import game.MainGame;
import host.GameDriver;
import host.PortRunner;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start every map, menu, shop, billing and save test shares: launch, new game, HUD taps, tips. */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = GameDriver.SCREEN)
public abstract class MenuTestBase {
    protected GameDriver d;

    @Before
    public void launch() {
        d = new GameDriver();
    }

    @After
    public void end() {
        d.stop();
        // The paid flag is reset here, after stop, so the next test starts unpaid even if this one
        // called setPaidForTest(true).
        GameInterface.setPaidForTest(false);
    }

    protected static BattleScene map() {
        return MainGame.instance.mapState;
    }

    /**
     * The menu scene is the object in the field battleState; hud waits for gameState to become
     * this object.
     */
    protected static MenuScene menu() {
        return MainGame.instance.battleState;
    }

    /**
     * All three parts must hold, so a waitFor on this does not pass while the map is still
     * loading; onMap("map01") compares against "map01.map".
     */
    protected static boolean onMap(String name) {
        return MainGame.instance.gameState == map() && (name + ".map").equals(map().mapManager.mapName)
                && MainGame.loadingProgress >= 100;
    }

    /** Logos, sound off, cover, new game: waits for map01. */
    protected void newGame() {
        // Lets the logos pass before the sound prompt takes taps.
        d.waitMs(4500);
        // (600,340) is the point CoverJobsTest names SOUND_OFF, so the session runs without music.
        d.tap(600, 340);
        d.waitMs(800);
        d.tap(320, 200);
        d.waitMs(500);
        // On the cover, a tap on an entry that isn't highlighted only highlights it, so new game
        // is tapped twice to be sure it runs.
        d.tap(320, 79);
        d.tap(320, 79);
        // Also waits for Game.scriptsIdle, so the map's opening scripts are done before a test
        // taps the HUD.
        assertTrue("map01 shown", d.waitFor(() -> onMap("map01") && Game.scriptsIdle, 8000));
        d.waitMs(500);
    }

    /** A HUD button on the map (菜单 604,20; 商城 536,20; 系统 468,20; 存档 400,20), then the menu's first load. */
    protected void hud(int x, int y) {
        d.tap(x, y);
        assertTrue("menu open", d.waitFor(() -> MainGame.instance.gameState == menu(), 3000));
        // Gives the menu's first load time before taps reach it.
        d.waitMs(300);
    }

    /** Taps a point and lets two frames pass. */
    protected void tap(int x, int y) {
        d.tap(x, y);
        d.waitMs(100);
    }

    /** Waits for the next persistent tip, answers its text and dismisses it with a tap. */
    protected String tip() {
        // Needs the popup shown, set and with lines, because the join below reads lines at once.
        assertTrue("a tip shows", d.waitFor(() -> Game.popupShown && Game.currentPopup != null
                && Game.currentPopup.lines != null, 3000));
        // Lines are joined with no separator, so callers compare the whole text, or use startsWith
        // where it is long or varies.
        String text = String.join("", Game.currentPopup.lines);
        d.tap(320, 350);
        // This wait has no assert: a tip that stays up does not fail here, only in the caller's
        // next wait.
        d.waitFor(() -> !Game.popupShown, 2000);
        d.waitMs(100);
        return text;
    }

    /** The billing screen is up (BattleScene.sendFee) with this point. */
    protected void assertBilling(int point) {
        // useNativeInput is the flag the billing screen raises; also requiring pendingFeeIndex ==
        // point makes a screen for another point fail.
        assertTrue("billing screen " + point, d.waitFor(() -> MainGame.useNativeInput
                && BattleScene.pendingFeeIndex == point, 3000));
    }

    /** Fee screen buttons: 取消 (195,280), 确定 (445,280). */
    protected void feeCancel() {
        d.tap(195, 280);
        // Waits for the billing flag to drop, so the next step sees the result of the cancel.
        d.waitFor(() -> !MainGame.useNativeInput, 2000);
        d.waitMs(200);
    }

    /**
     * Same as feeCancel on the confirm button; whether the point pays depends on GameInterface's
     * paid flag.
     */
    protected void feeConfirm() {
        d.tap(445, 280);
        d.waitFor(() -> !MainGame.useNativeInput, 2000);
        d.waitMs(200);
    }

    /**
     * Reads a private MenuScene field by name through reflection, so o must be a MenuScene. An
     * unknown name becomes an AssertionError, so the test fails without a checked exception. The
     * caller picks T, as in MenuTestBase.<Boolean>field(menu(), "confirmOpen").
     */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) {
        try {
            Field f = MenuScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
