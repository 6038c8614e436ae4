/*
 * Wanders an actor by picking one of four directions at random on each call. It steers that way
 * only while the actor is less than range pixels from its start position in that direction. The
 * start is the actor's position at construction, and range is 32.
 */
package app.movement;

import app.map.TileMap;
import app.sprite2.Actor;
import app.util.GameUtil;

/**
 * 随机移动策略
 * 角色在一定范围内随机移动
 */
public final class RandomMove implements MoveStrategy {
    
    /** 关联的角色对象 */
    Actor actor;
    
    /** 移动起始X坐标 */
    protected int startX;
    
    /** 移动起始Y坐标 */
    protected int startY;

    /** 移动范围 */
    protected int range;

    /** 瓦片大小 */
    int tileSize;

    public RandomMove(Actor actor) {
        this.range = 32;
        this.actor = actor;
        this.tileSize = TileMap.tileSize;
        this.startX = actor.x;
        this.startY = actor.y;
    }

    public final boolean tryMove(TileMap map) {
        // tryMove returns true whether or not a steer call is made. For example, once actor.y is
        // 32 below startY, case 0 skips steering, so the actor can only go up, left or right.
        switch(GameUtil.nextPositiveInt() % 4) {
            case 0:
                if(actor.y - startY < range) {
                    actor.steerDown(map);
                }
                break;

            case 1:
                if(startY - actor.y < range) {
                    actor.steerUp(map);
                }
                break;

            case 2:
                if(startX - actor.x < range) {
                    actor.steerLeft(map);
                }
                break;

            case 3:
                if(actor.x - startX < range) {
                    actor.steerRight(map);
                }
                break;
        }

        return true;
    }
}
