/*
 * Loads one equipment record from the equipment table, where each numbered column holds one
 * attribute, and also answers single-column queries by id without loading a whole record. load
 * fills the instance fields from columns 1 to 15 and then calls Config.release, so the instance
 * getters only hold data after load has run. The static getters call query directly, and some of
 * them return -1 or an empty name when the lookup returns null.
 */
package unnamed;

public class EquipData
{

    private String name;
    private int slot;
    private int defense;
    private int kind;
    private int equipId;
    private int rank;
    private int stars;
    private int hp;
    private int mp;
    private int speed;
    private int luck;
    private int strength;
    private int agility;
    private int intellect;
    private int vitality;
    private int price;
    private int gestures[];
    private String description;

    /**
     * Every numeric column goes through Integer.parseInt, so a missing or non-numeric entry for
     * this id throws NumberFormatException and leaves the object partly filled.
     */
    public void load(int id)
    {
        String key = String.valueOf(id);
        equipId = id;
        name = query(key, 1);
        slot = Integer.parseInt(query(key, 2));
        defense = Integer.parseInt(query(key, 3));
        kind = Integer.parseInt(query(key, 4));
        // Column 5 packs two values: the last two decimal digits are the rank and the rest is the
        // star count, so 305 gives rank 5 and 3 stars.
        rank = Integer.parseInt(query(key, 5)) % 100;
        stars = Integer.parseInt(query(key, 5)) / 100;
        hp = Integer.parseInt(query(key, 6));
        mp = Integer.parseInt(query(key, 7));
        strength = Integer.parseInt(query(key, 8));
        agility = Integer.parseInt(query(key, 9));
        intellect = Integer.parseInt(query(key, 10));
        vitality = Integer.parseInt(query(key, 11));
        speed = Integer.parseInt(query(key, 12));
        price = Integer.parseInt(query(key, 13));
        String s = query(key, 14);
        System.out.println((new StringBuffer()).append("equip   ").append(id).toString());
        System.out.println((new StringBuffer()).append("gest   ").append(s).toString());
        // Column 14 is read as consecutive two-digit numbers, so "0312" gives {3, 12}; an odd
        // trailing character is dropped by the integer division.
        gestures = new int[s.length() / 2];
        for(int i = 0; i < gestures.length; i++)
            gestures[i] = Integer.parseInt(s.substring(i * 2, i * 2 + 2));

        description = query(key, 15);
        Config.release();
    }

    /**
     * All lookups go through this one table path, keyed by the decimal text of the id and a column
     * number.
     */
    public static String query(String key, int i)
    {
        return Config.lookup("/gamedb/equip.db", key, i);
    }

    public int getHp()
    {
        return hp;
    }

    public int getMp()
    {
        return mp;
    }

    public int getSpeed()
    {
        return speed;
    }

    public int getLuck()
    {
        return luck;
    }

    public int getStrength()
    {
        return strength;
    }

    public int getAgility()
    {
        return agility;
    }

    public int getIntellect()
    {
        return intellect;
    }

    public int getVitality()
    {
        return vitality;
    }

    public int getPrice()
    {
        return price;
    }

    public String getDescription()
    {
        return description;
    }

    public int[] getGestures()
    {
        return gestures;
    }

    public static int getType(int id)
    {
        return Integer.parseInt(query(String.valueOf(id), 3));
    }

    public static int getKind(int id)
    {
        return Integer.parseInt(query(String.valueOf(id), 4));
    }

    /**
     * Unlike load, the slot, level, star and name getters check for a null column before parsing
     * it.
     */
    public static int getSlot(int id)
    {
        String value = query(String.valueOf(id), 2);
        return value == null ? -1 : Integer.parseInt(value);
    }

    public static String getDescription(int id)
    {
        return query(String.valueOf(id), 15);
    }

    public static String getName(int id)
    {
        String name = query(String.valueOf(id), 1);
        return name == null ? "" : name;
    }

    public static int getLevel(int id)
    {
        String value = query(String.valueOf(id), 5);
        return value == null ? -1 : Integer.parseInt(value) % 100;
    }

    public static int getStars(int id)
    {
        String value = query(String.valueOf(id), 5);
        return value == null ? -1 : Integer.parseInt(value) / 100;
    }
}
