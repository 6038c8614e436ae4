/*
 * Represents a character on a tile map, with a pixel position inherited from Entity, a current
 * tile cell, several Animation layers and a queue of pending motion. Each frame, update may ask
 * the attached MoveStrategy for a new move once the queue is empty. It then moves at most one
 * speed step per axis, records a trail for a follower, picks an animation from direction and
 * poseColumn, and refreshes the tile cell. The steer methods check the tile ahead on the TileMap
 * and queue motion forward or sideways, while the slide methods move the actor at once in steps.
 * Actors talk to the map through its sortDirty and centerPending flags, and render draws the
 * sprite anchored at x and getBottom.
 */
package app.sprite2;

import game.GameSettings;
import game.Game;
import app.animation.Animation;
import app.animation.Box;
import app.pathfind.PathFinder;
import app.util.GameUtil;
import app.util.Rect2;
import app.map.TileMap;
import app.movement.ApproachMove;
import app.movement.MoveStrategy;
import app.movement.PathFollowMove;
import app.movement.PathFollower;
import app.movement.RandomMove;
import app.movement.WanderMover;
import app.movement.WaypointMove;
import core.Drawable;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor extends Entity implements Drawable {
    /**
     * Tile path walked from routeIndex onward. hasRoute is true while routeIndex is still inside
     * it, render draws it when debugVerbose is on, and resetRoute clears it together with pending
     * motion.
     */
    public int[] route;
    public boolean tileChanged;
    public int routeIndex;
    public String name;
    /**
     * Recent positions, filled by update only when trailEnabled is set. setParent creates these
     * vectors on the parent actor, not on the child, and setPosition cuts them back to the single
     * new position.
     */
    public Vector trailX;
    public Vector trailY;
    public boolean trailEnabled;
    public boolean statsVisible;
    /**
     * Sequence captured by playAnimation and restored by updateAnimation when the one-shot
     * finishes. setDirection does not write it, so a one-shot started there returns to whatever
     * value playAnimation last saved.
     */
    private int savedSequence;
    private boolean playingOneShot;
    /**
     * 0 while standing and 1 after a call to update that moved the actor. It selects the column of
     * FRAME_TABLE.
     */
    protected int poseColumn;
    public boolean loaded;
    public boolean frozen;
    public Actor next;
    public Actor prev;
    /**
     * When set, this actor's parent receives trail vectors through setParent.
     */
    public Actor parent;
    public boolean isPaused;
    /**
     * Assigned by setBehavior. update calls its tryMove only when no motion is queued and the
     * other gates in update pass.
     */
    public MoveStrategy behavior;
    /**
     * Last position passed to setPosition, or the inherited position at the time of construction.
     */
    protected int placedX;
    protected int placedY;
    public boolean attacking;
    public boolean hurt;
    public boolean dying;
    public int target;
    /**
     * Static, so one switch gates AI moves for every actor at once. The static block sets it to
     * true.
     */
    public static boolean aiEnabled;
    public boolean hidden;
    /**
     * AI active: set with loaded when an enemy spawns and cleared when it is hidden; a dying
     * enemy keeps it so its death script still runs.
     */
    public boolean aiActive;
    public Animation baseSprite;
    public Animation sprite;
    public Animation iconSprite;
    public Animation bubbleSprite;
    public Animation extraSprite;
    /**
     * 0 down, 1 up, 2 left, 3 right, as canSee and the slide methods show. A value of 4 or more
     * comes only from setDirection and stands for a raw sequence index.
     */
    private int direction;
    public int iconFrame;
    public int bubbleFrame;
    public boolean showBubble;
    /**
     * Step size used by update and by the slide methods. The steer methods and getStepOffset use
     * currentSpeed instead, and setSpeed keeps the two equal.
     */
    protected int speed;
    public int currentSpeed;
    /**
     * Pixels still queued on each axis. The steer methods add to these, update takes one speed
     * step off them per call, and isStopped checks that both are zero.
     */
    public int pendingDx;
    public int pendingDy;
    public int enemyType;
    /**
     * Defaults to 2. Faction 1 switches every tile test in this class from isFree and isWalkable
     * to collision-value or canStep checks.
     */
    public int faction;
    /**
     * Cell of x and y divided by tileSize, kept current by updateTileCoords. buildRoute starts its
     * path from this cell.
     */
    public int tileX;
    public int tileY;
    protected boolean blocked;
    /**
     * Two-element {x, y} array written only through setPushOffset.
     */
    public int[] pushOffset;
    public byte behaviorGroup;
    public final byte CODE_0;
    public final byte CODE_1;
    public final byte CODE_2;
    public final byte CODE_3;
    public final byte CODE_4;
    public final byte CODE_5;
    public final byte CODE_6;
    public final byte CODE_7;
    public final byte CODE_8;
    public final byte CODE_9;
    private int stepMargin;
    private int[][] FRAME_TABLE;
    public int[] stateTimers;
    public final short SCORE_SMALL;
    public final short SCORE_MEDIUM;
    public final short SCORE_LARGE;
    public int coins;
    public int level;
    protected int boostTicks;
    protected int lockTicks;
    public byte heroAction;
    public byte lastMoveY;
    public final int MAX_COUNT;
    public boolean scriptReady;
    public int[] collisionBuf;
    protected int hitRadiusX;
    protected int hitRadiusY;
    public boolean moved;
    /**
     * Sign of motion for each direction index 0..3, matching the signs that getStepOffset returns.
     */
    public static final int[] DIRECTION_SIGNS;
    private boolean active;
    protected int baseSpeed;
    public PathFinder pathFinder;
    public TileMap tileMap;

    /**
     * Sets the defaults only. No sprite is loaded here, so sprite stays null until loadSprite
     * runs. updateAnimation loads it on its first normal update, but render, setDirection and the
     * hit-box getters read sprite directly.
     */
    public Actor() {
        this.faction = 2;
        this.pushOffset = new int[2];
        this.hidden = false;
        this.blocked = false;
        this.behaviorGroup = -1;
        this.CODE_0 = 0;
        this.CODE_1 = 1;
        this.CODE_2 = 2;
        this.CODE_3 = 3;
        this.CODE_4 = 4;
        this.CODE_5 = 5;
        this.CODE_6 = 6;
        this.CODE_7 = 7;
        this.CODE_8 = 8;
        this.CODE_9 = 9;
        this.boostTicks = 0;
        this.lockTicks = 0;
        this.loaded = false;
        this.statsVisible = false;
        this.heroAction = 0;
        this.lastMoveY = 0;
        this.MAX_COUNT = 99;
        this.scriptReady = false;
        this.collisionBuf = new int[4];
        this.hitRadiusX = 4;
        this.hitRadiusY = 4;
        this.moved = false;
        this.active = true;
        this.speed = 8;
        this.baseSpeed = 4;
        // currentSpeed starts equal to speed (8), so the steer look-ahead begins at 8 + 4 = 12
        // pixels.
        this.currentSpeed = this.speed;
        this.tileChanged = true;
        // One row per direction 0..3 and one column per poseColumn, so standing plays sequence d
        // and walking plays d + 4.
        this.FRAME_TABLE = new int[][] { { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
        this.stepMargin = 4;
        this.stateTimers = new int[4];
        this.SCORE_SMALL = 1000;
        this.SCORE_MEDIUM = 2000;
        this.SCORE_LARGE = 3000;
        this.coins = 0;
        this.level = 1;
        this.frozen = false;
        this.target = -1;
        this.attacking = false;
        this.hurt = false;
        this.dying = false;
    }
    
    /**
     * Sets the same defaults as the no-argument constructor, then wires the parent, path finder
     * and map, and loads the sprite for spriteId.
     */
    public Actor(final int spriteId, final Actor parent, final PathFinder pathFinder, final TileMap tileMap) {
        this.faction = 2;
        this.pushOffset = new int[2];
        this.hidden = false;
        this.blocked = false;
        this.behaviorGroup = -1;
        this.CODE_0 = 0;
        this.CODE_1 = 1;
        this.CODE_2 = 2;
        this.CODE_3 = 3;
        this.CODE_4 = 4;
        this.CODE_5 = 5;
        this.CODE_6 = 6;
        this.CODE_7 = 7;
        this.CODE_8 = 8;
        this.CODE_9 = 9;
        this.boostTicks = 0;
        this.lockTicks = 0;
        this.loaded = false;
        this.statsVisible = false;
        this.heroAction = 0;
        this.lastMoveY = 0;
        this.MAX_COUNT = 99;
        this.scriptReady = false;
        this.collisionBuf = new int[4];
        this.hitRadiusX = 4;
        this.hitRadiusY = 4;
        this.moved = false;
        this.active = true;
        this.speed = 8;
        this.baseSpeed = 4;
        this.currentSpeed = this.speed;
        this.tileChanged = true;
        this.FRAME_TABLE = new int[][] { { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
        this.stepMargin = 4;
        this.stateTimers = new int[4];
        this.SCORE_SMALL = 1000;
        this.SCORE_MEDIUM = 2000;
        this.SCORE_LARGE = 3000;
        this.coins = 0;
        this.level = 1;
        this.frozen = false;
        this.target = -1;
        this.attacking = false;
        this.hurt = false;
        this.dying = false;
        // setParent runs before any movement, so the parent records a trail from its very first
        // move after this.
        this.setParent(parent);
        this.pathFinder = pathFinder;
        this.tileMap = tileMap;
        // spriteId must be set before loadSprite, because loadSprite uses it to index
        // Game.npcList.
        super.spriteId = spriteId;
        // Records the inherited x and y as the placed position. These hold whatever Entity has at
        // construction time, not a position given to this constructor.
        this.setPlacedPosition(super.x, super.y);
        this.loadSprite();
    }
    
    private void setPlacedPosition(final int x, final int y) {
        this.placedX = x;
        this.placedY = y;
    }
    
    private int distanceTo(final Actor actor) {
        // Squares the offsets on both axes and passes the sum to GameUtil.sqrt, truncating the
        // result to int. Large coordinate gaps can overflow the int product before the call.
        return (int)GameUtil.sqrt((super.x - actor.x) * (super.x - actor.x) + (super.y - actor.y) * (super.y - actor.y));
    }
    
    private void clearPending() {
        this.pendingDx = 0;
        this.pendingDy = 0;
    }
    
    /**
     * tileChanged is true only on the call where the actor's tile cell changed. A call that finds
     * the same cell clears it.
     */
    private void updateTileCoords() {
        // Java integer division truncates toward zero, so any x from -(tileSize - 1) to tileSize -
        // 1 lands in cell 0.
        final int cellX = super.x / TileMap.tileSize;
        final int cellY = super.y / TileMap.tileSize;
        if (this.tileX == cellX && this.tileY == cellY) {
            this.tileChanged = false;
            return;
        }
        this.tileChanged = true;
        this.tileX = cellX;
        this.tileY = cellY;
    }
    
    /**
     * Look-ahead in pixels for the steer methods: speed plus stepMargin, with the sign of the
     * direction. With the defaults, down and right give +12 and up and left give -12.
     */
    private int getStepOffset(final int dir) {
        // A direction of 4 or more matches no case and yields 0, so the look-ahead becomes zero.
        int offset = 0;
        switch (dir) {
            case 0: {
                offset = this.currentSpeed + this.stepMargin;
                break;
            }
            case 1: {
                offset = -this.currentSpeed - this.stepMargin;
                break;
            }
            case 2: {
                offset = -this.currentSpeed - this.stepMargin;
                break;
            }
            case 3: {
                offset = this.currentSpeed + this.stepMargin;
                break;
            }
        }
        return offset;
    }
    
    private boolean moveTo(final int x, final int y) {
        // Writes the position only. It does not refresh the tile cell or flags, which is why every
        // caller runs updateTileCoords afterwards.
        super.x = x;
        super.y = y;
        return true;
    }
    
    public static void clearStatics() {
    }
    
    public final int getDirection() {
        return this.direction;
    }
    
    public final int normalizeDirection() {
        // Folds the horizontal directions onto the vertical ones: left (2) becomes down (0) and
        // right (3) becomes up (1). Raw sequence values of 4 or more stay as they are.
        if (this.direction == 2) {
            this.direction = 0;
        }
        else if (this.direction == 3) {
            this.direction = 1;
        }
        return this.direction;
    }
    
    public final int getReverseDirection() {
        // Swaps down with up and left with right. Any other value falls back to the default of 1
        // (up).
        int reverse = 1;
        switch (this.direction) {
            case 0: {
                reverse = 1;
                break;
            }
            case 1: {
                reverse = 0;
                break;
            }
            case 2: {
                reverse = 3;
                break;
            }
            case 3: {
                reverse = 2;
                break;
            }
        }
        return reverse;
    }
    
    public final int[] getCollisionRect() {
        // Returns {x, y, width, height} in world coordinates, built from the current frame's box
        // with colorIndex 0 offset by the actor's position. If several boxes match, the last one
        // wins. If none match, the array is all zeros.
        final int[] rect = new int[4];
        final Box[] boxes = this.sprite.getCurrentFrame().boxes;
        for (int i = 0; i < boxes.length; ++i) {
            final Box box = boxes[i];
            if (box.colorIndex == 0) {
                try {
                    rect[0] = super.x + box.x;
                    rect[1] = super.y + box.y;
                    rect[2] = box.width;
                    rect[3] = box.height;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return rect;
    }
    
    @Override
    public final int getBottom() {
        // The foot line. Tile tests, the draw anchor and isInView all measure from here, not from
        // y.
        return super.y + super.extraHeight;
    }
    
    public final void setSpeed(final int speed) {
        // Only a real change has an effect. It also clears the queued motion, which was queued in
        // steps of the old speed.
        if (this.speed != speed) {
            this.speed = speed;
            this.currentSpeed = speed;
            this.clearPending();
        }
    }
    
    /**
     * Moves the actor at once in speed-sized steps until distance pixels are used up or the cell under
     * the feet is blocked. A negative distance moves up instead.
     */
    public final void slideDown(final TileMap tileMap, int distance) {
        // posX never changes in this method, so every step tests the same column. The row is read
        // each time from the live getBottom.
        int posX = super.x;
        int posY = super.y;
        // Turns the actor to face down unless a one-shot or a raw sequence holds the direction.
        this.setDirectionIfFree(0);
        final int speed = this.speed;
        if (distance > 0) {
            while (distance > 0) {
                final int col = posX / TileMap.tileSize;
                // Row of the cell the feet would reach after one more step down. The loop stops
                // before entering a cell that fails the test.
                final int row = (this.getBottom() + speed) / TileMap.tileSize;
                // Faction 1 needs collision value 0 or 4 in the target cell. Other factions ask
                // isFree.
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(col, row, 0) && !tileMap.hasCollisionValue(col, row, 4)) {
                        break;
                    }
                    // distance drops a whole step at a time, so the move can overshoot by up to speed -
                    // 1. For example, distance = 10 at speed 8 moves 16 px.
                    this.moveTo(super.x, super.y + speed);
                    posY += speed;
                    distance -= speed;
                }
                else {
                    if (!tileMap.isFree(col, row)) {
                        break;
                    }
                    this.moveTo(super.x, super.y + speed);
                    posY += speed;
                    distance -= speed;
                }
            }
        }
        else if (distance < 0) {
            while (distance < 0) {
                final int reverseCol = posX / TileMap.tileSize;
                final int reverseRow = (this.getBottom() - speed) / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(reverseCol, reverseRow, 0) && !tileMap.hasCollisionValue(reverseCol, reverseRow, 4)) {
                        break;
                    }
                    this.moveTo(super.x, super.y - speed);
                    posY -= speed;
                    distance += speed;
                }
                else {
                    if (!tileMap.isFree(reverseCol, reverseRow)) {
                        break;
                    }
                    this.moveTo(super.x, super.y - speed);
                    posY -= speed;
                    distance += speed;
                }
            }
        }
        // Sets tileMap.centerPending when this actor's spriteId equals Game.focusActorId.
        if (Game.focusActorId == super.spriteId) {
            tileMap.centerPending = true;
        }
        // The cell is refreshed once after the whole slide, so tileChanged describes the net move.
        this.updateTileCoords();
        // y has changed, so the map is told its draw order may be stale. slideLeft and slideRight
        // do not set this.
        tileMap.sortDirty = true;
    }

    @Override
    public void render(final Graphics graphics, final int cameraX, final int cameraY) {
        // The debug overlay highlights the current cell, then joins the centres of consecutive
        // route tiles.
        if (GameSettings.debugVerbose) {
            graphics.setColor(65280);
            graphics.fillRect(this.tileX * TileMap.tileSize - cameraX - 2, this.tileY * TileMap.tileSize - cameraY - 2, TileMap.tileSize + 4, TileMap.tileSize + 4);
            if (this.route != null) {
                graphics.setColor(16711680);
                for (int i = 0; i < this.route.length - 1; ++i) {
                    // The low 16 bits are the tile column and the bits from 16 up are the row. For
                    // example, (3 << 16) + 5 is tile (5, 3), whose centre is at 5 * tileSize +
                    // tileSize / 2.
                    graphics.drawLine((this.route[i] & 0xFFFF) * TileMap.tileSize + (TileMap.tileSize >> 1) - cameraX, (this.route[i] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1) - cameraY, (this.route[i + 1] & 0xFFFF) * TileMap.tileSize + (TileMap.tileSize >> 1) - cameraX, (this.route[i + 1] >>> 16) * TileMap.tileSize + (TileMap.tileSize >> 1) - cameraY);
                }
            }
        }
        if (this.visible) {
            this.sprite.paint(graphics, super.x - cameraX, this.getBottom() - cameraY);
            // iconFrame is 1-based, and 0 means no icon. Frame n plays sequence n - 1 looping, and
            // the icon animation is created once and kept until dispose.
            if (this.iconFrame != 0 && GameSettings.taskIconsEnabled) {
                if (this.iconSprite == null) {
                    this.iconSprite = new Animation("/rpg/sprite/" + GameSettings.taskIconName);
                }
                this.iconSprite.play(this.iconFrame - 1, -1);
                // Anchored at the top of the actor, height pixels above its feet.
                this.iconSprite.paint(graphics, super.x - cameraX, this.getBottom() - cameraY - super.height);
            }
            if (this.showBubble) {
                if (this.bubbleSprite == null) {
                    this.bubbleSprite = new Animation("/rpg/sprite/" + GameSettings.defaultEmoteName);
                }
                // The bubble plays once. When it finishes, it is released and showBubble is
                // cleared, so each trigger shows it one time.
                this.bubbleSprite.play(this.bubbleFrame, 1);
                // Drawn 15 pixels lower than the icon, at the same x.
                this.bubbleSprite.paint(graphics, super.x - cameraX, this.getBottom() - cameraY - super.height + 15);
                if (this.bubbleSprite.isFinished()) {
                    this.showBubble = false;
                    this.bubbleSprite.release();
                    this.bubbleSprite = null;
                }
            }
        }
    }
    
    /**
     * True when the actor's box (centred on x, spanning bottom - height to bottom) overlaps or
     * touches the rectangle (rectX, rectY, rectW, rectH). Edges count as inside.
     */
    @Override
    public final boolean isInView(final int rectX, final int rectY, final int rectW, final int rectH) {
        // For width 16 and x = 100, the box spans 92 to 108, so a rectangle with rectX = 108 still
        // counts as in view.
        return super.x + (super.width >> 1) >= rectX && super.x - (super.width >> 1) <= rectX + rectW && this.getBottom() >= rectY && this.getBottom() - super.height <= rectY + rectH;
    }
    
    public final boolean canSee(final Actor actor) {
        // Checks only the sign on the facing axis, leaving the other axis free. A raw direction of
        // 4 or more never sees anything. The target must also be closer than 64 pixels.
        boolean inFront = false;
        switch (this.direction) {
            case 0: {
                if (actor.y > super.y) {
                    inFront = true;
                    break;
                }
                break;
            }
            case 1: {
                if (actor.y < super.y) {
                    inFront = true;
                    break;
                }
                break;
            }
            case 2: {
                if (actor.x < super.x) {
                    inFront = true;
                    break;
                }
                break;
            }
            case 3: {
                if (actor.x > super.x) {
                    inFront = true;
                    break;
                }
                break;
            }
        }
        return inFront && this.distanceTo(actor) < 64;
    }
    
    public final boolean isWithinDistance(final Actor actor, final int range) {
        // Strictly less than range, and frozen or hidden actors never count.
        return !actor.frozen && !actor.hidden && this.distanceTo(actor) < range;
    }
    
    public final boolean isWithinBox(final Actor actor, final int rangeX, final int rangeY) {
        // Inclusive on both axes, so an actor exactly rangeX away still counts. Frozen or hidden
        // actors are excluded.
        return !actor.frozen && !actor.hidden && Math.abs(super.x - actor.x) <= rangeX && Math.abs(super.y - actor.y) <= rangeY;
    }
    
    public final void setBehavior(final int kind) {
        // Clears the route and queued motion first, so the new strategy starts from rest. Kinds
        // outside 0..5 fall back to the same strategy as kind 0.
        this.resetRoute();
        MoveStrategy behavior = null;
        switch (kind) {
            case 0: {
                behavior = new PathFollowMove(this);
                break;
            }
            case 1: {
                behavior = new ApproachMove(this);
                break;
            }
            case 2: {
                behavior = new PathFollower(this);
                break;
            }
            case 3: {
                behavior = new WanderMover(this);
                break;
            }
            case 4: {
                behavior = new WaypointMove(this);
                break;
            }
            case 5: {
                behavior = new RandomMove(this);
                break;
            }
            default: {
                behavior = new PathFollowMove(this);
                break;
            }
        }
        this.behavior = behavior;
    }
    
    @Override
    public final void setPosition(final int nx, final int ny) {
        // Teleports the actor. The cell, trail and placed position are all reset to match, so a
        // follower's trail does not join the old spot to the new one.
        super.setPosition(nx, ny);
        this.updateTileCoords();
        if (this.trailX != null) {
            this.trailX.removeAllElements();
            this.trailY.removeAllElements();
            this.trailX.addElement(new Integer(nx));
            this.trailY.addElement(new Integer(ny));
        }
        this.setPlacedPosition(nx, ny);
    }
    
    /**
     * Mirror of slideDown. A positive distance walks up, testing the cell one step above the feet,
     * and a negative distance walks down.
     */
    public final void slideUp(final TileMap tileMap, int distance) {
        int posX = super.x;
        int posY = super.y;
        this.setDirectionIfFree(1);
        final int speed = this.speed;
        if (distance > 0) {
            while (distance > 0) {
                final int col = posX / TileMap.tileSize;
                final int row = (this.getBottom() - speed) / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(col, row, 0) && !tileMap.hasCollisionValue(col, row, 4)) {
                        break;
                    }
                    this.moveTo(super.x, super.y - speed);
                    posY -= speed;
                    distance -= speed;
                }
                else {
                    if (!tileMap.isFree(col, row)) {
                        break;
                    }
                    this.moveTo(super.x, super.y - speed);
                    posY -= speed;
                    distance -= speed;
                }
            }
        }
        else if (distance < 0) {
            while (distance < 0) {
                final int reverseCol = posX / TileMap.tileSize;
                final int reverseRow = (this.getBottom() + speed) / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(reverseCol, reverseRow, 0) && !tileMap.hasCollisionValue(reverseCol, reverseRow, 4)) {
                        break;
                    }
                    this.moveTo(super.x, super.y + speed);
                    posY += speed;
                    distance += speed;
                }
                else {
                    if (!tileMap.isFree(reverseCol, reverseRow)) {
                        break;
                    }
                    this.moveTo(super.x, super.y + speed);
                    posY += speed;
                    distance += speed;
                }
            }
        }
        if (Game.focusActorId == super.spriteId) {
            tileMap.centerPending = true;
        }
        this.updateTileCoords();
        tileMap.sortDirty = true;
    }
    
    public final void setParent(final Actor parent) {
        // Gives the parent fresh, empty trail vectors and turns its trail recording on. Any trail
        // the parent already had is dropped, and a null parent only clears the field.
        this.parent = parent;
        if (parent != null) {
            this.parent.trailX = new Vector();
            this.parent.trailY = new Vector();
            this.parent.trailEnabled = true;
        }
    }
    
    public void loadSprite() {
        // A negative spriteId skips the character sprite, leaving sprite as it was (possibly
        // null). The base sprite and the loaded flag are set in every case.
        if (super.spriteId >= 0) {
            this.name = Game.npcList[super.spriteId].name;
            // The previous Animation instance is passed to the constructor together with the
            // resource path.
            this.sprite = new Animation(this.sprite, "/rpg/sprite/" + Game.npcList[super.spriteId].path);
            // Width and height come from the first frame of the current sequence.
            this.updateSizeFromFrame();
        }
        this.baseSprite = new Animation(this.baseSprite, "/rpg/sprite/A_00");
        this.loaded = true;
    }
    
    @Override
    public final void dispose() {
        if (this.iconSprite != null) {
            this.iconSprite.release();
            this.iconSprite = null;
        }
        if (this.bubbleSprite != null) {
            this.bubbleSprite.release();
            this.bubbleSprite = null;
        }
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }
        if (this.extraSprite != null) {
            this.extraSprite.release();
            this.extraSprite = null;
        }
        if (this.baseSprite != null) {
            this.baseSprite.release();
            this.baseSprite = null;
        }
    }
    
    public final void setDirectionIfFree(final int dir) {
        // Ignored while a raw sequence (4 or more) is set or a one-shot is playing. The steer
        // methods rely on this to detect that the actor could not turn.
        if (this.direction < 4 && !this.playingOneShot) {
            this.direction = dir;
        }
    }
    
    public final void setPushOffset(final int pushX, final int pushY) {
        this.pushOffset[0] = pushX;
        this.pushOffset[1] = pushY;
    }
    
    /**
     * Moves right in speed-sized steps. Unlike the vertical slides, posX advances each step, so
     * each test looks one step further right along the row under the feet.
     */
    public final void slideRight(final TileMap tileMap, int distance) {
        int posX = super.x;
        int posY = super.y;
        this.setDirectionIfFree(3);
        final int speed = this.speed;
        if (distance > 0) {
            while (distance > 0) {
                final int col = (posX + speed) / TileMap.tileSize;
                final int row = this.getBottom() / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(col, row, 0) && !tileMap.hasCollisionValue(col, row, 4)) {
                        break;
                    }
                    this.moveTo(super.x + speed, super.y);
                    posX += speed;
                    distance -= speed;
                }
                else {
                    if (!tileMap.isFree(col, row)) {
                        break;
                    }
                    this.moveTo(super.x + speed, super.y);
                    posX += speed;
                    distance -= speed;
                }
            }
        }
        else if (distance < 0) {
            while (distance < 0) {
                // A negative distance walks left, testing the cell one step to the left of the
                // current x.
                final int reverseCol = (posX - speed) / TileMap.tileSize;
                final int reverseRow = this.getBottom() / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(reverseCol, reverseRow, 0) && !tileMap.hasCollisionValue(reverseCol, reverseRow, 4)) {
                        break;
                    }
                    this.moveTo(super.x - speed, super.y);
                    posX -= speed;
                    distance += speed;
                }
                else {
                    if (!tileMap.isFree(reverseCol, reverseRow)) {
                        break;
                    }
                    this.moveTo(super.x - speed, super.y);
                    posX -= speed;
                    distance += speed;
                }
            }
        }
        if (Game.focusActorId == super.spriteId) {
            tileMap.centerPending = true;
        }
        // Only horizontal motion happens here, so sortDirty is not set.
        this.updateTileCoords();
    }
    
    protected boolean shouldSkipUpdate(final TileMap tileMap) {
        // Hook for subclasses. Returning true skips AI and movement, but update still runs the
        // animation and the tile refresh.
        return false;
    }
    
    /**
     * A value of 4 or more is played as a raw sequence and sets playingOneShot, which blocks
     * setDirectionIfFree.
     */
    public final void setDirection(final int direction) {
        // Plays the sequence with this same number at once, looping.
        this.direction = direction;
        if (direction < 4) {
            this.playingOneShot = false;
        }
        else {
            this.playingOneShot = true;
        }
        this.sprite.play(this.direction, -1);
    }
    
    // Route entries pack a tile as (tileY << 16) + tileX.
    public final void buildRoute(final int targetX, final int targetY) {
        // Builds an L-shaped path over the shorter axis first, then the longer one, excluding the
        // start cell and ending on the goal cell. From tile (2, 2) to (7, 3), dx = 5 and dy = 1,
        // giving (2, 3), (3, 3), (4, 3), (5, 3), (6, 3), (7, 3). When the distances are equal, x
        // goes first, and a target in the same cell gives an empty route.
        final int goalTileX = targetX / TileMap.tileSize;
        final int goalTileY = targetY / TileMap.tileSize;
        final int dx = goalTileX - this.tileX;
        final int dy = goalTileY - this.tileY;
        this.route = new int[Math.abs(dx) + Math.abs(dy)];
        if (Math.abs(dx) > Math.abs(dy)) {
            final int tileX = this.tileX;
            for (int i = 0; i < Math.abs(dy); ++i) {
                if (dy > 0) {
                    this.route[i] = (this.tileY + i + 1 << 16) + tileX;
                }
                else {
                    this.route[i] = (this.tileY - i - 1 << 16) + tileX;
                }
            }
            for (int j = 0; j < Math.abs(dx); ++j) {
                if (dx > 0) {
                    this.route[j + Math.abs(dy)] = (goalTileY << 16) + tileX + j + 1;
                }
                else {
                    this.route[j + Math.abs(dy)] = (goalTileY << 16) + tileX - j - 1;
                }
            }
        }
        else {
            final int tileY = this.tileY;
            for (int k = 0; k < Math.abs(dx); ++k) {
                if (dx > 0) {
                    this.route[k] = (tileY << 16) + this.tileX + k + 1;
                }
                else {
                    this.route[k] = (tileY << 16) + this.tileX - k - 1;
                }
            }
            for (int l = 0; l < Math.abs(dy); ++l) {
                if (dy > 0) {
                    this.route[l + Math.abs(dx)] = (tileY + l + 1 << 16) + goalTileX;
                }
                else {
                    this.route[l + Math.abs(dx)] = (tileY - l - 1 << 16) + goalTileX;
                }
            }
        }
        this.routeIndex = 0;
    }
    
    protected void updateAnimation(final TileMap tileMap) {
        // During a one-shot the sprite is advanced here, and the saved sequence comes back only
        // once it finishes.
        if (this.playingOneShot) {
            this.sprite.update();
            if (this.sprite.isFinished()) {
                System.out.println("id=" + super.spriteId + "执行重置");
                this.playingOneShot = false;
                this.sprite.play(this.savedSequence, -1);
            }
        }
        else {
            if (this.sprite == null) {
                this.loadSprite();
            }
            // The table lookup needs a direction in 0..3 and a poseColumn of 0 or 1.
            this.sprite.play(this.FRAME_TABLE[this.direction][this.poseColumn], -1);
        }
    }
    
    public final void slideLeft(final TileMap tileMap, int distance) {
        int posX = super.x;
        int posY = super.y;
        this.setDirectionIfFree(2);
        final int speed = this.speed;
        if (distance > 0) {
            while (distance > 0) {
                final int col = (posX - speed) / TileMap.tileSize;
                final int row = this.getBottom() / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(col, row, 0) && !tileMap.hasCollisionValue(col, row, 4)) {
                        break;
                    }
                    this.moveTo(super.x - speed, super.y);
                    posX -= speed;
                    distance -= speed;
                }
                else {
                    if (!tileMap.isFree(col, row)) {
                        break;
                    }
                    this.moveTo(super.x - speed, super.y);
                    posX -= speed;
                    distance -= speed;
                }
            }
        }
        else if (distance < 0) {
            while (distance < 0) {
                final int reverseCol = (posX + speed) / TileMap.tileSize;
                final int reverseRow = this.getBottom() / TileMap.tileSize;
                if (this.faction == 1) {
                    if (!tileMap.hasCollisionValue(reverseCol, reverseRow, 0) && !tileMap.hasCollisionValue(reverseCol, reverseRow, 4)) {
                        break;
                    }
                    this.moveTo(super.x + speed, super.y);
                    posX += speed;
                    distance += speed;
                }
                else {
                    if (!tileMap.isFree(reverseCol, reverseRow)) {
                        break;
                    }
                    this.moveTo(super.x + speed, super.y);
                    posX += speed;
                    distance += speed;
                }
            }
        }
        if (Game.focusActorId == super.spriteId) {
            tileMap.centerPending = true;
        }
        this.updateTileCoords();
    }
    
    public final void playAnimation(final int sequence, final int loops) {
        // Stores the sequence playing now, so updateAnimation can return to it when this one
        // finishes.
        this.savedSequence = this.sprite.sequenceIndex;
        this.playingOneShot = true;
        this.sprite.play(sequence, loops);
    }
    
    /**
     * Order matters: AI picks a move, queued motion is applied, the animation is chosen from
     * poseColumn, and only then is moved cleared.
     */
    public final void update(final TileMap tileMap) {
        if (!this.shouldSkipUpdate(tileMap)) {
            // A new move is requested only once the last one is used up, and never while attacking,
            // hurt, dying or before the sprite is loaded.
            if (this.isStopped() && this.loaded && !this.attacking && !this.hurt && !this.dying && this.behavior != null && Actor.aiEnabled) {
                this.behavior.tryMove(tileMap);
            }
            // Each axis moves at most one speed step per call. For pendingDx = 20 at speed 8, the
            // first call moves 8 and leaves 12, and the second moves 8 and leaves 4. That 4 is
            // below speed, so it is dropped, and the total move is 16.
            int newX = super.x;
            int newY = super.y;
            if (this.pendingDx > 0) {
                newX += this.speed;
                this.pendingDx -= this.speed;
                this.moved = true;
            }
            else if (this.pendingDx < 0) {
                newX -= this.speed;
                this.pendingDx += this.speed;
                this.moved = true;
            }
            if (this.pendingDy > 0) {
                newY += this.speed;
                // Vertical motion can change the order of sprites by their feet, so the map is
                // flagged for a re-sort.
                tileMap.sortDirty = true;
                this.pendingDy -= this.speed;
                this.moved = true;
            }
            else if (this.pendingDy < 0) {
                newY -= this.speed;
                tileMap.sortDirty = true;
                this.pendingDy += this.speed;
                this.moved = true;
            }
            // Remainders smaller than one step are discarded, so isStopped becomes true and the AI
            // can ask again.
            if (Math.abs(this.pendingDx) < this.speed) {
                this.pendingDx = 0;
            }
            if (Math.abs(this.pendingDy) < this.speed) {
                this.pendingDy = 0;
            }
            if (this.moved) {
                this.poseColumn = 1;
                this.moveTo(newX, newY);
                // prevX and prevY are set equal to the new position, so they do not keep the old
                // one.
                super.prevX = (super.x = newX);
                super.prevY = (super.y = newY);
                if (this.trailEnabled) {
                    this.trailX.addElement(new Integer(newX));
                    this.trailY.addElement(new Integer(newY));
                    // Caps the trail at tileSize / speed points. If tileSize were 16, at speed 8 a
                    // third entry would push the oldest out. speed must be nonzero here.
                    if (this.trailX.size() > TileMap.tileSize / this.speed) {
                        this.trailX.removeElementAt(0);
                        this.trailY.removeElementAt(0);
                    }
                }
                if (Game.focusActorId == super.spriteId) {
                    tileMap.centerPending = true;
                }
            }
            else {
                this.poseColumn = 0;
            }
        }
        // Runs even when shouldSkipUpdate returned true, so animation and the tile cell stay
        // current while the actor is skipped.
        this.updateAnimation(tileMap);
        if (this.moved) {
            tileMap.sortDirty = true;
        }
        // Called on every update, so tileChanged is true only for the frame in which the cell
        // changed.
        this.updateTileCoords();
        // Cleared last, after both the map flag and the pose have read it.
        this.moved = false;
    }
    
    public final int[] getHitBox(final int colorIndex) {
        // Like getCollisionRect, but it matches any colorIndex and returns the box relative to the
        // actor instead of in world coordinates. The last match wins, and no match gives zeros.
        final int[] rect = new int[4];
        final Box[] boxes = this.sprite.getCurrentFrame().boxes;
        for (int i = 0; i < boxes.length; ++i) {
            final Box box = boxes[i];
            if (box.colorIndex == colorIndex) {
                try {
                    rect[0] = box.x;
                    rect[1] = box.y;
                    rect[2] = box.width;
                    rect[3] = box.height;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return rect;
    }
    
    // When the tile ahead is blocked, slides sideways toward a free neighbouring tile.
    public final void steerUp(final TileMap tileMap) {
        // If the direction could not be set, because of a one-shot or a raw sequence, the method
        // returns without queuing any motion.
        this.setDirectionIfFree(1);
        if (this.direction != 1) {
            this.setDirectionIfFree(1);
            return;
        }
        final int col = super.x / TileMap.tileSize;
        final int row = this.getBottom() / TileMap.tileSize;
        // Position inside the current cell, used to decide which side neighbour to slide toward.
        final int inTileX = super.x % TileMap.tileSize;
        final int inTileY = this.getBottom() % TileMap.tileSize;
        // In the top row, nothing above can be tested, so no motion is queued.
        if (row <= 0) {
            return;
        }
        // The tile above is tested only when the look-ahead crosses the top edge of the cell. With
        // the default offset of -12, inTileY 10 gives -2 and tests row - 1, while inTileY 14 gives
        // 2 and simply moves up.
        if (inTileY + this.getStepOffset(1) < 0) {
            if (this.faction == 1) {
                // Frozen actors in faction 1 check only map bounds, not tile contents.
                if (this.frozen) {
                    if (!tileMap.isInBounds(col, row - 1)) {
                        // The left half of the cell tries the left neighbour and the right half
                        // tries the right one. An actor exactly at the centre gets neither and
                        // stays put.
                        if (inTileX < TileMap.tileSize >> 1 && col > 0 && tileMap.isInBounds(col - 1, row - 1)) {
                            this.pendingDx -= this.currentSpeed;
                        }
                        else if (inTileX > TileMap.tileSize >> 1 && col < tileMap.mapWidth - 1) {
                            final int n5 = col + 1;
                            final int n6 = row - 1;
                            if (tileMap.isInBounds(n5, n6)) {
                                this.pendingDx += this.currentSpeed;
                            }
                        }
                        // A frozen faction-1 actor whose target cell is in bounds skips this block
                        // and falls through to the move up.
                        return;
                    }
                }
                else if (!tileMap.canStep(this, col, row - 1, 0) && !tileMap.canStep(this, col, row - 1, 2) && !tileMap.canStep(this, col, row - 1, 4)) {
                    // Faction 1 counts a cell as enterable if canStep with value 0, 2 or 4 allows the
                    // step.
                    if (inTileX < TileMap.tileSize >> 1 && col > 0 && (tileMap.canStep(this, col - 1, row - 1, 0) || tileMap.canStep(this, col - 1, row - 1, 2) || tileMap.canStep(this, col - 1, row - 1, 4))) {
                        this.pendingDx -= this.currentSpeed;
                        return;
                    }
                    if (inTileX > TileMap.tileSize >> 1 && col < tileMap.mapWidth - 1) {
                        final int n7 = col + 1;
                        final int n8 = row - 1;
                        if (!tileMap.canStep(this, n7, n8, 0) && !tileMap.canStep(this, n7, n8, 2) && !tileMap.canStep(this, col + 1, row - 1, 4)) {
                            return;
                        }
                        this.pendingDx += this.currentSpeed;
                    }
                    return;
                }
            }
            else if (!tileMap.isWalkable(this, col, row - 1)) {
                if (inTileX < TileMap.tileSize >> 1 && col > 0 && tileMap.isWalkable(this, col - 1, row - 1)) {
                    this.pendingDx -= this.currentSpeed;
                }
                else if (inTileX > TileMap.tileSize >> 1 && col < tileMap.mapWidth - 1) {
                    final int n9 = col + 1;
                    final int n10 = row - 1;
                    if (tileMap.isWalkable(this, n9, n10)) {
                        this.pendingDx += this.currentSpeed;
                    }
                }
                return;
            }
        }
        // Reached when the look-ahead stays in the cell or the tile above allows the step.
        this.pendingDy -= this.currentSpeed;
    }
    
    public final void steerDown(final TileMap tileMap) {
        // Mirror of steerUp for moving down, using the bottom map edge and a positive look-ahead.
        this.setDirectionIfFree(0);
        if (this.direction != 0) {
            this.setDirectionIfFree(0);
            return;
        }
        final int col = super.x / TileMap.tileSize;
        final int row = this.getBottom() / TileMap.tileSize;
        final int inTileX = super.x % TileMap.tileSize;
        final int inTileY = this.getBottom() % TileMap.tileSize;
        // At or beyond the last row, no motion is queued.
        if (row >= tileMap.mapHeight) {
            return;
        }
        // With the default +12 look-ahead, the row below is tested once inTileY reaches tileSize -
        // 12.
        if (inTileY + this.getStepOffset(0) >= TileMap.tileSize) {
            if (this.faction == 1) {
                if (this.frozen) {
                    if (!tileMap.isInBounds(col, row + 1)) {
                        if (inTileX < TileMap.tileSize >> 1 && col > 0 && tileMap.isInBounds(col - 1, row + 1)) {
                            this.pendingDx -= this.currentSpeed;
                        }
                        else if (inTileX > TileMap.tileSize >> 1 && col < tileMap.mapWidth - 1) {
                            final int n5 = col + 1;
                            final int n6 = row + 1;
                            if (tileMap.isInBounds(n5, n6)) {
                                this.pendingDx += this.currentSpeed;
                            }
                        }
                        return;
                    }
                }
                else if (!tileMap.canStep(this, col, row + 1, 0) && !tileMap.canStep(this, col, row + 1, 2) && !tileMap.canStep(this, col, row + 1, 4)) {
                    if (inTileX < TileMap.tileSize >> 1 && col > 0 && (tileMap.canStep(this, col - 1, row + 1, 0) || tileMap.canStep(this, col - 1, row + 1, 2) || tileMap.canStep(this, col - 1, row + 1, 4))) {
                        this.pendingDx -= this.currentSpeed;
                        return;
                    }
                    if (inTileX > TileMap.tileSize >> 1 && col < tileMap.mapWidth - 1) {
                        final int n7 = col + 1;
                        final int n8 = row + 1;
                        if (!tileMap.canStep(this, n7, n8, 0) && !tileMap.canStep(this, n7, n8, 2) && !tileMap.canStep(this, col + 1, row + 1, 4)) {
                            return;
                        }
                        this.pendingDx += this.currentSpeed;
                    }
                    return;
                }
            }
            else if (!tileMap.isWalkable(this, col, row + 1)) {
                if (inTileX < TileMap.tileSize >> 1 && col > 0 && tileMap.isWalkable(this, col - 1, row + 1)) {
                    this.pendingDx -= this.currentSpeed;
                }
                else if (inTileX > TileMap.tileSize >> 1 && col < tileMap.mapWidth - 1) {
                    final int n9 = col + 1;
                    final int n10 = row + 1;
                    if (tileMap.isWalkable(this, n9, n10)) {
                        this.pendingDx += this.currentSpeed;
                    }
                }
                return;
            }
        }
        // Reached when the look-ahead stays in the cell or the tile below allows the step.
        this.pendingDy += this.currentSpeed;
    }
    
    public final void steerLeft(final TileMap tileMap) {
        // Mirror of the vertical steering along the x axis, with one difference: the step is
        // queued inside each branch instead of once at the end.
        this.setDirectionIfFree(2);
        if (this.direction != 2) {
            this.setDirectionIfFree(2);
            return;
        }
        final int col = super.x / TileMap.tileSize;
        final int row = this.getBottom() / TileMap.tileSize;
        final int inTileX = super.x % TileMap.tileSize;
        final int inTileY = this.getBottom() % TileMap.tileSize;
        if (col < 0) {
            return;
        }
        // When the look-ahead crosses the left edge, the left tile is tested. If it is blocked,
        // the actor drifts up or down toward the nearer row that is open on the left.
        if (inTileX + this.getStepOffset(2) < 0) {
            if (this.faction == 1) {
                if (this.frozen) {
                    // Frozen in faction 1: if the left tile is in bounds the actor steps in,
                    // otherwise it slides toward the nearer row that is in bounds.
                    if (tileMap.isInBounds(col - 1, row)) {
                        this.pendingDx -= this.currentSpeed;
                        return;
                    }
                    if (inTileY < TileMap.tileSize >> 1 && row > 0 && tileMap.isInBounds(col - 1, row - 1)) {
                        this.pendingDy -= this.currentSpeed;
                        return;
                    }
                    if (inTileY > TileMap.tileSize >> 1 && row < tileMap.mapHeight - 1) {
                        final int n5 = col - 1;
                        final int n6 = row + 1;
                        if (tileMap.isInBounds(n5, n6)) {
                            this.pendingDy += this.currentSpeed;
                        }
                    }
                }
                else if (!tileMap.canStep(this, col - 1, row, 0) && !tileMap.canStep(this, col - 1, row, 2) && !tileMap.canStep(this, col - 1, row, 4)) {
                    if (inTileY < TileMap.tileSize >> 1 && row > 0 && (tileMap.canStep(this, col - 1, row - 1, 0) || tileMap.canStep(this, col - 1, row - 1, 2) || tileMap.canStep(this, col - 1, row - 1, 4))) {
                        this.pendingDy -= this.currentSpeed;
                        return;
                    }
                    if (inTileY > TileMap.tileSize >> 1 && row < tileMap.mapHeight - 1) {
                        final int n7 = col - 1;
                        final int n8 = row + 1;
                        if (!tileMap.canStep(this, n7, n8, 0) && !tileMap.canStep(this, col - 1, row + 1, 2) && !tileMap.canStep(this, col - 1, row + 1, 4)) {
                            return;
                        }
                        this.pendingDy += this.currentSpeed;
                    }
                    return;
                }
                else {
                    // Faction 1, not frozen, with the left tile open: step left.
                    this.pendingDx -= this.currentSpeed;
                }
            }
            else if (tileMap.isWalkable(this, col - 1, row)) {
                this.pendingDx -= this.currentSpeed;
            }
            else if (inTileY < TileMap.tileSize >> 1 && row > 0 && tileMap.isWalkable(this, col - 1, row - 1)) {
                this.pendingDy -= this.currentSpeed;
            }
            else if (inTileY > TileMap.tileSize >> 1 && row < tileMap.mapHeight - 1) {
                final int n9 = col - 1;
                final int n10 = row + 1;
                if (tileMap.isWalkable(this, n9, n10)) {
                    this.pendingDy += this.currentSpeed;
                }
            }
        }
        else if (col > 0) {
            // Within the cell, the actor moves left only if it is not in column 0. steerRight has
            // no such column check.
            this.pendingDx -= this.currentSpeed;
        }
    }
    
    /**
     * Unlike the other steer methods, faction 1 here has no frozen case and always uses canStep.
     */
    public final void steerRight(final TileMap tileMap) {
        this.setDirectionIfFree(3);
        if (this.direction != 3) {
            this.setDirectionIfFree(3);
            return;
        }
        final int col = super.x / TileMap.tileSize;
        final int row = this.getBottom() / TileMap.tileSize;
        final int inTileX = super.x % TileMap.tileSize;
        final int inTileY = this.getBottom() % TileMap.tileSize;
        // At or beyond the right map edge, no motion is queued.
        if (col >= tileMap.mapWidth) {
            return;
        }
        // With the default +12 look-ahead, the column to the right is tested once inTileX reaches
        // tileSize - 12.
        if (inTileX + this.getStepOffset(3) >= TileMap.tileSize) {
            if (this.faction == 1) {
                if (!tileMap.canStep(this, col + 1, row, 0) && !tileMap.canStep(this, col + 1, row, 2) && !tileMap.canStep(this, col + 1, row, 4)) {
                    if (inTileY < TileMap.tileSize >> 1 && row > 0 && (tileMap.canStep(this, col + 1, row - 1, 0) || tileMap.canStep(this, col + 1, row - 1, 2) || tileMap.canStep(this, col + 1, row - 1, 4))) {
                        this.pendingDy -= this.currentSpeed;
                        return;
                    }
                    if (inTileY > TileMap.tileSize >> 1 && row < tileMap.mapHeight - 1) {
                        final int n5 = col + 1;
                        final int n6 = row + 1;
                        if (!tileMap.canStep(this, n5, n6, 0) && !tileMap.canStep(this, col + 1, row + 1, 2) && !tileMap.canStep(this, col + 1, row + 1, 4)) {
                            return;
                        }
                        this.pendingDy += this.currentSpeed;
                    }
                    return;
                }
            }
            else if (!tileMap.isWalkable(this, col + 1, row)) {
                if (inTileY < TileMap.tileSize >> 1 && row > 0 && tileMap.isWalkable(this, col + 1, row - 1)) {
                    this.pendingDy -= this.currentSpeed;
                }
                else if (inTileY > TileMap.tileSize >> 1 && row < tileMap.mapHeight - 1) {
                    final int n7 = col + 1;
                    final int n8 = row + 1;
                    if (tileMap.isWalkable(this, n7, n8)) {
                        this.pendingDy += this.currentSpeed;
                    }
                }
                return;
            }
        }
        // Reached when the look-ahead stays in the cell or the tile to the right allows the step.
        // There is no column guard on this path.
        this.pendingDx += this.currentSpeed;
    }
    
    public final void updateSizeFromFrame() {
        // Always measures frame 0 of the current sequence, whatever frame is showing.
        final Rect2 bounds = this.sprite.resource.actions[this.sprite.sequenceIndex].frames[0].computeBounds();
        super.width = bounds.width;
        super.height = bounds.height;
    }
    
    public final boolean isStopped() {
        // True when no motion is queued on either axis. update uses this as the gate for asking
        // the AI for a new move.
        return this.pendingDx == 0 && this.pendingDy == 0;
    }
    
    public final int getSpeed() {
        return this.speed;
    }
    
    public final void resetRoute() {
        // Clears queued motion as well as the route, so the actor stops at once.
        this.clearPending();
        this.route = null;
        this.routeIndex = 0;
    }
    
    public final boolean hasRoute() {
        // False for a null route, an empty route, or once routeIndex has moved past the last
        // entry.
        return this.route != null && this.routeIndex < this.route.length;
    }
    
    static {
        // Filled once when the class loads. The signs are positive for down and right, and
        // negative for up and left.
        DIRECTION_SIGNS = new int[] { 1, -1, -1, 1 };
        Actor.aiEnabled = true;
    }
}
