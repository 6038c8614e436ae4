/*
 * Plays a scripted cutscene read from a .scene asset. loadScene reads the duration, an optional
 * map name, the actors, the timed events and the camera segments in that file order. load creates
 * the fade overlay, update advances frame and fires events, and render paints through the
 * LayerSet. When the named map matches the map manager's current map, that map is reused and only
 * gets the actors added. Otherwise the scene loads its own TileMap, and update later unloads it.
 * loadScene must run before update or render, and load must run before render whenever
 * showBackdrop is set.
 */
package game.scene;

import app.animation.Animation;
import app.map.TileMap;
import app.script.Event;
import app.script.SetStateEvent;
import app.script.ShowDialogEvent;
import app.util.ErrorLog;
import app.util.GameUtil;
import game.GameScene;
import game.GameSettings;
import game.Game;
import game.MainGame;
import game.save.RecordWriter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// 剧情场景（过场动画）
//
//   ┌────────────────────────────────────────────────┐
//   │  Scene                                         │
//   │  ├─ actors[]       所有对象                     │
//   │  ├─ fixedActors[]  type==0 的对象（固定层）     │
//   │  ├─ sideActors[]   type==1 的对象（侧面层）     │
//   │  ├─ extraActors[]  其余对象（额外层）           │
//   │  ├─ layers         镜头分段定义                 │
//   │  ├─ map            可选地图背景                 │
//   │  ├─ playing        播放中标志                   │
//   │  ├─ frame / duration  当前帧 / 总帧数          │
//   │  └─ fadeSprite     黑屏遮罩图                   │
//   └────────────────────────────────────────────────┘
//
//   播放循环 (update):
//   ┌──────────────────────────────────────────────┐
//   │ 1. 触发 delay==frame 的事件效果               │
//   │ 2. 如果 frame < duration, frame++            │
//   │ 3. 否则播放结束：                             │
//   │    a. 地图由本场景加载：卸载地图，GC，返回 returnScreen │
//   │    b. 否则地图模式下从地图移除对象，返回 returnScreen  │
//   │ 4. 重置时间步长和帧率                         │
//   └──────────────────────────────────────────────┘
//
//   渲染 (render):
//     - 黑色背景
//     - 渲染当前图层 (layers.paintAt)
//     - 如果 showBackdrop，在最上层绘制黑屏遮罩图

public final class Scene implements GameScene
{
    public MainGame host;
    /**
     * Captured from the host's mapState at construction, and used by both ending paths in update.
     */
    private GameScene returnScreen;
    public TileMap map;
    /**
     * Last frame of the cutscene. Events with delay equal to duration still fire before playback
     * ends.
     */
    public int duration;
    public int frame;
    boolean showBackdrop;
    private Animation fadeSprite;
    public SpriteActor[] actors;     // 所有对象数组
    public SpriteActor[] sideActors;  // 侧面层对象
    public SpriteActor[] fixedActors; // 固定层对象
    public SpriteActor[] extraActors; // 额外层对象
    /**
     * True only when loadScene built its own TileMap. It decides whether update unloads the map or
     * only takes the actors off a shared one.
     */
    public boolean loadsMap;
    public Event[] effects;
    public int mapMode;              // 0: 剧情模式 (无地图), 1: 地图模式
    public LayerSet layers;
    /**
     * Nothing in this class sets playing to true or resets frame. Both fields are public, so
     * playback starts only when they are set from outside.
     */
    public boolean playing;

    public Scene(MainGame game)
    {
        this.host = game;
        this.returnScreen = game.mapState;
    }

    @Override
    public final void unload()
    {
        int i;
        if (this.effects != null)
        {
            for (i = 0; i < this.effects.length; i++)
            {
                this.effects[i] = null;
            }
            this.effects = null;
        }
        // unload needs layers to be non-null, which holds only if loadScene got as far as reading
        // the layers.
        LayerSet layerSet = this.layers;
        for (i = 0; i < layerSet.segments.length; i++)
        {
            layerSet.segments[i] = null;
        }
        layerSet.segments = null;
        this.layers = null;
        if (this.fadeSprite != null)
        {
            this.fadeSprite.release();
            this.fadeSprite = null;
        }
    }

    @Override
    public final void writeTo(RecordWriter writer)
    {
    }

    @Override
    public final void readFrom(DataInputStream reader)
    {
    }

    public final void loadScene(String sceneName)
    {
        // showBackdrop is on for every scene name except these three. The test runs before the
        // extension is appended, so a name given with ".scene" never matches them.
        if (!sceneName.equals("AV_02") && !sceneName.equals("AV_03") && !sceneName.equals("AV_06"))
        {
            this.showBackdrop = true;
        }
        else
        {
            this.showBackdrop = false;
        }

        if (!sceneName.endsWith(".scene"))
        {
            sceneName = sceneName + ".scene";
        }

        // try-with-resources closes the stream on success or failure. An exception is passed to
        // ErrorLog and leaves any fields read before it in place.
        try (DataInputStream reader = GameUtil.openAsset("/rpg/scene/" + sceneName))
        {
            this.duration = reader.readShort();
            String mapName = reader.readUTF();
            // An empty map name selects story mode. map is not assigned on this path, so a fresh
            // Scene keeps it null.
            if (mapName.equals(""))
            {
                this.mapMode = 0;
                this.loadsMap = false;
            }
            else
            {
                this.mapMode = 1;
                if (!mapName.endsWith(".map"))
                {
                    mapName = mapName + ".map";
                }
                // The shared manager map is used directly, so the actors added below appear in the
                // live map until update removes them again.
                if ((this.host.mapState.mapManager != null) && mapName.equals(this.host.mapState.mapManager.mapName))
                {
                    this.map = this.host.mapState.mapManager;
                    this.loadsMap = false;
                }
                else
                {
                    this.map = new TileMap(this.host.mapState);
                    this.map.loadMap(mapName, 0, 0, true, false);
                    this.loadsMap = true;
                }
            }

            // readByte is signed, so the count ranges from -128 to 127.
            int count = reader.readByte();
            SpriteActor[] actors = new SpriteActor[count];
            // Two passes: count each type, then fill exactly sized arrays. Types other than 0 and
            // 1 go to extraActors.
            int fixedCount = 0;
            int sideCount = 0;
            int extraCount = 0;
            int i;
            for (i = 0; i < count; i++)
            {
                SpriteActor actor = new SpriteActor(i, this);
                actor.read(reader);
                actors[i] = actor;
                if (actor.type == 0)
                {
                    fixedCount++;
                }
                else if (actor.type == 1)
                {
                    sideCount++;
                }
                else
                {
                    extraCount++;
                }
            }

            this.actors = actors;
            this.sideActors = new SpriteActor[sideCount];
            this.fixedActors = new SpriteActor[fixedCount];
            this.extraActors = new SpriteActor[extraCount];
            int fi = 0;
            int si = 0;
            int ei = 0;

            // 场景文件中的 SpriteActor 按 type 分到三个数组：
            // - fixedActors: type==0
            // - sideActors:  type==1
            // - extraActors: 其余
            // 地图模式下三组对象分别加入地图的第 0/1/2 层
            for (i = 0; i < count; i++)
            {
                if (actors[i].type == 1)
                {
                    this.sideActors[si++] = actors[i];
                }
                else if (actors[i].type == 0)
                {
                    this.fixedActors[fi++] = actors[i];
                }
                else
                {
                    this.extraActors[ei++] = actors[i];
                }
            }
            if (this.mapMode == 1)
            {
                // update removes each group from the same layer number, so keep these pairs matched.
                this.map.addObjects(this.fixedActors, 0);
                this.map.addObjects(this.sideActors, 1);
                this.map.addObjects(this.extraActors, 2);
            }

            count = reader.readByte();
            this.effects = new Event[count];
            for (i = 0; i < count; i++)
            {
                Event event = null;
                // Only kinds 0 and 1 are read. update calls delay and execute on every entry, so
                // scene files must use only these kinds.
                switch (reader.readByte())
                {
                    case 0:
                        event = new ShowDialogEvent();
                        event.load(reader);
                        break;
                    case 1:
                        event = new SetStateEvent();
                        event.load(reader);
                        break;
                }
                this.effects[i] = event;
            }
            // Layers are read last because FixedSegment looks up the actors set above.
            this.layers = new LayerSet();
            this.layers.read(reader, this);
        }
        catch (Exception e)
        {
            ErrorLog.report(e);
        }
    }

    @Override
    public final void render(Graphics g)
    {
        // MIDP setColor ignores the high byte, so this clears to black.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, Game.designWidth, Game.designHeight);
        if (this.layers != null)
        {
            // render skips the layers when they are null, for example before loadScene has read
            // them.
            this.layers.paintAt(g, this.frame);
        }
        // Drawn last so it covers everything. fadeSprite exists only after load.
        if (this.showBackdrop)
        {
            // The overlay's frame 0 is drawn at the screen centre.
            this.fadeSprite.getFrame(0).paint(g, Game.centerX, Game.centerY);
        }
    }

    @Override
    public final void load()
    {
        this.fadeSprite = new Animation("/rpg/sprite/heiping");
    }

    @Override
    public final void update()
    {
        // While Game.talkOpen is true, no events fire and frame does not advance, so a dialog
        // opened by an event holds the cutscene at that frame.
        if (this.playing && !Game.talkOpen)
        {
            if (this.effects != null) //播放剧情事件效果
            {
                for (int i = 0; i < this.effects.length; i++)
                {
                    // Events are checked before frame is incremented, so delay 0 fires on the
                    // first update. Because frame only rises, each event fires at most once. With
                    // duration 100, events can fire on frames 0 to 100, and the ending runs on the
                    // update where frame is already 100.
                    if (this.effects[i].delay == this.frame)
                    {
                        this.effects[i].execute();
                    }
                }
            }

            if (this.frame < this.duration)
            {
                this.frame++;
            }
            else
            {
                this.playing = false;
                // The scene's own map is unloaded and dropped, and System.gc is requested before
                // returning to returnScreen.
                if (this.loadsMap)
                {
                    this.map.unloadMap();
                    this.map = null;
                    System.gc();
                    this.host.setGameState(this.returnScreen, 0, true, true, true);
                }
                else
                {
                    // On a shared map each group is removed from the same layer it was added to in
                    // loadScene.
                    if (this.mapMode == 1)
                    {
                        this.map.sortDirty = true;
                        this.map.removeObjects(this.fixedActors, 0);
                        this.map.removeObjects(this.sideActors, 1);
                        this.map.removeObjects(this.extraActors, 2);
                        this.map = null;
                        System.gc();
                    }
                    this.host.setGameState(this.returnScreen, -1, false, false, false);
                }
                // Restores the time step and the frame delay that segments change through
                // setFrameDelay.
                GameSettings.timeStep = 100;
                Game.resetFrameDelay();
            }
        }
    }

    @Override
    public final void pointerReleased()
    {
    }
}
