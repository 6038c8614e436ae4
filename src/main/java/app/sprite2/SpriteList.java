/*
 * Keeps a map's actors in insertion order through the actors' own prev and next fields, with count
 * tracking the length. add appends at the tail and rejects an actor whose non-negative spriteId is
 * already present. findById walks from head and returns the first match, or null. clear and remove
 * dispose actors as they unlink them.
 */
package app.sprite2;

import app.map.TileMap;
import game.GameSettings;

/**
 * Doubly linked list: next points away from head and prev points back. Every add or remove
 * marks the map for re-sorting.
 */
public final class SpriteList {

    /**
     * A null head means the list is empty.
     */
    public Actor head;

    public int count;

    private TileMap map;

    public SpriteList(TileMap map) {
        this.map = map;
    }

    /**
     * Requires a non-null head.
     */
    private Actor findLast() {
        Actor node = head;

        if (node.next != null) {
            while (node.next != null) {
                node = node.next;
            }
        }

        return node;
    }

    public final Actor findById(int spriteId) {
        Actor node = head;

        while (node != null) {
            if (node.spriteId == spriteId) {
                return node;
            }

            node = node.next;
        }

        if (GameSettings.debugEnabled)
            System.out.println("Sprite get null of id " + spriteId);

        return null;
    }

    /**
     * Does nothing when count is 0, even if head is set.
     */
    public final void clear() {
        if (count != 0 && head != null) {
            Actor current = head;

            do {
                Actor next = current.next;
                current.dispose();
                current.prev = null;
                current.next = null;
                current = next;
            } while (current != null);

            head.prev = null;
            head.next = null;
            head = null;
            count = 0;
        }
    }

    public final void add(Actor newSprite) {
        if (head == null) {
            head = newSprite;

            if (GameSettings.debugEnabled)
                System.out.println("add new role");
        } else {
            // The duplicate check runs only for ids of 0 or more. Actors keeping the default id -1
            // can be added any number of times, and the first actor added to an empty list is
            // never checked.
            if (newSprite.spriteId >= 0) {
                Actor node = findById(newSprite.spriteId);

                if (node != null) {
                    if (GameSettings.debugEnabled)
                        System.out.println(" already contain ");
                    return;
                }
            }

            if (GameSettings.debugEnabled)
                System.out.println(" not contain " + newSprite.spriteId);

            Actor lastSprite = findLast();
            lastSprite.next = newSprite;
            newSprite.prev = lastSprite;
        }

        // Reached only when the actor was actually linked.
        count++;
        map.sortDirty = true;
    }

    /**
     * Disposes the actor even if it is not in the list. head must be non-null. The removed actor
     * keeps its own next and prev links.
     */
    public final void remove(Actor oldSprite) {
        if (oldSprite != null) {
            oldSprite.dispose();

            if (head.equals(oldSprite)) {
                head = head.next;
                if (head != null) {
                    head.prev = null;
                }
                count--;
            } else {
                // An actor with neither prev nor next that is not head is treated as absent, and
                // count stays unchanged. Otherwise count drops by one.
                boolean unlinked = false;
                boolean noPrev;

                if (oldSprite.prev != null) {
                    oldSprite.prev.next = oldSprite.next;
                    noPrev = false;
                } else {
                    noPrev = true;
                }

                if (oldSprite.next != null) {
                    oldSprite.next.prev = oldSprite.prev;
                } else {
                    unlinked = noPrev;
                }

                if (!unlinked) {
                    count--;
                }
            }

            // Set even when the actor was treated as absent.
            map.sortDirty = true;
        }
    }
}
