/*
 * One path keyframe: position, animation sequence index and frame time.
 */
package game.scene;

import app.util.Point;

public final class PathPoint
{
    public Point point = new Point();
    public int sequence;
    public int time;
}
