/*
 * Extends Tower with the player's stat model, action poses and drawing. Level and the bonus fields
 * feed getMaxHp, getMaxMp and updateStats, which rewrites the maxima and the powers used in
 * combat. refill then tops the current values up, so a change of level or bonus must be followed
 * by updateStats before refill. setAction starts the hurt, death and revive poses, and
 * updateAnimation ends them by clearing heroAction once the pose's sequence is gone. The static
 * skill fields are shared by every hero, and render clips the figure for tall grass before drawing
 * effect slots and damage numbers.
 */
package app;

import game.Game;
import app.animation.Animation;
import app.map.TileMap;
import app.pathfind.PathFinder;
import app.sprite2.Actor;

import javax.microedition.lcdui.Graphics;

/**
 * The player character: a Tower in faction 1. HP is Tower's health[] (cur, max), mp and
 * angerPoints (rage) are (cur, max) pairs, and level is Actor's level. The bonus fields (attack,
 * defense, critRate, hitRate, magic, anger, hpBonus, mpBonus) collect what equipment and meridians
 * add; updateStats folds them into the derived values. A save slot holds level, the bonus fields,
 * equipCount and the three (cur, max) pairs, in GameSaver's order.
 */
public class Hero extends Tower {

    // Skill state, shared by the whole party
    /**
     * The skill being cast, -1 for none. The battle screen sets it.
     */
    public static int activeSkill = -1;
    /**
     * Index of the main hero in BattleScene.heroes.
     */
    public static int heroIndex = 0;
    /**
     * Per skill: 1 when a hit of that skill zooms the screen (Tower.attackTargets).
     */
    public static int[] heroFlags = new int[] { 0, 0, 0, 1 };
    /**
     * Per skill: 1 when a hit of that skill queues a follow-up (pendingSkill, showPending).
     */
    public static int[] heroUnlocked = new int[] { 0, 0, 1, 0 };
    /**
     * The skill whose follow-up is queued, valid while showPending is set.
     */
    public static int pendingSkill = -1;
    public static boolean showPending = false;

    /**
     * mp[0] is current and mp[1] maximum.
     */
    public int[] mp = new int[2];
    /**
     * Rage: [0] current, [1] the cap (100). Hits taken and kills fill it.
     */
    public int[] angerPoints = new int[] { 0, 100 };
    /**
     * Set by setAction(12) and cleared by setAction(0) or setAction(16).
     */
    public boolean dead;
    // Bonus accumulators (equipment and meridians)
    public int hpBonus;
    public int mpBonus;
    /**
     * Flat additions: attack goes into attackBase, defense into defenseBase and critRate into
     * critBase. hpBonus goes into getMaxHp, and mpBonus and magic into getMaxMp.
     */
    public int attack;
    public int defense;
    public int critRate;
    public int hitRate;
    public int magic;
    public int anger;
    // Derived by updateStats, shown on the status page
    public int attackBase;
    /**
     * Copied into attackPower and defensePower only by updateStats, so a changed bonus has no
     * effect in combat until updateStats runs.
     */
    public int defenseBase;
    public int critBase;
    /**
     * Extra gold from coins, in percent.
     */
    public int goldBonus;
    /**
     * Pieces of equipment worn; changeEquipment keeps it and each piece adds to the maximum HP.
     */
    public int equipCount;
    /**
     * The figure shown on the status page: the hero's own sheet.
     */
    public Animation statusSprite;
    /**
     * The action set by setAction (8 hurt, 12 dead, 16 getting up) is kept in Actor.heroAction while
     * its sequence plays, else 0: Tower's hit rules ignore hits on the hero while it is set.
     */
    private int actionSequence;
    /**
     * True once the death sequence has played out; its last frame is then held.
     */
    private boolean fallen;
    /**
     * Pixels of the figure's lower part hidden by tall grass.
     */
    private int grassCover;

    public Hero(int spriteId, Actor parent, PathFinder pathFinder, TileMap map) {
        super(spriteId, parent, pathFinder, map);
        // Faction 1 is set first. updateStats must come before refill: refill copies the maxima
        // into the current values, and the maxima exist only after updateStats has computed them
        // from level and bonuses.
        this.faction = 1;
        this.updateStats();
        this.refill();
        this.updateEquipment();
    }

    /**
     * Must run before KeyFlags.equipSlots[slot] is overwritten: it is given the old and the new id
     * (-1 = empty) and counts the pieces worn.
     */
    public static void changeEquipment(int slot, int oldId, int newId) {
        // Works on Game.playerStats, not on a hero passed in, so the count goes to whichever hero
        // is the player at that moment. It does not call updateStats, so the maximum HP changes
        // only at the next updateStats.
        Hero hero = Game.playerStats;
        // Only empty-to-worn and worn-to-empty change the count. Swapping one piece for another,
        // with both ids not -1, leaves it as it is.
        if (oldId == -1 && newId != -1) {
            ++hero.equipCount;
        } else if (oldId != -1 && newId == -1) {
            --hero.equipCount;
        }
    }

    // Maximum HP: 100 at level 1, 20 more per level, plus the bonus and 10 per piece worn.
    public int getMaxHp() {
        // Example: level 5, hpBonus 30 and two pieces worn give 100 + 80 + 30 + 20 = 230.
        return 100 + (this.level - 1) * 20 + this.hpBonus + this.equipCount * 10;
    }

    // Maximum MP: 50 at level 1, 10 more per level, plus the MP and magic bonuses.
    public int getMaxMp() {
        // Example: level 5 with mpBonus 10 and magic 5 gives 50 + 40 + 10 + 5 = 105.
        return 50 + (this.level - 1) * 10 + this.mpBonus + this.magic;
    }

    /**
     * Exp needed to leave the current level, compared with Game.experience: 100 per level, so
     * level 1 needs 100 and level 10 needs 1000.
     */
    public int expToNext() {
        return this.level * 100;
    }

    /**
     * Recomputes the derived stats from level and bonuses. The current HP and MP keep their value
     * unless it is above the new maximum. attackPower and defensePower are the attack and defense
     * Tower's damage rules read.
     */
    public void updateStats() {
        // The maxima are set first so the clamps below compare against the new values. A current
        // value below its maximum is never raised, so a level-up alone does not heal.
        this.health[1] = this.getMaxHp();
        this.mp[1] = this.getMaxMp();
        if (this.health[0] > this.health[1]) {
            this.health[0] = this.health[1];
        }
        if (this.mp[0] > this.mp[1]) {
            this.mp[0] = this.mp[1];
        }
        // Example: level 3 with attack 4 gives 20 + 10 + 4 = 34, and with defense 0 gives 10 + 6 +
        // 0 = 16. With no critRate bonus, critBase is 5.
        this.attackBase = 20 + (this.level - 1) * 5 + this.attack;
        this.defenseBase = 10 + (this.level - 1) * 3 + this.defense;
        this.critBase = 5 + this.critRate;
        this.attackPower = this.attackBase;
        this.defensePower = this.defenseBase;
    }

    // Full HP and MP.
    public void refill() {
        // Only as full as the last updateStats made the maxima.
        this.health[0] = this.health[1];
        this.mp[0] = this.mp[1];
    }

    public void setLevel(int level) {
        // Level is written before updateStats so the new maxima use it; current HP and MP are not
        // refilled here.
        this.level = level;
        this.updateStats();
    }

    /**
     * 0 normal, 8 hurt, 12 dead, 16 getting up (revive). The value is also the first of the four
     * sequences (one per facing) the action plays. A dead hero ignores 8 and 12.
     */
    public void setAction(byte action) {
        // A direction of 4 or more is treated as facing 0, so every pose picks one of four
        // sequences. Example: facing 2 gives hurt 10, death 14 and getting up 18.
        int face = this.getDirection() < 4 ? this.getDirection() : 0;
        switch (action) {
            case 8: {
                if (!this.dead) {
                    this.heroAction = 8;
                    this.actionSequence = 8 + face;
                    this.playAnimation(this.actionSequence, 1);
                }
                break;
            }
            case 12: {
                if (!this.dead) {
                    this.dead = true;
                    this.fallen = false;
                    this.heroAction = 12;
                    this.actionSequence = 12 + face;
                    // Any route in progress is dropped so the body does not keep walking.
                    this.resetRoute();
                    // Unlike the other poses, death sets the sequence directly with one loop
                    // instead of calling playAnimation. updateAnimation then plays it once and
                    // freezes on its last frame.
                    this.sprite.setSequence(this.actionSequence);
                    this.sprite.loopsLeft = 1;
                }
                break;
            }
            case 16: {
                // Getting up needs no prior death: dead and fallen are cleared unconditionally.
                // heroAction stays 16 while the pose plays, so isDisabled holds through it.
                this.dead = false;
                this.fallen = false;
                // Standing first, so the stand sequence is what returns after getting up.
                this.setDirection(face);
                this.heroAction = 16;
                this.actionSequence = 16 + face;
                this.playAnimation(this.actionSequence, 1);
                break;
            }
            default: {
                // Every other value, 0 included, returns the hero to normal play without starting
                // a sequence.
                this.dead = false;
                this.fallen = false;
                this.heroAction = 0;
                this.setDirection(face);
            }
        }
    }

    // Damage x2 while the awakening purchase is owned.
    public boolean hasBonus() {
        // Depends only on Game.hardMode, so every hero gets the same answer.
        return Game.hardMode;
    }

    // Hits do no damage while the hero is down or getting up.
    public boolean isDisabled() {
        return this.dead || this.heroAction == 16;
    }

    // Called when hidden changes: in tall grass the lower third of the figure is not drawn.
    public void refreshState() {
        // Example: a figure 48 pixels tall loses its bottom 16. render reads this value, so it
        // must be refreshed each time hidden changes.
        this.grassCover = this.hidden ? this.height / 3 : 0;
    }

    // Stops the hero when a script starts.
    public void reset() {
        this.resetRoute();
        this.moved = false;
    }

    // Called after equipping; the status-page figure is the hero's own sheet.
    public void updateEquipment() {
        // Loaded at most once, so later calls keep the first sheet. A negative spriteId leaves it
        // null.
        if (this.statusSprite == null && this.spriteId >= 0) {
            this.statusSprite = new Animation("/rpg/sprite/" + Game.npcList[this.spriteId].path);
        }
    }

    @Override
    protected void updateAnimation(TileMap map) {
        // The early return skips Tower's animation and attackTargets, so a dead hero neither
        // changes pose nor hits anything.
        if (this.dead) {
            // The death sequence plays once and its last frame stays until the hero gets up.
            if (!this.fallen) {
                this.sprite.play(this.sprite.sequenceIndex, 1);
                if (this.sprite.isFinished()) {
                    this.fallen = true;
                    // frameIndex is pinned to the last frame of the current sequence, so later
                    // calls hold that frame instead of replaying the sequence.
                    this.sprite.frameIndex = this.sprite.resource.actions[this.sprite.sequenceIndex].frames.length - 1;
                }
            }
            return;
        }
        super.updateAnimation(map);
        // Once the sprite has left the action's sequence, heroAction drops back to 0 and Tower's
        // hit rules count hits on the hero again.
        if (this.heroAction != 0 && this.sprite.sequenceIndex != this.actionSequence) {
            this.heroAction = 0;
        }
        // Attack frames hit through their attack boxes, as for Enemy.
        attackTargets(map, this.sprite);
    }

    @Override
    public void render(Graphics g, int cameraX, int cameraY) {
        if (this.grassCover > 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Example: bottom 200, cameraY 50, cover 16 and clipY 0 give 134, so only screen rows
            // above y = 134 are drawn and the figure's last 16 rows are cut. The result is clamped
            // to 0..clipHeight, and the old clip is restored right after so later drawing is not
            // cut.
            int visibleHeight = this.getBottom() - cameraY - this.grassCover - clipY;
            g.setClip(clipX, clipY, clipWidth, Math.max(0, Math.min(clipHeight, visibleHeight)));
            super.render(g, cameraX, cameraY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            super.render(g, cameraX, cameraY);
        }
        if (this.sprite != null && this.visible) {
            // Hit, pickup and level-up effects placed on this sprite's slots.
            for (int slotIndex = 0; slotIndex < this.sprite.slots.length; slotIndex++) {
                // A slot is drawn when its [7] is above 0 and its [0] is 0, placed at the hero's
                // position in screen coordinates.
                if (this.sprite.slots[slotIndex][7] > 0 && this.sprite.slots[slotIndex][0] == 0) {
                    Animation.drawSlot(this.sprite.slots[slotIndex], this.x - cameraX, this.y - cameraY, g, this.sprite.slotSources[slotIndex]);
                }
            }
        }
        // Damage numbers are drawn even while the hero is not visible, and after the effect slots,
        // so they lie on top.
        for (int numberIndex = 0; numberIndex < this.damageNumbers.length; numberIndex++) {
            drawDamageNumber(g, heroDamageSteps, cameraX, cameraY, this.damageNumbers[numberIndex]);
        }
    }
}
