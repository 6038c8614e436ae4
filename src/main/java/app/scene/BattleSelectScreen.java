package app.scene;

import app.animation.Animation;
import app.animation.Box;
import game.GameScene;
import game.Game;
import game.MainGame;
import game.save.RecordWriter;
import game.script.SceneHelper;

import javax.microedition.lcdui.Graphics;

/**
 * World map for choosing a battle. mapConfigs, mapNames, stillFrames and the ten flagSprites all
 * share one slot index, so they must keep the same order and length.
 */
public final class BattleSelectScreen implements GameScene
{
    public static Animation[] flagSprites;
    int[] stillFrames;
    /**
     * Per slot, the first two values go to loadMap after the map name. The third goes to
     * setDirection.
     */
    private static final int[][] mapConfigs = 
    { 
        { 21, 4, 0 }, { 8, 37, 1 }, { 3, 19, 1 }, { 8, 37, 1 }, { 2, 10, 3 }, { 20, 5, 1 }, { 8, 37, 1 }, { 4, 25, 3 }, { 37, 10, 2 }, { 37, 10, 1 }
    };
    private static final String[] mapNames = 
    { 
        "shineichangjing", "chengneizhandou", "wuguozhandou", "chengneizhandou5", "caodizhandou", "shineichangjing2", "chengneizhandou10", "kaichangzhandou2", "chengqiangzhandou6", "chengneizhandou15"
    };
    private int selected;
    private int cursor;
    private Animation mapSprite;
    private Animation buttonSprite;
    private Box[] flagPositions;
    private Box[] cursorPositions;
    boolean sequenceDone;
    public Box[] markers;
    public MainGame host;
    private int designWidth;
    private int designHeight;
    private int cameraX;
    private int cameraY;
    private int focusX;
    private int focusY;

    public BattleSelectScreen(MainGame game)
    {
        // The map sprite frame used as the still picture of each slot once its sequence has
        // finished.
        this.stillFrames = new int[] 
        { 
            0, 6, 9, 13, 0x11, 20, 0x16, 0x17, 0x1E, 0x21
        };
        this.designWidth = 640;
        this.designHeight = 360;
        this.cameraX = 0;
        this.cameraY = 0;
        this.focusX = 0;
        this.focusY = 0;
        this.host = game;
    }

    /**
     * Frees what load created. flagSprites is static, so this also clears markers made by any other
     * instance.
     */
    @Override
    public final void unload()
    {
        int i;
        if (flagSprites != null)
        {
            for (i = 0; i < flagSprites.length; i++)
            {
                if (flagSprites[i] != null)
                {
                    flagSprites[i].release();
                    flagSprites[i] = null;
                }
            }
            flagSprites = null;
        }
        if (this.mapSprite != null)
        {
            this.mapSprite.release();
            this.mapSprite = null;
        }
        if (this.buttonSprite != null)
        {
            this.buttonSprite.release();
            this.buttonSprite = null;
        }
        if (this.flagPositions != null)
        {
            for (i = 0; i < this.flagPositions.length; i++)
            {
                this.flagPositions[i] = null;
            }
            this.flagPositions = null;
        }
    }

    @Override
    public final void writeTo(RecordWriter writer)
    {
    }

    @Override
    public final void readFrom(java.io.DataInputStream reader)
    {
    }

    @Override
    public final void render(Graphics g)
    {
        // The camera is reset to minus the screen centre on every frame, which overrides the
        // values set in load. With a centre of (320,180), tx is 320 and ty is 180.
        this.cameraX = -Game.centerX;
        this.cameraY = -Game.centerY;
        int tx = -this.cameraX;
        int ty = -this.cameraY;
        int n = this.selected;
        Animation map = this.mapSprite;
        g.setClip(0, 0, Game.designWidth, Game.designHeight);
        // Until sequenceDone is set, the selected slot's sequence plays once. After it ends, only
        // its still frame is drawn.
        if (!this.sequenceDone)
        {
            map.paintSequence(g, n, tx, ty);
            map.play(n, 1);
        }
        else
        {
            map.getFrame(this.stillFrames[n]).paint(g, tx, ty);
        }
        // flagPositions must have no more entries than flagSprites (10) or levelTable. Each marker
        // loops forever (loopsLeft -1) and is drawn at the bottom centre of its box.
        for (n = 0; n < this.flagPositions.length; n++)
        {
            flagSprites[n].setSequence(Game.levelTable[n]);
            flagSprites[n].loopsLeft = -1;
            flagSprites[n].paint(g, ((this.flagPositions[n].x + (this.flagPositions[n].width / 2)) - this.cameraX), ((this.flagPositions[n].y + this.flagPositions[n].height) - this.cameraY));
        }
        this.buttonSprite.paintAndAdvance(g, (this.cursorPositions[this.cursor].x - this.cameraX) + (this.cursorPositions[this.cursor].width / 2), (this.cursorPositions[this.cursor].y - this.cameraY) + this.cursorPositions[this.cursor].height);
    }

    @Override
    public final void load()
    {
        int i;
        flagSprites = new Animation[10];
        this.mapSprite = new Animation("/rpg/sprite/daditu");
        // Boxes from frame 0 of the map: markers are the tap areas, flagPositions anchor the slot
        // markers, and cursorPositions anchor the button sprite.
        this.markers = this.mapSprite.getFrame(0).getBoxes(30, 0x27);
        for (i = 0; i < flagSprites.length; i++)
        {
            flagSprites[i] = new Animation("/rpg/sprite/xiaoqi");
        }
        this.flagPositions = this.mapSprite.getFrame(0).getBoxes(10, 0x13);
        this.cursorPositions = this.mapSprite.getFrame(0).getBoxes(20, 0x1d);
        // The first slot whose counter is 1 becomes both the selection and the cursor. If there is
        // none, both keep their previous values.
        for (i = 0; i < Game.mapOpen.length; i++)
        {
            if (Game.mapOpen[i] == 1)
            {
                this.selected = i;
                this.cursor = i;
                break;
            }
        }
        this.cameraX = (this.flagPositions[this.selected].x - Game.centerX) + (this.flagPositions[this.selected].width / 2);
        this.cameraY = (this.flagPositions[this.selected].y - Game.centerY) + (this.flagPositions[this.selected].height / 2);
        this.focusX = (this.flagPositions[this.selected].x - Game.centerX) + (this.flagPositions[this.selected].width / 2);
        this.focusY = (this.flagPositions[this.selected].y - Game.centerY) + (this.flagPositions[this.selected].height / 2);
        this.buttonSprite = new Animation("/rpg/sprite/anjian");
    }

    @Override
    public final void update()
    {
        // Taps are ignored until the selected slot's sequence has finished.
        if (this.mapSprite.isFinished())
        {
            this.sequenceDone = true;
        }
        if (this.sequenceDone)
        {
            int confirmedIndex = -1;
            int tappedIndex = MainGame.indexOfHit(this.markers, Game.cursorPoint);
            // A tap on a different slot selects it and replays its sequence. A tap on the current
            // slot sets confirmedIndex to it. A miss gives -1, which never equals selected, so nothing
            // happens.
            if ((tappedIndex != -1) && (this.selected != tappedIndex))
            {
                this.selected = tappedIndex;
                this.sequenceDone = false;
                Game.resetCursor();
            }
            else
            {
                // 点中当前已选地图时才进入
                confirmedIndex = tappedIndex;
            }
            if (this.selected == confirmedIndex)
            {
                // Level 0 is the player's own slot. Counter 1 means the slot is open.
                if (Game.levelTable[this.selected] != 0)
                {
                    if (Game.mapOpen[this.selected] == 1)
                    {
                        SceneHelper.loadMap(this.host, mapNames[this.selected], mapConfigs[this.selected][0], mapConfigs[this.selected][1]);
                        Game.playerStats.setDirection(mapConfigs[this.selected][2]);
                    }
                    else
                    {
                        SceneHelper.addMessage("地图未开启", true);
                    }
                }
                else
                {
                    SceneHelper.addMessage("不能攻打自己", true);
                }
                Game.resetCursor();
            }
        }
    }

    @Override
    public final void pointerReleased()
    {
    }
}
