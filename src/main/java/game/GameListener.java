/*
 * Events a host forwards to the game: the frame tick, start, stop and resume, painting, key and
 * pointer input, and the host handle.
 */
package game;

import javax.microedition.lcdui.Graphics;

public interface GameListener {
    void tick();

    void resume();

    void setCanvas(GameHost gameHost);

    void keyPressed(int keyCode);

    void keyReleased(int keyCode);

    void pointerPressed2(int x, int y);

    void pointerReleased(int x, int y);

    void paint(Graphics graphics);

    void start();

    void pointerDragged(int x, int y);

    void stop();
}
