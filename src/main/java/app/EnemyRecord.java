/*
 * Plain data holder for one enemy's stats: public mutable fields only, with no methods, defaults
 * or checks.
 */
package app;

/**
 * One enemy record of /rpg/def/EnemyPrate.bin; EnemyDataLoader fills the fields in file order.
 */
public class EnemyRecord {
    public int id;
    public String name;
    public int type;
    public int hp;
    public int attack;
    public int defense;
    public int speed;
    public int range;
    public int exp;
    public int gold;
    public int drop;
}
