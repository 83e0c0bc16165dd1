package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import RenroNex.KApp;

/**
 * Pause and resume on the map, music on: the host pauses the MIDlet (pauseApp: "暂停", music muted, loop stopped)
 * and starts it again (startApp); any key then resumes play where it was. The phone hiding the game (another
 * screen made current) pauses too, except while an SMS page is open.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static Npc hero() {
        return Play.engine().getResources().getFocusPlayer();
    }

    /** The MIDlet's lifecycle methods are protected: the host calls them, so does this test. */
    static void host(String method) {
        host(KApp.getInstance(), method);
    }

    static void host(KApp app, String method) {
        try {
            Method m = KApp.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String boxText() {
        try {
            Field f = MessageBox2.class.getDeclaredField("text");
            f.setAccessible(true);
            return (String) f.get(Engine.messageBox2);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitForPause() {
        Play.waitFor("the pause", new Play.Condition() {
            public boolean holds() {
                return Engine.paused;
            }
        });
        assertTrue(Engine.messageBox2.active);
        assertEquals("暂停", boxText());
        assertEquals(0, Engine.sceneManager.getVolume());
    }

    static void resumeWithAKey() {
        Play.waitFor("the pause notice to take keys", new Play.Condition() {
            public boolean holds() {
                return GameMenuCanvas.currentTime() - Engine.messageBox2.startTime > Engine.messageBox2.minTime;
            }
        });
        Play.press(Play.KEY_POUND);
        assertFalse(Engine.paused);
        assertFalse(Engine.messageBox2.active);
        assertEquals(50, Engine.sceneManager.getVolume());
    }

    @Test
    public void a_hostPauseStopsTheLoopAndAKeyResumesOnTheSameTile() {
        Play.waitForMode(16);
        Play.press(Play.KEY_SOFT_LEFT);
        Play.waitForMode(14);
        Play.press(Play.KEY_OK);
        Play.waitForMode(2);
        Play.waitFor("the hero", new Play.Condition() {
            public boolean holds() {
                return hero() != null;
            }
        });
        Play.walkTo(Play.KEY_RIGHT, 4);
        host("pauseApp");
        waitForPause();
        Play.sleep(200);
        int frames = Play.engine().getFrameCount();
        Play.sleep(300);
        assertEquals(frames, Play.engine().getFrameCount());
        host("startApp");
        Play.waitFor("the loop running again", new Play.Condition() {
            int frames = Play.engine().getFrameCount();

            public boolean holds() {
                return Play.engine().getFrameCount() > frames + 5;
            }
        });
        assertTrue(Engine.paused);
        assertEquals("暂停", boxText());
        resumeWithAKey();
        assertEquals(4, hero().getTileX());
        assertEquals(3, hero().getTileY());
        Play.walkTo(Play.KEY_RIGHT, 5);
        assertEquals(3, hero().getTileY());
    }

    @Test
    public void b_hidingTheGamePausesItButNotWhileAnSmsPageIsOpen() {
        final Display display = Display.getDisplay(KApp.getInstance());
        Play.press('9');
        Play.waitFor("the fly page", new Play.Condition() {
            public boolean holds() {
                return Play.mode() == 11 && Engine.noteScreen.getState() == 6;
            }
        });
        display.setCurrent(new Form("SMS"));
        Play.displayEventsDelivered();
        assertFalse(Play.engine().isShown());
        assertFalse(Engine.paused);
        display.setCurrent(Play.engine());
        Play.displayEventsDelivered();
        assertFalse(Engine.paused);
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(2);
        display.setCurrent(new Form("call"));
        waitForPause();
        display.setCurrent(Play.engine());
        resumeWithAKey();
        Play.walkTo(Play.KEY_LEFT, 4);
    }

    /** A KApp whose splash has not made its game screen yet: the host pauses it and starts it again. */
    @Test
    public void c_aPauseAndResumeBeforeTheGameScreenExistsChangeNothing() throws Exception {
        final KApp[] app = new KApp[1];
        Thread host = new Thread() { // a MIDlet context of its own, as the host gives each MIDlet
            public void run() {
                app[0] = new KApp();
            }
        };
        host.start();
        host.join();
        host(app[0], "pauseApp");
        host(app[0], "startApp");
        assertTrue(Display.getDisplay(KApp.getInstance()).getCurrent() == Play.engine());
        assertFalse(Engine.paused);
        Play.walkTo(Play.KEY_RIGHT, 5);
    }
}
