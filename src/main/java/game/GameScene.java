/*
 * A saveable scene that can load and unload, update each frame, render itself and react to pointer
 * release.
 */
package game;

import game.save.Saveable;

import javax.microedition.lcdui.Graphics;

public interface GameScene extends Saveable {
    void unload();

    void pointerReleased();

    void render(Graphics graphics);

    void load();

    void update();
}
