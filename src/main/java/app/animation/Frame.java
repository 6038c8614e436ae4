/*
 * Describes one animation frame as sheet parts placed at offsets, each with a drawRegion transform
 * code, plus a set of boxes. load resolves part indices against the sheet's already loaded parts.
 * paint draws a prebuilt image if one is set and otherwise draws every part. paintMirrored
 * reflects each part around x and swaps its transform through MIRROR_MAP. In debug mode both
 * methods also outline the boxes and the computeBounds rectangle.
 */
package app.animation;

import game.GameSettings;
import app.util.ErrorLog;
import app.util.Rect2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
   public int id;
   public Part[] parts;
   public short[] offsetX;
   public short[] offsetY;
   public byte[] flags;
   public Box[] boxes;
   /**
    * Maps each MIDP transform code to its horizontally mirrored code, for example 0 (none) to 2
    * (mirror) and 5 (rotate 90) to 4 (mirror rotate 270); every flag must be 0 to 7.
    */
   private static final byte[] MIRROR_MAP = new byte[]{2, 3, 0, 1, 5, 4, 7, 6};
   public Image image;
   public int imageX;
   public int imageY;

   /**
    * Returns the union of the part rectangles relative to the frame origin. Example: a single
    * 10x20 part at (5,-3) with flag 5 gives minimum (5,-3) and maximum (25,7), so the result is
    * Rect2(5,-3,20,10).
    */
   public final Rect2 computeBounds() {
      int maxY = Integer.MIN_VALUE;
      int minY = Integer.MAX_VALUE;
      int minX = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;

      for(int i = 0; i < this.parts.length; ++i) {
         Part part = this.parts[i];
         byte flag = this.flags[i];
         minX = Math.min(this.offsetX[i], minX);
         minY = Math.min(this.offsetY[i], minY);
         // transforms 4..7 swap the part's width and height
         maxX = Math.max((flag<4?part.width:part.height) + this.offsetX[i], maxX);
         maxY = Math.max((flag<4?part.height:part.width) + this.offsetY[i], maxY);
      }

      return new Rect2(minX, minY, maxX - minX, maxY - minY);
   }

   protected final void load(int id, DataInputStream stream, SpriteSheet sheet) {
      try {
         this.id = id;
         short count = stream.readShort();
         this.offsetX = new short[count];
         this.offsetY = new short[count];
         this.flags = new byte[count];
         this.parts = new Part[count];

         for(int i = 0; i < count; ++i) {
            short partIndex = stream.readShort();
            Part part = sheet.parts[partIndex];
            this.offsetX[i] = stream.readShort();
            this.offsetY[i] = stream.readShort();
            this.flags[i] = stream.readByte();
            this.parts[i] = part;
         }

         // The box count is a signed byte, and each box is five shorts with colorIndex first.
         byte boxCount = stream.readByte();
         this.boxes = new Box[boxCount];

         for(int i = 0; i < boxCount; ++i) {
            Box box = new Box();
            box.colorIndex = stream.readShort();
            box.x = stream.readShort();
            box.y = stream.readShort();
            box.width = stream.readShort();
            box.height = stream.readShort();
            this.boxes[i] = box;
         }
      } catch (Exception e) {
         ErrorLog.report(e);
      }

   }

   public final void paint(Graphics g, int x, int y) {
      int i;
      if(this.image != null) {
         // Anchor 20 is TOP|LEFT. A set image replaces all part drawing.
         g.drawImage(this.image, this.imageX + x, this.imageY + y, 20);
      } else {
         for(i = 0; i < this.parts.length; ++i) {
            this.parts[i].paint(g, this.offsetX[i] + x, this.offsetY[i] + y, this.flags[i]);
         }
      }

      if(GameSettings.debugVerbose) {
         for(i = 0; i < this.boxes.length; ++i) {
            Box box = this.boxes[i];
            g.setColor(Box.colors[box.colorIndex]);
            g.drawRect(box.x + x, box.y + y, box.width, box.height);
         }

         Rect2 bounds = this.computeBounds();
         // White, for the bounds outline.
         g.setColor(16777215);
         g.drawRect(bounds.x + x, bounds.y + y, bounds.width, bounds.height);
      }

   }

   /**
    * Copies boxes from index from through index to, inclusive; for example (1,2) returns boxes[1]
    * and boxes[2].
    */
   public final Box[] getBoxes(int from, int to) {
      Box[] result = new Box[to - from + 1];

      for(int i = from; i < result.length + from; ++i) {
         result[i - from] = this.boxes[i];
      }

      return result;
   }

   /**
    * Unlike paint, this always draws the parts and ignores image; x is the mirror axis.
    */
   public final void paintMirrored(Graphics g, int x, int y) {
      int i;
      for(i = 0; i < this.parts.length; ++i) {
         Part part = this.parts[i];
         switch(MIRROR_MAP[this.flags[i]]) {
         case 0:
         case 1:
         case 2:
         case 3:
            // A part at offsetX with width w occupies [x-offsetX-w, x-offsetX) after reflection.
            // Transforms 4 to 7 use height instead, because the region is drawn rotated.
            this.parts[i].paint(g, x - this.offsetX[i] - part.width, this.offsetY[i] + y, MIRROR_MAP[this.flags[i]]);
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            this.parts[i].paint(g, x - this.offsetX[i] - part.height, this.offsetY[i] + y, MIRROR_MAP[this.flags[i]]);
         }
      }

      if(GameSettings.debugVerbose) {
         for(i = 0; i < this.boxes.length; ++i) {
            Box box = this.boxes[i];
            g.setColor(Box.colors[box.colorIndex]);
            // Boxes are reflected around x in the same way.
            g.drawRect(x - box.x - box.width, box.y + y, box.width, box.height);
         }

         Rect2 bounds = this.computeBounds();
         g.setColor(16777215);
         g.drawRect(x - bounds.x - bounds.width, bounds.y + y, bounds.width, bounds.height);
      }

   }
}
