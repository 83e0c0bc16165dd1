package unnamed;

import static org.junit.Assert.fail;

/** Drives the running game from a test: keys in, waiting on the game thread's state. */
public class Play {
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_OK = -5, KEY_SOFT_LEFT = -6,
            KEY_SOFT_RIGHT = -7, KEY_POUND = 35;

    public interface Condition {
        boolean holds();
    }

    /**
     * Waits for the splash to hand over to the Engine. MicroEmulator calls hideNotify when KApp sets the game screen
     * current a second time (KApp.initialize, then resume), which pauses the game; a key resumes it, as on a phone.
     */
    public static void started() {
        waitFor("the Engine", new Condition() {
            public boolean holds() {
                return engine() != null;
            }
        });
        resumeAfterStart();
    }

    /**
     * The pause that MicroEmulator's hideNotify brings at every start of an Engine, resumed by a key (again if a
     * late hideNotify pauses it once more).
     */
    public static void resumeAfterStart() {
        waitFor("the pause at the start", new Condition() {
            public boolean holds() {
                return Engine.paused;
            }
        });
        waitFor("the game to go on", new Condition() {
            long goingSince;

            public boolean holds() {
                if (Engine.paused) {
                    press(KEY_POUND);
                    goingSince = 0;
                } else if (goingSince == 0) {
                    goingSince = System.currentTimeMillis();
                }
                return goingSince != 0 && System.currentTimeMillis() - goingSince > 1000;
            }
        });
    }

    /** From the start through the music prompt (no music) and the title's first entry, to the first map. */
    public static void newGame() {
        waitForMode(16);
        press(KEY_SOFT_RIGHT);
        waitForMode(14);
        press(KEY_OK);
        waitForMode(2);
        waitFor("the hero", new Condition() {
            public boolean holds() {
                return engine().getResources().getFocusPlayer() != null;
            }
        });
    }

    public static Engine engine() {
        return Engine.getEngine();
    }

    public static int mode() {
        return GameCanvas.screenMode;
    }

    /** Holds a key for a few frames, then lets it go and waits a few frames more. */
    public static void press(int key) {
        engine().keyPressed(key);
        sleep(120);
        engine().keyReleased(key);
        sleep(120);
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void waitForMode(final int mode) {
        waitFor("screen mode " + mode + " (now " + mode() + ")", new Condition() {
            public boolean holds() {
                return mode() == mode;
            }
        });
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** On the map: opens the in-game menu (left soft), turns its ring right {@code steps} times and picks the entry
     * (0 status, 1 equip, 2 items, 3 skills, 4 tasks, 5 system). */
    public static void menuEntry(int steps) {
        press(KEY_SOFT_LEFT);
        waitForMode(3);
        for (int i = 0; i < steps; i++) {
            press(KEY_RIGHT);
        }
        press(KEY_OK);
    }
}
