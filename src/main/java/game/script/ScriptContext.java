package game.script;

import app.sprite2.Actor;
import game.script.variable.Variable;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Holds one script's per-instruction arguments. values and strings are indexed first by
 * commandIndex, so commandIndex must be a valid row of both.
 */
public final class ScriptContext {
	// 脚本上下文类

	/** 参数堆栈 */
	public int[][] values;

	/** 字符串堆栈 */
	public String[][] strings;

	/** 各指令的操作码 */
	public short[] opcodes;

	/** 变量名 */
	public String name;

	/** 指令数量 */
	public int commandCount;

	/** 当前指令索引 */
	public int commandIndex;

	/** 剩余延时 */
	public long delayLeft;

	/** 是否运行中 */
	public boolean running;

	/** 是否跳过等待 */
	public boolean ignoreWaits;

	/** 是否监视脚本 */
	public boolean isMonitor;

	/** 是否一次连续执行多条指令 */
	public boolean multiCommand;

	/** 所属角色 */
	public Actor owner;

	/** 调用栈 */
	public Stack callStack = new Stack();

	/** 局部变量 */
	public Vector localVars = new Vector();

	/** 调用帧变量 */
	public Vector frameVars = new Vector();

	/** 命名入口点 */
	public Hashtable entryPoints = new Hashtable();

	/** 是否正在延时 */
	public boolean delaying;

	/** 基址：不小于此值的参数表示变量引用 */
	private static int localBase = 0x100000;

	/**
	 * 构造函数
	 * 
	 * @param owner 所属角色
	 */
	public ScriptContext(Actor owner) {
		this.owner = owner;
	}

	/**
	 * 获取值
	 * 
	 * @param index 索引
	 * @return 值
	 */
	public final int valueAt(int index) {
		int value;

		value = values[commandIndex][index];
		// Slots at or above 0x100000 hold variable references. Smaller values are literals and are
		// returned unchanged.
		if (value >= localBase) {
			value -= localBase;
			// The offset selects a local variable first, then a frame variable counted after the
			// locals. For example, with 2 locals, 0x100003 gives offset 3 and reads frame variable 1.
			if (value < localVars.size()) {
				value = ((Variable) localVars.elementAt((int) value)).getValue();
			} else {
				value -= localVars.size();
				value = ((Variable) frameVars.elementAt((int) value)).getValue();
			}
		}

		return value;
	}

	/**
	 * 查找变量
	 * 
	 * @param name 变量名
	 * @return 变量
	 */
	public final Variable findVariable(String name) {
		Variable variable;
		int i;

		// Only frameVars are searched. Returns null when no name matches.
		for (i = 0; i < frameVars.size(); ++i) {
			variable = (Variable) frameVars.elementAt(i);
			if (variable.name.equals(name))
				return variable;
		}

		return null;
	}

	/**
	 * 是否设置
	 * 
	 * @param index 索引
	 * @return 是否设置
	 */
	public final boolean isSet(int index) {
		// Tests the raw slot, so a variable reference counts as set even when that variable holds
		// 0.
		return values[commandIndex][index] != 0;
	}

	/**
	 * 获取字符串
	 * 
	 * @param index 索引
	 * @return 字符串
	 */
	public final String stringAt(int index) {
		return strings[commandIndex][index];
	}

	@Override
	public final String toString() {
		StringBuffer sb;
		int i;

		sb = new StringBuffer();
		sb.append("参数：");

		for (i = 0; i < values[commandIndex].length; i++) {
			sb.append(values[commandIndex][i]);
			sb.append(" ");
		}

		for (i = 0; i < strings[commandIndex].length; i++) {
			sb.append("\"");
			sb.append(strings[commandIndex][i]);
			sb.append("\"");
			sb.append(" ");
		}

		return sb.toString();
	}
}
