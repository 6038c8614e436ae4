/*
 * Static helpers that act on global state held in Game, MainGame and the current TileMap: they
 * look up variables and items, add sprites, enemies and triggers to a map, drive talk, choice and
 * option boxes, load a save slot, and move the camera. The dialogue methods share one text path:
 * showTalk, setPortrait, showOptions and showSpeakerText each hand their text to layoutText, which
 * may expand [name] tokens through expandVariables and findEntry, moves colour codes into
 * Game.textColors and Game.colorOffsets, and wraps what is left into Game.textLines. The current
 * dialogue animation lives in the static MainGame.dialogSprite; showTalk, showChoice and
 * showSpeakerText release it before replacing it. loadGame reads a slot record as one fixed
 * sequence of fields, so its read order is the record format.
 */
package game.script;

import app.Enemy;
import app.KeyFlags;
import app.MissionData;
import game.GameSettings;
import game.Game;
import game.MainGame;
import app.sprite.AniResource;
import app.sprite.NamedEntry;
import app.sprite.SequenceInfo;
import app.battle.BattleScene;
import app.sprite2.Actor;
import app.sprite2.AnimatedSprite;
import app.sprite2.Entity;
import app.event.EventTrigger;
import app.map.TileMap;
import app.animation.Animation;
import app.scene.MenuScene;
import app.scene.VictoryScreen;
import app.pathfind.PathFinder;
import game.save.GameSaver;
import game.save.RecordWriter;
import game.save.Saveable;
import game.scene.Scene;
import game.script.variable.ColorTable;
import game.script.variable.ValueSetter;
import game.script.variable.Variable;
import app.text.TextPopup;
import app.util.ErrorLog;
import app.util.GameUtil;
import app.util.Rect2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 场景辅助类。提供脚本执行、对话系统和场景管理的辅助方法。
 */
public final class SceneHelper {

    /**
     * 当前文本显示模式：文字含 "[" 时为 1，否则为 5。
     * 使用 -1 作为"未初始化"的哨兵值。
     */
    public static int textMode = -1;

    /**
     * 按路径在物品列表中查找一个条目。
     *
     * @param name 要查找的路径
     * @return 匹配的条目，未找到则返回 {@code null}
     */
    public static AniResource findItem(String name) {
        // Null slots in itemList are skipped, and the first entry whose name equals the argument
        // is returned, so with duplicate names the lowest index wins.
        int idx = 0;
        while (idx < Game.itemList.length) {
            AniResource entry = Game.itemList[idx];
            if (entry != null && entry.name.equals(name)) {
                return entry;
            }
            ++idx;
        }
        return null;
    }

    /**
     * 按索引获取任务项（若索引越界则返回 null）。
     */
    public static NamedEntry getMission(int index) {
        // Any index at or beyond the list length yields null.
        if (index < Game.missionList.length) {
            return Game.missionList[index];
        }
        return null;
    }

    /**
     * 向指定图层添加角色精灵。
     */
    public static AnimatedSprite addCharacter(MainGame g, String spritePath,
                                              int loops, int posX, int posY,
                                              int layer, int sequence) {
        AnimatedSprite sprite = new AnimatedSprite(spritePath, sequence, loops);
        sprite.setPosition(posX, posY);
        TileMap map = g.mapState.mapManager;
        Entity[] targetArray = null;
        // Layer 0 selects backObjects, 1 selects midObjects and 2 selects frontObjects.
        switch (layer) {
            case 0: targetArray = map.backObjects; break;
            case 1: targetArray = map.midObjects; break;
            case 2: targetArray = map.frontObjects; break;
        }
        // A new array one element longer is built, with the existing objects in order and the new
        // sprite last; with 3 objects the result has 4. The old array is left as it was and
        // replaced by the second switch.
        Vector result = new Vector(targetArray.length + 1);
        int i = 0;
        while (i < targetArray.length) {
            result.addElement(targetArray[i]);
            ++i;
        }
        result.addElement(sprite);
        Entity[] newArray = new Entity[result.size()];
        result.copyInto(newArray);
        // The same layer mapping as above writes the grown array back to its field.
        switch (layer) {
            case 0:
                map.backObjects = newArray;
                break;
            case 1:
                map.midObjects = newArray;
                // drawOrder holds one slot per actor plus one per mid-layer object, so it is
                // reallocated to fit the added object, and sortDirty asks the map to fill and sort
                // it again.
                map.drawOrder = new Entity[map.actors.count + map.midObjects.length];
                map.sortDirty = true;
                break;
            case 2:
                map.frontObjects = newArray;
                break;
        }
        // The sort runs on the array already stored in the map, so the stored layer ends up
        // depth-sorted with the new sprite in place.
        TileMap.sortByDepth(newArray);
        return sprite;
    }

    /**
     * 向事件列表添加独立精灵。
     */
    public static app.sprite3.AnimatedSprite addSprite(String animName, String label,
                                        int loops, int posX, int posY, int sequence) {
        // The animation name is resolved under the /rpg/sprite/ resource folder.
        Animation anim = new Animation("/rpg/sprite/" + animName);
        app.sprite3.AnimatedSprite sprite = new app.sprite3.AnimatedSprite(anim, posX, posY, sequence, loops);
        sprite.label = label;
        // The sprite goes only into Game.activeSprites; no map layer is touched.
        Game.activeSprites.addElement(sprite);
        return sprite;
    }

    /**
     * 查找同名变量：先查全局缓存，再查上下文的局部变量和调用帧变量。
     */
    protected static Variable findEntry(ScriptContext ctx, String name) {
        // Lookup order is global cache, then local variables, then frame variables. The first
        // match wins, so a cached name shadows a local one with the same name.
        Variable result = getEntry(name);
        if (result == null) {
            int i = 0;
            // Each vector is scanned in order and the first variable with an equal name is
            // returned, so among duplicate names the earlier element wins.
            while (i < ctx.localVars.size()) {
                if (((Variable) ctx.localVars.elementAt(i)).name.equals(name)) {
                    result = (Variable) ctx.localVars.elementAt(i);
                    return result;
                }
                ++i;
            }
            i = 0;
            while (i < ctx.frameVars.size()) {
                if (((Variable) ctx.frameVars.elementAt(i)).name.equals(name)) {
                    result = (Variable) ctx.frameVars.elementAt(i);
                    return result;
                }
                ++i;
            }
            result = null;
        }
        return result;
    }

    /**
     * 加载对话场景并切换到该场景。
     */
    public static Scene showMessage(MainGame g, String scriptName) {
        // The scene is loaded, marked playing and rewound to frame 0 before the state switch
        // below.
        g.cutsceneState.loadScene(scriptName);
        g.cutsceneState.playing = true;
        g.cutsceneState.frame = 0;
        // The two branches differ only in the arguments passed to setGameState, chosen by the
        // loaded scene's loadsMap flag.
        if (g.cutsceneState.loadsMap) {
            g.cutsceneState.host.setGameState(g.cutsceneState.host.cutsceneState, 0, true, true, true);
        } else {
            g.cutsceneState.host.setGameState(g.cutsceneState.host.cutsceneState, -1, false, true, false);
        }
        // The global time step is set to 50 after the switch, on both branches.
        GameSettings.timeStep = 50;
        return g.cutsceneState;
    }

    /**
     * 显示进入商店的提示消息。
     */
    public static void openShop() {
        // Only a popup is queued here, with the persistent flag set to true.
        Game.pendingPopups.addElement(new TextPopup("进入商店！", true));
    }

    /**
     * 设置震动帧数（乘以 2）与闪烁模式。
     *
     * @param intensity 震动帧数（乘以 2）
     * @param mode  闪烁模式
     */
    public static void startShake(int intensity, int mode) {
        // The frame count is doubled by the shift; an intensity of 5 gives 10 shake frames.
        MainGame.shakeFrames = intensity << 1;
        // The cast keeps only the low 8 bits of mode.
        MainGame.shakeMode = (byte) mode;
    }

    /**
     * 设置闪烁次数（乘以 2）与两种闪烁颜色。
     */
    public static void startFlash(int count, int colorA, int colorB) {
        // The count is doubled, so 3 becomes 6; colorA is stored as the even colour and colorB as
        // the odd one.
        MainGame.flashCount = count << 1;
        MainGame.flashEvenColor = colorA;
        MainGame.flashOddColor = colorB;
    }

    /**
     * 按瓦片格子坐标在指定地图上部署敌人。
     */
    public static void placeEnemy(PathFinder pathFinder, BattleScene battle, int enemyType,
                                   int tileX, int tileY, TileMap map) {
        // The enemy definition is loaded by type before the Enemy is built, and the current main
        // hero is passed in with it.
        SequenceInfo enemyDef = Game.loadEnemyDef(enemyType);
        Enemy enemy = new Enemy(battle, enemyType, pathFinder,
                                battle.getMainHero(), map, enemyDef);
        // Tile coordinates become the pixel centre of the tile; with a tile size of 16, tile (3,
        // 2) places the enemy at (56, 40).
        enemy.setPosition(tileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                          tileY * TileMap.tileSize + (TileMap.tileSize >> 1));
        battle.mapManager.actors.add(enemy);
        // The actor list changed, so sortDirty requests a depth re-sort.
        battle.mapManager.sortDirty = true;
    }

    /**
     * 选择当前控制英雄。
     *
     * @param slot 英雄槽位
     */
    public static void selectHero(BattleScene battle, int slot) {
        battle.setMainHero(slot);
    }

    /**
     * 以三个参数调用场景的 {@code setWeather}。
     */
    public static void setWeather(BattleScene battle, int type, int count, int speed) {
        battle.setWeather(type, count, speed);
    }

    /**
     * 在地图区域上为指定角色添加事件触发器。
     *
     * @param left        区域左边界
     * @param top         区域上边界
     * @param width       区域宽度
     * @param height      区域高度
     * @param triggerType 触发方式
     * @param repeatable  传给触发器构造的标志
     * @param script      触发器使用的脚本名
     * @param actorIndex  归属的角色索引
     * @param multiCommand 脚本是否一次连续执行多条指令（传给 loadScript）
     */
    public static void addTrigger(TileMap map, int left, int top, int width, int height,
                               int triggerType, boolean repeatable, String script,
                               int actorIndex, boolean multiCommand) {
        // The actor owning the trigger is looked up by id, and its script is loaded for that actor
        // straight away, at trigger creation.
        Actor actor = map.actors.findById(actorIndex);
        EventQueue.loadScript(script, actor, multiCommand);
        if (GameSettings.debugEnabled) {
            System.out.println("find role " + actor.spriteId);
        }
        EventTrigger trigger = new EventTrigger(repeatable, actor);
        trigger.script = script;
        // The area is built from left, top, width and height as given.
        trigger.area = new Rect2(left, top, width, height);
        // The trigger passes the same multiCommand flag to loadScript when it fires.
        trigger.setMultiCommand(multiCommand);
        trigger.triggerType = triggerType;
        // The trigger is appended to the map passed in.
        map.triggers.addElement(trigger);
    }

    /**
     * 请求角色寻路到目标位置。
     *
     * @param goalX 目标 X
     * @param goalY 目标 Y
     */
    public static void walkRoleTo(Actor actor, int goalX, int goalY) {
        // findPath stores its result on the actor; the debug line reads actor.route, printing 无
        // when no route was found and its length otherwise.
        actor.pathFinder.findPath(actor, goalX, goalY);
        if (GameSettings.debugEnabled) {
            System.out.println(actor.route == null ? "无" : "" + actor.route.length);
        }
    }

    /**
     * 遍历角色链表，移除移动模式为 3 的角色，
     * 并清除其可见和加载标志。
     */
    public static void removeDeadRoles(MainGame g) {
        // The walk starts at the head of the current map's actor list and follows each actor's
        // next link.
        Actor actor = g.mapState.mapManager.actors.head;
        while (actor != null) {
            // Flags are cleared before removal; the walk continues through each actor's next
            // link.
            if (actor.faction == 3) {
                actor.visible = false;
                actor.loaded = false;
                actor.aiActive = false;
                g.mapState.mapManager.actors.remove(actor);
            }
            actor = actor.next;
        }
    }

    /**
     * 从槽位记录加载游戏。读取 Game 全局变量、英雄状态、
     * 开关/位置标志和可保存组件。
     *
     * @param slot 槽位编号
     */
    public static void loadGame(MainGame g, int slot) {
        // The record is named by the slot store prefix followed by the slot number, and its whole
        // byte content is read into a stream.
        GameSaver mgr = g.saver;
        RecordWriter store = new RecordWriter(Game.slotStorePrefix + slot);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.readRecord()));
        try {
            // Hero state is re-initialised before any field is read, so the values read below
            // overwrite fresh heroes.
            mgr.game.mapState.initHeroes();
            // The first two UTF strings of the record are read and discarded, to reach the level
            // field.
            in.readUTF();
            in.readUTF();
            Game.playerStats.level = in.readInt();
            Game.actionIndex = in.readInt();
            Game.experience = in.readInt();
            mgr.game.mapState.hpPotionSlot = in.readInt();
            mgr.game.mapState.mpPotionSlot = in.readInt();
            Game.autoSave = in.readBoolean();
            mgr.game.battleState.setMissionIndex(in.readInt());
            int i = 0;
            // Each array is filled up to its current length, so the record must hold exactly that
            // many ints for it; changing an array's length changes the record format.
            while (i < KeyFlags.equipSlots.length) {
                KeyFlags.equipSlots[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < KeyFlags.itemCounts.length) {
                KeyFlags.itemCounts[i] = in.readInt();
                ++i;
            }
            Game.killCount = in.readInt();
            i = 0;
            while (i < Game.levelTable.length) {
                Game.levelTable[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < Game.mapOpen.length) {
                Game.mapOpen[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < Game.slotPositions.length) {
                Game.slotPositions[i] = in.readInt();
                ++i;
            }
            Game.playerStats.hpBonus = in.readInt();
            Game.playerStats.mpBonus = in.readInt();
            Game.playerStats.attack = in.readInt();
            Game.playerStats.defense = in.readInt();
            Game.playerStats.magic = in.readInt();
            Game.playerStats.hitRate = in.readInt();
            Game.playerStats.critRate = in.readInt();
            Game.playerStats.anger = in.readInt();
            Game.playerStats.equipCount = in.readInt();
            Game.playerStats.health[0] = in.readInt();
            Game.playerStats.health[1] = in.readInt();
            Game.playerStats.mp[0] = in.readInt();
            Game.playerStats.mp[1] = in.readInt();
            Game.playerStats.angerPoints[0] = in.readInt();
            Game.playerStats.angerPoints[1] = in.readInt();
            // Derived stats are recomputed only after all base stats and both health, mp and anger
            // pairs have been read.
            Game.playerStats.updateStats();
            // levelRanges is read column-wise: first the [n][0] value of rows 0 to 3, then the
            // [n][1] value of rows 0 to 3.
            Game.levelRanges[0][0] = in.readInt();
            Game.levelRanges[1][0] = in.readInt();
            Game.levelRanges[2][0] = in.readInt();
            Game.levelRanges[3][0] = in.readInt();
            Game.levelRanges[0][1] = in.readInt();
            Game.levelRanges[1][1] = in.readInt();
            Game.levelRanges[2][1] = in.readInt();
            Game.levelRanges[3][1] = in.readInt();
            Game.flagsDone[0] = in.readBoolean();
            Game.flagsDone[1] = in.readBoolean();
            Game.flagsDone[2] = in.readBoolean();
            Game.flagsDone[3] = in.readBoolean();
            Game.achievementPoints = in.readInt();
            i = 0;
            while (i < MissionData.stage0Counters.length) {
                MissionData.stage0Counters[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < MissionData.stage1Counters.length) {
                MissionData.stage1Counters[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < MissionData.stage2Counters.length) {
                MissionData.stage2Counters[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < MissionData.stage3Counters.length) {
                MissionData.stage3Counters[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < MissionData.stage4Counters.length) {
                MissionData.stage4Counters[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < MissionData.stage5Counters.length) {
                MissionData.stage5Counters[i] = in.readInt();
                ++i;
            }
            i = 0;
            while (i < MenuScene.clearedLevels.length) {
                MenuScene.clearedLevels[i] = in.readInt();
                ++i;
            }
            MenuScene.supplyTier = in.readInt();
            // i is reused as the number of saved variables; the global table is cleared first, so
            // a count of 0 leaves it empty.
            i = in.readInt();
            Game.variables.clear();
            int j = 0;
            while (j < i) {
                String key = in.readUTF();
                int val = in.readInt();
                Variable v = new Variable(key, val);
                // Each entry is a UTF key followed by an int value; a repeated key replaces the
                // earlier entry in the table.
                Game.variables.put(key, v);
                ++j;
            }
            // Each registered Saveable reads its own part of the stream in the vector's order, so
            // this order must match the order its data was stored in.
            for (int k = 0; k < mgr.savables.size(); ++k) {
                Saveable s = (Saveable) mgr.savables.elementAt(k);
                s.readFrom(in);
            }
            in.close();
        } catch (IOException e) {
            ErrorLog.report(e);
        }
        g.mapState.equals(g.prevState);
        // The switch to the map state runs whether or not the read succeeded.
        g.setGameState(g.mapState, -1, false, false, true);
    }

    /**
     * 设置 UI 气泡帧序号。
     *
     * @param bubbleIndex 要显示的气泡帧（负值时不做处理）
     */
    public static void setRoleEmotion(MainGame g, int actorIndex, int bubbleIndex) {
        // A negative bubble index or an unknown actor id leaves every actor unchanged.
        if (bubbleIndex >= 0) {
            Actor actor = g.mapState.mapManager.actors.findById(actorIndex);
            if (actor != null) {
                actor.showBubble = true;
                actor.bubbleFrame = bubbleIndex;
            }
        }
    }

    /**
     * 按屏幕百分比设置地图视口。
     *
     * @param vx 视口 X 偏移（百分比）
     * @param vy 视口 Y 偏移（百分比）
     * @param vw 视口宽度（百分比）
     * @param vh 视口高度（百分比）
     */
    public static void setViewRect(MainGame g, int vx, int vy, int vw, int vh) {
        // Each value is a percentage of the design size, multiplied before dividing to keep
        // precision; vw and vh set the right and bottom targets. With a design width of 240, vx 10
        // and vw 80 give left 24 and right 192.
        g.targetLeft = Game.designWidth * vx / 100;
        g.targetTop = Game.designHeight * vy / 100;
        g.targetRight = Game.designWidth * vw / 100;
        g.targetBottom = Game.designHeight * vh / 100;
    }

    /**
     * 显示或隐藏一个精灵。按图层索引和精灵索引查找精灵。
     *
     * @param layerType 瓦片图层（0=背, 1=中, 2=前）
     * @param spriteIdx 图层内索引
     * @param visible   {@code true} 显示，{@code false} 隐藏
     */
    public static void setBlockVisible(MainGame g, int layerType, int spriteIdx, boolean visible) {
        // spriteIdx must be within the chosen layer's array; a layerType other than 0, 1 or 2
        // changes nothing.
        switch (layerType) {
            case 0: g.mapState.mapManager.backObjects[spriteIdx].visible = visible; break;
            case 1: g.mapState.mapManager.midObjects[spriteIdx].visible = visible; break;
            case 2: g.mapState.mapManager.frontObjects[spriteIdx].visible = visible; break;
        }
    }

    /**
     * 设置人物立绘动画、布局文字，切换全屏对话模式。
     * 上下文的第 0 项为立绘精灵资源名（空=跳过），第 1 项为对话文字。
     */
    public static void setPortrait(MainGame g, ScriptContext ctx) {
        String actorName = ctx.stringAt(0);
        // An empty first string keeps whatever portrait is already set.
        if (!actorName.equals("")) {
            g.portraitSprite = new Animation("/rpg/sprite/" + actorName);
        }
        String text = ctx.stringAt(1);
        int wrapW = MainGame.dialogTextWidth;
        // The text is wrapped to the fixed dialogue width.
        layoutText(ctx, text, wrapW);
        Game.creditsRolling = true;
        // The text is drawn at x 20 and starts at the full design height, from where it scrolls up.
        Game.creditsX = 20;
        Game.creditsY = Game.designHeight;
    }

    /**
     * 清除脚本并加载指定地图。
     *
     * @param filename 地图文件名
     * @param x        X 坐标
     * @param y        Y 坐标
     */
    public static void loadMap(MainGame g, String filename, int x, int y) {
        // Queued scripts are cleared before the new map starts loading; the two boolean flags are
        // passed to loadMap as fixed values.
        EventQueue.clearScripts();
        g.mapState.mapManager.loadMap(filename, x, y, false, true);
    }

    /**
     * 显示或关闭黑屏结束文字。
     *
     * @param shown 是否显示
     */
    public static void setBlackScreen(MainGame g, boolean shown) {
        g.setDialogActive(shown);
    }

    /**
     * 显示文字对话气泡。当索引有效时加载角色头像并布局文字。
     *
     * @param index 角色条目索引
     * @param soid  说话动画序列 ID
     * @param text  要显示的对话文字
     */
    public static void showTalk(ScriptContext ctx, int index, int soid, String text) {
        // "Hello" sets mode 5, while "HP [hp]" sets mode 1 because it contains a bracket.
        if (text.indexOf("[") == -1) {
            textMode = 5;
        } else {
            textMode = 1;
        }
        // The speaker index is stored before layoutText runs, because layoutText reads it to
        // decide whether to expand variables.
        Game.speakerIndex = index;
        // With a negative index no sprite is loaded and no layout runs, so Game.textLines keeps
        // its previous lines while the talk box still opens.
        if (index >= 0) {
            String avatar = Game.npcList[index].type;
            MainGame.speakerName = Game.npcList[index].name;
            // An NPC with an empty type uses the fixed D_09 sprite at sequence 0; otherwise the
            // NPC's type names the sprite and soid picks the sequence.
            if (avatar.equals("")) {
                if (MainGame.dialogSprite != null) {
                    // The old animation is released before a new one is assigned.
                    MainGame.dialogSprite.release();
                    MainGame.dialogSprite = null;
                }
                MainGame.dialogSprite = new Animation("/rpg/sprite/D_09");
                MainGame.dialogSprite.play(0, 1);
                GameUtil.loadActiveIds(MainGame.dialogSprite, 0);
                // The text boxes come from frame 0 of the new sprite, the same sequence that was
                // just played.
                MainGame.talkBoxes = MainGame.dialogSprite.getFrame(0).boxes;
                // The wrap width is the design width minus the margin on both sides; 240 with a
                // margin of 10 gives 220.
                layoutText(ctx, text, Game.designWidth - (MainGame.margin << 1));
            } else {
                if (MainGame.dialogSprite != null) {
                    MainGame.dialogSprite.release();
                    MainGame.dialogSprite = null;
                }
                MainGame.dialogSprite = new Animation("/rpg/sprite/" + avatar);
                MainGame.dialogSprite.play(soid, 1);
                GameUtil.loadActiveIds(MainGame.dialogSprite, soid);
                MainGame.talkBoxes = MainGame.dialogSprite.getFrame(soid).boxes;
                layoutText(ctx, text, Game.designWidth - (MainGame.margin << 1));
            }
        }
        // The talk box opens with the revealed character count reset to 0 and the cursor reset.
        Game.talkOpen = true;
        MainGame.dialogCharCount = 0;
        Game.resetCursor();
    }

    /**
     * 展开变量，提取颜色控制字符及其位置，再按宽度换行。
     */
    private static void layoutText(ScriptContext ctx, String text, int maxWidth) {
        String expanded;
        // Speaker indices 34 to 39 inclusive skip expansion, so brackets in their text stay
        // literal. Game.speakerIndex is whatever was last stored there, so callers other than
        // showTalk inherit that choice.
        if (Game.speakerIndex < 34 || Game.speakerIndex > 39) {
            expanded = expandVariables(ctx, text);
        } else {
            expanded = text;
        }
        // A first pass counts colour codes, so both arrays below are sized exactly.
        int codeCount = 0;
        for (int i = 0; i < expanded.length(); ++i) {
            if (ColorTable.indexOfCode(expanded.charAt(i)) != -1) {
                ++codeCount;
            }
        }
        // Both arrays are replaced on every call, dropping the previous text's colours.
        Game.textColors = new int[codeCount];
        Game.colorOffsets = new int[codeCount];
        StringBuffer cleaned = new StringBuffer();
        int codesSeen = 0;
        for (int i = 0; i < expanded.length(); ++i) {
            char c = expanded.charAt(i);
            int colorIndex = ColorTable.indexOfCode(c);
            if (colorIndex != -1) {
                Game.textColors[codesSeen] = ColorTable.colors[colorIndex];
                // Each entry is the colour code's position in the cleaned text, because codesSeen codes
                // were removed before index i. With codes at indices 2 and 4 of the expanded text,
                // the stored positions are 2 and 3.
                Game.colorOffsets[codesSeen] = i - codesSeen;
                ++codesSeen;
            } else {
                cleaned.append(c);
            }
        }
        // Wrapping runs on the text with colour codes removed; their positions are kept separately
        // in colorOffsets.
        Game.textLines = GameUtil.wrapText(GameSettings.smallFont, cleaned.toString(), maxWidth);
        // The loop has an effect only in debug mode, where each wrapped line is printed.
        for (int i = 0; i < Game.textLines.length; ++i) {
            if (GameSettings.debugEnabled) {
                System.out.println(Game.textLines[i]);
            }
        }
    }

    /**
     * 显示脚本驱动的选项菜单。
     *
     * @param promptText 菜单提示文字
     * @param options    选项文字数组
     */
    public static void showOptions(ScriptContext ctx, String promptText, String[] options) {
        boolean addPrefix = true;
        int i = 0;
        while (i < ColorTable.codes.length) {
            // promptText must not be empty, as its first character is read directly.
            if (promptText.charAt(0) == ColorTable.codes[i]) {
                addPrefix = false;
                break;
            }
            ++i;
        }
        // When the prompt does not start with a colour code, the character D is prepended before
        // layout.
        if (addPrefix) {
            promptText = "D" + promptText;
        }
        // The width is three quarters of the design width minus both margins; 240 gives 60 * 3 -
        // 20 = 160 with a margin of 10.
        int wrapW = (Game.designWidth >> 2) * 3 - (MainGame.margin << 1);
        layoutText(ctx, promptText, wrapW);
        Game.optionTexts = options;
        Game.optionsOpen = true;
    }

    /**
     * 显示带标题的二选一剧情选择框。
     *
     * @param title        标题文字
     * @param firstChoice  第一个选项
     * @param secondChoice 第二个选项
     * @param choiceId     选择框编号，决定选中后的结果
     */
    public static void showChoice(String title, String firstChoice, String secondChoice, int choiceId) {
        // The previous dialogue animation is released and D_16 is loaded; unlike showTalk, it is
        // not played here.
        if (MainGame.dialogSprite != null) {
            MainGame.dialogSprite.release();
            MainGame.dialogSprite = null;
        }
        MainGame.dialogSprite = new Animation("/rpg/sprite/D_16");
        MainGame.choiceBoxes = MainGame.dialogSprite.getFrame(0).boxes;
        Game.choiceTitle = title;
        Game.firstChoiceText = firstChoice;
        Game.secondChoiceText = secondChoice;
        // The id is stored with the titles and texts, and the box opens with the character count
        // and cursor reset.
        Game.choiceId = choiceId;
        Game.choiceOpen = true;
        MainGame.dialogCharCount = 0;
        Game.resetCursor();
    }

    /**
     * 向待显示列表添加一条提示消息。
     *
     * @param message 消息文字
     * @param persistent 传给提示构造的标志
     */
    public static void addMessage(String message, boolean persistent) {
        Game.pendingPopups.addElement(new TextPopup(message, persistent));
    }

    /**
     * 设置地图的全局 frozen 标志。
     *
     * @param frozen 新的标志值
     */
    public static void setMapFrozen(boolean frozen) {
        // frozen is static on TileMap, so the flag covers every map.
        TileMap.frozen = frozen;
    }

    /**
     * 按特定条目名称查找任务物品。
     *
     * @param name 要搜索的条目名称
     * @return 匹配的条目，未找到则返回 {@code null}
     */
    public static NamedEntry findMission(String name) {
        // The first entry with an equal name is returned; every missionList entry is dereferenced,
        // so the list must hold no null slots.
        int idx = 0;
        NamedEntry entry = null;
        while (idx < Game.missionList.length) {
            if (Game.missionList[idx].name.equals(name)) {
                entry = Game.missionList[idx];
                break;
            }
            ++idx;
        }
        return entry;
    }

    /**
     * 先按名称查找变量条目，找不到时回退到物品列表。
     */
    public static ValueSetter findEntryOrDefault(ScriptContext ctx, String itemName) {
        // A variable takes precedence over an item with the same name; the item list is consulted
        // only when no variable matches.
        ValueSetter entry = findEntry(ctx, itemName);
        // Both Variable and AniResource are assignable to ValueSetter, so either kind can be
        // returned; the result is null when neither lookup matches.
        if (entry == null) {
            entry = findItem(itemName);
        }
        return entry;
    }

    /**
     * 尚未实现的命令占位，调试模式下输出提示。
     */
    public static void warnUnimplemented() {
        // Outside debug mode the call has no effect.
        if (GameSettings.debugEnabled) {
            System.out.println("尚未编写");
        }
    }

    /**
     * Same as placeEnemy, but the pixel coordinates are used unchanged as the enemy's position.
     */
    public static void placeEnemyAt(PathFinder pathFinder, BattleScene battle, int type,
                                     int pixelX, int pixelY, TileMap map) {
        SequenceInfo enemyDef = Game.loadEnemyDef(type);
        Enemy enemy = new Enemy(battle, type, pathFinder, battle.getMainHero(), map, enemyDef);
        enemy.setPosition(pixelX, pixelY);
        battle.mapManager.actors.add(enemy);
        battle.mapManager.sortDirty = true;
    }

    /**
     * Same as placeEnemy with tile-centred placement, but the path finder and map come from the
     * battle scene itself.
     */
    public static void placeBattleEnemy(BattleScene battle, int type, int tileX, int tileY) {
        SequenceInfo enemyDef = Game.loadEnemyDef(type);
        Enemy enemy = new Enemy(battle, type, battle.pathFinder, battle.getMainHero(),
                                battle.mapManager, enemyDef);
        enemy.setPosition(tileX * TileMap.tileSize + (TileMap.tileSize >> 1),
                          tileY * TileMap.tileSize + (TileMap.tileSize >> 1));
        battle.mapManager.actors.add(enemy);
        battle.mapManager.sortDirty = true;
    }

    /**
     * Forwards the sequence and loop count to the actor's playAnimation.
     */
    public static void playRoleAction(Actor actor, int sequence, int loops) {
        actor.playAnimation(sequence, loops);
    }

    /**
     * 处理"游戏结束"脚本命令。显示游戏结束通知并切换到封面。
     */
    public static void gameOver(MainGame g) {
        // The popup is queued before the switch to the cover state.
        Game.pendingPopups.addElement(new TextPopup("游戏结束！", true));
        g.setGameState(g.coverState, -1, true, true, true);
    }

    /**
     * 保存到指定槽位；为 -1 时保存到所有未加载的槽位。
     *
     * @param slot 存档槽位
     */
    public static void saveToSlot(MainGame g, int slot) {
        // With -1, every slot whose slotLoaded flag is false is saved; for {true, false, false}
        // slots 1 and 2 are saved. Any other value is passed straight to the saver.
        if (slot == -1) {
            int i = 0;
            while (i < Game.slotLoaded.length) {
                if (!Game.slotLoaded[i]) {
                    g.saver.save(i);
                }
                ++i;
            }
        } else {
            g.saver.save(slot);
        }
    }

    /**
     * 根据目标坐标、屏幕尺寸和当前摄像机位置计算两个偏移量。
     *
     * @param x 目标 X 坐标
     * @param y 目标 Y 坐标
     */
    public static void setCameraCenter(MainGame g, int x, int y) {
        // + binds tighter than >>, so this is (designWidth + tileSize) / 2; 240 and 16 give 128,
        // and focusMoveX becomes x - 128 - camX. The Y axis uses getTileSizeChecked instead.
        int centerX = Game.designWidth + TileMap.getTileSize() >> 1;
        Game.focusMoveX = x - centerX - g.mapState.mapManager.camX;
        int centerY = Game.designHeight + TileMap.getTileSizeChecked() >> 1;
        Game.focusMoveY = y - centerY - g.mapState.mapManager.camY;
    }

    /**
     * 按名称从全局变量缓存中取得变量条目。
     *
     * @param name 变量名称
     * @return 缓存中的变量，不存在则返回 {@code null}
     */
    public static Variable getEntry(String name) {
        // Names absent from the global table give null.
        return (Variable) Game.variables.get(name);
    }

    /**
     * 展开文本中的变量替换令牌，例如 {@code [varName]}，
     * 用上下文变量存储中的实际变量值来取代它们。
     */
    public static String expandVariables(ScriptContext ctx, String rawText) {
        // 91 and 93 are the character codes of [ and ]. "a[x]b[y]c" with x = 1 and y = 2 becomes
        // "a1b2c": text before the first [ is copied, each ] appends the value of the name since
        // the last [, each later [ copies the text after the previous ], and the text after the
        // last ] is appended at the end.
        if (rawText.indexOf(91) != -1) {
            StringBuffer sb = new StringBuffer();
            int open = rawText.indexOf(91);
            int close = 0;
            sb.append(rawText.substring(0, open));
            for (int pos = open + 1; pos < rawText.length(); ++pos) {
                if (rawText.charAt(pos) == ']') {
                    // Each bracketed name must resolve through findEntry, as its value is appended
                    // directly.
                    Variable var = findEntry(ctx, rawText.substring(open + 1, pos));
                    sb.append(var.getValue());
                    close = pos;
                }
                if (rawText.charAt(pos) == '[') {
                    sb.append(rawText.substring(close + 1, pos));
                    open = pos;
                }
            }
            int last = rawText.lastIndexOf(93);
            sb.append(rawText.substring(last + 1));
            rawText = sb.toString();
        }
        return rawText;
    }

    /**
     * 尚未实现的命令占位，调试模式下输出提示。
     */
    public static void warnUnfinished() {
        // Outside debug mode the call has no effect.
        if (GameSettings.debugEnabled) {
            System.out.println("尚未编写");
        }
    }

    /**
     * 创建胜利画面场景并切换到该场景。
     */
    public static void showVictoryScreen(MainGame g) {
        // A new victory screen is built on every call and stored on g before the state switch.
        g.victoryScreen = new VictoryScreen(g);
        g.setGameState(g.victoryScreen, -1, true, false, false);
    }

    /**
     * 将引擎摄像机居中到指定世界像素坐标。
     * 根据视口尺寸偏移，使屏幕中心位于目标处，然后刷新。
     *
     * @param x 目标世界 X（像素）
     * @param y 目标世界 Y（像素）
     */
    public static void setCameraPosition(MainGame g, int x, int y) {
        // X is offset by half the display width and Y by half the design height; with 240 and 320,
        // target (500, 400) gives camX 380 and camY 240. refreshView runs after both are set.
        g.mapState.mapManager.camX = x - (Game.displayWidth >> 1);
        g.mapState.mapManager.camY = y - (Game.designHeight >> 1);
        g.mapState.mapManager.refreshView();
    }

    /**
     * 尚未实现的命令占位，调试模式下输出提示。
     */
    public static void warnPending() {
        // Outside debug mode the call has no effect.
        if (GameSettings.debugEnabled) {
            System.out.println("尚未编写");
        }
    }

    /**
     * 显示说话者姓名文本框。加载 UI 精灵动画作为文本框背景并布局文字。
     */
    public static void showSpeakerText(ScriptContext ctx, String name) {
        if (MainGame.dialogSprite != null) {
            MainGame.dialogSprite.release();
            MainGame.dialogSprite = null;
        }
        // The same D_16 sprite as showChoice is loaded, but here sequence 0 is played and no box
        // is marked open.
        MainGame.dialogSprite = new Animation("/rpg/sprite/D_16");
        MainGame.choiceBoxes = MainGame.dialogSprite.getFrame(0).boxes;
        MainGame.dialogSprite.play(0, 1);
        // D is always prepended, without the colour-code check that showOptions makes.
        name = "D" + name;
        layoutText(ctx, name, Game.designWidth - (MainGame.margin << 1));
        MainGame.dialogCharCount = 0;
        Game.resetCursor();
    }

    /**
     * 地图加载时清除脚本对旧地图角色、动画和剧情的等待。
     */
    public static void resetScript(MainGame g) {
        // The queue's target, animation wait and dialogue wait are all cleared.
        g.eventQueue.target = null;
        g.eventQueue.waitAnimation = null;
        g.eventQueue.waitDialog = null;
    }

    /**
     * 加载脚本文件，标记后注册到事件队列。
     *
     * @param filename 要运行的脚本文件名称
     */
    public static void runScript(String filename) {
        // The file is resolved under /rpg/script/, owned by Game.playerStats, with multi-command
        // mode off.
        ScriptContext ctx = EventQueue.loadScript("/rpg/script/" + filename, Game.playerStats, false);
        // The context is marked isMonitor before it is registered with the queue.
        ctx.isMonitor = true;
        EventQueue.registerScript(ctx);
    }

}
