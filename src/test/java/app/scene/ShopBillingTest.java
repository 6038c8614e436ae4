/*
 * Drives the shop page and the six billing points through the real billing screen and checks what
 * each result changes in the static game state. GameInterface answers unpaid until
 * billingPaidPathsAndShop calls setPaidForTest(true), and the base class end resets it. The shop
 * test checks refusals before activation. The unpaid test checks that cancel and an unpaid confirm
 * change nothing or take the fallback route. The paid test must run point 1 before the shop,
 * because the shop bills only after activation.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Hero;
import app.KeyFlags;
import app.battle.BattleScene;
import cn.cmgame.billing.api.GameInterface;
import game.Game;
import game.MainGame;

import org.junit.Test;

/**
 * The shop (issue 9.3, jobs J35 to J39) and the six billing points (issue 9.4, J40, J41 and the
 * table in jobs.md §6) through the billing screen. The stand-in answers unpaid; only
 * billingPaidPaths sets it paid, by its own call.
 */
public class ShopBillingTest extends MenuTestBase {

    /** Walks the hero under an NPC of map01 (row y 136), faces up and talks until the billing screen shows. */
    private void talkTo(int npcX, int point) {
        Hero hero = map().getMainHero();
        // Sets the position outright instead of walking, and setDirection(1) faces the hero toward
        // the NPC before the talk tap.
        hero.x = npcX;
        hero.y = 168;
        hero.setDirection(1);
        d.waitMs(200);
        tap(512, 168);
        // Up to 8 rounds of 600 ms: each tap at (320,300) moves the talk on, and the loop stops
        // once the billing flag is up, so no tap lands on the billing screen. That is about 4.8 s,
        // then assertBilling allows 3 s more.
        for (int i = 0; i < 8 && !MainGame.useNativeInput; i++) {
            d.waitMs(600);
            if (!MainGame.useNativeInput) {
                d.tap(320, 300);
            }
        }
        assertBilling(point);
    }

    /** J35 to J39 before activation: every shop entry refuses; spending rewards tell what is missing. */
    @Test
    public void shopRefusesWhileNotActivated() throws Exception {
        newGame();
        hud(536, 20);
        assertEquals(2, menu().screenMode);
        d.shot("shop");
        // These four buttons need activation. The paid test shows where they lead: (120,112) the
        // wheel, (320,112) point 2, (520,112) point 4, (220,212) point 3.
        int[][] gated = { { 120, 112 }, { 320, 112 }, { 520, 112 }, { 220, 212 } };
        for (int[] b : gated) {
            tap(b[0], b[1]);
            assertEquals("功能未激活", tip());
            // A refusal must neither raise the billing screen nor move viewState off 0.
            assertFalse(MainGame.useNativeInput);
            assertEquals(0, menu().viewState);
        }
        // (420,212) is the spending reward. With nothing spent it refuses with a 未达到 tip and gives
        // neither gold nor itemCounts[0].
        tap(420, 212);
        assertTrue(tip().startsWith("未达到"));
        assertEquals(0, Game.actionIndex);
        assertEquals(0, KeyFlags.itemCounts[0]);
        // (600,340) leaves the menu for the map.
        tap(600, 340);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 2000));
    }

    /** Points 1 to 6, cancel and confirm with the stand-in unpaid: each takes its unpaid path. */
    @Test
    public void billingUnpaidPaths() throws Exception {
        newGame();
        // Gold is set to a known 100, so any point that paid out would show in the asserts below.
        Game.actionIndex = 100;
        int level = Game.playerStats.level;
        // Points 2 to 4 are raised straight through sendFee, once cancelled and once confirmed.
        // Neither may change gold, level, hardMode or saveSlot.
        for (int point = 2; point <= 4; point++) {
            BattleScene.sendFee(point);
            assertBilling(point);
            if (point == 2) {
                d.waitMs(200);
                d.shot("fee_2");
            }
            feeCancel();
            BattleScene.sendFee(point);
            assertBilling(point);
            feeConfirm();
            assertFalse(MainGame.useNativeInput);
            assertEquals(100, Game.actionIndex);
            assertEquals(level, Game.playerStats.level);
            assertFalse(Game.hardMode);
            assertEquals(0, Game.saveSlot);
        }
        // 6 divine weapon (神兵, ExtendCmd 32): back to the map, nothing equipped.
        talkTo(552, 6);
        feeConfirm();
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 2000));
        assertEquals(-1, KeyFlags.equipSlots[0]);
        assertFalse(Game.trophyFlags[0]);
        // 1 activation (军师, ExtendCmd 31): cancel and unpaid confirm both march on foot.
        talkTo(312, 1);
        feeCancel();
        assertTrue(d.waitFor(() -> onMap("qimazhandou1"), 8000));
        assertFalse(Game.hasSaveData);
        // The second try is raised through sendFee, since the game is now on qimazhandou1.
        BattleScene.sendFee(1);
        assertBilling(1);
        feeConfirm();
        assertTrue(d.waitFor(() -> onMap("qimazhandou1"), 8000));
        assertFalse(Game.hasSaveData);
        // 5 revive: the hero falls, the prompt's fee is refused: back to the cover.
        map().getMainHero().health[0] = 0;
        assertBilling(5);
        feeConfirm();
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.coverState, 3000));
        assertEquals(0, BattleScene.deathState);
    }

    /** Each paid path once, after the test's own call sets the stand-in paid; then the shop opens. */
    @Test
    public void billingPaidPathsAndShop() throws Exception {
        newGame();
        // Set right after newGame and kept for the whole test; end resets it.
        GameInterface.setPaidForTest(true);
        // 6: the weapon on its stand is equipped and the stand hidden.
        talkTo(552, 6);
        feeConfirm();
        // A paid point can queue several tips. The loop dismisses them until none is shown or
        // pending, so the asserts see the settled state.
        while (Game.popupShown || Game.pendingPopups.size() > 0) {
            tip();
        }
        assertEquals(40, KeyFlags.equipSlots[0]);
        assertTrue(Game.trophyFlags[0]);
        // Game.saveSlot goes 2 here, 8 after point 1 and 14 after points 2, 4 and 3.
        assertEquals(2, Game.saveSlot);
        // 5: revive in place.
        map().getMainHero().health[0] = 0;
        assertBilling(5);
        feeConfirm();
        while (Game.popupShown || Game.pendingPopups.size() > 0) {
            tip();
        }
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 2000));
        // A paid revive stays on the map with health[0] at getMaxHp().
        assertEquals(Game.playerStats.getMaxHp(), Game.playerStats.health[0]);
        // 1: activation, riding out.
        talkTo(312, 1);
        feeConfirm();
        assertTrue(d.waitFor(() -> onMap("qimazhandou3"), 8000));
        assertTrue(Game.hasSaveData);
        assertEquals(8, Game.saveSlot);
        // The shop now bills: 2 gold, 4 five levels, 3 awakening.
        hud(536, 20);
        // Gold is read after the menu opens; point 2 must add exactly 50000 to it.
        int gold = Game.actionIndex;
        tap(320, 112);
        assertBilling(2);
        feeConfirm();
        while (Game.popupShown || Game.pendingPopups.size() > 0) {
            tip();
        }
        assertEquals(gold + 50000, Game.actionIndex);
        int level = Game.playerStats.level;
        tap(520, 112);
        assertBilling(4);
        feeConfirm();
        while (Game.popupShown || Game.pendingPopups.size() > 0) {
            tip();
        }
        assertEquals(level + 5, Game.playerStats.level);
        tap(220, 212);
        assertBilling(3);
        feeConfirm();
        while (Game.popupShown || Game.pendingPopups.size() > 0) {
            tip();
        }
        assertTrue(Game.hardMode);
        // A second tap on the paid awakening gives the 已开启 tip instead of billing again.
        tap(220, 212);
        assertEquals("已开启", tip());
        assertEquals(14, Game.saveSlot);
        // J39: 14 spent passes the first tier (4): gold and potions, next tier 6.
        gold = Game.actionIndex;
        // The reward adds 20000 gold, sets itemCounts[0] to 5 and moves supplyTier to 6.
        tap(420, 212);
        tip();
        assertEquals(gold + 20000, Game.actionIndex);
        assertEquals(5, KeyFlags.itemCounts[0]);
        assertEquals(6, MenuScene.supplyTier);
        // J35: the wheel takes 50000 and pays one prize of its table.
        Game.actionIndex = 60000;
        // A copy, so the item prize can be measured against the counts before the spin.
        int[] counts = KeyFlags.itemCounts.clone();
        tap(120, 112);
        // The wheel opens as viewState 1. Three taps move rollStep to 2 (waited for), then to 6 at
        // once, then to 4 when the prize tip shows.
        assertEquals(1, menu().viewState);
        tap(320, 175);
        assertTrue(d.waitFor(() -> menu().rollStep == 2, 3000));
        tap(320, 175);
        assertEquals(6, menu().rollStep);
        tap(320, 175);
        assertTrue(d.waitFor(() -> menu().rollStep == 4, 3000));
        String prize = tip();
        // Row 0 holds a gold amount in [1], from 5000 to 100000. Row 1 holds an item index from 0
        // to 5 and a count from 1 to 10. Row 2's index must be 6 + level/10, give or take a
        // multiple of 10: at level 6, level/10 is 0, so the index is 6, 16 and so on.
        int[][] table = menu().rewardTable;
        assertTrue(table[0][1] >= 5000 && table[0][1] <= 100000);
        assertTrue(table[1][0] >= 0 && table[1][0] <= 5 && table[1][1] >= 1 && table[1][1] <= 10);
        assertEquals(0, (table[2][0] - 6 - Game.playerStats.level / 10) % 10);
        // The tip is matched against the start of moneyLabels, read by reflection: label 0 means
        // row 0's gold, label 1 means row 1, anything else row 2. That row's index and count give
        // the expected inventory.
        if (prize.startsWith(MenuTestBase.<String[]>field(menu(), "moneyLabels")[0].trim())) {
            assertEquals(10000 + table[0][1], Game.actionIndex);
        } else {
            assertEquals(10000, Game.actionIndex);
            int kind = prize.startsWith(MenuTestBase.<String[]>field(menu(), "moneyLabels")[1].trim()) ? 1 : 2;
            assertEquals(counts[table[kind][0]] + table[kind][1], KeyFlags.itemCounts[table[kind][0]]);
        }
        // Short of gold, the next spin asks for point 2.
        Game.actionIndex = 10000;
        tap(320, 175);
        assertTrue(d.waitFor(() -> menu().rollStep == 2, 3000));
        tap(320, 175);
        tap(320, 175);
        assertBilling(2);
        feeCancel();
        assertEquals(10000, Game.actionIndex);
    }
}
