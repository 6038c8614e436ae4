/*
 * Base for drawable items with a pixel position and a label; subclasses supply drawing and
 * disposal.
 */
package app.sprite3;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
   public String label;
   public int x;
   public int y;

   public Sprite(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public abstract void draw(Graphics g);

   public abstract void dispose();
}
