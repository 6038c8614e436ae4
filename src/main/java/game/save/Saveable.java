package game.save;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * readFrom must read fields in the same order and types that writeTo wrote them, since the record
 * has no field labels.
 */
public interface Saveable {
	// 可保存接口
	// 实现这个接口的类可以用于保存和加载游戏数据

	/**
	 * 写入数据
	 * 
	 * @param writer 记录缓冲区
	 */
	public abstract void writeTo(RecordWriter writer);

	/**
	 * 读取数据
	 * 
	 * @param input 数据输入流
	 * @throws IOException 输入输出异常
	 */
	public abstract void readFrom(DataInputStream input) throws IOException;
}
