package app.sprite;

import game.script.variable.ValueSetter;

public final class AniResource implements ValueSetter {
  public int count;
  public String path;
  private int scale;

  /**
   * count holds the id given here; keyPressed stores the value that start() returns.
   */
  public AniResource(final int id, final String fileName) {
    count = id;
    path = fileName;
  }

  public final int start() {
    return scale;
  }

  @Override
  public final void setValue(final int val) {
    scale = val;
  }

  @Override
  public final String toString() {
    // For example, path "a.bin" with value 2 gives "a.binx2".
    return path + "x" + scale;
  }

}
