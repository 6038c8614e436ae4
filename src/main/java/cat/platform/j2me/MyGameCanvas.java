package cat.platform.j2me;

import game.GameHost;
import game.GameListener;
import game.GameSettings;
import game.Game;
import game.MainGame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MyGameCanvas extends Canvas implements GameHost, Runnable {

    public static boolean exitApp = false;
    public static boolean pause   = false;
    public        GameListener engine;
    public static long averageFps = 0, currentFps = 0, cycles = 0;

    public MyGameCanvas() {
        this.setFullScreenMode(true);
    }

    public MyGameCanvas(GameListener eng) {
        this.setFullScreenMode(true);
        setEngine(eng);
    }

    public void exit() {
        exitApp = true;
    }

    /**
     * Unless the billing overlay is up (useNativeInput), hiding stops the engine and shows the
     * pause screen. The next key or pointer event then only calls engine.resume() and clears the
     * flag; it is not forwarded.
     */
    protected void hideNotify() {
        if (MainGame.useNativeInput) return;
        super.hideNotify();
        engine.stop();
        pause = true;
        Game.resetCursor();
    }

    public void keyPressed(int keyCode) {
        if (pause) { engine.resume(); pause = false; }
        else engine.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (pause) { engine.resume(); pause = false; }
        else engine.keyReleased(keyCode);
    }

    public void paint(Graphics g) {
        if (pause) {
            g.setColor(0x0);
            g.fillRect(0, 0, Game.designWidth, Game.designHeight);
            g.setColor(0xffffff);
            g.drawString("点击屏幕继续",
                Game.designWidth >> 1, Game.designHeight >> 1,
                Graphics.HCENTER | Graphics.BASELINE);
        } else {
            g.setClip(0, 0, Game.displayWidth, Game.displayHeight);
            engine.paint(g);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (pause) { pause = false; engine.resume(); }
        else engine.pointerDragged(x, y);
    }

    protected void pointerPressed(int x, int y) {
        if (pause) { engine.resume(); pause = false; }
        else engine.pointerPressed2(x, y);
    }

    protected void pointerReleased(int x, int y) {
        if (pause) { pause = false; engine.resume(); }
        else engine.pointerReleased(x, y);
    }

    public void run() {
        // The minus one keeps both divisors at least 1 ms, so a sub-millisecond frame cannot
        // divide by zero.
        long startTime = System.currentTimeMillis() - 1;

        while (!exitApp) {
            // Adding 1000 per frame makes averageFps the average frames per second since start: 300
            // frames over 10,000 ms gives 300000 / 10001 = 29.
            cycles += 1000;
            long frameStart = System.currentTimeMillis() - 1;
            engine.tick();
            repaint();
            serviceRepaints();
            long frameTime = System.currentTimeMillis() - frameStart;

            // Sleep only for the rest of the frame budget, and just yield after an overrun. currentFps
            // includes this sleep.
            if (frameTime >= GameSettings.frameDelayMs) {
                Thread.yield();
            } else {
                try { Thread.sleep(GameSettings.frameDelayMs - frameTime); }
                catch (InterruptedException e) {}
            }

            averageFps = cycles / (System.currentTimeMillis() - startTime);
            currentFps = 1000L  / (System.currentTimeMillis() - frameStart);
        }
        MainLet.quitApp();
    }

    public void setEngine(GameListener engine) { this.engine = engine; }

    protected void showNotify() { super.showNotify(); }
}
