/*
 * Moves an actor one tile per call along a route of packed tile coordinates, and plans a short
 * route away from the actor's parent whenever none is left. With no route, or a used-up one,
 * tryMove asks the path finder for a path to a tile two steps away, trying four directions in
 * turn, and stores the result on the actor. Each later call decodes the next route entry and turns
 * the actor toward it. It then leaves the pixel offset in pendingDx and pendingDy for other code
 * to apply and advances routeIndex.
 */
package app.movement;

import app.map.TileMap;
import app.pathfind.PathFinder;
import app.sprite2.Actor;

public final class PathFollower implements MoveStrategy {
   int interval = 10;
   Actor actor;
   Actor parent;
   PathFinder pathFinder;
   int tileSize;
   /**
    * Always two tiles, so every planned target lies two tiles from the actor's current tile.
    */
   int stepSize;

   public PathFollower(Actor actor) {
      this.actor = actor;
      // The parent and the path finder are read once here, so later reassignment of the actor's
      // fields is not seen by this follower.
      this.parent = actor.parent;
      this.pathFinder = actor.pathFinder;
      this.tileSize = TileMap.tileSize;
      this.stepSize = TileMap.tileSize * 2;
   }

   @Override
   public final boolean tryMove(TileMap map) {
      // A new plan is needed when there is no route or routeIndex has passed its end; a planning
      // call moves nothing.
      if(this.actor.route == null || this.actor.routeIndex >= this.actor.route.length) {
         int dx = this.actor.x - this.parent.x;
         int dy = this.actor.y - this.parent.y;
         // preferred direction points away from the parent along the dominant axis
         int preferred = Math.abs(dx) > Math.abs(dy)?(dx >= 0?3:2):(dy >= 0?0:1);
         // Example: actor at (100, 40) and parent at (60, 50) give dx 40 and dy -10, so the x axis
         // dominates and preferred is 3, the direction that raises tile x; equal magnitudes go to
         // the y axis.
         int[] route = null;

         // try the preferred direction first, then the alternatives in a fixed order
         for(int attempt = 0; attempt < 4; ++attempt) {
            // Every order starts with the preferred direction, then takes the two perpendicular
            // ones, and tries the direction opposite to it, back toward the parent, last.
            int direction;
            switch(preferred) {
            case 0:
               switch(attempt) {
               case 0:
                  direction = 0;
                  break;
               case 1:
                  direction = 3;
                  break;
               case 2:
                  direction = 2;
                  break;
               case 3:
                  direction = 1;
                  break;
               default:
                  direction = -1;
               }
               break;
            case 1:
               switch(attempt) {
               case 0:
                  direction = 1;
                  break;
               case 1:
                  direction = 2;
                  break;
               case 2:
                  direction = 3;
                  break;
               case 3:
                  direction = 0;
                  break;
               default:
                  direction = -1;
               }
               break;
            case 2:
               switch(attempt) {
               case 0:
                  direction = 2;
                  break;
               case 1:
                  direction = 1;
                  break;
               case 2:
                  direction = 0;
                  break;
               case 3:
                  direction = 3;
                  break;
               default:
                  direction = -1;
               }
               break;
            case 3:
               switch(attempt) {
               case 0:
                  direction = 3;
                  break;
               case 1:
                  direction = 0;
                  break;
               case 2:
                  direction = 1;
                  break;
               case 3:
                  direction = 2;
                  break;
               default:
                  direction = -1;
               }
               break;
            default:
               direction = -1;
            }

            // The target is the tile under the actor's pixel position, shifted by two tiles:
            // direction 0 adds to y, 1 subtracts from y, 2 subtracts from x and 3 adds to x.
            int targetTileX = this.actor.x / TileMap.tileSize;
            int targetTileY = this.actor.y / TileMap.tileSize;
            switch(direction) {
            case 0:
               targetTileY += this.stepSize / TileMap.tileSize;
               break;
            case 1:
               targetTileY -= this.stepSize / TileMap.tileSize;
               break;
            case 2:
               targetTileX -= this.stepSize / TileMap.tileSize;
               break;
            case 3:
               targetTileX += this.stepSize / TileMap.tileSize;
            }

            // findPath takes pixel coordinates, so the target tile is scaled to its top-left
            // pixel; a null result makes the loop try the next direction.
            route = this.pathFinder.findPath(this.actor, targetTileX * TileMap.tileSize, targetTileY * TileMap.tileSize);
            if(route != null) {
               break;
            }
         }

         // If all four directions fail, the route stays null and the next call plans again, though
         // this call still returns true.
         this.actor.route = route;
         this.actor.routeIndex = 0;
         return true;
      } else if(this.actor.route != null && this.actor.routeIndex < this.actor.route.length) {
         // route entries hold the tile x in the low 16 bits and the tile y in the high 16 bits
         int nextX = (this.actor.route[this.actor.routeIndex] & 0xffff) * TileMap.tileSize + (TileMap.tileSize >> 1);
         int nextY = (this.actor.route[this.actor.routeIndex] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1);
         // Both points are tile centres, so their difference is a whole number of tiles, for
         // example tileSize for one step to the right.
         int currentX = this.actor.tileX * TileMap.tileSize + (TileMap.tileSize >> 1);
         int currentY = this.actor.tileY * TileMap.tileSize + (TileMap.tileSize >> 1);
         // Only a straight neighbour sets a facing; the same tile or a diagonal entry leaves the
         // facing unchanged.
         if(nextY == currentY && nextX > currentX) {
            this.actor.setDirectionIfFree(3);
         } else if(nextY == currentY && nextX < currentX) {
            this.actor.setDirectionIfFree(2);
         } else if(nextX == currentX && nextY > currentY) {
            this.actor.setDirectionIfFree(0);
         } else if(nextX == currentX && nextY < currentY) {
            this.actor.setDirectionIfFree(1);
         }

         // Walkability is checked for the tile under the actor's pixel position, not for the next
         // route tile; when it fails, the route is dropped so the next call plans a new one.
         if(!map.isWalkable(this.actor, this.actor.x / TileMap.tileSize, this.actor.y / TileMap.tileSize)) {
            this.actor.resetRoute();
            return false;
         } else {
            if(this.actor.getDirection() != -1) {
               this.actor.setDirectionIfFree(this.actor.getDirection());
               // The sprite sequence index is the direction plus 4, and it is set only when it
               // differs from the current one.
               if(this.actor.sprite.sequenceIndex != this.actor.getDirection() + 4) {
                  this.actor.sprite.setSequence(this.actor.getDirection() + 4);
               }
            }

            // The offset is stored, not applied; once routeIndex reaches route.length, the next
            // call plans again.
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
