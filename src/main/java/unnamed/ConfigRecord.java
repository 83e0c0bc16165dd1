/*
 * Reads records keyed by a numeric id from two tables, physic.db and task.db, through
 * Config.lookup, which takes a table path, a string key and a column index. load fills one
 * instance from seven physic.db columns and then calls Config.release. The static helpers each
 * read a single column per call and never call release. Numeric columns go through
 * Integer.parseInt, so a non-numeric cell throws NumberFormatException.
 */
package unnamed;

public class ConfigRecord {

    private String name;
    private int kind;
    private int duration;
    private int recordId;
    private int power;
    private int cost;
    private int range;
    private String description;

    /**
     * Each column comes from its own lookup, keyed by the id's decimal string. release runs only
     * after all seven reads, and is skipped if any parseInt throws.
     */
    public void load(int id) {
        this.recordId = id;
        String key = String.valueOf(id);
        this.name = lookupPhysic(key, 1);
        this.power = Integer.parseInt(lookupPhysic(key, 4));
        this.cost = Integer.parseInt(lookupPhysic(key, 5));
        this.kind = Integer.parseInt(lookupPhysic(key, 6));
        this.range = Integer.parseInt(lookupPhysic(key, 2));
        this.description = lookupPhysic(key, 3);
        this.duration = Integer.parseInt(lookupPhysic(key, 7));
        Config.release();
    }

    public static String lookupPhysic(String key, int column) {
        return Config.lookup("/gamedb/physic.db", key, column);
    }

    public static String lookupTask(String key, int column) {
        return Config.lookup("/gamedb/task.db", key, column);
    }

    public static String getTaskName(int id) {
        return lookupTask(String.valueOf(id), 2);
    }

    public static String getTaskTitle(int id) {
        return lookupTask(String.valueOf(id), 1);
    }

    /**
     * Column 4 of task.db, parsed as an int.
     */
    public static int getTaskReward(int id) {
        return Integer.parseInt(lookupTask(String.valueOf(id), 4));
    }

    public int getPower() {
        return this.power;
    }

    public int getCost() {
        return this.cost;
    }

    public int getRange() {
        return this.range;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public static String getPhysicName(int id) {
        return lookupPhysic(String.valueOf(id), 1);
    }

    public static int getPhysicType(int id) {
        return Integer.parseInt(lookupPhysic(String.valueOf(id), 2));
    }

    public static int getPhysicDuration(int id) {
        return Integer.parseInt(lookupPhysic(String.valueOf(id), 7));
    }

    public static int getPhysicValue(int id) {
        return Integer.parseInt(lookupPhysic(String.valueOf(id), 6));
    }

    public static String getPhysicNote(int id) {
        return lookupPhysic(String.valueOf(id), 3);
    }
}
