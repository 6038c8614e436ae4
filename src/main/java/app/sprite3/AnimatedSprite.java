/*
 * Draws an animation at a fixed position for a given column and row until the animation finishes.
 * It then disposes of itself and leaves Game.activeSprites.
 */
package app.sprite3;

import app.animation.Animation;
import game.Game;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {
   public Animation animation;
   public int column;
   public int row;

   public AnimatedSprite(Animation animation, int x, int y, int column, int row) {
      super(x, y);
      this.animation = animation;
      this.column = column;
      this.row = row;
      animation.play(column, row);
   }

   @Override
   public final void dispose() {
      // After this, animation is null, so draw must not be called again on this sprite.
      this.animation.release();
      this.animation = null;
   }

   @Override
   public final void draw(Graphics g) {
      this.animation.play(this.column, this.row);
      if(!this.animation.isFinished()) {
         this.animation.paint(g, this.x, this.y);
      } else {
         // A finished sprite disposes itself and removes itself from Game.activeSprites.
         this.dispose();
         Game.activeSprites.removeElement(this);
      }
   }
}
