package game.script.variable;

/**
 * Implementations treat the argument as the new value to store, not as a key.
 */
public interface ValueSetter {
	/**
	 * 设置值
	 * 
	 * @param newValue 新值
	 */
	public abstract void setValue(int newValue);
}
