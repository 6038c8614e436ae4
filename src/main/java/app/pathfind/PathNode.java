/*
 * Search node used by PathFinder. parent rebuilds the path and next chains the open and closed
 * lists. The three-argument constructor sets estimate to the Manhattan distance to
 * PathFinder.targetX and targetY, depth to the parent's depth plus one, and totalCost to their
 * sum. For example, a child of a depth-2 node that is 3 tiles from the target has totalCost 6.
 */
package app.pathfind;

public final class PathNode {

    public int x;

    public int y;

    public int depth;

    public int estimate;

    public int totalCost;

    public PathNode parent;

    public PathNode next;

    public PathNode() {
    }

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;

        int distY = Math.abs(PathFinder.targetY - y);
        int distX = Math.abs(PathFinder.targetX - x);

        this.estimate = distY + distX;

        if (parent != null) {
            this.depth = parent.depth + 1;
        } else {
            this.depth = 0;
        }

        this.totalCost = this.depth + this.estimate;
    }
}
