/*
 * A best-first tile search in the manner of A*. The open and closed lists are static singly linked
 * lists headed by sentinel nodes, and each node's totalCost is its step depth plus its Manhattan
 * distance to the target. findPath stores the target tile in static fields before creating any
 * node, because the PathNode constructor reads them for its estimate. The lists and target are
 * static and shared, so calls to findPath must not overlap. Each constructor call replaces the
 * static instance.
 */
package app.pathfind;

import app.battle.BattleScene;
import app.map.TileMap;
import app.sprite2.Actor;
import game.GameSettings;

public final class PathFinder {

    public BattleScene battle;

    protected static int targetX;
    protected static int targetY;

    public PathFinder(BattleScene battleScene) {
        this.battle = battleScene;
        PathFinder.instance = this;
    }

    /**
     * Walks to the tail before appending, so each append costs time linear in the list length.
     */
    private static void addToList(PathNode list, PathNode node) {
        PathNode current = list;
        while (current.next != null) {
            current = current.next;
        }
        current.next = node;
    }

    /**
     * Starts at list.next to skip the sentinel, then does a linear scan by tile coordinates.
     */
    private static boolean containsNode(int nodeX, int nodeY, PathNode list) {
        boolean found = false;
        for (PathNode curr = list.next; curr != null; curr = curr.next) {
            if (curr.x == nodeX && curr.y == nodeY) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Finds a 4-connected path from the actor's tile to the target pixel's tile. It stores the
     * path in actor.route, first entry the start tile, and resets routeIndex to 0. It stores null
     * when no path exists.
     */
    public final int[] findPath(Actor actor, int targetPixelX, int targetPixelY) {
        PathNode current;
        PathNode bestNode;
        PathNode bestNext;

        // Converts pixels to tiles by integer division. With tileSize 16, pixel (40, 70) is tile
        // (2, 4).
        int startX = actor.x / TileMap.tileSize;
        int startY = actor.y / TileMap.tileSize;
        int destX = targetPixelX / TileMap.tileSize;
        int destY = targetPixelY / TileMap.tileSize;

        PathFinder.targetX = destX;
        PathFinder.targetY = destY;

        // Detaching everything after the sentinels drops nodes left over from an earlier call.
        PathFinder.openList.next = null;
        PathFinder.closedList.next = null;

        addToList(PathFinder.openList, new PathNode(startX, startY, null));

        current = null;
        
        while (PathFinder.openList.next != null) {
            // Linear scan for the lowest totalCost. The strict less-than comparison keeps the
            // earliest node when costs tie.
            bestNode = PathFinder.openList.next;
            bestNext = bestNode.next;
            current = bestNext;
            
            while (current != null) {
                if (current.totalCost < bestNode.totalCost) {
                    bestNode = current;
                }
                current = current.next;
            }
            
            current = bestNode;

            // On reaching the target the loop breaks with that node still in the open list. The
            // non-empty open list is how the code below tells success from failure.
            if (current.x == targetX && current.y == targetY) {
                break;
            }

            addToList(PathFinder.closedList, current);

            // Remove current from open list
            PathNode prev = PathFinder.openList;
            // bestNode has just been appended to the closed list while its next still points into
            // the open list. Clearing next here stops the closed list from running on into open
            // nodes.
            for (current = prev.next; current != null; current = prev.next) {
                if (current == bestNode) {
                    prev.next = current.next;
                    current.next = null;
                    break;
                }
                prev = current;
            }

            // Neighbours are visited up, left, down, right. A tile is added only when it is in
            // bounds, in neither list and walkable for the actor. So each tile enters the search
            // at most once, and its parent is fixed when it is first found.
            int d = 0;
            do {
                int nx = bestNode.x + DX[d];
                int ny = bestNode.y + DY[d];

                if (nx >= 0 && nx < battle.mapManager.mapWidth && ny >= 0
                        && ny < battle.mapManager.mapHeight && !containsNode(nx, ny, PathFinder.openList)
                        && !containsNode(nx, ny, PathFinder.closedList)) {
                    if (battle.mapManager.isWalkable(actor, nx, ny)) {
                        addToList(PathFinder.openList, new PathNode(nx, ny, bestNode));
                    }
                }
                d++;
            } while (d < 4);
        }

        // An empty open list means the search ran out without reaching the target.
        if (PathFinder.openList.next == null) {
            if (GameSettings.debugEnabled) {
                System.out.println("no way");
            }
            actor.route = null;
        } else {
            // The path is collected from target back to start, then reversed into actor.route so
            // that route[0] is the start tile. The buffer holds up to 512 entries. Each entry
            // packs y above x: tile (5, 3) becomes (3 << 16) + 5 = 196613.
            int[] pathBuffer = new int[512];

            int index = 0;
            for (bestNode = current; bestNode != null; bestNode = bestNode.parent) {
                pathBuffer[index] = (bestNode.y << 0x10) + bestNode.x;
                index++;
            }

            actor.route = new int[index];

            for (index = 0; index < actor.route.length; index++) {
                actor.route[actor.route.length - index - 1] = pathBuffer[index];
            }

            actor.routeIndex = 0;
        }

        // Both lists are emptied on exit so that no nodes are kept between calls.
        PathFinder.openList.next = null;
        PathFinder.closedList.next = null;
        return actor.route;
    }
    private static final int[] DX = { 0, -1, 0, 1 };
    private static final int[] DY = { -1, 0, 1, 0 };
    private static PathNode openList = new PathNode();
    private static PathNode closedList = new PathNode();
    public static PathFinder instance;
}
