/*
 * Interface fields are implicitly static and final: both arrays are global, their references
 * fixed, their elements changed in place.
 */
package app;

/**
 * The inventory: the equipment id worn in each of the four slots (-1 = empty; slot = id / 10,
 * ids 40..49 share slot 0), and the count of each item (0..5 supplies, 6 + id equipment, so the
 * special weapons 40..49 take 46..55).
 */
public interface KeyFlags {
    int[] equipSlots = {-1, -1, -1, -1};
    int[] itemCounts = new int[56];
}
