/*
 * Holds two static boolean flags shared by all callers; active is reachable only through its
 * getter and setter.
 */
package unnamed;

/**
 * 两个全局静态开关。
 */
public class Flags {

    private static boolean active;
    /**
     * Public and non-final, so any caller can assign it directly.
     */
    public static boolean enabled = false;

    public static boolean getEnabled() {
        return enabled;
    }

    public static boolean getActive() {
        return active;
    }

    public static void setActive(boolean active) {
        Flags.active = active;
    }
}
