/*
 * Plain record holding one id, name and value entry read by LevelTable.load.
 */
package app.scene;

public final class LevelEntry
{
    public int id;
    public String name;
    public int value;
}
