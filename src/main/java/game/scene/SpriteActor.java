/*
 * Reads one cutscene actor's path, timing and sprite, and draws it at the frame the owning Scene
 * has reached. pointAt interpolates the position between path points and also stores it in the
 * entity's x and y. sequenceAt picks the animation sequence of the current path interval.
 * frameOffset measures how far the frame lies into the run of consecutive points that share that
 * sequence, and this offset selects the animation frame. render and isInView read scene.frame, so
 * the actor always follows the scene's clock.
 */
package game.scene;

import app.animation.Animation;
import app.sprite2.Entity;
import app.util.Point;
import app.util.Rect2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Scene actor that moves between path points. isInView reads points[0], so a path needs at least
 * one point.
 */
public final class SpriteActor extends Entity
{
    private Scene scene;
    private Animation sprite;
    public int id;
    public PathPoint[] points;
    public int type;
    public int startTime;
    public int endTime;
    private String spritePath;

    public SpriteActor(int id, Scene owningScene)
    {
        this.scene = owningScene;
        this.id = id;
    }

    // 返回当前时间所在区间起点路径点的序列号
    private int sequenceAt(int frame)
    {
        int idx = 0;
        // Returns the sequence of the last point at or before the frame. With times 0, 10, 20,
        // sequences 2, 2, 3 and frame 15, points[2] is the first point later than the frame, so
        // the result is points[1].sequence, 2. A frame before points[1].time gives
        // points[0].sequence.
        for (idx = 1; idx < this.points.length; idx++)
        {
            if (this.points[idx].time > frame)
            {
                return this.points[idx - 1].sequence;
            }
        }
        // From the last point's time onward this returns the last point's sequence.
        return this.points[this.points.length - 1].sequence;
    }

    // 返回当前时间距同一序列号连续路径点起点经过的时间，找不到时返回 -1
    private int frameOffset(int frame)
    {
        PathPoint current = null;
        int offset = 0;
        int idx = 0;
        for (idx = 0; idx < this.points.length; idx++)
        {
            PathPoint p = this.points[idx];
            if (p.time > frame)
            {
                // 落在前一路径点开始的区间内
                idx--;
                current = this.points[idx];
                offset = frame - current.time;
                break;
            }
            if (p.time == frame)
            {
                // 精确匹配：区间内偏移为0
                current = p;
                offset = 0;
                break;
            }
        }

        // A frame later than the last point's time matches nothing and gives -1, which is then
        // passed on to pickFrame.
        if (current == null)
        {
            return -1;
        }

        // 向前找到同一序列号连续路径点的起点
        PathPoint runStart = null;
        // Example: times 0, 10, 20 with sequences 2, 2, 3 and frame 15. current is the point at 10 with
        // offset 5. No earlier sequence differs, so runStart is points[0], and the result is 10 + 5 =
        // 15.
        for (int prevIdx = idx - 1; prevIdx >= 0; prevIdx--)
        {
            if (this.points[prevIdx].sequence != current.sequence)
            {
                runStart = this.points[prevIdx + 1];
                break;
            }
        }
        if (runStart == null)
        {
            runStart = this.points[0];
        }

        return (current.time - runStart.time) + offset;
    }

    public final Point pointAt(int frame)
    {
        Point resultPoint = null;
        // Interpolates between the first pair whose later time is at or after the frame. From (0,0)
        // at 0 to (100,50) at 10, frame 4 gives (40,20).
        for (int idx = 1; idx < this.points.length; idx++)
        {
            PathPoint curPathPoint = this.points[idx];
            PathPoint prevPathPoint = this.points[idx - 1];
            // A frame before the first point's time still matches the first pair. elapsedTime is
            // then negative, so the position extends backward along the first segment.
            if (curPathPoint.time >= frame)
            {
                int dx = curPathPoint.point.x - prevPathPoint.point.x; //当前点与前一点x坐标偏移
                int dy = curPathPoint.point.y - prevPathPoint.point.y; //当前点与前一点y坐标偏移
                int timeSpan = curPathPoint.time - prevPathPoint.time; //当前点与前一点帧号时间间隔
                int elapsedTime = frame - prevPathPoint.time; //当前帧号与前一点帧号时间间隔
                resultPoint = new Point(prevPathPoint.point.x + ((dx * elapsedTime) / timeSpan), prevPathPoint.point.y + ((dy * elapsedTime) / timeSpan));
                break;
            }
        }

        // With a frame after the last point's time, or a path of a single point, no pair matches
        // and the actor is placed at (-10000,-10000).
        if (resultPoint == null)
        {
            resultPoint = new Point(-10000, -10000);
        }
        // Storing the position in x and y lets isInView test bounds after it calls pointAt.
        this.x = resultPoint.x;
        this.y = resultPoint.y;
        return resultPoint;
    }

    public final void read(DataInputStream reader) throws IOException
    {
        // Stream order is a type byte, start and end times as shorts, a point count short, then x,
        // y, sequence and time shorts for each point, and finally a UTF sprite path. The sprite is
        // loaded at once, and dispose releases it.
        this.type = reader.readByte();
        this.startTime = reader.readShort();
        this.endTime = reader.readShort();
        int count = reader.readShort();
        this.points = new PathPoint[count];
        for (int i = 0; i < points.length; i++)
        {
            PathPoint pathPoint = new PathPoint();
            pathPoint.point.x = reader.readShort();
            pathPoint.point.y = reader.readShort();
            pathPoint.sequence = reader.readShort();
            pathPoint.time = reader.readShort();
            this.points[i] = pathPoint;
        }

        this.spritePath = reader.readUTF();
        this.sprite = new Animation("/rpg/sprite/" + this.spritePath);
    }

    @Override
    public final void render(Graphics g, int tx, int ty)
    {
        // Drawn only for startTime <= frame < endTime, offset by the view origin tx, ty (the map
        // passes its camera, the story mode the camera segment's point).
        if ((this.scene.frame >= this.startTime) && (this.scene.frame < this.endTime))
        {
            Point p = this.pointAt(this.scene.frame);
            int sequence = this.sequenceAt(this.scene.frame);
            this.sprite.getSequence(sequence).pickFrame(this.frameOffset(this.scene.frame)).paint(g, p.x - tx, p.y - ty);
        }
    }

    @Override
    public final boolean isInView(int px, int py, int pw, int ph)
    {
        // Visibility uses the path's first and last point times, not startTime and endTime, so an
        // actor can count as in view on frames where render does not draw it. The edge tests are
        // inclusive, so bounds that only touch the rectangle count as visible.
        if ((this.scene.frame >= this.points[0].time) && (this.scene.frame <= this.points[this.points.length - 1].time))
        {
            this.pointAt(this.scene.frame);
            int sequence = this.sequenceAt(this.scene.frame);
            int offset = this.frameOffset(this.scene.frame);
            Rect2 rp = this.sprite.getSequence(sequence).pickFrame(offset).computeBounds();
            if (((((this.x + rp.x) + rp.width) >= px) && ((this.x + rp.x) <= (px + pw))) && (((this.y + rp.y) + rp.height) >= py))
            {
                return (this.y + rp.y) <= (py + ph);
            }
        }
        return false;
    }

    @Override
    public final void dispose()
    {
        // dispose can be called more than once, because sprite is nulled and checked first.
        if (this.sprite != null)
        {
            this.sprite.release();
        }
        this.sprite = null;
    }
}
