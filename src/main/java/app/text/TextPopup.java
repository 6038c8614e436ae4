/*
 * Builds text boxes wrapped to three quarters of the design width, for example 180 pixels when the
 * design width is 240.
 */
package app.text;

import game.Game;

public final class TextPopup extends TextBase {
   public TextPopup(String text) {
      // This form lifts the timeout but leaves persistent at its default of true.
      this.makePersistent();
      this.setText(text, (Game.designWidth >> 2) * 3);
   }

   public TextPopup(String text, boolean persistent) {
      this.persistent = persistent;
      if(persistent) {
         this.makePersistent();
      }

      this.setText(text, (Game.designWidth >> 2) * 3);
   }
}
