/*
 * A plain record with no behaviour: its public fields hold a meridian's cost, level requirement
 * and stat bonuses, all at Java defaults until the loader writes them.
 */
package app.scene;

/**
 * One record of /rpg/def/Meridian.bin; MenuScene.loadMeridianData fills the fields in file order
 * (requiredLevel and cost already scaled by the meridian's cleared levels).
 */
public final class MeridianDef
{
    public int id;
    public String name;
    public String description;
    public int requiredLevel;
    public int cost;
    public int defenseBonus;
    public int attackBonus;
    public int angerBonus;
    public int hitBonus;
    public int magicBonus;
    public int critBonus;
    public int maxMpBonus;
    public int maxHpBonus;
}
