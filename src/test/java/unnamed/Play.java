package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import RenroNex.KApp;

/** Drives the running game from a test: keys in, waiting on the game thread's state. */
public class Play {
    public static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_OK = -5, KEY_SOFT_LEFT = -6,
            KEY_SOFT_RIGHT = -7, KEY_POUND = 35;

    public interface Condition {
        boolean holds();
    }

    /**
     * Waits for the splash to hand over to the Engine: KApp.initialize and resume make it current and start its loop.
     * MicroEmulator answers the second setCurrent with hideNotify on the game itself, which pauses it; a key resumes
     * it, as on a phone.
     */
    public static void started() {
        waitFor("the Engine's loop", new Condition() {
            public boolean holds() {
                return engine() != null && engine().getFrameCount() > 0;
            }
        });
        resumeAfterStart();
    }

    /** The pause that MicroEmulator's hideNotify brings at every start of an Engine, resumed by a key. */
    public static void resumeAfterStart() {
        displayEventsDelivered();
        assertTrue("the start-up pause", Engine.paused);
        press(KEY_POUND);
        assertFalse("the game going on after a key", Engine.paused);
    }

    /**
     * Waits until the host has delivered every display event queued so far (setCurrent's showNotify, and the
     * hideNotify that a show queues behind it): it runs callSerially's runnables in turn with them, so a second
     * runnable queued by the first comes after all of them.
     */
    public static void displayEventsDelivered() {
        final Display display = Display.getDisplay(KApp.getInstance());
        final boolean[] delivered = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                display.callSerially(new Runnable() {
                    public void run() {
                        delivered[0] = true;
                    }
                });
            }
        });
        waitFor("the display events", new Condition() {
            public boolean holds() {
                return delivered[0];
            }
        });
    }

    public interface Paint {
        void paint(Canvas canvas);
    }

    /** Runs code between the host's own events, as the game's frames run, and waits until it has run. */
    public static void onGameThread(Runnable run) {
        Display.getDisplay(KApp.getInstance()).callSerially(run);
        displayEventsDelivered(); // the host's queue runs in order: the code above has run
    }

    /** Runs the paint once on a screen-sized image between the host's own events; what it threw, or null. */
    public static Throwable paintFails(final Paint paint) {
        final Throwable[] thrown = new Throwable[1];
        onGameThread(new Runnable() {
            public void run() {
                Canvas canvas = new Canvas(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                canvas.setGraphics(Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight()).getGraphics());
                try {
                    paint.paint(canvas);
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        return thrown[0];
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

    /**
     * Holds a key until the game has run two whole frames with it, then lets it go and waits for three frames more,
     * so that the game has seen the key go and taken in what it did (or has ended: screen mode 44).
     */
    public static void press(int key) {
        engine().keyPressed(key);
        frames(3);
        engine().keyReleased(key);
        frames(4);
    }

    /** On the map, facing something that stops him: a direction key only turns the hero (0 down 1 left 2 up 3 right). */
    public static void turn(int key, int direction) {
        press(key);
        Npc hero = engine().getResources().getFocusPlayer();
        assertEquals("the hero's facing", direction, hero.getDirection() % 4);
        assertTrue(hero.isArrived());
    }

    /** On the map: a direction key, and the hero's step (along a row or a column) to tile x ends there. */
    public static void walkTo(int key, final int x) {
        press(key);
        waitFor("the hero at x " + x, new Condition() {
            public boolean holds() {
                Npc hero = engine().getResources().getFocusPlayer();
                return hero.getTileX() == x && hero.isArrived();
            }
        });
    }

    static void frames(int count) {
        final Engine engine = engine();
        final int end = engine.getFrameCount() + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return engine.getFrameCount() >= end || mode() == 44;
            }
        });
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
