/*
 * Builds the canvas and game engine, links each to the other, starts the engine, then runs the
 * canvas loop on its own thread and shows it; the static instance gives other code the display and
 * a way to quit.
 */
package cat.platform.j2me;

import app.util.ErrorLog;
import game.GameHost;
import game.GameListener;
import game.MainGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Slim MIDlet that bootstraps MyGameCanvas.
 */
public final class MainLet extends MIDlet {

    /**
     * Set in the constructor and cleared by quitApp, so getDisplay and quitApp work only between
     * those two points.
     */
    public static MainLet instance;
    public MyGameCanvas canvas;
    public GameHost     platform;
    public Display      display;
    public GameListener engine;

    public MainLet() {
        try {
            instance = this;

            canvas   = new MyGameCanvas();
            platform = canvas;
            display  = Display.getDisplay(this);

            engine = new MainGame();
            canvas.setEngine(engine);
            engine.setCanvas(canvas);
            engine.start();

            // Started after linking because run calls engine.tick immediately.
            new Thread(canvas).start();
            display.setCurrent(canvas);

        } catch (Exception ex) {
            ErrorLog.report(ex);
        }
    }

    public static Display getDisplay() {
        return instance.display;
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    @Override protected final void destroyApp(boolean unconditional) {}
    @Override protected final void pauseApp() {}
    @Override protected final void startApp() {}
}
