/*
 * Callbacks a game uses to ask its host to exit and redraw the screen.
 */
package game;

public interface GameHost {
    void exit();

    void repaint();

    void serviceRepaints();
}
