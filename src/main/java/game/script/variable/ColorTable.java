package game.script.variable;

/**
 * 颜色表
 */
public abstract class ColorTable {

	/**
	 * colors and codes are parallel: the index of a code in codes selects its color.
	 */
	public static final int[] colors = { 0xFFFFFF, 0xFFFFFF, 0xFF0000, 0x00FF00, 0xFFFF00 };
	public static final char[] codes = { 'D', 'W', 'R', 'G', 'Y' };

	// 默认， 白， 红， 绿， 黄

	/**
	 * 获取颜色代码所在的索引
	 * 
	 * @param colorCode 颜色代码
	 * @return 索引
	 */
	public static int indexOfCode(char colorCode) {
		int i;

		for (i = 0; i < codes.length; ++i) {
			if (codes[i] == colorCode)
				return i;
		}

		// Returns -1 for an unknown code, so check the result before indexing colors.
		return -1;
	}
}
