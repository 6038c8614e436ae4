/*
 * Loads enemy definitions from a binary asset into two static arrays: first a list of per-type
 * values, then a list of fixed-layout enemy records. Both arrays stay null until loadEnemyData
 * runs, and each call replaces them with freshly read data.
 */
package app;

import app.util.GameUtil;

import java.io.DataInputStream;

public final class EnemyDataLoader {
	public static int[] enemyTypes;
	public static EnemyRecord[] enemies;

	public static void loadEnemyData() {
		// 读取 /rpg/def/EnemyPrate.bin
		// 先是一个 byte 列表，再是敌人记录列表
		try {
			DataInputStream dataStream = GameUtil.openAsset("/rpg/def/EnemyPrate.bin");
			int typeCount = dataStream.readInt();
			EnemyDataLoader.enemyTypes = new int[typeCount];
			for (int i = 0; i < EnemyDataLoader.enemyTypes.length; i++) {
				// readByte is signed, so each stored type value lies in -128..127; a byte of 0xFF
				// becomes -1, not 255.
				EnemyDataLoader.enemyTypes[i] = dataStream.readByte();
			}
			int enemyCount = dataStream.readInt();
			EnemyDataLoader.enemies = new EnemyRecord[enemyCount];
			for (int i = 0; i < enemyCount; i++) {
				EnemyRecord enemy = new EnemyRecord();
				// The fields must be read in exactly this order (int, UTF string, then nine ints);
				// moving any read shifts every later field and record.
				enemy.id = dataStream.readInt();
				enemy.name = dataStream.readUTF();
				enemy.type = dataStream.readInt();
				enemy.hp = dataStream.readInt();
				enemy.attack = dataStream.readInt();
				enemy.defense = dataStream.readInt();
				enemy.speed = dataStream.readInt();
				enemy.range = dataStream.readInt();
				enemy.exp = dataStream.readInt();
				enemy.gold = dataStream.readInt();
				enemy.drop = dataStream.readInt();
				EnemyDataLoader.enemies[i] = enemy;
			}
			dataStream.close();
		} catch (Exception e) {
			 // A failed open or read is only printed, so any array already allocated stays,
			 // part-filled with zeros or null records.
			 e.printStackTrace();
		}
	}
}
