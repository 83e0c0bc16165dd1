package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The village farmer (NPC 3 at 5,2) gives quest 1 of /gamedb/task.db through the task screen (screen mode 23): bring
 * him a herb (physic 10). With the herb in the bag his script finishes the quest (state 1) and pays 50. The quest
 * shows in the menu's task tab and comes back the same from the checkpoint's save.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    /**
     * Looks the field up on the class passed in, not on owner's runtime class, because
     * getDeclaredField does not search superclasses. Any reflection failure is rethrown unchecked,
     * so callers need no throws clause.
     */
    static Object field(Class type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null until the quest is taken. The tests compare it by identity to tell an accepted or
     * reloaded quest from an earlier one.
     */
    static Quest quest() {
        return Engine.taskManager.findQuest(1);
    }

    /** Facing the farmer: OK, and the first line he says. */
    static void talk(String line) {
        Play.press(Play.KEY_OK);
        // OK only starts the talk. The first line is looked for once the dialog reports busy.
        Play.waitFor("the talk", new Play.Condition() {
            public boolean holds() {
                return Engine.dialogBusy;
            }
        });
        TalkTest.waitForLine(line, 4);
    }

    static void talkToTheEnd(String line) {
        // The second OK closes the line, and the helper waits for control so the next step starts
        // from the map.
        talk(line);
        Play.press(Play.KEY_OK);
        TalkTest.waitForControl();
    }

    /** The single row of a quest list: its label and value. */
    static void assertSingleRow(MenuScreen list, int value) {
        assertEquals(1, list.count());
        assertEquals("寻找草药", list.childAt(0).hint);
        // The row's value is read through getHeight(): 1 on the farmer's offer, 0 in the menu's
        // task tab.
        assertEquals(value, list.childAt(0).getHeight());
    }

    @Test
    public void a_theFarmerGivesTheQuestThroughTheTaskScreen() {
        Play.newGame();
        Play.walkTo(Play.KEY_RIGHT, 4);
        Play.walkTo(Play.KEY_RIGHT, 5);
        Play.turn(Play.KEY_UP, 2);
        talk("农夫：能帮我找一株草药来吗？");
        Play.press(Play.KEY_OK);
        Play.waitForMode(23);
        final TaskScreen screen = Play.engine().taskScreen;
        assertSingleRow((MenuScreen) field(TaskScreen.class, screen, "taskList"), 1);
        // Showing the offer does not take the quest; it exists only after OK opens its page.
        assertTrue(quest() == null);
        Play.press(Play.KEY_OK);
        Play.waitFor("the quest's page", new Play.Condition() {
            public boolean holds() {
                return screen.state == 2;
            }
        });
        assertTrue(screen.selectedTask == quest());
        assertEquals("寻找草药", quest().getName());
        assertEquals("农夫", quest().getGiver());
        assertEquals("草药一株", quest().getRequirement());
        assertEquals(10, quest().getRequirementValue());
        assertEquals(1, quest().getRequiredCount());
        assertEquals(0, quest().getState());
        // The left soft key leaves the page and the talk, back to map mode 2.
        Play.press(Play.KEY_SOFT_LEFT);
        Play.waitForMode(2);
        TalkTest.waitForControl();

        Play.menuEntry(4);
        assertSingleRow((MenuScreen) field(GameMenuCanvas.class, Play.engine().menuCanvas, "subMenu"), 0);
        SaveLoadTest.backToMap();
    }

    @Test
    public void b_theQuestIsFinishedOnlyWithTheHerbInTheBag() {
        Play.turn(Play.KEY_UP, 2);
        talkToTheEnd("农夫：草药找到了吗？村里的箱子里也许有。");
        // Without the herb the script leaves the quest open.
        assertEquals(0, quest().getState());
        // Puts the herb straight into the bag instead of fetching it from a chest.
        Engine.itemBag.addItem(10, 1);
        // Money is read just before the paying talk, so the +50 check holds whatever earlier tests
        // left.
        int money = BattleController.money;
        talkToTheEnd("农夫：多谢！这五十文你拿着。");
        assertEquals(1, quest().getState());
        // Finishing uses up the one herb.
        assertEquals(0, Engine.itemBag.getItemCount(10));
        assertEquals(money + 50, BattleController.money);
    }

    @Test
    public void c_theQuestIsTheSameAfterTheCheckpointAndLoad() {
        // The quest finished in test b; the name order of the methods makes b run before c.
        Quest saved = quest();
        MapEventTest.villageToField();
        // Empties the manager so the quest found after loading can only come from the save.
        Engine.taskManager.clearTasks();
        Play.menuEntry(5);
        SaveLoadTest.pickSlot(1, 2);
        Play.waitForMode(2);
        Quest loaded = quest();
        // A different object shows the quest was rebuilt from the record, not kept.
        assertFalse(loaded == saved);
        assertEquals(saved.getName(), loaded.getName());
        assertEquals(saved.getGiver(), loaded.getGiver());
        assertEquals(saved.getDialogue(), loaded.getDialogue());
        assertEquals(saved.getDescription(), loaded.getDescription());
        assertEquals(saved.getRequirement(), loaded.getRequirement());
        assertEquals(saved.getRequirementValue(), loaded.getRequirementValue());
        assertEquals(saved.getRequiredCount(), loaded.getRequiredCount());
        assertEquals(saved.getReward(), loaded.getReward());
        assertEquals(1, loaded.getState());
    }

    /**
     * The task screen's page of a quest not taken yet (what a giver's script may show before acceptTask): drawn from
     * task.db; leaving it with the back key takes the quest.
     */
    @Test
    public void d_thePageOfAQuestNotTakenYetIsDrawnAndBackTakesIt() {
        Engine.taskManager.clearTasks();
        GameWorld script = new GameWorld(null);
        // Values are pushed in the order the toTaskMenu handler reads them.
        script.writeInt(1);
        script.writeString("寻找草药");
        script.writeInt(1);
        Play.engine().handle(script, "toTaskMenu");
        Play.waitForMode(23);
        TaskScreen screen = Play.engine().taskScreen;
        Play.press(Play.KEY_OK);
        assertEquals(1, screen.taskId);
        // setTask reads the id back from the same script.
        script.writeInt(screen.taskId);
        screen.handle(script, "setTask");
        assertEquals(null, BattleTest.paintFails());
        assertEquals("寻找草药", screen.selectedTask.getName());
        assertTrue(quest() == null);
        // The first right soft key takes the quest (page state 1, quest state 0); the second
        // leaves to the map.
        Play.press(Play.KEY_SOFT_RIGHT);
        assertEquals(1, screen.state);
        assertEquals(0, quest().getState());
        Play.press(Play.KEY_SOFT_RIGHT);
        Play.waitForMode(2);
    }
}
