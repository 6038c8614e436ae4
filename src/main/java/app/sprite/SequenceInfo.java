package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

public final class SequenceInfo {
  public String scriptName;
  public String soundName;
  public String name;
  public int id;
  public String spriteName;
  public int x;
  public int y;
  public int flags;

  public SequenceInfo(final int id) {
    this.id = id;
  }

  /**
   * Fields are read in stream order: name, spriteName, x, y, flags, scriptName, soundName. Any reordering
   * misreads the data.
   */
  public final void read(final DataInputStream dis) throws IOException {
    name = dis.readUTF();
    spriteName = dis.readUTF();
    x = dis.readInt();
    y = dis.readInt();
    flags = dis.readInt();
    scriptName = dis.readUTF();
    soundName = dis.readUTF();
  }

  @Override
  public final String toString() {
    return name;
  }

}
