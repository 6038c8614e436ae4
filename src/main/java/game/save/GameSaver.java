/*
 * Serializes the whole game state into one record per save slot. Fields are buffered through a
 * RecordWriter in a fixed order: date and label, level, money and progress, equipment and items,
 * stats, level ranges, flags, mission counters, menu state, global variables, then each registered
 * Saveable. Nothing reaches the record store until commit. The write order is the record format,
 * so a loader must read the same fields in the same order. Only a successful commit updates the
 * in-memory slot tables.
 */
package game.save;

import app.KeyFlags;
import app.MissionData;
import app.scene.MenuScene;
import game.Game;
import game.MainGame;
import game.GameSettings;
import game.script.variable.Variable;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

public final class GameSaver {
	// 游戏保存类
	public MainGame game;

	/**
	 * Holds the objects that append their own data after the global variables. Each element must
	 * implement Saveable, or the cast in save throws.
	 */
	public Vector savables = new Vector();

	/** Whether the last save reached the record store; the menu tells the player which. */
	public boolean saved;

	public GameSaver(MainGame game) {
		this.game = game;
	}

	public final void save(int slotIndex) {
		// Each slot has its own store, named Game.slotStorePrefix followed by the slot index.
		RecordWriter writer = new RecordWriter(Game.slotStorePrefix + slotIndex);

		// Dates are built as year.month.day with no zero padding. Calendar.MONTH counts from 0,
		// hence the +1.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		String dateTime = calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH) + 1) + "."
				+ calendar.get(Calendar.DATE);

		writer.writeUTF(dateTime);

		// The label is the level followed by "级"; for level 12 it is "12级".
		String info = Game.playerStats.level + "级";
		writer.writeUTF(info);

		// The level is also stored as a plain int, so it is available without parsing the label.
		writer.writeInt(Game.playerStats.level);

		// 存金钱
		writer.writeInt(Game.actionIndex);
		writer.writeInt(Game.experience);
		writer.writeInt(this.game.mapState.hpPotionSlot);
		writer.writeInt(this.game.mapState.mpPotionSlot);
		writer.writeBoolean(Game.autoSave);
		if (GameSettings.debugEnabled) {
			System.out.println("put money" + Game.actionIndex);
		}

		writer.writeInt(this.game.battleState.getMissionIndex());

		// 存装备
		for (int i = 0; i < KeyFlags.equipSlots.length; i++) {
			writer.writeInt(KeyFlags.equipSlots[i]);
		}
		for (int i = 0; i < KeyFlags.itemCounts.length; i++) {
			writer.writeInt(KeyFlags.itemCounts[i]);
		}

		writer.writeInt(Game.killCount);

		// Arrays are written without their lengths. Changing the size of any of them shifts every
		// field after it.
		for (int i = 0; i < Game.levelTable.length; i++) {
			writer.writeInt(Game.levelTable[i]);
		}
		for (int i = 0; i < Game.mapOpen.length; i++) {
			writer.writeInt(Game.mapOpen[i]);
		}
		for (int i = 0; i < Game.slotPositions.length; i++) {
			writer.writeInt(Game.slotPositions[i]);
		}

		writer.writeInt(Game.playerStats.hpBonus);
		writer.writeInt(Game.playerStats.mpBonus);
		writer.writeInt(Game.playerStats.attack);
		writer.writeInt(Game.playerStats.defense);
		writer.writeInt(Game.playerStats.magic);
		writer.writeInt(Game.playerStats.hitRate);
		writer.writeInt(Game.playerStats.critRate);

		writer.writeInt(Game.playerStats.anger);
		writer.writeInt(Game.playerStats.equipCount);
		writer.writeInt(Game.playerStats.health[0]);
		writer.writeInt(Game.playerStats.health[1]);
		writer.writeInt(Game.playerStats.mp[0]);
		writer.writeInt(Game.playerStats.mp[1]);
		writer.writeInt(Game.playerStats.angerPoints[0]);
		writer.writeInt(Game.playerStats.angerPoints[1]);

		// The ranges are written column by column: all four first entries, then all four second
		// entries.
		writer.writeInt(Game.levelRanges[0][0]);
		writer.writeInt(Game.levelRanges[1][0]);
		writer.writeInt(Game.levelRanges[2][0]);
		writer.writeInt(Game.levelRanges[3][0]);
		writer.writeInt(Game.levelRanges[0][1]);
		writer.writeInt(Game.levelRanges[1][1]);
		writer.writeInt(Game.levelRanges[2][1]);
		writer.writeInt(Game.levelRanges[3][1]);

		// Each boolean takes one byte in the DataOutputStream.
		writer.writeBoolean(Game.flagsDone[0]);
		writer.writeBoolean(Game.flagsDone[1]);
		writer.writeBoolean(Game.flagsDone[2]);
		writer.writeBoolean(Game.flagsDone[3]);
		writer.writeInt(Game.achievementPoints);

		// 保存任务进度
		for (int i = 0; i < MissionData.stage0Counters.length; i++) {
			writer.writeInt(MissionData.stage0Counters[i]);
		}

		for (int i = 0; i < MissionData.stage1Counters.length; i++) {
			writer.writeInt(MissionData.stage1Counters[i]);
		}

		for (int i = 0; i < MissionData.stage2Counters.length; i++) {
			writer.writeInt(MissionData.stage2Counters[i]);
		}

		for (int i = 0; i < MissionData.stage3Counters.length; i++) {
			writer.writeInt(MissionData.stage3Counters[i]);
		}

		for (int i = 0; i < MissionData.stage4Counters.length; i++) {
			writer.writeInt(MissionData.stage4Counters[i]);
		}

		for (int i = 0; i < MissionData.stage5Counters.length; i++) {
			writer.writeInt(MissionData.stage5Counters[i]);
		}

		for (int i = 0; i < MenuScene.clearedLevels.length; i++) {
			writer.writeInt(MenuScene.clearedLevels[i]);
		}

		writer.writeInt(MenuScene.supplyTier);

		// 保存全局变量：数量，然后逐个写入名称和值
		int varCount = Game.variables.size();
		if (GameSettings.debugEnabled) {
			System.out.println("saved const = " + varCount);
		}
		// The count comes first, so a reader knows how many name and value pairs follow.
		writer.writeInt(varCount);

		for (Enumeration enumeration = Game.variables.elements(); enumeration.hasMoreElements();) {
			Variable entry = (Variable) enumeration.nextElement();
			writer.writeUTF(entry.name);
			// getValue is used rather than the stored field. For "money", that writes the live
			// Game.actionIndex.
			writer.writeInt(entry.getValue());
		}

		// 各可保存对象写入自身数据
		for (int i = 0; i < this.savables.size(); i++) {
			((Saveable) savables.elementAt(i)).writeTo(writer);
		}

		// Savables are written just above in list order and must be read back in that same order.
		// A failed write leaves the slot's mark and label as they were.
		// slotIndex must be a valid index into these arrays.
		this.saved = writer.commit();
		if (!this.saved) {
			return;
		}
		// The in-memory slot tables take the same date and label strings that were just written to
		// the record.
		Game.slotLoaded[slotIndex] = true;
		Game.slotNames[slotIndex] = dateTime;
		Game.slotInfo[slotIndex] = info;
	}
}
