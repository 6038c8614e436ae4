/*
 * Reads the MapLv.bin asset once into two static tables: first an int count and that many
 * single-byte map levels, then an int count and that many entries, each an int id, a UTF name and
 * an int value. Any read error is printed and stops the load, which leaves whatever had been
 * assigned so far in place.
 */
package app.scene;

import app.util.GameUtil;

import java.io.DataInputStream;

public final class LevelTable
{
    public static int[] mapLevels;
    public static LevelEntry[] entries;

    public static void load()
    {
        try
        {
            DataInputStream reader = GameUtil.openAsset("/rpg/def/MapLv.bin");
            int count = reader.readInt();
            mapLevels = new int[count];
            for (int i = 0; i < mapLevels.length; i++)
            {
                // readByte is signed, so a stored byte above 127 comes back negative.
                mapLevels[i] = reader.readByte();
            }

            count = reader.readInt();
            entries = new LevelEntry[count];
            for (int i = 0; i < count; i++)
            {
                LevelEntry e = new LevelEntry();
                e.id = reader.readInt();
                e.name = reader.readUTF();
                e.value = reader.readInt();
                entries[i] = e;
            }
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
