/*
 * Base for drawable objects: pixel position plus previous position, size, extra size, visibility
 * and an id. New entities start visible with spriteId -1. setPosition sets the current and
 * previous positions to the same point. Subclasses supply render and dispose, and isInView returns
 * true unless it is overridden.
 */
package app.sprite2;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {

    public int x;
    public int y;
    public int prevX, prevY;

    public boolean visible;

    public int width, height;

    public int extraWidth;
    public int extraHeight;

    public int spriteId;

    public Entity() {
        visible = true;
        spriteId = -1;
    }

    public abstract void render(Graphics g, int cameraX, int cameraY);

    public abstract void dispose();

    public boolean isInView(int rectX, int rectY, int rectW, int rectH) {
        return true;
    }

    public int getCenterX() {
        return x;
    }

    public int getBottom() {
        return y + height;
    }

    public void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
        prevX = nx;
        prevY = ny;
    }
}
