/*
 * A plain data record with public fields and no behaviour; every field keeps its Java default
 * until the loader sets it.
 */
package app.scene;

/**
 * One record of /rpg/def/Equipment.bin; MenuScene.loadEquipmentData fills the fields in file order.
 */
public final class EquipmentDef
{
    public int id;
    public String name;
    public String description;
    public int category;
    public int maxDurability;
    public int buyPrice;
    public int sellPrice;
    public int requiredLevel;
    public int attackBonus;
    public int defenseBonus;
    public int critBonus;
}
