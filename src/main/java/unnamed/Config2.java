/*
 * Holds game-wide tables of strings, ints, role names, labels and colors as static arrays, sized
 * from the configuration file when the class is first loaded. Script code reaches the label and
 * int tables through handle, which reads its arguments from the GameWorld passed in and writes
 * results back to it. Writing a save label also triggers a settings save on the engine.
 */
package unnamed;

public final class Config2 implements MessageHandler {
    public static String[] strings;
    public static int[] ints;
    public static String[] roleNames;
    public static int[] colorTable;
    public static int[] mainLabels;
    public static byte[] boxLabels;
    /**
     * Fixed at 50 entries, while the other tables take their sizes from the configuration.
     */
    public static int[] saveLabels = new int[50];

    private static int mainEventNum;

    static {
        load();
        // This runs after load, so the event number starts at 0 when the class is initialised;
        // later calls to load do not reset it.
        mainEventNum = 0;
    }

    /**
     * Each call allocates fresh arrays and discards any values stored before; a missing archive
     * leaves one empty byte array, so IniConfig still gets data.
     */
    public static void load() {
        String[] files = new String[1];
        files[0] = "/config.ini";
        byte[][] config = new byte[1][0];
        byte[][] config0 = ResourceArchive.loadAll(files);
        if (config0 != null) {
            config = config0;
        }
        IniConfig ini = new IniConfig(files[0], config[0]);
        strings = new String[ini.getInt("STRING_SIZE", 10)];
        ints = new int[ini.getInt("INT_SIZE", 100)];
        roleNames = new String[ini.getInt("ROLE_SIZE", 20)];
        roleNames[0] = "卫道";
        mainLabels = new int[ini.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new byte[ini.getInt("BOX_LABEL_SIZE", 500)];
    
        // The index order is fixed: 0 black, 1 yellow, 2 red, 3 green, 4 pink, 5 gray, 6 blue, 7
        // white.
        colorTable = new int[8];
        colorTable[0] = Canvas.black;
        colorTable[1] = Canvas.yellow;
        colorTable[2] = Canvas.red;
        colorTable[3] = Canvas.green;
        colorTable[4] = Canvas.pink;
        colorTable[5] = Canvas.gray;
        colorTable[6] = Canvas.blue;
        colorTable[7] = Canvas.white;
    }

    public static int boxLabel(int i) {
        // Entries are bytes, so stored values above 127 come back negative.
        return boxLabels[i];
    }

    public String stringAt(int i) {
        return strings[i];
    }

    public int intAt(int i) {
        return ints[i];
    }

    public String roleAt(int i) {
        return roleNames[i];
    }

    public static int colorAt(int i) {
        return colorTable[i];
    }

    public static void setMainEventNum(int i) {
        mainEventNum = i;
    }

    public static int getMainEventNum() {
        return mainEventNum;
    }

    /**
     * Messages that match no branch are ignored; the two-argument setters read the value first and
     * then the index, so the caller must push them in that order.
     */
    public void handle(GameWorld variableHolder, String message) {
        if (message.equals("getMainEventNum")) {
            variableHolder.writeInt(mainEventNum);
        } else if (message.equals("setMainEventNum")) {
            mainEventNum = variableHolder.readInt();
        } else if (message.equals("getMainLabel")) {
            int idx = variableHolder.readInt();
            variableHolder.writeInt(mainLabels[idx]);
        } else if (message.equals("setMainLabel")) {
            int val = variableHolder.readInt();
            int idx = variableHolder.readInt();
            mainLabels[idx] = val;
        } else if (message.equals("getMainLabel")) {
            int idx = variableHolder.readInt();
            variableHolder.writeInt(mainLabels[idx]);
        } else if (message.equals("getBoxLabel")) {
            int idx = variableHolder.readInt();
            variableHolder.writeInt(boxLabels[idx]);
        } else if (message.equals("setBoxLabel")) {
            int val = variableHolder.readInt();
            int idx = variableHolder.readInt();
            // The value is truncated to a byte: setting 200 stores -56, which getBoxLabel then
            // returns.
            boxLabels[idx] = (byte) val;
        } else if (message.equals("getIntInformation")) {
            int idx = variableHolder.readInt();
            variableHolder.writeInt(ints[idx]);
        } else if (message.equals("setIntInformation")) {
            int val = variableHolder.readInt();
            int idx = variableHolder.readInt();
            ints[idx] = val;
        } else if (message.equals("setSaveLabel")) {
            int val = variableHolder.readInt();
            int idx = variableHolder.readInt();
            saveLabels[idx] = val;
            // The new save label is persisted right away through the engine's settings save.
            Engine.getEngine().saveSettings();
        } else if (message.equals("getSaveLabel")) {
            int idx = variableHolder.readInt();
            variableHolder.writeInt(saveLabels[idx]);
        }
    }
}
