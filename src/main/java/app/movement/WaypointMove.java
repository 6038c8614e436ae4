/*
 * Makes an actor follow its parent's trail by aiming at the first point stored in the parent's
 * trailX and trailY. The offset to that point is written to pendingDx and pendingDy. Horizontal
 * offset decides the facing first, and vertical offset decides it only when the horizontal one is
 * zero.
 */
package app.movement;

import app.map.TileMap;
import app.sprite2.Actor;

/**
 * 路径点移动策略
 * 沿目标角色 trailX/trailY 中记录的坐标点移动
 */
public final class WaypointMove implements MoveStrategy {
    
    /** 关联的角色对象 */
    public Actor actor;
    
    /** 目标角色 */
    public Actor target;

    public WaypointMove(Actor actor) {
        this.actor = actor;
        this.target = actor.parent;
    }

    public final boolean tryMove(TileMap map) {
        boolean moved = false;

        // trailY must hold at least one element whenever trailX does. The call returns true only
        // for a non-zero offset.
        if(target.trailX != null && target.trailX.size() != 0) {
            // The point is not removed here, so repeated calls aim at the same point until the
            // trail changes.
            actor.pendingDx = ((Integer)target.trailX.firstElement()).intValue() - actor.x;
            actor.pendingDy = ((Integer)target.trailY.firstElement()).intValue() - actor.y;

            if(actor.pendingDx > 0) {
                actor.setDirectionIfFree(3);  // 向右
                moved = true;
            } else if(actor.pendingDx < 0) {
                actor.setDirectionIfFree(2);  // 向左
                moved = true;
            } else if(actor.pendingDy > 0) {
                actor.setDirectionIfFree(0);  // 向下
                moved = true;
            } else if(actor.pendingDy < 0) {
                actor.setDirectionIfFree(1);  // 向上
                moved = true;
            }
        }

        return moved;
    }
}
