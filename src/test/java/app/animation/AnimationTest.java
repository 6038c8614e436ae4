/*
 * Renders the soldier sprite sheet into 80 by 80 off-screen images and compares pixels. The first
 * test checks that the three ways of painting a cached animation agree and that a hand-built line
 * Part draws where its data says. The second checks that play and playFixed release the previous
 * frame's image. Each test starts a GameDriver and stops it at the end.
 */
package app.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import host.GameDriver;
import host.PortRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Rules of pre-rendered (cached) animations and of parts, on the soldier's sheet (sequence n shows frame n). */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = GameDriver.SCREEN)
public class AnimationTest {
    private static int[] pixels(Image image) {
        // Reads the whole 80 by 80 image row by row, so pixel (x, y) sits at index y * 80 + x.
        int[] p = new int[80 * 80];
        image.getRGB(p, 0, 80, 0, 0, 80, 80);
        return p;
    }

    /** Every paint of a cached animation lands where paint() puts it; a line part ends at its offset end point. */
    @Test
    public void cachedAndLinePaintsAtTheGivenPlace() throws Exception {
        GameDriver d = new GameDriver();
        Animation anim = new Animation("/rpg/sprite/bing");
        anim.cached = true;
        anim.play(0, -1);
        Image[] shots = { Image.createImage(80, 80), Image.createImage(80, 80), Image.createImage(80, 80) };
        anim.paint(shots[0].getGraphics(), 40, 60);
        anim.paintSequence(shots[1].getGraphics(), 0, 40, 60);
        anim.paintAndAdvance(shots[2].getGraphics(), 40, 60);
        // The first shot is the reference; both other paint paths must match it pixel for pixel.
        assertArrayEquals("paintSequence", pixels(shots[0]), pixels(shots[1]));
        assertArrayEquals("paintAndAdvance", pixels(shots[0]), pixels(shots[2]));
        // kind 1, colour red, end point (10,10) from the start
        Part line = new Part();
        line.load(0, new DataInputStream(new ByteArrayInputStream(new byte[] { 1, -1, -1, 0, 0, 0, 10, 0, 10 })), null);
        Image image = Image.createImage(80, 80);
        line.paint(image.getGraphics(), 20, 20, (byte) 0);
        // From (20, 20) the line runs to (30, 30), so (28, 28) on its diagonal, index 28 * 80 +
        // 28, must be opaque red.
        assertEquals(0xFFFF0000, pixels(image)[28 * 80 + 28]);
        d.stop();
    }

    /** Switching a cached animation's sequence, by play and by playFixed, drops the old frame's image. */
    @Test
    public void switchingReleasesTheOldFrames() throws Exception {
        GameDriver d = new GameDriver();
        Animation anim = new Animation("/rpg/sprite/bing");
        anim.cached = true;
        anim.play(0, -1);
        assertNotNull(anim.resource.frames[0].image);
        anim.play(1, -1);
        assertNull(anim.resource.frames[0].image);
        assertNotNull(anim.resource.frames[1].image);
        anim.playFixed();
        assertNull(anim.resource.frames[1].image);
        assertNotNull(anim.resource.frames[2].image);
        d.stop();
    }
}
