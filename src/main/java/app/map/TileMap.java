package app.map;

import app.Hero;
import game.GameSettings;
import game.Game;
import game.MainGame;
import game.save.RecordWriter;
import game.save.Saveable;
import app.battle.BattleScene;
import app.event.EventTrigger;
import app.sprite2.Actor;
import app.animation.Animation;
import app.sprite2.AnimatedSprite;
import app.sprite2.Entity;
import app.sprite2.ImageSprite;
import app.sprite2.SpriteList;
import game.script.EventQueue;
import game.script.SceneHelper;
import app.util.ErrorLog;
import app.util.GameUtil;
import app.util.ImageCache;
import app.util.ImageUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图类
 */
public final class TileMap extends ImageCache implements Saveable {

    /**
     * When true, render skips tiles, objects, animations and HUD and draws only the actors. Being
     * static, the flag applies to every TileMap at once.
     */
    public static boolean frozen = false;
    /**
     * Static and shared by all instances; loadTiles overwrites it with the tile width read from
     * the map stream, and every pixel-to-tile conversion in this class divides by it.
     */
    public static int tileSize = 16;

    /**
     * Set by setCamera; the next render paints the tiles that entered the view into the buffer and
     * then clears it.
     */
    public boolean redrawNeeded;
    public boolean hidden;

    /**
     * Holds the actors and middle objects in the order the last sorted frame drew them, so frames
     * without sortDirty can replay it. It is sized to actors.count plus midObjects.length.
     */
    public Entity[] drawOrder;
    /**
     * Number of valid leading entries in drawOrder; render resets it to 0 before each rebuild.
     */
    public int drawCount;
    /**
     * Two pixels per tile, built by createMinimap from collision and regions.
     */
    public Image minimap;
    /**
     * Set from outside; the next unfrozen render sorts backObjects (or frontObjects for the next
     * flag) by bottom once, then clears the flag.
     */
    public boolean backSortPending;
    public boolean frontSortPending;

    /**
     * Loaded lazily the first time render draws the marker, and released by clearMarker.
     */
    Animation marker;

    /**
     * Marker position in map pixels; clearMarker sets both to -1, which hides it.
     */
    int markerX;
    int markerY;

    /**
     * Copied from Game.designWidth and designHeight in loadTiles, so the view always matches the
     * design screen size.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Off-screen image larger than the view by at least one tile in each direction; tiles are
     * written at their coordinates modulo the buffer size, so it behaves as a ring that scrolls
     * without copying.
     */
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Indexed [layer][row][column]; a null cell has no tile on that layer.
     */
    private MapTile[][][] tiles;
    /**
     * Incremented once per image fetched during loadMap or reloadMap, and reset to 0 at the start
     * of each.
     */
    private int loadCount;
    /**
     * Read at the end of loadAnimations; it fills the screen before drawing and paints empty cells
     * on layer 0.
     */
    private int bgColor;
    /**
     * Kept after loading so reloadMap can cut the tile images again after clear has dropped them.
     */
    private String[] tileSheetNames;

    /**
     * lastLeftTile, lastTopTile, lastRightTile and lastBottomTile give the inclusive tile range
     * currently held in the off-screen buffer.
     */
    private int lastLeftTile;
    private int lastTopTile;

    /**
     * Buffer size in pixels. resizeBuffer always makes it a multiple of tileSize, so tile column x
     * lands at pixel (x % (bufWidth / tileSize)) * tileSize.
     */
    private int bufWidth;
    /**
     * Map width in tiles; mapHeight is the height in tiles and layerCount the number of tile
     * layers.
     */
    public int mapWidth;
    private int bufHeight;
    private int lastRightTile;
    private int lastBottomTile;

    public int mapHeight;
    public int layerCount;

    /**
     * Map size in pixels, mapWidth and mapHeight times tileSize; the camera is clamped against
     * these minus the view size.
     */
    public int pixelWidth;
    public int pixelHeight;

    /**
     * Indexed [row][column]. 0 is free; non-zero blocks isFree and canMove, 1 and 2 get their own
     * handling in canStep, and the minimap paints non-zero cells black.
     */
    public byte[][] collision;

    /**
     * After loadMap this always ends in ".map"; render compares it with specialMaps and loadMap
     * with one fixed name.
     */
    public String mapName;
    public String mapTitle;

    /**
     * One animated sprite per entry of regions, placed at that region's centre and drawn after the
     * back objects.
     */
    public Entity[] areaSprites;
    /**
     * Back objects are drawn before actors, middle objects are interleaved with actors by bottom
     * edge, and front objects are drawn after them.
     */
    public Entity[] backObjects;
    public Entity[] midObjects;
    public Entity[] frontObjects;

    /**
     * Rectangles in map pixels that link to another map; triggerRegion loads the first one
     * containing a point.
     */
    public TileInfo[] regions;
    /**
     * Scrolling images drawn behind the objects or, when front is set, after them, and moved by
     * drawAnimations each frame.
     */
    public MapAnimation[] animations;

    /**
     * Set by clear and consumed by reloadMap, which only rebuilds while it is true.
     */
    public boolean needsReload;
    /**
     * Allocated as one 512-byte row on each loadMap and released by unloadMap.
     */
    public byte[][] scratch;
    public Image cachedImage;

    /**
     * Top-left corner of the view in map pixels.
     */
    public int camX;
    public int camY;

    /**
     * When set, the next render repaints the whole visible tile range through refreshView instead
     * of only the newly exposed edges.
     */
    public boolean recenter;

    /**
     * EventTrigger records added by SceneHelper.addTrigger during loadEvents; fireLoadTriggers
     * walks it and expects type-1 entries to remove themselves.
     */
    public Vector triggers = new Vector<>(10, 10);
    /**
     * Animated objects whose sequence has a hit box or a hurt box (next field); both vectors are
     * emptied on every loadMap before the new objects are read.
     */
    public Vector hitBoxObjects = new Vector<>(8, 8);
    public Vector hurtBoxObjects = new Vector<>(8, 8);

    private int counter = 0;
    /**
     * On these maps render also paints Game.spriteMain at the screen centre and plays its sequence
     * 14 every frame.
     */
    private final String[] specialMaps = {
        "Map_31.map", "Map_32.map", "Map_33.map", "Map_34.map",
        "Map_35.map", "Map_36.map", "Map_37.map", "Map_38.map", "Map_39.map"
    };
    /**
     * render draws the minimap overlay only when this and GameSettings.minimapEnabled are both
     * true.
     */
    private boolean minimapVisible = false;
    /**
     * When true, render re-sorts the actor list and rebuilds drawOrder; loadMap and changes to the
     * middle object layer set it.
     */
    public boolean sortDirty = true;

    /**
     * centerOnHero acts only while this is true; both centerOnHero and scrollTo clear it.
     */
    public boolean centerPending = true;
    /**
     * A singly linked list through Actor.next, with Actor.prev as the back link rebuilt
     * after each sort.
     */
    public SpriteList actors = new SpriteList(this);
    /**
     * Owning scene, which supplies the heroes, the game context, weather, HUD drawing and the map
     * manager used by writeTo.
     */
    public BattleScene scene;

    /**
     * Only stores the scene; tiles, collision, buffer and object arrays stay null until loadMap
     * runs, so render and the collision queries need a loaded map first.
     */
    public TileMap(BattleScene battleScene) {
        scene = battleScene;
    }

    // =====================================================================
    // 渲染瓦片到离屏缓冲区
    // 每个层遍历属于该层的可见瓦片
    // =====================================================================
    private final void renderTiles(int startX, int startY, int endX, int endY) {
        // Buffer size in tiles. Tile (x, y) goes to cell (x % bw, y % bh); with 16-pixel tiles and
        // bufWidth 256, bw is 16, so column 20 lands at pixel 64 and overwrites the cell column 4
        // used.
        int bw = bufWidth / tileSize;
        int bh = bufHeight / tileSize;

        // Layers are painted in ascending order, so higher layers cover lower ones. The x and y
        // loops stop at the map edge even if the requested range runs past it.
        for (int l = 0; l < layerCount; l++) {
            for (int y = startY; y <= endY && y < mapHeight; ++y) {
                for (int x = startX; x <= endX && x < mapWidth; ++x) {
                    int px = (x % bw) * tileSize;
                    int py = (y % bh) * tileSize;

                    // Empty cells on layer 0 are filled with bgColor so a tile left in that ring
                    // cell from an earlier column or row is erased; empty cells on higher layers
                    // keep what lower layers drew.
                    if (tiles[l][y][x] != null) {
                        tiles[l][y][x].draw(bufferGraphics, px, py);

                        // Debug overlay: with debugVerbose every tile cell whose collision value
                        // is non-zero is covered in red after its tile is drawn.
                        if (GameSettings.debugVerbose && collision[y][x] != 0) {
                            bufferGraphics.setColor(0xFFFF0000);
                            bufferGraphics.fillRect(px, py, tileSize, tileSize);
                        }
                    } else if (l == 0) {
                        bufferGraphics.setColor(bgColor);
                        bufferGraphics.fillRect(px, py, tileSize, tileSize);
                    }
                }
            }
        }
    }

    // =====================================================================
    // 触发器读取
    // =====================================================================
    private void loadEvents(DataInputStream in, boolean withLoadTriggers) throws IOException {
        // Each record is four shorts for the area, a type byte, a repeat flag, a script name, an
        // actor id and a multi-command flag. Every field is read even for records that are not
        // registered, so the stream stays aligned.
        int count = in.readInt();
        // The count is a full int read before the records, and skipEventRecords relies on the same
        // record layout.
        for (int i = 0; i < count; i++) {
            short left = in.readShort();
            short top = in.readShort();
            short width = in.readShort();
            short height = in.readShort();
            byte triggerType = in.readByte();
            boolean repeat = in.readBoolean();
            // Script names in the stream are relative; the fixed script folder is prefixed here.
            String script = "/rpg/script/" + in.readUTF();
            short actorId = in.readShort();
            boolean multiCommand = in.readBoolean();

            // Type-1 triggers are registered only when withLoadTriggers is true; fireLoadTriggers
            // later fires exactly those.
            if (withLoadTriggers || triggerType != 1) {
                // The trigger receives this map and the area exactly as read; it ends up in
                // triggers.
                SceneHelper.addTrigger(this, left, top, width, height, triggerType, repeat, script, actorId, multiCommand);
            }
        }
    }

    // =====================================================================
    // 环绕绘制缓冲区（双缓冲）
    // =====================================================================
    private void drawWrapped(Graphics g) {
        // x1, y1 is the view's top-left inside the buffer and x2, y2 its bottom-right, both taken
        // modulo the buffer size. When x1 <= x2 the view does not cross the buffer's right edge,
        // and likewise for y.
        final int bw = bufWidth;
        final int bh = bufHeight;
        int x1 = camX % bw;
        int y1 = camY % bh;
        int x2 = (camX + viewWidth) % bw;
        int y2 = (camY + viewHeight) % bh;

        // Because the buffer is always wider and taller than the view, x1 and x2 cannot be equal
        // when the view wraps, so these tests separate the four cases exactly.
        boolean xValid = x1 <= x2;
        boolean yValid = y1 <= y2;

        if (xValid && yValid) {
            // No wrap: one copy of the whole view.
            drawBufferPart(g, x1, y1, viewWidth, viewHeight, 0, 0);
        } else if (yValid) {
            // Horizontal wrap. Example: bufWidth 256, viewWidth 240, camX 100 gives x1 100 and x2
            // 84, so 156 pixels come from buffer x 100 to screen x 0 and 84 pixels from buffer x 0
            // to screen x 156.
            int w = (bw - x1);
            drawBufferPart(g, x1, y1, w, viewHeight, 0, 0);
            drawBufferPart(g, 0, y1, x2, viewHeight, w, 0);
        } else if (xValid) {
            // Vertical wrap, split the same way into a top strip from y1 down and a bottom strip
            // from buffer row 0.
            int h = (bh - y1);
            drawBufferPart(g, x1, y1, viewWidth, h, 0, 0);
            drawBufferPart(g, x1, 0, viewWidth, y2, 0, h);
        } else {
            // Wrap in both directions: the view is assembled from four quadrants, each taken from
            // a different corner of the buffer.
            int w = (bw - x1);
            int h = (bh - y1);
            drawBufferPart(g, x1, y1, w, h, 0, 0);
            drawBufferPart(g, 0, y1, x2, h, w, 0);
            drawBufferPart(g, x1, 0, w, y2, 0, h);
            drawBufferPart(g, 0, 0, x2, y2, w, h);
        }
    }

    /**
     * Copies a w by h area from buffer position sx, sy to screen position dx, dy by clipping to
     * the destination and drawing the whole buffer shifted so that sx, sy lands on dx, dy.
     */
    private final void drawBufferPart(Graphics g, int sx, int sy,
                                      int w, int h, int dx, int dy) {
        final int saveX = g.getClipX();
        final int saveY = g.getClipY();
        final int saveW = g.getClipWidth();
        final int saveH = g.getClipHeight();
        // clipRect intersects with the caller's clip rather than replacing it, so any clip already
        // set still limits the copy.
        g.clipRect(dx, dy, w, h);
        g.drawImage(buffer, dx - sx, dy - sy, 0);
        // Restores the caller's clip so the drawing that follows is not confined to this strip.
        g.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * Exchange sort into ascending getBottom, so entities lower on the map come later and are
     * drawn over those above them. It runs in quadratic time and is used after addObjects and
     * removeObjects.
     */
    public static void sortByDepth(Entity[] list) {
        for (int a = 0; a < list.length; a++) {
            for (int b = a + 1; b < list.length; b++) {
                Entity u = list[a];
                Entity v = list[b];
                if (u.getBottom() > v.getBottom()) {
                    list[a] = v;
                    list[b] = u;
                }
            }
        }
    }

    // =====================================================================
    // 对象绘制（背景/中间/前景）
    // =====================================================================
    private void drawObjects(Entity[] objs, Graphics g, int camX, int camY, boolean isFront) {
        // Draws only the entries whose isInView call against the current camera rectangle
        // returns true. The camX and camY parameters only offset the drawing.
        for (int i = 0; i < objs.length; ++i) {
            // Visibility is tested against the stored camera and view size, while the arguments
            // only shift where the entity is drawn.
            Entity obj = objs[i];
            if (obj.isInView(this.camX, this.camY, viewWidth, viewHeight)) {
                obj.render(g, camX, camY);
            }
        }
    }

    // =====================================================================
    // 动画加载
    // =====================================================================
    private void loadAnimations(DataInputStream in) throws IOException {
        // The count is one signed byte, so a map holds at most 127 animations.
        byte count = in.readByte();
        animations = new MapAnimation[count];
        for (int i = 0; i < count; ++i) {
            // Each animation keeps a reference to this map, through which drawAnimations reads the
            // camera and the map size for wraparound.
            animations[i] = new MapAnimation(this);
            animations[i].fileName = in.readUTF();
            animations[i].image = GameUtil.loadImage("/rpg/img/" + animations[i].fileName);
            animations[i].x = in.readShort();
            animations[i].y = in.readShort();
            // The magnitude of speedX and speedY is the number of frames per one-pixel step and
            // the sign the direction; 0 keeps that axis still.
            animations[i].speedX = in.readByte();
            animations[i].speedY = in.readByte();
            animations[i].front = in.readBoolean();
        }
        // The background colour follows the animation records in the stream, so it is read here
        // rather than with the tiles.
        bgColor = in.readInt();
    }

    // =====================================================================
    // 背景动画绘制
    // =====================================================================
    private void drawAnimations(Graphics g, boolean isFront) {
        // Called twice per frame, once for back animations and once for front ones; each animation
        // is moved only in the pass that matches its front flag.
        for (int i = 0; i < animations.length; ++i) {
            if (animations[i].front == isFront) {
                // Screen position, from map position minus camera.
                int ax = animations[i].x - animations[i].map.camX;
                int ay = animations[i].y - animations[i].map.camY;

                // Culled against the design screen size; the image is drawn only if any part of it
                // can be on screen, but it still moves below when it is off screen.
                if (ax + animations[i].image.getWidth() >= 0
                    && ax <= Game.designWidth
                    && ay + animations[i].image.getHeight() >= 0
                    && ay <= Game.designHeight) {
                    g.drawImage(animations[i].image, ax, ay, Graphics.LEFT | Graphics.TOP);
                }

                // Example: with speedX -3, tickX reaches 3 on every third frame, is reset to 0 and
                // x drops by 1, so the image moves one pixel left every three frames.
                ++animations[i].tickX;
                ++animations[i].tickY;

                if (animations[i].speedX != 0 && animations[i].tickX == Math.abs(animations[i].speedX)) {
                    animations[i].tickX = 0;
                    if (animations[i].speedX > 0) ++animations[i].x;
                    else --animations[i].x;
                }

                if (animations[i].speedY != 0 && animations[i].tickY == Math.abs(animations[i].speedY)) {
                    animations[i].tickY = 0;
                    if (animations[i].speedY > 0) ++animations[i].y;
                    else --animations[i].y;
                }

                // Once an image has moved fully off the left edge it reappears at the right edge
                // at pixelWidth, and past the right edge it restarts at 0; the vertical check
                // below does the same with pixelHeight.
                if (animations[i].x + animations[i].image.getWidth() < 0) {
                    animations[i].x = animations[i].map.pixelWidth;
                } else if (animations[i].x > animations[i].map.pixelWidth) {
                    animations[i].x = 0;
                }

                if (animations[i].y + animations[i].image.getHeight() < 0) {
                    animations[i].y = animations[i].map.pixelHeight;
                } else if (animations[i].y > animations[i].map.pixelHeight) {
                    animations[i].y = 0;
                }
            }
        }
    }

    /**
     * Same ascending-bottom exchange sort as sortByDepth, used by render for the pending back and
     * front sorts.
     */
    private static void sortByDepthAlt(Entity[] list) {
        for (int a = 0; a < list.length; ++a) {
            for (int b = a + 1; b < list.length; ++b) {
                if (list[a].getBottom() > list[b].getBottom()) {
                    Entity tmp = list[a];
                    list[a] = list[b];
                    list[b] = tmp;
                }
            }
        }
    }

    /**
     * Reads past the event records without registering them, following loadEvents' layout: 9 bytes
     * cover the four area shorts and the type byte, then the repeat flag, script name, 2-byte
     * actor id and multi-command flag.
     */
    private static void skipEventRecords(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            in.skip(9L);
            in.readBoolean();
            in.readUTF();
            in.skip(2L);
            in.readBoolean();
        }
    }

    // =====================================================================
    // NPC 加载
    // =====================================================================
    private boolean loadNpcs(DataInputStream in) throws IOException {
        // Becomes true only when an actor record carries the main hero's sprite id; loadMap
        // otherwise places the heroes at the tile coordinates it was given.
        boolean heroLoaded = false;

        BattleScene g = scene;
        SpriteList actors = this.actors;

        // The hero objects live on the scene and are reused on every map, so their list links are
        // reset before they are added to the emptied actor list.
        for (int i = 0; i < g.heroes.length; ++i) {
            g.heroes[i].prev = null;
            g.heroes[i].next = null;
        }

        // Heroes are added before any map actor, in the order of the scene's hero array, and each
        // reloads its sprite first.
        for (int i = 0; i < g.heroes.length; ++i) {
            g.heroes[i].loadSprite();
            actors.add(g.heroes[i]);
        }

        // Pending movement from the previous map is discarded, and the main hero is updated once
        // against this map.
        g.getMainHero().pendingDx = 0;
        g.getMainHero().pendingDy = 0;
        g.getMainHero().update(this);

        Actor npc;
        // Each record is three ints and two bytes, 14 bytes, which is why loadMap skips count
        // times 14 bytes when skipNpcs is set.
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            int x = in.readInt();
            int y = in.readInt();
            int spriteId = in.readInt();
            byte behavior = in.readByte();
            byte direction = in.readByte();

            // A record with the main hero's sprite id creates no actor; it moves every hero to x,
            // y and then applies behaviour and direction to the main hero.
            if (spriteId == g.getMainHero().spriteId) {
                npc = g.getMainHero();
                g.applyToAllHeroes(x, y);
                if (GameSettings.debugEnabled) {
                    System.out.println("hero load at " + x + " " + y);
                }
                heroLoaded = true;
            } else {
                // Every other record creates a new actor linked to the main hero, the scene's path
                // finder and this map.
                npc = new Actor(spriteId, g.getMainHero(), g.pathFinder, this);
                actors.add(npc);
            }

            // Sprite ids 47, 46 and 45 are hidden when Game.trophyFlags entries 1, 2 and 3
            // respectively are set.
            if (npc.spriteId == 47) {
                npc.visible = !Game.trophyFlags[1];
            } else if (npc.spriteId == 46) {
                npc.visible = !Game.trophyFlags[2];
            } else if (npc.spriteId == 45) {
                npc.visible = !Game.trophyFlags[3];
            }

            // Position, behaviour and direction come from the record for both the hero and new
            // actors.
            npc.setPosition(x, y);
            npc.setBehavior(behavior);
            npc.setDirection(direction);
        }

        return heroLoaded;
    }

    /**
     * Returns the static tile size last set by loadTiles.
     */
    public static int getTileSize() {
        return tileSize;
    }

    // =====================================================================
    // 瓦片地图加载
    // =====================================================================
    private void loadTiles(DataInputStream in) throws IOException {
        // The stream order is: sheet names, title, tile width and height, map size and layer
        // count, tile indices, transforms, collision, optional weather, then back, middle and
        // front objects. Reading any of these out of order misaligns everything after it.
        int i = 0;

        // 读取瓦片图集文件名列表
        tileSheetNames = new String[in.readByte()];
        // The sheet count is one byte and the names come first in the stream.
        for (i = 0; i < tileSheetNames.length; ++i) {
            tileSheetNames[i] = in.readUTF();
        }

        mapTitle = in.readUTF();

        // tileSize becomes the tile width; the height th is used only to count the tiles in each
        // sheet, while cutting below uses tileSize in both directions.
        int tw = in.readInt();
        int th = in.readInt();
        tileSize = tw;

        Image[] sheets = new Image[tileSheetNames.length];
        int[] sheetEnds = new int[tileSheetNames.length];
        int totalTiles = 0;

        // sheetEnds holds the exclusive end of each sheet in one global tile index space. Example
        // with 16-pixel tiles: sheets of 128 by 64 and 64 by 64 hold 32 and 16 tiles, giving ends
        // 32 and 48.
        for (i = 0; i < sheets.length; ++i) {
            String tileMapPath = "/rpg/img/" + tileSheetNames[i];
            ++loadCount;
            sheets[i] = GameUtil.loadImageAuto(tileMapPath);

            sheetEnds[i] = totalTiles + (sheets[i].getWidth() / tw) * (sheets[i].getHeight() / th);
            totalTiles = sheetEnds[i];
        }

        // The map size is two ints but the layer count is a single byte.
        mapWidth = in.readInt();
        mapHeight = in.readInt();
        layerCount = in.readByte();
        pixelWidth = mapWidth * tileSize;
        pixelHeight = mapHeight * tileSize;

        // The view size is set here, so resizeBuffer and the camera clamps see the current design
        // size for this map.
        viewWidth = Game.designWidth;
        viewHeight = Game.designHeight;

        tiles = new MapTile[layerCount][mapHeight][mapWidth];

        // Each global index is cut once. Continuing the example, index 40 is tile 8 of the second
        // sheet, which is 4 tiles wide, so column 0 and row 2, source (0, 32).
        Image[] tileImgs = new Image[totalTiles];
        for (i = 0; i < sheetEnds.length; ++i) {
            int colCount = sheets[i].getWidth() / tileSize;

            int startIdx = (i == 0 ? 0 : sheetEnds[i - 1]);
            for (int j = startIdx; j < sheetEnds[i]; ++j) {
                int col = (j - startIdx) % colCount;
                int sx = tileSize * col;
                int row = (j - startIdx) / colCount;
                int sy = tileSize * row;
                tileImgs[j] = Image.createImage(sheets[i], sx, sy, tileSize, tileSize, 0);
            }
        }

        // Tile indices are stored per layer in column order, x outer and y inner; a negative index
        // leaves the cell empty and any other must be below the total tile count.
        for (int l = 0; l < layerCount; ++l) {
            for (int x = 0; x < mapWidth; ++x) {
                for (int y = 0; y < mapHeight; ++y) {
                    int tileIndex = in.readInt();
                    if (tileIndex >= 0) {
                        tiles[l][y][x] = new MapTile(tileImgs[tileIndex], tileIndex);
                    }
                }
            }
        }

        // Only the temporary array is emptied; each MapTile keeps its own image reference.
        for (i = 0; i < tileImgs.length; ++i) {
            tileImgs[i] = null;
        }

        // One transform byte is stored for every cell, empty or not, in the same column order, so
        // the stream stays aligned even where no tile exists.
        for (int l = 0; l < layerCount; ++l) {
            for (int x = 0; x < mapWidth; ++x) {
                for (int y = 0; y < mapHeight; ++y) {
                    byte transform = in.readByte();
                    if (tiles[l][y][x] != null) {
                        tiles[l][y][x].setTransform(transform);
                    }
                }
            }
        }

        // The collision grid is also read in column order but stored as [row][column].
        collision = new byte[mapHeight][mapWidth];

        for (int x = 0; x < mapWidth; ++x) {
            for (int y = 0; y < mapHeight; ++y) {
                collision[y][x] = in.readByte();
            }
        }

        // Weather is optional, and each entry is passed to the scene through
        // SceneHelper.setWeather as it is read.
        boolean hasWeather = in.readBoolean();
        if (hasWeather) {
            int weatherCount = in.readInt();
            for (i = 0; i < weatherCount; ++i) {
                int weatherType = in.readInt();
                int dropCount = in.readInt();
                int weatherSpeed = in.readInt();
                SceneHelper.setWeather(scene, weatherType, dropCount, weatherSpeed);
            }
        }

        // number of background objects
        int count = in.readInt();
        // The back, middle and front sections share one record layout: a flag, then either a
        // sequence and sprite path or a transform and image name, then position and size.
        backObjects = new Entity[count];

        for (i = 0; i < count; ++i) {
            Entity obj;
            // true means an animated sprite, loaded from its path at the given sequence.
            if (in.readBoolean()) {
                int sequence = in.readInt();
                String path = in.readUTF();
                AnimatedSprite sprite = new AnimatedSprite();
                obj = sprite;
                sprite.loadSprite(path, sequence);

                // Animated sprites with a hit box or a hurt box are also kept in hitBoxObjects or
                // hurtBoxObjects.
                if (sprite.animation.hasHitBox(sequence)) {
                    hitBoxObjects.addElement(obj);
                }

                if (sprite.animation.hasHurtBox(sequence)) {
                    hurtBoxObjects.addElement(obj);
                }
            } else {
                // A static image is fetched by name through the inherited ImageCache.getImage,
                // which clear later empties.
                ImageSprite sprite = new ImageSprite();
                obj = sprite;
                sprite.transform = in.readByte();
                sprite.name = in.readUTF();
                String resName = sprite.name;
                ++loadCount;
                sprite.image = getImage(resName);
            }

            // spriteId is the index within this layer only, so the same id appears in each of the
            // three layers.
            obj.spriteId = i;
            // The common trailer is four ints for x, y, width and height, then two shorts for the
            // extra width and height.
            obj.x = in.readInt();
            obj.y = in.readInt();
            obj.width = in.readInt();
            obj.height = in.readInt();
            obj.extraWidth = in.readShort();
            obj.extraHeight = in.readShort();
            backObjects[i] = obj;
        }

        // Middle objects, read with the same layout; these are later merged with actors by depth.
        count = in.readInt();
        midObjects = new Entity[count];

        for (i = 0; i < count; ++i) {
            Entity obj;
            if (in.readBoolean()) {
                int sequence = in.readInt();
                String spritePath = in.readUTF();
                AnimatedSprite sprite = new AnimatedSprite();
                obj = sprite;
                sprite.loadSprite(spritePath, sequence);

                if (sprite.animation.hasHitBox(sequence)) {
                    hitBoxObjects.addElement(obj);
                }

                if (sprite.animation.hasHurtBox(sequence)) {
                    hurtBoxObjects.addElement(obj);
                }
            } else {
                ImageSprite sprite = new ImageSprite();
                obj = sprite;
                sprite.transform = in.readByte();
                sprite.name = in.readUTF();
                String imgPath = sprite.name;
                ++loadCount;
                sprite.image = getImage(imgPath);
            }

            obj.spriteId = i;
            obj.x = in.readInt();
            obj.y = in.readInt();
            obj.width = in.readInt();
            obj.height = in.readInt();
            obj.extraWidth = in.readShort();
            obj.extraHeight = in.readShort();
            midObjects[i] = obj;
        }

        // Front objects, read with the same layout; render draws them after all actors.
        count = in.readInt();
        frontObjects = new Entity[count];

        for (i = 0; i < count; ++i) {
            Entity obj;

            if (in.readBoolean()) {
                int sequence = in.readInt();
                String resName = in.readUTF();
                AnimatedSprite sprite = new AnimatedSprite();
                obj = sprite;
                sprite.loadSprite(resName, sequence);

                if (sprite.animation.hasHitBox(sequence)) {
                    hitBoxObjects.addElement(obj);
                }

                if (sprite.animation.hasHurtBox(sequence)) {
                    hurtBoxObjects.addElement(obj);
                }
            } else {
                ImageSprite sprite = new ImageSprite();
                obj = sprite;
                sprite.transform = in.readByte();
                sprite.name = in.readUTF();
                String name = sprite.name;
                ++loadCount;
                sprite.image = getImage(name);
            }

            obj.spriteId = i;
            obj.x = in.readInt();
            obj.y = in.readInt();
            obj.width = in.readInt();
            obj.height = in.readInt();
            obj.extraWidth = in.readShort();
            obj.extraHeight = in.readShort();
            frontObjects[i] = obj;
        }
    }

    /**
     * Returns the same value as getTileSize.
     */
    public static int getTileSizeChecked() {
        return tileSize;
    }

    /**
     * Does not clamp; it only marks the buffer for an incremental repaint, and render clamps the
     * camera before painting.
     */
    private void setCamera(int x, int y) {
        camX = x;
        camY = y;
        redrawNeeded = true;
    }

    private void fireLoadTriggers() {
        // size() is re-read on every pass because firing a type-1 trigger shrinks the vector.
        for (int i = 0; i < triggers.size(); ++i) {
            EventTrigger e = (EventTrigger) triggers.elementAt(i);
            if (e.triggerType == 1) {
                e.trigger(scene);
                --i; // a type-1 trigger removes itself, so the next one moved down to i
            }
        }
    }

    // =====================================================================
    // 缓冲区尺寸调整
    // =====================================================================
    private final void resizeBuffer() {
        // Example with 16-pixel tiles: a 240-pixel view gives 256, and a 250-pixel view gives 15 *
        // 16 + 32 = 272. That is the largest number of whole tiles a view of that width can touch
        // at any offset, so the ring never has to hold one tile in two places.
        bufWidth = viewWidth;
        bufHeight = viewHeight;

        if (viewWidth % tileSize != 0) {
            bufWidth = (viewWidth / tileSize * tileSize + tileSize * 2);
        } else {
            bufWidth += tileSize;
        }

        if (viewHeight % tileSize != 0) {
            bufHeight = (viewHeight / tileSize * tileSize + tileSize * 2);
        } else {
            bufHeight += tileSize;
        }

        // A new image is created only when none exists; clear drops the buffer, so a load or
        // reload after it gets one at the current size.
        if (buffer == null) {
            buffer = Image.createImage(bufWidth, bufHeight);
            bufferGraphics = buffer.getGraphics();
        }

        // The whole buffer is blacked out so nothing from the previous map shows before
        // refreshView repaints it.
        bufferGraphics.setColor(0xFF000000);
        bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);
    }

    // =====================================================================
    // Minimap 创建
    // =====================================================================
    private Image createMinimap() {
        // Two by two pixels per tile: free cells grey, other cells black.
        minimap = Image.createImage(mapWidth * 2, mapHeight * 2);
        Graphics g = minimap.getGraphics();

        for (int x = 0; x < mapWidth; ++x) {
            for (int y = 0; y < mapHeight; ++y) {
                if (collision[y][x] == 0) {
                    g.setColor(0xFFAAAAAA);
                } else {
                    g.setColor(0xFF000000);
                }
                g.fillRect(x * 2, y * 2, 2, 2);
            }
        }

        // Region rectangles are in map pixels, so they are scaled by 2 / tileSize; a region at
        // left 64 and width 16 with 16-pixel tiles becomes x 8 and width 2, painted as 0x00FF00
        // green.
        for (int i = 0; i < regions.length; ++i) {
            TileInfo r = regions[i];
            g.setColor(65280);
            g.fillRect(r.left * 2 / tileSize, r.top * 2 / tileSize,
                       r.width * 2 / tileSize, r.height * 2 / tileSize);
        }

        // The processed image replaces the minimap field and is also returned.
        minimap = ImageUtil.makeMagentaTransparent(minimap);
        return minimap;
    }

    /**
     * Frees images while keeping the map structure, so reloadMap can rebuild them from
     * tileSheetNames and the tile indices. It sets needsReload, and unloadMap calls it before
     * dropping the structure itself.
     */
    @Override
    public final void clear() {
        if (GameSettings.debugEnabled) {
            System.out.println("PMap.clear()");
        }

        if (cachedImage != null) {
            cachedImage = null;
        }

        if (buffer != null) {
            buffer = null;
        }

        // All tile, object, animation and actor release is guarded by tiles being non-null, so
        // with nothing loaded only the cached and buffer images and the superclass cache are
        // dropped.
        if (tiles != null) {
            for (int l = 0; l < tiles.length; ++l) {
                for (int y = 0; y < tiles[l].length; ++y) {
                    for (int x = 0; x < tiles[l][y].length; ++x) {
                        if (tiles[l][y][x] != null && tiles[l][y][x].image != null) {
                            tiles[l][y][x].image = null;
                        }
                    }
                }
            }

            for (int i = 0; i < backObjects.length; ++i) {
                backObjects[i].dispose();
            }

            for (int i = 0; i < midObjects.length; ++i) {
                midObjects[i].dispose();
            }

            for (int i = 0; i < frontObjects.length; ++i) {
                frontObjects[i].dispose();
            }

            for (int i = 0; i < animations.length; ++i) {
                animations[i].image = null;
            }

            // Actors are disposed but stay in the list, so reloadMap can call loadSprite on each
            // one.
            Actor npc = actors.head;
            while (npc != null) {
                npc.dispose();
                npc = npc.next;
            }
        }

        // Empties the inherited image cache that getImage fills, then asks for a garbage
        // collection.
        super.clear();
        System.gc();
        needsReload = true;
    }

    /**
     * Writes the map name held by the scene's map manager, the main hero's tile position, then one
     * record per actor with a non-negative sprite id. readFrom reads the same fields in the same
     * order.
     */
    @Override
    public final void writeTo(RecordWriter w) {
        w.writeUTF(scene.mapManager.mapName);
        w.writeShort(scene.getMainHero().x / tileSize);
        w.writeShort(scene.getMainHero().y / tileSize);

        // Actors with negative sprite ids are counted first so the written count matches the
        // records that follow.
        Actor npc = actors.head;
        int unsavedCount = 0;
        for (; npc != null; npc = npc.next) {
            if (npc.spriteId < 0) {
                ++unsavedCount;
            }
        }

        w.writeShort(actors.count - unsavedCount);
        if (GameSettings.debugEnabled) {
            System.out.println("saved npc " + (actors.count - unsavedCount));
        }

        // Each record holds id, pixel position, direction, icon frame and visibility.
        for (npc = actors.head; npc != null; npc = npc.next) {
            if (npc.spriteId >= 0) {
                w.writeShort(npc.spriteId);
                w.writeShort(npc.x);
                w.writeShort(npc.y);
                w.writeByteAsInt(npc.getDirection());
                w.writeByteAsInt(npc.iconFrame);
                w.writeBoolean(npc.visible);

                if (GameSettings.debugEnabled) {
                    System.out.println("save npc " + npc.spriteId);
                }
            }
        }
    }

    /**
     * Reloads the saved map with actors and load triggers, then applies each saved record to the
     * actor with the same id. Every saved id has to exist in the freshly loaded map, since
     * findById's result is used directly.
     */
    @Override
    public final void readFrom(DataInputStream in) throws IOException {
        String savedMapName = in.readUTF();
        // Hero tile coordinates, used by loadMap only when the map data has no record for the main
        // hero.
        short heroTileX = in.readShort();
        short heroTileY = in.readShort();
        loadMap(savedMapName, heroTileX, heroTileY, false, true);

        short count = in.readShort();
        int i = 0;

        if (GameSettings.debugEnabled) {
            System.out.println("load npc " + (actors.count - count));
        }

        // Saved positions, direction, frame and visibility overwrite whatever the map file set for
        // each matched actor.
        while (i < count) {
            short spriteId = in.readShort();
            short x = in.readShort();
            short y = in.readShort();
            byte dir = in.readByte();
            byte frame = in.readByte();
            boolean visible = in.readBoolean();
            Actor npc = actors.findById(spriteId);
            npc.x = x;
            npc.y = y;
            npc.setDirection(dir);
            npc.iconFrame = frame;
            npc.visible = visible;
            ++i;

            if (GameSettings.debugEnabled) {
                System.out.println("load npc " + spriteId);
            }
        }
    }

    /**
     * x and y are tile coordinates for the heroes, used only when the map has no hero record. With
     * skipNpcs the actor and event sections are passed over, the actor list stays empty after
     * actors.clear(), and the heroes keep their current positions. withLoadTriggers decides
     * whether type-1 triggers are registered and fired.
     */
    public final void loadMap(String mapName, int x, int y, boolean skipNpcs, boolean withLoadTriggers) {
        Game.tutorial.resetSession();
        clearMarker();
        // Loading progress is reported through loadingTarget in steps of 10, 20, 40, 80 and 100 as
        // the sections are read.
        MainGame.loadingProgress = 0;
        MainGame.loadingTarget = 10;
        scene.gameContext.flushFrames();
        loadCount = 0;

        // Names may be given with or without the extension; the stored name always has it.
        if (!mapName.endsWith(".map")) {
            mapName += ".map";
        }
        this.mapName = mapName;

        DataInputStream in = GameUtil.openAsset("/rpg/map/" + mapName);
        EventQueue.clearScripts();
        // Script state is cleared and actor AI is enabled before the old map is unloaded.
        Actor.aiEnabled = true;
        scene.gameContext.flushFrames();

        // Frees the previous map's images and arrays; tileSize and the camera fields are not reset
        // here.
        unloadMap();

        // Per-map lists are emptied so no message, boss, hit box, hurt box, trigger or actor from
        // the previous map survives into this one.
        BattleScene.messageQueue.removeAllElements();
        scene.bosses.removeAllElements();
        hitBoxObjects.removeAllElements();
        hurtBoxObjects.removeAllElements();
        triggers.removeAllElements();
        SceneHelper.resetScript(scene.gameContext);
        actors.clear();

        scratch = new byte[1][512];
        scene.gameContext.flushFrames();

        try {
            // Sections must be read in this order: tiles and objects, actors and events, regions,
            // then animations and background colour.
            loadTiles(in);
            MainGame.loadingTarget = 20;
            scene.gameContext.flushFrames();

            boolean heroLoaded;

            if (skipNpcs) {
                // Fourteen bytes per actor record: three ints and two bytes, as loadNpcs reads
                // them.
                int skip = in.readInt() * 14;
                in.skip(skip);
                skipEventRecords(in);
                heroLoaded = true;
            } else {
                heroLoaded = loadNpcs(in);
                loadEvents(in, withLoadTriggers);
            }

            MainGame.loadingTarget = 40;
            scene.gameContext.flushFrames();

            // The region count is a single byte, and areaSprites gets one entry per region.
            int regionCount = in.readByte();
            regions = new TileInfo[regionCount];
            areaSprites = new Entity[regionCount];
            int i = 0;

            while (i < regionCount) {
                regions[i] = new TileInfo();
                TileInfo region = regions[i];
                region.targetMap = in.readUTF();
                // width and height are the region's size, not its edges; a zero in
                // either becomes 16.
                region.width = in.readShort();
                region.width = region.width == 0 ? 16 : region.width;
                region.left = in.readShort();
                region.height = in.readShort();
                region.height = region.height == 0 ? 16 : region.height;
                region.top = in.readShort();
                // Destination tile coordinates on the target map, passed on by triggerRegion.
                region.targetTileX = in.readInt();
                region.targetTileY = in.readInt();
                AnimatedSprite sprite = new AnimatedSprite();
                // The link sprite sits at the region's centre: left 64 with width 32 gives x 80.
                sprite.x = region.left + region.width / 2;
                sprite.y = region.top + region.height / 2;
                sprite.animation = new Animation("/rpg/sprite/" + GameSettings.mapLinkName);
                sprite.spritePath = sprite.animation.resource.path;
                sprite.baseSequence = 0;
                areaSprites[i] = sprite;
                ++i;
            }

            scene.gameContext.flushFrames();
            loadAnimations(in);
            MainGame.loadingTarget = 80;
            scene.gameContext.flushFrames();

            // Fallback placement at the centre of tile x, y: tile 5 with 16-pixel tiles gives
            // pixel 88.
            if (!heroLoaded) {
                scene.applyToAllHeroes(tileSize * x + tileSize / 2, tileSize * y + tileSize / 2);
            }

            scene.gameContext.flushFrames();
            scene.resetHeroState();
            scene.gameContext.flushFrames();
            // drawOrder is sized for every actor and middle object, and sortDirty makes the first
            // render sort and fill it.
            drawOrder = new Entity[actors.count + midObjects.length];
            sortDirty = true;
            scene.gameContext.flushFrames();

            // unloadMap's clear dropped the buffer, so it is reallocated here at this map's tile
            // size.
            if (buffer == null) {
                resizeBuffer();
            }

            scene.gameContext.flushFrames();

            // Centring needs the actors, so it runs only when they were loaded; centerPending is
            // forced so centerOnHero does not return early.
            if (!skipNpcs) {
                centerPending = true;
                centerOnHero();
            }

            // When Game.selectedItem is 0 one tutorial overlay slot entry is zeroed; otherwise
            // that slot is redefined with fixed values.
            if (Game.selectedItem == 0) {
                Game.tutorial.overlay.slots[21][7] = 0;
            } else {
                Game.tutorial.overlay.defineSlot(Game.tutorial.overlay.slots,
                        21, 59, 13, 50, 1, 1, -1, Game.tutorial.overlay, 0);
            }

            scene.gameContext.flushFrames();
            MainGame.loadingTarget = 100;
            // Clamps the camera and paints every visible tile into the fresh buffer before the
            // first frame.
            refreshView();
            scene.gameContext.flushFrames();

            if (!skipNpcs) {
                // setGameState is called with different arguments depending on whether this scene
                // is already the current game state.
                if (scene.equals(scene.gameContext.gameState)) {
                    scene.gameContext.setGameState(scene, -1, false, false, true);
                } else {
                    scene.gameContext.setGameState(scene, 0, true, true, true);
                }
            }

            // Set again so a later centerOnHero call recentres even if one ran above.
            centerPending = true;

            // Load triggers fire only after the map, actors and camera are fully set up.
            if (withLoadTriggers) {
                fireLoadTriggers();
            }
        } catch (IOException e) {
            ErrorLog.report(e);
        }

        // The minimap is built after the try block from collision and regions.
        if (GameSettings.minimapEnabled) {
            createMinimap();
        }

        // This one map name also restarts the tutorial session and resets experience to 0.
        if (mapName.equals("kaichangditu.map")) {
            Game.tutorial.currentMapId = 99;
            Game.tutorial.restartSession();
            Game.tutorial.refreshSession();
            Game.experience = 0;
        }
    }

    // =====================================================================
    // 主渲染入口
    // Parameters:
    //   g      - Graphics 上下文
    //   drawActors - true 时角色按深度与中间层对象穿插绘制
    // =====================================================================
    public final void render(Graphics g, boolean drawActors) {
        // 1. 清屏
        g.setColor(bgColor);
        g.fillRect(0, 0, Game.designWidth, Game.designHeight);

        // The camera offset is applied only while Game.turnCounter is positive; resetCameraOffset
        // near the end of the unfrozen path undoes it.
        if (Game.turnCounter > 0) {
            MainGame.applyCameraOffset(g);
        }

        Game.tutorial.paint(g);

        if (!frozen) {
            // Back animations are drawn before the buffer copy.
            drawAnimations(g, false);

            // Only columns or rows that entered the view since the last frame are painted into the
            // ring buffer. lastLeftTile through lastBottomTile mark the range already present. Set
            // recenter to repaint the whole view instead.
            if (redrawNeeded) {
                if (recenter) {
                    recenter = false;
                    refreshView();
                } else {
                    // The camera is clamped to the map before the tile range is computed.
                    if (camX < 0) camX = 0;
                    if (camY < 0) camY = 0;
                    if (camX > pixelWidth - viewWidth) {
                        camX = pixelWidth - viewWidth;
                    }
                    if (camY > pixelHeight - viewHeight) {
                        camY = pixelHeight - viewHeight;
                    }

                    // Tile range covering the view, with right and bottom taken at the far edge
                    // itself. Example with 16-pixel tiles: camX 100 and viewWidth 240 give columns
                    // 6 to 21.
                    int left = camX / tileSize;
                    int top = camY / tileSize;
                    int right = (camX + viewWidth) / tileSize;
                    int bottom = (camY + viewHeight) / tileSize;

                    // Example: with last columns 6 to 21, moving to camX 120 gives 7 to 22, so
                    // only column 22 is painted; the column that left the view keeps its stale
                    // cell until it is overwritten.
                    if (left != lastLeftTile || right != lastRightTile) {
                        if (right > lastRightTile) {
                            renderTiles(lastRightTile + 1, top, right, bottom);
                        } else if (left < lastLeftTile) {
                            renderTiles(left, top, lastLeftTile - 1, bottom);
                        }
                        lastLeftTile = left;
                        lastRightTile = right;
                    }

                    // Same incremental step for rows, using the updated column range.
                    if (top != lastTopTile || bottom != lastBottomTile) {
                        if (bottom > lastBottomTile) {
                            renderTiles(left, lastBottomTile + 1, right, bottom);
                        } else if (top < lastTopTile) {
                            renderTiles(left, top, right, lastTopTile - 1);
                        }
                        lastTopTile = top;
                        lastBottomTile = bottom;
                    }
                }

                // Whether or not tiles were repainted, the visible window is copied from the ring
                // buffer every frame.
                drawWrapped(g);
                redrawNeeded = false;
            } else {
                drawWrapped(g);
            }

            // Pending sorts run before drawing so objects moved since the last frame are layered
            // by their new bottom edges.
            if (backSortPending) {
                sortByDepthAlt(backObjects);
                backSortPending = false;
            }

            if (frontSortPending) {
                sortByDepthAlt(frontObjects);
                frontSortPending = false;
            }

            // Back objects and then the region link sprites.
            drawObjects(backObjects, g, camX, camY, false);
            drawObjects(areaSprites, g, camX, camY, false);

            // The marker is drawn with frame 145 of its animation, at its map position minus the
            // camera.
            if (markerX != -1 && markerY != -1) {
                if (marker == null) {
                    marker = new Animation("/rpg/sprite/GY");
                }
                marker.getFrame(145).paint(g,
                        markerX - camX, markerY - camY);
            }

            // These locals shadow the fields with the same values; the locals offset drawing,
            // while isInView calls below read the fields.
            SpriteList actors = this.actors;
            Entity[] midObjects = this.midObjects;
            int camX = this.camX;
            int camY = this.camY;

            if (sortDirty) {
                // The array is reallocated only when the actor or middle-object count changed
                // since it was sized.
                if (drawOrder.length != actors.count + midObjects.length) {
                    drawOrder = new Entity[actors.count + midObjects.length];
                }

                // This is a selection sort on the linked list by ascending getBottom(). Each pass
                // finds the lowest bottom from current to the tail and swaps it into current's
                // place. lastPlaced is the last node already placed, and beforeMin is the node
                // before the found minimum.
                // Sorting stops at the tail or at the first actor with spriteId 49 to 52, so that
                // actor and everything after it keep their order.
                if (actors.head != null) {
                    // 按底边深度对角色链表做选择排序，遇到 49~52 号角色即停止
                    Actor lastPlaced = null;
                    Actor beforeMin = null;
                    Actor current = actors.head;

                    // Exits when current is the tail, since a single remaining node is already in
                    // place.
                    while (true) {
                        if (current.next == null) {
                            break;
                        }

                        if (current.spriteId >= 49 && current.spriteId <= 52) {
                            break;
                        }

                        // Scans from current to the tail for the smallest bottom; on ties the
                        // earlier node stays as min.
                        Actor min = current;

                        for (Actor scan = current; scan.next != null; scan = scan.next) {
                            if (min.getBottom() > scan.next.getBottom()) {
                                min = scan.next;
                                beforeMin = scan;
                            }
                        }

                        if (current != min) {
                            // Links min into current's position, either as the new head or after
                            // the last placed node.
                            if (current == actors.head) {
                                actors.head = min;
                            } else {
                                lastPlaced.next = min;
                            }

                            // min's successor is saved before min is relinked, because current is
                            // attached to it afterwards.
                            Actor next = min.next;

                            // Adjacent nodes need a different relink from separated ones; in the
                            // separated case min and current trade places.
                            if (current.next == min) {
                                min.next = current;
                                current.next = next;
                            } else {
                                min.next = current.next;
                                beforeMin.next = current;
                                current.next = next;
                            }
                        }

                        // min now occupies current's former slot, so the next pass starts at the
                        // node after it.
                        current = min.next;
                        lastPlaced = min;
                    }

                    // Restores the prev back links that the swaps above broke.
                    current = actors.head;
                    // The head's prev link is left untouched; every later node points back to its
                    // predecessor.
                    while (current != null && current.next != null) {
                        current.next.prev = current;
                        current = current.next;
                    }
                }

                // Until sortDirty is set again, later frames replay drawOrder without sorting, so
                // actors that move do not change layering until then.
                sortDirty = false;
                drawCount = 0;
                Actor cursor = actors.head;
                int depth = 0;

                // With drawActors, actors and middle objects are merged by bottom. An actor is drawn
                // before the current object when the object's bottom is greater, and then the same
                // object is tried again. Example: actor bottoms 40 and 90 with an object bottom of
                // 60 draw actor 40, then the object, then actor 90. Actors left over are drawn
                // after the last object. Without drawActors, actors are neither drawn nor recorded
                // here.
                if (midObjects != null && midObjects.length != 0) {
                    for (int i = 0; i < midObjects.length; ++i) {
                        Entity obj = midObjects[i];
                        if (drawActors) {
                            // Actors are drawn without an isInView test; only middle objects are
                            // culled.
                            if (cursor != null) {
                                depth = cursor.getBottom();
                                if (obj.getBottom() > depth) {
                                    drawOrder[drawCount] = cursor;
                                    ++drawCount;
                                    cursor.render(g, camX, camY);
                                    cursor = cursor.next;
                                    // The object is retried against the next actor, so all actors
                                    // above it are drawn first.
                                    --i;
                                } else {
                                    // Middle objects are recorded even when out of view, so the
                                    // replay draws them all.
                                    drawOrder[drawCount] = obj;
                                    ++drawCount;
                                    if (obj.isInView(
                                            this.camX, this.camY,
                                            viewWidth, viewHeight)) {
                                        obj.render(g, camX, camY);
                                    }
                                }
                            } else {
                                drawOrder[drawCount] = obj;
                                ++drawCount;
                                if (obj.isInView(
                                        this.camX, this.camY,
                                        viewWidth, viewHeight)) {
                                    obj.render(g, camX, camY);
                                }
                            }
                        } else {
                            drawOrder[drawCount] = obj;
                            ++drawCount;
                            if (obj.isInView(
                                    this.camX, this.camY,
                                    viewWidth, viewHeight)) {
                                obj.render(g, camX, camY);
                            }
                        }
                    }

                    // Actors below every middle object are drawn after the last one, in list
                    // order.
                    if (drawActors && cursor != null) {
                        drawOrder[drawCount] = cursor;
                        ++drawCount;
                        cursor.render(g, camX, camY);

                        while (cursor.next != null) {
                            cursor = cursor.next;
                            drawOrder[drawCount] = cursor;
                            ++drawCount;
                            cursor.render(g, camX, camY);
                        }
                    }
                } else if (drawActors) {
                    // Without middle objects, all actors are drawn and recorded in sorted list
                    // order.
                    drawOrder[drawCount] = cursor;
                    ++drawCount;
                    cursor.render(g, camX, camY);

                    while (cursor.next != null) {
                        cursor = cursor.next;
                        drawOrder[drawCount] = cursor;
                        ++drawCount;
                        cursor.render(g, camX, camY);
                    }
                }
            } else {
                // The replay does not test isInView.
                for (int i = 0; i < drawCount; ++i) {
                    drawOrder[i].render(g, camX, camY);
                }
            }

            // Front objects and front animations go over every actor.
            drawObjects(frontObjects, g, this.camX, this.camY, true);
            drawAnimations(g, true);

            // The minimap sits in the top-right corner; each actor is a 2 by 2 dot at its tile
            // position doubled.
            if (GameSettings.minimapEnabled && minimapVisible) {
                g.drawImage(minimap, Game.designWidth, 0,
                           Graphics.TOP | Graphics.RIGHT);
                Actor a = actors.head;

                while (a != null) {
                    // Actors with faction 2 are drawn blue and faction 3 red; other actors take
                    // whichever colour was set last.
                    if (a.faction == 2) {
                        g.setColor(0xFF0000FF);
                    } else if (a.faction == 3) {
                        g.setColor(0xFFFF0000);
                    }
                    // Actor dots divide by tileSize before doubling, so they land on even pixels,
                    // while the hero dot below doubles first: x 24 with 16-pixel tiles gives 2 for
                    // an actor and 3 for the hero.
                    g.fillRect(Game.designWidth
                               - minimap.getWidth() + a.x / tileSize * 2,
                               a.y / tileSize * 2, 2, 2);
                    a = a.next;
                }

                // The main hero is drawn last in blue, over any actor dot.
                g.setColor(0xFF0000FF);
                g.fillRect(Game.designWidth - minimap.getWidth()
                         + scene.getMainHero().x * 2 / tileSize,
                         scene.getMainHero().y * 2 / tileSize, 2, 2);
            }

            // Linear search of specialMaps for the current map name.
            int index = 0;
            boolean onSpecialMap = false;
            while (true) {
                if (index >= specialMaps.length) {
                    break;
                }
                if (specialMaps[index].equals(mapName)) {
                    onSpecialMap = true;
                    break;
                }
                ++index;
            }

            if (onSpecialMap) {
                Game.spriteMain.paint(g,
                        Game.centerX, Game.centerY);
                Game.spriteMain.play(14, -1);
            }

            // Weather is drawn only while the scene's weatherType is positive, and the HUD always
            // follows it.
            if (scene.weatherType > 0) {
                scene.drawWeather(g);
            }

            scene.drawHud(g);

            Actor a = actors.head;
            while (a != null) {
                // Faction-2 actors with sprite id 13, 21 to 23 or 45 to 50 call Actor.clearStatics
                // when visible and seen by the main hero.
                if (a.faction == 2
                    && (a.spriteId == 13
                        || a.spriteId >= 21 && a.spriteId <= 23
                        || a.spriteId >= 45 && a.spriteId <= 50)) {
                    if (a.visible && scene.getMainHero().canSee(a)) {
                        Actor.clearStatics();
                    }
                }
                a = a.next;
            }

            MainGame.resetCameraOffset(g);
        } else {
            // While frozen, only the actors are drawn, in list order and without visibility tests.
            for (Actor a = actors.head; a != null; a = a.next) {
                a.render(g, camX, camY);
            }
        }
    }

    /**
     * objectLayer 0, 1 and 2 select the back, middle and front layers. The source entities are
     * appended after the existing ones and the new array is then sorted by bottom edge.
     */
    public final void addObjects(Entity[] source, int objectLayer) {
        Entity[] oldArray = null;

        switch (objectLayer) {
            case 0:
                oldArray = backObjects;
                break;
            case 1:
                oldArray = midObjects;
                break;
            case 2:
                oldArray = frontObjects;
                break;
        }

        // The vector is created with room for both arrays at once.
        Vector v = new Vector(oldArray.length + source.length);

        for (int i = 0; i < oldArray.length; ++i) {
            v.addElement(oldArray[i]);
        }

        for (int i = 0; i < source.length; ++i) {
            v.addElement(source[i]);
        }

        Entity[] result = new Entity[v.size()];
        v.copyInto(result);

        switch (objectLayer) {
            case 0:
                backObjects = result;
                break;
            case 1:
                midObjects = result;
                // The middle layer is merged with actors in render, so drawOrder is resized and
                // the merge is redone on the next frame.
                drawOrder = new Entity[actors.count + midObjects.length];
                sortDirty = true;
                break;
            case 2:
                frontObjects = result;
                break;
        }

        // Sorts in place the array the layer field now holds.
        sortByDepth(result);
    }

    /**
     * x is a column and y a row; the bounds come from the collision grid's size.
     */
    public final boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < collision[0].length
               && y < collision.length;
    }

    /**
     * Checks the tile two steps away in the given direction: 1 is up, 0 down, 2 left and 3 right,
     * so from tile (5, 5) direction 3 tests (7, 5). Any other direction tests the tile itself.
     * Off-map tiles count as blocked.
     */
    public final boolean canMove(int tileX, int tileY, int direction) {
        boolean canMove = true;

        if (direction == 1) {
            tileY -= 2;
        } else if (direction == 0) {
            tileY += 2;
        } else if (direction == 2) {
            tileX -= 2;
        } else if (direction == 3) {
            tileX += 2;
        }

        if (tileX >= 0 && tileY >= 0 && tileX < collision[0].length
            && tileY < collision.length) {
            if (collision[tileY][tileX] != 0) {
                canMove = false;
            }
        } else {
            canMove = false;
        }

        return canMove;
    }

    /**
     * A tile outside the map is blocked, and the tile the actor itself stands on always passes; a
     * null actor gets no such exemption.
     */
    public final boolean isWalkable(Actor a, int x, int y) {
        boolean canMove = true;

        if (x >= 0 && y >= 0 && x < collision[0].length
            && y < collision.length) {
            if (a == null || a.tileX != x || a.tileY != y) {
                if (collision[y][x] != 0) {
                    canMove = false;
                }
            }
        } else {
            canMove = false;
        }

        return canMove;
    }

    /**
     * Passes only when the collision value equals value. Stepping onto a value-2 cell sets hidden,
     * and any value other than 1 or 2 clears it. Both of those cases cast a to Hero, so a must be
     * a Hero unless the cell holds 1. The actor's own tile is always accepted.
     */
    public final boolean canStep(Actor a, int x, int y, int value) {
        boolean canMove = true;

        if (x >= 0 && y >= 0 && x < collision[0].length
            && y < collision.length) {
            if (a == null || a.tileX != x || a.tileY != y) {
                // A value-1 cell passes only when the requested value is also 1, and it leaves the
                // hidden flag untouched.
                if (collision[y][x] == 1) {
                    if (collision[y][x] != value) {
                        canMove = false;
                    }
                } else if (collision[y][x] == 2) {
                    a.hidden = true;
                    ((Hero) a).refreshState();
                    if (collision[y][x] != value) {
                        canMove = false;
                    }
                } else {
                    a.hidden = false;
                    ((Hero) a).refreshState();
                    if (collision[y][x] != value) {
                        canMove = false;
                    }
                }
            }
        } else {
            canMove = false;
        }

        return canMove;
    }

    /**
     * Calls clear first to release images, then drops the arrays themselves; with no map loaded
     * only clear runs. The trigger and box vectors are emptied by loadMap, not here.
     */
    public final void unloadMap() {
        clear();

        if (tiles != null) {
            for (int i = 0; i < tiles.length; ++i) {
                tiles[i] = null;
            }

            tiles = null;

            // Collision rows are released individually before the grid is dropped.
            for (int i = 0; i < collision.length; ++i) {
                collision[i] = null;
            }

            collision = null;
            areaSprites = null;
            backObjects = null;
            midObjects = null;
            frontObjects = null;
            regions = null;
            animations = null;

            for (int i = 0; i < scratch.length; ++i) {
                scratch[i] = null;
            }
            scratch = null;
        }
    }

    /**
     * Removes every entity of the chosen layer that equals any entry of source and disposes it;
     * survivors keep their relative order before the final bottom sort.
     */
    public final void removeObjects(Entity[] source, int objectLayer) {
        Entity[] oldArray = null;

        switch (objectLayer) {
            case 0:
                oldArray = backObjects;
                break;
            case 1:
                oldArray = midObjects;
                break;
            case 2:
                oldArray = frontObjects;
                break;
        }

        Vector v = new Vector(oldArray.length - 1);

        for (int i = 0; i < oldArray.length; ++i) {
            Entity object = oldArray[i];
            int j = 0;

            boolean found = false;
            while (true) {
                if (j >= source.length) {
                    break;
                }
                // Matching uses equals on each layer entry against every source entry, so the cost
                // is layer size times source size.
                if (object.equals(source[j])) {
                    found = true;
                    break;
                }
                ++j;
            }

            if (!found) {
                v.addElement(object);
            } else {
                object.dispose();
            }
        }

        Entity[] result = new Entity[v.size()];
        v.copyInto(result);

        switch (objectLayer) {
            case 0:
                backObjects = result;
                break;
            case 1:
                midObjects = result;
                // As in addObjects, a middle-layer change resizes drawOrder and forces a new actor
                // merge.
                drawOrder = new Entity[actors.count + midObjects.length];
                sortDirty = true;
                break;
            case 2:
                frontObjects = result;
                break;
        }

        sortByDepth(result);
    }

    /**
     * True only for an in-bounds cell whose collision value is 0.
     */
    public final boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < collision[0].length
               && y < collision.length && collision[y][x] == 0;
    }

    /**
     * True only for an in-bounds cell holding exactly value; off-map coordinates give false.
     */
    public final boolean hasCollisionValue(int x, int y, int value) {
        return x >= 0 && y >= 0 && x < collision[0].length
               && y < collision.length && collision[y][x] == value;
    }

    /**
     * Rebuilds tile images from the stored sheet names after clear(). Each tile's tileIndex is
     * used as its index into the rebuilt images, so it must hold the global index loadTiles
     * assigned. Objects and actors reload their images, and the buffer is resized and fully
     * repainted.
     */
    public final void reloadMap() {
        // The load counter is reset even when no reload is needed.
        loadCount = 0;
        if (needsReload) {
            if (GameSettings.debugEnabled) {
                System.out.println("=================map reload=================");
            }

            Image[] sheets = new Image[tileSheetNames.length];
            int[] sheetEnds = new int[tileSheetNames.length];
            int totalTiles = 0;

            int i = 0;
            while (i < sheets.length) {
                String tileMapPath = "/rpg/img/" + tileSheetNames[i];
                ++loadCount;
                sheets[i] = GameUtil.loadImageAuto(tileMapPath);
                // Tiles per sheet are counted here with tileSize in both directions; the
                // cumulative ends then follow the same layout loadTiles used.
                int colCount = (sheets[i].getWidth() / tileSize);
                int tileCount = colCount * (sheets[i].getHeight() / tileSize);
                sheetEnds[i] = (i == 0 ? tileCount : sheetEnds[i - 1] + tileCount);
                ++i;
                totalTiles += tileCount;
            }

            Image[] tileImgs = new Image[totalTiles];
            for (i = 0; i < sheetEnds.length; ++i) {
                int colCount = sheets[i].getWidth() / tileSize;
                int startIdx = (i == 0 ? 0 : sheetEnds[i - 1]);

                for (int j = startIdx; j < sheetEnds[i]; ++j) {
                    int col = (j - startIdx) % colCount;
                    int sx = tileSize * col;
                    int row = (j - startIdx) / colCount;
                    int sy = tileSize * row;
                    tileImgs[j] = Image.createImage(sheets[i], sx, sy,
                                                    tileSize, tileSize, 0);
                }
            }

            for (int l = 0; l < tiles.length; ++l) {
                for (int y = 0; y < tiles[l].length; ++y) {
                    for (int x = 0; x < tiles[l][y].length; ++x) {
                        if (tiles[l][y][x] != null) {
                            // Each tile takes its image from its stored global index, so the
                            // rebuilt table has to match the one loadTiles cut.
                            if (tiles[l][y][x].tileIndex >= 0) {
                                tiles[l][y][x].image = tileImgs[tiles[l][y][x].tileIndex];
                            }
                        }
                    }
                }
            }

            // clear dropped the buffer, so this allocates a new one and blacks it out before
            // refreshView repaints it.
            resizeBuffer();
            for (i = 0; i < totalTiles; ++i) {
                tileImgs[i] = null;
            }

            // Static images are fetched again by name through the emptied cache, and animated
            // sprites reload their own resources; the middle and front layers follow.
            for (i = 0; i < backObjects.length; ++i) {
                if (backObjects[i] instanceof ImageSprite) {
                    ImageSprite s = (ImageSprite) backObjects[i];
                    String resName = s.name;
                    ++loadCount;
                    s.image = getImage(resName);
                } else {
                    ((AnimatedSprite) backObjects[i]).reload();
                }
            }

            for (i = 0; i < midObjects.length; ++i) {
                if (midObjects[i] instanceof ImageSprite) {
                    ImageSprite s = (ImageSprite) midObjects[i];
                    String resName = s.name;
                    ++loadCount;
                    s.image = getImage(resName);
                } else {
                    ((AnimatedSprite) midObjects[i]).reload();
                }
            }

            for (i = 0; i < frontObjects.length; ++i) {
                if (frontObjects[i] instanceof ImageSprite) {
                    ImageSprite s = (ImageSprite) frontObjects[i];
                    String resName = s.name;
                    ++loadCount;
                    s.image = getImage(resName);
                } else {
                    ((AnimatedSprite) frontObjects[i]).reload();
                }
            }

            // Actors disposed by clear reload their sprites.
            Actor a = actors.head;
            while (a != null) {
                a.loadSprite();
                a = a.next;
            }

            // Full repaint of the visible tiles into the new buffer, after which needsReload is
            // cleared.
            refreshView();
            needsReload = false;
        }
    }

    /**
     * Clamps into 0 to pixelWidth minus viewWidth, and the final checks keep 0 when the map is
     * smaller than the view. Example: pixelWidth 200 and view 240 clamp x to -40, which becomes 0.
     */
    public final void scrollTo(int x, int y) {
        if (x <= 0) x = 0;
        if (y <= 0) y = 0;

        if (x >= pixelWidth - viewWidth) {
            x = pixelWidth - viewWidth;
        }
        if (y >= pixelHeight - viewHeight) {
            y = pixelHeight - viewHeight;
        }

        setCamera(x > 0 ? x : 0, y > 0 ? y : 0);
        // Clearing centerPending keeps a pending centerOnHero from overriding this scroll.
        centerPending = false;
    }

    /**
     * Clamps the camera, records the visible tile range as already painted, and paints all of it;
     * render's incremental updates start from this range.
     */
    public final void refreshView() {
        if (camX < 0) camX = 0;
        if (camY < 0) camY = 0;

        if (camX > pixelWidth - viewWidth) {
            camX = pixelWidth - viewWidth;
        }
        if (camY > pixelHeight - viewHeight) {
            camY = pixelHeight - viewHeight;
        }

        lastLeftTile = camX / tileSize;
        lastTopTile = camY / tileSize;
        lastRightTile = (camX + viewWidth) / tileSize;
        lastBottomTile = (camY + viewHeight) / tileSize;
        renderTiles(lastLeftTile, lastTopTile, lastRightTile, lastBottomTile);
    }

    /**
     * A region spans left to left + width and top to top + height, and edges count as inside.
     * Only the first matching region's map is loaded.
     */
    public final void triggerRegion(int x, int y) {
        int i = 0;
        while (true) {
            if (i >= regions.length) {
                break;
            }

            TileInfo region = regions[i];
            // Edges count as inside: a region at left 64 with width 16 matches x from 64 to 80.
            if (region.left <= x && region.left + region.width >= x
                && region.top <= y && region.top + region.height >= y) {
                // Loads the target map through SceneHelper with the region's destination tile
                // coordinates.
                SceneHelper.loadMap(
                    scene.gameContext,
                    region.targetMap, region.targetTileX, region.targetTileY);
                break;
            }

            ++i;
        }
    }

    public final void setMarker(int x, int y) {
        // Map pixel coordinates; passing -1 for either hides the marker.
        markerX = x;
        markerY = y;
    }

    /**
     * Centres on the actor whose id is Game.focusActorId, falling back to the main hero and
     * storing its id. Example: hero x 300 with a 240-pixel view gives camera x 180, which is then
     * clamped to the map.
     */
    public final void centerOnHero() {
        // Does nothing unless centerPending is set, which loadMap does.
        if (centerPending) {
            Actor a = actors.findById(Game.focusActorId);
            if (a == null) {
                a = scene.getMainHero();
                Game.focusActorId = a.spriteId;
            }

            // Halving uses a right shift, and a negative result is clamped to 0 before the upper
            // clamp below.
            int tx = a.x - (viewWidth >> 1) > 0
                     ? a.x - (viewWidth >> 1) : 0;
            int ty = a.y - (viewHeight >> 1) > 0
                     ? a.y - (viewHeight >> 1) : 0;

            if (tx >= pixelWidth - viewWidth) {
                tx = pixelWidth - viewWidth;
            }

            if (ty >= pixelHeight - viewHeight) {
                ty = pixelHeight - viewHeight;
            }

            // The final positive checks keep 0 when the map is smaller than the view, and
            // setCamera marks the buffer for repainting.
            setCamera(tx > 0 ? tx : 0, ty > 0 ? ty : 0);
            centerPending = false;
        }
    }

    /**
     * A value of -1 in markerX or markerY hides the marker.
     */
    public final void clearMarker() {
        // The marker animation is released here, and render loads it again the next time a marker
        // is set and drawn.
        if (marker != null) {
            marker.release();
            marker = null;
        }
        markerX = -1;
        markerY = -1;
    }
}
