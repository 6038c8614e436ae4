/*
 * Parallel tables: keys[i] is a script variable name, and displayNames[i] is its label.
 */
package game.script;

public interface VariableNames {
	/** 变量显示名称 */
	public static final String displayNames[] = { "当前地图编号", "金钱", "等级", "经验", "全部死亡", "脚本选择的编号" };

	/** 变量键 */
	public static final String keys[] = { "curMapNo", "money", "lv", "exp", "isAllDead", "choicecount" };
}
