/*
 * Runs one frame of the map screen in update. A modal overlay (the death prompt, a pending reward
 * or any nonzero sceneState) takes the tap and freezes everything else. Otherwise, in this order,
 * come HUD taps, joystick steering, every actor's update, triggers, map links, the camera, tips,
 * auto-potions, the combo and invulnerability timers and the boss hold. render draws the map, then
 * the tips, bars and combo, then the modal popups on top. sceneState, deathState and messageQueue
 * are static and shared with other code, and menuRegions, which nearly every method reads, exists
 * only once load has run.
 */
package app.battle;

import app.Enemy;
import app.Hero;
import app.KeyFlags;
import app.animation.Animation;
import app.animation.Box;
import app.event.EventTrigger;
import app.map.TileMap;
import app.pathfind.PathFinder;
import app.scene.MenuScene;
import app.scene.StatusTip;
import app.sprite2.Actor;
import app.util.GameUtil;
import cat.platform.j2me.VirtualJoystick;
import com.nordanex.ShanZhaiActivity;
import game.Game;
import game.GameScene;
import game.MainGame;
import game.save.RecordWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map screen (MainGame.mapState): walking with the joystick, talking, fighting, the HUD,
 * death and revive, and the doors to the in-game menu and the shop. load() loads the HUD and the
 * item icons and reloads a cleared map, unload() frees them, update() is the per-frame update and
 * tap handling, and render() draws the map with its actors and the overlays.
 *
 * The HUD is frame 0 of UI_07, drawn at the screen centre; its boxes are menuRegions (centre
 * relative): 0 stats panel, 1 HP bar, 2 MP bar, 3 rage bar, 4 exp bar, 5 level, 6 gold, 7 menu, 8
 * shop, 9 system page, 10 save slots, 11 attack, 12..15 skills 0..3, 16 HP potion, 17 MP potion,
 * 18 boss HP bar, 19 combo counter, 20 reward text, 21 reward OK, 22 revive text, 23 revive
 * button, 26 talk. Frame 1 is the stats panel, frame 2 the reward popup and frame 3 the revive
 * prompt.
 */
public final class BattleScene implements GameScene {

    /**
     * 0 is free play; any other value is a modal overlay, and the joystick is locked.
     */
    public static int sceneState = 0;

    /**
     * 0 alive, 1 the hero is dead and the revive point (fee 5) is waiting for an answer.
     */
    public static int deathState = 0;

    /**
     * The fee point last sent, 1..6.
     */
    public static int pendingFeeIndex = 0;

    /**
     * StatusTips shown over the hero until they expire.
     */
    public static Vector messageQueue = new Vector();

    // MP and rage each skill costs; skill 3 takes a full rage bar.
    private static final int[] skillMp = { 10, 20, 30, 0 };

    /**
     * Read with the same index as skillMp inside a loop over skillMp.length, so both arrays need
     * one entry per skill region, 12 to 15.
     */
    private static final int[] skillRage = { 0, 0, 0, 100 };

    // The NPC ids of the party; the first is the main hero.
    private static final int[] heroIds = { 0 };

    public TileMap mapManager;

    public MainGame gameContext;

    public PathFinder pathFinder;

    /**
     * Indexed by Hero.heroIndex; null until initHeroes or reset runs.
     */
    public Hero[] heroes;

    /**
     * The bosses of the current map (enemy groups 1 to 5 add themselves).
     */
    public Vector bosses = new Vector();

    /**
     * The items the auto-potion uses: 0..2 for HP, 3..5 for MP.
     */
    public int hpPotionSlot = 0;

    /**
     * Slots 0 and 3 are the defaults reset restores. Both slot fields index KeyFlags.itemCounts,
     * MenuScene.supplies and the icon frames directly.
     */
    public int mpPotionSlot = 3;

    /**
     * Item icons; frame i is item i.
     */
    public Animation iconSprite;

    /**
     * Taken from frame 0 of the HUD sheet by load. unload leaves it set even though it nulls the
     * sheet.
     */
    public Box[] menuRegions;

    public int flashType;

    /**
     * Frames left of the flash effect; MainGame takes no input while it is above 0.
     */
    public int flashFrames;

    /**
     * Picks only the colour and shape of the drops. Whether weather shows at all depends on
     * weatherDrops being set.
     */
    public int weatherType;

    /**
     * While true, update takes only the OK tap and render shows the reward popup.
     */
    public boolean hasPendingReward;

    private Animation hudSprite;

    // Rain or snow: x and y of each drop, and the fall per frame.
    private int[][] weatherDrops;

    private int weatherSpeed;

    // Two (kind, amount) pairs; kind -1 is gold, any other kind >= 0 an itemCounts index.
    private int[] pendingReward = new int[4];

    /**
     * 0 means the invulnerability timer has not started.
     */
    private long invulnerableSince;

    public BattleScene(MainGame game) {
        // The map and the path finder get this scene at construction. The party is built later by
        // initHeroes or reset.
        this.gameContext = game;
        this.mapManager = new TileMap(this);
        this.pathFinder = new PathFinder(this);
    }

    public static void sendFee(int i) {
        // Points are 1-based here and 0-based for send_fee, so point 5 goes out as 4;
        // pendingFeeIndex keeps the 1-based value.
        pendingFeeIndex = i;
        ShanZhaiActivity.getInstance().send_fee(i - 1);
    }

    public static void enqueueMessage(StatusTip t) {
        messageQueue.addElement(t);
    }

    public final Hero getMainHero() {
        return this.heroes[Hero.heroIndex];
    }

    public final void setMainHero(int i) {
        // All three change together: heroIndex picks the hero, playerStats is the hero
        // Hero.changeEquipment counts on, and focusActorId names the same hero. centerPending asks
        // the map to recentre.
        Hero.heroIndex = i;
        Game.playerStats = this.heroes[i];
        Game.focusActorId = this.heroes[i].spriteId;
        this.mapManager.centerPending = true;
    }

    public final void applyToAllHeroes(int x, int y) {
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].setPosition(x, y);
        }
    }

    /**
     * After a map load: the party stands still, the main hero follows routes only when a script
     * gives one, and each other hero walks the trail of the one before it.
     */
    public final void resetHeroState() {
        // Behavior 0 for the main hero and 4 for the others. Faction is set back to 1 for the
        // whole party each time.
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].resetRoute();
            this.heroes[i].faction = 1;
            if (i == Hero.heroIndex) {
                this.heroes[i].setBehavior(0);
            } else {
                this.heroes[i].setBehavior(4);
            }
        }
        Game.focusActorId = this.getMainHero().spriteId;
    }

    /**
     * Builds the party, each hero following the one before it, and makes the first one the
     * player.
     */
    public final void initHeroes() {
        this.heroes = new Hero[heroIds.length];
        for (int i = 0; i < this.heroes.length; i++) {
            // The loop runs upward, so heroes[i - 1] already exists when hero i is given it as its
            // parent; hero 0 gets null.
            this.heroes[i] = new Hero(heroIds[i], i == 0 ? null : this.heroes[i - 1],
                    this.pathFinder, this.mapManager);
            // The stats part of the HUD shows until a script hides it.
            this.heroes[i].statsVisible = true;
        }
        // Hands the shared skill state back to the first hero with no skill casting.
        Hero.heroIndex = 0;
        Hero.activeSkill = -1;
        Game.playerStats = this.heroes[0];
    }

    /**
     * New game: a fresh party at level 1 with full HP and MP, and the screen state cleared.
     */
    public final void reset() {
        this.initHeroes();
        for (int i = 0; i < this.heroes.length; i++) {
            // setLevel(1) recomputes the maxima, and refill must follow it. With no bonus set, the
            // new party starts at 100 HP and 50 MP.
            this.heroes[i].setLevel(1);
            this.heroes[i].refill();
            this.heroes[i].angerPoints[0] = 0;
        }
        // The statics are cleared as well, since they outlive the old party.
        deathState = 0;
        sceneState = 0;
        messageQueue.removeAllElements();
        this.flashType = 0;
        this.flashFrames = 0;
        this.weatherType = 0;
        this.hasPendingReward = false;
        this.hpPotionSlot = 0;
        this.mpPotionSlot = 3;
    }

    /**
     * Script command SetWeather: type 1 rain, 2 snow (0 none), count drops falling speed pixels a
     * frame.
     */
    public final void setWeather(int type, int count, int speed) {
        this.weatherType = type;
        this.weatherSpeed = speed;
        // Drops are scattered at random over the design area. A count of 0 gives an empty array,
        // and drawWeather then draws nothing.
        this.weatherDrops = new int[count][2];
        for (int i = 0; i < count; i++) {
            this.weatherDrops[i][0] = GameUtil.nextInt(Game.designWidth);
            this.weatherDrops[i][1] = GameUtil.nextInt(Game.designHeight);
        }
    }

    public final void setPendingReward(int kindA, int amountA, int kindB, int amountB) {
        // A kind of -2 or lower is ignored by both rewardText and applyReward, which leaves one of
        // the two pairs empty.
        this.pendingReward[0] = kindA;
        this.pendingReward[1] = amountA;
        this.pendingReward[2] = kindB;
        this.pendingReward[3] = amountB;
        this.hasPendingReward = true;
    }

    @Override
    public final void unload() {
        // The sprites are released and nulled so load builds them again; the map is cleared last.
        if (this.hudSprite != null) {
            this.hudSprite.release();
            this.hudSprite = null;
        }
        if (this.iconSprite != null) {
            this.iconSprite.release();
            this.iconSprite = null;
        }
        this.mapManager.clear();
    }

    @Override
    public final void load() {
        if (this.hudSprite == null) {
            this.hudSprite = new Animation("/rpg/sprite/UI_07");
            // menuRegions is refreshed only with a fresh HUD sheet, since both come from the same
            // load.
            this.menuRegions = this.hudSprite.getFrame(0).boxes;
        }
        if (this.iconSprite == null) {
            this.iconSprite = new Animation("/rpg/sprite/UI_11");
        }
        this.mapManager.reloadMap();
    }

    @Override
    public final void pointerReleased() {
    }

    /**
     * Only the map is written here; the potion slots go in GameSaver's header.
     */
    @Override
    public final void writeTo(RecordWriter writer) {
        // readFrom must read exactly what this writes, and both go through the map alone.
        this.mapManager.writeTo(writer);
    }

    @Override
    public final void readFrom(DataInputStream reader) throws IOException {
        this.mapManager.readFrom(reader);
    }

    @Override
    public final void update() {
        Hero hero = this.getMainHero();

        // An open overlay takes the taps and holds the map still.
        if (deathState != 0 || sceneState != 0 || this.hasPendingReward) {
            if (deathState == 1) {
                // Tapping the revive button sends point 5 again; deathState stays 1 on this path.
                if (MainGame.pointInCellCheck(this.menuRegions[23], Game.cursorPoint, true)) {
                    sendFee(5);
                }
            } else if (this.hasPendingReward) {
                if (MainGame.pointInCellCheck(this.menuRegions[21], Game.cursorPoint, true)) {
                    this.applyReward();
                }
            }
            Game.resetCursor();
            return;
        }

        // HUD buttons, only while no script runs.
        if (Game.scriptsIdle) {
            // Only one HUD tap is handled per frame, tested in this order. The menu buttons return
            // at once because the scene is being switched.
            if (this.tapped(7)) {
                this.openMenu(0, 0);
                return;
            } else if (this.tapped(8)) {
                this.openMenu(2, 0);
                return;
            } else if (this.tapped(9)) {
                this.openMenu(0, 5);
                return;
            } else if (this.tapped(10)) {
                this.openMenu(3, 0);
                return;
            } else if (this.tapped(11)) {
                // Attack: sequence 20 + facing plays once, and its attack boxes hit through
                // Tower.attackTargets while it runs.
                if (!hero.dead && hero.sprite.sequenceIndex < 8) {
                    hero.playAnimation(20 + (hero.getDirection() < 4 ? hero.getDirection() : 0), 1);
                }
            } else if (this.tapped(16)) {
                // A full bar only shows a tip and spends nothing. The HP potion's tip type is 0
                // and the MP potion's is 5.
                if (hero.health[0] >= hero.health[1]) {
                    enqueueMessage(new StatusTip(0x65, 0));
                } else {
                    this.drinkPotion(this.hpPotionSlot, hero.health, 0);
                }
            } else if (this.tapped(17)) {
                if (hero.mp[0] >= hero.mp[1]) {
                    enqueueMessage(new StatusTip(0x66, 0));
                } else {
                    this.drinkPotion(this.mpPotionSlot, hero.mp, 5);
                }
            } else {
                for (int i = 0; i < skillMp.length; i++) {
                    if (this.tapped(12 + i)) {
                        // MP is checked before rage, so a skill short of both shows only the MP
                        // tip. Example: skill 1 needs 20 MP; with 15 the tip 0x6e appears and
                        // nothing is spent.
                        if (hero.mp[0] < skillMp[i]) {
                            enqueueMessage(new StatusTip(0x6e, 0));
                        } else if (hero.angerPoints[0] < skillRage[i]) {
                            enqueueMessage(new StatusTip(0x6f, 0));
                        } else if (!hero.dead && hero.sprite.sequenceIndex < 8) {
                            // Skill i plays sequence 24 + i once.
                            hero.mp[0] -= skillMp[i];
                            // Costs are paid only when the hero can act, so a tap that fails a
                            // check costs nothing. activeSkill marks the skill until its sequence
                            // 24 + i ends.
                            hero.angerPoints[0] -= skillRage[i];
                            Hero.activeSkill = i;
                            hero.playAnimation(24 + i, 1);
                        }
                        // Stops at the first tapped skill region whether or not the skill fired.
                        break;
                    }
                }
            }
        }

        // Joystick: 0 degrees is right and 90 down, as the pad measures them.
        VirtualJoystick pad = Game.joystick;
        // The drag must exceed 10, and steering waits until the hero isStopped, so a held drag
        // gives one step at a time instead of a change of course in mid-step.
        if (Game.scriptsIdle && pad.pressed && pad.dragDistance > 10 && !hero.dead && hero.isStopped()) {
            float angle = pad.angleDegrees;
            // Example: 100 degrees falls in (45, 135) and steers down. Angles above 135 or below
            // -135 steer left.
            if (angle >= -45 && angle <= 45) {
                hero.steerRight(this.mapManager);
            } else if (angle > 45 && angle < 135) {
                hero.steerDown(this.mapManager);
            } else if (angle >= -135 && angle < -45) {
                hero.steerUp(this.mapManager);
            } else {
                hero.steerLeft(this.mapManager);
            }
        }

        // Every actor moves, runs its AI and animates; enemies fight here.
        Actor a = this.mapManager.actors.head;
        while (a != null) {
            // next is read before update, so an actor that unlinks itself during its update does
            // not break the walk.
            Actor next = a.next;
            a.update(this.mapManager);
            a = next;
        }
        // Cleared once the sprite leaves the skill's sequence, so activeSkill is set only while
        // the cast plays.
        if (Hero.activeSkill != -1 && hero.sprite.sequenceIndex != 24 + Hero.activeSkill) {
            Hero.activeSkill = -1;
        }

        // Coins that reach the hero pay gold and exp.
        hero.collectCoins(this.mapManager);

        // Triggers may remove themselves or load another map, so walk them from the end.
        for (int i = this.mapManager.triggers.size() - 1; i >= 0; i--) {
            // Rechecked because a trigger can shrink the list by more than one entry. Type 1
            // triggers are not run here, and the first trigger that returns true ends the pass.
            if (i < this.mapManager.triggers.size()) {
                EventTrigger trigger = (EventTrigger) this.mapManager.triggers.elementAt(i);
                if (trigger.triggerType != 1 && trigger.trigger(this)) {
                    break;
                }
            }
        }

        // Map links, checked when the hero enters a new tile.
        if (hero.tileChanged) {
            // Run only on a tile change, so standing on a link does not fire it every frame.
            this.mapManager.triggerRegion(hero.x, hero.y);
        }

        this.mapManager.centerOnHero();

        // Walked backwards so that removing an expired tip does not skip the next one.
        for (int i = messageQueue.size() - 1; i >= 0; i--) {
            StatusTip tip = (StatusTip) messageQueue.elementAt(i);
            tip.tick();
            if (!tip.isActive()) {
                messageQueue.removeElementAt(i);
            }
        }

        // Auto-potion below 30 percent.
        if (!hero.dead && hero.health[0] > 0) {
            // Example: a maximum of 200 gives a threshold of 60, so 59 HP drinks. Integer division
            // makes the threshold 0 when the maximum is below 4, and the auto-potion then never
            // fires. A hero at 0 HP is excluded by the test above.
            if (hero.health[0] < hero.health[1] * 30 / 100
                    && this.drinkPotion(this.hpPotionSlot, hero.health, 0)) {
                // The tip 0x67 is added after drinkPotion's own tip, so an auto-drink shows two
                // tips.
                enqueueMessage(new StatusTip(0x67, 0));
            }
            if (hero.mp[0] < hero.mp[1] * 30 / 100
                    && this.drinkPotion(this.mpPotionSlot, hero.mp, 5)) {
                enqueueMessage(new StatusTip(0x67, 0));
            }
        }

        // A combo ends two seconds after its last hit.
        if (Game.comboState != -1 && System.currentTimeMillis() - Game.lastHitTime > 2000) {
            Game.comboHits = 0;
            Game.comboState = -1;
        }

        // deathState guards this, so point 5 is sent once per death. The hero counts as dead at 0
        // HP or with the dead flag set.
        if (deathState == 0 && (hero.health[0] <= 0 || hero.dead)) {
            deathState = 1;
            sendFee(5);
        }

        // A paid revive gets the same short invulnerability as the revive after a boss fight,
        // and it ends two seconds later.
        if (Game.revived) {
            Game.revived = false;
            Game.invulnerable = true;
        }
        if (Game.invulnerable) {
            // The two seconds start on the first frame that sees Game.invulnerable, not when it
            // was switched on.
            if (this.invulnerableSince == 0) {
                this.invulnerableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.invulnerableSince > 2000) {
                Game.invulnerable = false;
                this.invulnerableSince = 0;
            }
        }

        // The hold after a boss falls ends once every fallen boss has played its sequence out.
        if (Enemy.halted) {
            // over stays true when there are no bosses or when no fallen boss still has a sprite
            // playing, and the hold then ends on this update.
            boolean over = true;
            for (int i = 0; i < this.bosses.size(); i++) {
                Enemy boss = (Enemy) this.bosses.elementAt(i);
                if (boss.health[0] <= 0 && boss.sprite != null && !boss.sprite.isFinished()) {
                    over = false;
                }
            }
            if (over) {
                Enemy.halted = false;
            }
        }

        Game.resetCursor();
    }

    @Override
    public final void render(Graphics g) {
        // true draws the actors among the middle layer; the map calls drawWeather and drawHud.
        this.mapManager.render(g, true);
        // Resets any clip the map left narrowed, so the overlays can draw across the whole design
        // area.
        g.setClip(0, 0, Game.designWidth, Game.designHeight);

        Game.joystick.paint(g);

        // Status tips over the hero's head, the newest lowest.
        Hero hero = this.getMainHero();
        int x = hero.x - this.mapManager.camX;
        // Tips start at the top of the hero's figure and are centred on hero.x.
        int y = hero.getBottom() - hero.height - this.mapManager.camY;
        for (int i = messageQueue.size() - 1; i >= 0; i--) {
            String text = ((StatusTip) messageQueue.elementAt(i)).getText();
            if (text != null) {
                GameUtil.drawOutlinedText(text, x - g.getFont().stringWidth(text) / 2, y, g);
                y -= g.getFont().getHeight();
            }
        }

        // Boss HP bars, one under the other.
        Box bar = this.menuRegions[18];
        int row = 0;
        for (int i = 0; i < this.bosses.size(); i++) {
            Enemy boss = (Enemy) this.bosses.elementAt(i);
            if (boss.visible && boss.health[0] > 0) {
                // Only visible, living bosses take a row, so the bars stack without gaps, each
                // bar.height + 2 pixels below the one before.
                drawBar(g, bar.x + Game.centerX, bar.y + Game.centerY + row * (bar.height + 2),
                        bar.width, bar.height, boss.health[0], boss.health[1], 0xFF0000);
                row++;
            }
        }

        // Combo: the label (A_00 sequence 25) in the box, then one digit per box width.
        if (Game.comboState != -1 && Game.comboHits > 0) {
            Box box = this.menuRegions[19];
            Game.comboLabelSprite.paint(g, box.x + Game.centerX, box.y + Game.centerY);
            // update follows each paint, so these sprites advance once per render.
            Game.comboLabelSprite.update();
            String digits = String.valueOf(Game.comboHits);
            for (int i = 0; i < digits.length(); i++) {
                // Each character becomes its digit, 0 to 9, and picks that digit's sprite.
                // Example: 12 hits draw "1" one box width right of the label and "2" two widths
                // right.
                int d = digits.charAt(i) - '0';
                Game.comboDigitSprites[d].paint(g, box.x + Game.centerX + box.width * (i + 1), box.y + Game.centerY);
                Game.comboDigitSprites[d].update();
            }
        }

        // Flash: flashType 1 flashes white, any other value black. MainGame waits for it to end.
        if (this.flashFrames > 0) {
            g.setColor(this.flashType == 1 ? 0xFFFFFF : 0x000000);
            g.fillRect(0, 0, Game.designWidth, Game.designHeight);
            // Counted down per render call, not per update.
            this.flashFrames--;
        }

        // The death prompt takes precedence over the reward popup when both are pending.
        if (deathState == 1) {
            this.hudSprite.getFrame(3).paint(g, Game.centerX, Game.centerY);
        } else if (this.hasPendingReward) {
            this.hudSprite.getFrame(2).paint(g, Game.centerX, Game.centerY);
            Box box = this.menuRegions[20];
            g.setColor(0xFFFFFF);
            int line = 0;
            for (int i = 0; i < 4; i += 2) {
                String text = this.rewardText(this.pendingReward[i], this.pendingReward[i + 1]);
                // A null text skips its line, so a single reward sits on the first line.
                if (text != null) {
                    g.drawString(text, box.x + Game.centerX, box.y + Game.centerY + line * g.getFont().getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                    line++;
                }
            }
        }
    }

    /**
     * Rain (type 1, or any type but 2) or snow (type 2) over the map.
     */
    public final void drawWeather(Graphics g) {
        if (this.weatherDrops == null) {
            return;
        }
        // Snow is white 3 by 3 squares moved sideways by nextInt(3) - 1. Rain is a short slanted
        // line drifting one pixel left per call.
        g.setColor(this.weatherType == 2 ? 0xFFFFFF : 0xA0B8FF);
        for (int i = 0; i < this.weatherDrops.length; i++) {
            int[] drop = this.weatherDrops[i];
            if (this.weatherType == 2) {
                g.fillRect(drop[0], drop[1], 3, 3);
                drop[0] += GameUtil.nextInt(3) - 1;
            } else {
                g.drawLine(drop[0], drop[1], drop[0] - 2, drop[1] + 8);
                drop[0] -= 1;
            }
            drop[1] += this.weatherSpeed;
            // A drop past the bottom wraps to the top by subtracting the height and gets a new
            // random x. Drops move only as they are drawn.
            if (drop[1] > Game.designHeight) {
                drop[1] -= Game.designHeight;
                drop[0] = GameUtil.nextInt(Game.designWidth);
            }
        }
    }

    /**
     * The HUD. A cutscene that draws this scene's map calls it too; it is drawn only while this
     * scene is the one on screen.
     */
    public final void drawHud(Graphics g) {
        // equals compares this scene with MainGame's current state, so a cutscene drawing this map
        // gets no HUD.
        if (!this.equals(this.gameContext.gameState)) {
            return;
        }
        Hero hero = this.getMainHero();
        g.setClip(0, 0, Game.designWidth, Game.designHeight);
        this.hudSprite.getFrame(0).paint(g, Game.centerX, Game.centerY);

        if (hero.statsVisible) {
            this.hudSprite.getFrame(1).paint(g, Game.centerX, Game.centerY);
            this.drawBar(g, 1, hero.health[0], hero.health[1], 0xE02020);
            this.drawBar(g, 2, hero.mp[0], hero.mp[1], 0x2040E0);
            this.drawBar(g, 3, hero.angerPoints[0], hero.angerPoints[1], 0xF0A000);
            this.drawBar(g, 4, Game.experience, hero.expToNext(), 0x20C020);
            g.setColor(0xFFFFFF);
            g.drawString("Lv" + hero.level, this.menuRegions[5].x + Game.centerX,
                    this.menuRegions[5].y + Game.centerY, Graphics.TOP | Graphics.LEFT);
            // Game.actionIndex is the gold count shown here; applyReward adds gold, kind -1, to
            // it.
            g.drawString("" + Game.actionIndex, this.menuRegions[6].x + Game.centerX,
                    this.menuRegions[6].y + Game.centerY, Graphics.TOP | Graphics.LEFT);
        }

        // Potion buttons: the chosen item's icon and how many are left.
        this.drawPotion(g, this.menuRegions[16], this.hpPotionSlot);
        this.drawPotion(g, this.menuRegions[17], this.mpPotionSlot);
    }

    private boolean tapped(int region) {
        return MainGame.pointInCellCheck(this.menuRegions[region], Game.cursorPoint, true);
    }

    /**
     * Opens the in-game menu (MainGame.battleState) in a screen mode (0 menu pages, 2 shop, 3 save
     * slots) and, for mode 0, on a page. This scene keeps its resources meanwhile.
     */
    private void openMenu(int mode, int page) {
        // Both fields are set before setGameState switches scenes, and the cursor is reset so the
        // tap does not carry over.
        this.gameContext.battleState.screenMode = mode;
        this.gameContext.battleState.menuPage = page;
        Game.resetCursor();
        this.gameContext.setGameState(this.gameContext.battleState, -1, false, true, false);
    }

    /**
     * Uses one of item slot when any is left: stat[0] rises by the item's amount up to stat[1].
     */
    private boolean drinkPotion(int slot, int[] stat, int tipType) {
        // With a count of 0 nothing is used and no tip is shown.
        if (KeyFlags.itemCounts[slot] <= 0) {
            return false;
        }
        int amount = MenuScene.supplies[slot].restoreAmount;
        // Example: HP 90 of 100 and an item restoring 50 ends at 100. The item is still used up,
        // and the tip is given the full 50.
        stat[0] += amount;
        if (stat[0] > stat[1]) {
            stat[0] = stat[1];
        }
        KeyFlags.itemCounts[slot]--;
        enqueueMessage(new StatusTip(tipType, amount));
        return true;
    }

    private void applyReward() {
        // Gold is capped at 9999999 and each item count at 99. Example: 95 potions plus 10 gives
        // 99. A kind below -1 is skipped.
        for (int i = 0; i < 4; i += 2) {
            int kind = this.pendingReward[i];
            int amount = this.pendingReward[i + 1];
            if (kind == -1) {
                Game.actionIndex += amount;
                if (Game.actionIndex >= 9999999) {
                    Game.actionIndex = 9999999;
                }
            } else if (kind >= 0) {
                KeyFlags.itemCounts[kind] += amount;
                if (KeyFlags.itemCounts[kind] >= 99) {
                    KeyFlags.itemCounts[kind] = 99;
                }
            }
        }
        this.hasPendingReward = false;
    }

    /**
     * Kinds 0 to 5 name a supply and 6 and up name equipment kind - 6, so kind 46 names equipment
     * 40.
     */
    private String rewardText(int kind, int amount) {
        if (kind == -1) {
            return "金币x" + amount;
        } else if (kind >= 0 && kind < 6) {
            return MenuScene.supplies[kind].name + "x" + amount;
        } else if (kind >= 6) {
            return MenuScene.equipments[kind - 6].name + "x" + amount;
        }
        return null;
    }

    private void drawBar(Graphics g, int region, int value, int max, int color) {
        Box box = this.menuRegions[region];
        drawBar(g, box.x + Game.centerX, box.y + Game.centerY, box.width, box.height, value, max, color);
    }

    private static void drawBar(Graphics g, int x, int y, int width, int height, int value, int max,
            int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, width, height);
        if (max > 0 && value > 0) {
            // Example: 30 of 120 in an 80-pixel bar fills 20 pixels. The fill is capped at the
            // full width, and with max or value at 0 or below only the dark background shows.
            int w = value * width / max;
            if (w > width) {
                w = width;
            }
            g.setColor(color);
            g.fillRect(x, y, w, height);
        }
    }

    private void drawPotion(Graphics g, Box box, int slot) {
        // The icon is centred in the box, and the count is anchored to the box's bottom-right
        // corner.
        this.iconSprite.getFrame(slot).paint(g, box.x + Game.centerX + box.width / 2,
                box.y + Game.centerY + box.height / 2);
        g.setColor(0xFFFFFF);
        g.drawString("" + KeyFlags.itemCounts[slot], box.x + Game.centerX + box.width,
                box.y + Game.centerY + box.height, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
