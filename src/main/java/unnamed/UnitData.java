/*
 * Public, mutable holder for a unit's combat stats, progression, shop values and display strings,
 * bound to the GameWorld given at construction.
 */
package unnamed;

/**
 * Unit data definition class.
 */
public class UnitData {

    /**
     * Set once by the constructor; the other fields start at zero or null.
     */
    private final GameWorld owner;

    public int maxHp;
    public int attack;
    public int defense;
    public int range;
    public int speed;

    public int skillId;
    public int level;
    public int exp;

    public int rarity;
    public int cost;
    public String tag;

    public int star;
    public int price;
    public String name;
    public String description;
    public String soundPath;
    public String iconPath;

    public UnitData(GameWorld parent) {
        owner = parent;
    }

}
