/*
 * Moves an actor toward its parent actor one tile step per tryMove call, or sends it to a random
 * tile when the parent cannot be reached. Nothing happens while the target's tileChanged flag is
 * set. When a tile next to the target is walkable, an unfinished route is stepped along; otherwise
 * a new one is requested from the PathFinder. When no neighbour is walkable, any unfinished route
 * is still followed; with no route left, a route to a random map tile is built. Route entries pack
 * tile y in the high 16 bits and tile x in the low 16 bits.
 */
package app.movement;

import app.map.TileMap;
import app.pathfind.PathFinder;
import app.sprite2.Actor;
import app.util.GameUtil;

/**
 * 接近移动策略
 * 角色主动接近目标角色
 */
public final class ApproachMove implements MoveStrategy {
    
    /** 关联的角色对象 */
    Actor actor;
    
    /** 目标角色 */
    Actor target;
    
    /** 寻路器实例 */
    PathFinder pathFinder;
    
    /** 随机移动的目标X坐标 */
    int targetX;
    
    /** 随机移动的目标Y坐标 */
    int targetY;
    
    /** 瓦片大小 */
    int tileSize;
    
    /** 移动范围 */
    int range;
    
    protected int startX;
    protected int startY;

    /**
     * target and pathFinder are copied from the actor once here. tryMove uses these copies, not
     * the actor's current parent.
     */
    public ApproachMove(Actor actor) {
        this.range = 32;
        this.actor = actor;
        this.target = actor.parent;
        this.pathFinder = actor.pathFinder;
        this.tileSize = TileMap.tileSize;
        this.startX = actor.x;
        this.startY = actor.y;
    }

    /**
     * Does nothing while the target's tileChanged is set. targetApproachable is true when any of
     * the four tiles next to the target is walkable for this actor.
     */
    public final boolean tryMove(TileMap map) {
        // Becomes true only when a step offset is written to pendingDx and pendingDy.
        boolean moved = false;

        if(!target.tileChanged) {
            Actor a = actor;
            Actor t = target;
            boolean targetApproachable = map.isWalkable(a, t.tileX - 1, t.tileY)
                    || map.isWalkable(a, t.tileX + 1, t.tileY)
                    || map.isWalkable(a, t.tileX, t.tileY - 1)
                    || map.isWalkable(a, t.tileX, t.tileY + 1);

            if(targetApproachable) {
                if(!target.tileChanged
                        && actor.route != null
                        && actor.routeIndex < actor.route.length) {
                    if(actor.route != null && actor.routeIndex < actor.route.length) {
                        // The step reads route[routeIndex - 2], so routeIndex runs two ahead of
                        // the entry being walked to. For example, a fresh route with routeIndex 2
                        // first targets route[0].
                        if(actor.routeIndex < 2) {
                            moved = false;
                        } else {
                            // Decodes the packed entry into a tile-centre pixel. With tileSize 16
                            // and entry (3 << 16) + 5, nextX = 5*16+8 = 88 and nextY = 3*16+8 =
                            // 56.
                            int nextX = (actor.route[actor.routeIndex - 2] & 0xFFFF) * TileMap.tileSize
                                    + (TileMap.tileSize >> 1);
                            int nextY = (actor.route[actor.routeIndex - 2] >>> 16) * TileMap.tileSize
                                    + (TileMap.tileSize >> 1);
                            int centerX = actor.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
                            int centerY = actor.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);

                            // Direction codes are 3 right, 2 left, 0 down and 1 up. When the next
                            // centre is diagonal to or equal to the current one, the facing is
                            // left unchanged.
                            if(nextY == centerY && nextX > centerX) {
                                actor.setDirectionIfFree(3);
                            } else if(nextY == centerY && nextX < centerX) {
                                actor.setDirectionIfFree(2);
                            } else if(nextX == centerX && nextY > centerY) {
                                actor.setDirectionIfFree(0);
                            } else if(nextX == centerX && nextY < centerY) {
                                actor.setDirectionIfFree(1);
                            }

                            // If the actor's current pixel tile is not walkable for it, the route
                            // is dropped and no step is made.
                            if(!map.isWalkable(actor, actor.x / TileMap.tileSize, actor.y / TileMap.tileSize)) {
                                actor.resetRoute();
                            } else {
                                // behaviorGroup 7 or 8 forces direction 0 and sequence 0.
                                // Otherwise the sequence is the direction for a zero-length step
                                // and the direction + 4 for a real one.
                                if(actor.getDirection() != -1) {
                                    byte turnDir = actor.behaviorGroup;
                                    if(turnDir != 7) {
                                        turnDir = actor.behaviorGroup;
                                        if(turnDir != 8) {
                                            actor.setDirectionIfFree(actor.getDirection());
                                            if(nextX == centerX && nextY == centerY) {
                                                if(actor.sprite.sequenceIndex != actor.getDirection()) {
                                                    actor.sprite.setSequence(actor.getDirection());
                                                }
                                            } else if(actor.sprite.sequenceIndex != actor.getDirection() + 4) {
                                                actor.sprite.setSequence(actor.getDirection() + 4);
                                            }
                                        } else {
                                            actor.setDirectionIfFree(0);
                                            actor.sprite.setSequence(0);
                                        }
                                    } else {
                                        actor.setDirectionIfFree(0);
                                        actor.sprite.setSequence(0);
                                    }
                                }

                                // Offset between tile centres. One tile to the right with tileSize
                                // 16 gives pendingDx 16 and pendingDy 0.
                                actor.pendingDx = nextX - centerX;
                                actor.pendingDy = nextY - centerY;
                                actor.routeIndex++;
                                moved = true;
                            }
                        }
                    }
                } else {
                    // Here the target's tile is derived from its pixel position divided by the
                    // tile size.
                    int targetTileX = t.x / TileMap.tileSize;
                    int targetTileY = t.y / TileMap.tileSize;
                    int[][] result = new int[4][];

                    // A path is searched only when the target's own tile is walkable for this
                    // actor; otherwise actor.route becomes null.
                    if(map.isWalkable(a, targetTileX, targetTileY)) {
                        // findPath also stores the route in actor.route and sets routeIndex to 0
                        // itself. The assignments below then set routeIndex to 2.
                        int[] route = pathFinder.findPath(a, t.x, t.y);
                        if(route != null) {
                            result[0] = route;
                        }
                    }

                    int[] selectedRoute = result[0];
                    actor.route = selectedRoute;
                    actor.routeIndex = 2;
                    // A route of fewer than two entries is discarded, because stepping begins at
                    // routeIndex 2.
                    if(actor.route != null && actor.route.length < actor.routeIndex) {
                        actor.route = null;
                    }
                }
            } else if(actor.route != null && actor.routeIndex < actor.route.length) {
                if(actor.route != null && actor.routeIndex < actor.route.length) {
                    if(actor.routeIndex < 2) {
                        moved = false;
                    } else {
                        int nextX = (actor.route[actor.routeIndex - 2] & 0xFFFF) * TileMap.tileSize
                                + (TileMap.tileSize >> 1);
                        int nextY = (actor.route[actor.routeIndex - 2] >>> 16) * TileMap.tileSize
                                + (TileMap.tileSize >> 1);
                        int centerX = actor.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
                        int centerY = actor.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);

                        if(nextY == centerY && nextX > centerX) {
                            actor.setDirectionIfFree(3);
                        } else if(nextY == centerY && nextX < centerX) {
                            actor.setDirectionIfFree(2);
                        } else if(nextX == centerX && nextY > centerY) {
                            actor.setDirectionIfFree(0);
                        } else if(nextX == centerX && nextY < centerY) {
                            actor.setDirectionIfFree(1);
                        }

                        // This path tests map.canMove on the actor's tile instead of isWalkable.
                        // It sets the facing and step offset but changes no animation sequence.
                        if(!map.canMove(actor.x / TileMap.tileSize, actor.y / TileMap.tileSize, -1)) {
                            actor.resetRoute();
                        } else {
                            actor.pendingDx = nextX - centerX;
                            actor.pendingDy = nextY - centerY;
                            actor.routeIndex++;
                            moved = true;
                        }
                    }
                }
            } else {
                // With no route left, a random tile over the whole map is chosen. buildRoute is
                // given that tile's top-left pixel corner.
                int mapWidth = map.mapWidth;
                targetX = GameUtil.nextIntInRange(0, mapWidth) * TileMap.tileSize;
                int mapHeight = map.mapHeight;
                targetY = GameUtil.nextIntInRange(0, mapHeight) * TileMap.tileSize;
                actor.buildRoute(targetX, targetY);
            }
        }

        return moved;
    }
}
