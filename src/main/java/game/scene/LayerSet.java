/*
 * Holds a scene's camera segments and paints one frame through the segment whose time range
 * contains it. read takes a count byte and then, for each segment, a kind byte followed by that
 * segment's own data. Kind 1 gives a straight-line LinearSegment and any other kind gives a
 * FixedSegment that follows an actor. paintAt sets the frame delay, the clip window and the view
 * origin from that segment. It then draws either the tile map or the scene's three actor groups,
 * depending on the scene's mapMode.
 */
package game.scene;

import app.map.TileMap;
import app.util.Point;
import game.Game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LayerSet
{
    public MoveSegment[] segments;
    private Scene scene;
    private TileMap map;

    public final void read(DataInputStream reader, Scene owner) throws IOException
    {
        this.scene = owner;
        // map is copied at read time, so owner.map must already be set; Scene.loadScene reads
        // layers after loading the map.
        this.map = owner.map;
        int count = reader.readByte();
        this.segments = new MoveSegment[count];
        for (int i = 0; i < count; i++)
        {
            MoveSegment segment = null;
            if (reader.readByte() == 1)
            {
                segment = new LinearSegment();
                segment.read(reader, owner);
            }
            else
            {
                segment = new FixedSegment();
                segment.read(reader, owner);
            }
            this.segments[i] = segment;
        }
    }

    public final void paintAt(Graphics g, int frame)
    {
        MoveSegment segment = null;
        // The first segment whose inclusive range holds the frame wins, so with overlapping ranges
        // the earlier one is used. If none matches, nothing is drawn here and the frame delay is
        // left unchanged.
        for (int i = 0; i < this.segments.length; i++)
        {
            MoveSegment candidate = this.segments[i];
            if ((candidate.startTime <= frame) && (candidate.endTime >= frame))
            {
                segment = candidate;
                break;
            }
        }

        if (segment != null)
        {
            // The frame rate moves from startFps at startTime to endFps at endTime.
            Game.setFrameDelay(segment.startFps + (((segment.endFps - segment.startFps) * (frame - segment.startTime)) / Math.max(1, segment.endTime - segment.startTime)));
            // Example: startFps 10, endFps 20 over times 0..100 gives a delay of 10 + 10*50/100 =
            // 15 at frame 50. Scale is a percentage of the design size: scaleX 50 on a width of
            // 640 gives w 320.
            int w = (segment.scaleX * Game.designWidth) / 100;
            int h = (segment.scaleY * Game.designHeight) / 100;
            Point viewPoint = segment.pointAt(frame);
            if (viewPoint != null)
            {
                // Subtracting half the window turns the segment's centre point into the window's
                // top-left corner. With w 320 and h 180, the point (500,400) becomes (340,310),
                // and the clip starts at (160,90).
                viewPoint.x += (-w) >> 1;
                viewPoint.y += (-h) >> 1;
                g.setClip((Game.designWidth - w) >> 1, (Game.designHeight - h) >> 1, w, h);

                if (this.scene.mapMode == 1) //场景模式为地图
                {
                    this.map.sortDirty = true;
                    this.map.backSortPending = true;
                    this.map.frontSortPending = true;
                    this.map.scrollTo(viewPoint.x, viewPoint.y); //地图按屏幕显示坐标移动
                    this.map.render(g, false);
                }
                else //场景模式为剧情
                {
                    // In story mode the actors' render methods receive the view corner as tx, ty
                    // and draw at their path point minus it.
                    Scene scene = this.scene;
                    int tx = viewPoint.x;
                    int ty = viewPoint.y;

                    // 逐层渲染剧情对象：固定层 -> 侧面层 -> 额外层
                    // 后绘制的层覆盖在先绘制的层之上。

                    // Layer 0: 固定层
                    for (int i = 0; i < scene.fixedActors.length; i++)
                    {
                        scene.fixedActors[i].render(g, tx, ty);
                    }

                    // Layer 1: 侧面层
                    for (int i = 0; i < scene.sideActors.length; i++)
                    {
                        scene.sideActors[i].render(g, tx, ty);
                    }

                    // Layer 2: 额外层（覆盖在所有层之上）
                    for (int i = 0; i < scene.extraActors.length; i++)
                    {
                        scene.extraActors[i].render(g, tx, ty);
                    }
                }
            }
        }
    }
}
