/*
 * Rectangle with an index into colors, read per frame and outlined in debug painting. clone copies
 * all five fields, while toString prints only position and size.
 */
package app.animation;

public final class Box {
   /**
    * ARGB values; colorIndex must be 0 to 4.
    */
   public static final int[] colors = new int[]{-256, -65536, -16776961, -16711936, -1};
   public int x;
   public int y;
   public int width;
   public int height;
   public int colorIndex;

   @Override
   public final Object clone() {
      Box copy = new Box();
      copy.x = this.x;
      copy.y = this.y;
      copy.width = this.width;
      copy.height = this.height;
      copy.colorIndex = this.colorIndex;
      return copy;
   }

   @Override
   public final String toString() {
      return "[" + this.x + "," + this.y + "," + this.width + "," + this.height + "]";
   }
}
