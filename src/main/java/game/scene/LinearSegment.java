/*
 * Camera segment that moves in a straight line from startPoint to endPoint over its time range.
 * Its data is four shorts read after the shared segment header. pointAt builds a new Point on
 * every call.
 */
package game.scene;

import app.util.Point;

import java.io.DataInputStream;
import java.io.IOException;

public final class LinearSegment extends MoveSegment
{
    public Point startPoint;
    public Point endPoint;

    @Override
    public final Point pointAt(int frame)
    {
        int dx = this.endPoint.x - this.startPoint.x;
        int dy = this.endPoint.y - this.startPoint.y;
        // The +1 means the end point is never reached. For a span of 0..10 and dx 110, frame 10
        // gives 100.
        int timeSpan = (this.endTime - this.startTime) + 1;
        int elapsedTime = frame - this.startTime;
        // Integer division truncates toward zero, so with dx -7, elapsed 1 and a span of 2 the
        // step is -3, not -4.
        return new Point(this.startPoint.x + ((dx * elapsedTime) / timeSpan), this.startPoint.y + ((dy * elapsedTime) / timeSpan));
    }

    @Override
    public final void read(DataInputStream reader, Scene owner) throws IOException
    {
        super.read(reader, owner);
        this.startPoint = new Point(reader.readShort(), reader.readShort());
        this.endPoint = new Point(reader.readShort(), reader.readShort());
    }
}
