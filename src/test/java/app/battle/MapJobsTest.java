/*
 * Drives the real game from a new game through its touch screen and keys. It checks walking,
 * dialogue, choices, scenes, combat, payments, death and the HUD against game state and screen
 * pixels. The driver d supplies taps, holds on the movement pad at (120, 260), key presses, waits
 * and pixel reads. The helpers here walk the hero, talk to NPCs at known x positions, page
 * dialogue, close popups and list enemies, tips and popup texts. Game state is mostly static, so
 * tests read and sometimes set fields such as Game.actionIndex or hero HP directly, and most
 * checks poll with a timeout.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Hero;
import app.KeyFlags;
import game.Game;
import game.GameSettings;
import game.MainGame;
import game.scene.LayerSet;
import game.scene.Scene;
import game.scene.SpriteActor;
import app.scene.MenuTestBase;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The map jobs (issue 8) and BattleScene's done-when list (issue 5), each from the real start. */
public class MapJobsTest extends MenuTestBase {
    private Hero hero() {
        return map().getMainHero();
    }

    /** Holds the pad towards (dx,dy) until the condition holds (at most ms); answers whether it held. */
    private boolean walk(int dx, int dy, java.util.function.BooleanSupplier until, long ms) {
        // The condition is checked before each hold, so a walk whose condition already holds
        // returns true without touching the pad; false means the time ran out.
        long end = System.currentTimeMillis() + ms;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass is one hold dragged from the pad's centre (120, 260) by (dx, dy), after
            // which the condition is read again.
            d.hold(120, 260, 120 + dx, 260 + dy, 150);
        }
        return true;
    }

    /** J11, J12: the pad walks the hero, the camera follows him, the fire portal loads the battle map behind the loading screen. */
    @Test
    public void walkAndMapLink() throws Exception {
        newGame();
        int x0 = hero().x;
        assertTrue("walks right", walk(60, 0, () -> hero().x >= 216, 15000));
        assertTrue(hero().x > x0);
        // Direction 3 is what the hero faces after walking right; talkTo uses 1 for facing up.
        assertEquals(3, hero().getDirection());
        java.util.concurrent.atomic.AtomicBoolean loading = new java.util.concurrent.atomic.AtomicBoolean();
        // A separate thread polls without pause because the loading screen may be up only between
        // two of the main thread's checks. It stops once it has seen the screen or is interrupted.
        Thread watch = new Thread(() -> {
            while (!loading.get() && !Thread.interrupted()) {
                loading.set(MainGame.loadingProgress < 100 && Game.loadingScreenSprite != null);
            }
        });
        watch.start();
        // The camera starts at the top and must scroll once the hero is far enough down.
        assertEquals(0, map().mapManager.camY);
        assertTrue(walk(0, 60, () -> hero().y >= 232, 10000));
        assertTrue("camera follows", map().mapManager.camY > 0);
        // Either a new map name or progress below 100 shows that the portal has started loading.
        assertTrue("walks down into the portal", walk(0, 60, () -> !"map01.map".equals(map().mapManager.mapName)
                || MainGame.loadingProgress < 100, 20000));
        assertTrue(d.waitFor(() -> onMap("chengqiangzhandou6"), 10000));
        watch.interrupt();
        assertTrue("loading screen seen", loading.get());
        // Arrival column: tile 4 at 16 px per tile, plus 8 to its centre, gives x 72.
        assertEquals(4 * 16 + 8, hero().x);
    }

    /** J13, J15: the villager's dialogue reveals, pages and closes; the two-way choice's second box goes on foot. */
    @Test
    public void talkAndTwoWayChoice() throws Exception {
        newGame();
        // Talking works without moving, so the villager is in reach of the start position; (512,
        // 168) is the talk button.
        d.tap(512, 168);
        assertTrue("dialogue open", d.waitFor(() -> Game.talkOpen, 3000));
        d.waitMs(300);
        d.shot("talk");
        // Two taps at (320, 300) page the dialogue through to the choice.
        d.tap(320, 300);
        d.tap(320, 300);
        assertTrue("choice open", d.waitFor(() -> Game.choiceOpen, 5000));
        // Choice 1 is the villager's two-way choice; endingAndVictory expects 3 for the elder's.
        assertEquals(1, Game.choiceId);
        d.shot("choice");
        // (430, 225) is the second box; endingAndVictory taps the first at (210, 225).
        d.tap(430, 225);
        assertTrue(d.waitFor(() -> onMap("qimazhandou1"), 10000));
        // 17 * 16 + 8 = 280, the centre of tile column 17 on the new map.
        assertEquals(17 * 16 + 8, hero().x);
    }

    /** Issue 21: a script file that is not there runs nothing; MoveChar and SetNpcAI pass over an absent sprite; a finished script run again keeps its locals. */
    @Test
    public void scriptsOnPlainInput() throws Exception {
        newGame();
        // The block holds MainGame.instance's lock, so code that synchronizes on it waits until
        // both runs are checked.
        synchronized (MainGame.instance) {
            // Loading a missing file still yields a context that can be registered; the last
            // assertion checks that it leaves the queue.
            game.script.ScriptContext none = game.script.EventQueue.loadScript("/rpg/script/none.sc", hero(), true);
            game.script.EventQueue.registerScript(none);
            // MoveChar 999 8 8; SetNpcAI 999 1; JME n 0 4 (jumps when n is not 0 or unknown); DefConst hit 1; Empty
            game.script.ScriptContext sc = new game.script.ScriptContext(hero());
            sc.opcodes = new short[] { 6, 53, 1, 0, 25 };
            sc.values = new int[][] { { 999, 8, 8 }, { 999, 1 }, { 0, 4 }, { 1 }, {} };
            sc.strings = new String[][] { {}, {}, { "n" }, { "hit" }, {} };
            sc.commandCount = 5;
            sc.multiCommand = true;
            // With n at 0 the JME does not jump, so DefConst runs and defines hit.
            sc.localVars.addElement(new game.script.variable.Variable("n", 0));
            for (int run = 0; run < 2; run++) {
                // hit is removed before each run, so the second run's check proves the script ran
                // again rather than the first run's value lingering.
                Game.variables.remove("hit");
                // loadScript hands a cached context back as the same object once it has finished
                game.script.EventQueue.registerScript(sc);
                MainGame.instance.eventQueue.runScripts();
                assertTrue("run " + run, Game.variables.get("hit") != null);
            }
            // Both contexts must be gone from the queue once they have run.
            assertTrue(!game.script.EventQueue.scripts.contains(none) && !game.script.EventQueue.scripts.contains(sc));
        }
    }

    /** Walks map01 from the cover to the battle map through the fire portal. */
    private void toBattleMap() throws Exception {
        newGame();
        assertTrue(walk(60, 0, () -> hero().x >= 216, 15000));
        // Unlike walkAndMapLink, this only waits for the map name to change.
        assertTrue(walk(0, 60, () -> !"map01.map".equals(map().mapManager.mapName), 20000));
        assertTrue(d.waitFor(() -> onMap("chengqiangzhandou6"), 10000));
    }

    private String tips() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < BattleScene.messageQueue.size(); i++) {
            // Each tip's text is followed by ';', so a contains check sees all queued tips as one
            // string.
            b.append(((app.scene.StatusTip) BattleScene.messageQueue.elementAt(i)).getText()).append(';');
        }
        return b.toString();
    }

    private String popups() {
        StringBuilder b = new StringBuilder();
        if (Game.currentPopup != null) {
            // The popup shown now comes first, then the queued ones, each as its lines joined.
            b.append(String.join("", Game.currentPopup.lines)).append(';');
        }
        for (int i = 0; i < Game.pendingPopups.size(); i++) {
            b.append(String.join("", ((app.text.TextBase) Game.pendingPopups.elementAt(i)).lines)).append(';');
        }
        return b.toString();
    }

    private java.util.List<app.Enemy> enemies() {
        java.util.List<app.Enemy> l = new java.util.ArrayList<>();
        // Enemies are picked from the map's actor chain, from head through next.
        for (app.sprite2.Actor a = map().mapManager.actors.head; a != null; a = a.next) {
            if (a instanceof app.Enemy) {
                l.add((app.Enemy) a);
            }
        }
        return l;
    }

    /** Closes whatever popup shows (a tap in the view). */
    private void closePopups() {
        // At most five taps, so a popup that never closes cannot hang the test; the loop ends
        // early once none is shown or queued.
        for (int i = 0; i < 5 && (Game.popupShown || Game.pendingPopups.size() > 0); i++) {
            d.tap(320, 180);
        }
    }

    /** J20: attacks hurt enemies and count a combo, the skills check MP and rage, coins pay gold and exp, exp past expToNext levels the hero up with his stats, the boss has its HP bar; before activation the hero stays above half HP. */
    @Test
    public void combat() throws Exception {
        toBattleMap();
        assertTrue("enemies placed", d.waitFor(() -> enemies().size() == 5, 5000));
        closePopups();
        assertEquals(1, map().bosses.size());
        // the frame thread paints the map before the HUD, so a read can fall between the two
        assertTrue("boss HP bar, full", d.waitFor(() -> d.pixel(358, 12) == 0xFFFF0000, 2000));
        // rage refused, MP refused
        d.tap(448, 308);
        assertTrue(tips(), tips().contains("怒气不足"));
        int mp = hero().mp[0];
        hero().mp[0] = 0;
        d.tap(512, 308);
        assertTrue(tips(), tips().contains("法力不足"));
        hero().mp[0] = mp;
        d.tap(512, 308);
        assertEquals("skill 0 costs 10 MP", mp - 10, hero().mp[0]);
        d.waitMs(1500);
        // Experience set to exactly expToNext makes the first kill's exp alone cross the
        // threshold.
        Game.experience = hero().expToNext();
        // The stats are saved before the fight so the level-up can be shown by comparison; reach
        // is attackPower before it.
        int attack = hero().attackBase;
        int reach = hero().attackPower;
        int maxHp = hero().health[1];
        // fight until the first enemy falls and its coin is picked up
        long end = System.currentTimeMillis() + 60000;
        boolean hurt = false;
        int combo = 0;
        int lowest = hero().health[0];
        // Game.actionIndex holds the gold, so the loop stops as soon as a picked-up coin pays
        // some.
        while (Game.actionIndex == 0 && System.currentTimeMillis() < end) {
            app.Enemy near = null;
            // Each pass picks the living enemy nearest by Manhattan distance and records whether
            // any enemy has lost HP.
            for (app.Enemy e : enemies()) {
                if (e.health[0] > 0 && (near == null || Math.abs(e.x - hero().x) + Math.abs(e.y - hero().y)
                        < Math.abs(near.x - hero().x) + Math.abs(near.y - hero().y))) {
                    near = e;
                }
                hurt |= e.health[0] < e.health[1];
            }
            // Farther than 40 px away, the hero walks along the larger of the two gaps; within 40
            // px he taps attack at (596, 296). E.g. dx 100 and dy -30 push the pad 60 px right.
            if (near != null && Math.abs(near.x - hero().x) + Math.abs(near.y - hero().y) > 40) {
                int dx = near.x - hero().x, dy = near.y - hero().y;
                d.hold(120, 260, 120 + (Math.abs(dx) > Math.abs(dy) ? Integer.signum(dx) * 60 : 0),
                        260 + (Math.abs(dx) > Math.abs(dy) ? 0 : Integer.signum(dy) * 60), 150);
            } else {
                d.tap(596, 296);
            }
            closePopups();
            combo = Math.max(combo, Game.comboHits);
            lowest = Math.min(lowest, hero().health[0]);
        }
        d.shot("combat");
        assertTrue("combo counted", combo >= 1);
        assertTrue("not activated: the hero stays above half HP", lowest > maxHp / 2);
        assertTrue("an enemy was hurt", hurt);
        assertTrue("coins paid gold", Game.actionIndex > 0);
        // Tower.attackTargets: each hit takes (attack - defense) * damagePercent / 100 + 1..20, at least 10
        java.lang.reflect.Field dealt = app.Tower.class.getDeclaredField("damageDealt");
        dealt.setAccessible(true);
        for (app.Enemy e : enemies()) {
            if (e.health[0] < e.health[1]) {
                int hit = dealt.getInt(e);
                // The lower bound uses attackPower from before levelling and the upper bound the
                // current one, both floored at 10. E.g. attackPower 50, defense 20 and
                // damagePercent 100 allow 31 to 50.
                assertTrue("hit " + hit, hit >= Math.max(10, (reach - e.defensePower) * e.damagePercent / 100 + 1)
                        && hit <= Math.max(10, (hero().attackPower - e.defensePower) * e.damagePercent / 100 + 20));
            }
        }
        // Level 2 shows the single level-up from the preset experience.
        assertEquals("levelled up", 2, hero().level);
        assertTrue(hero().attackBase > attack && hero().health[1] > maxHp);
    }

    /** Walks the hero along x (or y) until he stands exactly on px target. */
    private void stepTo(boolean alongX, int target) {
        long end = System.currentTimeMillis() + 30000;
        // A gap over 48 gets the long hold and a smaller one the short hold. Each hold is followed
        // by a wait for the hero to stop, so the next gap is read at rest and he can end exactly
        // on the target.
        while ((alongX ? hero().x : hero().y) != target && System.currentTimeMillis() < end) {
            int gap = target - (alongX ? hero().x : hero().y);
            int push = Integer.signum(gap) * 60;
            d.hold(120, 260, 120 + (alongX ? push : 0), 260 + (alongX ? 0 : push), Math.abs(gap) > 48 ? 150 : 40);
            d.waitFor(() -> hero().isStopped(), 1000);
        }
        assertEquals(target, alongX ? hero().x : hero().y);
    }

    /** Walks along row y 168 to stand under the NPC at px x, faces up and taps 对话; waits for the dialogue. */
    private void talkTo(int npcX) {
        stepTo(true, npcX);
        // Pushing up until the direction is 1 turns the hero to face the NPC above him.
        assertTrue(walk(0, -60, () -> hero().getDirection() == 1, 3000));
        d.waitMs(200);
        d.tap(512, 168);
        assertTrue("dialogue open", d.waitFor(() -> Game.talkOpen, 3000));
    }

    /** Taps through open dialogue pages until none is open for a while. */
    private void readDialogue() {
        // Each pass waits up to 800 for a page and taps it on; the loop ends when none appears in
        // that time, or after 10 pages.
        for (int i = 0; i < 10 && d.waitFor(() -> Game.talkOpen, 800); i++) {
            d.tap(320, 300);
        }
    }

    /** J14: the villager's second talk asks with a list answered by keys (down, down, fire). */
    @Test
    public void listChoiceWithKeys() throws Exception {
        newGame();
        d.tap(512, 168);
        readDialogue();
        assertTrue(d.waitFor(() -> Game.choiceOpen, 5000));
        // The first talk's second box walks to qimazhandou1, as in talkAndTwoWayChoice.
        d.tap(430, 225);
        assertTrue(d.waitFor(() -> onMap("qimazhandou1"), 10000));
        // back through the portal at the left, then to the villager again
        stepTo(false, 152);
        assertTrue(walk(-60, 0, () -> !"qimazhandou1.map".equals(map().mapManager.mapName), 20000));
        assertTrue(d.waitFor(() -> onMap("map01"), 10000));
        // Back on map01 the hero is moved to row y 168, where talkTo expects him.
        stepTo(false, 168);
        talkTo(72);
        readDialogue();
        assertTrue("list open", d.waitFor(() -> Game.optionsOpen, 5000));
        d.shot("list");
        d.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        d.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        // Two downs move the list's selection to 2.
        assertEquals(2, game.script.SceneHelper.getEntry(game.script.DialogKeys.keys[2]).getValue());
        d.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("list closed", d.waitFor(() -> !Game.optionsOpen, 2000));
        assertTrue("answer shown", d.waitFor(() -> Game.talkOpen, 3000));
    }

    /** The storyteller's Trailer plays scene AV_01 (its dialogue paged by taps) and returns to the map; then his last line rolls the credits. */
    private void trailerToCredits() throws Exception {
        talkTo(152);
        readDialogue();
        // The Trailer switches gameState to cutsceneState; the loop below taps each dialogue page
        // until gameState returns to the map.
        assertTrue("scene plays", d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.cutsceneState, 5000));
        d.waitMs(300);
        d.shot("scene");
        long end = System.currentTimeMillis() + 20000;
        while (MainGame.instance.gameState != map() && System.currentTimeMillis() < end) {
            if (Game.talkOpen) {
                d.tap(320, 300);
            }
            d.waitMs(200);
        }
        assertTrue("back on the map", d.waitFor(() -> onMap("map01"), 5000));
        assertTrue("last line", d.waitFor(() -> Game.talkOpen, 5000));
        readDialogue();
        assertTrue("credits roll", d.waitFor(() -> Game.creditsRolling, 3000));
    }

    /** J16, J17: the Trailer scene, then the credits, closed by the right soft key; the next roll closes on a tap on 跳过. */
    @Test
    public void trailerScene() throws Exception {
        newGame();
        trailerToCredits();
        d.waitMs(1500);
        d.shot("credits");
        // The first roll is closed by a key and the second by the tap at (600, 340), which
        // endingAndVictory also uses to skip.
        d.key(android.view.KeyEvent.KEYCODE_SOFT_RIGHT);
        assertTrue("closed by the right soft key", d.waitFor(() -> !Game.creditsRolling, 2000));
        trailerToCredits();
        d.tap(600, 340);
        assertTrue("closed by a tap on 跳过", d.waitFor(() -> !Game.creditsRolling, 2000));
    }

    /** Issue 21.8: a camera segment's frame rate runs from its own start frame to its end; a one-frame segment works. */
    @Test
    public void sceneSegmentFrameRate() throws Exception {
        Scene scene = new Scene(MainGame.instance);
        scene.fixedActors = scene.sideActors = scene.extraActors = new SpriteActor[0];
        // Two linear segments: 10 to 20 fps over frames 10..20, then 25 fps on frame 30 alone.
        byte[] data = {2, 1, 10, 20, 0, 10, 0, 20, 0, 100, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 25, 25, 0, 30, 0, 30, 0, 100, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0};
        LayerSet layers = new LayerSet();
        layers.read(new DataInputStream(new ByteArrayInputStream(data)), scene);
        Graphics g = Image.createImage(Game.designWidth, Game.designHeight).getGraphics();
        layers.paintAt(g, 20);
        // Frame 20 ends the first segment at 20 fps, so the delay is 1000 / 20 = 50. Frame 30 is
        // the one-frame segment at 25 fps, giving 40.
        assertEquals(1000 / 20, GameSettings.frameDelayMs);
        layers.paintAt(g, 30);
        assertEquals(1000 / 25, GameSettings.frameDelayMs);
        // frameDelayMs is static, so it is reset for the tests that follow.
        Game.resetFrameDelay();
    }

    /** J19: the assassin's GameOver pops up its message and returns to the cover. */
    @Test
    public void gameOverToCover() throws Exception {
        newGame();
        talkTo(392);
        readDialogue();
        assertTrue(d.waitFor(() -> popups().contains("游戏结束"), 5000));
        closePopups();
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.coverState, 5000));
    }

    /** J15, J17, J18: the elder's choice shows an ending text, skip leads to the victory screen, a tap to the cover. */
    @Test
    public void endingAndVictory() throws Exception {
        newGame();
        talkTo(472);
        readDialogue();
        assertTrue(d.waitFor(() -> Game.choiceOpen, 5000));
        // Choice 3 is the elder's; the first box at (210, 225) leads to the ending text.
        assertEquals(3, Game.choiceId);
        d.tap(210, 225);
        // dialogLines is set once the ending text shows, and its first line must hold the expected
        // name.
        assertTrue(d.waitFor(() -> MainGame.instance.dialogLines != null, 3000));
        assertTrue(MainGame.instance.dialogLines[0].contains("曹操"));
        d.waitMs(1500);
        d.shot("ending");
        // (600, 340) skips the ending text; a tap at the centre then leaves the victory screen.
        d.tap(600, 340);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState instanceof app.scene.VictoryScreen, 3000));
        d.waitMs(500);
        d.shot("victory");
        d.tap(320, 180);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.coverState, 3000));
    }

    /** J42: the scout opens the world map; a closed city and one's own city are refused with their messages, slot 8 enters the battle map. */
    @Test
    public void worldMap() throws Exception {
        newGame();
        talkTo(232);
        readDialogue();
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.mapSelectState, 5000));
        d.waitMs(3000);
        d.shot("worldmap");
        // Each slot is tapped twice with a pause in between before its answer is checked.
        d.tap(102, 80);
        d.waitMs(3000);
        d.tap(102, 80);
        assertTrue(popups(), d.waitFor(() -> popups().contains("地图未开启"), 3000));
        closePopups();
        // With levelTable[0] at 0 the same slot counts as the player's own city, so the refusal
        // changes.
        Game.levelTable[0] = 0;
        d.tap(102, 80);
        assertTrue(popups(), d.waitFor(() -> popups().contains("不能攻打自己"), 3000));
        closePopups();
        d.tap(502, 230);
        d.waitMs(3000);
        d.tap(502, 230);
        assertTrue(d.waitFor(() -> onMap("chengqiangzhandou6"), 10000));
        // 37 * 16 + 8 = 600, the arrival column when entering from the world map.
        assertEquals(37 * 16 + 8, hero().x);
    }

    /** J21: the hero's death shows the revive point (fee 5); the stand-in's unpaid answer returns to the cover with the session reset. */
    @Test
    public void deathUnpaidBackToCover() throws Exception {
        newGame();
        // A non-zero gold value lets the test prove that returning to the cover resets it to 0.
        Game.actionIndex = 123;
        hero().health[0] = 0;
        assertTrue(d.waitFor(() -> BattleScene.deathState == 1 && MainGame.useNativeInput, 3000));
        assertEquals(5, BattleScene.pendingFeeIndex);
        d.waitMs(300);
        d.shot("revive");
        // (445, 280) is the pay button; without setPaidForTest it answers unpaid.
        d.tap(445, 280);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.coverState, 5000));
        assertEquals(0, BattleScene.deathState);
        assertEquals(0, Game.actionIndex);
        // cycles rises while the game loop runs, so a rise over half a second shows the loop
        // continuing after the reset.
        long frames = cat.platform.j2me.MyGameCanvas.cycles;
        d.waitMs(500);
        assertTrue("the cover keeps running", cat.platform.j2me.MyGameCanvas.cycles > frames);
    }

    /** Issue 5: the HUD's menu and shop buttons open the MenuScene in their modes. */
    @Test
    public void menuAndShopButtons() throws Exception {
        newGame();
        // (604, 20) opens the menu in mode 0, (588, 22) closes it back to the map, and (536, 20)
        // opens the shop in mode 2.
        d.tap(604, 20);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.battleState, 3000));
        assertEquals(0, MainGame.instance.battleState.screenMode);
        d.tap(588, 22);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 3000));
        d.tap(536, 20);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.battleState, 3000));
        assertEquals(2, MainGame.instance.battleState.screenMode);
    }

    /** J40: the strategist's activation (fee 1): unpaid goes on foot, without the paid flag. */
    @Test
    public void activationUnpaid() throws Exception {
        newGame();
        talkTo(312);
        readDialogue();
        assertTrue(d.waitFor(() -> MainGame.useNativeInput, 3000));
        // feeIndex counts from 0, so fee 1 is 0; divineWeapon's fee 6 is 5.
        assertEquals(0, com.nordanex.ShanZhaiActivity.feeIndex);
        // (195, 280) declines, so the hero goes on foot to qimazhandou1 and hasSaveData stays
        // false.
        d.tap(195, 280);
        assertTrue(d.waitFor(() -> onMap("qimazhandou1"), 10000));
        assertTrue(!Game.hasSaveData);
    }

    /** J40: a paid activation rides out (qimazhandou3) and sets the paid flag. */
    @Test
    public void activationPaid() throws Exception {
        // Paying is switched on before newGame, so the pay button at (445, 280) answers paid.
        cn.cmgame.billing.api.GameInterface.setPaidForTest(true);
        newGame();
        talkTo(312);
        readDialogue();
        assertTrue(d.waitFor(() -> MainGame.useNativeInput, 3000));
        d.tap(445, 280);
        assertTrue(d.waitFor(() -> onMap("qimazhandou3"), 10000));
        assertTrue(Game.hasSaveData);
    }

    /** J41: the divine weapon (fee 6): unpaid leaves it on its stand; paid hides the stand and equips weapon 40. */
    @Test
    public void divineWeapon() throws Exception {
        newGame();
        talkTo(552);
        readDialogue();
        assertTrue(d.waitFor(() -> MainGame.useNativeInput, 3000));
        assertEquals(5, com.nordanex.ShanZhaiActivity.feeIndex);
        // Unpaid first: the weapon stays unequipped and its stand actor, id 40, stays visible.
        d.tap(445, 280);
        assertTrue(d.waitFor(() -> !MainGame.useNativeInput && MainGame.instance.gameState == map(), 3000));
        assertTrue(KeyFlags.equipSlots[0] != 40);
        assertTrue(map().mapManager.actors.findById(40).visible);
        // After switching to paid, the same NPC is talked to again with the hero still in place.
        cn.cmgame.billing.api.GameInterface.setPaidForTest(true);
        d.waitMs(500);
        d.tap(512, 168);
        readDialogue();
        assertTrue(d.waitFor(() -> MainGame.useNativeInput, 3000));
        d.tap(445, 280);
        assertTrue(d.waitFor(() -> KeyFlags.equipSlots[0] == 40, 3000));
        assertTrue(!map().mapManager.actors.findById(40).visible);
        assertTrue(Game.trophyFlags[0]);
    }

    /** J21 paid: the revive refills the hero on the spot; his short invulnerability and a boss hold both end. */
    @Test
    public void revivePaid() throws Exception {
        cn.cmgame.billing.api.GameInterface.setPaidForTest(true);
        newGame();
        hero().health[0] = 0;
        assertTrue(d.waitFor(() -> MainGame.useNativeInput, 3000));
        d.tap(445, 280);
        // A paid revive keeps the hero on the map with full HP and sets Game.invulnerable, which
        // must clear again.
        assertTrue(d.waitFor(() -> BattleScene.deathState == 0 && Game.invulnerable, 3000));
        assertEquals(hero().health[1], hero().health[0]);
        assertTrue(MainGame.instance.gameState == map());
        assertTrue(popups(), popups().contains("原地复活"));
        closePopups();
        assertTrue("invulnerability ends", d.waitFor(() -> !Game.invulnerable, 4000));
        // halted is set by hand; with no boss fallen, the game must clear it within a second.
        app.Enemy.halted = true;
        assertTrue("a hold with no fallen boss ends", d.waitFor(() -> !app.Enemy.halted, 1000));
    }

    /** J22: the HP potion button: refused at full HP, else one potion heals. */
    @Test
    public void hpPotion() throws Exception {
        newGame();
        // (302, 330) is the HP potion button; at full HP it only shows the refusal tip.
        d.tap(302, 330);
        assertTrue(tips(), tips().contains("无需补血"));
        KeyFlags.itemCounts[0] = 1;
        // At 60 below max with exactly one potion, the heal must reach max and use up that potion.
        hero().health[0] = hero().health[1] - 60;
        d.tap(302, 330);
        assertEquals(hero().health[1], hero().health[0]);
        assertEquals(0, KeyFlags.itemCounts[0]);
    }

    /** J20 boss: the boss falls, its defeat script pops "敌军已被击退！" and pays 500 gold, and the hold after its fall ends. */
    @Test
    public void bossDefeat() throws Exception {
        toBattleMap();
        assertTrue(d.waitFor(() -> map().bosses.size() == 1, 5000));
        closePopups();
        app.Enemy boss = (app.Enemy) map().bosses.elementAt(0);
        // HP 1 makes a single hit enough, so the loop only has to reach the boss and attack.
        boss.health[0] = 1;
        long end = System.currentTimeMillis() + 60000;
        // The same walk-or-attack step as in combat, aimed at the boss.
        while (boss.health[0] > 0 && System.currentTimeMillis() < end) {
            int dx = boss.x - hero().x, dy = boss.y - hero().y;
            if (Math.abs(dx) + Math.abs(dy) > 40) {
                d.hold(120, 260, 120 + (Math.abs(dx) > Math.abs(dy) ? Integer.signum(dx) * 60 : 0),
                        260 + (Math.abs(dx) > Math.abs(dy) ? 0 : Integer.signum(dy) * 60), 150);
            } else {
                d.tap(596, 296);
            }
            closePopups();
        }
        assertTrue("boss down", boss.health[0] <= 0);
        assertTrue(popups(), d.waitFor(() -> popups().contains("敌军已被击退"), 8000));
        closePopups();
        // Gold of at least 500 shows that the defeat script paid; the hold on enemies must then
        // end.
        assertTrue(d.waitFor(() -> Game.actionIndex >= 500, 5000));
        assertTrue("hold ended", d.waitFor(() -> !app.Enemy.halted, 5000));
    }

    /** Issue 13: between the archer on his left and the sorcerer on his right, both attacking, the hero still lands an attack and walks away. */
    @Test
    public void hurtDoesNotLockTheHero() throws Exception {
        toBattleMap();
        assertTrue(d.waitFor(() -> enemies().size() == 5, 5000));
        closePopups();
        synchronized (MainGame.instance) {
            for (app.Enemy e : enemies()) {
                if (e.enemyType == 1 || e.enemyType == 7) {
                    // Type 1 goes 32 px to the hero's left and type 7 32 px to his right on his
                    // row, and each route is reset at the new position.
                    e.setPosition(hero().x + (e.enemyType == 1 ? -32 : 32), hero().y);
                    e.resetRoute();
                }
            }
        }
        // Sprite sequences 8 to 11 are the hurt ones, so this waits until the hero is hit.
        assertTrue("hurt", d.waitFor(() -> hero().sprite.sequenceIndex >= 8 && hero().sprite.sequenceIndex < 12, 5000));
        // turned to the sorcerer with the pad, 攻击 is tapped
        java.util.function.IntSupplier enemyHp = () -> enemies().stream().mapToInt(e -> e.health[0]).sum();
        int hp = enemyHp.getAsInt();
        long end = System.currentTimeMillis() + 4000;
        while (enemyHp.getAsInt() == hp && System.currentTimeMillis() < end) {
            // A short push right, from 120 to 180, faces the sorcerer, then attack is tapped; this
            // repeats until a hit lands or 4 s pass.
            d.hold(120, 260, 180, 260, 60);
            d.tap(596, 296);
        }
        assertTrue("lands an attack", enemyHp.getAsInt() < hp);
        int y = hero().y;
        // Walking 32 px down proves the hurt state no longer blocks movement.
        assertTrue("walks away", walk(0, 60, () -> hero().y >= y + 32, 4000));
    }

    /** Issue 12: each enemy group's AI runs its scripts (approach, strike, skills, hurt, death) beside the hero in every health band, hit at random moments, and never reads past a script's end. */
    @Test
    public void enemyScriptsStayInBounds() throws Exception {
        newGame();
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        // The check below looks for exception text printed to System.err; finally restores the
        // stream even when the test throws.
        System.setErr(new java.io.PrintStream(err, true));
        // A fixed seed makes the hits and jumps the same on every run.
        java.util.Random random = new java.util.Random(12);
        int[] types = { 0, 1, 3, 4, 5, 6, 7, 8 };
        try {
            synchronized (MainGame.instance) {
                for (int i = 0; i < types.length; i++) {
                    // The x offsets (i % 4 - 2) * 24 give -48, -24, 0 and 24; the first four
                    // enemies stand 32 px above the hero and the rest 32 px below.
                    game.script.SceneHelper.placeEnemyAt(map().pathFinder, map(), types[i],
                            hero().x + (i % 4 - 2) * 24, hero().y + (i < 4 ? -32 : 32), map().mapManager);
                }
                // A huge maximum, refilled every tick, keeps the hero alive through all 5 * 600 =
                // 3000 ticks.
                hero().health[1] = 1000000;
                for (int percent : new int[] { 90, 50, 30, 10, 0 }) {
                    for (int tick = 0; tick < 600; tick++) {
                        hero().health[0] = hero().health[1];
                        for (app.Enemy e : enemies()) {
                            // Band 0 kills each living enemy once and sets aiState 1. The other
                            // bands hold HP at the percentage but never below 1, so 10% of 5 HP
                            // gives 0 and is raised to 1.
                            if (percent == 0 && e.health[0] > 0) {
                                e.health[0] = 0;
                                e.aiState = 1;
                            } else if (percent > 0) {
                                e.health[0] = Math.max(1, e.health[1] * percent / 100);
                                // About one tick in eight hits each enemy. Otherwise, about one
                                // tick in a hundred jumps it to within 80 px across and 60 px up
                                // or down of the hero.
                                if (random.nextInt(8) == 0) {
                                    // a hit, as Tower.attackTargets gives one
                                    e.hurtKind = 0;
                                    e.aiState = 2;
                                } else if (random.nextInt(100) == 0) {
                                    e.setPosition(hero().x + random.nextInt(161) - 80, hero().y + random.nextInt(121) - 60);
                                }
                            }
                        }
                        // update runs once per tick inside the held lock.
                        map().update();
                    }
                }
            }
        } finally {
            System.setErr(stderr);
        }
        // The captured text is the failure message, so the exception that appeared is shown.
        assertTrue(err.toString(), !err.toString().contains("Exception"));
    }

    /** Issue 19: a front map animation shows over the tiles and a back one not; a scene's map (skipNpcs) reads its regions past the events; a quest popup stays until tapped. */
    @Test
    public void mapLayersSceneMapAndQuestPopup() throws Exception {
        newGame();
        Game.pendingPopups.addElement(new app.text.TextPopup("任务完成"));
        assertTrue(d.waitFor(() -> Game.popupShown, 2000));
        d.waitMs(1500);
        assertTrue("popup stays", Game.popupShown);
        closePopups();
        app.map.TileMap m = map().mapManager;
        app.map.MapAnimation[] anims = { new app.map.MapAnimation(m), new app.map.MapAnimation(m) };
        for (int i = 0; i < 2; i++) {
            // Each 16 by 16 image is filled through its one cached Graphics. setColor forces alpha
            // to opaque, so red reads back as 0xFFFF0000.
            anims[i].image = javax.microedition.lcdui.Image.createImage(16, 16);
            anims[i].image.getGraphics().setColor(i == 0 ? 0xFF0000 : 0x0000FF);
            anims[i].image.getGraphics().fillRect(0, 0, 16, 16);
            // Both images sit on screen 120 px below the camera top, at x 200 and 260 from its
            // left, apart from each other.
            anims[i].x = m.camX + 200 + i * 60;
            anims[i].y = m.camY + 120;
            anims[i].front = i == 0;
        }
        m.animations = anims;
        // The pixel 8 px into each image, its centre, is read on screen after subtracting the
        // camera position.
        assertTrue("front over the tiles", d.waitFor(() -> d.pixel(anims[0].x - m.camX + 8, anims[0].y - m.camY + 8) == 0xFFFF0000, 2000));
        // The back image must not show through, which relies on the tiles at that spot covering
        // it.
        assertTrue("back under the tiles", d.pixel(anims[1].x - m.camX + 8, anims[1].y - m.camY + 8) != 0xFF0000FF);
        synchronized (MainGame.instance) {
            app.map.TileMap scene = new app.map.TileMap(map());
            // The fourth argument true loads the copy as a scene's map, and its regions must match
            // the live map's.
            scene.loadMap("map01", 0, 0, true, false);
            assertEquals(m.regions.length, scene.regions.length);
            assertEquals(m.regions[0].targetMap, scene.regions[0].targetMap);
        }
    }
}
