/*
 * A script event with type code 1. When run, it copies its flash settings and its shake settings
 * into MainGame's static fields, each group only if its flag is set. A group whose flag is off
 * leaves the earlier MainGame values as they were.
 */
package app.script;

import game.MainGame;

import java.io.DataInputStream;
import java.io.IOException;

public final class SetStateEvent
extends Event {
    public int flashColorA;
    public int flashColorB;
    public int flashCount;
    public boolean hasFlash;
    public boolean hasShake;
    public int shakeFrames;

    public SetStateEvent() {
        this.type = 1;
    }

    @Override
    public final void execute() {
        if (this.hasFlash) {
            MainGame.flashCount = this.flashCount;
            MainGame.flashEvenColor = this.flashColorA;
            MainGame.flashOddColor = this.flashColorB;
        }
        // Only this block sets shakeMode; the color block leaves it unchanged.
        if (this.hasShake) {
            MainGame.shakeFrames = this.shakeFrames;
            MainGame.shakeMode = 1;
        }
    }

    @Override
    public final void load(DataInputStream input) throws IOException {
        // The reads must follow the stream layout: the base short delay, then three ints, two
        // booleans and one int. That is 18 bytes after the delay.
        super.load(input);
        this.flashColorA = input.readInt();
        this.flashColorB = input.readInt();
        this.flashCount = input.readInt();
        this.hasFlash = input.readBoolean();
        this.hasShake = input.readBoolean();
        this.shakeFrames = input.readInt();
    }
}
