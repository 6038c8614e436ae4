package game.script.variable;

/**
 * A name with two ints, assigned as given without checks.
 */
public final class NamedIntPair {
	// 命名的整型值对

	/** 名称 */
	public String name;

	/** 整型对 */
	public int first;
	public int second;

	/**
	 * 构造函数
	 * 
	 * @param name 名称
	 * @param first 第一个值
	 * @param second 第二个值
	 */
	public NamedIntPair(String name, int first, int second) {
		this.name = name;
		this.first = first;
		this.second = second;
	}
}
