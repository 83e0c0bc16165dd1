package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Talking to the village head (NPC 1 at 3,2, above the hero's start): facing him and OK turns him to the hero and runs
 * his touchScript: a greeting, a question with two answers, and a line for the answer chosen; then the hero walks again.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    /**
     * Any reflection failure, such as a renamed field, becomes unchecked so the test fails there
     * rather than declaring checked exceptions.
     */
    static Object talk(String field) {
        try {
            Field f = TalkScreen.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(Engine.talkScreen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the dialogue box has typed this text to its end (4) or to its answers (5). */
    static void waitForLine(final String text, final int state) {
        // The "now" text is read once, when the wait starts, not when it times out.
        Play.waitFor("\"" + text + "\" (now \"" + talk("text") + "\")", new Play.Condition() {
            public boolean holds() {
                return text.equals(talk("text")) && ((Integer) talk("state")).intValue() == state;
            }
        });
    }

    static void waitForControl() {
        Play.waitFor("the end of the talk", new Play.Condition() {
            public boolean holds() {
                // Both must hold: the box must be closed and the resources state back to 3.
                return !Engine.dialogBusy && Play.engine().getResources().state == 3;
            }
        });
    }

    static void talkUpToTheQuestion() {
        Play.press(Play.KEY_OK);
        waitForLine("村长：年轻人，欢迎来到新手村。", 4);
        Play.press(Play.KEY_OK);
        waitForLine("村长：你想去村外看看吗？", 5);
    }

    @Test
    public void a_firstAnswerLeadsToItsLine() {
        Play.newGame();
        Walker head = Play.engine().getResources().findNpc(1);
        // The head faces 1 before the talk and 0 after it, so the check below proves he turned to
        // the hero.
        assertEquals(1, head.getDirection());
        Play.turn(Play.KEY_UP, 2);
        talkUpToTheQuestion();
        assertEquals(0, head.getDirection());
        assertTrue(Engine.dialogBusy);
        Play.press(Play.KEY_OK);
        waitForLine("村长：沿着大路往西走就是野外，小心。", 4);
        Play.press(Play.KEY_OK);
        waitForControl();
        // The hero is still on row 3, so the talk did not move him.
        assertEquals(3, Play.engine().getResources().getFocusPlayer().getTileY());
    }

    @Test
    public void b_secondAnswerLeadsToItsLine() {
        // This relies on test a running first: the game is left facing the head and ready to talk.
        talkUpToTheQuestion();
        // Moves from the first answer to the second before choosing.
        Play.press(Play.KEY_DOWN);
        Play.press(Play.KEY_OK);
        waitForLine("村长：那就先在村里转转吧。", 4);
        Play.press(Play.KEY_OK);
        waitForControl();
    }

    @Test
    public void c_theHeroWalksAgainAfterTheTalk() {
        Play.press(Play.KEY_RIGHT);
        Play.waitFor("a step right", new Play.Condition() {
            public boolean holds() {
                // The hero starts at column 3, under the head, so one step right gives 4.
                return Play.engine().getResources().getFocusPlayer().getTileX() == 4;
            }
        });
    }
}
