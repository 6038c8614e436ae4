/*
 * Drives one combat unit on the tile map. It steps the unit's byte-coded action script, launches,
 * moves and draws skill projectiles, and resolves melee hits between factions. It also collects
 * coins with their gold, experience and level-ups, and shows floating damage numbers. Projectile
 * state lives in projectileSlots as int rows: spawnProjectiles activates and places them,
 * updateProjectiles moves them, animates them and tests them against Game.playerStats, and
 * drawProjectiles paints the active ones. A hit writes the target's damageDealt, subtracts it from
 * health[0] and starts a damage number in the row picked by the attacker's hitSlot, which cycles 0
 * to 5. Much of each outcome depends on static Game and Hero state such as invulnerable,
 * hasSaveData and playerStats.
 */
package app;

import game.Game;
import game.GameSettings;
import game.MainGame;
import app.animation.Animation;
import app.animation.Box;
import app.battle.BattleScene;
import app.map.TileMap;
import app.sprite2.Actor;
import app.pathfind.PathFinder;
import app.scene.MenuScene;
import app.scene.StatusTip;
import game.script.SceneHelper;
import app.util.BoxRenderer;
import app.util.GameUtil;

import javax.microedition.lcdui.Graphics;

public class Tower extends Actor {

    public static final int[] defaultSteps = new int[] { 1, 1, 1, 1 };
    /**
     * Offsets for drawDamageNumber, read from column 1 for steps 1 to 8: 20, 20, 16, 16, 15, 15,
     * 15 and 20 pixels above the start. Column 0 runs 7, 6, 5, 5, 5, 5, 9, 6 into drawText.
     */
    public static int[][] enemyDamageSteps = new int[][] { { 7, 0 }, { 7, 20 }, { 6, 20 }, { 5, 16 }, { 5, 16 }, { 5, 15 }, { 5, 15 }, { 9, 15 }, { 6, 20 } };
    /**
     * With seven rows, a number drawn with these steps shows for 6 calls. It sits 20 pixels above
     * its start on the first call and 15 above on the five after, with drawText values 8 for steps
     * 1 to 4 and 10 for steps 5 and 6.
     */
    public static int[][] heroDamageSteps = new int[][] { { 0, 8 }, { 8, 20 }, { 8, 15 }, { 8, 15 }, { 8, 15 }, { 10, 15 }, { 10, 15 } };

    public int baseDefense;
    /**
     * [0] is current health and [1] the maximum. Hits subtract from [0] and clamp it at 0, and
     * percentage damage is always taken from Game.playerStats.health[1], not from this unit's
     * maximum.
     */
    public int health[];
    long roundCount;
    /**
     * Percent applied to attackPower minus defensePower when this unit is in faction 3 and takes a
     * melee hit, unless Game.damageOverride is positive.
     */
    public int damagePercent;
    /**
     * Last damage taken by this unit. The attacker writes it, floors it at 10, subtracts it from
     * health[0] and passes it to startDamageNumber as the value shown.
     */
    private int damageDealt = 0;
    public int itemCounts[];
    /**
     * When set, spawnProjectiles launches on any frame. It is cleared only inside a pass where the
     * unit is visible and has slots for its skill, so an invisible unit keeps it set.
     */
    public boolean forceAttack;
    /**
     * Set by script op -12, which also reads the byte after the op into skillId. spawnProjectiles
     * launches nothing unless this is set and skillId is non-negative.
     */
    public boolean skillActive;
    public int skillId;
    /**
     * Written by attackTargets: 1 when this unit's health reaches 0, and 2 or 4 after it survives
     * a box-0 hit while in faction 3.
     */
    public byte aiState;
    public byte hurtKind;
    /**
     * Direction used to turn a hit target. attackTargets copies getDirection() here when the scan
     * reaches this unit in faction 1 or 3, then turns the target 0 to 1, 1 to 0, 2 to 3 and 3 to
     * 2.
     */
    public int facing;
    public int baseSpeed;
    public int baseHp;
    public int baseAttack;
    /**
     * Flat damage is this value minus the target's defensePower, before spread, percent and bonus
     * are applied.
     */
    public int attackPower;
    public int defensePower;
    /**
     * Projectiles that collectCoins lets another unit pick up. Each collected entry is set to
     * null, so a coin pays out once and a null entry is skipped.
     */
    public HomingProjectile[] coins;
    /**
     * Six rows, indexed by the attacker's hitSlot, so at most six damage numbers are held per unit
     * and a seventh hit reuses the oldest row.
     */
    public int[][] damageNumbers;
    private int pickupCount;
    /**
     * Starts at -1. attackTargets sets it to 0 whenever this unit damages a target in faction 3.
     */
    public int targetIndex;
    /**
     * Byte position inside scripts[scriptIndex]. Op -2 resets it to 0, and opcodes advance it by
     * one or two bytes.
     */
    public int scriptPos;
    public boolean awaitingRoute;
    /**
     * -1 means no script is running, and runScript returns before reading any byte. Op -2 sets it
     * back to -1.
     */
    public int scriptIndex;
    /**
     * Calls left to wait. It is loaded by op -24 and lowered by one on each runScript call that
     * passes the gate, with no opcode read on those calls.
     */
    public int delay;
    /**
     * Rows indexed [skill][slot]. [0] is 1 while active, [1] and [2] hold the launch point, [3]
     * and [4] the current position, [5] the direction, [6] the frame, [7] the action, [10] the
     * time in the frame, and [12] and [13] the speed per tick. [14] is set at launch after frame
     * and time are rewound, and cleared when the animation ends.
     */
    public int[][][] projectileSlots;
    /**
     * One row per skill: [skill][0] is the most projectiles launched per trigger and [skill][4]
     * the number of projectile slots the skill gets.
     */
    public int[][] skillLimits = EnemyTables.skillLimits;
    int[] pathOffset;
    /**
     * Filled by computePlayerOffset with the signed distance to the faction-1 actor in tens of
     * pixels. spawnProjectiles reads it to aim skill 0.
     */
    int[] playerOffset;
    /**
     * Shared index for hit effect slots on the target and for the damageNumbers row. It cycles 0
     * to 5 wherever it is advanced.
     */
    public int hitSlot;
    public int maxFrames;

    /**
     * Sets the same defaults as the four-argument constructor but passes nothing to Actor and
     * loads no sprite.
     */
    public Tower() {
        health = new int[2];
        itemCounts = new int[36];
        forceAttack = false;
        skillActive = false;
        skillId = 0;
        aiState = 0;
        hurtKind = 0;
        damageNumbers = new int[6][6];
        pickupCount = 0;
        targetIndex = -1;
        scriptPos = 0;
        awaitingRoute = false;
        scriptIndex = -1;
        delay = 0;
        pathOffset = new int[] { -1, 1 };
        playerOffset = new int[2];
        hitSlot = 0;
        maxFrames = 5;
    }

    /**
     * Actor receives the sprite id, parent, path finder and map first. loadSprite runs last, once
     * all of this class's fields have their defaults.
     */
    public Tower(int spriteId, Actor parent, PathFinder pathFinder, TileMap map) {
        super(spriteId, parent, pathFinder, map);
        health = new int[2];
        itemCounts = new int[36];
        forceAttack = false;
        skillActive = false;
        skillId = 0;
        aiState = 0;
        hurtKind = 0;
        damageNumbers = new int[6][6];
        pickupCount = 0;
        targetIndex = -1;
        scriptPos = 0;
        awaitingRoute = false;
        scriptIndex = -1;
        delay = 0;
        pathOffset = new int[] { -1, 1 };
        playerOffset = new int[2];
        hitSlot = 0;
        maxFrames = 5;
        super.loadSprite();
    }

    // Starts a floating damage number in the given slot.
    private void startDamageNumber(int slot, int value, int y, int x, int width) {
        // Row layout: [0] active, [1] step index starting at 1, [2] value shown, [3] y offset, [4]
        // x offset plus a random part of width, [5] 10 passed to drawText. slot must be 0 to 5.
        this.damageNumbers[slot][0] = 1;
        this.damageNumbers[slot][1] = 1;
        this.damageNumbers[slot][2] = value;
        this.damageNumbers[slot][3] = y;
        this.damageNumbers[slot][4] = GameUtil.nextInt(width) + x;
        this.damageNumbers[slot][5] = 10;
    }

    // Counts a hit in the combo and updates the combo digit sprites.
    private static void countCombo() {
        // The first hit of a combo starts combo label sequence 25 once.
        if (Game.comboState == -1) {
            Game.comboState = 0;
            Game.comboLabelSprite.setSequence(25);
            Game.comboLabelSprite.loopsLeft = 1;
        }

        // The time of this hit in milliseconds, stored alongside the raised hit count.
        Game.lastHitTime = System.currentTimeMillis();
        ++Game.comboHits;
        String digits = String.valueOf(Game.comboHits);

        // Digits index comboDigitSprites by value, not position. A count of 12 sets comboDigitSprites[1] to 16 and
        // comboDigitSprites[2] to 17, and 11 sets the same sprite twice. comboHits must stay non-negative,
        // since a '-' would make parseInt throw.
        for(int pos = 0; pos < digits.length(); ++pos) {
            int digit = Integer.parseInt(String.valueOf(digits.charAt(pos)));
            // Digit d plays sequence d + 15, so 0 plays 15 and 9 plays 24, with loopsLeft 1 for
            // one pass.
            Game.comboDigitSprites[digit].setSequence(digit + 15);
            Game.comboDigitSprites[digit].loopsLeft = 1;
        }

    }

    // Updates active projectile slots for this unit: physics, animation, and hit detection vs player.
    public final void updateProjectiles(Animation owner) {
        if (this.projectileSlots != null) {
            // Projectiles only test against Game.playerStats, so they never damage any other unit
            // on the map.
            Tower target = Game.playerStats;
            boolean active = false;

            for (int skill = 0; skill < this.projectileSlots.length; ++skill) {
                if (this.projectileSlots[skill] != null) {
                    for (int slot = 0; slot < this.projectileSlots[skill].length; ++slot) {
                        int[] proj = this.projectileSlots[skill][slot];
                        if (proj[0] == 1) {
                            switch (skill) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6: {
                                    // Skills 0 to 6 move by their per-tick speed. A slot under any
                                    // other skill index neither moves nor sets active.
                                    active = true;
                                    proj[3] += proj[12]; // x += speedX
                                    proj[4] += proj[13]; // y += speedY
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            if (active && proj[0] == 1) {
                                // The frame advances once proj[10] reaches the current frame's
                                // count in weights. proj[10] grows by GameSettings.timeStep
                                // each tick.
                                if (proj[10] >= owner.resource.actions[proj[7]].weights[proj[6]]) {
                                    proj[10] = 0;
                                    // Example: with 4 frames the frame index runs 0, 1, 2, 3 and
                                    // then wraps to 0. For skills 0 to 6 the slot then goes
                                    // inactive, so each launch plays its animation once.
                                    if (proj[6] < owner.resource.actions[proj[7]].frames.length - 1) {
                                        ++proj[6];
                                    } else {
                                        proj[6] = 0;
                                        if (skill <= 6) {
                                            proj[0] = 0;
                                            proj[14] = 0;
                                        }
                                    }
                                }

                                proj[10] += GameSettings.timeStep;
                            }

                            // Collision check: projectile vs player
                            if (Animation.collides(owner.resource.actions[proj[7]].frames[proj[6]].boxes, proj[3], proj[4], 1, target.sprite.getCurrentFrame().boxes, target.getCenterX(), target.getBottom(), 0)) {
                                // spread is subtracted only from flat damage. The percentage
                                // skills ignore it.
                                int spread = GameUtil.nextInt(20);
                                int[] hitBox = target.getHitBox(0);
                                // While Game.invulnerable, a hit only shows effect 26. The return
                                // ends the whole update, so projectiles after this one do not move
                                // this tick, and this projectile stays active.
                                if (Game.invulnerable) {
                                    // Effect 26 appears near the middle of the player's hit box,
                                    // jittered sideways by nextInt(16) - 8 and lowered by 10 plus
                                    // nextInt(20).
                                    target.sprite.defineSlot(target.sprite.slots, this.hitSlot, 26, hitBox[0] + (hitBox[2] >> 1) + GameUtil.nextInt(16) - 8, hitBox[1] + (hitBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, this.baseSprite, 0);
                                    ++this.hitSlot;
                                    if (this.hitSlot > 5) {
                                        this.hitSlot = 0;
                                    }
                                    return;
                                }

                                // While the target's heroAction is non-zero, not 4 and below 30, a
                                // hit only advances hitSlot. The return again skips the rest
                                // of this tick's updates.
                                if (target.heroAction != 0 && target.heroAction != 4 && target.heroAction < 30) {
                                    ++this.hitSlot;
                                    if (this.hitSlot > 5) {
                                        this.hitSlot = 0;
                                    }
                                    return;
                                }

                                // Damage depends on the projectile type
                                if (skill == 1) {
                                    // Skills 1, 2 and 5 take 15, 5 and 10 percent of the player's
                                    // maximum health and ignore defense. Example: health[1] 400
                                    // gives 60, 20 and 40.
                                    target.damageDealt = Game.playerStats.health[1] * 15 / 100;
                                } else if (skill == 2) {
                                    target.damageDealt = Game.playerStats.health[1] * 5 / 100;
                                } else if (skill == 5) {
                                    target.damageDealt = Game.playerStats.health[1] * 10 / 100;
                                } else {
                                    // Other skills: attackPower 90 against defensePower 50 with
                                    // spread 12 gives 28. Any result under 10, negative ones
                                    // included, becomes 10.
                                    target.damageDealt = this.attackPower - target.defensePower - spread;
                                    if (target.damageDealt < 10) {
                                        target.damageDealt = 10;
                                    }
                                }

                                target.health[0] -= target.damageDealt;
                                // Effect sequence 35 plus nextInt(50) % 4 picks among 35 to 38 for
                                // non-negative draws. It goes into the player's sprite at this
                                // unit's hitSlot.
                                target.sprite.defineSlot(target.sprite.slots, this.hitSlot, 35 + GameUtil.nextInt(50) % 4, hitBox[0] + (hitBox[2] >> 1) + GameUtil.nextInt(16) - 8, hitBox[1] + (hitBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, this.baseSprite, 0);
                                target.startDamageNumber(this.hitSlot, target.damageDealt, hitBox[1], hitBox[0], hitBox[2]);
                                // The player gets action 12 when health is used up and action 8
                                // for a surviving hit. hitSlot is not advanced on this path.
                                if (target.health[0] <= 0) {
                                    target.health[0] = 0;
                                    ((Hero)target).setAction((byte)12);
                                } else {
                                    ((Hero)target).setAction((byte)8);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    // When a projectile of a unit overlaps this unit, plays an effect, awards gold and experience to the player and removes the projectile.
    public final void collectCoins(TileMap map) {
        // Every Tower on the map is scanned, this one included, and each coin's box set 0 is
        // tested against this unit's box set 0.
        for (Actor a = map.actors.head; a != null; a = a.next) {
            if (a instanceof Tower) {
                Tower tower = (Tower) a;
                if (tower.coins != null) {
                    for (int i = 0; i < tower.coins.length; ++i) {
                        if (tower.coins[i] != null && Animation.collides(this.sprite.getCurrentFrame().boxes, this.getCenterX(), this.getBottom(), 0, tower.coins[i].sprite.getCurrentFrame().boxes, tower.coins[i].getCenterX(), tower.coins[i].getBottom(), 0)) {
                            // pickupCount, capped at 8, picks the effect slot. Slots 6 to 14 are
                            // used, and the ninth and later hits all share slot 14.
                            this.sprite.defineSlot(this.sprite.slots, this.pickupCount + 6, 0, GameUtil.nextInt(6), GameUtil.nextInt(20), 1, 1, 1, tower.coins[i].sprite, 0);
                            if (Game.actionIndex < 9999999) {
                                // Gold scales the enemy's getGold by goldBonus percent. Example:
                                // 20 with goldBonus 50 gives 20 * 150 / 100 = 30. The limit is
                                // checked before adding, so one award can carry actionIndex past
                                // 9999999, and no gold is added after that.
                                int gold = tower.coins[i].getGold() * (Game.playerStats.goldBonus + 100) / 100;
                                Game.actionIndex += gold;
                                BattleScene.enqueueMessage(new StatusTip(10, gold));
                            }

                            // Experience and its tip are added even once the gold total has passed
                            // its limit.
                            int exp = tower.coins[i].getExp();
                            Game.experience += exp;
                            BattleScene.enqueueMessage(new StatusTip(15, exp));
                            ++this.pickupCount;
                            if (this.pickupCount >= 8) {
                                this.pickupCount = 8;
                            }

                            Hero hero = Game.playerStats;
                            boolean leveledUp = false;

                            // The test is strictly greater, so experience exactly equal to expToNext()
                            // does not level. The cost is subtracted before level rises, so
                            // each pass pays for the level being left. Example: experience 130 and cost
                            // 100 give one level with 30 left. The loop stops at level 99 and
                            // leaves any surplus in experience.
                            while (Game.experience > hero.expToNext() && hero.level < 99) {
                                leveledUp = true;
                                Game.experience -= hero.expToNext();
                                ++hero.level;
                                // Stats are recomputed and the hero refilled once per level
                                // gained, before the loop tests expToNext again.
                                hero.updateStats();
                                hero.refill();
                            }

                            if (leveledUp) {
                                // The level-up effect 58 goes into the hero's own hitSlot, which
                                // then advances and wraps after 5 like an attacker's.
                                int[] hitBox = hero.getHitBox(0);
                                hero.sprite.defineSlot(hero.sprite.slots, hero.hitSlot, 58, hitBox[0] + (hitBox[2] >> 1) + GameUtil.nextInt(16) - 8, hitBox[1] + (hitBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, hero.baseSprite, 0);
                                ++hero.hitSlot;
                                if (hero.hitSlot > 5) {
                                    hero.hitSlot = 0;
                                }
                            }

                            // Clearing the entry stops the same coin from paying out on a later
                            // call.
                            tower.coins[i] = null;
                        }
                    }
                }
            }
        }
    }

    // Launches the projectiles of the active skill when its animation frame triggers.
    public final void spawnProjectiles(TileMap map, int viewX, int viewY, Animation anim) {
        // Counts slots started in this call. Once it reaches skillLimits[skill][0], the remaining
        // idle slots stay idle.
        int launched = 0;
        if (this.skillActive) {
            int skill = this.skillId;
            // A negative skillId launches nothing, even with forceAttack set.
            if (skill >= 0) {
                // && binds tighter than ||, so the trigger is (current frame has count 0 and
                // frameTime equals timeStep) or forceAttack. forceAttack launches on any frame.
                if (anim.resource.actions[anim.sequenceIndex].weights[anim.frameIndex] == 0 && anim.frameTime == GameSettings.timeStep || this.forceAttack) {
                    // An invisible unit launches nothing, and forceAttack stays set until a
                    // visible pass runs.
                    if (this.visible && this.projectileSlots[skill] != null) {
                        for (int slot = 0; slot < this.projectileSlots[skill].length; ++slot) {
                            int[] proj = this.projectileSlots[skill][slot];
                            // Only idle slots are reused, so an active projectile is never
                            // restarted mid-flight.
                            if (proj[0] == 0 && launched < this.skillLimits[skill][0]) {
                                proj[0] = 1;
                                // Each launch first takes this unit's direction. Skills 1 to 6
                                // then overwrite it with 0.
                                proj[5] = this.getDirection();
                                if (proj[14] == 0) {
                                    proj[6] = 0;
                                    proj[10] = 0;
                                    proj[14] = 1;
                                }

                                // The launch point comes from boxes with colorIndex 4 in this
                                // unit's current frame. With several such boxes the last one wins,
                                // and with none the slot keeps its previous coordinates.
                                Box[] boxes = this.sprite.getCurrentFrame().boxes;

                                for (int b = 0; b < boxes.length; ++b) {
                                    Box box = boxes[b];
                                    if (box.colorIndex == 4) {
                                        proj[1] = this.x + box.x;
                                        proj[2] = this.y + box.y;
                                        proj[3] = proj[1];
                                        proj[4] = proj[2];
                                    }
                                }

                                // Find the actor in faction 1
                                Actor player;
                                // Precondition: the actor list must hold an actor in faction 1,
                                // or the walk runs off the end of the list and throws. It runs for
                                // every launched projectile, even for skills that never read
                                // player.
                                for (player = map.actors.head; player.faction != 1; player = player.next) {
                                    ;
                                }

                                switch (skill) {
                                    case 0: {
                                        this.computePlayerOffset(map);
                                        // Eight directions from the signs of playerOffset, each with
                                        // its own image index and a speed of 20 per axis per tick.
                                        // If the player is within 9 pixels on both axes, no branch
                                        // matches and proj[7], proj[12] and proj[13] keep their
                                        // old values.
                                        if (this.playerOffset[0] < 0 && this.playerOffset[1] == 0) {
                                            proj[7] = 3; proj[12] = -20; proj[13] = 0;
                                        } else if (this.playerOffset[0] < 0 && this.playerOffset[1] < 0) {
                                            proj[7] = 2; proj[12] = -20; proj[13] = -20;
                                        } else if (this.playerOffset[0] == 0 && this.playerOffset[1] < 0) {
                                            proj[7] = 0; proj[12] = 0; proj[13] = -20;
                                        } else if (this.playerOffset[0] > 0 && this.playerOffset[1] < 0) {
                                            proj[7] = 5; proj[12] = 20; proj[13] = -20;
                                        } else if (this.playerOffset[0] > 0 && this.playerOffset[1] == 0) {
                                            proj[7] = 6; proj[12] = 20; proj[13] = 0;
                                        } else if (this.playerOffset[0] > 0 && this.playerOffset[1] > 0) {
                                            proj[7] = 7; proj[12] = 20; proj[13] = 20;
                                        } else if (this.playerOffset[0] == 0 && this.playerOffset[1] > 0) {
                                            proj[7] = 1; proj[12] = 0; proj[13] = 20;
                                        } else if (this.playerOffset[0] < 0 && this.playerOffset[1] > 0) {
                                            proj[7] = 4; proj[12] = -20; proj[13] = 20;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Skill 1 starts at this unit's own position with action
                                        // 20, replacing the box point found above.
                                        proj[5] = 0; proj[1] = this.x; proj[2] = this.y;
                                        proj[3] = proj[1]; proj[4] = proj[2]; proj[7] = 20;
                                        break;
                                    }
                                    case 2: {
                                        proj[5] = 0;
                                        int playerX = player.x;
                                        int playerY = player.y;
                                        // Skill 2 lands at a random point within centerX and
                                        // centerY of the player, shifted by 10 across and 20 down.
                                        // Enemy 22 is placed at the same point.
                                        proj[1] = GameUtil.nextIntInRange(playerX - Game.centerX, playerX + Game.centerX) + 10;
                                        proj[2] = GameUtil.nextIntInRange(playerY - Game.centerY, playerY + Game.centerY) + 20;
                                        proj[3] = proj[1]; proj[4] = proj[2]; proj[7] = 21;
                                        SceneHelper.placeEnemyAt(this.pathFinder, this.pathFinder.battle.mapManager.scene, 22, proj[1], proj[2], this.pathFinder.battle.mapManager);
                                        this.roundCount = 0L;
                                        break;
                                    }
                                    case 3: {
                                        proj[5] = 0;
                                        // Skill 3 picks a point from the design size plus the view
                                        // offset, shifted by 10 and 20, and places enemy 3 there
                                        // with action 21.
                                        int spawnX = GameUtil.nextInt(Game.designWidth + viewX - 20) + 10;
                                        proj[1] = spawnX;
                                        int spawnY = GameUtil.nextInt(Game.designHeight + viewY - 40) + 20;
                                        proj[2] = spawnY;
                                        proj[3] = proj[1]; proj[4] = proj[2];
                                        proj[7] = 21;
                                        SceneHelper.placeEnemyAt(this.pathFinder, this.pathFinder.battle.mapManager.scene, 3, proj[1], proj[2], this.pathFinder.battle.mapManager);
                                        break;
                                    }
                                    case 4: {
                                        // Skill 4 appears on Game.playerStats' position with
                                        // action 0.
                                        proj[5] = 0; proj[1] = Game.playerStats.x; proj[2] = Game.playerStats.y;
                                        proj[3] = proj[1]; proj[4] = proj[2]; proj[7] = 0;
                                        break;
                                    }
                                    case 5: {
                                        proj[5] = 0;
                                        int playerX = player.x;
                                        int playerY = player.y;
                                        int rangeX = Game.centerX;
                                        int rangeY = Game.centerY;
                                        // Skill 5 picks its point the same way as skill 2 but uses
                                        // action 25 and places no enemy.
                                        proj[1] = GameUtil.nextIntInRange(playerX - rangeX, playerX + rangeX) + 10;
                                        proj[2] = GameUtil.nextIntInRange(playerY - rangeY, playerY + rangeY) + 20;
                                        proj[3] = proj[1]; proj[4] = proj[2]; proj[7] = 25;
                                        break;
                                    }
                                    case 6: {
                                        // Skill 6 starts at this unit's position and places enemy
                                        // 7 there. As the last case it needs no break.
                                        proj[5] = 0; proj[1] = this.x; proj[2] = this.y;
                                        proj[3] = proj[1]; proj[4] = proj[2]; proj[7] = 0;
                                        SceneHelper.placeEnemyAt(this.pathFinder, this.pathFinder.battle.mapManager.scene, 7, proj[1], proj[2], this.pathFinder.battle.mapManager);
                                    }
                                }

                                ++launched;
                            }
                        }

                        if (this.forceAttack) {
                            this.forceAttack = false;
                        }
                    }
                }
            }
        }

    }

    // Checks this unit's attack frame against the other units on the map and applies damage, hit effects and state changes.
    public final void attackTargets(TileMap map, Animation attackAnim) {
        // One call can hit several units, since the scan goes on after a hit unless an early
        // return ends it.
        for(Actor a = map.actors.head; a != null; a = a.next) {
            if(a instanceof Tower) {
                Tower tower = (Tower)a;
                // When the scan reaches this unit itself, a unit in faction 1 or 3 copies its
                // direction into facing. Other factions keep the old facing.
                if(tower.equals(this)) {
                    if(tower.faction == 3) {
                        this.facing = tower.getDirection();
                    } else if(tower.faction == 1) {
                        this.facing = tower.getDirection();
                    }
                }

                // The target must be alive, visible and loaded, in a different faction from this
                // unit, and neither unit may be in faction 2.
                if(!tower.equals(this) && this.loaded && tower.health[0] > 0 && tower.visible && tower.loaded && tower.faction != this.faction && tower.faction != 2 && this.faction != 2 && tower != null) {
                    // The attack frame's box set 1 is tested against the target's box set 0 first.
                    // Box set 3 is tried only when that misses, so a target takes at most one hit
                    // per scan.
                    if(Animation.collides(attackAnim.getCurrentFrame().boxes, this.getCenterX(), this.getBottom(), 1, tower.sprite.getCurrentFrame().boxes, tower.getCenterX(), tower.getBottom(), 0)) {
                        int[] targetBox = tower.getHitBox(0);
                        // spread comes from nextIntInRange(1, 20). Faction-3 targets add it, while
                        // the player path below subtracts it.
                        int spread = GameUtil.nextIntInRange(1, 20);
                        // A faction-3 target takes percentage damage with combo, effects and
                        // possible shake. Any other target goes through the player path below.
                        if(tower.faction == 3) {
                            // A target in faction 3 escapes damage only when it is both blocked
                            // and has behaviorGroup 5.
                            if(!tower.blocked || tower.behaviorGroup != 5) {
                                this.targetIndex = 0;
                                // A positive Game.damageOverride replaces the computed base. Otherwise
                                // the base is (attackPower - defensePower) * damagePercent / 100. The
                                // spread from nextIntInRange(1, 20) is added before the bonus
                                // doubles it, and the floor of 10 comes last. Example: 120, 40 and
                                // 50 percent give 40, spread 7 gives 47, and the bonus gives 94.
                                int damage = Game.damageOverride > 0 ? Game.damageOverride : (this.attackPower - tower.defensePower) * tower.damagePercent / 100;
                                damage += spread;
                                if(Game.playerStats.hasBonus()) {
                                    damage *= 2;
                                }

                                tower.damageDealt = damage;
                                if(tower.damageDealt < 10) {
                                    tower.damageDealt = 10;
                                }

                                // The slotPositions entry at equipSlots[0] - 40 loses one per
                                // hit and is clamped at 0. This path tests hasSaveData; the box-3
                                // path tests isFirstRun.
                                if(Game.hasSaveData && KeyFlags.equipSlots[0] >= 40) {
                                    int slot = KeyFlags.equipSlots[0] - 40;
                                    int[] positions = Game.slotPositions;
                                    positions[slot] = positions[slot] - 1;
                                    if(Game.slotPositions[KeyFlags.equipSlots[0] - 40] < 0) {
                                        Game.slotPositions[KeyFlags.equipSlots[0] - 40] = 0;
                                    }
                                }

                                tower.health[0] -= tower.damageDealt;
                                // Only hits on faction-3 targets count toward the combo, and both
                                // box paths count.
                                countCombo();
                                if(tower.behaviorGroup != 8 && tower.behaviorGroup != 6) {
                                    // Two draws of nextInt(50) % 4 are added to 35, giving
                                    // sequences 35 to 41 for non-negative draws. Targets with
                                    // behaviorGroup 8 or 6 get no effect.
                                    tower.sprite.defineSlot(tower.sprite.slots, this.hitSlot, 35 + GameUtil.nextInt(50) % 4 + GameUtil.nextInt(50) % 4, targetBox[0] + (targetBox[2] >> 1) + GameUtil.nextInt(16) - 8, targetBox[1] + (targetBox[3] >> 1) + GameUtil.nextInt(20) - 10, 1, 1, 1, this.baseSprite, 0);
                                }

                                // While the hero's active skill has its heroFlags entry at 1, each
                                // such hit sets zoomLevel to 1 and plays loadingSprite sequence 4
                                // once.
                                if(Hero.activeSkill != -1 && Game.playerStats.heroFlags[Hero.activeSkill] == 1) {
                                    Game.zoomLevel = 1;
                                    Game.loadingSprite.setSequence(4);
                                    Game.loadingSprite.loopsLeft = 1;
                                }

                                // An unlocked active skill is queued on the player as
                                // pendingSkill, with showPending set.
                                if(Hero.activeSkill != -1 && Game.playerStats.heroUnlocked[Hero.activeSkill] == 1) {
                                    Game.playerStats.pendingSkill = Hero.activeSkill;
                                    Game.playerStats.showPending = true;
                                }

                                tower.startDamageNumber(this.hitSlot, tower.damageDealt, targetBox[1], targetBox[0], targetBox[2]);
                                // A surviving target gets aiState 4 if this unit's current sequence
                                // is 38, otherwise aiState 2 with hurtKind reset. In both cases
                                // attacking and hurt are cleared, which lifts two of the
                                // conditions that hold runScript.
                                if(tower.health[0] <= 0) {
                                    tower.health[0] = 0;
                                    tower.aiState = 1;
                                } else {
                                    if(this.sprite.sequenceIndex == 38) {
                                        tower.aiState = 4;
                                    } else {
                                        tower.hurtKind = 0;
                                        tower.aiState = 2;
                                    }

                                    tower.attacking = false;
                                    tower.hurt = false;
                                }

                                // The screen shake of 3 frames in mode 1 runs only while
                                // Game.soundOff is set.
                                if(Game.soundOff) {
                                    MainGame.shakeFrames = 3;
                                    MainGame.shakeMode = 1;
                                }
                            }
                        } else {
                            targetBox = tower.getHitBox(0);
                            // Game.invulnerable shows effect 26 and blocks the hit. The return
                            // also ends the whole scan, so units later in the list are not checked
                            // this call.
                            if(Game.invulnerable) {
                                tower.sprite.defineSlot(tower.sprite.slots, this.hitSlot, 26, targetBox[0] + (targetBox[2] >> 1) + GameUtil.nextInt(16) - 8, targetBox[1] + (targetBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, this.baseSprite, 0);
                                ++this.hitSlot;
                                if(this.hitSlot > 5) {
                                    this.hitSlot = 0;
                                }

                                return;
                            }

                            // The same early return applies while the target's heroAction is
                            // non-zero, not 4 and below 30. Only hitSlot advances.
                            if(tower.heroAction != 0 && tower.heroAction != 4 && tower.heroAction < 30) {
                                ++this.hitSlot;
                                if(this.hitSlot > 5) {
                                    this.hitSlot = 0;
                                }

                                return;
                            }

                            // A disabled player takes no damage and only shows effect 26 in the
                            // else branch below.
                            if(!Game.playerStats.isDisabled()) {
                                // The target turns only if setDirectionIfFree allows it. A facing
                                // outside 0 to 3 leaves it as it is.
                                switch(this.facing) {
                                    case 0: {
                                        tower.setDirectionIfFree(1);
                                        break;
                                    }
                                    case 1: {
                                        tower.setDirectionIfFree(0);
                                        break;
                                    }
                                    case 2: {
                                        tower.setDirectionIfFree(3);
                                        break;
                                    }
                                    case 3: {
                                        tower.setDirectionIfFree(2);
                                    }
                                }

                                // Script-specific hits take a share of Game.playerStats' maximum
                                // health. behaviorGroup 1 with scriptIndex 3 also heals this unit
                                // by 60 percent of the damage. Example: health[1] 500 gives 150
                                // damage and 90 healing. Every case is floored at 10 below.
                                if(this.behaviorGroup == 1 && this.scriptIndex == 2) {
                                    tower.damageDealt = Game.playerStats.health[1] * 5 / 100;
                                } else if(this.behaviorGroup == 1 && this.scriptIndex == 3) {
                                    tower.damageDealt = Game.playerStats.health[1] * 30 / 100;
                                    this.health[0] += tower.damageDealt * 60 / 100;
                                } else if(this.behaviorGroup == 4 && this.scriptIndex == 2) {
                                    tower.damageDealt = Game.playerStats.health[1] * 10 / 100;
                                } else if(this.behaviorGroup == 4 && this.scriptIndex == 3) {
                                    tower.damageDealt = Game.playerStats.health[1] * 15 / 100;
                                } else if(this.behaviorGroup == 3 && this.scriptIndex == 3) {
                                    tower.damageDealt = Game.playerStats.health[1] * 15 / 100;
                                } else {
                                    // Flat damage: attackPower 80 against defensePower 45 with
                                    // spread 5 gives 30. The floor below turns 9 or less into 10.
                                    tower.damageDealt = this.attackPower - tower.defensePower - spread;
                                }

                                if(tower.damageDealt < 10) {
                                    tower.damageDealt = 10;
                                }

                                tower.health[0] -= tower.damageDealt;
                                tower.startDamageNumber(this.hitSlot, tower.damageDealt, targetBox[1], targetBox[0], targetBox[2]);
                                // Without save data, a hit that leaves the target at half its
                                // maximum or below refills it fully. The refill comes before the
                                // death check, so the target cannot reach 0 here. Example: maximum
                                // 200 at 120 taking 30 leaves 90, which is then restored to 200.
                                if(!Game.hasSaveData) {
                                    if(tower.health[0] <= tower.health[1] / 2) {
                                        tower.health[0] = tower.health[1];
                                    }
                                }

                                // A target that reaches this branch, outside faction 3, is cast
                                // to Hero, so it must be one.
                                if(tower.health[0] <= 0) {
                                    tower.health[0] = 0;
                                    ((Hero)tower).setAction((byte)12);
                                } else {
                                    ((Hero)tower).setAction((byte)8);
                                }

                                // Counts one per damaging hit, never past angerPoints[1].
                                if(Game.playerStats.angerPoints[0] < Game.playerStats.angerPoints[1]) {
                                    int[] counts = Game.playerStats.angerPoints;
                                    counts[0] += 1;
                                }
                            } else {
                                tower.sprite.defineSlot(tower.sprite.slots, this.hitSlot, 26, targetBox[0] + (targetBox[2] >> 1) + GameUtil.nextInt(16) - 8, targetBox[1] + (targetBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, this.baseSprite, 0);
                            }

                            // An attacker with behaviorGroup 7 hides itself after its first hit
                            // here. Clearing loaded also fails the filter for the rest of this
                            // scan.
                            if(this.behaviorGroup == 7) {
                                this.aiActive = false;
                                this.loaded = false;
                                this.visible = false;
                            }
                        }

                        // hitSlot cycles 0 to 5, matching the six rows of damageNumbers that it
                        // picks through startDamageNumber.
                        ++this.hitSlot;
                        if(this.hitSlot > 5) {
                            this.hitSlot = 0;
                        }
                    } else if(Animation.collides(attackAnim.getCurrentFrame().boxes, this.getCenterX(), this.getBottom(), 1, tower.sprite.getCurrentFrame().boxes, tower.getCenterX(), tower.getBottom(), 3)) {
                        int spread = GameUtil.nextIntInRange(1, 20);
                        int[] hitBox = tower.getHitBox(3);
                        if(tower.faction == 3) {
                            // The faction-3 damage rules match the box-0 path: same formula,
                            // spread, bonus doubling and floor of 10.
                            if(!tower.blocked || tower.behaviorGroup != 5) {
                                this.targetIndex = 0;
                                int damage = Game.damageOverride > 0 ? Game.damageOverride : (this.attackPower - tower.defensePower) * tower.damagePercent / 100;
                                damage += spread;
                                if(Game.playerStats.hasBonus()) {
                                    damage *= 2;
                                }

                                tower.damageDealt = damage;
                                if(tower.damageDealt < 10) {
                                    tower.damageDealt = 10;
                                }

                                if(Game.isFirstRun && KeyFlags.equipSlots[0] >= 40) {
                                    int slot = KeyFlags.equipSlots[0] - 40;
                                    int[] positions = Game.slotPositions;
                                    positions[slot] = positions[slot] - 1;
                                    if(Game.slotPositions[KeyFlags.equipSlots[0] - 40] < 0) {
                                        Game.slotPositions[KeyFlags.equipSlots[0] - 40] = 0;
                                    }
                                }

                                tower.health[0] -= tower.damageDealt;
                                countCombo();
                                if(tower.behaviorGroup != 8 && tower.behaviorGroup != 6) {
                                    tower.sprite.defineSlot(tower.sprite.slots, this.hitSlot, 35 + GameUtil.nextInt(50) % 4 + GameUtil.nextInt(50) % 4, hitBox[0] + (hitBox[2] >> 1) + GameUtil.nextInt(16) - 8, hitBox[1] + (hitBox[3] >> 1) + GameUtil.nextInt(20) - 10, 1, 1, 1, this.baseSprite, 0);
                                }

                                if(Hero.activeSkill != -1 && Game.playerStats.heroFlags[Hero.activeSkill] == 1) {
                                    Game.zoomLevel = 1;
                                    Game.loadingSprite.setSequence(4);
                                    Game.loadingSprite.loopsLeft = 1;
                                }

                                if(Hero.activeSkill != -1 && Game.playerStats.heroUnlocked[Hero.activeSkill] == 1) {
                                    Game.playerStats.pendingSkill = Hero.activeSkill;
                                    Game.playerStats.showPending = true;
                                }

                                tower.startDamageNumber(this.hitSlot, tower.damageDealt, hitBox[1], hitBox[0], hitBox[2]);
                                // Unlike the box-0 path, a surviving target keeps its aiState,
                                // hurtKind, attacking and hurt.
                                if(tower.health[0] <= 0) {
                                    tower.health[0] = 0;
                                    tower.aiState = 1;
                                }

                                // The shake condition is the same as on the box-0 path.
                                if(Game.soundOff) {
                                    MainGame.shakeFrames = 3;
                                    MainGame.shakeMode = 1;
                                }
                            }
                        } else {
                            hitBox = tower.getHitBox(3);
                            // The same early returns as the box-0 path, which also end the scan.
                            if(Game.invulnerable) {
                                tower.sprite.defineSlot(tower.sprite.slots, this.hitSlot, 26, hitBox[0] + (hitBox[2] >> 1) + GameUtil.nextInt(16) - 8, hitBox[1] + (hitBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, this.baseSprite, 0);
                                ++this.hitSlot;
                                if(this.hitSlot > 5) {
                                    this.hitSlot = 0;
                                }

                                return;
                            }

                            if(tower.heroAction != 0 && tower.heroAction != 4 && tower.heroAction < 30) {
                                ++this.hitSlot;
                                if(this.hitSlot > 5) {
                                    this.hitSlot = 0;
                                }

                                return;
                            }

                            // Unlike the box-0 path, the player is not turned, and a surviving
                            // player gets no action 8.
                            if(!Game.playerStats.isDisabled()) {
                                if(this.behaviorGroup == 1 && this.scriptIndex == 2) {
                                    tower.damageDealt = Game.playerStats.health[1] * 5 / 100;
                                } else if(this.behaviorGroup == 1 && this.scriptIndex == 3) {
                                    tower.damageDealt = Game.playerStats.health[1] * 30 / 100;
                                    this.health[0] += tower.damageDealt * 60 / 100;
                                } else if(this.behaviorGroup == 4 && this.scriptIndex == 2) {
                                    tower.damageDealt = Game.playerStats.health[1] * 10 / 100;
                                } else if(this.behaviorGroup == 4 && this.scriptIndex == 3) {
                                    tower.damageDealt = Game.playerStats.health[1] * 15 / 100;
                                } else if(this.behaviorGroup == 3 && this.scriptIndex == 3) {
                                    tower.damageDealt = Game.playerStats.health[1] * 15 / 100;
                                } else {
                                    tower.damageDealt = this.attackPower - tower.defensePower - spread;
                                }

                                if(tower.damageDealt < 10) {
                                    tower.damageDealt = 10;
                                }

                                tower.health[0] -= tower.damageDealt;
                                tower.startDamageNumber(this.hitSlot, tower.damageDealt, hitBox[1], hitBox[0], hitBox[2]);
                                // The refill to maximum works as on the box-0 path, so without
                                // save data the action 12 below cannot be reached.
                                if(!Game.hasSaveData) {
                                    if(tower.health[0] <= tower.health[1] / 2) {
                                        tower.health[0] = tower.health[1];
                                    }
                                }

                                if(tower.health[0] <= 0) {
                                    tower.health[0] = 0;
                                    ((Hero)tower).setAction((byte)12);
                                }

                                if(Game.playerStats.angerPoints[0] < Game.playerStats.angerPoints[1]) {
                                    int[] counts = Game.playerStats.angerPoints;
                                    counts[0] += 1;
                                }
                            } else {
                                tower.sprite.defineSlot(tower.sprite.slots, this.hitSlot, 26, hitBox[0] + (hitBox[2] >> 1) + GameUtil.nextInt(16) - 8, hitBox[1] + (hitBox[3] >> 1) + 10 + GameUtil.nextInt(20), 1, 1, 1, this.baseSprite, 0);
                            }

                            if(this.behaviorGroup == 7) {
                                this.aiActive = false;
                                this.loaded = false;
                                this.visible = false;
                            }

                            // In the box-3 path, only hits on targets outside faction 3 advance
                            // hitSlot.
                            ++this.hitSlot;
                            if(this.hitSlot > 5) {
                                this.hitSlot = 0;
                            }
                        }
                    }
                }
            }
        }

    }

    // Draws projectile Sprites with frame animation at their calculated slot positions.
    public final void drawProjectiles(Graphics g, int viewX, int viewY, int skill, Animation anim) {
        // Paints only slots whose [0] is 1, using action [7] and frame [6] of anim at [3],[4]
        // minus the view offset. Time and frames are not advanced here.
        if(this.projectileSlots != null) {
            if(this.projectileSlots[skill] != null) {
                for(int slot = 0; slot < this.projectileSlots[skill].length; ++slot) {
                    int[] proj = this.projectileSlots[skill][slot];
                    if(proj[0] == 1) {
                        anim.resource.actions[proj[7]].frames[proj[6]].paint(g, proj[3] - viewX, proj[4] - viewY);
                    }
                }

            }
        }
    }

    // Draws a floating damage number at its slot position and advances its animation step.
    public final void drawDamageNumber(Graphics g, int[][] steps, int viewX, int viewY, int[] slot) {
        // Each steps row gives [1] a rise in pixels and [0] a value passed to drawText. Numbers
        // start at step 1, so row 0 is never drawn. With the nine rows of enemyDamageSteps, a number
        // shows for 8 calls and starts 20 pixels up.
        if(slot[0] == 1) {
            // The x offset in [4] is added to this unit's screen x. The y is this.y plus [3] minus
            // the step's offset, then shifted by the view.
            String text = String.valueOf(slot[2]);
            int screenX = this.x - viewX;
            int drawX = screenX + slot[4];
            int drawY = this.y + slot[3] - steps[slot[1]][1];
            drawY -= viewY;
            BoxRenderer.drawText(g, text, drawX, drawY, 16, 14, slot[5], steps[slot[1]][0], 1, 0);
            // One step per call. Example: with nine rows, step 8 is the last drawn, and the next
            // increment to 9 makes the row inactive.
            ++slot[1];
            if(slot[1] >= steps.length) {
                slot[0] = 0;
            }

        }
    }

    // Runs the unit's action script: reads opcodes for waits, facing, behaviors, skills and animations.
    public final void runScript(byte[][] scripts, int enemyType, int targetX, int targetY) {
        // Any exception during the walk, such as reading past the end of a script, is printed and
        // swallowed. scriptIndex and scriptPos stay where they stopped.
        try {
            // After -20, -21 or -22 the script waits for the route to finish. Then scriptReady is
            // restored and the idle sequence set: sequence 0 looping for behaviorGroup 7,
            // otherwise the facing sequence.
            if(this.awaitingRoute) {
                // hasRoute still true means the route is running, and the script stays paused for
                // this call.
                if(this.hasRoute()) {
                    return;
                }

                this.scriptReady = true;
                this.awaitingRoute = false;
                if(this.behaviorGroup == 7) {
                    this.sprite.play(0, -1);
                } else {
                    this.sprite.setSequence(this.getDirection() + 0);
                }
            }

            // The script advances only while the unit is not attacking, dying or hurt and
            // scriptReady is set. Animation ops set attacking or dying and -13 sets hurt, so each of
            // them pauses the script until the flag is cleared elsewhere.
            if(!this.attacking && !this.dying && !this.hurt && this.scriptReady) {
                // Each call spent waiting runs no opcode at all.
                if(this.delay > 0) {
                    --this.delay;
                } else if((enemyType >= 34 || this.scriptReady || this.sprite.looped) && (enemyType < 34 || this.scriptReady || this.sprite.isFinished())) {
                    if(this.scriptIndex < 0) {
                        return;
                    }

                    // Control opcodes chain within one call while the next byte is below -2. A
                    // non-negative op, -1 or -2 stops the loop. Example: bytes -3, -14, 8, 1 run
                    // -3 and -14 in one call, then the animation op 8 with 1 loop on the next.
                    do {
                        if(scripts[this.scriptIndex][this.scriptPos] == -2) {
                            this.scriptIndex = -1;
                            this.scriptPos = 0;
                            return;
                        }

                        if(scripts[this.scriptIndex][this.scriptPos] == -13) {
                            this.moved = false;
                            ++this.scriptPos;
                            // Sequence by behaviorGroup: 1 or 4 give facing + 24, 2 gives + 22, 3
                            // or 5 give + 21, 0 or 9 give + 16, 6 gives + 0, 8 gives a fixed 10,
                            // and anything else gives 0. Example: behaviorGroup 2 facing 3 plays
                            // 25.
                            int sequence = this.behaviorGroup == 1 ? this.getDirection() + 24 : (this.behaviorGroup == 4 ? this.getDirection() + 24 : (this.behaviorGroup == 2 ? this.getDirection() + 22 : (this.behaviorGroup == 3 ? this.getDirection() + 21 : (this.behaviorGroup == 5 ? this.getDirection() + 21 : (this.behaviorGroup != 0 && this.behaviorGroup != 9 ? (this.behaviorGroup == 8 ? 10 : (this.behaviorGroup == 6 ? this.getDirection() + 0 : 0)) : this.getDirection() + 16)))));
                            this.sprite.setSequence(sequence);
                            this.sprite.loopsLeft = 1;
                            // hurt holds the script at the gate until cleared; attackTargets
                            // clears it when this unit survives a hit in faction 3.
                            this.hurt = true;
                            this.moved = false;
                        } else if(scripts[this.scriptIndex][this.scriptPos] == -14) {
                            this.moved = false;
                            ++this.scriptPos;
                        } else if(scripts[this.scriptIndex][this.scriptPos] == -16) {
                            // -16 stops the unit's AI and drops its behavior object.
                            this.aiActive = false;
                            this.behavior = null;
                            this.moved = false;
                            ++this.scriptPos;
                        } else if(scripts[this.scriptIndex][this.scriptPos] == -12) {
                            this.skillActive = true;
                            // The skill byte follows the op, so the position moves past both
                            // bytes.
                            this.skillId = scripts[this.scriptIndex][++this.scriptPos];
                            this.moved = false;
                            ++this.scriptPos;
                        } else if(scripts[this.scriptIndex][this.scriptPos] == -11) {
                            // -11 discards any current route.
                            this.resetRoute();
                            this.moved = false;
                            ++this.scriptPos;
                        } else if(scripts[this.scriptIndex][this.scriptPos] == -3) {
                            // -3 turns toward (targetX, targetY) along the larger axis, and ties
                            // go to the vertical. Example: x 50 with target 80 gives dx -30, which
                            // beats a dy of -5 and picks direction 3.
                            int dx = this.x - targetX;
                            int dy = this.y - targetY;
                            if(Math.abs(dx) > Math.abs(dy)) {
                                this.setDirectionIfFree(dx < 0 ? 3 : 2);
                            } else {
                                this.setDirectionIfFree(dy < 0 ? 0 : 1);
                            }

                            ++this.scriptPos;
                        } else {
                            if(scripts[this.scriptIndex][this.scriptPos] == -24) {
                                // The wait byte follows the op. The return means the countdown
                                // starts on the next call.
                                this.delay = scripts[this.scriptIndex][++this.scriptPos];
                                ++this.scriptPos;
                                return;
                            }

                            if(scripts[this.scriptIndex][this.scriptPos] == -20) {
                                // Unlike -21 and -22, -20 leaves scriptReady and moved unchanged
                                // while it waits for the route.
                                this.setBehavior(0);
                                ++this.scriptPos;
                                this.awaitingRoute = true;
                            } else if(scripts[this.scriptIndex][this.scriptPos] == -21) {
                                this.setBehavior(3);
                                this.moved = true;
                                ++this.scriptPos;
                                // With scriptReady cleared, an animation op later in this same pass is
                                // skipped until awaitingRoute completes.
                                this.scriptReady = false;
                                this.awaitingRoute = true;
                            } else if(scripts[this.scriptIndex][this.scriptPos] == -22) {
                                this.setBehavior(1);
                                this.moved = true;
                                ++this.scriptPos;
                                this.scriptReady = false;
                                this.awaitingRoute = true;
                                // -22 also clears attacking, which is the only opcode here that
                                // does.
                                this.attacking = false;
                            } else if(scripts[this.scriptIndex][this.scriptPos] >= 0) {
                                // Animation ops take two bytes, a sequence base and a loop count.
                                // The base is added to getDirection(), except for behaviorGroup 8,
                                // where it is absolute and script 1 at position 2 uses
                                // Enemy.aimDirection instead.
                                this.resetRoute();
                                // If scriptReady is clear and moved is set, scriptPos does not advance,
                                // so the op is retried on a later call.
                                if(this.scriptReady || !this.moved) {
                                    int sequence;
                                    // Each behaviorGroup has its own ranges that set attacking or
                                    // dying. For example, behaviorGroup 1 sets attacking on 8 to 15 and
                                    // 20 to 23 and dying on 16 to 19, while the default case sets attacking
                                    // on 8 to 11 and dying on 12 to 15.
                                    if(this.behaviorGroup == 1) {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if((sequence < 8 || sequence > 15) && (sequence < 20 || sequence > 23)) {
                                            if(sequence >= 16 && sequence <= 19) {
                                                this.dying = true;
                                            }
                                        } else {
                                            this.attacking = true;
                                            this.moved = false;
                                        }
                                    } else if(this.behaviorGroup == 6) {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if(sequence >= 4 && sequence <= 7) {
                                            this.attacking = true;
                                            this.moved = false;
                                        } else if(sequence >= 8 && sequence <= 11) {
                                            this.dying = true;
                                        }
                                    } else if(this.behaviorGroup == 8) {
                                        if(this.scriptIndex == 1 && this.scriptPos == 2) {
                                            sequence = Enemy.aimDirection;
                                        } else {
                                            sequence = scripts[this.scriptIndex][this.scriptPos];
                                        }

                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if(sequence >= 0 && sequence <= 7) {
                                            this.attacking = true;
                                            this.moved = false;
                                        } else if(sequence == 8) {
                                            this.dying = true;
                                        }
                                    } else if(this.behaviorGroup == 5) {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if((sequence < 8 || sequence > 11) && (sequence < 17 || sequence > 20)) {
                                            if(sequence >= 12 && sequence <= 15) {
                                                this.dying = true;
                                            }
                                        } else {
                                            this.attacking = true;
                                            this.moved = false;
                                        }
                                    } else if(this.behaviorGroup == 2) {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if(sequence >= 8 && sequence <= 15) {
                                            this.attacking = true;
                                            this.moved = false;
                                        } else if(sequence >= 16 && sequence <= 19) {
                                            this.dying = true;
                                        }
                                    } else if(this.behaviorGroup == 4) {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if(sequence >= 8 && sequence <= 19) {
                                            this.attacking = true;
                                            this.moved = false;
                                        } else if(sequence >= 20 && sequence <= 23) {
                                            this.dying = true;
                                        }
                                    } else if(this.behaviorGroup == 3) {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if(sequence >= 8 && sequence <= 15) {
                                            this.attacking = true;
                                            this.moved = false;
                                        } else if(sequence >= 16 && sequence <= 19) {
                                            this.dying = true;
                                        }
                                    } else {
                                        sequence = scripts[this.scriptIndex][this.scriptPos] + this.getDirection();
                                        byte loops = scripts[this.scriptIndex][this.scriptPos + 1];
                                        this.sprite.setSequence(sequence);
                                        this.sprite.loopsLeft = loops;
                                        if(sequence >= 8 && sequence <= 11) {
                                            this.attacking = true;
                                            this.moved = false;
                                        } else if(sequence >= 12 && sequence <= 15) {
                                            this.dying = true;
                                        }
                                    }

                                    // Both bytes are consumed only when the op ran. A skipped op
                                    // is read again on a later call.
                                    this.scriptPos += 2;
                                }
                            }
                        }
                    } while(scripts[this.scriptIndex][this.scriptPos] < -2);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns 0 while a loaded actor in faction 3 is still on the map, otherwise 1.
    public final int allDefeated() {
        // An empty list gives 1, and the first loaded actor in faction 3 gives 0.
        boolean cleared = true;
        Actor actor = this.tileMap.actors.head;

        while(true) {
            if(actor != null) {
                if(actor.faction != 3 || !actor.loaded) {
                    actor = actor.next;
                    continue;
                }

                // The first loaded faction-3 actor ends the walk through the return below.
                cleared = false;
            }

            return cleared?1:0;
        }
    }

    // Stores the offset towards the actor in faction 1, in steps of 10, and returns it.
    public final int[] computePlayerOffset(TileMap map) {
        Actor player;
        // Same precondition as in spawnProjectiles: an actor in faction 1 must be in the list.
        for(player = map.actors.head; player.faction != 1; player = player.next) {
            ;
        }

        // Java division truncates toward zero. Example: x 100 with player.x 65 gives -35 / 10 =
        // -3. A gap of 9 pixels or less gives 0, the same as equal positions.
        if(this.x < player.x) {
            this.playerOffset[0] = Math.abs(this.x - player.x) / 10;
        } else {
            this.playerOffset[0] = -Math.abs(this.x - player.x) / 10;
        }

        if(this.y < player.y) {
            this.playerOffset[1] = Math.abs(this.y - player.y) / 10;
        } else {
            this.playerOffset[1] = -Math.abs(this.y - player.y) / 10;
        }

        return this.playerOffset;
    }
}
