/*
 * A plain record whose public fields stay at their Java defaults until the loader fills them.
 */
package app.scene;

/**
 * One record of /rpg/def/Supply.bin; MenuScene.loadSupplyData fills the fields in file order.
 */
public final class SupplyDef
{
    public int id;
    public String name;
    public String description;
    public int restoreAmount;
    public int amountB;
    public int amountC;
    public int price;
    public int amountD;
}
