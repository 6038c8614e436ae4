/*
 * Holds the static tables that drive enemies: for each group a push table, an actions table and a
 * script table, plus the per-skill projectile limits. Enemy picks a group's tables by type, an
 * actions row then names a script number, and the script's bytes are read one step at a time. Only
 * the class initializer runs here. Every array is public and mutable, and groups that share an
 * array see each other's writes.
 */
package app;

/**
 * Data for Enemy, one set per enemy group N (the Enemy constructor picks N from the type):
 * offsetsN [sequence][0 = x, 1 = y][frame] is the push shouldSkipUpdate applies while a script
 * step plays, actionsN holds the ranges and the script numbers the AI picks, and scriptsN
 * holds the action scripts Tower.runScript reads.
 *
 * Script bytes: -2 end, -3 face the hero, -12 n arm skill n, -13 hurt pose, -14 no-op, -16 stop
 * the AI, -22 walk towards the hero and wait for the route, -24 n wait n calls, and a byte b >= 0
 * followed by a loop count plays sequence b plus the facing (b itself for group 8). A step whose
 * sequence is in the group's attack range waits until that sequence has played; the hurt pose and
 * the death sequence wait the same way, and a finished death sequence hides the enemy (groups 6
 * and 8 loop their ruin instead). Only a step of 0 to 4 lets the enemy walk, so every -22 is
 * followed by the stand step "0, 1".
 *
 * Sprite sequences each group uses (stand 0-3 and walk 4-7 for all that move):
 * <pre>
 * group (types)          behaviorGroup attack      death        hurt (-13)  other
 * 0 (0), 2 (2), 1 (1)    0, 0, 9       8-11        12-15        16-19
 * 3 (3)                  2             8-11        16-19        22-25
 * 4 (4, 18, 19)          3             8-11        16-19        21-24       20 charge loop
 * 5 (5, 15, 16, 17)      4             8-11        20-23        24-27
 * 6 (6, 11, 13, 14)      1             8-11        16-19        24-27
 * 7 (7, 10, 12, 20, 21)  5             8-11        12-15        21-24       20 channel loop, 25 skill-5 shot
 * 8 (8)                  6             4-7         8-11 (ruin 12-15)  0-3 (stand)
 * 9 (9)                  8             0-7 (shot)  8 (ruin 9)   10          11 stand
 * 10 (22)                7             sequence 0 only, looped
 * </pre>
 * Every offsets table covers 32 sequences of up to 16 frames, all zero (no push). A walking enemy
 * stops two tiles short of the hero (ApproachMove), so the ranges below, and the attack boxes of
 * the attack sequences, reach a little over two tiles. Shots leave on frames of weight 0.
 */
public final class EnemyTables {

    // Script opcodes
    private static final byte END = -2;
    /**
     * All opcodes are negative, so none can be mistaken for a sequence step, which is always a
     * byte of 0 or more.
     */
    private static final byte FACE = -3;
    private static final byte SKILL = -12;
    private static final byte HURT = -13;
    private static final byte NOP = -14;
    private static final byte HALT = -16;
    /**
     * Used only by groups whose enemies walk: scripts 2 of groups 0 to 7 hold it, and groups 8, 9
     * and 10 never do.
     */
    private static final byte APPROACH = -22;
    /**
     * Its operand counts calls: the idle scripts' "WAIT, 6" holds the enemy for six calls before
     * END.
     */
    private static final byte WAIT = -24;

    /**
     * Per skill id (the -12 operand, Tower.spawnProjectiles cases 0 to 6): [0] projectiles launched
     * per trigger, [4] slots, that is projectiles in flight at most ([1] to [3] are not read).
     * 0 aimed shot, 1 at the shooter, 2 and 5 around the hero, 3 anywhere on screen, 4 on the hero,
     * 6 at the shooter with an effect.
     */
    public static final int[][] skillLimits = new int[][] {
        { 1, 0, 0, 0, 3 },
        { 1, 0, 0, 0, 1 },
        { 3, 0, 0, 0, 3 },
        { 3, 0, 0, 0, 3 },
        { 1, 0, 0, 0, 1 },
        { 3, 0, 0, 0, 6 },
        { 1, 0, 0, 0, 1 }
    };

    // Group 0 (type 0, behaviorGroup 0): melee soldier, inline AI.
    // actions rows: [0] = { -, range, -, approach script, attack script }, [1] hurt, [2] dying,
    // [3] idle, [4] defeat.
    public static final byte[][][] offsets0 = still();
    /**
     * Row 0 in numbers: attack range 56, approach with script 2, attack with script 1. Rows 1 to 4
     * start with the script for that state, so a hurt soldier runs script 4, a dying one 5, an
     * idle one 0 and a defeated one 6.
     */
    public static final byte[][] actions0 = new byte[][] {
        { 0, 56, 0, 2, 1, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 6, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Trace of script 1: FACE turns to the hero, then sequence 8 plus the facing plays once.
     * Facing 2 gives sequence 10, inside the attack range 8-11, so the step waits for it to play
     * out before END. Script 0 plays the stand sequence once and then waits six calls.
     */
    public static final byte[][] scripts0 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        { FACE, 8, 1, END },            // 1 strike
        { APPROACH, 0, 1, END },        // 2 approach
        { FACE, 8, 2, END },            // 3 double strike
        { HURT, END },                  // 4 hurt
        { 12, 1, END },                 // 5 dying
        { HALT, END }                   // 6 defeated
    };

    // Group 1 (type 1, behaviorGroup 9): archer, inline AI, shoots skill 0 from range.
    public static final byte[][][] offsets1 = still();
    /**
     * Same row layout as group 0; only the range grows from 56 to 120, a little over twice the
     * soldier's reach.
     */
    public static final byte[][] actions1 = new byte[][] {
        { 0, 120, 0, 2, 1, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 6, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * "SKILL, 0" arms skill 0, which skillLimits rates at one projectile per trigger and at most
     * three in flight, so even the two loops of script 3 stay within that cap.
     */
    public static final byte[][] scripts1 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        { FACE, SKILL, 0, 8, 1, END },  // 1 shoot
        { APPROACH, 0, 1, END },        // 2 approach
        { FACE, SKILL, 0, 8, 2, END },  // 3 shoot twice
        { HURT, END },                  // 4 hurt
        { 12, 1, END },                 // 5 dying
        { HALT, END }                   // 6 defeated
    };

    // Group 2 (type 2, behaviorGroup 0): the same melee soldier as group 0.
    public static final byte[][][] offsets2 = still();
    /**
     * Aliases, not copies: actions2 and scripts2 are the very arrays of group 0, so a change to
     * either group's rows changes both.
     */
    public static final byte[][] actions2 = actions0;
    public static final byte[][] scripts2 = scripts0;

    // Group 3 (type 3, behaviorGroup 2), AI in Enemy.updateAi.
    // actions rows: [0] = { box w, box h, out-of-view script, approach script, strike script },
    // [1] and [2] = { box w, box h, -, -, skill script }, [4] hurt, [5] dying, [6] idle.
    public static final byte[][][] offsets3 = still();
    /**
     * Row 0 in numbers: a 52 by 52 box, script 0 when out of view, approach by script 2, strike by
     * script 1. Rows 1 and 2 both name script 3 as the skill, row 3 is all zero, and rows 4, 5 and
     * 6 give scripts 4, 5 and 0.
     */
    public static final byte[][] actions3 = new byte[][] {
        { 52, 52, 0, 2, 1, 0, 0 },
        { 52, 52, 0, 0, 3, 0, 0 },
        { 52, 52, 0, 0, 3, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Dying plays from sequence 16, the start of this group's death range 16-19, where groups 0
     * and 1 start at 12.
     */
    public static final byte[][] scripts3 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        { FACE, 8, 1, END },            // 1 strike
        { APPROACH, 0, 1, END },        // 2 approach
        { FACE, 8, 2, END },            // 3 double strike
        { HURT, END },                  // 4 hurt
        { 16, 1, END },                 // 5 dying
        { 0, 1, END }                   // 6 (spare)
    };

    // Group 4 (types 4, 18, 19, behaviorGroup 3), AI in Enemy.updateAi.
    // actions rows: [0] to [2] as group 3, plus [1][5] ticks of the tripled defense of skill 0 and
    // [2][5] ticks of the charge of skill 1; [3] hurt, [4] dying, [5] idle.
    public static final byte[][][] offsets4 = still();
    /**
     * Row 2 widens the box to 100 by 100 for the charge and runs script 6, and both 40s are
     * durations in ticks. Unlike group 3, hurt, dying and idle sit in rows 3, 4 and 5, so the two
     * layouts do not line up past row 2.
     */
    public static final byte[][] actions4 = new byte[][] {
        { 52, 52, 0, 2, 1, 0, 0 },
        { 52, 52, 0, 0, 3, 40, 0 },
        { 100, 100, 0, 0, 6, 40, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Script 6 holds just the stand step "0, 1"; the length of the charge comes from
     * actions4[2][5], 40 ticks, not from this script.
     */
    public static final byte[][] scripts4 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        { FACE, 8, 1, END },            // 1 strike
        { APPROACH, 0, 1, END },        // 2 approach
        { FACE, 8, 2, END },            // 3 guard strike (skill 0)
        { HURT, END },                  // 4 hurt
        { 16, 1, END },                 // 5 dying
        { 0, 1, END }                   // 6 charge (skill 1 walks at the hero first)
    };

    // Group 5 (types 5, 15, 16, 17, behaviorGroup 4), AI in Enemy.updateAi; rows as group 4.
    public static final byte[][][] offsets5 = still();
    /**
     * The first three rows carry the same numbers as group 3. Rows 3 to 5 follow group 4's layout:
     * hurt 4, dying 5, idle 0.
     */
    public static final byte[][] actions5 = new byte[][] {
        { 52, 52, 0, 2, 1, 0, 0 },
        { 52, 52, 0, 0, 3, 0, 0 },
        { 52, 52, 0, 0, 3, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Dying plays from sequence 20, the first of this group's death range 20-23.
     */
    public static final byte[][] scripts5 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        { FACE, 8, 1, END },            // 1 strike
        { APPROACH, 0, 1, END },        // 2 approach
        { FACE, 8, 2, END },            // 3 double strike
        { HURT, END },                  // 4 hurt
        { 20, 1, END },                 // 5 dying
        { 0, 1, END }                   // 6 (spare)
    };

    // Group 6 (types 6, 11, 13, 14, behaviorGroup 1), AI in Enemy.updateAi; rows as group 4.
    public static final byte[][][] offsets6 = still();
    /**
     * Shares group 5's actions and group 3's scripts as the same objects. The dying step 16 of
     * scripts3 matches this group's own death range 16-19.
     */
    public static final byte[][] actions6 = actions5;
    public static final byte[][] scripts6 = scripts3;

    // Group 7 (types 7, 10, 12, 20, 21, behaviorGroup 5), AI in Enemy.updateAi.
    // actions rows: [0] and [1] as group 3, [2] = { box w, box h, -, -, -, channel cycles,
    // ticks per cycle }, [4] hurt, [5] dying, [6] idle. The channel fires skill scripts7[3][5].
    public static final byte[][][] offsets7 = still();
    /**
     * Row 2 is the channel: a 100 by 100 box and 3 cycles of 10 ticks, so 30 ticks of channelling
     * for skill 5. skillLimits rates skill 5 at three projectiles per trigger and six in flight.
     */
    public static final byte[][] actions7 = new byte[][] {
        { 52, 52, 0, 2, 1, 0, 0 },
        { 52, 52, 0, 0, 3, 0, 0 },
        { 100, 100, 0, 0, 0, 3, 10 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Dying (row 5) plays from sequence 12, the start of this group's death range 12-15.
     */
    public static final byte[][] scripts7 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        // 1 strike. Below 40% HP Enemy.updateAi can switch to it and keep the position the idle
        // script had reached (up to 4), so it is as long as the idle script.
        { FACE, NOP, 8, 1, END },
        { APPROACH, 0, 1, END },        // 2 approach
        // 3 skill 0: a double strike that arms skill 5. "SKILL, 5" sits at [4] and [5] because
        // Enemy reads the channel's skill id at scripts[3][5].
        { FACE, NOP, NOP, NOP, SKILL, 5, 8, 2, END },
        { HURT, END },                  // 4 hurt
        { 12, 1, END },                 // 5 dying
        { 0, 1, END }                   // 6 (spare)
    };

    // Group 8 (type 8, behaviorGroup 6): a fixed thrower, inline AI; it shoots skill 0 (the "LS"
    // sheet) within 300 + actions8[0][1] of the hero and never walks.
    public static final byte[][][] offsets8 = still();
    /**
     * Only row 0's attack script, 1, is set. Range byte [1] is 0, so the throw distance is 300 + 0
     * = 300, and the approach script is 0, the idle script, because this enemy never walks.
     */
    public static final byte[][] actions8 = new byte[][] {
        { 0, 0, 0, 0, 1, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 6, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * For this group a step byte is the sequence itself. So 4 in script 1 plays sequence 4
     * whatever the facing, inside the attack range 4-7, and 8 in script 5 plays the first death
     * sequence. Script 2 repeats the idle script.
     */
    public static final byte[][] scripts8 = new byte[][] {
        { 0, 1, WAIT, 6, END },         // 0 idle
        { FACE, SKILL, 0, 4, 1, END },  // 1 throw
        { 0, 1, WAIT, 6, END },         // 2 (idle)
        { FACE, SKILL, 0, 4, 2, END },  // 3 throw twice
        { HURT, END },                  // 4 hurt
        { 8, 1, END },                  // 5 destroyed
        { HALT, END }                   // 6 defeated
    };

    // Group 9 (type 9, behaviorGroup 8): archer tower, inline AI, sequences taken as they are.
    // Script 1 must hold its shot at [2]: runScript plays Enemy.aimDirection (0 to 7, towards the hero)
    // there.
    public static final byte[][][] offsets9 = still();
    /**
     * Range 120, as for the archer of group 1. Approach script 0 keeps the tower on its idle
     * script instead of walking.
     */
    public static final byte[][] actions9 = new byte[][] {
        { 0, 120, 0, 0, 1, 0, 0 },
        { 4, 4, 0, 0, 0, 0, 0 },
        { 5, 0, 0, 0, 0, 0, 0 },
        { 0, 0, 0, 0, 0, 0, 0 },
        { 6, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Idle and script 3 play sequence 11, this group's stand pose, and dying plays 8 and waits for
     * it. In script 1 the "SKILL, 0" pair fills [0] and [1], which is what places the shot step at
     * [2]; adding a byte before it moves the shot.
     */
    public static final byte[][] scripts9 = new byte[][] {
        { 11, 1, WAIT, 6, END },        // 0 idle
        { SKILL, 0, 0, 1, END },        // 1 shoot
        { 11, 1, WAIT, 6, END },        // 2 (idle)
        { 11, 1, END },                 // 3 (spare)
        { HURT, END },                  // 4 hurt
        { 8, 1, END },                  // 5 destroyed
        { HALT, END }                   // 6 defeated
    };

    // Group 10 (type 22, behaviorGroup 7): a short-lived hazard that loops sequence 0, hurts the
    // hero on its attack boxes once, and hides after eleven rounds of script 0. It plays no
    // sequence of its own, so it never waits on one.
    public static final byte[][][] offsets10 = still();
    /**
     * Each row starts with the script for a state: round 0, hurt and dying both 1, idle 2,
     * defeated 3. No ranges or boxes are set.
     */
    public static final byte[][] actions10 = new byte[][] {
        { 0, 0, 0, 0, 0, 0, 0 },
        { 1, 0, 0, 0, 0, 0, 0 },
        { 1, 0, 0, 0, 0, 0, 0 },
        { 2, 0, 0, 0, 0, 0, 0 },
        { 3, 0, 0, 0, 0, 0, 0 }
    };
    /**
     * Eleven rounds of "WAIT, 10" come to 110 waiting calls before the hazard hides.
     */
    public static final byte[][] scripts10 = new byte[][] {
        { WAIT, 10, END },              // 0 round
        { WAIT, 2, END },               // 1 hurt, dying
        { WAIT, 4, END },               // 2 idle
        { HALT, END }                   // 3 defeated
    };

    /**
     * Private and empty, so the class is never instantiated and every table is reached statically.
     */
    private EnemyTables() {
    }

    // No push: 32 sequences of up to 16 frames.
    private static byte[][][] still() {
        // Java zero-fills new arrays, so each call returns a fresh table. Unlike the aliased
        // actions and scripts, no two groups share an offsets table.
        return new byte[32][2][16];
    }
}
