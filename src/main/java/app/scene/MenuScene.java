/*
 * Runs the in-game menu as one scene. It holds definition tables that are read from binary assets
 * once and are static, plus page state for each instance that update() and render() both read.
 * After load() fetches sprites and button boxes, each update() does one of two things: it loads
 * the page named by menuPage when menuLoaded is false, or it hit-tests Game.cursorPoint against
 * the current buttons and passes the tap to one page handler; either way it then resets the
 * cursor. render() draws from the same fields, and some values flow back the other way, such as
 * sellPrice, which is computed while drawing and then spent on the next update. Purchases, sales,
 * equips, meridian clears and wheel rewards change shared state in itemCounts, equipSlots,
 * Game.actionIndex and Game.playerStats.
 */
package app.scene;

import app.Hero;
import app.KeyFlags;
import app.MissionData;
import game.GameScene;
import game.GameSettings;
import game.Game;
import game.MainGame;
import app.animation.Animation;
import app.animation.Box;
import app.battle.BattleScene;
import game.menu.GameMenuScreen;
import game.save.RecordWriter;
import game.script.SceneHelper;
import app.util.BoxRenderer;
import app.util.GameUtil;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu scene that covers several screens. With screenMode 0, menuPage picks the page: 0
 * shows equipped items and the stat, equipment and supply tabs; 1 the item catalogue and owned
 * list; 2 meridians; 3 drawInfoPanel; 4 drawStatusPanel; 5 drawSystemPage. screenMode 2 is the shop
 * and wheel, and screenMode 3 the save slots. update() handles input and loads pages, and render()
 * draws them. The definition tables are static and shared by every instance.
 */
public final class MenuScene implements KeyFlags, GameScene {

    /**
     * Header values of Supply.bin. The first int of the file gives the length, and each entry is
     * one signed byte widened to int.
     */
    public static int[] supplyData;

    /**
     * Supply definitions, indexed by item id 0 to supplyCount - 1 wherever the menu resolves a
     * supply. The constructor reads them only while the array is null, so every later instance
     * shares the first load.
     */
    public static SupplyDef[] supplies;

    /**
     * Header values of Equipment.bin, read the same way as supplyData.
     */
    public static int[] equipData;

    /**
     * Equipment definitions. They are indexed by item id minus 6 (itemBase, which equals
     * supplyCount), so item id 6 is equipments[0] and item id 46 is equipments[40].
     */
    public static EquipmentDef[] equipments;

    /**
     * Header values of MissionGuild.bin, read the same way as supplyData.
     */
    public static int[] missionData;

    /**
     * Mission text entries. drawInfoPanel picks one through missionIndex.
     */
    public static TextEntry[] missions;

    /**
     * Header values of Meridian.bin, read the same way as supplyData.
     */
    public static int[] meridianData;

    /**
     * Meridian definitions, indexed by subPage on page 2. The array is rebuilt after every clear,
     * because requiredLevel and cost are derived from clearedLevels at load time.
     */
    public static MeridianDef[] meridians;

    /**
     * Number of times each meridian has been cleared. It is static, so progress outlives any one
     * scene instance. loadMeridianData indexes it by the record id and the meridian page indexes
     * it by subPage, so eight entries cover the eight meridian cells.
     */
    public static int[] clearedLevels = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Next threshold that claimSupplyReward compares with Game.saveSlot. It is static, so claims
     * already made stay counted across instances.
     */
    public static int supplyTier = 4;

    /**
     * Press counter, reset to 0 after an equip attempt.
     */
    int pressCount;

    /**
     * Category passed to unlockState.selectCategory on the achievement page. The arrows keep it
     * between 0 and statLabels.length - 1.
     */
    int missionCategory;

    int missionOffset;

    int missionCursor;

    /**
     * First of the three achievement rows drawn by drawStatusPanel. The arrows keep it between 0
     * and currentNames.length - 3, so rows missionRow to missionRow + 2 exist.
     */
    int missionRow;

    /**
     * Current health, mp and anger, copied when page 0 loads. It is set to null whenever the scene
     * leaves page 0, so the next load copies fresh values.
     */
    int[] attributeValues;

    /**
     * Maxima shown after attributeValues in the status tab, as value-max pairs.
     */
    int[] attributeMaxValues;

    /**
     * Level, attack, defense and crit base values, shown by the status tab in that order.
     */
    int[] statValues;

    /**
     * Wheel position. render picks the highlighted cell as rollPhase % 79 / 10, so 85 gives 6 / 10
     * = 0, 78 gives 7 and 158 gives 0 again, and only lotteryButtons 0 to 7 are ever lit.
     */
    int rollPhase;

    /**
     * Top-level mode: 0 is the paged menu and 2 the shop and wheel; 3 is the save slots. update()
     * and render() do nothing for 1 except through the other modes' fields.
     */
    public int screenMode;

    /**
     * True while a yes/no dialog is open. Meridian clears, save overwrites and wheel payments
     * share it, and while it is set their handlers read only the dialog buttons.
     */
    boolean confirmOpen;

    private Animation lotteryIconSprite;

    private Animation lotterySprite;

    private Animation uiSprite;

    private Animation actionSprite;

    /**
     * Action menu boxes, taken in load() from frame 1 of uiSprite. Boxes 0 to 2 are equip, repair
     * and describe, matching equipMenuLabels.
     */
    private Box[] actionButtons;

    /**
     * Quantity panel boxes from frame 7 of uiSprite. update() uses 0 as plus, 1 as minus, 4 as
     * confirm and 5 as cancel. drawItemList places the amount at 2 and the unit price at 3.
     */
    private Box[] confirmButtons;

    /**
     * Help panel boxes. Box 0 holds the title and box 1 is the clipped area the help text scrolls
     * through.
     */
    private Box[] helpButtons;

    /**
     * Save slot boxes. indexOfHit on this array gives the tapped slot number.
     */
    private Box[] saveButtons;

    /**
     * Item ids listed on the current grid, in ascending order within each range. A cell at
     * position slot on page pageNumber shows visibleIndices[pageNumber * perPage + slot], so every
     * lookup must stay below its length.
     */
    private Integer[] visibleIndices;

    /**
     * Unit price of the selected item. drawItemList writes it each frame while the quantity panel
     * is open, and the next confirm tap multiplies it by buyAmount.
     */
    private int sellPrice;

    /**
     * Loaded from /rpg/add/fog.png on every load().
     */
    public Image fogImage;

    /**
     * Boxes of frame 2 of baseSprite, copied in load().
     */
    public Box[] iconButtons;

    /**
     * Loaded in load() only long enough to copy closeButtons, then released and set to null.
     */
    public Animation upgradeSprite;

    /**
     * First shop buttons, from frame 0 of UI_03 through getBoxes(0, 4). The shop handler reads hit
     * indices 0 to 4 as the wheel, three fee options and the supply reward.
     */
    public Box[] closeButtons;

    /**
     * Loaded in load() only to copy listButtons, then released and set to null.
     */
    public Animation listSprite;

    /**
     * System page buttons. Indices 0 to 4 choose an option and 5 returns to the map.
     */
    public Box[] listButtons;

    public Animation panelSprite;

    /**
     * Boxes of frame 0 of UI_02, kept after panelSprite is released.
     */
    public Box[] panelButtons;

    /**
     * Boxes of frame 1 of UI_02, kept after panelSprite is released.
     */
    public Box[] panelSelectedButtons;

    /**
     * Sound options sprite. Frame 0 or 1 is painted according to Game.musicEnabled.
     */
    public Animation soundSprite;

    /**
     * Sound panel buttons: 0 turns music on, 1 turns it off and 2 goes back.
     */
    public Box[] soundButtons;

    /**
     * UI_01 sprite. Its frame 0 supplies mainButtons for screenModes 0 and 2 until a page sprite
     * replaces them.
     */
    private Animation baseSprite;

    private Animation helpSprite;

    /**
     * Save panel sprite. Frame saveSlot + 4 is drawn, so the background marks the chosen slot.
     */
    private Animation saveSprite;

    /**
     * Boxes of the current page sprite's frame 0, reassigned on every page load. The same index
     * therefore means a different button on each page, which is why every handler uses its own
     * numbers.
     */
    private Box[] mainButtons;

    /**
     * Wheel boxes from frame 4 of J_01. Indices 0 to 7 are the cells lit by rollPhase, 8 is spin
     * or confirm and 9 is back.
     */
    private Box[] lotteryButtons;

    /**
     * Page 0 grid boxes from frame 1 of its sprite: 5 is back, 10 to 24 are grid cells, 27 shows
     * the balance, 29 the name and 30 the description, and 31 and 32 turn pages.
     */
    private Box[] equipButtons;

    /**
     * Detail panel boxes from frame 4 of the page 0 sprite: 0 holds the name and 1 the
     * description.
     */
    private Box[] detailButtons;

    /**
     * Sprite of the current menu page. update() replaces it on each page load, and every exit to
     * the map releases it.
     */
    private Animation pageSprite;

    private Animation shopSprite;

    /**
     * Catalogue ids after the supplies, built by buildCatalogue. Position p of the catalogue, for
     * p of at least supplyCount, maps to equipIndices[p - supplyCount].
     */
    private Integer[] equipIndices;

    /**
     * Reward rows eligible in rollRewards, rebuilt on each roll.
     */
    private Integer[] rewardChoices;

    /**
     * Help text already wrapped to the width of the help box, built when the help option opens and
     * cleared when it closes.
     */
    private String[] helpLines;

    /**
     * Vertical pixel offset of the help text. It grows by 2 each frame and wraps from above 200
     * back to -280, so the text scrolls up and enters again from below.
     */
    private int helpScroll;

    /**
     * Reward rows copied out of rewardQueue by applyRewards.
     */
    private Integer[] rewardIndices;

    /**
     * Highlighted save slot, starting at 0 each time a save panel opens.
     */
    private int saveSlot;

    /**
     * Achievement state, created anew on every load(). selectCategory switches which currentNames
     * and currentCounters arrays are in view.
     */
    MissionData unlockState;

    /**
     * Menu page: 0 equipment and status, 1 shop list, 2 meridians, 3 info, 4 achievements, 5
     * system. Changing it only takes effect once menuLoaded is false.
     */
    public int menuPage;

    /**
     * False makes the next update() load the page named by menuPage instead of handling input.
     * Every page switch and exit clears it.
     */
    public boolean menuLoaded;

    /**
     * True while the quantity panel of page 1 is open. update() then routes taps to the panel
     * instead of handleItemInput.
     */
    boolean itemSelected;

    boolean actionDone;

    boolean refreshNeeded;

    /**
     * Cleared by unload().
     */
    public boolean ready;

    /**
     * Frame and selection index on several pages: the meridian picked on page 2, the frame drawn
     * on pages 3 and 4, and the system option on page 5.
     */
    public int subPage;

    /**
     * Dialog boxes from frame 0 of uiSprite: 0 is the message area, 1 cancel and 2 confirm. The
     * save screen nulls this field after a dialog closes and reloads it before opening another.
     */
    public Box[] dialogButtons;

    public final int tabStatus = 0;

    public final int tabEquip = 1;

    public final int tabItems = 2;

    public final int tabMeridian = 3;

    public final int tabMission = 4;

    public final int tabSystem = 5;

    int[] levelCodes;

    /**
     * 0 is the base view of a page and 1 the inner view: the chosen system option, the shop wheel,
     * or the quantity panel on page 1.
     */
    public byte viewState;

    /**
     * 3 while the wheel is open, and reset to 0 by load(), unload() and the exits.
     */
    private int shopMode;

    /**
     * 2 lists the whole catalogue for buying and 1 lists owned items for selling. Prices and the
     * index mapping differ between the two.
     */
    private int listMode;

    private int slotLimit;

    /**
     * Offset between item ids and equipment table indices, and the first equipment id in
     * rangeTable. It equals supplyCount.
     */
    private int itemBase;

    private int rangeStart;

    /**
     * Item id ranges [start, end). Row 0 covers equipment from itemBase to itemCounts.length and
     * row 1 covers supplies from 0 to itemBase. buildVisibleList(mode) picks a row by mode.
     */
    public int[][] rangeTable;

    /**
     * Tab of page 0: 0 status, 1 equipment grid, 2 supply grid.
     */
    public int tabIndex;

    /**
     * Zero-based page of the current grid or list. Arrow handlers clamp it at 0 and only advance
     * it while more entries remain.
     */
    public int pageNumber;

    /**
     * Cells per page of the page 1 list, laid out in rows of columns, so mainButtons 6 to 26 are
     * its cells.
     */
    public int itemsPerPage;

    public int gridCapacity;

    /**
     * Position of the selected cell on the current page, or -1 for none. Many draw and input paths
     * read it only after checking for -1.
     */
    public int selectedSlot;

    /**
     * Cells per page of the page 0 grids, matching equipButtons 10 to 24 in rows of columns - 2 =
     * 5.
     */
    public int gridPerPage;

    /**
     * Page 0 stage: 0 browsing, 1 the action menu or use dialog, 2 the detail panel.
     */
    public int subState;

    /**
     * Highlighted action in the equipment action menu. The first tap on an action only moves this
     * highlight.
     */
    public int selectedAction;

    /**
     * Gate for the achievement arrows, left true by the constructor.
     */
    boolean canNavigate;

    String[] attributeNames;

    String[] statNames;

    /**
     * Pixel offset for scrolling descriptions. Each draw adds 1, and the panel resets it to a
     * negative value once the text has passed, so the text comes back in from below.
     */
    private int textScroll;

    private String[] equipMenuLabels;

    /**
     * Mission entry shown by drawInfoPanel, set from outside through setMissionIndex.
     */
    private int missionIndex;

    /**
     * Cells per row on the page 1 list. The page 0 grids use columns - 2.
     */
    private byte columns;

    /**
     * Item ids below this are supplies and ids from it upward are equipment.
     */
    private byte supplyCount;

    private byte totalItems;

    /**
     * Row offset of the page 1 list, recomputed by updateScrollRow after a purchase or sale.
     */
    private byte scrollRow;

    /**
     * Rows the list keeps above the selected one before scrolling. The draw loop also adds one
     * extra row.
     */
    private int visibleRows;

    /**
     * Catalogue size in rows of columns, set by buildCatalogue.
     */
    private int pageCount;

    /**
     * Quantity on the panel for both buying and selling, kept between 1 and maxBuyAmount and reset
     * to 1 after each confirm or cancel.
     */
    private int buyAmount;

    private int maxBuyAmount;

    private int[] palette;

    /**
     * Shop sub-step. Only 0 has drawing and input here.
     */
    private int shopStep;

    /**
     * Labels for reward kinds 0 to 2, indexed by the kind the wheel draws.
     */
    private String[] moneyLabels;

    /**
     * Reward rows by kind. Row 0 is {-1, gold}, where -1 in column 0 marks gold; row 1 is {supply
     * id, amount}; row 2 is {equipment item id, amount}. rollRewards rewrites everything except
     * row 2's amount, which stays 1.
     */
    int[][] rewardTable;

    /**
     * Wheel state: 0 idle, 1 speeding up, 2 spinning steady, 3 slowing, 4 stopped, 6 pay prompt, 7
     * purchase prompt. render picks the button frame and dialog from it.
     */
    public int rollStep;

    public final int goldThreshold;

    /**
     * Wheel speed. Each update adds it to rollPhase while the wheel moves.
     */
    int rollCounter;

    /**
     * Reward kinds the wheel has drawn, waiting for applyRewards to move them into rewardIndices
     * and clear the queue.
     */
    private Vector rewardQueue;

    /**
     * Guard around applyRewards on a wheel stop. applyRewards sets it back to false before
     * returning.
     */
    private boolean rewardsApplied;

    /**
     * Map file stems. isSpecialMap appends ".map" and compares the result with the current map
     * name, and saving is refused on a match.
     */
    private final String[] mapNames;

    /**
     * One reward text for each claim branch in claimSupplyReward: tiers 4, 6 and 8, and the
     * default.
     */
    String[] supplyMessages;

    public MainGame controller;

    /**
     * Sets defaults and fills the static tables only while they are null, so the first instance
     * reads all four assets and later instances reuse them. If a reader throws after allocating
     * its array, the array stays non-null with empty entries and is not read again.
     */
    public MenuScene(MainGame controller) {
        this.levelCodes = new int[] { 2, 3, 4, 5, 6, 7 };
        this.viewState = 0;
        this.shopMode = 0;
        this.listMode = 2;
        this.slotLimit = 8;
        this.itemBase = 6;
        this.rangeStart = 0;
        // itemCounts must be non-null here, since row 0 ends at its length.
        this.rangeTable = new int[][] { { this.itemBase, itemCounts.length },
                { this.rangeStart, this.itemBase } };
        this.tabIndex = 0;
        this.pageNumber = 0;
        this.itemsPerPage = 21;
        this.gridCapacity = 15;
        this.selectedSlot = -1;
        this.gridPerPage = 15;
        this.subState = 0;
        this.selectedAction = 0;
        this.canNavigate = true;
        // Labels of the status tab. The three attribute names pair with attributeValues and the
        // four stat names with statValues.
        this.attributeNames = new String[] { "\u751f\u547d\u503c", "\u6c14\u529b\u503c", "\u6012\u6c14\u503c" };
        this.statNames = new String[] { "\u7b49\u7ea7", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u66b4\u51fb\u7387" };
        this.textScroll = 0;
        this.equipMenuLabels = new String[] { "\u88c5\u5907 ", "\u4fee\u7406", "\u7b80\u4ecb" };
        this.missionIndex = 0;
        this.columns = 7;
        this.supplyCount = 6;
        // Catalogue size: 6 supplies plus the 38 positions held in equipIndices.
        this.totalItems = 44;
        this.scrollRow = 0;
        this.visibleRows = 3;
        this.pageCount = 0;
        this.buyAmount = 1;
        this.maxBuyAmount = 99;
        this.palette = new int[] { 16777215, 393024, 215046, 450553, 2702312,
                16711896, 8061585, 5837587, 16777215 };
        this.shopStep = 0;
        this.moneyLabels = new String[] { "\u91d1\u5e01 ", "\u836f\u54c1", "\u88c5\u5907" };
        // Starting reward rows. rollRewards fills in gold, the supply and the equipment before any
        // reward can be applied.
        this.rewardTable = new int[][] { { -1, 0 }, { 0, 0 }, { 0, 1 } };
        this.rollStep = 0;
        this.goldThreshold = 50000;
        this.rollCounter = 0;
        this.rewardQueue = new Vector();
        this.rewardsApplied = false;
        this.mapNames = new String[] { "bingyingzhandou3", "bingyingzhandou4",
                "bingyingzhandou7", "chengneizhandou13", "chengneizhandou14",
                "chengneizhandou18", "chengneizhandou4", "chengneizhandou9",
                "chengqiangzhandou2", "chengqiangzhandou5",
                "chengqiangzhandou6", "kaichangditu", "shanlingzhandou3",
                "xuanyazhandou" };

        this.supplyMessages = new String[] {
                "\u91d1\u5e01\u4e24\u4e07\uff0c\u884c\u519b\u4e39\u3001\u6e05\u795e\u6db2\u5404\u4e94\u74f6\u3002",
                "\u91d1\u5e01\u4e94\u4e07\uff0c\u5f53\u524d\u7b49\u7ea7\u6b66\u5668\u3001\u94e0\u7532\u5404\u4e00\u4ef6\u3002",
                "\u91d1\u5e01\u516b\u4e07\uff0c\u8d8a\u7ea7\u88c5\u5907\u4e00\u5957\u3002",
                "\u91d1\u5e01\u5341\u4e07\uff0c\u8d8a\u7ea7\u88c5\u5907\u4e00\u5957\uff0c\u9020\u5316\u4e39\u3001\u9f99\u6d8e\u6db2\u5404\u4e94\u74f6\u3002" };
        this.controller = controller;
        // Supplies load first because buildCatalogue reads supplies.length when it sizes the
        // catalogue.
        if (supplies == null) {
            loadSupplyData();
        }
        if (equipments == null) {
            loadEquipmentData();
        }
        if (missions == null) {
            loadMissionData();
        }
        if (meridians == null) {
            loadMeridianData();
        }
    }

    /**
     * Adds the equipment's attack, defense and crit bonuses to the player and then refreshes
     * derived stats and equipment. index is an equipments index, that is an item id minus
     * itemBase.
     */
    public static void applyEquipment(int index) {

        Game.playerStats.attack += equipments[index].attackBonus;
        Game.playerStats.defense += equipments[index].defenseBonus;
        Game.playerStats.critRate += equipments[index].critBonus;
        Game.playerStats.updateStats();
        Game.playerStats.updateEquipment();
    }

    /**
     * Resets the clip to the full design area before painting, so a clip left by a scrolling text
     * box cannot cut the icon. frame is the item id, used directly as the icon frame.
     */
    private static void drawItemSlot(Graphics g, int x, int y,
            int frame, Animation sprite) {
        g.setClip(0, 0, Game.designWidth, Game.designHeight);
        sprite.getFrame(frame).paint(g, x, y);
    }

    /**
     * Subtracts the bonuses without refreshing stats. The equip path calls applyEquipment right
     * after, and that refresh covers both changes.
     */
    public static void removeEquipment(int index) {

        Game.playerStats.attack -= equipments[index].attackBonus;
        Game.playerStats.defense -= equipments[index].defenseBonus;
        Game.playerStats.critRate -= equipments[index].critBonus;
    }

    /**
     * Draws the chosen mission's heading and its wrapped body, scrolling the body up one pixel per
     * frame inside mainButtons[6]. Each missionIndex must be a valid index into missions.
     */
    private void drawInfoPanel(Graphics g) {

        this.pageSprite.getFrame(this.subPage).paint(g, Game.centerX,
                Game.centerY);

        g.drawString(missions[this.missionIndex].heading,
                mainButtons[5].x + Game.centerX,
                mainButtons[5].y + Game.centerY, 0);

        g.setClip(mainButtons[6].x + Game.centerX,
                mainButtons[6].y + Game.centerY, mainButtons[6].width,
                mainButtons[6].height);

        String[] lines = GameUtil.wrapText(GameSettings.smallFont,
                missions[this.missionIndex].body, mainButtons[6].width);

        // The minus binds before the shift, so this centres by the first line: a 200 wide box with
        // a 150 wide first line gives (200 - 150) >> 1 = 25.
        int xoffset = mainButtons[6].width
                - GameSettings.smallFont.stringWidth(lines[0]) >> 1;

        for (int i = 0; i < lines.length; i++) {

            g.drawString(lines[i], mainButtons[6].x + Game.centerX
                    + xoffset, mainButtons[6].y + Game.centerY
                    + GameSettings.lineHeight * i - this.textScroll, 0);
        }

        g.setClip(0, 0, Game.designWidth, Game.designHeight);

        this.textScroll++;

        // With 4 lines of height 20 the reset comes at 80. Moving to -height starts the text just
        // below the box, so it scrolls in again.
        if (this.textScroll >= lines.length * GameSettings.lineHeight) {
            this.textScroll = -mainButtons[6].height;
        }
    }

    /**
     * Draws three achievement rows starting at missionRow: names at mainButtons 6 to 8, and a mark
     * from frame 2 at mainButtons 9 to 11 where the row's counter is set. missionRow + 2 must stay
     * below currentNames.length.
     */
    private void drawStatusPanel(Graphics g) {

        this.pageSprite.getFrame(this.subPage).paint(g, Game.centerX,
                Game.centerY);

        for (int i = 0; i < 3; i++) {
            g.drawString(this.unlockState.currentNames[this.missionRow + i][0],
                    mainButtons[i + 6].x + Game.centerX,
                    mainButtons[i + 6].y + Game.centerY, 0);

            if (this.unlockState.currentCounters[this.missionRow + i] != 0) {
                // All three branches paint the same frame at the same offset from their own box,
                // so only the box index differs between rows.
                if (i == 0) {
                    this.pageSprite.getFrame(2).paint(g,
                            Game.centerX + mainButtons[i + 9].x + 45,
                            Game.centerY + mainButtons[i + 9].y + 25);
                } else if (i == 1) {
                    this.pageSprite.getFrame(2).paint(g,
                            Game.centerX + mainButtons[i + 9].x + 45,
                            Game.centerY + mainButtons[i + 9].y + 25);
                } else if (i == 2) {
                    this.pageSprite.getFrame(2).paint(g,
                            Game.centerX + mainButtons[i + 9].x + 45,
                            Game.centerY + mainButtons[i + 9].y + 25);
                }
            }

        }

    }

    /**
     * Keeps only owned ids (count above 0) from one rangeTable row, in ascending order. Mode 0
     * gives equipment and mode 1 supplies. For example, itemCounts[7] = 2 and itemCounts[12] = 1
     * with nothing else owned give {7, 12}. An empty result is an array of length 0, not null.
     */
    private void buildVisibleList(int mode) {

        this.visibleIndices = null;

        Vector nums = new Vector();

        for (int i = this.rangeTable[mode][0]; i < this.rangeTable[mode][1]; i++) {
            if (itemCounts[i] > 0) {
                nums.addElement(new Integer(i));
            }
        }
        this.visibleIndices = new Integer[nums.size()];

        nums.copyInto(this.visibleIndices);

    }

    /**
     * viewState 0 shows the option list frame named by subPage. viewState 1 draws the panel of the
     * chosen option.
     */
    private void drawSystemPage(Graphics g) {
        if (this.viewState == 0) {
            this.pageSprite.getFrame(this.subPage).paint(g, Game.centerX,
                    Game.centerY);
        } else if (this.viewState == 1) {
            switch (this.subPage) {
            case 1:
                drawSaveSlots(g);
                break;
            case 2:

                // Clears the full display before the sound panel, which is drawn on its own over
                // whatever the page left.
                g.setColor(-16777216);
                g.fillRect(0, 0, Game.displayWidth,
                        Game.displayHeight);

                // The frame follows musicEnabled, which the first two sound buttons set and clear
                // together with the music calls.
                if (Game.musicEnabled) {

                    this.soundSprite.getFrame(0).paint(g, Game.centerX,
                            Game.centerY);
                    break;
                }
                this.soundSprite.getFrame(1).paint(g, Game.centerX,
                        Game.centerY);

                break;
            case 3:
                this.helpSprite.getFrame(0).paint(g, Game.centerX,
                        Game.centerY);
                g.setFont(GameSettings.smallFont);
                g.setColor(16777215);
                BoxRenderer.drawText(g, "\u5e2e\u52a9", this.helpButtons[0].x
                        + Game.centerX, this.helpButtons[0].y
                        + Game.centerY, 14, 14, 10, 0, 0,
                        this.helpButtons[1].width);
                g.setClip(this.helpButtons[1].x + Game.centerX,
                        this.helpButtons[1].y + Game.centerY,
                        this.helpButtons[1].width, this.helpButtons[1].height);
                // From -280 the text reaches 202 after 241 frames and then wraps, so a full pass
                // takes about 240 frames.
                this.helpScroll += 2;
                if (this.helpScroll > 200) {
                    this.helpScroll = -280;
                }
                for (int i = 0; i < this.helpLines.length; i++) {
                    g.drawString(this.helpLines[i],
                            this.helpButtons[1].x + Game.centerX,
                            this.helpButtons[1].y + Game.centerY + i
                                    * GameSettings.lineHeight - this.helpScroll, 0);
                }
                g.setClip(0, 0, Game.designWidth, Game.designHeight);
                break;
            case 4:
                this.uiSprite.getFrame(0).paint(g, Game.centerX,
                        Game.centerY);

                // The prompt is centred a quarter of the box width in from its left edge and half
                // its height down.
                Font font = GameSettings.smallFont;

                String[] lines = GameUtil.wrapText(font, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355",
                        dialogButtons[0].width);
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], dialogButtons[0].x
                            + Game.centerX + dialogButtons[0].width / 4,
                            dialogButtons[0].y + Game.centerY + i
                                    * GameSettings.lineHeight
                                    + dialogButtons[0].height / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws the page 1 list for the current listMode, then the highlight and description of the
     * selected cell, then the quantity panel while itemSelected is set, and finally the balance.
     * Cells step by width + width / 3 + 2 across and by 1.5 times the height down, so a 30 wide
     * cell steps 42 pixels.
     */
    private void drawItemList(Graphics g) {
        if (this.listMode == 2) {

            this.pageSprite.getFrame(0).paint(g, Game.centerX,
                    Game.centerY);

            // In the catalogue, position i on page p is item id p * 21 + i. The loop stops at the
            // first of three limits: the visible rows, the page size, and totalItems. Page 0 draws
            // ids 0 to 20, page 1 draws 21 to 41, and page 2 stops after ids 42 and 43.
            for (int i = this.scrollRow * this.columns; i < ((this.scrollRow
                    * this.columns + (this.visibleRows + 1) * this.columns > this.totalItems) ? this.totalItems
                    : (this.scrollRow * this.columns + (this.visibleRows + 1)
                            * this.columns))
                    && i < this.itemsPerPage
                    && this.pageNumber * this.itemsPerPage + i < this.totalItems; i++) {
                drawItemSlot(
                        g,
                        mainButtons[6].x
                                + i
                                % this.columns
                                * (mainButtons[6].width + mainButtons[6].width
                                        / 3 + 2)
                                + Game.centerX
                                + (mainButtons[6].width / 2),
                        mainButtons[6].y
                                + i
                                / this.columns
                                * (mainButtons[6].height + (mainButtons[6].height / 2))
                                + Game.centerY
                                - this.scrollRow
                                * mainButtons[6].height
                                + (mainButtons[6].height / 2),
                        this.pageNumber * this.itemsPerPage + i,
                        this.controller.mapState.iconSprite);

            }

        } else if (this.listMode == 1) {

            // The owned list draws visibleIndices entries rather than raw ids. It writes each
            // item's count on its cell.
            this.pageSprite.getFrame(1).paint(g, Game.centerX,
                    Game.centerY);
            if (this.visibleIndices != null) {
                for (int i = 0; (i < this.visibleIndices.length)
                        && (i < this.itemsPerPage)
                        && (this.pageNumber * this.itemsPerPage + i < this.visibleIndices.length); i++) {
                    drawItemSlot(
                            g,
                            mainButtons[6].x
                                    + i
                                    % this.columns
                                    * (mainButtons[6].width + mainButtons[6].width
                                            / 3 + 2)
                                    + Game.centerX
                                    + (mainButtons[6].width / 2),
                            mainButtons[6].y
                                    + i
                                    / this.columns
                                    * (mainButtons[6].height + (mainButtons[6].height / 2))
                                    + Game.centerY
                                    - this.scrollRow
                                    * mainButtons[6].height
                                    + (mainButtons[6].height / 2),
                            this.visibleIndices[this.pageNumber
                                    * this.itemsPerPage + i].intValue(),
                            this.controller.mapState.iconSprite);
                    g.setColor(16777215);
                    g.drawString(
                            ""
                                    + itemCounts[this.visibleIndices[this.pageNumber
                                            * this.itemsPerPage + i].intValue()],
                            mainButtons[i + 6].x + Game.centerX
                                    + mainButtons[i + 6].width / 2 - 10,
                            mainButtons[i + 6].y + Game.centerY
                                    + mainButtons[i + 6].height / 2, 0);
                }
            }
        }
        // The highlight uses the cell's box at selectedSlot + 6. The name goes to mainButtons[32]
        // and the scrolling description to mainButtons[33].
        if (this.selectedSlot != -1) {
            if (this.listMode == 2) {

                this.pageSprite.getFrame(2).paint(
                        g,
                        mainButtons[(this.selectedSlot + 6)].x
                                + Game.centerX
                                + mainButtons[(this.selectedSlot + 6)].width
                                / 2,
                        mainButtons[(this.selectedSlot + 6)].y
                                + Game.centerY
                                + mainButtons[(this.selectedSlot + 6)].height
                                / 2);

                // Catalogue positions below supplyCount are supplies. Later positions use
                // equipments[position - supplyCount], so position 10 shows equipments[4].
                if (this.pageNumber * this.itemsPerPage + this.selectedSlot < this.supplyCount) {

                    g.setColor(16711680);
                    System.out
                            .println("cccccccccccccccccccccccccc"
                                    + supplies[this.pageNumber
                                            * this.itemsPerPage
                                            + this.selectedSlot].name);
                    g.drawString(
                            supplies[this.pageNumber * this.itemsPerPage
                                    + this.selectedSlot].name,
                            mainButtons[32].x + Game.centerX,
                            mainButtons[32].y + Game.centerY, 0);

                    g.setColor(16777215);
                    String[] lines = GameUtil.wrapText(GameSettings.smallFont,
                            supplies[(this.pageNumber * this.itemsPerPage + this.selectedSlot)].description,
                            mainButtons[33].width);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(
                                lines[i],
                                mainButtons[33].x + Game.centerX,
                                mainButtons[33].y - 20 + Game.centerY + i
                                        * GameSettings.lineHeight - this.textScroll,
                                0);
                    }

                    g.setClip(0, 0, Game.designWidth,
                            Game.designHeight);
                    this.textScroll++;

                    if (this.textScroll >= lines.length * GameSettings.lineHeight) {
                        // Resetting to 25 minus the box height starts the text just under the
                        // visible area, allowing for the 20 pixel lift in the draw call.
                        this.textScroll = -mainButtons[33].height + 25;
                    }

                } else {

                    g.setColor(16711680);
                    g.drawString(
                            equipments[this.pageNumber * this.itemsPerPage
                                    + this.selectedSlot - this.supplyCount].name,
                            mainButtons[32].x + Game.centerX,
                            mainButtons[32].y + Game.centerY, 0);

                    g.setColor(16777215);
                    String[] lines = GameUtil.wrapText(
                            GameSettings.smallFont,
                            equipments[(this.pageNumber * this.itemsPerPage
                                    + this.selectedSlot - this.supplyCount)].description,
                            mainButtons[33].width);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(
                                lines[i],
                                mainButtons[33].x + Game.centerX,
                                mainButtons[33].y - 20 + Game.centerY + i
                                        * GameSettings.lineHeight - this.textScroll,
                                0);
                    }
                    g.setClip(0, 0, Game.designWidth,
                            Game.designHeight);

                    this.textScroll++;

                    if (this.textScroll >= lines.length * GameSettings.lineHeight) {
                        this.textScroll = -mainButtons[33].height + 25;
                    }

                }

            } else if (this.listMode == 1) {

                this.pageSprite.getFrame(2).paint(
                        g,
                        mainButtons[(this.selectedSlot + 6)].x
                                + Game.centerX
                                + mainButtons[(this.selectedSlot + 6)].width
                                / 2,
                        mainButtons[(this.selectedSlot + 6)].y
                                + Game.centerY
                                + mainButtons[(this.selectedSlot + 6)].height
                                / 2);

                // Here the id comes through visibleIndices, so the supply test is made on the id
                // and not on the position.
                if (this.visibleIndices[this.pageNumber * this.itemsPerPage
                        + this.selectedSlot].intValue() < this.supplyCount) {

                    g.setColor(16711680);
                    g.drawString(
                            supplies[this.visibleIndices[(this.pageNumber
                                    * this.itemsPerPage + this.selectedSlot)].intValue()].name,
                            mainButtons[32].x + Game.centerX,
                            mainButtons[32].y + Game.centerY, 0);

                    g.setColor(16777215);
                    String[] lines = GameUtil.wrapText(
                            GameSettings.smallFont,
                            supplies[this.visibleIndices[(this.pageNumber
                                    * this.itemsPerPage + this.selectedSlot)].intValue()].description,
                            mainButtons[33].width);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(
                                lines[i],
                                mainButtons[33].x + Game.centerX,
                                mainButtons[33].y - 20 + Game.centerY + i
                                        * GameSettings.lineHeight - this.textScroll,
                                0);
                    }
                    g.setClip(0, 0, Game.designWidth,
                            Game.designHeight);
                    this.textScroll++;

                    if (this.textScroll >= lines.length * GameSettings.lineHeight) {
                        this.textScroll = -mainButtons[33].height + 25;
                    }

                } else {

                    g.setColor(16711680);
                    g.drawString(
                            equipments[this.visibleIndices[(this.pageNumber
                                    * this.itemsPerPage + this.selectedSlot)].intValue()
                                    - this.supplyCount].name,
                            mainButtons[32].x + Game.centerX,
                            mainButtons[32].y + Game.centerY, 0);

                    g.setColor(16777215);
                    String[] lines = GameUtil.wrapText(
                            GameSettings.smallFont,
                            equipments[this.visibleIndices[(this.pageNumber
                                    * this.itemsPerPage + this.selectedSlot)].intValue()
                                    - this.supplyCount].description,
                            mainButtons[33].width);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(
                                lines[i],
                                mainButtons[33].x + Game.centerX,
                                mainButtons[33].y - 20 + Game.centerY + i
                                        * GameSettings.lineHeight - this.textScroll,
                                0);
                    }
                    g.setClip(0, 0, Game.designWidth,
                            Game.designHeight);
                    this.textScroll++;

                    if (this.textScroll >= lines.length * GameSettings.lineHeight) {
                        this.textScroll = -mainButtons[33].height + 25;
                    }
                }
            }
        }

        if (this.itemSelected) {
            switch (this.listMode) {
            case 1:

                this.uiSprite.getFrame(7).paint(g, Game.centerX,
                        Game.centerY);

                // The amount is drawn at the x of box 0 and the y of box 2.
                BoxRenderer.drawText(g, "" + this.buyAmount, this.confirmButtons[0].x
                        + Game.centerX, this.confirmButtons[2].y
                        + Game.centerY, 9, 13, 12, 2, 0,
                        this.confirmButtons[2].width);

                // When selling from the owned list, supplies use price and equipment uses
                // sellPrice. Either value goes into sellPrice for the confirm tap.
                if (this.visibleIndices[this.pageNumber * this.itemsPerPage
                        + this.selectedSlot].intValue() < this.supplyCount) {

                    this.sellPrice = supplies[this.visibleIndices[(this.pageNumber
                            * this.itemsPerPage + this.selectedSlot)].intValue()].price;
                    BoxRenderer.drawText(g, "" + this.sellPrice,
                            this.confirmButtons[3].x + Game.centerX,
                            this.confirmButtons[3].y + Game.centerY, 9, 13,
                            12, 2, 0, this.confirmButtons[3].width);
                    break;
                }

                this.sellPrice = equipments[this.visibleIndices[this.pageNumber
                        * this.itemsPerPage + this.selectedSlot].intValue()
                        - this.supplyCount].sellPrice;
                BoxRenderer.drawText(g, "" + this.sellPrice,
                        this.confirmButtons[3].x + Game.centerX,
                        this.confirmButtons[3].y + Game.centerY, 9, 13,
                        12, 2, 0, this.confirmButtons[3].width);
                break;

            case 2:

                this.uiSprite.getFrame(7).paint(g, Game.centerX,
                        Game.centerY);

                BoxRenderer.drawText(g, "" + this.buyAmount, this.confirmButtons[0].x
                        + Game.centerX, this.confirmButtons[2].y
                        + Game.centerY, 9, 13, 12, 2, 0,
                        this.confirmButtons[2].width);

                // When buying from the catalogue, equipment prices come through equipIndices.
                // Position 10 gives equipIndices[4] = 10 and then equipments[4].buyPrice.
                if (this.pageNumber * this.itemsPerPage + this.selectedSlot < this.supplyCount) {

                    this.sellPrice = supplies[(this.pageNumber
                            * this.itemsPerPage + this.selectedSlot)].price;

                    BoxRenderer.drawText(g, "" + this.sellPrice,
                            this.confirmButtons[3].x + Game.centerX,
                            this.confirmButtons[3].y + Game.centerY, 9, 13,
                            12, 2, 0, this.confirmButtons[3].width);
                    break;
                }

                this.sellPrice = equipments[this.equipIndices[this.pageNumber
                        * this.itemsPerPage + this.selectedSlot
                        - this.supplyCount].intValue()
                        - this.supplyCount].buyPrice;
                BoxRenderer.drawText(g, "" + this.sellPrice,
                        this.confirmButtons[3].x + Game.centerX,
                        this.confirmButtons[3].y + Game.centerY, 9, 13,
                        12, 2, 0, this.confirmButtons[3].width);
                break;

            default:
                break;
            }
        }

        // Game.actionIndex is shown as the balance, the same value that purchases, sales and
        // rewards change.
        BoxRenderer.drawText(g, "" + Game.actionIndex,
                this.mainButtons[27].x + Game.centerX,
                this.mainButtons[27].y + Game.centerY, 9, 13, 12, 2, 0,
                this.mainButtons[27].width);
    }

    /**
     * Draws owned equipment in five columns from visibleIndices, then the selected item's name and
     * description, then the action menu or the detail panel. It relies on handleEquipInput having
     * rebuilt visibleIndices for this tab.
     */
    private void drawEquipGrid(Graphics g) {
        int i = 0;
        if (this.visibleIndices != null) {
            // Cell j on page p shows visibleIndices[p * 15 + j]. The last condition stops at the
            // end of the list, so 20 owned items give 15 cells on page 0 and 5 on page 1.
            for (int j = 0; (j < this.visibleIndices.length)
                    && (j < this.gridPerPage)
                    && (this.pageNumber * this.gridPerPage + j <= this.visibleIndices.length - 1); j++) {
                drawItemSlot(
                        g,
                        this.equipButtons[10].x
                                + j
                                % (this.columns - 2)
                                * (this.equipButtons[10].width + this.equipButtons[10].width
                                        / 3 + 2) + Game.centerX
                                + this.equipButtons[10].width / 2,
                        this.equipButtons[10].y
                                + j
                                / (this.columns - 2)
                                * (this.equipButtons[10].height + this.equipButtons[10].height / 2)
                                + Game.centerY
                                - this.scrollRow
                                * this.equipButtons[10].height
                                + this.equipButtons[10].height / 2,
                        this.visibleIndices[this.pageNumber * this.gridPerPage
                                + j].intValue(), this.controller.mapState.iconSprite);
                g.setColor(16711680);
            }

        }

        if (this.selectedSlot != -1) {

            this.pageSprite
                    .getFrame(2)
                    .paint(g,
                            this.equipButtons[(this.selectedSlot + 10)].x
                                    + Game.centerX
                                    + this.equipButtons[(this.selectedSlot + 10)].width
                                    / 2,
                            this.equipButtons[(this.selectedSlot + 10)].y
                                    + Game.centerY
                                    + this.equipButtons[(this.selectedSlot + 10)].height
                                    / 2);

            g.setColor(16711680);
            g.drawString(
                    equipments[this.visibleIndices[(this.pageNumber
                            * this.gridPerPage + this.selectedSlot)].intValue()
                            - this.supplyCount].name,
                    this.equipButtons[29].x + Game.centerX,
                    this.equipButtons[29].y + Game.centerY, 0);

            g.setColor(16777215);

            String[] lines = GameUtil.wrapText(
                    GameSettings.smallFont,
                    equipments[this.visibleIndices[(this.pageNumber
                            * this.gridPerPage + this.selectedSlot)].intValue()
                            - this.supplyCount].description,
                    this.equipButtons[30].width);

            // The description is clipped to box 30 while it scrolls.
            g.setClip(this.equipButtons[30].x + Game.centerX,
                    this.equipButtons[30].y + Game.centerY,
                    this.equipButtons[30].width, this.equipButtons[30].height);
            for (int j = 0; j < lines.length; j++) {
                g.drawString(lines[j], this.equipButtons[30].x
                        + Game.centerX, this.equipButtons[30].y
                        + Game.centerY + j * GameSettings.lineHeight
                        - this.textScroll, 0);
            }
            g.setClip(0, 0, Game.designWidth, Game.designHeight);

            this.textScroll++;

            // This panel waits lineHeight + 10 per line before wrapping: 3 lines at height 16
            // reset after 78 frames.
            if (this.textScroll >= lines.length
                    * (GameSettings.lineHeight + 10)) {
                this.textScroll = -this.equipButtons[30].height;
            }

        }

        // subState 1 shows the three action labels over frame selectedAction + 1, which highlights the
        // current action.
        if (this.subState == 1) {

            this.actionSprite.getFrame(this.selectedAction + 1).paint(g,
                    Game.centerX, Game.centerY);

            for (; i < this.equipMenuLabels.length; i++) {
                g.drawString(
                        this.equipMenuLabels[i],
                        Game.centerX + this.actionButtons[i].x
                                + this.actionButtons[i].width / 2,
                        Game.centerY + this.actionButtons[i].y
                                + this.actionButtons[i].height / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
            }

        } else if ((this.subState == 2) && (this.selectedAction == 2)) {

            this.pageSprite.getFrame(4).paint(g, Game.centerX,
                    Game.centerY);

            g.drawString(
                    equipments[(this.visibleIndices[(this.pageNumber
                            * this.gridPerPage + this.selectedSlot)].intValue()
                            - this.supplyCount)].name,
                    Game.centerX + this.detailButtons[0].x
                            + this.detailButtons[0].width / 2,
                    Game.centerY + this.detailButtons[0].y
                            + this.detailButtons[0].height / 2,
                            Graphics.HCENTER | Graphics.VCENTER);

            g.drawString(
                    equipments[(this.visibleIndices[(this.pageNumber
                            * this.gridPerPage + this.selectedSlot)].intValue()
                            - this.supplyCount)].description,
                    Game.centerX + this.detailButtons[1].x
                            + this.detailButtons[1].width / 2,
                    Game.centerY + this.detailButtons[1].y
                            + this.detailButtons[1].height / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the save slot panel and each slot's name, and adds the overwrite dialog while
     * confirmOpen is set. Anchor 17 is TOP | HCENTER, so names centre on Game.centerX.
     */
    private void drawSaveSlots(Graphics g) {
        if (this.saveSprite != null) {
            this.saveSprite.getFrame(this.saveSlot + 4).paint(g,
                    Game.centerX, Game.centerY);
        }
        g.setFont(GameSettings.smallFont);
        g.setColor(16777215);
        // Both branches draw the same name, so loaded and empty slots look alike here.
        for (int i = 0; i < Game.saveSlotCount; i++) {
            if (!Game.slotLoaded[i]) {
                g.drawString(Game.slotNames[i], Game.centerX,
                        this.saveButtons[i].y + Game.centerY, 17);
            } else {
                g.drawString(Game.slotNames[i], Game.centerX,
                        this.saveButtons[i].y + Game.centerY, 17);
            }
        }
        if (this.confirmOpen) {
            drawMessage(g, "\u662f\u5426\u8986\u76d6\u5b58\u6863");
        }
    }

    /**
     * Draws owned supplies in five columns with their counts, then the selected supply's name and
     * scrolling description, and a use dialog while subState is 1.
     */
    private void drawSupplyGrid(Graphics g) {

        if (this.visibleIndices != null) {
            for (int i = 0; (i < this.visibleIndices.length)
                    && (i < this.itemsPerPage)
                    && (this.pageNumber * this.itemsPerPage + i <= this.visibleIndices.length); i++) {
                drawItemSlot(
                        g,
                        this.equipButtons[10].x
                                + i
                                % (this.columns - 2)
                                * (this.equipButtons[10].width + this.equipButtons[10].width
                                        / 3 + 2) + Game.centerX
                                + this.equipButtons[10].width / 2,
                        this.equipButtons[10].y
                                + i
                                / (this.columns - 2)
                                * (this.equipButtons[10].height + this.equipButtons[10].height / 2)
                                + Game.centerY
                                - this.scrollRow
                                * this.equipButtons[10].height
                                + this.equipButtons[10].height / 2,
                        this.visibleIndices[this.pageNumber * this.gridPerPage
                                + i].intValue(), this.controller.mapState.iconSprite);
                g.setColor(16777215);

                g.drawString(
                        ""
                                + itemCounts[this.visibleIndices[(this.pageNumber
                                        * this.gridPerPage + i)].intValue()],
                        this.equipButtons[i + 10].x + Game.centerX
                                + this.equipButtons[(i + 10)].width / 2 - 10,
                        this.equipButtons[i + 10].y + Game.centerY
                                + this.equipButtons[(i + 10)].height / 2, 0);
            }

        }

        if (this.selectedSlot != -1) {

            this.pageSprite
                    .getFrame(2)
                    .paint(g,
                            this.equipButtons[(this.selectedSlot + 10)].x
                                    + Game.centerX
                                    + this.equipButtons[(this.selectedSlot + 10)].width
                                    / 2,
                            this.equipButtons[(this.selectedSlot + 10)].y
                                    + Game.centerY
                                    + this.equipButtons[(this.selectedSlot + 10)].height
                                    / 2);

            g.setColor(16711680);

            g.drawString(supplies[(this.visibleIndices[(this.pageNumber
                    * this.itemsPerPage + this.selectedSlot)].intValue())].name,
                    this.equipButtons[29].x + Game.centerX,
                    this.equipButtons[29].y + Game.centerY, 0);

            g.setColor(16777215);

            String[] lines = GameUtil.wrapText(GameSettings.smallFont,
                    supplies[(this.visibleIndices[(this.pageNumber
                            * this.itemsPerPage + this.selectedSlot)].intValue())].description,
                    this.equipButtons[30].width);

            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], this.equipButtons[30].x
                        + Game.centerX, this.equipButtons[30].y
                        + Game.centerY + i * GameSettings.lineHeight
                        - this.textScroll, 0);

            }

            g.setClip(0, 0, Game.designWidth, Game.designHeight);
            this.textScroll++;

            if (this.textScroll >= lines.length * GameSettings.lineHeight) {
                this.textScroll = -this.equipButtons[30].height;
            }
        }

        // The dialog names visibleIndices[selectedSlot], the position without the page offset.
        if (this.subState == 1) {
            drawMessage(g,
                    "\u662f\u5426\u4f7f\u7528" + supplies[this.visibleIndices[this.selectedSlot].intValue()].name);
        }

    }

    /**
     * Handles page 0 in three stages. While browsing, it handles page switches, exit, tabs and
     * grid taps. In the action menu it handles equip, repair and describe. The describe panel and
     * the supply dialog take their own back or confirm taps. Grid cells follow
     * select-then-confirm: the first tap on a cell selects it and a second tap on the same cell
     * opens the action stage.
     */
    private void handleEquipInput() {
        int i = 0;
        if (this.subState == 0) {

            // The loop covers buttons 1 to 4, which lead to pages 2, 4, 3 and 1 in that order.
            for (int j = 1; j < 5; j++) {
                if (MainGame.pointInCellCheck(mainButtons[j],
                        Game.cursorPoint, true)) {
                    this.menuLoaded = false;
                    this.attributeValues = null;
                    switch (j) {
                    case 0:
                        this.menuPage = 0;
                        break;

                    case 1:
                        this.menuPage = 2;
                        break;

                    case 2:
                        this.menuPage = 4;
                        break;

                    case 3:
                        this.menuPage = 3;
                        break;

                    case 4:
                        this.menuPage = 1;
                        break;

                    default:
                        break;
                    }

                    this.tabIndex = 0;

                }

            }
            // The exit releases the page sprite and marks the menu unloaded, so reopening loads
            // the page sprite again.
            if (MainGame.pointInCellCheck(mainButtons[5],
                    Game.cursorPoint, true)) {

                this.menuLoaded = false;
                this.attributeValues = null;

                if (this.pageSprite != null) {
                    this.pageSprite.release();
                    this.pageSprite = null;
                }

                this.tabIndex = 0;

                this.controller.setGameState(this.controller.mapState, -1,
                        true, false, true);

            } else if (MainGame.pointInCellCheck(mainButtons[24],
                    Game.cursorPoint, true)) {

                this.tabIndex = 0;
                this.selectedSlot = -1;
            } else if (MainGame.pointInCellCheck(mainButtons[25],
                    Game.cursorPoint, true)) {

                this.tabIndex = 1;
                this.selectedSlot = -1;
            } else if (MainGame.pointInCellCheck(mainButtons[28],
                    Game.cursorPoint, true)) {
                this.tabIndex = 2;
                this.selectedSlot = -1;
                this.pageNumber = 0;
            }
            // Each tab rebuilds its list on every update, so counts changed by an equip or by use
            // show on the next frame.
            switch (this.tabIndex) {
            case 1:

                buildVisibleList(0);
                if (MainGame.pointInCellCheck(this.equipButtons[31],
                        Game.cursorPoint, true)) {

                    this.pageNumber -= 1;
                    if (this.pageNumber < 0) {
                        this.pageNumber = 0;
                    }

                    // With a single page the arrow keeps the selection, and break leaves the
                    // switch, so this tap also skips the cell checks.
                    if (this.visibleIndices.length <= this.gridPerPage) {
                        break;
                    }
                    this.selectedSlot = 0;

                }

                if (MainGame.pointInCellCheck(this.equipButtons[32],
                        Game.cursorPoint, true)) {
                    // Advances only while entries remain past this page. With 20 items at 15 per
                    // page, page 0 moves to 1, and page 1 stays because 20 > 30 is false.
                    if (this.visibleIndices.length > this.gridPerPage
                            * (this.pageNumber + 1)) {
                        this.pageNumber += 1;
                    }

                    if (this.visibleIndices.length <= this.gridPerPage) {
                        break;
                    }
                    this.selectedSlot = 0;
                }

                for (int j = 10; j <= 24; j++) {
                    if (MainGame.pointInCellCheck(this.equipButtons[j],
                            Game.cursorPoint, true)) {

                        // A tap on an empty cell past the end of the list leaves the loop without
                        // changing anything.
                        if ((this.pageNumber * this.gridPerPage + j - 10) > this.visibleIndices.length - 1) {
                            break;
                        }
                        if (this.selectedSlot != j - 10) {
                            this.selectedSlot = (j - 10);
                            break;
                        }

                        this.subState = 1;
                    }
                }
                break;

            case 2:
                buildVisibleList(1);
                // Supply cells use the same select-then-confirm taps. Position p * 15 + i must not
                // exceed supplyCount.
                for (; i < this.visibleIndices.length; i++) {
                    if (MainGame.pointInCellCheck(this.equipButtons[(i + 10)],
                            Game.cursorPoint, true)) {

                        if ((this.visibleIndices == null)
                                || (this.pageNumber * this.gridPerPage + i > this.supplyCount)) {
                            break;
                        }

                        if (this.selectedSlot != i) {
                            this.selectedSlot = i;
                            break;
                        }

                        this.subState = 1;
                    }
                }
                break;

            default:
                break;
            }

        } else if ((this.subState == 1) && (this.tabIndex == 1)) {
            // A first tap on an action only highlights it, and the return stops any other handling
            // of that tap.
            for (int j = 0; j < 3; j++) {

                if (MainGame.pointInCellCheck(this.actionButtons[j],
                        Game.cursorPoint, true)) {

                    if (this.selectedAction != j) {
                        this.selectedAction = j;

                        return;
                    }

                    // selectedAction picks the action: 0 equips, 1 repairs, 2 shows the description
                    // panel.
                    switch (this.selectedAction) {
                    case 0:
                        buildVisibleList(0);

                        // The required level comes from equipments[id - itemBase]. When the level
                        // is too low, only the message path further down runs and nothing is
                        // equipped.
                        if (Game.playerStats.level >= equipments[this.visibleIndices[(this.pageNumber
                                * this.gridPerPage + this.selectedSlot)].intValue()
                                - this.itemBase].requiredLevel) {
                            // Equipment at index 40 and above keeps its own durability in
                            // Game.slotPositions[index - 40]. A value of 0 refuses the equip
                            // and shows a tip, and it leaves counts and slots as they were.
                            if (this.visibleIndices[(this.pageNumber
                                    * this.gridPerPage + this.selectedSlot)].intValue()
                                    - this.itemBase >= 40
                                    && Game.slotPositions[this.visibleIndices[(this.pageNumber
                                            * this.gridPerPage + this.selectedSlot)].intValue() - this.itemBase
                                            - 40] == 0) {
                                buildVisibleList(0);
                                this.viewState = 1;
                                this.textScroll = 0;

                                SceneHelper.addMessage("\u6b64\u6b66\u5668\u8010\u4e45\u4e3a0,\u8bf7\u4fee\u7406\u540e\u518d\u88c5\u5907.", true);
                                this.actionDone = false;
                                return;
                            }
                            // The count drops by one only when it is positive, so it never goes
                            // below zero.
                            if (itemCounts[this.visibleIndices[(this.pageNumber
                                    * this.gridPerPage + this.selectedSlot)].intValue()] > 0) {
                                itemCounts[this.visibleIndices[(this.pageNumber
                                        * this.gridPerPage + this.selectedSlot)].intValue()] -= 1;
                            }
                            // Each run of 10 equipment indices is one body slot: 0 to 9 slot 0, 10
                            // to 19 slot 1, 20 to 29 slot 2, 30 to 39 slot 3, and 40 and above map
                            // to 4, which becomes 0. For example, item id 27 gives (27 - 6) / 10 =
                            // 2 and id 46 gives 4, then 0.
                            int slot = (this.visibleIndices[(this.pageNumber
                                    * this.gridPerPage + this.selectedSlot)].intValue()
                                    - this.itemBase) / 10;

                            if (slot == 4)
                                slot = 0;

                            // swap: return old equip to bag, then equip new
                            if (equipSlots[slot] != -1) {
                                // The old item goes back to the bag as item id equipSlots[slot] +
                                // itemBase, and its bonuses are taken off before the new ones are
                                // added.
                                itemCounts[(equipSlots[slot] + this.itemBase)] += 1;
                                removeEquipment(equipSlots[slot]);
                            }
                            // Hero.changeEquipment receives the old slot value, so it has to run
                            // before equipSlots[slot] is overwritten. An empty slot passes -1.
                            Hero.changeEquipment(slot, equipSlots[slot],
                                    this.visibleIndices[(this.pageNumber
                                            * this.gridPerPage + this.selectedSlot)].intValue()
                                            - this.itemBase);
                            equipSlots[slot] = (this.visibleIndices[(this.pageNumber
                                    * this.gridPerPage + this.selectedSlot)].intValue()
                                    - this.itemBase);

                            applyEquipment(equipSlots[slot]);

                            // When the last copy is worn, the selection clears so no cell points
                            // past the shortened list.
                            if (itemCounts[this.visibleIndices[(this.pageNumber
                                    * this.gridPerPage + this.selectedSlot)].intValue()] <= 0) {
                                this.selectedSlot = -1;
                            }

                            // When the slot 0 item has durability index 40 or above and its entry
                            // holds -101, the entry becomes 300 and a message is shown.
                            if ((equipSlots[0] >= 40)
                                    && (Game.slotPositions[(equipSlots[0] - 40)] == -101)) {

                                Game.slotPositions[(equipSlots[0] - 40)] = 300;
                                SceneHelper
                                        .addMessage("\u88c5\u5907\u7279\u6b8a\u6b66\u5668\u6210\u529f,\u653b\u51fb\u529b\u5927\u5e45\u5ea6\u589e\u5f3a\u3002", true);
                            }

                            buildVisibleList(0);
                            this.viewState = 1;
                            this.textScroll = 0;
                            this.actionDone = false;
                            this.refreshNeeded = false;
                            this.pressCount = 0;
                            SceneHelper.addMessage("\u88c5\u5907\u6210\u529f", true);
                            this.subState = 0;
                            this.selectedSlot = -1;
                            this.selectedAction = 0;
                            break;
                        }
                        this.viewState = 1;
                        this.textScroll = 0;
                        this.actionDone = false;
                        this.refreshNeeded = false;
                        this.pressCount = 0;
                        SceneHelper.addMessage("\u7b49\u7ea7\u4e0d\u591f", true);
                        break;

                    case 1:
                        buildVisibleList(0);

                        // Only equipment with index 40 or above keeps durability, and only a
                        // durability of 0 can be repaired. A repair costs 20000 from the balance
                        // and restores 300. With too little balance, BattleScene.sendFee(2) is
                        // called when Game.hasSaveData is set; otherwise a message is shown.
                        if (this.visibleIndices[(this.pageNumber
                                * this.gridPerPage + this.selectedSlot)].intValue()
                                - this.itemBase >= 40) {
                            if (Game.slotPositions[this.visibleIndices[(this.pageNumber
                                    * this.gridPerPage + this.selectedSlot)].intValue() - this.itemBase
                                    - 40] == 0) {
                                if (Game.actionIndex >= 20000) {

                                    Game.actionIndex -= 20000;
                                    Game.slotPositions[this.visibleIndices[(this.pageNumber
                                            * this.gridPerPage + this.selectedSlot)].intValue()
                                            - this.itemBase - 40] = 300;
                                    buildVisibleList(0);
                                    SceneHelper.addMessage("\u4fee\u7406\u6210\u529f", true);

                                    this.actionDone = false;
                                } else if (Game.hasSaveData) {
                                    BattleScene.sendFee(2);
                                } else {

                                    SceneHelper.addMessage("\u91d1\u5e01\u4e0d\u8db3", true);
                                }
                            } else {
                                SceneHelper.addMessage("\u6b66\u5668\u8010\u4e45\u4e0d\u4e3a0", true);
                            }
                        } else {
                            SceneHelper.addMessage("\u666e\u901a\u88c5\u5907\u65e0\u6cd5\u4fee\u7406", true);
                        }
                        break;

                    // The describe action only switches to subState 2, and drawEquipGrid then
                    // shows the detail panel.
                    case 2:
                        buildVisibleList(0);
                        this.subState = 2;
                        break;

                    default:
                        break;
                    }

                }
            }

            // Back closes the action menu and clears both the selection and the highlight.
            if (MainGame.pointInCellCheck(this.equipButtons[5],
                    Game.cursorPoint, true)) {
                this.subState = 0;
                this.selectedSlot = -1;
                this.selectedAction = 0;
            }

        } else if ((this.subState == 2) && (this.tabIndex == 1)) {

            if (MainGame.pointInCellCheck(this.equipButtons[5],
                    Game.cursorPoint, true)) {
                this.subState = 1;
                this.selectedAction = 0;
            }

        } else if ((this.subState == 1) && (this.tabIndex == 2)) {

            if (MainGame.pointInCellCheck(this.equipButtons[5],
                    Game.cursorPoint, true)) {
                this.subState = 0;
                this.selectedSlot = -1;
                this.selectedAction = 0;
            } else if (MainGame.hitTestRect(Game.touchZones[0],
                    Game.cursorPoint)) {
                // Confirming the supply dialog stores the id as a potion slot: ids 0 to 2 go to
                // hpPotionSlot and 3 to 5 to mpPotionSlot. Other ids leave the dialog open.
                int itemIndex = this.visibleIndices[this.selectedSlot].intValue();
                System.out.println("tempid === " + itemIndex);
                if (itemIndex < 3) {
                    this.controller.mapState.hpPotionSlot = itemIndex;
                    this.actionDone = false;
                    this.selectedSlot = 0;
                    this.textScroll = 0;
                    this.subState = 0;
                    SceneHelper.addMessage("\u81ea\u52a8\u5403\u8840\u8bbe\u7f6e\u6210\u529f", true);
                } else if (itemIndex < 6) {
                    this.controller.mapState.mpPotionSlot = itemIndex;
                    this.actionDone = false;
                    this.selectedSlot = 0;
                    this.textScroll = 0;

                    SceneHelper.addMessage("\u81ea\u52a8\u5403\u84dd\u8bbe\u7f6e\u6210\u529f", true);
                    this.subState = 0;
                }
            }
        }
    }

    /**
     * Handles page 1 taps: page switches, the catalogue and owned tabs, page arrows, and
     * select-then-confirm on cells. A second tap on a selected cell opens the quantity panel that
     * update() handles. Exit releases the page sprite and returns to the map.
     */
    private void handleItemInput() {
        int i;
        for (i = 0; i < 5; i++) {
            if (MainGame.pointInCellCheck(this.mainButtons[i],
                    Game.cursorPoint, true)) {
                this.menuLoaded = false;
                this.attributeValues = null;
                switch (i) {
                case 0:
                    this.menuPage = 0;
                    break;

                case 1:
                    this.menuPage = 2;
                    break;

                case 2:
                    this.menuPage = 4;
                    break;

                case 3:
                    this.menuPage = 3;
                    break;

                case 4:
                    this.menuPage = 1;
                    break;

                default:
                    break;
                }

                this.selectedSlot = -1;
                this.listMode = 2;
                this.pageNumber = 0;
            }

        }

        // The catalogue tab rebuilds equipIndices and starts on page 0 with the first cell
        // selected.
        if (MainGame.pointInCellCheck(this.mainButtons[28],
                Game.cursorPoint, true)) {
            this.listMode = 2;
            buildCatalogue();
            this.textScroll = 0;
            this.pageNumber = 0;
            this.selectedSlot = 0;
        }

        if (MainGame.pointInCellCheck(this.mainButtons[29],
                Game.cursorPoint, true)) {
            this.listMode = 1;
            buildAllItemList();
            this.textScroll = 0;
            this.pageNumber = 0;

            // With nothing owned this clears the selection and returns before selecting, so no
            // stale slot of the catalogue is drawn.
            if (this.visibleIndices.length <= 0) {
                this.selectedSlot = -1;
                return;
            }

            this.selectedSlot = 0;
        }

        if (this.listMode == 1) {

            if (MainGame.pointInCellCheck(this.mainButtons[30],
                    Game.cursorPoint, true)) {
                this.pageNumber -= 1;
                if (this.pageNumber < 0) {
                    this.pageNumber = 0;
                }

                if (this.visibleIndices.length <= this.itemsPerPage) {
                    return;
                }

                this.selectedSlot = 0;
            }

            if (MainGame.pointInCellCheck(this.mainButtons[31],
                    Game.cursorPoint, true)) {
                // This pages forward while the owned count exceeds itemsPerPage * (page + 1).
                // At 21 per page, 22 owned items allow page 1.
                if (this.visibleIndices.length > this.itemsPerPage
                        * (this.pageNumber + 1)) {
                    this.pageNumber += 1;
                }

                if (this.visibleIndices.length <= this.itemsPerPage) {
                    return;
                }

                this.selectedSlot = 0;
            }

            for (i = 6; i < this.itemsPerPage + 6; i++) {

                if (MainGame.pointInCellCheck(this.mainButtons[i],
                        Game.cursorPoint, true)) {
                    // Taps past the last owned item are ignored.
                    if (this.pageNumber * this.itemsPerPage + i - 6 > this.visibleIndices.length - 1) {

                        return;
                    }

                    if (this.selectedSlot != i - 6) {
                        this.selectedSlot = (i - 6);

                        return;
                    }

                    this.textScroll = 0;
                    this.itemSelected = true;
                    if (this.listMode == 1) {
                        this.viewState = 1;
                    }
                }
            }
        }

        if (this.listMode == 2) {

            if (MainGame.pointInCellCheck(this.mainButtons[30],
                    Game.cursorPoint, true)) {
                this.pageNumber -= 1;
                if (this.pageNumber < 0) {
                    this.pageNumber = 0;
                }

                this.selectedSlot = 0;
            }

            if (MainGame.pointInCellCheck(this.mainButtons[31],
                    Game.cursorPoint, true)) {
                // Catalogue paging with 44 items: page 0 advances since 44 > 20, page 1 advances
                // since 44 > 41, and page 2 stays since 44 > 62 is false.
                if (this.totalItems > this.itemsPerPage
                        * (this.pageNumber + 1) - 1) {
                    this.pageNumber += 1;
                }

                this.selectedSlot = 0;
            }

            for (i = 6; i < this.itemsPerPage + 6; i++) {

                if (MainGame.pointInCellCheck(this.mainButtons[i],
                        Game.cursorPoint, true)) {
                    // Taps past totalItems are ignored, so page 2 accepts only its first two
                    // cells.
                    if (this.pageNumber * this.itemsPerPage + i - 6 > this.totalItems - 1) {
                        return;
                    }

                    if (this.selectedSlot != i - 6) {
                        this.selectedSlot = (i - 6);

                        return;
                    }

                    this.textScroll = 0;
                    this.itemSelected = true;

                    if (this.listMode == 2) {
                        this.viewState = 1;
                    }
                }
            }
        }

        // Exit resets the list to the catalogue view, so the page reopens there.
        if (MainGame.pointInCellCheck(this.mainButtons[5],
                Game.cursorPoint, true)) {
            this.listMode = 2;
            if (this.pageSprite != null) {
                this.pageSprite.release();
                this.pageSprite = null;
            }

            this.pageNumber = 0;
            this.selectedSlot = -1;

            this.controller.setGameState(this.controller.mapState, -1, true,
                    false, true);

            this.menuLoaded = false;
        }
    }

    /**
     * Lists owned equipment ids first and owned supplies after them, following the order of the
     * rangeTable rows. Owning ids 3 and 12 gives {12, 3}.
     */
    private void buildAllItemList() {

        this.visibleIndices = null;
        Vector nums = new Vector();

        for (int i = this.rangeTable[0][0]; i < this.rangeTable[0][1]; i++) {
            if (itemCounts[i] > 0) {
                nums.addElement(new Integer(i));
            }
        }
        for (int i = this.rangeTable[1][0]; i < this.rangeTable[1][1]; i++) {
            if (itemCounts[i] > 0) {
                nums.addElement(new Integer(i));
            }
        }

        this.visibleIndices = new Integer[nums.size()];

        nums.copyInto(this.visibleIndices);

    }

    /**
     * Handles page 2. Buttons 3 to 7 switch pages and cells 8 to 15 pick meridians 0 to 7 and open
     * the confirm dialog. Confirming clears one more level of the picked meridian after three
     * checks in order: the previous meridian's progress, the player's level, then the balance.
     * Button 2 leaves to the map.
     */
    private void handleMeridianInput() {
        int i = 8;
        for (int j = 3; j < 8; j++) {
            if (MainGame.pointInCellCheck(mainButtons[j],
                    Game.cursorPoint, true)) {
                this.menuLoaded = false;
                switch (j) {
                case 3:
                    this.menuPage = 0;
                    break;

                case 4:
                    this.menuPage = 2;
                    break;

                case 5:
                    this.menuPage = 4;
                    break;

                case 6:
                    this.menuPage = 3;
                    break;

                case 7:
                    this.menuPage = 1;
                    break;

                default:
                    break;
                }
            }

        }

        // While the dialog is open, meridian cells are not hit-tested, so a tap cannot change
        // which meridian is confirmed.
        if (!this.confirmOpen) {

            for (; i < 16; i++) {
                if (MainGame.pointInCellCheck(mainButtons[i],
                        Game.cursorPoint, true)) {
                    this.subPage = (i - 8);
                    this.confirmOpen = true;

                    break;
                }
            }

        } else {

            if (MainGame.pointInCellCheck(this.dialogButtons[1],
                    Game.cursorPoint, true)) {
                this.confirmOpen = false;
            }

            if (MainGame.pointInCellCheck(this.dialogButtons[2],
                    Game.cursorPoint, true)) {

                // A meridian may not pass the one before it. With cleared {2, 2} meridian 1 is
                // refused because 2 >= 2, and with {3, 2} it is allowed.
                if ((this.subPage > 0)
                        && (clearedLevels[this.subPage] >= clearedLevels[(this.subPage - 1)])) {
                    SceneHelper.addMessage("\u8bf7\u5148\u6253\u901a" + (clearedLevels[this.subPage - 1] + 1)
                            + "\u7ea7" + meridians[(this.subPage - 1)].name + ".", true);
                } else if (Game.playerStats.level < meridians[this.subPage].requiredLevel) {
                    SceneHelper.addMessage("\u7b49\u7ea7\u4e0d\u591f,\u9700\u8981" + meridians[this.subPage].requiredLevel + "\u7ea7.",
                            true);
                } else if (Game.actionIndex < meridians[this.subPage].cost) {
                    // With too little balance, Game.hasSaveData chooses between a message that
                    // shows the shortfall and BattleScene.sendFee(2).
                    if (!Game.hasSaveData) {
                        SceneHelper.addMessage(
                                "\u91d1\u5e01\u4e0d\u8db3,\u8fd8\u9700\u8981" + (meridians[this.subPage].cost - Game.actionIndex)
                                        + "\u91d1\u5e01.", true);
                    } else {
                        BattleScene.sendFee(2);
                    }

                } else {

                    // The cost is taken and the cleared count raised before the bonuses are added,
                    // and the table is then reloaded so the next level shows its new cost and
                    // requirement.
                    Game.actionIndex -= meridians[this.subPage].cost;

                    SceneHelper.addMessage("\u6253\u901a" + meridians[this.subPage].name + (clearedLevels[this.subPage] + 1) + "\u7ea7.", true);
                    clearedLevels[this.subPage] += 1;
                    int meridianIndex = this.subPage;

                    Game.playerStats.attack += meridians[meridianIndex].attackBonus;

                    Game.playerStats.hitRate += meridians[meridianIndex].hitBonus;

                    Game.playerStats.defense += meridians[meridianIndex].defenseBonus;

                    Game.playerStats.anger += meridians[meridianIndex].angerBonus;

                    Game.playerStats.critRate += meridians[meridianIndex].critBonus;

                    Game.playerStats.magic += meridians[meridianIndex].magicBonus;

                    Game.playerStats.hpBonus += meridians[meridianIndex].maxHpBonus;

                    Game.playerStats.mpBonus += meridians[meridianIndex].maxMpBonus;

                    System.out.println("addanger ==== " + meridians[meridianIndex].angerBonus);
                    Game.playerStats.updateStats();

                    // reload so that level requirements and costs follow the new cleared levels
                    loadMeridianData();

                    this.confirmOpen = false;
                }

            }

        }

        if (MainGame.pointInCellCheck(this.mainButtons[2],
                Game.cursorPoint, true)) {
            this.menuLoaded = false;

            if (this.pageSprite != null) {
                this.pageSprite.release();
                this.pageSprite = null;
            }

            this.controller.setGameState(this.controller.mapState, -1, true,
                    false, true);
        }
    }

    /**
     * Handles page 3: buttons 0 to 4 switch pages and reset the text scroll, and touch zone 1
     * releases the page sprite and returns to the map.
     */
    private void handleTabInput() {
        for (int i = 0; i < 5; i++) {
            if (MainGame.pointInCellCheck(mainButtons[i],
                    Game.cursorPoint, true)) {

                this.menuLoaded = false;

                switch (i) {
                case 0:
                    this.menuPage = 0;
                    break;

                case 1:
                    this.menuPage = 2;
                    break;

                case 2:
                    this.menuPage = 4;
                    break;

                case 3:
                    this.menuPage = 3;
                    break;

                case 4:
                    this.menuPage = 1;
                    break;

                default:
                    break;
                }

                this.textScroll = 0;
            }

        }

        if (MainGame.hitTestRect(Game.touchZones[1],
                Game.cursorPoint)) {

            this.menuLoaded = false;

            if (this.pageSprite != null) {
                this.pageSprite.release();
                this.pageSprite = null;
            }

            this.textScroll = 0;

            this.controller.setGameState(this.controller.mapState, -1, true,
                    false, true);
        }
    }

    /**
     * Handles page 4: page switches, up and down arrows, and exit. The arrows move the three-row
     * window across categories: up from row 0 moves to the last window of the previous category,
     * and down past the last window moves to row 0 of the next category. The first and last
     * categories clamp instead. With 5 names, rows 0 to 2 are valid, and a down tap at row 2 moves
     * on to the next category.
     */
    private void handleMissionInput() {
        for (int i = 0; i < 5; i++) {
            if (MainGame.pointInCellCheck(mainButtons[i],
                    Game.cursorPoint, true)) {

                this.menuLoaded = false;
                this.attributeValues = null;
                switch (i) {
                case 0:
                    this.menuPage = 0;
                    break;

                case 1:
                    this.menuPage = 2;
                    break;

                case 2:
                    this.menuPage = 4;
                    break;

                case 3:
                    this.menuPage = 3;
                    break;

                case 4:
                    this.menuPage = 1;
                    break;

                default:
                    break;
                }

                this.missionOffset = 0;
                this.missionCursor = 0;
                this.missionRow = 0;
                this.missionOffset = 0;
            }

        }

        if (MainGame.pointInCellCheck(mainButtons[12], Game.cursorPoint, true)) {
            if (this.canNavigate) {
                this.missionRow--;
                if (this.missionRow < 0) {
                    this.missionCategory--;
                    if (this.missionCategory < 0) {
                        this.missionCategory = 0;
                        this.missionRow = 0;
                    } else {
                        this.unlockState.selectCategory(this.missionCategory);
                        this.missionRow = this.unlockState.currentNames.length - 3;
                    }
                }
            }
        } else if (MainGame.pointInCellCheck(mainButtons[13], Game.cursorPoint, true)
                && this.canNavigate) {
            this.missionRow++;
            if (this.missionRow > this.unlockState.currentNames.length - 3) {
                this.missionCategory++;
                if (this.missionCategory > this.unlockState.statLabels.length - 1) {
                    this.missionCategory = this.unlockState.statLabels.length - 1;
                    this.missionRow = this.unlockState.currentNames.length - 3;
                } else {
                    this.unlockState.selectCategory(this.missionCategory);
                    this.missionRow = 0;
                }
            }
        }

        if (MainGame.pointInCellCheck(mainButtons[5], Game.cursorPoint, true)) {
            this.menuLoaded = false;
            this.attributeValues = null;
            if (this.pageSprite != null) {
                this.pageSprite.release();
                this.pageSprite = null;
            }
            this.missionOffset = 0;
            this.missionCursor = 0;
            this.missionRow = 0;
            this.missionOffset = 0;
            this.controller.setGameState(this.controller.mapState, -1, true,
                    false, true);
        }
    }

    /**
     * Rebuilds equipIndices as 6 to 43 and sizes the catalogue in rows. It reads supplies.length,
     * so the supply table must be loaded.
     */
    private void buildCatalogue() {
        Vector nums = new Vector();

        // equipIndices holds 6..43, 38 entries, which is the equipment part of the catalogue.
        for (int i = this.supplyCount; i < this.totalItems; i++) {
            nums.addElement(new Integer(i));
        }
        this.equipIndices = new Integer[nums.size()];

        nums.copyInto(this.equipIndices);

        // This is a ceiling division by columns: with 6 supplies, 44 / 7 = 6 with remainder 2,
        // which gives 7 rows. Any remainder adds one more row.
        this.pageCount = ((supplies.length + this.equipIndices.length)
                / this.columns + (((supplies.length + this.equipIndices.length)
                % this.columns == 0) ? 0 : 1));

        if (this.pageCount <= 0) {
            this.pageCount = 1;
        }
    }

    /**
     * Scrolls so that the selected row stays within visibleRows of the top, never above row 0.
     * Slot 30 gives 30 / 7 - 3 = 1. A slot of -1 gives -1 / 7 - 3 = -3, which clamps to 0 because
     * integer division truncates toward zero.
     */
    private void updateScrollRow() {
        this.scrollRow = ((byte) (this.selectedSlot
                / this.columns - this.visibleRows));

        if (this.scrollRow <= 0) {
            this.scrollRow = 0;
        }
    }

    /**
     * Draws new values for the gold, supply and equipment rows of rewardTable from
     * GameUtil.nextIntInRange. The equipment id follows the player's level: level 35 with a draw
     * of 2 gives 35 / 10 + 6 + 20 = 29.
     */
    private void rollRewards() {
        Vector nums = new Vector();

        int goldAmount = GameUtil.nextIntInRange(5000, 100000);

        int supplyId = GameUtil.nextIntInRange(0, 5);

        int supplyAmount = GameUtil.nextIntInRange(1, 10);

        int equipId = Game.playerStats.level / 10 + 6 + GameUtil.nextIntInRange(0, 3)
                * 10;

        this.rewardTable[0][1] = goldAmount;
        this.rewardTable[1][0] = supplyId;
        this.rewardTable[1][1] = supplyAmount;
        this.rewardTable[2][0] = equipId;

        // The loop walks the two columns of row 0, and both are above -2 once gold is positive, so
        // rewardChoices becomes {0, 1}.
        for (int i = 0; i < this.rewardTable[0].length; i++) {
            if (this.rewardTable[0][i] > -2) {
                nums.addElement(new Integer(i));
            }
        }

        this.rewardChoices = new Integer[nums.size()];

        nums.copyInto(this.rewardChoices);
    }

    /**
     * Moves queued reward kinds into rewardIndices and empties the queue so that nothing is
     * applied twice. Each kind names a rewardTable row: a -1 marker adds gold up to 9999999, and
     * any other row adds its amount to that item id, up to 99.
     */
    private void applyRewards() {

        this.rewardIndices = null;

        this.rewardIndices = new Integer[this.rewardQueue.size()];

        this.rewardQueue.copyInto(this.rewardIndices);

        this.rewardQueue.removeAllElements();

        for (int i = 0; i < this.rewardIndices.length; i++) {
            // The Integer is turned into an int through its string form. The result is the row
            // index, from 0 to 2.
            int idx = Integer.parseInt("" + this.rewardIndices[i]);

            if (this.rewardTable[idx][0] == -1) {

                int gold = Game.actionIndex;

                Game.actionIndex = gold + this.rewardTable[idx][1];

                if (Game.actionIndex >= 9999999) {
                    Game.actionIndex = 9999999;
                }

            } else {

                // For row 2 the amount is the fixed 1, so one piece of equipment is added.
                itemCounts[this.rewardTable[idx][0]] += this.rewardTable[idx][1];

                if (itemCounts[this.rewardTable[idx][0]] >= 99) {
                    itemCounts[this.rewardTable[idx][0]] = 99;
                }

            }
        }

        // Clearing the guard here means the next wheel stop passes the check in update() and
        // applies again.
        this.rewardsApplied = false;
    }

    /**
     * Splits the help text on '|' and wraps each part to the width of box 1, keeping the order.
     * helpButtons must be set first, as the help option does right before calling.
     */
    private String[] loadHelpLines() {
        String[] parts = GameUtil.splitString(
                "\u6e38\u620f\u4ecb\u7ecd\uff1a|\u5728\u6e38\u620f\u4e2d\uff0c\u60a8\u5c06\u5316\u8eab\u4e3a\u65e0\u53cc\u6218\u795e\u5415\u5e03\u9a70\u9a8b\u4e8e\u6c99\u573a\u4e4b\u4e0a\uff0c\u5b8c\u6210\u4f60\u4e00\u7edf\u6c5f\u5c71\u7684\u5b8f\u4f1f\u9738\u4e1a\uff0c\u6c5f\u5c71\uff0c\u7f8e\u4eba\uff0c\u4e00\u4e2a\u4e0d\u80fd\u5c11\u3002||\u64cd\u4f5c\u65b9\u6cd5\uff1a|\u7cfb\u7edf\u952e\uff1a\u786e\u8ba4\u548c\u67e5\u770b\u83dc\u5355\u754c\u9762|\u5546\u57ce\u952e\uff1a\u8fd4\u56de\u548c\u67e5\u770b\u5546\u57ce\u754c\u9762|\u865a\u62df\u6309\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u952e\uff1a\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8|\u653b\u51fb\u952e\uff1a\u786e\u5b9a\u548c\u91ca\u653e\u666e\u901a\u653b\u51fb|\u5c4f\u5e55\u4e0b\u65b9\u6309\u952e\uff1a\u91ca\u653e\u6280\u80fd||",
                "|");

        Vector lines = new Vector();
        for (int i = 0; i < parts.length; i++) {
            String[] lineParts = GameUtil.wrapText(GameSettings.smallFont,
                    parts[i], this.helpButtons[1].width);
            for (int j = 0; j < lineParts.length; j++) {
                lines.addElement(lineParts[j]);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Reads Supply.bin in order: a header count and that many bytes, then a record count and, for
     * each record, an int id, name and description written by writeUTF, and five ints. Any
     * exception is printed and swallowed.
     */
    private static void loadSupplyData() {

        try {

            DataInputStream dis = GameUtil.openAsset(
                    "/rpg/def/Supply.bin");

            supplyData = new int[dis.readInt()];

            for (int i = 0; i < supplyData.length; i++) {
                supplyData[i] = dis.readByte();
            }

            supplies = new SupplyDef[dis.readInt()];

            for (int i = 0; i < supplies.length; i++) {

                SupplyDef def = new SupplyDef();

                def.id = dis.readInt();
                def.name = dis.readUTF();
                def.description = dis.readUTF();
                def.restoreAmount = dis.readInt();
                def.amountB = dis.readInt();
                def.amountC = dis.readInt();
                def.price = dis.readInt();
                def.amountD = dis.readInt();

                supplies[i] = def;
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads Equipment.bin in the same layout as the supplies: an id, two UTF strings, then eight
     * ints in field order. Any exception is printed and swallowed.
     */
    private static void loadEquipmentData() {
        DataInputStream dis;
        try {
            dis = GameUtil.openAsset(
                    "/rpg/def/Equipment.bin");

            equipData = new int[dis.readInt()];

            for (int i = 0; i < equipData.length; i++) {
                equipData[i] = dis.readByte();
            }

            equipments = new EquipmentDef[dis.readInt()];

            for (int i = 0; i < equipments.length; i++) {

                EquipmentDef def = new EquipmentDef();

                def.id = dis.readInt();
                def.name = dis.readUTF();
                def.description = dis.readUTF();
                def.category = dis.readInt();
                def.maxDurability = dis.readInt();
                def.buyPrice = dis.readInt();
                def.sellPrice = dis.readInt();
                def.requiredLevel = dis.readInt();
                def.attackBonus = dis.readInt();
                def.defenseBonus = dis.readInt();
                def.critBonus = dis.readInt();

                equipments[i] = def;
            }

            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads MissionGuild.bin: the header bytes first, then the text records. Any exception is
     * printed and swallowed.
     */
    private static void loadMissionData() {
        DataInputStream dis;
        try {
            dis = GameUtil.openAsset(
                    "/rpg/def/MissionGuild.bin");

            missionData = new int[dis.readInt()];

            for (int i = 0; i < missionData.length; i++) {
                missionData[i] = dis.readByte();
            }

            // Mission records hold only an id, a body and a heading.
            missions = new TextEntry[dis.readInt()];

            for (int i = 0; i < missions.length; i++) {

                TextEntry entry = new TextEntry();

                entry.id = dis.readInt();
                entry.body = dis.readUTF();
                entry.heading = dis.readUTF();

                missions[i] = entry;
            }

            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads Meridian.bin. It is called again after every clear and whenever page 2 loads, because
     * two fields depend on clearedLevels at read time. Each record's id must be a valid index into
     * clearedLevels.
     */
    private static void loadMeridianData() {
        DataInputStream dis;
        try {
            dis = GameUtil.openAsset(
                    "/rpg/def/Meridian.bin");

            meridianData = new int[dis.readInt()];

            for (int i = 0; i < meridianData.length; i++) {
                meridianData[i] = dis.readByte();
            }

            meridians = new MeridianDef[dis.readInt()];

            for (int i = 0; i < meridians.length; i++) {

                MeridianDef def = new MeridianDef();

                def.id = dis.readInt();
                def.name = dis.readUTF();
                def.description = dis.readUTF();
                // Each clear raises the requirement by 10: a stored 5 with 2 clears gives 25.
                def.requiredLevel = ((clearedLevels[def.id] * 10) + dis
                        .readInt());

                // The first level costs the stored amount. Later levels multiply it by (clears +
                // 1) * 2, so a stored 1000 with 2 clears costs 6000.
                if (clearedLevels[def.id] == 0) {
                    def.cost = dis.readInt();
                } else {
                    def.cost = dis.readInt()
                            * (clearedLevels[def.id] + 1) * 2;
                }

                def.defenseBonus = dis.readInt();
                def.attackBonus = dis.readInt();
                def.angerBonus = dis.readInt();
                def.hitBonus = dis.readInt();
                def.magicBonus = dis.readInt();
                def.critBonus = dis.readInt();
                def.maxMpBonus = dis.readInt();
                def.maxHpBonus = dis.readInt();

                meridians[i] = def;
            }

            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void claimSupplyReward() {
        // Game.saveSlot is compared with supplyTier, which starts at 4 and grows by 2 per
        // claim. Tiers therefore come at 4, 6 and 8, and every tier from 10 on falls into the
        // default branch. Below the tier only a tip is shown and supplyTier does not move.
        if ((Game.saveSlot >= supplyTier)) {

            switch (supplyTier) {
            case 4:

                // Tier 4 gives gold, capped at 9999999, and five each of items 0 and 1, each
                // capped at 99.
                Game.actionIndex += 20000;
                if (Game.actionIndex >= 9999999) {
                    Game.actionIndex = 9999999;
                }

                itemCounts[0] += 5;
                if (itemCounts[0] >= 99) {
                    itemCounts[0] = 99;
                }

                itemCounts[1] += 5;
                if (itemCounts[1] >= 99) {
                    itemCounts[1] = 99;
                }
                SceneHelper.addMessage(
                        this.supplyMessages[0] + "\u5c0a\u656c\u7684\u73a9\u5bb6\uff0c\u5f53\u60a8\u4e3a\u672c\u6e38\u620f\u6d88\u8d39\u6bcf\u591a\u589e\u52a02\u5143\u65f6\uff0c\u53ef\u6765\u6b64\u518d\u6b21\u9886\u53d6\u5c5e\u4e8e\u60a8\u7684\u5956\u52b1\uff01",
                        true);

                break;

            case 6:
                Game.actionIndex += 50000;
                if (Game.actionIndex >= 9999999) {
                    Game.actionIndex = 9999999;
                }

                // Tier 6 gives one weapon and one armour of the level's tier: level 45 gives item
                // ids 10 and 20.
                int weaponId = Game.playerStats.level / 10 + 6 + 0;

                itemCounts[weaponId]++;

                if (itemCounts[weaponId] >= 99) {
                    itemCounts[weaponId] = 99;
                }

                int armorId = Game.playerStats.level / 10 + 6 + 10;

                itemCounts[armorId]++;

                if (itemCounts[armorId] >= 99) {
                    itemCounts[armorId] = 99;
                }
                SceneHelper.addMessage(
                        this.supplyMessages[1] + "\u5c0a\u656c\u7684\u73a9\u5bb6\uff0c\u5f53\u60a8\u4e3a\u672c\u6e38\u620f\u6d88\u8d39\u6bcf\u591a\u589e\u52a02\u5143\u65f6\uff0c\u53ef\u6765\u6b64\u518d\u6b21\u9886\u53d6\u5c5e\u4e8e\u60a8\u7684\u5956\u52b1\uff01",
                        true);

                break;

            case 8:

                Game.actionIndex += 80000;

                if (Game.actionIndex >= 9999999) {
                    Game.actionIndex = 9999999;
                }

                // Tier 8 gives one item in each of the four runs of ten. Below level 90 it uses
                // the next tier up, so level 45 gives 11, 21, 31 and 41. From level 90 it uses the
                // current tier, so level 95 gives 15, 25, 35 and 45, and at level 89 the highest
                // id is 8 + 7 + 30 = 45.
                for (int i = 0; i < 4; i++) {
                    int equipId;

                    if (Game.playerStats.level >= 90) {
                        equipId = Game.playerStats.level / 10 + 6 + i
                                * 10;

                    } else {
                        equipId = Game.playerStats.level / 10 + 7 + i
                                * 10;

                    }

                    itemCounts[equipId]++;

                    if (itemCounts[equipId] >= 99) {
                        itemCounts[equipId] = 99;
                    }
                }
                SceneHelper.addMessage(
                        this.supplyMessages[2] + "\u5c0a\u656c\u7684\u73a9\u5bb6\uff0c\u5f53\u60a8\u4e3a\u672c\u6e38\u620f\u6d88\u8d39\u6bcf\u591a\u589e\u52a02\u5143\u65f6\uff0c\u53ef\u6765\u6b64\u518d\u6b21\u9886\u53d6\u5c5e\u4e8e\u60a8\u7684\u5956\u52b1\uff01",
                        true);

                break;

            default:

                // The default branch adds more gold and five each of items 2 and 5, then the same
                // four items as tier 8.
                Game.actionIndex += 100000;

                if (Game.actionIndex >= 9999999) {
                    Game.actionIndex = 9999999;
                }

                itemCounts[2] += 5;

                if (itemCounts[2] >= 99) {
                    itemCounts[2] = 99;

                }

                itemCounts[5] += 5;

                if (itemCounts[5] >= 99) {
                    itemCounts[5] = 99;

                }

                for (int i = 0; i < 4; i++) {
                    int equipId;

                    if (Game.playerStats.level >= 90) {

                        equipId = Game.playerStats.level / 10 + 6 + i
                                * 10;

                    } else {
                        equipId = Game.playerStats.level / 10 + 7 + i
                                * 10;

                    }

                    itemCounts[equipId]++;

                    if (itemCounts[equipId] >= 99) {
                        itemCounts[equipId] = 99;
                    }

                }
                SceneHelper.addMessage(
                        this.supplyMessages[3] + "\u5c0a\u656c\u7684\u73a9\u5bb6\uff0c\u5f53\u60a8\u4e3a\u672c\u6e38\u620f\u6d88\u8d39\u6bcf\u591a\u589e\u52a02\u5143\u65f6\uff0c\u53ef\u6765\u6b64\u518d\u6b21\u9886\u53d6\u5c5e\u4e8e\u60a8\u7684\u5956\u52b1\uff01",
                        true);
                break;
            }

            // Every successful claim raises the threshold by 2, so the next claim needs a larger
            // Game.saveSlot.
            supplyTier += 2;

        } else {

            SceneHelper.addMessage("\u672a\u8fbe\u5230\uff0c\u76ee\u524d\u6d88\u8d39" + Game.saveSlot
                    + "\u5143\uff0c\u4e0b\u7ea7\u6d88\u8d39\u6ee1" + supplyTier + "\u5143\u3002", true);
        }
    }

    @Override
    public final void unload() {

        // Each released sprite is set to null, so the null checks in load() load it again.
        this.viewState = 0;
        this.ready = false;
        this.shopMode = 0;

        if (this.lotteryIconSprite != null) {
            this.lotteryIconSprite.release();
            this.lotteryIconSprite = null;
        }

        if (this.lotterySprite != null) {
            this.lotterySprite.release();
            this.lotterySprite = null;
        }

        if (this.helpSprite != null) {
            this.helpSprite.release();
            this.helpSprite = null;
        }

        if (this.actionSprite != null) {
            this.actionSprite.release();
            this.actionSprite = null;
        }

        if (this.saveSprite != null) {
            this.saveSprite.release();
            this.saveSprite = null;
        }

        if (this.baseSprite != null) {
            this.baseSprite.release();
            this.baseSprite = null;
        }

        if (this.uiSprite != null) {
            this.uiSprite.release();
            this.uiSprite = null;
        }

        if (this.pageSprite != null) {
            this.pageSprite.release();
            this.pageSprite = null;
        }

        if (this.shopSprite != null) {
            this.shopSprite.release();
            this.shopSprite = null;
        }

        if (this.soundSprite != null) {
            this.soundSprite.release();
            this.soundSprite = null;
        }

    }

    @Override
    public final void writeTo(RecordWriter writer) {
    }

    @Override
    public final void readFrom(DataInputStream stream) {
    }

    /**
     * Draws by screenMode. In mode 0, until update() has loaded the page, it paints frame menuPage
     * of whatever pageSprite is still held, or nothing if none is held; after that it dispatches
     * on menuPage. Mode 2 draws the shop or the wheel, and mode 3 the save slots.
     */
    @Override
    public final void render(Graphics g) {

        if (this.screenMode == 0) {

            if (!this.menuLoaded) {
                if (this.pageSprite != null) {
                    this.pageSprite.getFrame(this.menuPage).paint(g,
                            Game.centerX, Game.centerY);
                }

            } else {

                switch (this.menuPage) {
                case 0:
                    // The supply tab uses frame 5 of the page sprite, and the other tabs use the
                    // frame equal to their tab number.
                    if (this.tabIndex == 2) {

                        this.pageSprite.getFrame(5).paint(g,
                                Game.centerX, Game.centerY);

                    } else {

                        this.pageSprite.getFrame(this.tabIndex).paint(g,
                                Game.centerX, Game.centerY);
                    }

                    // Worn items are drawn in mainButtons 6 and up. Adding itemBase turns the
                    // equipment index back into the item id used as the icon frame.
                    for (int i = 0; i < equipSlots.length; i++) {
                        if (equipSlots[i] != -1) {
                            drawItemSlot(
                                    g,
                                    mainButtons[i + 6].x + Game.centerX
                                    + (mainButtons[i + 6].width / 2),
                                    mainButtons[i + 6].y + Game.centerY
                                    + (mainButtons[i + 6].height / 2),
                                    equipSlots[i] + this.itemBase,
                                    this.controller.mapState.iconSprite);

                        }

                    }

                    switch (this.tabIndex) {
                    case 0:

                        // Attribute pairs sit in boxes 10 and 11, 12 and 13, 14 and 15, each value
                        // drawn as current-max.
                        for (int i = 0; i < this.attributeNames.length; i++) {

                            BoxRenderer.drawText(g, this.attributeNames[i],
                                    mainButtons[(i * 2 + 10)].x
                                    + Game.centerX,
                                    mainButtons[(i * 2 + 10)].y
                                    + Game.centerY, 14, 14, 10,
                                    0, 0, mainButtons[(i * 2 + 10)].width);

                            BoxRenderer.drawText(g, this.attributeValues[i] + "-"
                                    + this.attributeMaxValues[i],
                                    mainButtons[(i * 2 + 11)].x
                                    + Game.centerX,
                                    mainButtons[(i * 2 + 11)].y
                                    + Game.centerY + 2, 9, 13,
                                    12, 2, 0, mainButtons[(i * 2 + 11)].width);

                        }

                        BoxRenderer.drawText(g, "\u7ecf\u9a8c\u503c", mainButtons[16].x
                                + Game.centerX,
                                mainButtons[16].y + Game.centerY, 14, 14,
                                10, 0, 0, mainButtons[16].width);

                        BoxRenderer.drawText(g, Game.experience + "-",
                                mainButtons[17].x + Game.centerX,
                                mainButtons[17].y + Game.centerY + 2,
                                9, 13, 12, 2, 0, mainButtons[17].width);

                        // The experience needed for the next level is drawn at box 19's x shifted
                        // by box 17's width, on box 17's row.
                        BoxRenderer
                        .drawText(g, ""
                                + Game.playerStats
                                .expToNext(), mainButtons[19].x
                                + Game.centerX
                                + mainButtons[17].width,
                                mainButtons[17].y + Game.centerY
                                + 2, 9, 13, 12, 2, 0,
                                mainButtons[17].width);

                        // Stats 0 to 2 use boxes 18 to 23 in pairs, and stat 3 uses boxes 26 and
                        // 27.
                        for (int i = 0; i < this.statNames.length; i++) {

                            if (i == 3) {

                                BoxRenderer.drawText(g, this.statNames[i],
                                        mainButtons[26].x
                                        + Game.centerX,
                                        mainButtons[26].y
                                        + Game.centerY, 14, 14,
                                        10, 0, 0, mainButtons[26].width);

                                BoxRenderer.drawText(g, ""
                                        + this.statValues[i],
                                        mainButtons[27].x
                                        + Game.centerX,
                                        mainButtons[27].y
                                        + Game.centerY + 2, 9, 13,
                                        12, 2, 0, mainButtons[27].width);

                            } else {

                                BoxRenderer.drawText(g, this.statNames[i],
                                        mainButtons[(i * 2 + 18)].x
                                        + Game.centerX,
                                        mainButtons[(i * 2 + 18)].y
                                        + Game.centerY, 14, 14,
                                        10, 0, 0, mainButtons[(i * 2 + 18)].width);

                                BoxRenderer.drawText(g, ""
                                        + this.statValues[i],
                                        mainButtons[(i * 2 + 19)].x
                                        + Game.centerX,
                                        mainButtons[(i * 2 + 19)].y
                                        + Game.centerY + 2, 9, 13,
                                        12, 2, 0, mainButtons[(i * 2 + 19)].width);

                            }

                        }

                        break;
                    case 1:
                        drawEquipGrid(g);

                        BoxRenderer.drawText(g, "" + Game.actionIndex,
                                equipButtons[27].x + Game.centerX,
                                equipButtons[27].y + Game.centerY
                                + equipButtons[27].height / 2, 9, 13,
                                12, 2, 0, equipButtons[27].width);

                        break;

                    case 2:
                        drawSupplyGrid(g);

                        BoxRenderer.drawText(g, "" + Game.actionIndex,
                                equipButtons[27].x + Game.centerX,
                                equipButtons[27].y + Game.centerY
                                + equipButtons[27].height / 2, 9, 13,
                                12, 2, 0, equipButtons[27].width);

                        break;

                    default:
                        break;
                    }

                    break;

                case 1:
                    drawItemList(g);
                    break;

                case 2:
                    this.pageSprite.getFrame(this.subPage).paint(g,
                            Game.centerX, Game.centerY);

                    // Since the requirement grows by 10 per clear, the stored level plus the
                    // clears times 10 passing 99 switches to the maxed label: a stored 5 reaches
                    // 105 after 10 clears.
                    if (meridians[this.subPage].requiredLevel > 99) {

                        BoxRenderer.drawText(g, "\u5df2\u6ee1\u7ea7",
                                mainButtons[0].x + Game.centerX,
                                mainButtons[0].y + Game.centerY,
                                14, 14, 6, 0, 0, mainButtons[0].width);

                    } else {
                        BoxRenderer.drawText(g, meridians[this.subPage].description + "\uff0c\u9700\u8981"
                                + meridians[this.subPage].requiredLevel
                                + "\u7ea7,\u82b1\u8d39" + meridians[this.subPage].cost + "\u91d1\u5e01\u3002",
                                mainButtons[0].x + Game.centerX,
                                mainButtons[0].y + Game.centerY,
                                14, 14, 6, 0, 0, mainButtons[0].width);
                    }

                    BoxRenderer.drawText(g, "" + Game.actionIndex,
                            mainButtons[1].x + Game.centerX,
                            mainButtons[1].y + Game.centerY
                                    + mainButtons[1].height / 2, 9, 13, 12, 2,
                            0, mainButtons[1].width);

                    if (this.confirmOpen) {
                        drawMessage(g,
                                "\u662f\u5426\u6253\u901a" + meridians[this.subPage].name + (clearedLevels[this.subPage] + 1)
                                + "\u7ea7,\u82b1\u8d39:" + meridians[this.subPage].cost
                                + "\u91d1\u5e01.");
                    }
                    break;

                case 3:
                    drawInfoPanel(g);
                    break;

                case 4:
                    drawStatusPanel(g);
                    break;

                case 5:
                    drawSystemPage(g);
                    break;

                default:
                    break;
                }

            }

        } else if (this.screenMode != 1) {

            if (this.screenMode == 2) {

                if (this.viewState == 0) {

                    this.shopSprite.getFrame(0).paint(g, Game.centerX,
                            Game.centerY);
                } else if (this.viewState == 1) {
                    switch (this.shopStep) {
                    case 0:
                        drawItemSlot(g, Game.centerX, Game.centerY, 4,
                                this.lotterySprite);
                        // The highlight sits on the wheel cell chosen from rollPhase, the same
                        // mapping the field describes.
                        this.lotteryIconSprite.getFrame(5).paint(g,
                                this.lotteryButtons[this.rollPhase % 79 / 10].x + Game.centerX,
                                this.lotteryButtons[this.rollPhase % 79 / 10].y + Game.centerY);
                        // The spin button shows frame 6 while idle or stopped and frame 7 while
                        // spinning. Steps 6 and 7 also show their prompt dialogs.
                        if (this.rollStep == 0) {
                            this.lotteryIconSprite.getFrame(6).paint(g,
                                    this.lotteryButtons[8].x + Game.centerX
                                            + this.lotteryButtons[8].width / 4,
                                    this.lotteryButtons[8].y + Game.centerY);
                            break;
                        }
                        if (this.rollStep == 2) {
                            this.lotteryIconSprite.getFrame(7).paint(g,
                                    this.lotteryButtons[8].x + Game.centerX
                                            + this.lotteryButtons[8].width / 4,
                                    this.lotteryButtons[8].y + Game.centerY);
                            break;
                        }
                        if (this.rollStep == 4) {
                            this.lotteryIconSprite.getFrame(6).paint(g,
                                    this.lotteryButtons[8].x + Game.centerX
                                            + this.lotteryButtons[8].width / 4,
                                    this.lotteryButtons[8].y + Game.centerY);
                            break;
                        }
                        if (this.rollStep == 6) {
                            drawMessage(g,
                                    "\u662f\u5426\u82b1\u8d395\u4e07\u91d1\u5e01,\u5f00\u542f\u5e78\u8fd0\u5b9d\u7bb1\uff01");
                            this.lotteryIconSprite.getFrame(7).paint(g,
                                    this.lotteryButtons[8].x + Game.centerX
                                            + this.lotteryButtons[8].width / 4,
                                    this.lotteryButtons[8].y + Game.centerY);
                            break;
                        }
                        if (this.rollStep == 7) {
                            drawMessage(g, "\u91d1\u5e01\u4e0d\u8db3,\u662f\u5426\u8d2d\u4e70\u91d1\u5e01?");
                            this.lotteryIconSprite.getFrame(7).paint(g,
                                    this.lotteryButtons[8].x + Game.centerX
                                            + this.lotteryButtons[8].width / 4,
                                    this.lotteryButtons[8].y + Game.centerY);
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else if (this.screenMode == 3) {
                drawSaveSlots(g);
            }
        }

    }

    /**
     * Paints the dialog frame, clips to the message box and centres each wrapped line; anchor 3 is
     * HCENTER | VCENTER. Both uiSprite and dialogButtons must be set, which is why the save screen
     * reloads dialogButtons before it opens a dialog.
     */
    public final void drawMessage(Graphics g, String message) {

        this.uiSprite.getFrame(0).paint(g, Game.centerX,
                Game.centerY);

        g.setClip(this.dialogButtons[0].x + Game.centerX,
                this.dialogButtons[0].y + Game.centerY,
                this.dialogButtons[0].width, this.dialogButtons[0].height);

        String[] lines = GameUtil.wrapText(GameSettings.smallFont, message,
                this.dialogButtons[0].width);

        for (int i = 0; i < lines.length; i++) {

            g.drawString(lines[i], this.dialogButtons[0].x
                    + Game.centerX + this.dialogButtons[0].width / 2,
                    this.dialogButtons[0].y + Game.centerY + i
                    * GameSettings.lineHeight
                    + this.dialogButtons[0].height / 2,
                    3);

        }

        g.setClip(0, 0, Game.designWidth, Game.designHeight);

    }

    /**
     * Loads the shared sprites only when missing, picks the button set for screenMode, resets page
     * state, and refreshes the helper button arrays. Page sprites are not loaded here; the first
     * update() after load does that.
     */
    @Override
    public final void load() {
        if (this.baseSprite == null) {
            this.baseSprite = new Animation("/rpg/sprite/UI_01");
        }

        if (this.uiSprite == null) {

            this.uiSprite = new Animation(
                    "/rpg/sprite/UI_09");

            this.dialogButtons = this.uiSprite.getFrame(0).boxes;

            this.confirmButtons = this.uiSprite.getFrame(7).boxes;
        }

        if (this.actionSprite == null) {
            // actionButtons come from uiSprite, which the check above has already loaded.
            this.actionSprite = new Animation("/rpg/sprite/UI_09");

            this.actionButtons = this.uiSprite.getFrame(1).boxes;

        }

        if (this.screenMode == 0) {

            this.mainButtons = this.baseSprite.getFrame(0).boxes;
        } else if (this.screenMode == 1) {

            this.mainButtons = this.baseSprite.getFrame(4).boxes;
            buildCatalogue();
        } else if (this.screenMode == 2) {

            this.viewState = 0;
            this.shopSprite = new Animation("/rpg/sprite/UI_03");

            this.mainButtons = this.baseSprite.getFrame(0).boxes;

        } else if (this.screenMode == 3) {
            // Mode 3 loads its own save sprite and starts on slot 0.
            this.saveSprite = new Animation("/rpg/sprite/UI_09");

            this.saveButtons = this.saveSprite.getFrame(4).boxes;
            this.textScroll = 0;
            this.viewState = 1;
            this.saveSlot = 0;
        }

        // Every load keeps the page the opener set in menuPage (0 menu, 5 system) with menuLoaded
        // false, so the next update() loads that page.
        this.shopMode = 0;
        this.subPage = 0;
        this.viewState = 0;
        this.confirmOpen = false;
        this.menuLoaded = false;
        this.unlockState = new MissionData();

        this.fogImage = GameUtil.loadImage("/rpg/add/fog.png");

        this.iconButtons = this.baseSprite.getFrame(2).boxes;
        // The panel, list and upgrade sprites are loaded only so their button arrays can be
        // copied, and each is released right away. soundSprite stays loaded because drawSystemPage
        // paints it.
        this.panelSprite = new Animation("/rpg/sprite/UI_02");
        this.panelButtons = this.panelSprite.getFrame(0).boxes;

        this.panelSelectedButtons = this.panelSprite.getFrame(1).boxes;

        if (this.panelSprite != null) {
            this.panelSprite.release();
            this.panelSprite = null;
        }

        this.listSprite = new Animation("/rpg/sprite/UI_04");

        this.listButtons = this.listSprite.getFrame(0).boxes;

        if (this.listSprite != null) {

            this.listSprite.release();

            this.listSprite = null;
        }
        this.upgradeSprite = new Animation("/rpg/sprite/UI_03");
        // The shop handler indexes hits on closeButtons as 0 to 4, so only these boxes are kept.
        this.closeButtons = this.upgradeSprite.getFrame(0).getBoxes(0, 4);
        if (this.upgradeSprite != null) {
            this.upgradeSprite.release();
            this.upgradeSprite = null;

        }

        this.soundSprite = new Animation("/rpg/sprite/UI_13");

        this.soundButtons = this.soundSprite.getFrame(0).boxes;
    }

    /**
     * Hands each update to one branch by screenMode and menuPage. The outer label lets shop
     * branches that show a message jump straight to Game.resetCursor, which runs after every
     * branch so one tap is handled only once.
     */
    @Override
    public final void update() {
        outer: {
            if (this.screenMode == 0) {
                if (!this.menuLoaded) {
                    // Set before loading, so the next update handles input instead of loading
                    // again.
                    this.menuLoaded = true;

                    String spriteName = "";
                    switch (this.menuPage) {
                    case 0:
                        this.baseSprite.defineSlot(this.baseSprite.slots, 0, 0, 0, 0, 0, 1, -1,
                                Game.playerStats.statusSprite, 0);

                        // attributeValues, attributeMaxValues and statValues are filled only when
                        // page 0 loads, and the status tab in render reads them. That tab depends
                        // on this load step having run. The third entry of attributeMaxValues is
                        // fixed at 100.
                        this.attributeValues = new int[] {
                                Game.playerStats.health[0],
                                Game.playerStats.mp[0],
                                Game.playerStats.angerPoints[0]
                        };

                        this.attributeMaxValues = new int[] {
                                Game.playerStats.health[1],
                                Game.playerStats.mp[1], 100
                        };

                        this.statValues = new int[] {
                                Game.playerStats.level,
                                Game.playerStats.attackBase,
                                Game.playerStats.defenseBase,
                                Game.playerStats.critBase
                        };

                        spriteName = "UI_06";
                        break;

                    case 1:
                        spriteName = "UI_17";
                        buildCatalogue();
                        break;

                    // Page 2 reloads the meridian table so that costs and requirements follow the
                    // current clears.
                    case 2:
                        spriteName = "UI_02";
                        loadMeridianData();
                        break;

                    case 3:
                        spriteName = "UI_05";
                        break;

                    case 4:
                        // unlock every achievement whose condition is now met
                        this.unlockState.selectCategory(0);
                        // Six categories are checked. Each entry's counter moves from 0 to 1 only
                        // once and adds 10 to achievementPoints when it does. Thresholds for index i:
                        // level (i+1)*10, killCount (i+1)*100, levelTable[i] == 0, at least i+1
                        // trophy flags set, balance (i+1)*10000, and Game.saveSlot (i+1)*2+2,
                        // that is 4, 6, 8 and so on. This runs every time page 4 loads.
                        for (int category = 0; category <= 5; category++) {
                            this.unlockState.selectCategory(category);
                            for (int index = 0; index < this.unlockState.currentCounters.length; index++) {
                                if (this.unlockState.currentCounters[index] == 0) {
                                    switch (category) {

                                    case 0:
                                        if (Game.playerStats.level >= (index + 1) * 10) {
                                            this.unlockState.currentCounters[index] = 1;

                                            Game.achievementPoints += 10;
                                        }
                                        break;
                                    case 1:
                                        if (Game.killCount >= (index + 1) * 100) {
                                            this.unlockState.currentCounters[index] = 1;

                                            Game.achievementPoints += 10;
                                        }
                                        break;
                                    case 2:

                                        if (Game.levelTable[index] == 0) {
                                            this.unlockState.currentCounters[index] = 1;

                                            Game.achievementPoints += 10;
                                        }
                                        break;
                                    case 3:
                                        int count = 0;
                                        for (int i = 0; i < Game.trophyFlags.length; i++) {
                                            if (Game.trophyFlags[i]) {
                                                count++;
                                            }
                                        }
                                        if (count >= index + 1) {
                                            this.unlockState.currentCounters[index] = 1;

                                            Game.achievementPoints += 10;
                                        }
                                        break;
                                    case 4:
                                        if (Game.actionIndex >= (index + 1) * 10000) {
                                            this.unlockState.currentCounters[index] = 1;

                                            Game.achievementPoints += 10;
                                        }
                                        break;
                                    case 5:
                                        if (Game.saveSlot >= (index + 1) * 2 + 2) {
                                            this.unlockState.currentCounters[index] = 1;

                                            Game.achievementPoints += 10;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                        // Once all categories have been checked, the view goes back to the
                        // category the player was browsing.
                        this.unlockState.selectCategory(this.missionCategory);

                        spriteName = "UI_16";
                        break;

                    case 5:
                        spriteName = "UI_04";
                        break;

                    default:
                        break;
                    }
                    // The page sprite replaces the previous one and its frame 0 becomes
                    // mainButtons, so every later index on this page refers to this sprite's
                    // boxes.
                    this.pageSprite = new Animation("/rpg/sprite/" + spriteName);

                    this.mainButtons = this.pageSprite.getFrame(0).boxes;

                    // Only page 0 needs the grid and detail boxes. Other pages keep the arrays of
                    // the last page 0 load.
                    if (this.menuPage == 0) {

                        this.equipButtons = this.pageSprite.getFrame(1).boxes;
                        this.detailButtons = this.pageSprite.getFrame(4).boxes;
                    }

                    this.subPage = 0;

                } else {

                    // The menu label lets the system branches leave the whole page switch from
                    // inside nested switches.
                    menu: switch (this.menuPage) {
                    case 0:
                        handleEquipInput();
                        break;

                    case 1:
                        if (!this.itemSelected) {
                            handleItemInput();
                            break;
                        }

                        // The quantity panel shares its buttons between selling in mode 1 and
                        // buying in mode 2. Minus stops at 1, plus stops at maxBuyAmount, and
                        // cancel resets the amount and selects the first cell.
                        switch (this.listMode) {
                        case 1:
                            if (MainGame.pointInCellCheck(this.confirmButtons[1],
                                    Game.cursorPoint, false)) {
                                this.buyAmount -= 1;
                                if (this.buyAmount <= 0) {
                                    this.buyAmount = 1;
                                }
                                break;
                            }
                            if (MainGame.pointInCellCheck(
                                    this.confirmButtons[0],
                                    Game.cursorPoint, false)) {

                                this.buyAmount += 1;
                                if (this.buyAmount > this.maxBuyAmount) {
                                    this.buyAmount = this.maxBuyAmount;
                                }
                                break;
                            }
                            if (MainGame.pointInCellCheck(
                                    this.confirmButtons[5],
                                    Game.cursorPoint, true)) {

                                this.buyAmount = 1;
                                this.itemSelected = false;
                                this.buyAmount = 1;
                                this.selectedSlot = 0;
                                break;
                            }
                            if (MainGame.pointInCellCheck(this.confirmButtons[4],
                                    Game.cursorPoint, true)) {

                                // sellPrice is filled in by drawItemList while the quantity panel
                                // is drawn. Selling and buying here use the price from the last
                                // rendered frame.
                                if (this.visibleIndices[(this.pageNumber
                                        * this.itemsPerPage + this.selectedSlot)].intValue() < this.supplyCount) {
                                    // A sale needs at least buyAmount in stock. Selling 3 at 40
                                    // removes 3 and adds 120 to the balance, and the list is
                                    // rebuilt so sold-out items disappear.
                                    if (this.buyAmount <= itemCounts[this.visibleIndices[(this.pageNumber
                                            * this.itemsPerPage + this.selectedSlot)].intValue()]) {
                                        itemCounts[this.visibleIndices[(this.pageNumber
                                                * this.itemsPerPage + this.selectedSlot)].intValue()] -= this.buyAmount;

                                        buildAllItemList();

                                        SceneHelper.addMessage("\u51fa\u552e\u6210\u529f", true);

                                        Game.actionIndex += (this.buyAmount * this.sellPrice);
                                        this.buyAmount = 1;
                                        this.itemSelected = false;
                                        this.buyAmount = 1;
                                        this.selectedSlot = -1;
                                    } else {
                                        SceneHelper.addMessage("\u6570\u91cf\u4e0d\u8db3", true);
                                    }
                                } else if (this.buyAmount <= itemCounts[this.visibleIndices[(this.pageNumber
                                        * this.itemsPerPage + this.selectedSlot)].intValue()]) {
                                    itemCounts[this.visibleIndices[(this.pageNumber
                                            * this.itemsPerPage + this.selectedSlot)].intValue()] -= this.buyAmount;

                                    buildAllItemList();

                                    SceneHelper.addMessage("\u51fa\u552e\u6210\u529f", true);

                                    Game.actionIndex += (this.buyAmount * this.sellPrice);
                                    this.buyAmount = 1;
                                    this.itemSelected = false;
                                    this.buyAmount = 1;
                                    this.selectedSlot = -1;
                                } else {
                                    SceneHelper.addMessage("\u6570\u91cf\u4e0d\u8db3", true);
                                }

                                // Rescrolls to the selection, which is -1 after a sale.
                                updateScrollRow();

                                this.actionDone = false;
                                this.buyAmount = 1;
                            }
                            break;

                        case 2:

                            if (MainGame.pointInCellCheck(
                                    this.confirmButtons[1],
                                    Game.cursorPoint, false)) {
                                this.buyAmount -= 1;

                                if (this.buyAmount <= 0) {
                                    this.buyAmount = 1;
                                }
                                break;
                            }
                            if (MainGame.pointInCellCheck(
                                    this.confirmButtons[0],
                                    Game.cursorPoint, false)) {

                                this.buyAmount += 1;
                                if (this.buyAmount > this.maxBuyAmount) {
                                    this.buyAmount = this.maxBuyAmount;
                                }
                                break;
                            }
                            if (MainGame.pointInCellCheck(
                                    this.confirmButtons[5],
                                    Game.cursorPoint, true)) {

                                this.buyAmount = 1;
                                this.itemSelected = false;
                                this.buyAmount = 1;
                                this.selectedSlot = 0;
                                break;
                            }
                            if (MainGame.pointInCellCheck(
                                    this.confirmButtons[4],
                                    Game.cursorPoint, true)) {

                                // A purchase charges buyAmount times the unit price, so 5 units at
                                // 300 take 1500. Catalogue positions below 6 map straight to
                                // itemCounts. Later positions go through equipIndices, which
                                // holds 6..43, so position p still maps to item p.
                                if (Game.actionIndex >= this.buyAmount
                                        * this.sellPrice) {

                                    if ((this.pageNumber * this.itemsPerPage + this.selectedSlot) < this.supplyCount) {
                                        itemCounts[(this.pageNumber
                                                * this.itemsPerPage + this.selectedSlot)] += this.buyAmount;

                                    } else {
                                        itemCounts[this.equipIndices[((this.pageNumber
                                                * this.itemsPerPage + this.selectedSlot) - this.supplyCount)]
                                                .intValue()] += this.buyAmount;
                                    }

                                    // The catalogue is rebuilt after the count is added, and the
                                    // charge is taken at the end.
                                    buildCatalogue();

                                    Game.actionIndex -= (this.buyAmount * this.sellPrice);

                                    updateScrollRow();

                                    SceneHelper.addMessage("\u8d2d\u4e70\u6210\u529f", true);

                                    this.buyAmount = 1;
                                } else {
                                    // With too little balance, Game.hasSaveData chooses between a
                                    // message and BattleScene.sendFee(2).
                                    this.textScroll = 0;

                                    if (!Game.hasSaveData) {

                                        SceneHelper.addMessage("\u91d1\u5e01\u4e0d\u8db3", true);
                                        this.buyAmount = 1;

                                    } else {

                                        BattleScene.sendFee(2);

                                    }

                                }

                                this.actionDone = false;
                            }
                            break;

                        default:
                            break;
                        }
                        break;

                    case 2:
                        handleMeridianInput();
                        break;

                    case 3:
                        handleTabInput();
                        break;

                    case 4:
                        handleMissionInput();
                        break;

                    // Handles page 5. In the list view, button 5 returns to the map and buttons 0
                    // to 4 open an option. Option 0 goes back to the map at once, option 1 loads
                    // the save panel, and options 2 to 4 fall through to set viewState 1.
                    case 5:
                        if (!this.confirmOpen) {
                            if (this.viewState == 0) {

                                if (MainGame.pointInCellCheck(
                                        this.listButtons[5],
                                        Game.cursorPoint, true)) {
                                    this.controller
                                            .setGameState(
                                                    this.controller.mapState,
                                                    -1,
                                                    true,
                                                    false, true);

                                    this.menuPage = 0;
                                    this.subPage = 0;
                                    break;
                                }

                                // indexOfHit gives -1 on a miss, and only hits 0 to 4 choose
                                // options.
                                int choice = MainGame.indexOfHit(this.listButtons, Game.cursorPoint);

                                if ((choice != -1) && (choice < 5)) {

                                    this.subPage = choice;
                                    Game.resetCursor();

                                    switch (this.subPage) {
                                    case 0:
                                        this.controller
                                                .setGameState(
                                                        this.controller.mapState,
                                                        -1,
                                                        true,
                                                        false, true);

                                        break menu;

                                    case 1:
                                        this.saveSprite = new Animation("/rpg/sprite/UI_09");

                                        // The save list here takes boxes from frame 4 through
                                        // getBoxes(0, 2) rather than its boxes array.
                                        this.saveButtons = this.saveSprite.getFrame(4).getBoxes(0, 2);

                                        this.textScroll = 0;
                                        this.viewState = 1;
                                        this.saveSlot = 0;
                                        break menu;

                                    case 2:
                                        this.textScroll = 0;
                                        break;

                                    case 3:
                                        // Help loads its sprite and boxes before the text, because
                                        // loadHelpLines wraps to box 1's width.
                                        this.helpSprite = new Animation("/rpg/sprite/UI_10");

                                        this.helpButtons = this.helpSprite.getFrame(0).boxes;

                                        this.helpLines = loadHelpLines();
                                        break;

                                    case 4:
                                        break;

                                    default:
                                        break menu;
                                    }

                                    this.viewState = 1;
                                }
                                break;
                            }

                            if (this.viewState == 1) {

                                if (this.subPage == 1) {

                                    // A tap on a new slot only selects it. slot is then set to -1
                                    // so the same tap cannot also trigger a save.
                                    int slot = MainGame.indexOfHit(this.saveButtons,
                                            Game.cursorPoint);

                                    if ((slot != -1) && (this.saveSlot != slot)) {
                                        this.saveSlot = slot;

                                        slot = -1;
                                    }

                                    // A save runs when the selected slot is tapped again or touch
                                    // zone 0 is hit. An occupied slot first asks to overwrite, and
                                    // an empty one saves unless isSpecialMap() is true or
                                    // Game.isFirstRun is false.
                                    if ((this.saveSlot == slot)
                                            || (MainGame.hitTestRect(
                                                    Game.touchZones[0],
                                                    Game.cursorPoint))) {
                                        if (Game.slotLoaded[this.saveSlot]) {

                                            this.confirmOpen = true;

                                        } else {

                                            if (isSpecialMap()) {
                                                SceneHelper.addMessage(
                                                        "\u7279\u6b8a\u573a\u666f\u4e0d\u80fd\u4fdd\u5b58",
                                                        true);
                                                break;
                                            }
                                            if (!Game.isFirstRun) {
                                                SceneHelper.addMessage(
                                                        "\u6559\u5b66\u5173\u5361\u4e0d\u80fd\u4fdd\u5b58",
                                                        true);
                                                break;
                                            }

                                            SceneHelper.saveToSlot(
                                                    this.controller,
                                                    this.saveSlot);

                                            // The message reflects controller.saver.saved after
                                            // the save call.
                                            SceneHelper.addMessage(this.controller.saver.saved ? "\u5b58\u6863\u6210\u529f" : "\u5b58\u6863\u5931\u8d25",
                                                    true);
                                        }
                                    }

                                    if (MainGame.hitTestRect(
                                            Game.touchZones[1],
                                            Game.cursorPoint)) {
                                        this.viewState = 0;
                                        this.confirmOpen = false;
                                        this.subPage = 0;
                                    }
                                    break;
                                }

                                if (this.subPage == 2) {

                                    if (MainGame.pointInCellCheck(this.soundButtons[0],
                                            Game.cursorPoint, true)) {

                                        // This toggle also sets musicEnabled, which selects the frame
                                        // drawSystemPage shows for this subPage.
                                        Game.musicEnabled = true;

                                        this.controller.reloadMusic();

                                        this.viewState = 1;
                                        break;
                                    }
                                    if (MainGame.pointInCellCheck(
                                            this.soundButtons[1],
                                            Game.cursorPoint, true)) {

                                        Game.musicEnabled = false;
                                        this.controller.pauseMusic();
                                        this.viewState = 1;
                                        break;
                                    }
                                    if (MainGame.pointInCellCheck(
                                            this.soundButtons[2],
                                            Game.cursorPoint, true)) {

                                        this.viewState = 0;
                                        this.confirmOpen = false;
                                        this.subPage = 0;
                                    }
                                    break;
                                }

                                if (this.subPage == 3) {

                                    if (MainGame.hitTestRect(Game.touchZones[1],
                                            Game.cursorPoint)) {

                                        this.helpLines = null;
                                        this.helpScroll = 0;
                                        this.viewState = 0;
                                        this.confirmOpen = false;
                                        this.subPage = 0;
                                    }
                                    break;
                                }

                                // Option 4 asks for confirmation. Confirming clears mainButtons,
                                // resets to mode 0, switches to coverState and sets
                                // GameMenuScreen's static state; cancelling returns to the option
                                // list.
                                if (this.subPage == 4) {

                                    if (MainGame.pointInCellCheck(this.dialogButtons[2],
                                            Game.cursorPoint, true)) {

                                        this.mainButtons = null;

                                        this.shopMode = 0;
                                        this.viewState = 0;
                                        this.screenMode = 0;

                                        this.controller.setGameState(this.controller.coverState, -1, true, true, true);

                                        this.controller.coverState.menuReady = false;

                                        GameMenuScreen.screenState = 3;

                                        GameMenuScreen.subState = 0;
                                        break;
                                    }
                                    if (MainGame.pointInCellCheck(
                                            this.dialogButtons[1],
                                            Game.cursorPoint, true)) {

                                        this.viewState = 0;
                                        this.confirmOpen = false;
                                        this.subPage = 0;
                                    }
                                }
                            }
                            break;
                        }

                        // With confirmOpen set on the save option, this handles the overwrite
                        // dialog. Confirm runs the same checks as a direct save, and cancel only
                        // closes the dialog.
                        if (this.subPage == 1) {
                            if (MainGame.pointInCellCheck(this.dialogButtons[2],
                                    Game.cursorPoint, true)) {

                                if (isSpecialMap()) {
                                    SceneHelper.addMessage("\u7279\u6b8a\u573a\u666f\u4e0d\u80fd\u4fdd\u5b58", true);
                                    break;
                                }
                                if (!Game.isFirstRun) {
                                    SceneHelper.addMessage("\u6559\u5b66\u5173\u5361\u4e0d\u80fd\u4fdd\u5b58", true);
                                    break;
                                }

                                SceneHelper.saveToSlot(this.controller,
                                        this.saveSlot);

                                this.confirmOpen = false;

                                SceneHelper.addMessage(this.controller.saver.saved ? "\u5b58\u6863\u6210\u529f" : "\u5b58\u6863\u5931\u8d25", true);
                                break;
                            }
                            if (MainGame.pointInCellCheck(
                                    this.dialogButtons[1],
                                    Game.cursorPoint, true)) {
                                this.confirmOpen = false;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }

            } else if (this.screenMode != 1) {
                if (this.screenMode == 2) {

                    // The shop view maps closeButtons hits: 0 opens the wheel, 1 to 3 call
                    // BattleScene.sendFee with codes 2, 4 and 3, each after its own check, and 4
                    // claims the supply reward. Options 0 to 3 need Game.hasSaveData first.
                    if (this.viewState == 0) {

                        switch (MainGame.indexOfHit(this.closeButtons,
                                Game.cursorPoint)) {
                        case 0:

                            if (!Game.hasSaveData) {
                                SceneHelper.addMessage("\u529f\u80fd\u672a\u6fc0\u6d3b", true);
                                break outer;
                            }
                            this.shopMode = 3;

                            this.viewState = 1;

                            // The wheel draws from two sprites loaded from the same J_01 resource.
                            // rollRewards fills rewardTable before any spin can stop.
                            this.lotterySprite = new Animation("/rpg/sprite/J_01");

                            this.lotteryButtons = this.lotterySprite.getFrame(4).boxes;

                            this.lotteryIconSprite = new Animation("/rpg/sprite/J_01");

                            rollRewards();

                            this.baseSprite
                                    .defineSlot(
                                            this.baseSprite.slots,
                                            0,
                                            0,
                                            0,
                                            0,
                                            0,
                                            1,
                                            -1,
                                            Game.playerStats.statusSprite, 0);

                            break;

                        case 1:

                            if (!Game.hasSaveData) {
                                SceneHelper.addMessage("\u529f\u80fd\u672a\u6fc0\u6d3b", true);
                                break outer;
                            }
                            if (Game.actionIndex >= 9999999) {
                                SceneHelper.addMessage("\u91d1\u5e01\u5df2\u6ee1", true);
                                break outer;
                            }
                            BattleScene.sendFee(2);
                            break;

                        case 2:

                            if (!Game.hasSaveData) {
                                SceneHelper.addMessage("\u529f\u80fd\u672a\u6fc0\u6d3b", true);
                                break outer;
                            }
                            if (Game.playerStats.level >= 99) {
                                SceneHelper.addMessage("\u5df2\u6ee1\u7ea7", true);
                                break outer;
                            }
                            BattleScene.sendFee(4);
                            break;

                        case 3:
                            if (!Game.hasSaveData) {
                                SceneHelper.addMessage("\u529f\u80fd\u672a\u6fc0\u6d3b", true);
                                break outer;
                            }
                            if (Game.hardMode) {
                                SceneHelper.addMessage("\u5df2\u5f00\u542f", true);
                                break outer;
                            }
                            BattleScene.sendFee(3);
                            break;

                        case 4:

                            claimSupplyReward();

                            break;

                        default:
                            break;
                        }

                        // Touch zone 1 leaves the shop for the map and resets the shop state.
                        if (MainGame.hitTestRect(
                                Game.touchZones[1],
                                Game.cursorPoint)) {

                            this.controller.setGameState(
                                    this.controller.mapState, -1, true, false, true);

                            this.shopMode = 0;
                            this.shopStep = 0;
                        }

                    } else if (this.viewState == 1) {

                        switch (this.shopStep) {

                        case 0:

                            // Without a dialog: while idle, button 8 starts a spin and button 9
                            // closes the wheel. While spinning, button 8 opens the payment prompt
                            // and button 9 stops and resets the speed. When stopped, button 8
                            // spins again and button 9 returns to idle.
                            if (!this.confirmOpen) {

                                if (this.rollStep == 0) {
                                    if (MainGame.pointInCellCheck(
                                            this.lotteryButtons[8],
                                            Game.cursorPoint, true)) {

                                        this.rollStep = 1;

                                    } else if (MainGame.pointInCellCheck(
                                            this.lotteryButtons[9],
                                            Game.cursorPoint, true)) {

                                        this.viewState = 0;
                                    }

                                } else if (this.rollStep == 2) {
                                    if (MainGame.pointInCellCheck(
                                            this.lotteryButtons[8],
                                            Game.cursorPoint, true)) {

                                        this.rollStep = 6;
                                        this.confirmOpen = true;
                                        this.textScroll = 0;
                                    } else if (MainGame.pointInCellCheck(
                                            this.lotteryButtons[9],
                                            Game.cursorPoint, true)) {

                                        this.rollStep = 0;
                                        this.rollCounter = 0;
                                    }

                                } else if (this.rollStep == 4) {
                                    if (MainGame.pointInCellCheck(
                                            this.lotteryButtons[8],
                                            Game.cursorPoint, true)) {

                                        this.rollStep = 1;

                                    } else if (MainGame.pointInCellCheck(
                                            this.lotteryButtons[9],
                                            Game.cursorPoint, true)) {

                                        this.rollStep = 0;
                                        this.rollCounter = 0;
                                    }

                                }

                            } else if (this.rollStep == 6) {
                                if (MainGame.pointInCellCheck(
                                        this.lotteryButtons[8],
                                        Game.cursorPoint, true)
                                        || MainGame.pointInCellCheck(
                                                this.dialogButtons[2],
                                                Game.cursorPoint, true)) {

                                    // Paying 50000 switches to slowing and draws fresh reward
                                    // values. Otherwise the wheel goes back to spinning and
                                    // BattleScene.sendFee(2) is called.
                                    if (Game.actionIndex >= 50000) {

                                        Game.actionIndex -= 50000;
                                        this.rollStep = 3;
                                        rollRewards();
                                        this.confirmOpen = false;
                                    } else {
                                        this.rollStep = 7;
                                        this.textScroll = 0;
                                        this.rollStep = 2;
                                        this.confirmOpen = false;

                                        BattleScene.sendFee(2);

                                    }

                                } else if (MainGame.pointInCellCheck(
                                        this.lotteryButtons[9],
                                        Game.cursorPoint, true)
                                        || MainGame.pointInCellCheck(
                                                this.dialogButtons[1],
                                                Game.cursorPoint, true)) {

                                    this.rollStep = 2;
                                    this.confirmOpen = false;
                                }
                            } else if (this.rollStep == 7) {
                                if (MainGame.pointInCellCheck(
                                        this.lotteryButtons[8],
                                        Game.cursorPoint, true)
                                        || MainGame.pointInCellCheck(
                                                this.dialogButtons[2],
                                                Game.cursorPoint, true)) {

                                    BattleScene.sendFee(2);

                                    this.confirmOpen = false;
                                    this.rollStep = 2;
                                } else if (MainGame.pointInCellCheck(
                                        this.lotteryButtons[9],
                                        Game.cursorPoint, true)
                                        || MainGame.pointInCellCheck(
                                                this.dialogButtons[1],
                                                Game.cursorPoint, true)) {

                                    this.rollStep = 2;
                                    this.confirmOpen = false;

                                }

                            }

                            // spin up, keep spinning, then slow down and hand out a reward
                            if (this.rollStep == 1) {

                                // Speeding up adds 0 + 1 + ... + 9 = 45 to the phase over ten
                                // updates. The counter then reaches 10 and the wheel moves to
                                // steady spinning, which adds 10 per update.
                                if (this.rollCounter < 10) {

                                    this.rollPhase += this.rollCounter;

                                    this.rollCounter += 1;

                                } else {

                                    this.rollStep = 2;
                                    this.rollPhase += this.rollCounter;

                                }

                            } else if (this.rollStep == 2) {

                                this.rollPhase += this.rollCounter;

                            } else if (this.rollStep == 3) {

                                // Slowing adds 10, 9 and so on down to 2, that is 54 in all,
                                // before it stops with the counter at 1. A new spin then speeds up
                                // from 1.
                                if (this.rollCounter > 1) {

                                    this.rollPhase += this.rollCounter;

                                    this.rollCounter -= 1;

                                } else {

                                    this.rollStep = 4;

                                    // The reward kind drawn picks a rewardTable row. Its value is
                                    // queued for applyRewards and shown with the label of that
                                    // kind.
                                    int kind = GameUtil.nextIntInRange(0, 2);

                                    this.rewardQueue.addElement(new Integer(kind));

                                    switch (kind) {
                                    case 0:

                                        SceneHelper.addMessage(
                                                this.moneyLabels[kind] + ":"
                                                        + this.rewardTable[kind][1],
                                                true);
                                        break;

                                    case 1:

                                        SceneHelper.addMessage(this.moneyLabels[kind]
                                                + ":"
                                                + supplies[this.rewardTable[kind][0]].name + ","
                                                        + this.rewardTable[kind][1] + "\u4e2a", true);
                                        break;

                                    case 2:
                                        // The equipment reward stores an item id, so itemBase is
                                        // subtracted to reach its definition.
                                        SceneHelper.addMessage(this.moneyLabels[kind]
                                                + ":"
                                                + equipments[(this.rewardTable[kind][0] - this.itemBase)].name, true);
                                        break;

                                    default:
                                        break;
                                    }

                                    if (!this.rewardsApplied) {
                                        this.rewardsApplied = true;
                                        applyRewards();
                                    }

                                }

                            }

                            break;

                        default:
                            break;
                        }

                    }

                } else if (this.screenMode == 3) {

                    // Mode 3 save screen. With a dialog open, confirm saves over the slot under
                    // the same map checks, and cancel closes the dialog and selects slot 0. Both
                    // null dialogButtons, so the next dialog reloads them.
                    if (this.confirmOpen) {

                        if (MainGame.pointInCellCheck(this.dialogButtons[2],
                                Game.cursorPoint, true)) {
                            if (isSpecialMap()) {

                                SceneHelper.addMessage("\u7279\u6b8a\u573a\u666f\u4e0d\u80fd\u4fdd\u5b58", true);

                            } else if (!Game.isFirstRun) {

                                SceneHelper.addMessage("\u6559\u5b66\u5173\u5361\u4e0d\u80fd\u4fdd\u5b58", true);

                            } else {

                                SceneHelper.saveToSlot(this.controller, this.saveSlot);

                                this.dialogButtons = null;
                                this.confirmOpen = false;
                                SceneHelper.addMessage(this.controller.saver.saved ? "\u5b58\u6863\u6210\u529f" : "\u5b58\u6863\u5931\u8d25", true);
                            }
                        } else if (MainGame.pointInCellCheck(
                                this.dialogButtons[1], Game.cursorPoint,
                                true)) {

                            this.dialogButtons = null;
                            this.confirmOpen = false;
                            this.saveSlot = 0;
                        }
                    } else if (MainGame.hitTestRect(Game.touchZones[1],
                            Game.cursorPoint)) {

                        this.controller.setGameState(this.controller.mapState, -1,
                                true, false, true);
                    } else {
                        // Only slots 0 to 2 can be selected. As on the system page, the first tap
                        // selects a slot and a second tap on it saves or asks to overwrite.
                        int slot = MainGame.indexOfHit(this.saveButtons, Game.cursorPoint);

                        if ((slot != -1) && (slot < 3) && (this.saveSlot != slot)) {
                            this.saveSlot = slot;

                            slot = -1;
                        }
                        if ((slot != -1) && (this.saveSlot == slot)) {
                            if (Game.slotLoaded[this.saveSlot]) {
                                this.dialogButtons = this.uiSprite.getFrame(0).boxes;
                                this.confirmOpen = true;
                            } else if (isSpecialMap()) {
                                SceneHelper.addMessage("\u7279\u6b8a\u573a\u666f\u4e0d\u80fd\u4fdd\u5b58", true);
                            } else if (!Game.isFirstRun) {

                                SceneHelper.addMessage("\u6559\u5b66\u5173\u5361\u4e0d\u80fd\u4fdd\u5b58", true);
                            } else {
                                SceneHelper.saveToSlot(this.controller, this.saveSlot);
                                SceneHelper.addMessage(this.controller.saver.saved ? "\u5b58\u6863\u6210\u529f" : "\u5b58\u6863\u5931\u8d25", true);
                            }
                        }
                    }
                }
            }
        }

        // Clears the tap after any branch so it is not handled again on the next update.
        Game.resetCursor();
    }

    /**
     * Chooses the mission text that drawInfoPanel shows. The value is not range-checked, so it
     * must index missions.
     */
    public final void setMissionIndex(int index) {
        this.missionIndex = index;
    }

    @Override
    public final void pointerReleased() {
    }

    public final int getMissionIndex() {
        return this.missionIndex;
    }

    /**
     * Loads the dialog sprite and its boxes on their own, for use without a full load().
     */
    public final void loadUiSprite() {
        if (this.uiSprite == null) {

            this.uiSprite = new Animation("/rpg/sprite/UI_09");

            this.dialogButtons = this.uiSprite.getFrame(0).boxes;
        }
    }

    /**
     * Releases the dialog sprite. dialogButtons keeps the array it held.
     */
    public final void unloadUiSprite() {
        if (this.uiSprite != null) {
            this.uiSprite.release();
            this.uiSprite = null;
        }
    }

    /**
     * Compares each stem plus ".map" with the current map name using equals, so the match is exact
     * and case-sensitive. The first match ends the search.
     */
    public final boolean isSpecialMap() {
        boolean found = false;

        for (int i = 0; i < this.mapNames.length; i++) {
            if ((this.mapNames[i] + ".map")
                    .equals(this.controller.mapState.mapManager.mapName)) {
                found = true;

                break;
            }
        }

        return found;
    }
}
