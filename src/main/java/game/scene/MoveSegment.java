/*
 * Shared header for camera segments: the time range, the frame-delay range and a percentage scale
 * of the view. read takes the fields in the declared order, and subclasses call it before reading
 * their own data.
 */
package game.scene;

import app.util.Point;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class MoveSegment
{
    public int startTime;
    public int endTime;
    public byte startFps;
    public byte endFps;
    /**
     * Both scales start at 100, meaning the full design width and height, but read always
     * overwrites them.
     */
    public int scaleX = 100;
    public int scaleY = 100;

    public abstract Point pointAt(int frame);

    public void read(DataInputStream reader, Scene owner) throws IOException
    {
        this.startFps = reader.readByte();
        this.endFps = reader.readByte();
        this.startTime = reader.readShort();
        this.endTime = reader.readShort();
        this.scaleX = reader.readShort();
        this.scaleY = reader.readShort();
    }
}
