/*
 * Decides whether a map trigger should queue its script, based on triggerType and either the main
 * hero's position or a talk press. trigger reads the hero and the tile map from the battle scene.
 * It builds a script context with EventQueue.loadScript, passing npc and the multiCommand flag,
 * and then registers it. Types 1 and 3 fire every time they are checked and remove the trigger
 * from the map. Type 4 removes it only when it fires, and types 0 and 2 never remove it.
 */
package app.event;

import app.battle.BattleScene;
import app.map.TileMap;
import app.sprite2.Actor;
import app.util.Rect2;
import game.Game;
import game.MainGame;
import game.script.EventQueue;
import game.script.ScriptContext;

public final class EventTrigger {

    public Actor npc;

    public boolean repeatable;

    public String script;

    public int triggerType;

    public Rect2 area;

    /**
     * Passed unchanged to every loadScript call that trigger makes.
     */
    boolean multiCommand;

    public EventTrigger(boolean repeats, Actor npc) {
        repeatable = repeats;
        this.npc = npc;
    }

    /**
     * Synchronized on this trigger. It takes the trigger out of the map's triggers vector, so
     * later trigger scans no longer reach it.
     */
    private synchronized void removeFrom(TileMap map) {
        map.triggers.removeElement(this);
    }

    public final void setMultiCommand(boolean value) {
        multiCommand = value;
    }

    /**
     * Returns true only when type 0, 2 or 4 queues a script. Types 1 and 3 queue a script and
     * remove the trigger but still return false, and any other type does nothing.
     */
    public final boolean trigger(BattleScene battle) {
        Actor player = battle.getMainHero();
        TileMap map = battle.mapManager;

        if (triggerType == 1) {
            EventQueue.registerScript(EventQueue.loadScript(script, npc, multiCommand));
            removeFrom(map);
        } else if (triggerType == 0 && player.tileChanged) {
            if (area.isOutside(player.x, player.y)) {
                EventQueue.registerScript(EventQueue.loadScript(script, npc, multiCommand));
                return true;
            }
        } else if (triggerType == 4) {
            if (area.isOutside(player.x, player.y)) {
                EventQueue.registerScript(EventQueue.loadScript(script, npc, multiCommand));
                removeFrom(map);
                return true;
            }
        } else if (triggerType == 2) {
            // A hidden npc, or an npc that is the hero itself, never fires.
            if (!npc.visible || player.equals(npc)) {
                return false;
            }

            if (player.canSee(npc)) {
                // The talk press is detected by testing the cursor point against
                // battle.menuRegions[26].
                boolean talkPressed = MainGame.pointInCellCheck(battle.menuRegions[26], Game.cursorPoint, true);

                if (talkPressed) {
                    // Sprite ids 49 through 52 keep their facing; any other npc turns to the
                    // reverse of the hero's direction before its script is queued.
                    if (npc.spriteId < 49 || npc.spriteId > 52) {
                        npc.setDirectionIfFree(player.getReverseDirection());
                    }

                    EventQueue.registerScript(EventQueue.loadScript(script, npc, multiCommand));
                    return true;
                }
            }
        } else if (triggerType == 3) {
            ScriptContext ctx = EventQueue.loadScript(script, npc, multiCommand);
            // isMonitor is set before the context is queued.
            ctx.isMonitor = true;
            EventQueue.registerScript(ctx);
            removeFrom(map);
        }

        return false;
    }

    public final String toString() {
        return "event[script=" + script + " npc=" + npc.spriteId + " rect=" + area + " stype="
                + triggerType + "]";
    }
}
