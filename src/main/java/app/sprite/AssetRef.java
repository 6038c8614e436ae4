/*
 * Holds a name, path and type string, set together by the constructor.
 */
package app.sprite;

public final class AssetRef {
  public String name;
  public String path;
  public String type;

  public AssetRef(final String name, final String path, final String type) {
    this.name = name;
    this.path = path;
    this.type = type;
  }

}
