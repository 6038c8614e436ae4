/*
 * Walks an actor toward random tiles on the map. When the actor's route is missing or used up,
 * tryMove picks a random tile, asks the actor to build a route to it and returns false without
 * moving. Later calls take one packed route entry per call, face the actor along it, and store the
 * pixel step in pendingDx and pendingDy.
 */
package app.movement;

import app.map.TileMap;
import app.sprite2.Actor;
import app.util.GameUtil;

public final class WanderMover implements MoveStrategy {
   int targetX;
   int targetY;
   int interval = 10;
   Actor actor;
   int speed;

   public WanderMover(Actor actor) {
      this.actor = actor;
      this.speed = actor.getSpeed();
   }

   @Override
   public final boolean tryMove(TileMap map) {
      if(this.actor.route == null || this.actor.routeIndex >= this.actor.route.length) {
         // no route left: pick a random tile on the map and plan a route to it
         this.targetX = GameUtil.nextIntInRange(0, map.mapWidth) * TileMap.tileSize;
         this.targetY = GameUtil.nextIntInRange(0, map.mapHeight) * TileMap.tileSize;
         this.actor.buildRoute(this.targetX, this.targetY);
         return false;
      } else if(this.actor.route != null && this.actor.routeIndex < this.actor.route.length) {
         // route entries hold the tile x in the low 16 bits and the tile y in the high 16 bits
         int nextX = (TileMap.tileSize >> 1) + (this.actor.route[this.actor.routeIndex] & 0xffff) * TileMap.tileSize;
         int nextY = (TileMap.tileSize >> 1) + (this.actor.route[this.actor.routeIndex] >>> 16) * TileMap.tileSize;
         int currentX = (TileMap.tileSize >> 1) + this.actor.tileX * TileMap.tileSize;
         int currentY = (TileMap.tileSize >> 1) + this.actor.tileY * TileMap.tileSize;
         int direction;
         // Direction 3 means x grows, 2 x shrinks, 0 y grows and 1 y shrinks; -1 covers the same
         // tile or an entry that is not a straight neighbour.
         if(nextY == currentY && nextX > currentX) {
            direction = 3;
         } else if(nextY == currentY && nextX < currentX) {
            direction = 2;
         } else if(nextX == currentX && nextY > currentY) {
            direction = 0;
         } else if(nextX == currentX && nextY < currentY) {
            direction = 1;
         } else {
            direction = -1;
         }

         // The move is checked from the tile under the actor's pixel position in that direction; a
         // refusal drops the route, so the next call picks a new target.
         if(!map.canMove(this.actor.x / TileMap.tileSize, this.actor.y / TileMap.tileSize, direction)) {
            this.actor.resetRoute();
            return false;
         } else {
            if(direction != -1) {
               this.actor.setDirectionIfFree(direction);
            }

            this.actor.pendingDx = nextX - currentX;
            this.actor.pendingDy = nextY - currentY;
            ++this.actor.routeIndex;
            return true;
         }
      } else {
         return false;
      }
   }
}
