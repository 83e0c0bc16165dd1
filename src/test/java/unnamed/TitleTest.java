package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** From the logo through the music prompt (yes) to the title menu, then its Help and Exit entries. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @Test
    public void a_logoMusicOnThenTitleEntries() {
        Play.waitForMode(9);
        Play.waitForMode(16);
        // The left soft key answers yes to the music prompt.
        Play.press(Play.KEY_SOFT_LEFT);
        Play.waitForMode(14);
        assertTrue(Engine.musicOn);
        assertEquals(50, Engine.volume);
        assertEquals(5, Play.engine().mainMenu.texts.size());
        assertEquals("开始游戏", Play.engine().mainMenu.texts.elementAt(0));
    }

    @Test
    public void b_helpShowsItsPageAndReturnsToTheTitle() {
        // Two presses down from index 0 reach Help at index 2.
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        Play.waitForMode(11);
        Play.waitFor("the help text", new Play.Condition() {
            public boolean holds() {
                return Engine.noteScreen.getState() == 1;
            }
        });
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(14);
    }

    @Test
    public void c_exitEndsTheGameLoop() {
        // From Help at index 2, three presses up wrap round the five entries to index 4, Exit.
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_UP);
        Play.press(Play.KEY_OK);
        Play.waitFor("the exit question", new Play.Condition() {
            public boolean holds() {
                return Play.engine().mainMenu.exitMessage != null;
            }
        });
        Play.press(Play.KEY_OK);
        Play.waitForMode(44);
        // An unchanged frame count after 300 ms shows the loop has stopped.
        int frames = Play.engine().getFrameCount();
        Play.sleep(300);
        assertEquals(frames, Play.engine().getFrameCount());
    }
}
