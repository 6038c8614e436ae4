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
    public void init() {
    }

    @Override
    public void release() {
    }

    @Override
    public void render(Graphics graphics) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void writeTo(RecordWriter buffer) {
    }

    @Override
    public void readFrom(DataInputStream input) {
    }
}
