/*
 * Holds the game's shared static state, plus the input, loading and saving routines that read and
 * write it. loadSettings runs once. It reads the settings text to choose the definition file
 * names, then reads the item, mission, NPC and enemy tables from binary assets. It also reads each
 * save slot's header from its own record store and creates the shared sprite animations. The key
 * helpers test lastKey, which KeyCanvas fills from normalizeKey. loadGame and saveGame keep a
 * small record of slot, flags and trophies in one store, while the reset methods clear inventory,
 * map and player progress.
 */
package game;

import app.Hero;
import app.KeyFlags;
import app.MissionData;
import app.Tutorial;
import app.animation.Animation;
import app.animation.Box;
import app.scene.LevelTable;
import app.scene.MenuScene;
import app.sprite.AniResource;
import app.sprite.AssetRef;
import app.sprite.NamedEntry;
import app.sprite.SequenceInfo;
import app.sprite2.Actor;
import app.text.TextBase;
import app.util.ErrorLog;
import app.util.GameUtil;
import app.util.Point;
import cat.platform.j2me.VirtualJoystick;
import com.nordanex.ShanZhaiView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Static fields of GameSettings, such as debugEnabled and the definition file names, are used here
 * unqualified through this superclass.
 */
public final class Game extends GameSettings {
    public static short scrollY = 0;
    public static short scrollX = 0;
    /**
     * The pointer fields hold -1 while no pointer is down; KeyCanvas sets them on press and drag,
     * and puts pointerX and pointerY back to -1 on release.
     */
    public static int pointerStartX = -1;
    public static int pointerStartY = -1;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static int prevPointerX = -1;
    public static int prevPointerY = -1;
    public static boolean pointerDown;
    public static boolean pointerMoving;
    public static int lastKey;
    public static int designWidth = 640;
    /**
     * The KeyCanvas constructor sets this to designWidth, and displayHeight to designHeight.
     */
    public static int displayWidth;
    public static int designHeight = 360;
    public static int displayHeight;
    /**
     * Computed once at class load, so centerX is 640 >> 1 = 320 and centerY is 180; they don't
     * follow later changes to the design size. The design fields must stay declared above these,
     * because the initializers read them by simple name.
     */
    public static int centerX = designWidth >> 1;
    public static int centerY = designHeight >> 1;

    public static AniResource[] itemList;
    public static NamedEntry[] missionList;
    public static SequenceInfo[] enemyList;
    public static AssetRef[] npcList;
    public static boolean musicOff;
    public static boolean soundOff;

    public static VirtualJoystick joystick;

    public static String firstChoiceText;
    public static String choiceTitle;
    public static String secondChoiceText;
    public static String dialogText;

    public static byte[] scratchBytes = new byte[2];
    public static boolean optionsOpen = false;
    public static boolean musicEnabled = false;
    public static int saveSlot = 0;
    public static int comboState = -1;
    public static boolean invulnerable = false;
    public static int offsetIndex = 0;
    public static int confirmMode = 0;
    public static int zoomLevel = 0;

    public static int turnCounter;
    public static int tempValueA;
    public static int tempValueB;
    public static boolean popupShown;
    public static int focusActorId;
    public static int focusMoveX;

    public static boolean talkOpen = false;
    public static int speakerIndex = 0;
    public static String[] optionTexts;
    public static int choiceId;
    public static String[] textLines;
    public static boolean choiceOpen = false;
    public static boolean creditsRolling = false;
    public static int creditsX;
    public static int creditsY;

    /**
     * While deferKey is set, KeyCanvas.keyPressed only stores the code in deferredKey and leaves
     * lastKey and the held-key state unchanged.
     */
    public static boolean deferKey;
    public static int deferredKey;

    public static int pageLimit;
    public static boolean scriptsIdle;

    public static int menuCursor;
    public static int battleMode;
    public static long elapsedMillis = 0;
    public static int[] textColors;
    public static int[] colorOffsets;
    /**
     * loadSettings fills all ten entries from the same sprite resource, each as a separate
     * Animation instance.
     */
    public static Animation[] comboDigitSprites = new Animation[10];
    public static Animation spriteMain;
    public static Animation loadingScreenSprite;
    public static Animation spriteExtra;
    public static Animation loadingSprite;
    public static Animation comboLabelSprite;
    public static boolean settingsLoaded = false;
    public static Box effectList[];
    public static Box mainEffect;

    public static TextBase currentPopup;
    public static Hero playerStats;
    public static Tutorial tutorial = new Tutorial();
    public static int focusMoveY;

    public static Hashtable variables = new Hashtable();
    public static int levelRanges[][] = {{0, 50}, {0, 70}, {0, 100}, {0, 150}};
    public static long lastHitTime;
    public static long lastLoadTime;
    public static int comboHits = 0;
    public static boolean flagsDone[] = {false, false, false, false};
    public static int selectedItem = 0;
    public static int selectedSkill = 0;
    public static int selectedTarget = 0;
    public static int mapOpen[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static Vector activeSprites = new Vector();
    public static int battleTurn = 0;
    public static int allEnemiesDead = 0;
    public static int battleTimer = 0;
    public static int battleScore = 0;
    public static int partySlots[] = new int[4];
    public static int partyCount = 0;
    public static boolean showHud = true;
    public static boolean guideEnabled = false;
    public static int chapter = 0;
    public static boolean showMinimap = true;
    public static int defaultLevelTable[] = {1, 1, 2, 2, 3, 3, 3, 1, 1, 1};
    /**
     * Starts equal to defaultLevelTable; resetMapProgress copies the defaults back over it.
     */
    public static int levelTable[] = {1, 1, 2, 2, 3, 3, 3, 1, 1, 1};
    public static Vector pendingPopups = new Vector();
    public static int actionIndex = 0;
    public static int killCount = 0;
    public static boolean autoSave = true;
    public static boolean hasSaveData = false;
    public static int waitCounter = 0;
    public static boolean[] trophyFlags = new boolean[]{false, false, false, false};
    public static boolean hardMode = false;
    public static boolean revived = false;
    public static int nextScreen = 0;
    public static int windowIndex = 0;
    public static int fadingLine = 0;
    public static int fadePhase = 0;
    public static int damageOverride = 0;
    public static int achievementPoints = 0;
    public static int frameCounter = 0;
    public static int frameCount;
    public static int fps;
    public static long fpsTime;
    public static int experience = 0;
    public static int[] slotPositions = new int[]{-101, -101, -101, -101};

    /**
     * Slot headers live in stores named slotStorePrefix plus the slot number. saveStoreName names
     * a different store, holding the record that loadGame and saveGame exchange.
     */
    public static String slotStorePrefix = "rpg_";
    public static String saveStoreName = "rpg_sms";
    public static boolean isFirstRun = true;

    /**
     * -1, -1 is the starting value, and resetCursor restores it.
     */
    public static Point cursorPoint = new Point(-1, -1);

    /**
     * Both arrays are computed once from the design size. touchZones[0] comes out as 0, 280, 80,
     * 360 and touchZones[1] as 560, 320, 640, 360, near the bottom-left and bottom-right of the
     * 640 by 360 screen.
     */
    public static int[] viewRect = {0, 0, Game.designWidth, Game.designHeight};
    public static int[][] touchZones = {{0, Game.designHeight - 80, 80, Game.designHeight},
            {Game.designWidth - 80, Game.designHeight - 40, Game.designWidth, Game.designHeight}};

    /**
     * The three slot arrays are sized from this value when the class loads, so it must stay
     * declared above them, and changing it later does not resize them.
     */
    public static int saveSlotCount = 3;
    public static boolean[] slotLoaded = new boolean[saveSlotCount];
    public static String[] slotNames = new String[saveSlotCount];
    public static String[] slotInfo = new String[saveSlotCount];

    /**
     * An arrow key or its number-pad partner counts: 2 for up, 8 for down.
     */
    public static final boolean isUpKey() {
        return lastKey == ShanZhaiView.KEY_UP || lastKey == ShanZhaiView.KEY_NUM2;
    }

    public static final boolean isDownKey() {
        return lastKey == ShanZhaiView.KEY_DOWN || lastKey == ShanZhaiView.KEY_NUM8;
    }

    public static final boolean isSelectKey() {
        // Returns true whenever inBattle is set, whatever lastKey holds; otherwise only fire or 5
        // counts.
        return inBattle || lastKey == ShanZhaiView.KEY_FIRE || lastKey == ShanZhaiView.KEY_NUM5;
    }

    public static final boolean isBackKey() {
        return lastKey == ShanZhaiView.KEY_CMDRIGHT;
    }

    /**
     * Skips the rolling credits: the right soft key, which it consumes as a tap is, or a tap on 跳过
     * (touchZones[1]).
     */
    public static final boolean skipPressed() {
        if (isBackKey()) {
            lastKey = 0;
            return true;
        }
        return MainGame.hitTestRect(touchZones[1], cursorPoint);
    }

    /**
     * The delay is whole milliseconds per frame: 20 gives 50 ms and 12 gives 83 ms. An argument of
     * 0 throws ArithmeticException, and anything above 1000 gives 0.
     */
    public static void setFrameDelay(int fps) {
        GameSettings.frameDelayMs = 1000 / fps;
    }

    public static void resetFrameDelay() {
        // Restores the same 85 ms that GameSettings starts with, about 11.8 frames per second.
        GameSettings.frameDelayMs = 85;
    }

    public static void resetInventory() {
        // Leaves -1 in every equip slot and 0 in every item count; the trophy counts that loadGame
        // sets are cleared too.
        for (int i = 0; i < KeyFlags.equipSlots.length; i++) {
            KeyFlags.equipSlots[i] = -1;
        }
        for (int i = 0; i < KeyFlags.itemCounts.length; i++) {
            KeyFlags.itemCounts[i] = 0;
        }
    }

    public static void resetMapProgress() {
        for (int i = 0; i < mapOpen.length; i++) {
            mapOpen[i] = 0;
        }
        // Copied, not shared, so later writes through levelTable leave the defaults intact.
        System.arraycopy(defaultLevelTable, 0, levelTable, 0, levelTable.length);
    }

    public static void resetPlayerState() {
        // achievementPoints, actionIndex and experience are reset in every case. The stats,
        // mission counters, cleared levels and supplyTier are reset only when playerStats exists.
        achievementPoints = 0;
        if (playerStats != null) {
            playerStats.attack = 0;
            playerStats.defense = 0;
            playerStats.hitRate = 0;
            playerStats.magic = 0;
            playerStats.anger = 0;
            playerStats.critRate = 0;
            playerStats.hpBonus = 0;
            playerStats.mpBonus = 0;
            playerStats.equipCount = 0;
            int i;
            for (i = 0; i < MissionData.stage0Counters.length; i++) {
                MissionData.stage0Counters[i] = 0;
            }
            for (i = 0; i < MissionData.stage1Counters.length; i++) {
                MissionData.stage1Counters[i] = 0;
            }
            for (i = 0; i < MissionData.stage2Counters.length; i++) {
                MissionData.stage2Counters[i] = 0;
            }
            for (i = 0; i < MissionData.stage3Counters.length; i++) {
                MissionData.stage3Counters[i] = 0;
            }
            for (i = 0; i < MissionData.stage4Counters.length; i++) {
                MissionData.stage4Counters[i] = 0;
            }
            for (i = 0; i < MissionData.stage5Counters.length; i++) {
                MissionData.stage5Counters[i] = 0;
            }
            for (i = 0; i < MenuScene.clearedLevels.length; i++) {
                MenuScene.clearedLevels[i] = 0;
            }
            MenuScene.supplyTier = 4;
        }
        actionIndex = 0;
        experience = 0;
    }

    public static void resetCursor() {
        cursorPoint.x = -1;
        cursorPoint.y = -1;
    }

    private static void loadItemDefs() {
        // The asset holds a UTF header that is skipped, an int count, then one UTF name per item;
        // each item's index in the file becomes its id. If reading fails partway, itemList keeps
        // the entries read so far, with nulls after them.
        try (DataInputStream in = GameUtil.openAsset("/rpg/def/" + itemDefName + ".bin")) {
            in.readUTF();
            int count = in.readInt();
            itemList = new AniResource[count];
            for (int i = 0; i < count; i++) {
                itemList[i] = new AniResource(i, in.readUTF());
            }
        } catch (Exception e) {
            ErrorLog.report(e);
        }
    }

    /**
     * Returns null when index is at or past the record count, or when the file can't be opened or
     * read. If def.read throws after def is created, the partly filled def is still returned.
     */
    public static SequenceInfo loadEnemyDef(int index) {
        SequenceInfo def = null;
        try (DataInputStream in = GameUtil.openAsset("/rpg/def/" + enemyDefName + ".bin")) {
            in.readUTF();
            int count = in.readInt();
            if (index >= count) {
                def = null;
            } else {
                // Skip the records before the requested one
                for (int i = 0; i < index; i++) {
                    in.readUTF();
                    in.readUTF();
                    in.skip(12);
                    in.readUTF();
                    in.readUTF();
                }
                def = new SequenceInfo(index);
                def.read(in);
            }
        } catch (Exception e) {
            ErrorLog.report(e);
        }
        return def;
    }

    private static void loadEnemyDefs() {
        // Reads every record in file order, so enemyList[i] holds the record that loadEnemyDef(i)
        // would seek to.
        try (DataInputStream in = GameUtil.openAsset("/rpg/def/" + enemyDefName + ".bin")) {
            in.readUTF();
            int count = in.readInt();
            enemyList = new SequenceInfo[count];
            for (int i = 0; i < count; i++) {
                enemyList[i] = new SequenceInfo(i);
                enemyList[i].read(in);
            }
        } catch (Exception e) {
            ErrorLog.report(e);
        }
    }

    private static void loadNpcDefs() {
        try (DataInputStream in = GameUtil.openAsset("/rpg/def/" + npcDefName + ".bin")) {
            in.readUTF();
            int count = in.readInt();
            npcList = new AssetRef[count];
            for (int i = 0; i < count; i++) {
                // Java evaluates the three readUTF calls left to right, so they fill the
                // constructor's parameters in file order.
                npcList[i] = new AssetRef(in.readUTF(), in.readUTF(), in.readUTF());
            }
        } catch (Exception e) {
            ErrorLog.report(e);
        }
    }

    private static void loadMissionDefs() {
        try (DataInputStream in = GameUtil.openAsset("/rpg/def/" + missionDefName + ".bin")) {
            in.readUTF();
            int count = in.readInt();
            missionList = new NamedEntry[count];
            for (int i = 0; i < count; i++) {
                // Each mission record is two ints followed by two strings, read in argument order.
                missionList[i] = new NamedEntry(in.readInt(), in.readInt(), in.readUTF(), in.readUTF());
            }
        } catch (Exception e) {
            ErrorLog.report(e);
        }
    }

    public static void loadSettings() {
        // settingsLoaded is set before any reading, so a later call does nothing even if this one
        // failed partway.
        if (!settingsLoaded) {
            settingsLoaded = true;
            try (DataInputStream in = GameUtil.openAsset("/rpg/setting.ini")) {
                byte[] data = new byte[in.available()];
                in.read(data);
                String iniText = new String(data);
                // Each line is split on spaces, and lines with fewer than two tokens are ignored.
                // A known key takes the second token as its value; for example, "initX 120" sets
                // initX to 120.
                String[] lines = GameUtil.splitString(iniText, "\r\n");
                for (int i = 0; i < lines.length; i++) {
                    String[] pair = GameUtil.splitString(lines[i], " ");
                    if (pair.length >= 2) {
                        if (pair[0].equals("item")) {
                            itemDefName = pair[1];
                        } else if (pair[0].equals("enemy")) {
                            enemyDefName = pair[1];
                        } else if (pair[0].equals("mission")) {
                            missionDefName = pair[1];
                        } else if (pair[0].equals("npc")) {
                            npcDefName = pair[1];
                        } else if (pair[0].equals("box")) {
                            treasureDefName = pair[1];
                        } else if (pair[0].equals("task")) {
                            taskIconName = pair[1];
                        } else if (pair[0].equals("mapLink")) {
                            mapLinkName = pair[1];
                        } else if (pair[0].equals("roleEmo")) {
                            defaultEmoteName = pair[1];
                        } else if (pair[0].equals("map")) {
                            mapName = pair[1];
                        } else if (pair[0].equals("initScript")) {
                            initScriptName = pair[1];
                        } else if (pair[0].equals("initX")) {
                            initX = Integer.parseInt(pair[1]);
                        } else if (pair[0].equals("initY")) {
                            initY = Integer.parseInt(pair[1]);
                        } else if (pair[0].equals("boxSpr")) {
                            boxSpriteName = pair[1];
                        } else if (pair[0].equals("debug")) {
                            // Only the exact text true turns all three debug flags on; any other
                            // value turns all three off.
                            if (pair[1].equals("true")) {
                                debugEnabled = true;
                                debugTrace = true;
                                debugVerbose = true;
                            } else {
                                debugEnabled = false;
                                debugTrace = false;
                                debugVerbose = false;
                            }
                        } else if (pair[0].equals("usePng")) {
                            useImagePng = pair[1].equals("true");
                        } else if (pair.length == 2) {
                            settingsMap.put(pair[0], pair[1]);
                        }
                    }
                }
            } catch (IOException e) {
                ErrorLog.report(e);
            }
            // The definition tables are read after the ini pass, so the file names it set decide
            // which assets load.
            loadItemDefs();
            loadMissionDefs();
            loadNpcDefs();
            loadEnemyDefs();
            LevelTable.load();
            for (int i = 0; i < saveSlotCount; i++) {
                // Slot i reads store slotStorePrefix + i, e.g. "rpg_0" to "rpg_2".
                slotLoaded[i] = loadSlotInfo(i, slotStorePrefix + i);
            }
            // Each sprite is created only while its field is still null, so one set in advance is
            // kept. mainEffect is taken from the first box of a fixed frame of the combo label
            // animation.
            if (comboLabelSprite == null) {
                comboLabelSprite = new Animation("/rpg/sprite/A_00");
                mainEffect = comboLabelSprite.getFrame(134).boxes[0];
                for (int i = 0; i < comboDigitSprites.length; i++) {
                    comboDigitSprites[i] = new Animation("/rpg/sprite/A_00");
                }
            }
            if (loadingSprite == null) {
                loadingSprite = new Animation("/rpg/sprite/A_00");
            }
            if (spriteMain == null) {
                spriteMain = new Animation("/rpg/sprite/A_00");
            }
        }
    }

    /**
     * Record 1 of the store holds two UTF strings, the slot's name and its info line. Any failure,
     * including a store that doesn't exist yet, reports the error, fills in the placeholder name
     * and an empty info line, and returns false.
     */
    private static boolean loadSlotInfo(int slot, String name) {
        boolean success = true;
        RecordStore rs = null;
        try {
            // Opening without create throws when the store is absent, so a missing slot lands in
            // the catch instead of being created.
            rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            slotNames[slot] = in.readUTF();
            slotInfo[slot] = in.readUTF();
            if (debugEnabled) {
                System.out.println(name + " exists:" + slotNames[slot]);
            }
        } catch (Exception e) {
            ErrorLog.report(e);
            slotNames[slot] = "无记录";
            slotInfo[slot] = "";
            success = false;
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        return success;
    }

    public static boolean recordStoreExists(String name) {
        // listRecordStores returns null when the suite owns no stores, and the null check treats
        // that case as not found. The loop scans from the last name back to the first and stops at
        // the first exact match.
        String[] stores = RecordStore.listRecordStores();
        boolean exists = false;
        if (stores != null) {
            for (int i = stores.length; --i >= 0; ) {
                if (!stores[i].equals(name)) {
                    continue;
                }
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Reads the fields in the same order saveGame writes them: an int slot, two booleans, then one
     * boolean per trophy. The store is opened with create, so on a first run it exists but has no
     * record 1. getRecord then throws into the catch, and every field keeps its current value.
     */
    public static void loadGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(saveStoreName, true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            saveSlot = dis.readInt();
            hasSaveData = dis.readBoolean();
            hardMode = dis.readBoolean();
            int i;
            for (i = 0; i < trophyFlags.length; i++) {
                trophyFlags[i] = dis.readBoolean();
            }
            // Trophy i sets KeyFlags.itemCounts[46 + i], e.g. trophy 2 sets count 48.
            for (i = 0; i < trophyFlags.length; i++) {
                if (trophyFlags[i]) {
                    int flagIndex;
                    switch (i) {
                        case 0:
                            flagIndex = 46;
                            break;
                        case 1:
                            flagIndex = 47;
                            break;
                        case 2:
                            flagIndex = 48;
                            break;
                        case 3:
                            flagIndex = 49;
                            break;
                        default:
                            flagIndex = -1;
                            break;
                    }
                    // flagIndex stays -1 only for an index past 3, which four trophy flags never
                    // reach. A set trophy only raises its count to 1; an unset one leaves the
                    // count as it was.
                    if (flagIndex != -1) {
                        KeyFlags.itemCounts[flagIndex] = 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    /**
     * Writes the same layout loadGame reads, so any field added here must be read there in the
     * same position. Errors are printed and the save is skipped.
     */
    public static void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(saveSlot);
            dos.writeBoolean(hasSaveData);
            dos.writeBoolean(hardMode);

            int i;
            for (i = 0; i < trophyFlags.length; i++) {
                dos.writeBoolean(trophyFlags[i]);
            }
            byte[] data = baos.toByteArray();
            // An empty store takes the first addRecord, which MIDP numbers 1; later saves
            // overwrite that record in place.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            dos.close();
            baos.close();
            rs.closeRecordStore();
            if (debugEnabled) {
                System.out.println("savesms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int normalizeKey(int keyCode) {
        // Passes through the MIDP number-pad codes 48 to 57, star (42), pound (35) and the seven
        // codes -1 to -7, and turns every other key into 0. KeyCanvas then gives all those zeroed
        // keys a single shared bit in heldKeyMask.
        switch (keyCode) {
            case 35:
                return 35;
            case 42:
                return 42;
            case -7:
                return -7;
            case -6:
                return -6;
            case -5:
                return -5;
            case -4:
                return -4;
            case -3:
                return -3;
            case -2:
                return -2;
            case -1:
                return -1;
            case 48:
                return 48;
            case 49:
                return 49;
            case 50:
                return 50;
            case 51:
                return 51;
            case 52:
                return 52;
            case 53:
                return 53;
            case 54:
                return 54;
            case 55:
                return 55;
            case 56:
                return 56;
            case 57:
                return 57;
        }
        return 0;
    }

    public static void setSoundOff(boolean off) {
        // Turning sound off also clears Actor.aiEnabled, and turning it on sets it again.
        soundOff = off;
        Actor.aiEnabled = !off;
    }
}
