package game;

import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a host forwards to the game: lifecycle, key and pointer input, painting.
 */
public interface GameListener {
    void destroy();

    void resume();

    void setCanvas(GameHost gameHost);

    void keyPressed(int i);

    void keyReleased(int i);

    void pointerPressed2(int i, int i2);

    void pointerReleased(int i, int i2);

    void paint(Graphics graphics);

    void start();

    void pointerDragged(int i, int i2);

    void stop();
}
