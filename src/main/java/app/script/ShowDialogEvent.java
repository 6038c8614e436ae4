/*
 * A script event with type code 0. It reads a position and text from a stream and, when run,
 * passes them to SceneHelper.showTalk with "D" put in front of the text.
 */
package app.script;

import game.script.SceneHelper;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShowDialogEvent
extends Event {
    public int x;
    public int y;
    public String text;

    public ShowDialogEvent() {
        this.type = 0;
    }

    @Override
    public final void execute() {
        SceneHelper.showTalk(null, this.x, this.y, "D" + this.text);
    }

    @Override
    public final void load(DataInputStream input) throws IOException {
        super.load(input);
        // readByte is signed, so x and y lie between -128 and 127.
        this.x = input.readByte();
        this.y = input.readByte();
        this.text = input.readUTF();
    }
}
