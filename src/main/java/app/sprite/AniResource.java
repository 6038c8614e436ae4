package app.sprite;

import game.script.variable.ValueSetter;

public final class AniResource implements ValueSetter {
  public int id;
  public String name;
  private int value;

  /**
   * id holds the id given here; setValue stores the value that getValue() returns.
   */
  public AniResource(final int itemId, final String itemName) {
    id = itemId;
    name = itemName;
  }

  public final int getValue() {
    return value;
  }

  @Override
  public final void setValue(final int val) {
    value = val;
  }

  @Override
  public final String toString() {
    // For example, name "a.bin" with value 2 gives "a.binx2".
    return name + "x" + value;
  }

}
