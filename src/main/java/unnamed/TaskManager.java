package unnamed;

import java.util.Vector;

/**
 * The party's quests (script handler "task").
 * <p>
 * Holds a Vector of {@link Quest}. A quest is built from its row in /gamedb/task.db (read through
 * ConfigRecord): 0 id; 1 name; 2 description; 3 giver; 4 reward money (int, ConfigRecord.getTaskReward);
 * 5 dialogue; 6 requirement text; 7 requirement value (type*100+id: type 0 physic item, 1 equip,
 * 3 key item); 8 required count; 9 reward text; 10 target ids as 3-digit groups of type*100+id
 * ("0" = none). Missing columns leave the field empty (or 0).
 * SaveManager writes and reads the held quests (getTasks/putTask/clearTasks).
 * </p>
 */
public class TaskManager implements MessageHandler {
    private Vector tasks = new Vector();

    public TaskManager() {
    }

    public void clearTasks() {
        tasks.removeAllElements();
    }

    /**
     * The array is a copy of the list, but the Quest objects in it are the held ones.
     */
    public Quest[] getTasks() {
        Quest[] result = new Quest[tasks.size()];
        tasks.copyInto(result);
        return result;
    }

    public int getTaskCount() {
        return tasks.size();
    }

    public Quest getTask(int index) {
        return (Quest) tasks.elementAt(index);
    }

    /** Adds a quest (SaveManager.readQuests); a quest with the same id is replaced. */
    public void putTask(Quest quest) {
        // A replaced quest keeps its place in the list.
        for (int i = 0; i < tasks.size(); i++) {
            if (((Quest) tasks.elementAt(i)).getQuestId() == quest.getQuestId()) {
                tasks.setElementAt(quest, i);
                return;
            }
        }
        tasks.addElement(quest);
    }

    public Quest findQuest(int id) {
        for (int i = 0; i < tasks.size(); i++) {
            Quest quest = (Quest) tasks.elementAt(i);
            if (quest.getQuestId() == id) {
                return quest;
            }
        }
        return null;
    }

    /** Takes quest {@code id} from task.db into the list; nothing happens if it is held already or has no row. */
    public void acceptQuest(int id) {
        // A quest already held is not reloaded, so its state and finished flag survive a second
        // accept.
        if (findQuest(id) != null) {
            return;
        }
        Quest quest = loadQuest(id);
        if (quest != null) {
            tasks.addElement(quest);
        }
    }

    public void removeQuest(int id) {
        Quest quest = findQuest(id);
        if (quest != null) {
            tasks.removeElement(quest);
        }
    }

    /** True when the quest's required items (count and targets) are all held. */
    public static boolean isComplete(Quest quest) {
        // A required count of 0 skips the count check; only the targets are then tested.
        if (quest.getRequiredCount() != 0 && quest.getCount() < quest.getRequiredCount()) {
            return false;
        }
        int[] targetIds = quest.getTargetIds();
        for (int i = 0; i < targetIds.length; i++) {
            // Each target is split as type*100+id. For example, 305 is type 3, id 5, so ids must
            // stay below 100.
            if (Quest.countOf(targetIds[i] / 100, targetIds[i] % 100) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Builds quest {@code id} from its task.db row, or null when the table has no such row. */
    public static Quest loadQuest(int id) {
        String key = String.valueOf(id);
        String name = ConfigRecord.getTaskTitle(id);
        if (name == null) {
            // Config.release() runs on both return paths once the task.db lookups are done.
            Config.release();
            return null;
        }
        Quest quest = new Quest();
        quest.setQuestId(id);
        quest.setName(name);
        // The argument order is columns 3, 5, 2: giver, dialogue, description.
        quest.setTexts(column(key, 3), column(key, 5), column(key, 2));
        quest.setRequirement(column(key, 6), number(key, 7), number(key, 8), column(key, 9));
        String targets = ConfigRecord.lookupTask(key, 10);
        int[] targetIds = new int[0];
        if (targets != null && !targets.equals("0")) {
            // Any trailing partial group is dropped. For example, "101305" gives {101, 305}, while
            // "10130" gives {101}.
            targetIds = new int[targets.length() / 3];
            for (int i = 0; i < targetIds.length; i++) {
                // A group with non-digits throws NumberFormatException, which is not caught here.
                targetIds[i] = Integer.parseInt(targets.substring(i * 3, i * 3 + 3));
            }
        }
        quest.setTargetIds(targetIds);
        Config.release();
        return quest;
    }

    private static String column(String key, int col) {
        String value = ConfigRecord.lookupTask(key, col);
        return value == null ? "" : value;
    }

    private static int number(String key, int col) {
        String value = ConfigRecord.lookupTask(key, col);
        // Trimming lets padded cells parse. A non-numeric value still throws.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * Script commands (arguments are popped last-first):
     * acceptTask(id); removeTask(id); clearTasks();
     * hasTask(id) -> boolean; getTaskState(id) -> int (-1 when not held); setTaskState(id, state);
     * finishTask(id) (marks it finished, state 1); isTaskFinished(id) -> boolean;
     * isTaskComplete(id) -> boolean (required items held); getTaskCount() -> int.
     */
    public void handle(GameWorld world, String cmd) {
        if (cmd.equals("acceptTask")) {
            acceptQuest(world.readInt());
        } else if (cmd.equals("removeTask")) {
            removeQuest(world.readInt());
        } else if (cmd.equals("clearTasks")) {
            clearTasks();
        } else if (cmd.equals("hasTask")) {
            world.writeBoolean(findQuest(world.readInt()) != null);
        } else if (cmd.equals("getTaskState")) {
            Quest quest = findQuest(world.readInt());
            // -1 tells "not held" apart from any stored state.
            world.writeInt(quest == null ? -1 : quest.getState());
        } else if (cmd.equals("setTaskState")) {
            // Arguments pop last-first, so the state is read before the id.
            int state = world.readInt();
            Quest quest = findQuest(world.readInt());
            if (quest != null) {
                quest.setState(state);
            }
        } else if (cmd.equals("finishTask")) {
            Quest quest = findQuest(world.readInt());
            if (quest != null) {
                quest.setFinished(true);
                // Both the flag and state 1 are set; isTaskFinished accepts either one.
                quest.setState(1);
            }
        } else if (cmd.equals("isTaskFinished")) {
            Quest quest = findQuest(world.readInt());
            world.writeBoolean(quest != null && (quest.isFinished() || quest.getState() == 1));
        } else if (cmd.equals("isTaskComplete")) {
            Quest quest = findQuest(world.readInt());
            world.writeBoolean(quest != null && isComplete(quest));
        } else if (cmd.equals("getTaskCount")) {
            world.writeInt(getTaskCount());
        }
    }
}
