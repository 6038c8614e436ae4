/*
 * Base for script events: subclasses set type and implement execute, and load reads the signed
 * 16-bit delay first.
 */
package app.script;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Event
{
	public byte type;
	public int delay;

	public abstract void execute();

	public void load(DataInputStream input) throws IOException {
		this.delay = input.readShort();
	}
}
