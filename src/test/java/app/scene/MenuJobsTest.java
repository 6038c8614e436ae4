/*
 * Plays the in-game menu the way a player would: each test starts a new game, opens the menu
 * through a HUD button and taps screen coordinates. After each tap it checks page, tab and
 * sub-state fields on the menu object, the tip text, and the static game state in Game, KeyFlags
 * and MenuScene. Tests set those statics directly (item counts, level, Game.actionIndex) just
 * before the tap whose check must see them. On list cells, the second tap on the same cell opens
 * its action menu.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.KeyFlags;
import game.Game;
import game.MainGame;
import game.menu.GameMenuScreen;

import org.junit.Test;

/** The in-game menu jobs (issue 9.1, jobs J24 to J33), each from the real start through the HUD. */
public class MenuJobsTest extends MenuTestBase {

    /** J24, J25, J31, J32: the HUD opens page 0 with the hero's stats, the tabs switch pages, back leaves. */
    @Test
    public void pagesStatsQuestAndAchievements() throws Exception {
        newGame();
        hud(604, 20);
        assertEquals(0, menu().menuPage);
        // Page 0 mirrors the hero: stat slot 0 holds the level and attribute maximum 0 holds
        // health[1].
        assertEquals(Game.playerStats.level, menu().statValues[0]);
        assertEquals(Game.playerStats.health[1], menu().attributeMaxValues[0]);
        tap(148, 22);
        assertEquals(2, menu().menuPage);
        // Page 4 checks the achievements on load: level 10 is met (10 points), level 20 is not.
        Game.playerStats.level = 10;
        // The level is set before this tap because the achievement check runs when page 4 loads;
        // setting it afterwards would leave both counters unchanged.
        tap(246, 22);
        assertEquals(4, menu().menuPage);
        // Only the level-10 achievement is met, so the points are exactly 10; counter 0 records it
        // and counter 1, the level-20 one, stays 0.
        assertEquals(10, Game.achievementPoints);
        assertEquals(1, app.MissionData.stage0Counters[0]);
        assertEquals(0, app.MissionData.stage0Counters[1]);
        tap(585, 250);
        tap(344, 22);
        assertEquals(3, menu().menuPage);
        d.waitMs(300);
        // The mission text is read only after the pause, and only its length is checked.
        assertTrue(MenuScene.missions[menu().getMissionIndex()].body.length() > 0);
        tap(442, 22);
        assertEquals(1, menu().menuPage);
        tap(50, 22);
        assertEquals(0, menu().menuPage);
        tap(588, 22);
        // Leaving the menu is not immediate, so the test polls up to 2000 ms for the map scene to
        // become the game state again.
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 2000));
        // The second HUD button opens straight onto page 5, the system page that systemPage covers
        // in full.
        hud(468, 20);
        assertEquals(5, menu().menuPage);
    }

    /** J26: equip (level requirement, broken special weapon), repair (gold gate), description. */
    @Test
    public void equipRepairAndDescription() throws Exception {
        newGame();
        KeyFlags.itemCounts[6] = 1;   // 铁剑, level 1
        KeyFlags.itemCounts[10] = 1;  // 铜剑, level 6
        KeyFlags.itemCounts[46] = 1;  // 神兵甲, broken
        // This zero is what makes 神兵甲 count as broken; the repair later raises it to 300.
        Game.slotPositions[0] = 0;
        hud(604, 20);
        tap(148, 60);
        assertEquals(1, menu().tabIndex);
        // Cell 0 twice opens the action menu, 装备 equips it.
        tap(38, 102);
        tap(38, 102);
        assertEquals(1, menu().subState);
        tap(540, 99);
        assertEquals("装备成功", tip());
        // The slot holds the item index minus 6: 铁剑, item 6, is stored as 0 and 神兵甲, item 46,
        // later as 40.
        assertEquals(0, KeyFlags.equipSlots[0]);
        assertEquals(0, KeyFlags.itemCounts[6]);
        // The list is now 铜剑, 神兵甲: 铜剑 needs level 6.
        tap(38, 102);
        tap(38, 102);
        tap(540, 99);
        assertEquals("等级不够", tip());
        // A refused equip leaves the slot holding 铁剑.
        assertEquals(0, KeyFlags.equipSlots[0]);
        tap(588, 22);
        assertEquals(0, menu().subState);
        // 神兵甲 is broken: no equip; repair needs 20000 gold, unpaid shows a tip.
        tap(88, 102);
        tap(88, 102);
        tap(540, 99);
        assertTrue(tip().startsWith("此武器耐久为0"));
        tap(540, 145);
        tap(540, 145);
        assertEquals("金币不足", tip());
        assertFalse(MainGame.useNativeInput);
        // Exactly 20000 passes the gate and the balance drops to 0, so the repair costs the same
        // amount it requires.
        Game.actionIndex = 20000;
        tap(540, 145);
        assertEquals("修理成功", tip());
        assertEquals(300, Game.slotPositions[0]);
        assertEquals(0, Game.actionIndex);
        // 简介 shows the description panel; back returns to the action menu.
        tap(540, 191);
        tap(540, 191);
        assertEquals(2, menu().subState);
        d.shot("equip_description");
        tap(588, 22);
        assertEquals(1, menu().subState);
        // Now it equips, and the old sword goes back to the bag.
        tap(540, 99);
        assertEquals("装备成功", tip());
        // 46 - 6 = 40, the same index used below to look up equipments[40].
        assertEquals(40, KeyFlags.equipSlots[0]);
        assertEquals(1, KeyFlags.itemCounts[6]);
        assertEquals(0, KeyFlags.itemCounts[46]);
        // Attack equals this one weapon's bonus, so the swap drops 铁剑's bonus instead of adding to
        // it.
        assertEquals(MenuScene.equipments[40].attackBonus, Game.playerStats.attack);
        assertEquals(1, Game.playerStats.equipCount);
    }

    /** J26, J27: a full single page does not page on; the supply tab opens on its first page. */
    @Test
    public void equipPagingAndSupplyTab() throws Exception {
        newGame();
        // Items 6 to 20 make 15 equipment entries, one full page, so next-page stays on page 0;
        // item 1 is a potion and does not count on this tab.
        for (int i = 6; i < 21; i++) {
            KeyFlags.itemCounts[i] = 1;
        }
        KeyFlags.itemCounts[1] = 1;
        hud(604, 20);
        tap(148, 60);
        tap(38, 102);
        tap(220, 329);
        assertEquals(0, menu().pageNumber);
        // A sixteenth equipment item spills onto page 1.
        KeyFlags.itemCounts[21] = 1;
        tap(220, 329);
        assertEquals(1, menu().pageNumber);
        tap(246, 60);
        // Switching tabs resets paging, and the supply list selects its first cell.
        assertEquals(0, menu().pageNumber);
        tap(38, 102);
        assertEquals(0, menu().selectedSlot);
    }

    /** J27: the potion tab sets the automatic HP and MP potions. */
    @Test
    public void autoPotion() throws Exception {
        newGame();
        KeyFlags.itemCounts[1] = 3;
        KeyFlags.itemCounts[4] = 2;
        hud(604, 20);
        tap(246, 60);
        assertEquals(2, menu().tabIndex);
        tap(38, 102);
        tap(38, 102);
        assertEquals(1, menu().subState);
        tap(40, 320);
        assertEquals("自动吃血设置成功", tip());
        // The automatic slot stores the item index, 1 here and 4 for mana below.
        assertEquals(1, map().hpPotionSlot);
        tap(88, 102);
        tap(88, 102);
        tap(40, 320);
        assertEquals("自动吃蓝设置成功", tip());
        assertEquals(4, map().mpPotionSlot);
        // Setting an automatic potion does not use one up.
        assertEquals(3, KeyFlags.itemCounts[1]);
    }

    /** J28, J29: buy with the quantity panel (short gold refused unpaid), then sell. */
    @Test
    public void buyAndSell() throws Exception {
        newGame();
        Game.actionIndex = 1000;
        hud(604, 20);
        tap(442, 22);
        assertEquals(1, menu().menuPage);
        tap(50, 60);
        tap(38, 102);
        tap(38, 102);
        assertTrue(menu().itemSelected);
        tap(180, 99);
        // The quantity panel's amount is private, so it is read by reflection.
        int amount = MenuTestBase.<Integer>field(menu(), "buyAmount");
        assertTrue(amount > 1);
        tap(95, 246);
        assertEquals("购买成功", tip());
        assertEquals(amount, KeyFlags.itemCounts[0]);
        // Each unit costs 50; with an amount of 3 the 1000 would fall to 850.
        assertEquals(1000 - 50 * amount, Game.actionIndex);
        Game.actionIndex = 0;
        tap(95, 246);
        assertEquals("金币不足", tip());
        assertFalse(MainGame.useNativeInput);
        // A refused purchase leaves the bag count unchanged.
        assertEquals(amount, KeyFlags.itemCounts[0]);
        tap(265, 246);
        assertFalse(menu().itemSelected);
        // Sell one of them back.
        tap(148, 60);
        tap(38, 102);
        assertTrue(menu().itemSelected);
        tap(95, 246);
        tip();
        assertEquals(amount - 1, KeyFlags.itemCounts[0]);
        assertTrue(Game.actionIndex > 0);
    }

    /** J28, J29: an empty owned list selects nothing; a full single page does not page on. */
    @Test
    public void ownedListEmptyAndPaging() throws Exception {
        newGame();
        hud(604, 20);
        tap(442, 22);
        tap(50, 60);
        tap(148, 60);
        // With nothing owned, the selection is -1 rather than cell 0.
        assertEquals(-1, menu().selectedSlot);
        // Items 6 to 26 give 21 owned entries, one full page of this list, so next-page stays on
        // page 0; the tab is tapped again to reload the list after the counts change.
        for (int i = 6; i < 27; i++) {
            KeyFlags.itemCounts[i] = 1;
        }
        tap(148, 60);
        tap(220, 329);
        assertEquals(0, menu().pageNumber);
        // The 22nd entry needs a second page.
        KeyFlags.itemCounts[27] = 1;
        tap(148, 60);
        tap(220, 329);
        assertEquals(1, menu().pageNumber);
        d.waitMs(200);
        // After paging, the first cell of the new page is selected.
        assertEquals(0, menu().selectedSlot);
    }

    /** J30: meridians in order, with the level and gold checks. */
    @Test
    public void meridians() throws Exception {
        newGame();
        hud(604, 20);
        tap(148, 22);
        assertEquals(2, menu().menuPage);
        // 督脉 before 任脉: refused.
        tap(242, 88);
        tap(425, 230);
        assertTrue(tip().startsWith("请先打通"));
        assertEquals(0, MenuScene.clearedLevels[1]);
        tap(215, 230);
        // 任脉 with no gold: refused with the shortfall.
        tap(90, 88);
        tap(425, 230);
        assertTrue(tip().startsWith("金币不足"));
        // 500 is exactly the first 任脉 cost, leaving 0 afterwards.
        Game.actionIndex = 500;
        int attack = Game.playerStats.attack;
        tap(425, 230);
        assertTrue(tip().startsWith("打通任脉"));
        assertEquals(1, MenuScene.clearedLevels[0]);
        assertEquals(0, Game.actionIndex);
        // Attack is only required not to drop.
        assertTrue(Game.playerStats.attack >= attack);
        // Its next level needs a higher hero level.
        Game.actionIndex = 100000;
        tap(90, 88);
        tap(425, 230);
        assertTrue(tip().startsWith("等级不够"));
        assertEquals(1, MenuScene.clearedLevels[0]);
    }

    /** J33: the system page: sound, help, back, return to the main menu. */
    @Test
    public void systemPage() throws Exception {
        newGame();
        hud(468, 20);
        tap(320, 155);
        assertEquals(2, menu().subPage);
        // Sub-page 2 is sound: on, off, then back to view state 0.
        tap(180, 195);
        assertTrue(Game.musicEnabled);
        tap(320, 195);
        assertFalse(Game.musicEnabled);
        tap(460, 195);
        assertEquals(0, menu().viewState);
        tap(320, 205);
        assertEquals(3, menu().subPage);
        d.waitMs(300);
        d.shot("system_help");
        tap(600, 340);
        assertEquals(0, menu().viewState);
        // 保存进度: the slot list; slot 0 (selected) saves at once.
        tap(320, 105);
        assertEquals(1, menu().subPage);
        tap(320, 97);
        assertEquals("存档成功", tip());
        assertTrue(Game.slotLoaded[0]);
        tap(600, 340);
        assertEquals(0, menu().viewState);
        // Sub-page 4 asks to confirm leaving; cancel returns to the menu view.
        tap(320, 255);
        assertEquals(4, menu().subPage);
        tap(215, 230);
        assertEquals(0, menu().viewState);
        tap(320, 255);
        // Confirming switches the game state to the cover state, with the title screen at state 3.
        tap(425, 230);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.coverState, 3000));
        assertEquals(3, GameMenuScreen.screenState);
    }
}
