/*
 * Keeps one overlay animation and a static finished flag for the guide. resetSession must run
 * before refreshSession, which reads overlay with no null check, while paint returns early when
 * nothing is loaded.
 */
package app;

import app.animation.Animation;

import javax.microedition.lcdui.Graphics;

/**
 * The beginner's guide. Game.tutorial holds the one instance, which TileMap drives on each map
 * load: overlay is an overlay on the shared effect sheet whose slots (Animation.defineSlot)
 * the guide shows, slot 21 being the pointer.
 */
public class Tutorial {
    /**
     * Set once the guide is finished; the guide hints are skipped from then on.
     */
    public static boolean done;

    public Animation overlay;
    /**
     * The map the guide belongs to; 99 marks the opening map.
     */
    public int currentMapId = -1;

    /**
     * Called as a map starts loading: loads the overlay on first use and switches every slot off.
     */
    public void resetSession() {
        if (overlay == null) {
            // Loaded once and kept across map loads; later calls only switch the slots off.
            overlay = new Animation("/rpg/sprite/A_00");
        }
        for (int i = 0; i < overlay.slots.length; i++) {
            // Slot field [7] is the on switch, and paint draws only slots where it is above 0.
            overlay.slots[i][7] = 0;
        }
    }

    /**
     * Starts the guide over.
     */
    public void restartSession() {
        done = false;
    }

    /**
     * Replays the active slots from their first frame.
     */
    public void refreshSession() {
        for (int i = 0; i < overlay.slots.length; i++) {
            // Fields [2] and [10] are zeroed to rewind each slot. [7] is left alone, so slots that
            // are off stay off.
            overlay.slots[i][2] = 0;
            overlay.slots[i][10] = 0;
        }
    }

    /**
     * Draws the active slots; slots anchored relative to the screen's top-left corner.
     */
    public void paint(Graphics g) {
        if (overlay == null) {
            return;
        }
        for (int i = 0; i < overlay.slots.length; i++) {
            if (overlay.slots[i][7] > 0) {
                Animation.drawSlot(overlay.slots[i], 0, 0, g, overlay.slotSources[i]);
            }
        }
    }
}
