/*
 * Defines a single drawable primitive of a sprite sheet, chosen by kind. Kind 0 draws a region of
 * one sheet image; kinds 1 to 9 draw lines, rectangles, a triangle, arcs and rounded rectangles in
 * a solid colour; kind 10 draws text through DrawUtil. load reads only the fields its kind needs
 * from the sheet stream, and paint dispatches on the same kind at a position supplied by Frame.
 */
package app.animation;

import app.util.DrawUtil;
import app.util.ErrorLog;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Part {
   protected SpriteSheet owner;
   public Image image;
   protected int kind;
   protected int id;
   /**
    * Stays -1 for image parts, yet paint sets it as the colour for every kind.
    */
   protected int color = -1;
   protected short srcX;
   protected short srcY;
   protected short width;
   protected short height;
   /**
    * Index into the owning sheet's images, which parse fills before any part is loaded.
    */
   protected byte imageIndex;
   /**
    * Second point whose meaning depends on kind: the third triangle vertex for kinds 4 and 5, the
    * start angle and arc angle for kinds 6 and 7, and the corner arc width and height for kinds 8
    * and 9.
    */
   protected int x2;
   protected int y2;
   protected String text;
   protected int value;
   protected Image[] normalImages = new Image[8];
   protected Image[] mirroredImages = new Image[8];

   protected final void load(int id, DataInputStream stream, SpriteSheet sheet) {
      this.owner = sheet;

      try {
         this.id = id;
         this.kind = stream.readByte();
         // Each kind consumes a different number of bytes. A kind outside 0 to 10 reads nothing
         // more, so the next record starts right after the kind byte.
         switch(this.kind) {
         case 0:
            this.srcX = stream.readShort();
            this.srcY = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.imageIndex = stream.readByte();
            this.image = sheet.images[this.imageIndex];
            break;
         case 1:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            break;
         case 2:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            break;
         case 3:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            break;
         case 4:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.x2 = stream.readShort();
            this.y2 = stream.readShort();
            break;
         case 5:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.x2 = stream.readShort();
            this.y2 = stream.readShort();
            break;
         case 6:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.x2 = stream.readShort();
            this.y2 = stream.readShort();
            break;
         case 7:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.x2 = stream.readShort();
            this.y2 = stream.readShort();
            break;
         case 8:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.x2 = stream.readShort();
            this.y2 = stream.readShort();
            break;
         case 9:
            this.color = stream.readInt();
            this.width = stream.readShort();
            this.height = stream.readShort();
            this.x2 = stream.readShort();
            this.y2 = stream.readShort();
            return;
         case 10:
            this.color = stream.readInt();
            // Text parts keep width and height at 0, so Frame.computeBounds counts only their
            // offset.
            this.text = stream.readUTF();
            this.value = stream.readInt();
         }
      } catch (Exception e) {
         ErrorLog.report(e);
      }

   }

   /**
    * transform affects only kind 0; shapes and text draw unrotated at (x, y).
    */
   public final void paint(Graphics g, int x, int y, byte transform) {
      g.setColor(this.color);
      switch(this.kind) {
      case 0: {
         Image img = this.image;
         short regionX = this.srcX;
         short regionY = this.srcY;
         short regionWidth = this.width;
         short regionHeight = this.height;
         if(img != null) {
            try {
               // Anchor 20 is TOP|LEFT. Any exception from drawRegion, such as one for a region
               // outside the image, is swallowed, so the part simply does not draw.
               g.drawRegion(img, regionX, regionY, regionWidth, regionHeight, transform, x, y, 20);
            } catch (Exception ignored) {
            }
         }
         break;
      }
      case 1:
         // width and height act as signed deltas here, so the line can run in any direction.
         g.drawLine(x, y, this.width + x, this.height + y);
         break;
      case 2:
         g.drawRect(x, y, this.width, this.height);
         break;
      case 3:
         g.fillRect(x, y, this.width, this.height);
         break;
      case 4:
         // Outlines the triangle (x,y), (x+width,y+height), (x+x2,y+y2) one edge at a time.
         g.drawLine(x, y, this.width + x, this.height + y);
         g.drawLine(this.x2 + x, this.y2 + y, this.width + x, this.height + y);
         g.drawLine(x, y, this.x2 + x, this.y2 + y);
         break;
      case 5:
         g.fillTriangle(x, y, this.width + x, this.height + y, this.x2 + x, this.y2 + y);
         break;
      case 6:
         // Angles are in degrees; MIDP measures them counterclockwise from three o'clock.
         g.drawArc(x, y, this.width, this.height, this.x2, this.y2);
         break;
      case 7:
         g.fillArc(x, y, this.width, this.height, this.x2, this.y2);
         break;
      case 8:
         g.drawRoundRect(x, y, this.width, this.height, this.x2, this.y2);
         break;
      case 9:
         g.fillRoundRect(x, y, this.width, this.height, this.x2, this.y2);
         break;
      case 10:
         DrawUtil.drawText(g, this.text, x, y, this.value);
      }

   }
}
