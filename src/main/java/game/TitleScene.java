/*
 * Every GameScene callback has an empty body, so loading, updating, rendering, input and save
 * handling leave no state behind and consume nothing.
 */
package game;

import game.save.RecordWriter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder first screen: MainGame starts with it and replaces it with the cover at once, so
 * it loads, draws, saves and reacts to nothing.
 */
public final class TitleScene implements GameScene {
    public TitleScene() {
    }

    @Override
    public void unload() {
    }

    @Override
    public void pointerReleased() {
    }

    @Override
    public void render(Graphics graphics) {
    }

    @Override
    public void load() {
    }

    @Override
    public void update() {
    }

    @Override
    public void writeTo(RecordWriter writer) {
    }

    /**
     * Reads no bytes, matching writeTo, which writes none, so the save stream stays in step.
     */
    @Override
    public void readFrom(DataInputStream input) {
    }
}
