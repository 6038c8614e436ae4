/*
 * Walks an actor along its existing route, one entry per tryMove call. Each call turns the actor
 * toward the next tile centre, writes the pixel offset to pendingDx and pendingDy, and advances
 * routeIndex. The entry is read at route[routeIndex] itself. The offset is measured from the
 * actor's pixel position rather than its tile centre.
 */
package app.movement;

import app.map.TileMap;
import app.sprite2.Actor;

/**
 * 路径跟随移动策略
 * 角色沿着预设的路径点移动
 */
public final class PathFollowMove implements MoveStrategy {
    
    /** 关联的角色对象 */
    public Actor actor;
    
    public int speed;

    public PathFollowMove(Actor actor) {
        this.actor = actor;
        this.speed = actor.getSpeed();
    }

    public final boolean tryMove(TileMap map) {
        boolean moved = false;

        if(actor.route != null && actor.routeIndex < actor.route.length) {
            int targetX = (actor.route[actor.routeIndex] & 0xFFFF) * TileMap.tileSize + (TileMap.tileSize >> 1);
            int targetY = (actor.route[actor.routeIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1);
            int centerX = actor.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
            int centerY = actor.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);

            int direction = -1;

            if(targetY == centerY && targetX > centerX) {
                direction = 3;  // 向右
            } else if(targetY == centerY && targetX < centerX) {
                direction = 2;  // 向左
            } else if(targetX == centerX && targetY > centerY) {
                direction = 0;  // 向下
            } else if(targetX == centerX && targetY < centerY) {
                direction = 1;  // 向上
            }

            // When the actor's current tile is not walkable for it, the route is reset and tryMove
            // returns false.
            if(!map.isWalkable(actor, actor.x / TileMap.tileSize, actor.y / TileMap.tileSize)) {
                actor.resetRoute();
            } else {
                // A diagonal or zero offset leaves direction at -1, and the facing is then not
                // changed.
                if(direction != -1) {
                    actor.setDirectionIfFree(direction);
                }

                // An actor at x 20 heading for a centre at 40 gets pendingDx 20.
                actor.pendingDx = targetX - actor.x;
                actor.pendingDy = targetY - actor.y;
                actor.routeIndex++;
                moved = true;
            }
        }

        return moved;
    }
}
