/*
 * Loads a sprite sheet from a binary asset in a fixed order: image names, parts, frames, then
 * actions, with each section resolving indices into the one before it. Images are shared across
 * all sheets through three parallel static Vectors keyed by name, each with a use count. parse
 * increments these counts and release decrements them, removing an entry when its count runs out.
 * A path containing link first reads a byte table from that asset, then parses the sheet at the
 * path with the marker removed. attach and detach keep a growable array of Animation objects tied
 * to the sheet.
 */
package app.animation;

import app.util.ErrorLog;
import app.util.GameUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   /**
    * Parallel vectors: the same index in imgList, nameList and useCountList describes one loaded
    * image, so every insert or removal must touch all three.
    */
   public static Vector imgList = new Vector();
   public static Vector nameList = new Vector();
   public static Vector useCountList = new Vector();
   /**
    * Length of attachments; it doubles when the array is full and has no hole.
    */
   public int attachCapacity;
   /**
    * Starts at 128 and is then lowered to the part count if that is smaller; it sizes lruCache.
    */
   public int maxCacheSize;
   public Image[] images;
   /**
    * Released under the name imageNames[i] plus _alf, so its length must not exceed that of
    * imageNames.
    */
   public Image[] alphaImages;
   public String[] imageNames;
   public Part[] parts;
   public Frame[] frames;
   public Action[] actions;
   public int attachedCount;
   public Animation[] attachments;
   /**
    * One byte per image from the link asset. parse reads linkBytes[i] for each image index, so it
    * needs at least as many entries as there are images.
    */
   public byte[] linkBytes;
   public boolean linked;
   public Part[] lruCache;
   public String path;

   public SpriteSheet(String path) {
      this.maxCacheSize = 128;
      this.attachCapacity = 16;
      this.attachments = new Animation[this.attachCapacity];
      this.attachedCount = 0;
      this.linkBytes = null;
      this.path = path;
      if(path.indexOf("link") != -1) {
         this.linked = true;
         DataInputStream linkStream = GameUtil.openAsset(path);
         try (linkStream) {
            // The first byte, read as signed, gives the table length.
            this.linkBytes = new byte[linkStream.readByte()];

            for(int i = 0; i < this.linkBytes.length; ++i) {
               this.linkBytes[i] = linkStream.readByte();
            }
         } catch (IOException e) {
            ErrorLog.report(e);
         }

         // strip "link" plus the two characters after it to get the real sheet path
         path = path.substring(0, path.indexOf("link")) + path.substring(path.indexOf("link") + 6);
      }

      this.parse(GameUtil.openAsset(path));
      // Example: 40 parts give a 40-slot cache, while 300 parts stay capped at 128.
      this.maxCacheSize = this.parts.length<this.maxCacheSize?this.parts.length:this.maxCacheSize;
      this.lruCache = new Part[this.maxCacheSize];
   }

   /**
    * Searches the shared lists linearly by name. A hit adds one to that entry's use count and
    * returns the shared image. A miss loads the image from /rpg/sprite/ and appends all three
    * entries with a count of 1. Example: two sheets naming the same file load it once and leave
    * its count at 2.
    */
   private static Image cachedImg(String name) {
      Image image;
      int index;
      for(index = 0; index < nameList.size(); ++index) {
         if(nameList.elementAt(index).toString().equals(name)) {
            Integer count = (Integer)useCountList.elementAt(index);
            useCountList.setElementAt(new Integer(count.intValue() + 1), index);
            image = (Image)imgList.elementAt(index);
            return image;
         }
      }

      image = GameUtil.loadImage("/rpg/sprite/" + name);
      imgList.addElement(image);
      nameList.addElement(name);
      useCountList.addElement(new Integer(1));
      return image;
   }

   private void parse(DataInputStream stream) {
      try {
         // The image count is a signed byte, followed by one UTF name per image.
         this.images = new Image[stream.readByte()];
         this.imageNames = new String[this.images.length];

         for(int i = 0; i < this.images.length; ++i) {
            this.imageNames[i] = stream.readUTF();
            Image image;
            if(this.linked) {
               String name = this.imageNames[i];
               byte prefix = this.linkBytes[i];
               // name is built but never used
               (new StringBuilder()).append(prefix).append(".").append(name);

               // Same lookup as cachedImg, except that a miss loads through loadImageAuto.
               int index = 0;
               while(true) {
                  if(index >= nameList.size()) {
                     image = GameUtil.loadImageAuto("/rpg/sprite/" + name);
                     imgList.addElement(image);
                     nameList.addElement(name);
                     useCountList.addElement(new Integer(1));
                     break;
                  }

                  if(nameList.elementAt(index).toString().equals(name)) {
                     Integer count = (Integer)useCountList.elementAt(index);
                     useCountList.setElementAt(new Integer(count.intValue() + 1), index);
                     image = (Image)imgList.elementAt(index);
                     break;
                  }

                  ++index;
               }
            } else {
               image = cachedImg(this.imageNames[i]);
            }

            this.images[i] = image;
         }

         // Parts must come before frames, and frames before actions, because Frame.load and
         // Action.load index into the arrays built here.
         short partCount = stream.readShort();
         this.parts = new Part[partCount];

         for(int i = 0; i < partCount; ++i) {
            this.parts[i] = new Part();
            this.parts[i].load(i, stream, this);
         }

         short frameCount = stream.readShort();
         this.frames = new Frame[frameCount];

         for(int i = 0; i < frameCount; ++i) {
            this.frames[i] = new Frame();
            this.frames[i].load(i, stream, this);
         }

         short actionCount = stream.readShort();
         this.actions = new Action[actionCount];

         for(int i = 0; i < actionCount; ++i) {
            this.actions[i] = new Action();
            this.actions[i].load(i, stream, this);
         }

         stream.close();
      } catch (Exception e) {
         ErrorLog.report(e);
      }

   }

   /**
    * Each name in imageNames is released once per occurrence, matching the one increment parse
    * made per occurrence, so a name listed twice drops by two.
    */
   public final void release() {
      int i;
      int index;
      Integer count;
      for(i = 0; i < this.imageNames.length; ++i) {
         for(index = 0; index < nameList.size(); ++index) {
            if(nameList.elementAt(index).equals(this.imageNames[i])) {
               count = (Integer)useCountList.elementAt(index);
               if(count.intValue() > 1) {
                  useCountList.setElementAt(new Integer(count.intValue() - 1), index);
               } else {
                  useCountList.removeElementAt(index);
                  imgList.removeElementAt(index);
                  nameList.removeElementAt(index);
               }
            }
         }

         // The shared image stays in imgList while other sheets still count it; only this sheet's
         // reference is dropped.
         this.images[i] = null;
      }

      this.images = null;
      if(this.alphaImages != null) {
         for(i = 0; i < this.alphaImages.length; ++i) {
            for(index = 0; index < nameList.size(); ++index) {
               if(nameList.elementAt(index).equals(this.imageNames[i] + "_alf")) {
                  count = (Integer)useCountList.elementAt(index);
                  if(count.intValue() > 1) {
                     useCountList.setElementAt(new Integer(count.intValue() - 1), index);
                  } else {
                     useCountList.removeElementAt(index);
                     imgList.removeElementAt(index);
                     nameList.removeElementAt(index);
                  }
               }
            }

            this.alphaImages[i] = null;
         }

         this.alphaImages = null;
      }

   }

   /**
    * attachedCount counts slots filled by appending. detach leaves holes without lowering it, so a
    * hole is reused only once the array is full.
    */
   public final void attach(Animation animation) {
      if(this.attachedCount == this.attachCapacity) {
         for(int i = 0; i < this.attachments.length; ++i) {
            if(this.attachments[i] == null) {
               this.attachments[i] = animation;
               return;
            }
         }

         // Example: a capacity of 16 with every slot filled grows to 32, the animation lands at
         // index 16, and attachedCount becomes 17.
         this.attachCapacity <<= 1;
         Animation[] grown = new Animation[this.attachCapacity];
         System.arraycopy(this.attachments, 0, grown, 0, this.attachments.length);
         this.attachments = grown;
         this.attachments[this.attachCapacity >> 1] = animation;
         ++this.attachedCount;
      } else {
         this.attachments[this.attachedCount++] = animation;
      }
   }

   /**
    * Compares with equals and clears only the first match, leaving a null hole that attach reuses
    * once attachedCount reaches capacity.
    */
   public final void detach(Animation animation) {
      for(int i = 0; i < this.attachments.length; ++i) {
         if(this.attachments[i] != null && this.attachments[i].equals(animation)) {
            this.attachments[i] = null;
            return;
         }
      }

   }

   @Override
   public final String toString() {
      return new StringBuilder("frames=").append(this.frames == null ? "null" : "" + this.frames.length).append(" action=")
            .append(this.actions == null ? "null" : "" + this.actions.length).toString();
   }
}
