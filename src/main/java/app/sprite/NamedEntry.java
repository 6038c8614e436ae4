package app.sprite;

/**
 * state is not set by the constructor and starts at 0; toString shows only the name.
 */
public final class NamedEntry {
  public String name;
  public String value;
  public int index;
  public int code;
  public int state;

  public NamedEntry(final int index, final int code, final String name,
                    final String value) {
    this.index = index;
    this.code = code;
    this.name = name;
    this.value = value;
  }

  @Override
  public final String toString() {
    return name;
  }

}
