package game.scene;

import app.util.Point;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Camera that follows one actor's path.
 */
public final class FixedSegment extends MoveSegment
{
    public SpriteActor actor;
    public int actorIndex;

    @Override
    public final Point pointAt(int frame)
    {
        return this.actor.pointAt(frame);
    }

    @Override
    public final void read(DataInputStream reader, Scene owner) throws IOException
    {
        super.read(reader, owner);
        this.actorIndex = reader.readByte();
        // actorIndex must index owner.actors, so actors have to be loaded before layers are read.
        this.actor = owner.actors[this.actorIndex];
    }
}
