/*
 * Runs one enemy on the map. The constructor turns the enemy type into a behavior group and picks
 * the offsets, actions and scripts tables for it, then loads the sprite and the level-scaled
 * stats. On each updateAnimation call, coins and projectiles move; while Game.scriptsIdle is true,
 * cooldowns and skill timers also tick, an inline state machine runs groups 0 and 6 to 9, and
 * updateAi runs groups 1 to 5. Both machines follow one cycle: state 0 picks a script, state 4
 * runs it through runScript, state 3 idles, states 1 and 2 start defeat and hurt scripts, and
 * state 5 queues the defeat event before the enemy parks in state 6. After the AI step the sprite
 * sequence is played, and each group's finished attack, hurt and death sequences are wound back,
 * while render draws the sprite, a health bar, projectiles, slots, damage numbers and coins.
 */
package app;

import game.Game;
import game.script.EventQueue;
import app.animation.Animation;
import app.animation.Box;
import app.battle.BattleScene;
import app.map.TileMap;
import app.pathfind.PathFinder;
import app.scene.LevelTable;
import app.sprite.SequenceInfo;
import app.sprite2.Actor;
import app.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy unit whose behavior group (behaviorGroup) is chosen from its type in the constructor.
 * Groups 1 to 5 run through updateAi. Groups 0, 6, 7, 8 and 9 run through the inline AI in
 * updateAnimation, and group 2 is the only one with its own sequence layout for status recovery.
 */
public final class Enemy
    extends Tower
{
    /**
     * Max health for enemy types 42 to 47, which the constructor reads as fixedHealth[enemyType -
     * 42] into both the current and max entries. For example, type 45 reads index 3 and gets 5 of
     * 5 health.
     */
    int[] fixedHealth = { 1, 1, 2, 5, 1, 1 };
    /**
     * Eight-way facing toward the player, written only by group 8's decision step in
     * updateAnimation. The values 0 to 7 come from the signs of playerOffset.
     */
    static byte aimDirection;
    /**
     * Shared by all enemies. Set on a defeat when Game.isFirstRun is true, it holds back the
     * event of every enemy handled in updateAi.
     */
    public static boolean halted = false;
    /**
     * Boxes of the sprite's current frame, fetched again on every render. Each box with colorIndex
     * 0 sets the height at which a health bar is drawn.
     */
    Box[] frameParts;
    /**
     * Counts ticks spent in state 3. When it reaches 12 it goes back to 0 and the machine returns
     * to state 0 for a new decision, so it only ever holds 0 to 12.
     */
    public byte idleTicks;
    public final byte idleLimit = 12;
    // percent thresholds for the attack roll, one row per health band
    private final byte[][] rollChances = { { 70, 30 }, { 30, 50, 20 }, { 20, 30, 50 }, { 10, 20, 70 } };
    // per skill: { remaining cooldown, cooldown length }
    private final byte[][] cooldowns = { { 0, 30 }, { 0, 50 } };
    /**
     * scriptName names the event script queued on defeat. "0" means none.
     */
    public SequenceInfo event;
    /**
     * Per-frame slide distances, indexed [sequence][0 for x, 1 for y][frame]. shouldSkipUpdate
     * reads the entry for the sprite's current sequence and frame, so every sequence and frame the
     * sprite can show while sliding must exist here.
     */
    byte[][][] offsets;
    /**
     * Rows of script indices and parameters. For groups 1 to 5, row 0 holds the reach box in [0]
     * and [1] and the off-screen, out-of-reach and in-reach scripts in [2], [3] and [4]. Rows 1
     * and 2 hold each skill's box, its script in [4] and its duration in [5], with group 5's cycle
     * interval in [2][6]. The rows for hurt, defeat and idle scripts differ by group.
     */
    byte[][] actions;
    /**
     * Script table passed to runScript and indexed by scriptIndex, then by scriptPos.
     * shouldSkipUpdate reads the same cell to decide whether to slide, and group 5 takes its
     * channel skill id from scripts[3][5].
     */
    byte[][] scripts;
    /**
     * Group 5 channel counter for ticks since the last fired cycle. It returns to 0 each time it
     * reaches actions[2][6].
     */
    int subTick;
    /**
     * Group 5 channel counter for cycles fired in the current channel. It is reset to 0 when the
     * channel ends.
     */
    int cycles;
    /**
     * Projectile sprite for group 6. render or updateAnimation creates it on first need, and it is
     * kept after that.
     */
    Animation lsSprite;
    /**
     * Projectile sprite for groups 8 and 9, created on first need in the same way as lsSprite.
     */
    Animation arrowSprite;
    
    /**
     * enemyType selects the offsets, actions and scripts data and the behavior group. Several
     * types share one group, e.g. 4, 18 and 19 all map to group 3.
     */
    public Enemy(BattleScene battle, int enemyType, PathFinder pathFinder, Actor parent, TileMap tileMap, SequenceInfo info)
    {
        super(-1, parent, pathFinder, tileMap);
        // level must be set before loadStats runs, because that call scales health,
        // attackPower and defensePower by it. The first LevelTable entry whose name plus ".map" equals
        // the map name wins. If none matches, the inherited value stays.
        for (int levelIndex = 0; levelIndex < LevelTable.entries.length; levelIndex++) {
            if ((LevelTable.entries[levelIndex].name + ".map").equals(tileMap.mapName)) {
                level = LevelTable.entries[levelIndex].value;
                break;
            }
        }
        // enemyType holds the enemy type from here on, and runScript receives it.
        this.enemyType = enemyType;
        // Types that share a group also share the same three tables. For example, types 5, 15, 16
        // and 17 all get group 4 with offsets5, actions5 and scripts5.
        switch (this.enemyType)
        {
            case 0:
                this.behaviorGroup = 0;
                this.offsets = EnemyTables.offsets0;
                this.actions = EnemyTables.actions0;
                this.scripts = EnemyTables.scripts0;
                break;
            case 1:
                this.behaviorGroup = 9;
                this.offsets = EnemyTables.offsets1;
                this.actions = EnemyTables.actions1;
                this.scripts = EnemyTables.scripts1;
                break;
            case 2:
                this.behaviorGroup = 0;
                this.offsets = EnemyTables.offsets2;
                this.actions = EnemyTables.actions2;
                this.scripts = EnemyTables.scripts2;
                break;
            case 3:
                this.behaviorGroup = 2;
                this.offsets = EnemyTables.offsets3;
                this.actions = EnemyTables.actions3;
                this.scripts = EnemyTables.scripts3;
                break;
            case 4:
            case 18:
            case 19:
                this.behaviorGroup = 3;
                this.offsets = EnemyTables.offsets4;
                this.actions = EnemyTables.actions4;
                this.scripts = EnemyTables.scripts4;
                break;
            case 5:
            case 15:
            case 16:
            case 17:
                this.behaviorGroup = 4;
                this.offsets = EnemyTables.offsets5;
                this.actions = EnemyTables.actions5;
                this.scripts = EnemyTables.scripts5;
                break;
            case 6:
            case 11:
            case 13:
            case 14:
                this.behaviorGroup = 1;
                this.offsets = EnemyTables.offsets6;
                this.actions = EnemyTables.actions6;
                this.scripts = EnemyTables.scripts6;
                break;
            case 7:
            case 10:
            case 12:
            case 20:
            case 21:
                this.behaviorGroup = 5;
                this.offsets = EnemyTables.offsets7;
                this.actions = EnemyTables.actions7;
                this.scripts = EnemyTables.scripts7;
                break;
            case 8:
                this.behaviorGroup = 6;
                this.offsets = EnemyTables.offsets8;
                this.actions = EnemyTables.actions8;
                this.scripts = EnemyTables.scripts8;
                break;
            case 9:
                this.behaviorGroup = 8;
                this.offsets = EnemyTables.offsets9;
                this.actions = EnemyTables.actions9;
                this.scripts = EnemyTables.scripts9;
                break;
            case 22:
                this.behaviorGroup = 7;
                this.offsets = EnemyTables.offsets10;
                this.actions = EnemyTables.actions10;
                this.scripts = EnemyTables.scripts10;
                break;
            default:
                // For an unlisted type, offsets, actions and scripts stay unset.
                System.out.println("未找到匹配敌人.");
                break;
        }
        // loadStats loads the sprite, fills health and both powers, and sets aiActive and loaded,
        // so the enemy is live once the constructor returns. event is assigned only after it, so
        // nothing in loadStats can rely on event.
        loadStats(enemyType);
        this.event = info;
        this.pathFinder = pathFinder;
        // hideAllEnemies looks for faction 3 when it hides and unloads every enemy after a defeat
        // event.
        this.faction = 3;
        // Types 42 and above take max health from fixedHealth, indexed from 42, so only types 42..47 fit
        // the six entries. This runs after loadStats, which leaves health untouched for these
        // types.
        if (this.enemyType >= 42)
        {
            this.health[0] = this.fixedHealth[this.enemyType - 42];
            this.health[1] = this.health[0];
        }
        // Only groups 1 to 5 join the battle's bosses.
        if ((this.behaviorGroup == 2) || (this.behaviorGroup == 3) || (this.behaviorGroup == 4) || (this.behaviorGroup == 1) || (this.behaviorGroup == 5)) {
            battle.bosses.addElement(this);
        }
    }
    
    /**
     * State machine for groups 1 to 5. player is used only for the target position passed to
     * runScript. The states are separate if blocks, not an else chain, so a state set early in the
     * call is acted on later in the same call. For example, state 0 moves to 4 and the chosen
     * script runs its first step at once. Group 5 can return before that hand-over.
     */
    private void updateAi(Hero player)
    {
        // hideAllEnemies clears aiActive, so an enemy hidden after a defeat event stops deciding
        // here.
        if (!(this.aiActive)) {
            return;
        }
        // Group 2 ignores blocked and never calls triggerAbility. It restarts a skill's cooldown
        // itself at the moment it chooses that skill.
        if (this.behaviorGroup == 2)
        {
            // State 0 picks the next script by health band. The cuts are strict percentages of max
            // health using integer division. With max 80 the cuts are 56, 32 and 16, so 57 and up
            // is the top band, 33 to 56 the second, 17 to 32 the third and 16 or less the last.
            if (this.aiState == 0)
            {
                // When off screen, the else branch at the end picks actions[0][2] without rolling.
                // isOnScreen also sets behavior to null in that case.
                if (isOnScreen())
                {
                    if (this.health[0] > this.health[1] * 70 / 100)
                    {
                        // In the top band only the first threshold counts. A roll of 70 or less
                        // takes a row 0 script, and anything higher tries skill 0.
                        if (GameUtil.nextInt(100) <= this.rollChances[0][0])
                        {
                            // isWithinBox tests the parent against the reach box in actions[0][0]
                            // and actions[0][1]. Inside takes the in-reach script at [4], and
                            // outside takes the out-of-reach script at [3].
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                        {
                            // Skill 0 runs only when its cooldown is 0. Choosing it restarts the
                            // cooldown at 30 ticks, and while the cooldown counts down, row 0's
                            // in-reach script is used instead.
                            if (this.cooldowns[0][0] == 0)
                            {
                                this.scriptIndex = this.actions[1][4];
                                this.cooldowns[0][0] = this.cooldowns[0][1];
                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][4];
                            }
                        }
                        else {
                            this.scriptIndex = this.actions[0][3];
                        }
                    }
                    else if (this.health[0] > this.health[1] * 40 / 100)
                    {
                        int roll = GameUtil.nextInt(100);
                        if (roll <= this.rollChances[1][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (roll < this.rollChances[1][1])
                        {
                            if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                if (this.cooldowns[0][0] == 0)
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    this.cooldowns[0][0] = this.cooldowns[0][1];
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                        {
                            if (this.cooldowns[1][0] == 0)
                            {
                                this.scriptIndex = this.actions[2][4];
                                this.cooldowns[1][0] = this.cooldowns[1][1];
                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][4];
                            }
                        }
                        else {
                            this.scriptIndex = this.actions[0][3];
                        }
                    }
                    else if (this.health[0] > this.health[1] * 20 / 100)
                    {
                        int roll = GameUtil.nextInt(100);
                        if (roll <= this.rollChances[2][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (roll < this.rollChances[2][1])
                        {
                            if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                if (this.cooldowns[0][0] == 0)
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    this.cooldowns[0][0] = this.cooldowns[0][1];
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                        {
                            if (this.cooldowns[1][0] == 0)
                            {
                                this.scriptIndex = this.actions[2][4];
                                this.cooldowns[1][0] = this.cooldowns[1][1];
                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][4];
                            }
                        }
                        else {
                            this.scriptIndex = this.actions[0][3];
                        }
                    }
                    else
                    {
                        // Last band, with { 10, 20, 70 }: a roll of 10 or less takes row 0, 11 to
                        // 19 tries skill 0, and 20 or more tries skill 1.
                        int roll = GameUtil.nextInt(100);
                        if (roll <= this.rollChances[3][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (roll < this.rollChances[3][1])
                        {
                            if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                if (this.cooldowns[0][0] == 0)
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    this.cooldowns[0][0] = this.cooldowns[0][1];
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                        {
                            if (this.cooldowns[1][0] == 0)
                            {
                                this.scriptIndex = this.actions[2][4];
                                this.cooldowns[1][0] = this.cooldowns[1][1];
                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][4];
                            }
                        }
                        else {
                            this.scriptIndex = this.actions[0][3];
                        }
                    }
                }
                else {
                    this.scriptIndex = this.actions[0][2];
                }
                // Every choice restarts the chosen script at step 0 and marks it ready. Without
                // this, runScript would continue at the previous script's position.
                this.scriptPos = 0;
                this.scriptReady = true;
                this.aiState = 4;
            }
            // State 1 handles a defeat. It cancels the route, drops one coin with the level-based
            // reward, marks the enemy unloaded and stores whether all enemies are down, then plays
            // actions[5][0] through state 4.
            if (this.aiState == 1)
            {
                resetAction();
                dropCoin();
                this.scriptIndex = this.actions[5][0];
                this.loaded = false;
                Game.allEnemiesDead = allDefeated();
                this.scriptPos = 0;
                this.scriptReady = true;
                this.aiState = 4;
            }
            // State 2 handles being hurt. hurtKind 0 takes actions[4][0], and kinds 1 and 2 take
            // actions[4][1]. Any other kind leaves scriptIndex as it is, and state 4 then restarts
            // that index from step 0.
            if (this.aiState == 2)
            {
                resetAction();
                switch (this.hurtKind)
                {
                    case 0:
                        this.scriptIndex = this.actions[4][0];
                        break;
                    case 1:
                    case 2:
                        this.scriptIndex = this.actions[4][1];
                }
                this.scriptPos = 0;
                this.scriptReady = true;
                this.aiState = 4;
            }
            // State 3 keeps running the idle script chosen in state 4 and counts ticks. On the
            // twelfth tick it returns to state 0 for a new decision.
            if (this.aiState == 3)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
                this.idleTicks += 1;
                if (this.idleTicks >= 12)
                {
                    this.idleTicks = 0;
                    this.aiState = 0;
                }
            }
            // State 4 waits until scriptIndex is -1 and no move is pending. A living enemy then
            // idles on actions[6][0] in state 3, and a defeated one goes to state 5 with scriptPos
            // reset.
            if (this.aiState == 4)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
                if ((this.scriptIndex == -1) && (!(this.moved))) {
                    if (this.health[0] > 0)
                    {
                        this.scriptIndex = this.actions[6][0];
                        this.scriptPos = 0;
                        this.scriptReady = true;
                        this.aiState = 3;
                    }
                    else
                    {
                        this.scriptPos = 0;
                        this.scriptReady = true;
                        this.aiState = 5;
                        if (Game.isFirstRun) {
                            halted = true;
                        }
                    }
                }
            }
            // State 5 runs the script every tick while halted is set. Once halted is clear, the
            // event is queued at most once, because the state moves to 6, which no block in
            // updateAi handles.
            if (this.aiState == 5)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
                if (!(halted))
                {
                    // A scriptName of "0" means no event script. The enemy then just goes to state
                    // 6.
                    if (!(this.event.scriptName.equals("0")))
                    {
                        // revivePlayer acts only when the player's health is 0 or less, so the
                        // defeat event does not begin with the player at 0 health.
                        revivePlayer();
                        // loadScript gets the path built from scriptName and this enemy, and
                        // registerScript queues what it returns.
                        EventQueue.registerScript(EventQueue.loadScript("/rpg/script/" + this.event.scriptName, this, true));
                        // Hides and unloads every actor with faction 3. That includes this enemy,
                        // since the constructor gives every Enemy that faction.
                        hideAllEnemies();
                    }
                    this.aiState = 6;
                }
            }
        }
        else if ((this.behaviorGroup == 1) || (this.behaviorGroup == 3) || (this.behaviorGroup == 4)) {
            // While blocked, which triggerAbility sets for group 3's skill 1, only the current
            // script runs. No decision, hurt or defeat step happens until updateAnimation clears
            // blocked when lockTicks runs out, or a defeat in state 4 clears it.
            if (this.blocked)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
            }
            else
            {
                if (this.aiState == 0)
                {
                    if (isOnScreen())
                    {
                        if (this.health[0] > this.health[1] * 70 / 100)
                        {
                            if (GameUtil.nextInt(100) <= this.rollChances[0][0])
                            {
                                if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                    this.scriptIndex = this.actions[0][4];
                                } else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                // boostTicks must also be spent. Otherwise type 3 could restart
                                // skill 0 while its boosted defensePower is still active, multiplying
                                // it by 3 again (×9 in total) while expiry divides by 3 only once.
                                if ((this.cooldowns[0][0] == 0) && (this.boostTicks <= 0))
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    // For group 3 this triples defensePower and starts boostTicks.
                                    // For groups 1 and 4 triggerAbility changes nothing, so their
                                    // cooldowns stay 0 and skill 0 is limited only by the checks
                                    // in the condition.
                                    triggerAbility(0);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (this.health[0] > this.health[1] * 40 / 100)
                        {
                            int roll = GameUtil.nextInt(100);
                            if (roll <= this.rollChances[1][0])
                            {
                                if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                    this.scriptIndex = this.actions[0][4];
                                } else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (roll < this.rollChances[1][1])
                            {
                                if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                                {
                                    if ((this.cooldowns[0][0] == 0) && (this.boostTicks <= 0))
                                    {
                                        this.scriptIndex = this.actions[1][4];
                                        triggerAbility(0);
                                    }
                                    else
                                    {
                                        this.scriptIndex = this.actions[0][4];
                                    }
                                }
                                else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                            {
                                // lockTicks must also be spent, so type 3 cannot start a second
                                // lockdown while the first is still counting down.
                                if ((this.cooldowns[1][0] == 0) && (this.lockTicks <= 0))
                                {
                                    this.scriptIndex = this.actions[2][4];
                                    // For group 3 this sets blocked and starts lockTicks. From the
                                    // next call, the machine runs only the script branch above
                                    // until the lock ends.
                                    triggerAbility(1);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (this.health[0] > this.health[1] * 20 / 100)
                        {
                            int roll = GameUtil.nextInt(100);
                            if (roll <= this.rollChances[2][0])
                            {
                                if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                    this.scriptIndex = this.actions[0][4];
                                } else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (roll < this.rollChances[2][1])
                            {
                                if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                                {
                                    if ((this.cooldowns[0][0] == 0) && (this.boostTicks <= 0))
                                    {
                                        this.scriptIndex = this.actions[1][4];
                                        triggerAbility(0);
                                    }
                                    else
                                    {
                                        this.scriptIndex = this.actions[0][4];
                                    }
                                }
                                else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                            {
                                if ((this.cooldowns[1][0] == 0) && (this.lockTicks <= 0))
                                {
                                    this.scriptIndex = this.actions[2][4];
                                    triggerAbility(1);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else
                        {
                            int roll = GameUtil.nextInt(100);
                            if (roll <= this.rollChances[3][0])
                            {
                                if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                    this.scriptIndex = this.actions[0][4];
                                } else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (roll < this.rollChances[3][1])
                            {
                                if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                                {
                                    if ((this.cooldowns[0][0] == 0) && (this.boostTicks <= 0))
                                    {
                                        this.scriptIndex = this.actions[1][4];
                                        triggerAbility(0);
                                    }
                                    else
                                    {
                                        this.scriptIndex = this.actions[0][4];
                                    }
                                }
                                else {
                                    this.scriptIndex = this.actions[0][3];
                                }
                            }
                            else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                            {
                                if ((this.cooldowns[1][0] == 0) && (this.lockTicks <= 0))
                                {
                                    this.scriptIndex = this.actions[2][4];
                                    triggerAbility(1);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                    }
                    else {
                        this.scriptIndex = this.actions[0][2];
                    }
                    this.scriptPos = 0;
                    this.scriptReady = true;
                    this.aiState = 4;
                }
                // Defeat for these groups plays actions[4][0], with the same route reset, coin
                // drop and allDefeated update as group 2.
                if (this.aiState == 1)
                {
                    resetAction();
                    dropCoin();
                    this.scriptIndex = this.actions[4][0];
                    this.loaded = false;
                    Game.allEnemiesDead = allDefeated();
                    this.scriptPos = 0;
                    this.scriptReady = true;
                    this.aiState = 4;
                }
                // Hurt for these groups reads row 3: kind 0 takes [3][0], and kinds 1 and 2 take
                // [3][1]. Other kinds leave scriptIndex unchanged.
                if (this.aiState == 2)
                {
                    resetAction();
                    switch (this.hurtKind)
                    {
                        case 0:
                            this.scriptIndex = this.actions[3][0];
                            break;
                        case 1:
                        case 2:
                            this.scriptIndex = this.actions[3][1];
                    }
                    this.scriptPos = 0;
                    this.scriptReady = true;
                    this.aiState = 4;
                }
                if (this.aiState == 3)
                {
                    runScript(this.scripts, this.enemyType, player.x, player.y);
                    this.idleTicks += 1;
                    if (this.idleTicks >= 12)
                    {
                        this.idleTicks = 0;
                        this.aiState = 0;
                    }
                }
                if (this.aiState == 4)
                {
                    runScript(this.scripts, this.enemyType, player.x, player.y);
                    // Besides moving to state 5, a defeat here clears blocked. Otherwise a group 3
                    // enemy that dies during its lockdown would stay in the script-only branch and
                    // never reach state 5's event handling.
                    if ((this.scriptIndex == -1) && (!(this.moved))) {
                        if (this.health[0] > 0)
                        {
                            this.scriptIndex = this.actions[5][0];
                            this.scriptPos = 0;
                            this.scriptReady = true;
                            this.aiState = 3;
                        }
                        else
                        {
                            this.scriptPos = 0;
                            this.scriptReady = true;
                            this.aiState = 5;
                            this.blocked = false;
                            if (Game.isFirstRun) {
                                halted = true;
                            }
                        }
                    }
                }
                if (this.aiState == 5)
                {
                    runScript(this.scripts, this.enemyType, player.x, player.y);
                    if (!(halted))
                    {
                        if (!(this.event.scriptName.equals("0")))
                        {
                            revivePlayer();
                            // This group passes false as the third argument to EventQueue.loadScript,
                            // where the other groups pass true.
                            EventQueue.registerScript(EventQueue.loadScript("/rpg/script/" + this.event.scriptName, this, false));
                            hideAllEnemies();
                        }
                        this.aiState = 6;
                    }
                }
            }

        }
        else if ((this.behaviorGroup == 5) && (!(this.blocked)))
        {
            if (this.aiState == 0)
            {
                if (isOnScreen())
                {
                    if (this.health[0] > this.health[1] * 70 / 100)
                    {
                        if (GameUtil.nextInt(100) <= this.rollChances[0][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                        {
                            // For group 5, triggerAbility(0) changes nothing and cooldowns[0] is
                            // not restarted anywhere, so skill 0 can be chosen whenever the enemy
                            // is in its box.
                            if (this.cooldowns[0][0] == 0)
                            {
                                this.scriptIndex = this.actions[1][4];
                                triggerAbility(0);
                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][4];
                            }
                        }
                        else {
                            this.scriptIndex = this.actions[0][3];
                        }
                    }
                    else if (this.health[0] > this.health[1] * 40 / 100)
                    {
                        int roll = GameUtil.nextInt(100);
                        if (roll <= this.rollChances[1][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (roll < this.rollChances[1][1])
                        {
                            if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                if (this.cooldowns[0][0] == 0)
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    triggerAbility(0);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                        {
                            if (this.cooldowns[1][0] == 0)
                            {
                                triggerAbility(1);
                            }
                            else {
                                this.scriptIndex = this.actions[0][4];
                            }
                        }
                        else {
                            this.scriptIndex = this.actions[0][3];
                        }
                    }
                    else if (this.health[0] > this.health[1] * 20 / 100)
                    {
                        int roll = GameUtil.nextInt(100);
                        if (roll <= this.rollChances[2][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (roll < this.rollChances[2][1])
                        {
                            if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                if (this.cooldowns[0][0] == 0)
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    triggerAbility(0);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else
                        {
                            if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                            {
                                if (this.cooldowns[1][0] == 0)
                                {
                                    triggerAbility(1);
                                    // Returning skips the shared reset at the end of state 0.
                                    // aiState stays 0 and scriptPos is not reset, so the decision
                                    // runs again next tick unless blocked was set.
                                    return;
                                }
                                this.scriptIndex = this.actions[0][4];

                                return;
                            }
                            this.scriptIndex = this.actions[0][3];

                        }

                    }
                    else
                    {
                        int roll = GameUtil.nextInt(100);
                        if (roll <= this.rollChances[3][0])
                        {
                            if (isWithinBox(this.parent, this.actions[0][0], this.actions[0][1])) {
                                this.scriptIndex = this.actions[0][4];
                            } else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else if (roll < this.rollChances[3][1])
                        {
                            if (isWithinBox(this.parent, this.actions[1][0], this.actions[1][1]))
                            {
                                if (this.cooldowns[0][0] == 0)
                                {
                                    this.scriptIndex = this.actions[1][4];
                                    triggerAbility(0);
                                }
                                else
                                {
                                    this.scriptIndex = this.actions[0][4];
                                }
                            }
                            else {
                                this.scriptIndex = this.actions[0][3];
                            }
                        }
                        else
                        {
                            if (isWithinBox(this.parent, this.actions[2][0], this.actions[2][1]))
                            {
                                if (this.cooldowns[1][0] == 0)
                                {
                                    triggerAbility(1);
                                    return;
                                }
                                this.scriptIndex = this.actions[0][4];

                                return;
                            }
                            this.scriptIndex = this.actions[0][3];

                        }

                    }
                }
                else {
                    this.scriptIndex = this.actions[0][2];
                }
                this.scriptPos = 0;
                this.scriptReady = true;
                this.aiState = 4;
            }
            // Group 5 uses group 2's row layout: defeat is actions[5][0], hurt is row 4 and idle
            // is actions[6][0].
            if (this.aiState == 1)
            {
                resetAction();
                dropCoin();
                this.scriptIndex = this.actions[5][0];
                this.loaded = false;
                Game.allEnemiesDead = allDefeated();
                this.scriptPos = 0;
                this.scriptReady = true;
                this.aiState = 4;
            }
            // Kind 0 takes actions[4][0], and kinds 1 and 2 take actions[4][1]. Any other kind
            // keeps the current scriptIndex.
            if (this.aiState == 2)
            {
                resetAction();
                switch (this.hurtKind)
                {
                    case 0:
                        this.scriptIndex = this.actions[4][0];
                        break;
                    case 1:
                    case 2:
                        this.scriptIndex = this.actions[4][1];
                }
                this.scriptPos = 0;
                this.scriptReady = true;
                this.aiState = 4;
            }
            // The idle wait is the same as the other groups': 12 ticks of the idle script, then
            // back to state 0.
            if (this.aiState == 3)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
                this.idleTicks += 1;
                if (this.idleTicks >= 12)
                {
                    this.idleTicks = 0;
                    this.aiState = 0;
                }
            }
            // Unlike groups 1, 3 and 4, a defeat here does not touch blocked. This block runs only
            // while blocked is false anyway.
            if (this.aiState == 4)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
                if ((this.scriptIndex == -1) && (!(this.moved))) {
                    if (this.health[0] > 0)
                    {
                        this.scriptIndex = this.actions[6][0];
                        this.scriptPos = 0;
                        this.scriptReady = true;
                        this.aiState = 3;
                    }
                    else
                    {
                        this.scriptPos = 0;
                        this.scriptReady = true;
                        this.aiState = 5;
                        if (Game.isFirstRun) {
                            halted = true;
                        }
                    }
                }
            }
            // After halted clears, the event handling is the same as group 2's, including the true
            // third argument to loadScript.
            if (this.aiState == 5)
            {
                runScript(this.scripts, this.enemyType, player.x, player.y);
                if (!(halted))
                {
                    if (!(this.event.scriptName.equals("0")))
                    {
                        revivePlayer();
                        EventQueue.registerScript(EventQueue.loadScript("/rpg/script/" + this.event.scriptName, this, true));
                        hideAllEnemies();
                    }
                    this.aiState = 6;
                }
            }
        }
    }

    /**
     * Cancels the current action before a hurt or death script, and every tick while group 5
     * channels: the route and any queued motion are dropped, so the enemy stands still.
     */
    private void resetAction()
    {
        resetRoute();
    }

    /**
     * The sprite comes from the enemy record, not from the NPC list, so after TileMap.clear a
     * map reload loads it back here. (The Actor constructor calls this before event is set.)
     */
    @Override
    public final void loadSprite()
    {
        // The parent's sprite loading runs first. Only if it leaves sprite null does the enemy
        // record's spriteName fill it in, starting sequence 0 with a loop count of -1.
        super.loadSprite();
        if (this.sprite == null && this.event != null) {
            this.sprite = new Animation("/rpg/sprite/" + this.event.spriteName);
            this.sprite.play(0, -1);
        }
    }

    /**
     * Drops any pending projectiles and replaces them with one homing projectile at the current
     * position. Its reward scales with level, e.g. level 3 gives 15 gold and 120 exp.
     */
    private void dropCoin()
    {
        this.coins = new HomingProjectile[1];
        for (int coinIndex = 0; coinIndex < this.coins.length; coinIndex++)
        {
            this.coins[coinIndex] = new HomingProjectile(this.x, this.y);
            this.coins[coinIndex].setReward(this.level * 5, this.level * 40);
        }
    }
    
    /**
     * Static because it acts only on the shared player state. At 0 health or less the player is
     * revived to 10 health with status 16 and Game.invulnerable set.
     */
    private static void revivePlayer()
    {
        if (Game.playerStats.health[0] <= 0)
        {
            Game.invulnerable = true;
            Game.playerStats.dead = false;
            Game.playerStats.setAction((byte)16);
            Game.playerStats.health[0] = 10;
        }
    }
    
    /**
     * Loads the sprite and base stats for enemyType, releasing any previous sprite first.
     * enemyType must be a valid index into both Game.enemyList and EnemyDataLoader.enemies.
     */
    private void loadStats(int enemyType)
    {
        // Any sprite left from earlier loading is released before the sprite from Game.enemyList
        // replaces it.
        if (this.sprite != null)
        {
            this.sprite.release();
            this.sprite = null;
        }
        this.sprite = new Animation("/rpg/sprite/" + Game.enemyList[enemyType].spriteName);
        this.name = Game.enemyList[enemyType].name;
        this.sprite.play(0, -1);
        this.scriptReady = true;
        // The size is read from the new sprite's frame, so it must come after the Animation is
        // created.
        updateSizeFromFrame();
        this.loaded = true;
        this.aiActive = true;
        this.baseHp = EnemyDataLoader.enemies[enemyType].hp;
        this.baseAttack = EnemyDataLoader.enemies[enemyType].attack;
        this.baseDefense = EnemyDataLoader.enemies[enemyType].defense;
        this.damagePercent = 100;
        this.baseSpeed = EnemyDataLoader.enemies[enemyType].speed;
        setSpeed(EnemyDataLoader.enemies[enemyType].speed);
        // Only sequences 0 to 6 get hit data. Any other sequence keeps a null entry in projectileSlots.
        byte[] indices = { (byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6 };
        // skillLimits sets both how many tables there are and, in column 4, how many rows each
        // has. Every row is 15 ints wide.
        this.projectileSlots = new int[this.skillLimits.length][][];
        for (int seq = 0; seq < this.projectileSlots.length; seq++) {
            if (GameUtil.indexOfByte((byte)seq, indices) >= 0) {
                // Builds an int[n][15] table, where n is skillLimits[seq][4]. E.g. 6 gives 6
                // rows of 15.
                this.projectileSlots[seq] = new int[this.skillLimits[seq][4]][15];
            }
        }
        // Below type 42, stats are base values times level. E.g. level 2 with baseHp 40 gives
        // 80 of 80 health.
        if (enemyType < 42)
        {
            this.health = new int[] { this.level * this.baseHp, this.level * this.baseHp };
            this.attackPower = (this.level * this.baseAttack);
            this.defensePower = (this.level * this.baseDefense);
        }
        // setBehavior(0) runs on every stats load. Group 3's skill 1 later switches to behavior 1
        // through triggerAbility.
        setBehavior(0);
    }
    
    /**
     * Tests the enemy's map position against the camera rectangle, with inclusive bounds. With
     * camX 100 and designWidth 240, x from 100 to 340 counts as on screen. A false result also
     * sets behavior to null, so calling this check changes the enemy's state.
     */
    private boolean isOnScreen()
    {
        boolean result = false;
        if ((this.x - this.tileMap.camX >= 0) && (this.x - this.tileMap.camX <= Game.designWidth) && (this.y - this.tileMap.camY >= 0) && (this.y - this.tileMap.camY <= Game.designHeight)) {
            result = true;
        }
        if (!(result)) {
            this.behavior = null;
        }
        return result;
    }
    
    /**
     * Walks the map's actor list through next links. Every faction 3 actor is hidden and
     * unloaded, and this enemy's blocked flag is cleared.
     */
    private void hideAllEnemies()
    {
        for (Actor currentEntity = this.tileMap.actors.head; currentEntity != null; currentEntity = currentEntity.next) {
            if (currentEntity.faction == 3)
            {
                currentEntity.visible = false;
                currentEntity.loaded = false;
                currentEntity.aiActive = false;
                this.blocked = false;
            }
        }
    }
    
    /**
     * Applies a chosen skill's side effects. Only group 3 with either skill and group 5 with skill
     * 1 do anything. Other groups and skills return at once, and scriptIndex stays as the caller
     * set it.
     */
    private void triggerAbility(int ability)
    {
        if (this.behaviorGroup == 3)
        {
            if (ability == 0)
            {
                // For boostTicks ticks (actions[1][5]), defensePower is multiplied by 3. Expiry divides
                // by 3, so e.g. 7 → 21 → 7 restores it exactly.
                this.defensePower *= 3;
                this.boostTicks = this.actions[1][5];
            }
            if (ability == 1)
            {
                // Type 3 skill 1 locks the enemy for lockTicks ticks (actions[2][5]). It advances
                // past the current script step and marks movement as pending, so state 4 does not
                // treat the script as finished.
                this.lockTicks = this.actions[2][5];
                this.blocked = true;
                setBehavior(1);
                this.moved = true;
                this.scriptPos += 1;
                this.scriptReady = false;
                this.awaitingRoute = true;
                this.attacking = false;
            }
        }
        else if ((this.behaviorGroup == 5) && (ability == 1))
        {
            // Type 5 skill 1 marks the current tile with the map marker. updateAnimation clears it
            // with clearMarker when the channel ends.
            this.blocked = true;
            this.tileMap.setMarker(this.x, this.y);
        }
    }
    
    /**
     * Draws in layers: the sprite through super, a health bar for groups 0, 6, 8 and 9 while
     * health is above 0, then projectiles, active sprite slots, damage numbers and coins. Only the
     * first two layers depend on visible, so the rest still draw for a hidden enemy.
     */
    @Override
    public final void render(Graphics g, int cameraX, int cameraY)
    {
        if ((this.sprite != null) && (this.visible))
        {
            super.render(g, cameraX, cameraY);
            if ((((this.behaviorGroup == 0) || (this.behaviorGroup == 8) || (this.behaviorGroup == 6) || (this.behaviorGroup == 9)) && (this.health[0] > 0)))
            {
                this.frameParts = null;
                // One bar is drawn per frame box with colorIndex 0, centered on x and placed 4
                // pixels above that box's y offset. Each bar is a 24 by 4 black outline with a
                // fill of up to 23 pixels inside it.
                this.frameParts = this.sprite.getCurrentFrame().boxes;
                for (int partIndex = 0; partIndex < this.frameParts.length; partIndex++) {
                    if (this.frameParts[partIndex].colorIndex == 0)
                    {
                        g.setColor(0);
                        g.drawRect(this.x - 12 - cameraX, this.y + this.frameParts[partIndex].y - 4 - cameraY, 24, 4);
                        g.setColor(16711680);
                        // Scales current over max health to 23 pixels with integer division. For
                        // example, 40 of 80 gives 11. Any health below max / 23 gives an empty
                        // bar, such as 3 of 80 giving 0.
                        int barWidth = this.health[0] * 23 / this.health[1];
                        g.fillRect(this.x - 11 - cameraX, this.y + this.frameParts[partIndex].y - 3 - cameraY, barWidth, 3);
                    }
                }
            }
        }
        // Group 6 projectiles use the LS sprite and groups 8 and 9 use the gongjian sprite, each
        // loaded once on first need. Every other group draws projectiles from its own sprite.
        if (this.behaviorGroup == 6)
        {
            if (this.lsSprite == null) {
                this.lsSprite = new Animation("/rpg/sprite/LS");
            }
            drawProjectiles(g, cameraX, cameraY, this.skillId, this.lsSprite);
        }
        else if ((this.behaviorGroup == 8) || (this.behaviorGroup == 9))
        {
            if (this.arrowSprite == null) {
                this.arrowSprite = new Animation("/rpg/sprite/gongjian");
            }
            drawProjectiles(g, cameraX, cameraY, this.skillId, this.arrowSprite);
        }
        else
        {
            drawProjectiles(g, cameraX, cameraY, this.skillId, this.sprite);
        }
        // A slot is drawn only when its column 7 is above 0 and its column 0 is 0. It is placed at
        // the enemy's screen position and drawn from its own slotSources entry.
        for (int slotIndex = 0; slotIndex < this.sprite.slots.length; slotIndex++) {
            if ((this.sprite.slots[slotIndex][7] > 0) && (this.sprite.slots[slotIndex][0] == 0)) {
                Animation.drawSlot(this.sprite.slots[slotIndex], this.x - cameraX, this.y - cameraY, g, this.sprite.slotSources[slotIndex]);
            }
        }
        // Every entry in damageNumbers is passed on, and drawDamageNumber uses the enemy's step
        // table enemyDamageSteps.
        for (int numberIndex = 0; numberIndex < this.damageNumbers.length; numberIndex++) {
            drawDamageNumber(g, this.enemyDamageSteps, cameraX, cameraY, this.damageNumbers[numberIndex]);
        }
        if (this.coins != null) {
            for (int coinIndex = 0; coinIndex < this.coins.length; coinIndex++) {
                if (this.coins[coinIndex] != null) {
                    this.coins[coinIndex].render(g, cameraX, cameraY);
                }
            }
        }
    }
    
    /**
     * When a script is active and its current scripts entry is outside 0..4, the per-frame push
     * offset is applied as a slide in the facing direction, and true is returned.
     */
    @Override
    public final boolean shouldSkipUpdate(TileMap tileMap)
    {
        boolean sliding = false;
        if ((this.scriptIndex != -1) && ((this.scripts[this.scriptIndex][this.scriptPos] < 0) || (this.scripts[this.scriptIndex][this.scriptPos] > 4)))
        {
            if (this.sprite != null) {
                // The push offset is read per frame from offsets, so the slide distance follows
                // the animation. Without a sprite, the last pushOffset is used again.
                setPushOffset(this.offsets[this.sprite.sequenceIndex][0][this.sprite.frameIndex], this.offsets[this.sprite.sequenceIndex][1][this.sprite.frameIndex]);
            }
            // Directions 0 and 1 slide along y by pushOffset[1], and 2 and 3 slide along x by
            // pushOffset[0], with DIRECTION_SIGNS giving each one's sign. Any other direction does
            // not move but still returns true.
            switch (getDirection())
            {
                case 0:
                    slideDown(tileMap, DIRECTION_SIGNS[0] * this.pushOffset[1]);
                    break;
                case 1:
                    slideUp(tileMap, DIRECTION_SIGNS[1] * this.pushOffset[1]);
                    break;
                case 2:
                    slideLeft(tileMap, DIRECTION_SIGNS[2] * this.pushOffset[0]);
                    break;
                case 3:
                    slideRight(tileMap, DIRECTION_SIGNS[3] * this.pushOffset[0]);
            }
            sliding = true;
        }
        return sliding;
    }
    
    /**
     * Coins and projectiles advance on every call. Timers and AI run only while scriptsIdle is
     * true, and attacks and playback run whenever a sprite exists. Everything after the coins sits
     * inside the sprite check, so an enemy without a sprite neither counts down cooldowns nor
     * makes decisions.
     */
    @Override
    public final void updateAnimation(TileMap tileMap)
    {
        if (this.coins != null) {
            for (int coinIndex = 0; coinIndex < this.coins.length; coinIndex++) {
                if (this.coins[coinIndex] != null) {
                    this.coins[coinIndex].updatePosition();
                }
            }
        }
        if (this.sprite != null) {
            spawnProjectiles(tileMap, tileMap.camX, tileMap.camY, this.sprite);
            if (this.behaviorGroup == 6)
            {
                if (this.lsSprite == null) {
                    this.lsSprite = new Animation("/rpg/sprite/LS");
                }
                updateProjectiles(this.lsSprite);
            }
            else if ((this.behaviorGroup == 8) || (this.behaviorGroup == 9))
            {
                if (this.arrowSprite == null) {
                    this.arrowSprite = new Animation("/rpg/sprite/gongjian");
                }
                updateProjectiles(this.arrowSprite);
            }
            else
            {
                updateProjectiles(this.sprite);
            }
            // Cooldowns, skill timers and all AI decisions advance only while Game.scriptsIdle is
            // true. Projectile updates above and sprite playback below run every call.
            if (Game.scriptsIdle)
            {
                // Both cooldowns drop by one per idle tick and stop at 0. A value of 30 reaches 0
                // after 30 such ticks.
                for (int cooldownIndex = 0; cooldownIndex < this.cooldowns.length; cooldownIndex++) {
                    if (this.cooldowns[cooldownIndex][0] > 0)
                    {
                        this.cooldowns[cooldownIndex][0]--;
                    }
                }
                // In group 3, skill 0's cooldown starts only when the boost ends. Skill 0 is
                // therefore unavailable for actions[1][5] plus 30 idle ticks after each use.
                if (this.behaviorGroup == 3)
                {
                    if (this.boostTicks > 0)
                    {
                        this.boostTicks -= 1;
                        if (this.boostTicks <= 0)
                        {
                            this.defensePower /= 3;
                            this.cooldowns[0][0] = this.cooldowns[0][1];
                        }
                    }
                    // When the lock ends, blocked clears, the sprite returns to its facing
                    // sequence for one loop, and skill 1's 50-tick cooldown starts. The cooldown
                    // is set after this tick's countdown, so it takes full effect.
                    if (this.lockTicks > 0)
                    {
                        this.lockTicks -= 1;
                        if (this.lockTicks <= 0)
                        {
                            this.blocked = false;
                            this.sprite.setSequence(getDirection());
                            this.sprite.loopsLeft = 1;
                            this.cooldowns[1][0] = this.cooldowns[1][1];
                        }
                    }
                }
                else if (this.behaviorGroup == 5) {
                    if (this.blocked)
                    {
                        this.subTick += 1;
                        // Type 5 channel. Every actions[2][6] ticks one cycle fires skill
                        // scripts[3][5]. It ends once cycles exceeds actions[2][5]. E.g. with 10
                        // and 3 it fires 4 times over 40 ticks, then clears the marker and starts
                        // the 50-tick cooldown.
                        if (this.subTick >= this.actions[2][6])
                        {
                            this.cycles += 1;
                            this.subTick = 0;
                            // Each fired cycle sets skillActive and forceAttack and loads skillId
                            // from scripts[3][5]. The last cycle also fires before the channel
                            // ends in the same tick.
                            this.skillActive = true;
                            this.forceAttack = true;
                            this.skillId = this.scripts[3][5];
                            if (this.cycles > this.actions[2][5])
                            {
                                this.blocked = false;
                                this.cycles = 0;
                                this.sprite.setSequence(getDirection());
                                this.sprite.loopsLeft = 1;
                                tileMap.clearMarker();
                                this.cooldowns[1][0] = this.cooldowns[1][1];
                            }
                        }
                    }
                }
                Hero playerStats = Game.playerStats;
                // Inline machine for groups 0, 6, 7, 8 and 9. Its rows differ from updateAi's: row
                // 1 is hurt, row 2 is defeat, row 3 is idle and off-screen, and row 4 is the
                // script after defeat.
                if ((this.aiActive) && (
                        (this.behaviorGroup == 0) || (this.behaviorGroup == 7) || (this.behaviorGroup == 6) || (this.behaviorGroup == 8) || (this.behaviorGroup == 9)))
                {
                    if (this.aiState == 0)
                    {
                        // Group 7 never checks the player or the screen. It always restarts
                        // actions[0][0].
                        if (this.behaviorGroup == 7)
                        {
                            this.scriptIndex = this.actions[0][0];
                            this.scriptPos = 0;
                        }
                        else if (this.behaviorGroup == 6)
                        {
                            // Group 6 skips the screen test and extends its reach to actions[0][1]
                            // + 300. Within that distance it runs [4], and otherwise it runs [2].
                            if (isWithinDistance(this.parent, this.actions[0][1] + 300))
                            {
                                this.scriptIndex = this.actions[0][4];
                                this.scriptPos = 0;
                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][2];
                                this.scriptPos = 0;
                            }
                        }
                        else if (isOnScreen())
                        {
                            // Groups 0, 8 and 9 test distance against actions[0][1] rather than a
                            // box. In reach they run [4], and otherwise [3].
                            if (isWithinDistance(this.parent, this.actions[0][1])) {
                                if (this.behaviorGroup == 8)
                                {
                                    computePlayerOffset(tileMap);
                                    // Maps the signs of playerOffset (x, y) to one of eight facings.
                                    // Both zero leaves aimDirection unchanged. aimDirection is static, so
                                    // all enemies share the last value set.
                                    if ((this.playerOffset[0] < 0) && (this.playerOffset[1] == 0))
                                    {
                                        aimDirection = 3;
                                    }
                                    else if ((this.playerOffset[0] < 0) && (this.playerOffset[1] < 0))
                                    {
                                        aimDirection = 2;
                                    }
                                    else if ((this.playerOffset[0] == 0) && (this.playerOffset[1] < 0))
                                    {
                                        aimDirection = 0;
                                    }
                                    else if ((this.playerOffset[0] > 0) && (this.playerOffset[1] < 0))
                                    {
                                        aimDirection = 5;
                                    }
                                    else if ((this.playerOffset[0] > 0) && (this.playerOffset[1] == 0))
                                    {
                                        aimDirection = 6;
                                    }
                                    else if ((this.playerOffset[0] > 0) && (this.playerOffset[1] > 0))
                                    {
                                        aimDirection = 7;
                                    }
                                    else if ((this.playerOffset[0] == 0) && (this.playerOffset[1] > 0))
                                    {
                                        aimDirection = 1;
                                    }
                                    else if ((this.playerOffset[0] < 0) && (this.playerOffset[1] > 0)) {
                                        aimDirection = 4;
                                    }
                                }
                                this.scriptIndex = this.actions[0][4];
                                this.scriptPos = 0;

                            }
                            else
                            {
                                this.scriptIndex = this.actions[0][3];
                                this.scriptPos = 0;
                            }
                        }
                        else
                        {
                            // Off screen, these groups run the row 3 script, the same one used for
                            // idling.
                            this.scriptIndex = this.actions[3][0];
                            this.scriptPos = 0;
                        }
                        // scriptReady is set once here for every branch, and state 4 then runs the
                        // new script within this same call.
                        this.scriptReady = true;
                        this.aiState = 4;
                    }
                    // State 1 cancels the route, drops the coin and stores allDefeated, then runs
                    // the row 2 script. The allEnemiesDead stored here is what state 5 checks
                    // before queuing the event.
                    if (this.aiState == 1)
                    {
                        resetAction();
                        dropCoin();
                        this.scriptIndex = this.actions[2][0];
                        Game.allEnemiesDead = allDefeated();
                        this.scriptPos = 0;
                        this.scriptReady = true;
                        this.aiState = 4;
                    }
                    // All three hurt kinds share actions[1][0]. Any other kind leaves scriptIndex
                    // unchanged.
                    if (this.aiState == 2)
                    {
                        resetAction();
                        switch (this.hurtKind)
                        {
                            case 0:
                            case 1:
                            case 2:
                                this.scriptIndex = this.actions[1][0];
                        }
                        this.scriptPos = 0;
                        this.scriptReady = true;
                        this.aiState = 4;
                    }
                    // The idle wait works as in updateAi: the row 3 script runs for 12 ticks, then
                    // the machine returns to state 0.
                    if (this.aiState == 3)
                    {
                        runScript(this.scripts, this.enemyType, playerStats.x, playerStats.y);
                        this.idleTicks += 1;
                        if (this.idleTicks >= 12)
                        {
                            this.idleTicks = 0;
                            this.aiState = 0;
                        }
                    }
                    // Once the script has ended with no move pending, group 7 loops, a living
                    // enemy idles on row 3, and a defeated one runs row 4 in state 5. The rage
                    // bonus and the kill are counted only once, since state 4 is left at that
                    // point.
                    if (this.aiState == 4)
                    {
                        runScript(this.scripts, this.enemyType, playerStats.x, playerStats.y);
                        if ((this.scriptIndex == -1) && (!(this.moved))) {
                            // Group 7 counts finished scripts in roundCount and hides and unloads
                            // itself after the eleventh.
                            if (this.behaviorGroup == 7)
                            {
                                this.scriptIndex = this.actions[0][0];
                                this.aiState = 3;
                                this.scriptPos = 0;
                                this.scriptReady = true;
                                this.roundCount += 1L;
                                if (this.roundCount > 10L)
                                {
                                    this.aiActive = false;
                                    this.loaded = false;
                                    this.visible = false;
                                }
                            }
                            else if (this.health[0] > 0)
                            {
                                this.scriptIndex = this.actions[3][0];
                                this.aiState = 3;
                                this.scriptPos = 0;
                                this.scriptReady = true;
                            }
                            else
                            {
                                this.scriptIndex = this.actions[4][0];
                                this.scriptPos = 0;
                                this.scriptReady = true;
                                this.aiState = 5;
                                // Defeat gives the player 2 rage when below max, capped at 100.
                                // E.g. 99 becomes 100.
                                if (Game.playerStats.angerPoints[0] < Game.playerStats.angerPoints[1])
                                {
                                    Game.playerStats.angerPoints[0] += 2;
                                    if (Game.playerStats.angerPoints[0] > 100) {
                                        Game.playerStats.angerPoints[0] = 100;
                                    }
                                }
                                Game.killCount += 1;
                            }
                        }
                    }
                    if (this.aiState == 5)
                    {
                        runScript(this.scripts, this.enemyType, playerStats.x, playerStats.y);
                        // Here the event is queued only when allEnemiesDead is 1, as last set in state
                        // 1. halted plays no part.
                        if ((Game.allEnemiesDead == 1) && (!(this.event.scriptName.equals("0"))))
                        {
                            revivePlayer();
                            EventQueue.registerScript(EventQueue.loadScript("/rpg/script/" + this.event.scriptName, this, true));
                            hideAllEnemies();
                        }
                        // As in updateAi, nothing here handles state 6, so the enemy makes no
                        // further decisions.
                        this.aiState = 6;
                    }
                }
                // Called for every enemy. It acts only for groups 1 to 5 and only once aiActive
                // is true.
                updateAi(Game.playerStats);
            }
            if (this.sprite != null)
            {
                // attackTargets runs on every call that has a sprite, whatever the value of
                // scriptsIdle.
                attackTargets(tileMap, this.sprite);
                // Group 7 replays sequence 0 in an endless loop and skips the wind-back chain
                // below.
                if (this.behaviorGroup == 7) {
                    this.sprite.play(0, -1);
                } else if (this.blocked) {
                    // While blocked, groups 3 and 5 hold sequence 20 in a loop, and group 5 also
                    // cancels its route every tick so it stays put during the channel. Other
                    // groups play nothing while blocked.
                    if (this.behaviorGroup == 5)
                    {
                        resetAction();
                        this.sprite.play(20, -1);
                    }
                    else if (this.behaviorGroup == 3)
                    {
                        this.sprite.play(20, -1);
                    }
                } else {
                    // Otherwise the current sequence plays once, and the chain below checks
                    // whether it has finished.
                    this.sprite.play(this.sprite.sequenceIndex, 1);
                    // Each group keeps its attack, hurt and death sequences at different indices.
                    // When one finishes, its flag clears and the facing sequence plays once. A
                    // finished death hides the enemy, except groups 6 and 8, which switch to an
                    // endless loop.
                    if ((this.behaviorGroup == 0) || (this.behaviorGroup == 9))
                    {
                        // Groups 0 and 9 use attack 8 to 11, hurt 16 to 19 and death 12 to 15.
                        if ((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 11))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.attacking = false;
                                this.sprite.setSequence(getDirection() + 0);
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if ((this.sprite.sequenceIndex >= 16) && (this.sprite.sequenceIndex <= 19))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.hurt = false;
                                this.sprite.setSequence(getDirection() + 0);
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if ((this.sprite.sequenceIndex >= 12) && (this.sprite.sequenceIndex <= 15))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.dying = false;
                                // A finished death only hides the enemy. loaded and aiActive keep
                                // their values.
                                this.visible = false;
                            }
                        }
                    }
                    else if (this.behaviorGroup == 6)
                    {
                        // Group 6 uses attack 4 to 7, hurt 0 to 3 and death 8 to 11.
                        if ((this.sprite.sequenceIndex >= 4) && (this.sprite.sequenceIndex <= 7))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.attacking = false;
                                this.sprite.setSequence(getDirection());
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if ((this.sprite.sequenceIndex >= 0) && (this.sprite.sequenceIndex <= 3))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.hurt = false;
                                this.sprite.setSequence(getDirection());
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if ((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 11))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.dying = false;
                                // Group 6 moves from death to its facing sequence plus 12, looping
                                // without end.
                                this.sprite.setSequence(getDirection() + 12);
                                this.sprite.loopsLeft = -1;
                            }
                        }
                    }
                    else if (this.behaviorGroup == 8)
                    {
                        // Group 8 uses attack 0 to 7, death 8 and hurt 10. Sequence 11 is what it
                        // returns to, and 9 is its loop after death.
                        if ((this.sprite.sequenceIndex >= 0) && (this.sprite.sequenceIndex <= 7))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.attacking = false;
                                // Group 8 returns to sequence 11 after attack or hurt, and moves
                                // to sequence 9, looping without end, after death.
                                this.sprite.setSequence(11);
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if (this.sprite.sequenceIndex == 10)
                        {
                            if (this.sprite.isFinished())
                            {
                                this.hurt = false;
                                this.sprite.setSequence(11);
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if (this.sprite.sequenceIndex == 8)
                        {
                            if (this.sprite.isFinished())
                            {
                                this.dying = false;
                                this.sprite.setSequence(9);
                                this.sprite.loopsLeft = -1;
                            }
                        }
                    }
                    else if (this.behaviorGroup == 2)
                    {
                        // Group 2 uses attack 8 to 15, hurt 22 to 25 and death 16 to 19.
                        if ((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 15))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.attacking = false;
                                this.sprite.setSequence(getDirection());
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if ((this.sprite.sequenceIndex >= 22) && (this.sprite.sequenceIndex <= 25))
                        {
                            if (this.sprite.isFinished())
                            {
                                this.hurt = false;
                                this.sprite.setSequence(getDirection());
                                this.sprite.loopsLeft = 1;
                            }
                        }
                        else if ((this.sprite.sequenceIndex >= 16) && (this.sprite.sequenceIndex <= 19) && (this.sprite.isFinished()))
                        {
                            this.dying = false;
                            this.visible = false;
                        }

                    }
                    else if (this.behaviorGroup != 3)
                    {
                        if (this.behaviorGroup == 4)
                        {
                            // Group 4 uses attack 8 to 19, hurt 24 to 27 and death 20 to 23.
                            if ((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 19))
                            {
                                if (this.sprite.isFinished())
                                {
                                    this.attacking = false;
                                    this.sprite.setSequence(getDirection());
                                    this.sprite.loopsLeft = 1;
                                }
                            }
                            else if ((this.sprite.sequenceIndex >= 24) && (this.sprite.sequenceIndex <= 27))
                            {
                                if (this.sprite.isFinished())
                                {
                                    this.hurt = false;
                                    this.sprite.setSequence(getDirection());
                                    this.sprite.loopsLeft = 1;
                                }
                            }
                            else if ((this.sprite.sequenceIndex >= 20) && (this.sprite.sequenceIndex <= 23) && (this.sprite.isFinished()))
                            {
                                this.dying = false;
                                this.visible = false;
                            }
                        }
                        else if (this.behaviorGroup == 1)
                        {
                            // Group 1 uses attack 8 to 15 and 20 to 23, hurt 24 to 27, and death
                            // 16 to 19.
                            if (((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 15)) || ((this.sprite.sequenceIndex >= 20) && (this.sprite.sequenceIndex <= 23)))
                            {
                                if (this.sprite.isFinished())
                                {
                                    this.attacking = false;
                                    this.sprite.setSequence(getDirection());
                                    this.sprite.loopsLeft = 1;
                                }
                            }
                            else if ((this.sprite.sequenceIndex >= 24) && (this.sprite.sequenceIndex <= 27))
                            {
                                if (this.sprite.isFinished())
                                {
                                    this.hurt = false;
                                    this.sprite.setSequence(getDirection());
                                    this.sprite.loopsLeft = 1;
                                }
                            }
                            else if ((this.sprite.sequenceIndex >= 16) && (this.sprite.sequenceIndex <= 19) && (this.sprite.isFinished()))
                            {
                                this.dying = false;
                                this.visible = false;
                            }

                        }
                        else if (this.behaviorGroup == 5)
                        {
                            // Group 5 uses attack 8 to 11 and 17 to 20, hurt 21 to 25, and death
                            // 12 to 15. Sequence 20, which loops during its channel, is counted as
                            // an attack here.
                            if (((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 11)) || ((this.sprite.sequenceIndex >= 17) && (this.sprite.sequenceIndex <= 20)))
                            {
                                if (this.sprite.isFinished())
                                {
                                    this.attacking = false;
                                    this.sprite.setSequence(getDirection());
                                    this.sprite.loopsLeft = 1;
                                }
                            }
                            else if ((this.sprite.sequenceIndex >= 21) && (this.sprite.sequenceIndex <= 25))
                            {
                                if (this.sprite.isFinished())
                                {
                                    this.hurt = false;
                                    this.sprite.setSequence(getDirection());
                                    this.sprite.loopsLeft = 1;
                                }
                            }
                            else if ((this.sprite.sequenceIndex >= 12) && (this.sprite.sequenceIndex <= 15) && (this.sprite.isFinished()))
                            {
                                this.dying = false;
                                this.visible = false;
                            }
                        }

                    }
                    else if (((this.sprite.sequenceIndex >= 8) && (this.sprite.sequenceIndex <= 15)) || (this.sprite.sequenceIndex == 20))
                    {
                        if (this.sprite.isFinished())
                        {
                            this.attacking = false;
                            this.sprite.setSequence(getDirection());
                            this.sprite.loopsLeft = 1;
                        }
                    }
                    else if ((this.sprite.sequenceIndex >= 21) && (this.sprite.sequenceIndex <= 24))
                    {
                        if (this.sprite.isFinished())
                        {
                            this.hurt = false;
                            this.sprite.setSequence(getDirection());
                            this.sprite.loopsLeft = 1;
                        }
                    }
                    else if ((this.sprite.sequenceIndex >= 16) && (this.sprite.sequenceIndex <= 19) && (this.sprite.isFinished()))
                    {
                        this.dying = false;
                        this.visible = false;
                    }

                }
            }
        }
    }
}
