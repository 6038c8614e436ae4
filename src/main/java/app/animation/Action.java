/*
 * Holds one action as a list of sheet frames, each shown for a weighted span of scaled ticks. load
 * fills it from the sheet stream once the sheet's frames exist, and pickFrame selects a frame by
 * cumulative weight.
 */
package app.animation;

import game.GameSettings;
import app.util.ErrorLog;

import java.io.DataInputStream;

public final class Action {
   public int id;
   public Frame[] frames;
   public short[] weights;

   public final Frame pickFrame(int tick) {
      Frame picked = null;
      tick *= GameSettings.timeStep;
      int total = 0;

      int index;
      for(index = 0; index < this.frames.length; ++index) {
         total += this.weights[index];
      }

      // Ticks past the full cycle wrap around, so the weights must sum above zero. Example with
      // weights {2,3} and timeStep 1: tick 6 wraps to 1, and the first running sum, 2, exceeds it,
      // so frame 0 is picked.
      if(tick >= total) {
         tick %= total;
      }

      total = 0;

      for(index = 0; index < this.frames.length; ++index) {
         total += this.weights[index];
         if(total > tick) {
            picked = this.frames[index];
            break;
         }
      }

      return picked;
   }

   public final void load(int id, DataInputStream stream, SpriteSheet sheet) {
      try {
         this.id = id;
         stream.readByte();
         short count = stream.readShort();
         this.frames = new Frame[count];
         this.weights = new short[count];

         for(int i = 0; i < count; ++i) {
            int frameIndex = stream.readShort();
            this.frames[i] = sheet.frames[frameIndex];
            this.weights[i] = stream.readShort();
         }
      } catch (Exception e) {
         ErrorLog.report(e);
      }

   }
}
