/*
 * Saves from the in-game menu and loads back from the cover. The main test sets known gold, stats,
 * inventory, potion slot and position, saves slot 0, overwrites it, returns to the cover and
 * continues, then compares every value. Other tests check a failed write, refused saves on the
 * tutorial and special maps, and EventQueue's own write and read. monitorScripts gives a sorted
 * snapshot, so queue order doesn't affect the comparison.
 */
package game.save;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Hero;
import app.KeyFlags;
import app.scene.MenuScene;
import app.scene.MenuTestBase;
import com.nordanex.achieve.AndroidSystem;
import game.Game;
import game.MainGame;
import game.script.EventQueue;
import game.script.ScriptContext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Saving to a slot (issue 9.2, job J34) and loading it from the cover: GameSaver.save writes the
 * slot, SceneHelper.loadGame reads it back with the same hero, gold, inventory, map and scripts
 * (issue 4).
 */
public class SaveLoadTest extends MenuTestBase {

    /**
     * Lists only scripts with isMonitor set, each as its name, "@" and the owner's spriteId.
     * Sorting makes two snapshots equal whatever the queue order.
     */
    private static List<String> monitorScripts() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < EventQueue.scripts.size(); i++) {
            ScriptContext sc = (ScriptContext) EventQueue.scripts.elementAt(i);
            if (sc.isMonitor) {
                names.add(sc.name + "@" + sc.owner.spriteId);
            }
        }
        Collections.sort(names);
        return names;
    }

    /** J34 and J5: save from the HUD (overwrite asks first), back to the cover, continue slot 0. */
    @Test
    public void saveOverwriteAndLoadFromCover() throws Exception {
        newGame();
        Hero hero = map().getMainHero();
        Game.actionIndex = 12345;
        Game.experience = 77;
        Game.playerStats.level = 3;
        Game.playerStats.attack += 7;
        Game.playerStats.hpBonus += 30;
        // Called after the attack and hpBonus changes, so the values copied below reflect them.
        Game.playerStats.updateStats();
        Game.playerStats.health[0] = 50;
        KeyFlags.itemCounts[0] = 4;
        KeyFlags.itemCounts[7] = 2;
        KeyFlags.equipSlots[1] = 1;
        MenuScene.clearedLevels[0] = 2;
        map().hpPotionSlot = 1;
        hero.x = 200;
        // Copies, not references: a load that writes into the same arrays would otherwise make the
        // comparison pass trivially.
        int[] counts = KeyFlags.itemCounts.clone();
        int[] slots = KeyFlags.equipSlots.clone();
        int[] health = Game.playerStats.health.clone();
        int[] mp = Game.playerStats.mp.clone();
        int attackBase = Game.playerStats.attackBase;
        // Position is compared in 16-pixel cells: x 200 is cell 12, so a load anywhere from x 192
        // to 207 passes.
        int heroX = hero.x / 16;
        int heroY = hero.y / 16;
        List<String> scripts = monitorScripts();

        hud(400, 20);
        // screenMode 3 is the save page; the shop was 2.
        assertEquals(3, menu().screenMode);
        tap(320, 97);
        assertEquals("存档成功", tip());
        assertTrue(Game.slotLoaded[0]);
        // An occupied slot asks first: cancel, then confirm.
        tap(320, 97);
        tap(215, 230);
        assertFalse(MenuTestBase.<Boolean>field(menu(), "confirmOpen"));
        tap(320, 97);
        tap(425, 230);
        assertEquals("存档成功", tip());
        tap(600, 340);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 2000));

        // Back to the main menu through the system page; the cover resets the session.
        hud(468, 20);
        // The system page's main-menu entry, then confirm. The cover resets gold to 0, which
        // proves the 12345 below comes from the save.
        tap(320, 255);
        tap(425, 230);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == MainGame.instance.coverState, 3000));
        d.waitMs(500);
        assertEquals(0, Game.actionIndex);
        // Continue takes two taps here, unlike CoverJobsTest's single tap right after a save.
        tap(320, 125);
        tap(320, 125);
        d.waitMs(300);
        tap(320, 97);
        assertTrue("slot 0 loaded", d.waitFor(() -> onMap("map01"), 8000));
        d.waitMs(500);

        assertEquals(12345, Game.actionIndex);
        assertEquals(77, Game.experience);
        assertEquals(3, Game.playerStats.level);
        assertEquals(attackBase, Game.playerStats.attackBase);
        assertArrayEquals(health, Game.playerStats.health);
        assertArrayEquals(mp, Game.playerStats.mp);
        assertArrayEquals(counts, KeyFlags.itemCounts);
        assertArrayEquals(slots, KeyFlags.equipSlots);
        assertEquals(2, MenuScene.clearedLevels[0]);
        assertEquals(1, map().hpPotionSlot);
        Hero loaded = map().getMainHero();
        assertEquals(heroX, loaded.x / 16);
        assertEquals(heroY, loaded.y / 16);
        assertEquals(scripts, monitorScripts());
    }

    /** Issue 21.16: a store that can't be written tells the save as failed and leaves the slot empty. */
    @Test
    public void failedWriteIsNoSave() throws Exception {
        newGame();
        // A folder in the place of slot 0's store file makes every open of that store fail.
        assertTrue(new File(AndroidSystem.getActivity().getDir("rms", 0), Game.slotStorePrefix + 0).mkdir());
        hud(400, 20);
        tap(320, 97);
        assertEquals("存档失败", tip());
        assertFalse(Game.slotLoaded[0]);
    }

    /** Saving is refused on the tutorial map and on special maps (MenuScene.mapNames). */
    @Test
    public void saveRefusedOnTutorialAndSpecialMaps() throws Exception {
        newGame();
        // With isFirstRun false, saving on map01 is refused with the tutorial tip. Setting it back
        // to true before the map change means the second refusal comes from the special map.
        Game.isFirstRun = false;
        hud(400, 20);
        tap(320, 97);
        assertEquals("教学关卡不能保存", tip());
        assertFalse(Game.slotLoaded[0]);
        tap(600, 340);
        assertTrue(d.waitFor(() -> MainGame.instance.gameState == map(), 2000));
        Game.isFirstRun = true;
        // Switches to chengqiangzhandou6; the tip right after dismisses one shown there before the
        // HUD is tapped.
        MainGame.instance.showEffect("chengqiangzhandou6", 4, 11, 0);
        assertTrue(d.waitFor(() -> onMap("chengqiangzhandou6"), 8000));
        tip();
        hud(400, 20);
        tap(320, 97);
        assertEquals("特殊场景不能保存", tip());
        assertFalse(Game.slotLoaded[0]);
    }

    /** EventQueue.writeTo and readFrom agree: the running monitor scripts come back once, at their command. */
    @Test
    public void eventQueueRoundTrip() throws Exception {
        newGame();
        // The billing flag freezes the frame tick while the queue is handled here.
        MainGame.useNativeInput = true;
        d.waitMs(300);
        EventQueue queue = MainGame.instance.eventQueue;
        // The live queue is copied and restored at the end, so the scripts loaded here don't stay
        // in the game.
        Vector before = (Vector) EventQueue.scripts.clone();
        EventQueue.scripts.removeAllElements();
        ScriptContext monitor = EventQueue.loadScript("/rpg/script/cunmin.sc",
                map().mapManager.actors.findById(1), false);
        // Only monitor is flagged, at command 3. After the write, running is removed and monitor
        // is reset to 0, so the read must bring back index 3 on the same object and add nothing
        // else.
        monitor.isMonitor = true;
        monitor.commandIndex = 3;
        ScriptContext running = EventQueue.loadScript("/rpg/script/shuoshu.sc",
                map().mapManager.actors.findById(2), false);
        EventQueue.scripts.addElement(monitor);
        EventQueue.scripts.addElement(running);
        // commit stores the queue under "rpg_queue"; a new RecordWriter of that name reads the
        // same record back.
        RecordWriter w = new RecordWriter("rpg_queue");
        queue.writeTo(w);
        w.commit();
        EventQueue.scripts.removeElement(running);
        monitor.commandIndex = 0;
        queue.readFrom(new DataInputStream(new ByteArrayInputStream(new RecordWriter("rpg_queue").readRecord())));
        assertEquals(1, EventQueue.scripts.size());
        assertEquals(monitor, EventQueue.scripts.elementAt(0));
        assertEquals(3, monitor.commandIndex);
        assertEquals(1, monitor.owner.spriteId);
        EventQueue.scripts.removeAllElements();
        for (int i = 0; i < before.size(); i++) {
            EventQueue.scripts.addElement(before.elementAt(i));
        }
        // Lets the frame tick run again once the queue is restored.
        MainGame.useNativeInput = false;
    }
}
