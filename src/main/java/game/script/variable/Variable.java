/*
 * A named integer read and written by scripts. Some names from VariableNames.keys are backed by
 * game globals instead of the stored value.
 */
package game.script.variable;

import game.Game;
import game.script.VariableNames;

public final class Variable implements ValueSetter {
	// 变量类

	/** 变量名 */
	public String name;

	/** 变量值 */
	int value;

	/**
	 * 构造函数
	 * 
	 * @param name 变量名
	 * @param value 变量值
	 */
	public Variable(String name, int value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * 获取值
	 * 
	 * @return 变量值
	 */
	public final int getValue() {
		int i;

		// The key's index picks the source: "money" reads Game.actionIndex, "isAllDead" reads
		// allEnemiesDead, "choicecount" reads partyCount, and "exp" answers 0. Any other name
		// returns the stored value.
		for (i = 0; i < VariableNames.keys.length; ++i) {
			if (name.equals(VariableNames.keys[i])) {
				switch (i) {
				case 1:
					return Game.actionIndex;

				case 4:
					return Game.allEnemiesDead;

				case 5:
					return Game.partyCount;

				case 3:
					return 0;
				}
			}
		}

		return value;
	}

	/**
	 * 设置值，"money" 同时写入全局金钱
	 * 
	 * @param newValue 新值
	 */
	@Override
	public final void setValue(int newValue) {
		int i;

		value = newValue;

		// The value is always stored locally. Only "money" also updates Game.actionIndex; setting
		// "lv" changes nothing global.
		for (i = 0; i < VariableNames.keys.length; ++i) {
			if (name.equals(VariableNames.keys[i])) {
				switch (i) {
				case 1:
					Game.actionIndex = newValue;
					break;
				}
			}
		}
	}

	/**
	 * 获取字符串表示
	 * 
	 * @return 字符串表示
	 */
	@Override
	public final String toString() {
		return name + " " + value;
	}
}
