/*
 * Loads a sprite sheet by path, sharing one copy between instances through three static vectors
 * kept index-aligned with a reference count, and steps the current sequence's frame index by
 * per-frame weights each time play, update, loop or playFixed runs. The paint methods draw the
 * current frame directly, or from pre-rendered images when cached is set. Pre-rendering stores
 * each image on its Frame, so later instances sharing the sheet reuse it. A static routine draws
 * and advances overlay rows kept as int arrays. Each load adds one reference that release removes.
 */
package app.animation;

import game.GameSettings;
import game.MainGame;
import game.menu.GameMenuScreen;
import app.util.GameUtil;
import app.util.Rect2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one sequence of a shared SpriteSheet, optionally pre-rendering its frames to images. It
 * also drives up to 22 overlay slots held in slots and slotSources.
 */
public final class Animation {
  // Shared sprite sheets, looked up by path and reference counted.
  public static Vector paths = new Vector();
  /**
   * Element i of resources is the sheet loaded for element i of paths, and element i of refCounts
   * counts the instances using it, so every add or remove must touch all three at the same index.
   */
  public static Vector resources = new Vector();
  public static Vector refCounts = new Vector();
  /**
   * Position within sequenceIndex; it advances once frameTime reaches that frame's weight.
   */
  public int frameIndex;
  public int frameTime;
  public int sequenceIndex;
  public SpriteSheet resource;
  public Image[] images;
  public int[] offsetX;
  public int[] offsetY;
  /**
   * Set false at the start of each play call and true when the sequence is out of range or
   * loopsLeft reaches zero on a wrap.
   */
  private boolean finished = true;
  public boolean looped = true;
  /**
   * Zero means the next play adopts its loops argument; a negative count such as -1 decrements
   * away from zero, so it does not finish by count.
   */
  public int loopsLeft = 0;
  public boolean cached = false;
  /**
   * Row layout: 0 id, 1 action, 2 frame, 3 link, 4 and 5 position, 6 mode (2 paints mirrored), 7
   * active flag, 8 extra, 9 anchor (1 adds the caller's position), 10 timer.
   */
  public int[][] slots = new int[22][11];
  public Animation[] slotSources = new Animation[22];

  /**
   * Drops the old instance's reference first, so if it held the only reference to the same path,
   * the sheet is freed and then loaded again.
   */
  public Animation(final Animation old, final String path) {
    if (old != null) {
      old.release();
    }
    load(path);
  }

  public Animation(final String path) {
    this(path, (byte) 0);
  }

  /**
   * The byte argument is not read.
   */
  public Animation(final String path, final byte ignored) {
    load(path);
  }

  /**
   * Appends ".bin" when absent, so "hero" and "hero.bin" map to one entry; a known path only gains
   * a reference, a new one is loaded with count 1, and attach runs in both cases.
   */
  private void load(String path) {
    if (!path.endsWith(".bin")) {
      path = path + ".bin";
    }
    if (GameSettings.debugEnabled) {
      System.out.println("ani path=" + path);
    }
    final int index = paths.indexOf(path);
    if (index != -1) {
      final SpriteSheet sheet = (SpriteSheet) resources.elementAt(index);
      final int refs = ((Integer) refCounts.elementAt(index)).intValue();
      refCounts.setElementAt(new Integer(refs + 1), index);
      resource = sheet;
    } else {
      resource = new SpriteSheet(path);
      paths.addElement(path);
      resources.addElement(resource);
      refCounts.addElement(new Integer(1));
    }
    resource.attach(this);
  }

  /**
   * Draws nothing while slot[7] is zero. After drawing, timer slot[10] is checked against the
   * frame's weight before growing by timeStep; with weight 2 and timeStep 1 a frame is drawn on
   * three calls, advancing on the third. Wrapping past the last frame deactivates the slot unless
   * slot[3] is -1.
   */
  public static void drawSlot(final int[] slot, final int x, final int y,
                              final Graphics g, final Animation anim) {
    final int renderX;
    final int renderY;
    if (slot[9] == 1) {
      renderX = x + slot[4];
      renderY = slot[5] + y;
    } else {
      renderX = slot[4];
      renderY = slot[5];
    }
    if (slot[7] > 0) {
      if (slot[6] == 2) {
        anim.resource.actions[slot[1]].frames[slot[2]]
            .paintMirrored(g, renderX, renderY);
      } else {
        anim.resource.actions[slot[1]].frames[slot[2]]
            .paint(g, renderX, renderY);
      }
      final short weight = anim.resource.actions[slot[1]].weights[slot[2]];
      final int total = anim.resource.actions[slot[1]].frames.length;
      if (slot[10] >= weight) {
        slot[10] = 0;
        if (slot[2] < total - 1) {
          slot[2]++;
        } else {
          if (slot[3] != -1) {
            slot[7] = 0;
          }
          slot[2] = 0;
        }
      }
      slot[10] += GameSettings.timeStep;
    }
  }

  /**
   * Only pairs with colorIndex equal to aType and bType are tested, each box shifted by its
   * owner's position; a null array gives false, and the first overlap returns true.
   */
  public static boolean collides(final Box[] boxesA, final int ax, final int ay,
                                 final int aType, final Box[] boxesB,
                                 final int bx, final int by, final int bType) {
    if (boxesA == null || boxesB == null) {
      return false;
    }
    for (int i = 0; i < boxesA.length; i++) {
      final Box a = boxesA[i];
      if (a.colorIndex != aType) {
        continue;
      }
      for (int j = 0; j < boxesB.length; j++) {
        final Box b = boxesB[j];
        if (b.colorIndex != bType) {
          continue;
        }
        if (GameUtil.boxesOverlap(a.x + ax, a.y + ay, a.width, a.height,
                                  b.x + bx, b.y + by, b.width, b.height)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Rebuilds images and offsets for every frame of seq, reusing an image already stored on a
   * frame, and records each frame's bounds as its draw offset.
   */
  private void cacheFrames(final int seq) {
    final int frameCount = resource.actions[seq].frames.length;
    this.images = new Image[frameCount];
    this.offsetX = new int[frameCount];
    this.offsetY = new int[frameCount];
    for (int i = 0; i < frameCount; i++) {
      final Frame frame = resource.actions[seq].frames[i];
      final Rect2 bounds = frame.computeBounds();
      if (frame.image != null) {
        images[i] = frame.image;
        offsetX[i] = bounds.x;
        offsetY[i] = bounds.y;
        continue;
      }
      final int width = bounds.width;
      final int height = bounds.height;
      // Shifts the frame so its bounds' top-left lands at the canvas origin; bounds.x of -5 paints
      // at x 5.
      final int offX = -bounds.x;
      final int offY = -bounds.y;
      final int[] data = new int[width * height];
      // Paint onto a magenta background, then make the magenta pixels transparent.
      final Image canvas = Image.createImage(width, height);
      final Graphics gfx = canvas.getGraphics();
      gfx.setColor(0xFFFF00FF);
      gfx.fillRect(0, 0, width, height);
      if (resource.actions[seq].frames.length > frameIndex) {
        resource.actions[seq].frames[i].paint(gfx, offX, offY);
      }
      canvas.getRGB(data, 0, width, 0, 0, width, height);
      // Only pixels exactly equal to the opaque magenta fill become fully transparent, so frame
      // art using that exact color is cut out too.
      for (int p = 0; p < data.length; p++) {
        if (data[p] == 0xFFFF00FF) {
          data[p] = 0;
        }
      }
      // The alpha flag keeps the transparent pixels set above.
      images[i] = Image.createRGBImage(data, width, height, true);
      // Storing the image on the shared Frame lets other instances and later rebuilds skip
      // painting it again.
      frame.image = this.images[i];
      frame.imageX = bounds.x;
      frame.imageY = bounds.y;
      offsetX[i] = bounds.x;
      offsetY[i] = bounds.y;
    }
  }

  /**
   * Passes the current loopsLeft, so an unfinished count carries over.
   */
  public final void update() {
    play(sequenceIndex, loopsLeft);
  }

  public final void setSequence(final int sequence) {
    this.sequenceIndex = sequence;
    frameIndex = 0;
    frameTime = 0;
  }

  /**
   * The second range check uses the sequence still current before any switch.
   */
  public final void play(final int sequence, final int loops) {
    finished = false;
    if (sequence >= resource.actions.length) {
      finished = true;
      return;
    }
    if (resource.actions[sequenceIndex].frames.length <= frameIndex) {
      finished = true;
      return;
    }
    // On a switch, frames of the old sequence not equal to any frame of the new one lose their
    // stored image, and the image array is rebuilt for the new sequence.
    if (sequenceIndex != sequence) {
      final int oldSequence = sequenceIndex;
      sequenceIndex = sequence;
      frameIndex = 0;
      frameTime = 0;
      if (cached) {
        for (int i = 0; i < resource.actions[oldSequence].frames.length; i++) {
          boolean found = false;
          for (int j = 0; j < resource.actions[sequence].frames.length; j++) {
            if (resource.actions[oldSequence].frames[i]
                .equals(resource.actions[sequence].frames[j])) {
              found = true;
              break;
            }
          }
          if (!found) {
            if (GameSettings.debugEnabled) {
              System.out.println("remove old frame " + i);
            }
            resource.actions[oldSequence].frames[i].image = null;
          }
        }
        if (images != null) {
          for (int i = 0; i < images.length; i++) {
            images[i] = null;
          }
          images = null;
        }
        cacheFrames(sequence);
      }
      // A positive count left from the previous sequence is kept rather than replaced.
      if (loopsLeft <= 0) {
        loopsLeft = loops;
      }
    } else if (cached && images == null) {
      cacheFrames(sequence);
    }
    if (loopsLeft == 0) {
      loopsLeft = loops;
    }
    // With three frames and loops 2, the first wrap leaves loopsLeft 1 and the second reaches 0
    // and sets finished.
    if (frameTime >= resource.actions[sequenceIndex].weights[frameIndex]) {
      frameTime = 0;
      if (frameIndex >= resource.actions[sequenceIndex].frames.length - 1) {
        looped = true;
        frameIndex = 0;
        loopsLeft--;
        if (loopsLeft == 0) {
          finished = true;
        }
      } else {
        frameIndex++;
        looped = false;
      }
    }
    // A weight of -2 starts a shake; since frameTime is never below 0, such a frame is left on the
    // next call.
    switch (resource.actions[sequenceIndex].weights[frameIndex]) {
      case -2: {
        MainGame.shakeFrames = 3;
        MainGame.shakeMode = 1;
        break;
      }
    }
    // Frame time advances by GameSettings.timeStep per call, not by one.
    frameTime += GameSettings.timeStep;
  }

  /**
   * The anchor 0x14 is Graphics.TOP | LEFT, so the offsets place the image's top-left corner.
   */
  public final void paint(final Graphics gfx, final int x, final int y) {
    if (resource.actions[sequenceIndex].frames.length <= frameIndex) {
      return;
    }
    if (cached) {
      gfx.drawImage(images[frameIndex], offsetX[frameIndex] + x,
                    offsetY[frameIndex] + y, 0x14);
    } else {
      resource.actions[sequenceIndex].frames[frameIndex].paint(gfx, x, y);
    }
  }

  /**
   * Uses frameIndex as advanced for sequenceIndex and changes no timing.
   */
  public final void paintSequence(final Graphics gfx, final int seq,
                                  final int x, final int y) {
    if (resource.actions[seq].frames.length <= frameIndex) {
      return;
    }
    if (cached) {
      gfx.drawImage(images[frameIndex], offsetX[frameIndex] + x, offsetY[frameIndex] + y,
                    0x14);
    } else {
      resource.actions[seq].frames[frameIndex].paint(gfx, x, y);
    }
  }

  /**
   * Draws sequence 0 but times against sequenceIndex's weights; only the uncached branch advances
   * the frame.
   */
  public final void paintAndAdvance(final Graphics gfx, final int x,
                                    final int y) {
    if (resource.actions[0].frames.length <= frameIndex) {
      return;
    }
    if (cached) {
      gfx.drawImage(images[frameIndex], offsetX[frameIndex] + x, offsetY[frameIndex] + y,
                    0x14);
    } else {
      resource.actions[0].frames[frameIndex].paint(gfx, x, y);
      if (frameTime >= resource.actions[sequenceIndex].weights[frameIndex]) {
        frameTime = 0;
        if (frameIndex >= resource.actions[sequenceIndex].frames.length - 1) {
          looped = true;
          frameIndex = 0;
          loopsLeft--;
          if (loopsLeft == 0) {
            finished = true;
          }
        } else {
          frameIndex++;
          looped = false;
        }
      }
      frameTime += GameSettings.timeStep;
    }
  }

  public final void defineSlot(final int[][] table, final int index,
                               final int action, final int x, final int y,
                               final int mode, final int anchor,
                               final int link, final Animation source,
                               final int id) {
    // The row needs at least 11 entries, and index must be below 22, the size of slotSources. The slot
    // starts active at frame 0 with its timer cleared.
    final int[] slot = table[index];
    slot[0] = id;
    slot[1] = action;
    slot[2] = 0;
    // A link of -1 keeps the slot looping in drawSlot; any other value stops it after its last
    // frame.
    slot[3] = link;
    slot[4] = x;
    slot[5] = y;
    slot[6] = mode;
    slot[7] = 1;
    slot[8] = -1;
    slot[9] = anchor;
    slot[10] = 0;
    slotSources[index] = source;
  }

  /**
   * Indexes the sheet's flat frame array, not the current sequence.
   */
  public final Frame getFrame(final int idx) {
    return resource.frames[idx];
  }

  /**
   * Loops of -1 keep the sequence running without finishing by count.
   */
  public final void loop() {
    play(sequenceIndex, -1);
  }

  public final void playFixed() {
    // Same steps as play() for sequence 2 with loops -1. The -2 frame effect fires only while
    // GameMenuScreen.menuStarted is set, and clears it, so it runs once.
    final int fixedSequence = 2;
    finished = false;
    if (fixedSequence >= resource.actions.length) {
      finished = true;
      return;
    }
    if (resource.actions[sequenceIndex].frames.length <= frameIndex) {
      finished = true;
      return;
    }
    if (sequenceIndex != fixedSequence) {
      final int oldSequence = sequenceIndex;
      sequenceIndex = fixedSequence;
      frameIndex = 0;
      frameTime = 0;
      if (cached) {
        for (int i = 0; i < resource.actions[oldSequence].frames.length; i++) {
          boolean found = false;
          for (int j = 0; j < resource.actions[fixedSequence].frames.length; j++) {
            if (resource.actions[oldSequence].frames[i]
                .equals(resource.actions[fixedSequence].frames[j])) {
              found = true;
              break;
            }
          }
          if (!found) {
            if (GameSettings.debugEnabled) {
              System.out.println("remove old frame " + i);
            }
            resource.actions[oldSequence].frames[i].image = null;
          }
        }
        if (images != null) {
          for (int i = 0; i < images.length; i++) {
            images[i] = null;
          }
          images = null;
        }
        cacheFrames(fixedSequence);
      }
      if (loopsLeft <= 0) {
        loopsLeft = -1;
      }
    } else if (cached && images == null) {
      cacheFrames(fixedSequence);
    }
    if (loopsLeft == 0) {
      loopsLeft = -1;
    }
    if (frameTime >= resource.actions[sequenceIndex].weights[frameIndex]) {
      frameTime = 0;
      if (frameIndex >= resource.actions[sequenceIndex].frames.length - 1) {
        looped = true;
        frameIndex = 0;
        loopsLeft--;
        if (loopsLeft == 0) {
          finished = true;
        }
      } else {
        frameIndex++;
        looped = false;
      }
    }
    // The shake effect needs menuStarted to be set.
    if (GameMenuScreen.menuStarted) {
      switch (resource.actions[sequenceIndex].weights[frameIndex]) {
        case -2: {
          MainGame.shakeFrames = 3;
          MainGame.shakeMode = 1;
          GameMenuScreen.menuStarted = false;
          break;
        }
      }
    }
    frameTime += GameSettings.timeStep;
  }

  public final Action getSequence(final int idx) {
    return resource.actions[idx];
  }

  public final Frame getCurrentFrame() {
    return resource.actions[sequenceIndex].frames[frameIndex];
  }

  /**
   * True if any frame of the sequence has a box with colorIndex 0.
   */
  public final boolean hasHitBox(final int sequence) {
    final Action action = resource.actions[sequence];
    for (int i = 0; i < action.frames.length; i++) {
      final Frame frame = action.frames[i];
      for (int b = 0; b < frame.boxes.length; b++) {
        if (frame.boxes[b].colorIndex == 0) {
          return true;
        }
      }
    }
    return false;
  }

  public final boolean isFinished() {
    return finished;
  }

  /**
   * True if any frame of the sequence has a box with colorIndex 1.
   */
  public final boolean hasHurtBox(final int sequence) {
    final Action action = resource.actions[sequence];
    for (int i = 0; i < action.frames.length; i++) {
      final Frame frame = action.frames[i];
      for (int b = 0; b < frame.boxes.length; b++) {
        if (frame.boxes[b].colorIndex == 1) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Relies on resource.path matching the key load stored. While others still share the sheet, only
   * this sequence's stored images are dropped; the last reference removes the entry from all three
   * vectors at one index and releases the sheet.
   */
  public final void release() {
    final int index = paths.indexOf(resource.path);
    final int refs = ((Integer) refCounts.elementAt(index)).intValue();
    if (refs > 1) {
      refCounts.setElementAt(new Integer(refs - 1), index);
      if (cached && resource.actions.length > 0
          && resource.actions[sequenceIndex] != null) {
        for (int i = 0; i < resource.actions[sequenceIndex].frames.length; i++) {
          resource.actions[sequenceIndex].frames[i].image = null;
        }
      }
    } else {
      paths.removeElementAt(index);
      resources.removeElementAt(index);
      resource.release();
      refCounts.removeElementAt(index);
    }
    resource.detach(this);
  }

}
