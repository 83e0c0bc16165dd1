/*
 * Runs the task board UI as a small state machine: state 0 is idle, 1 shows the task list and 2
 * shows one task's detail, and render and update branch on it. initTasks builds the list and
 * enters state 1. Picking a row records taskId and select and sends the GameWorld controller to
 * "main", which then uses the string commands in handle(GameWorld, String) to read those values,
 * load a quest into the detail view, show a hint, or quit. Leaving through returnToMain releases
 * the border and marks the controller finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TaskScreen implements MessageHandler, TripleListener {
    SkinBorder background;
    /**
     * 0 draws the summary fields (giver, requirement, progress, reward), and 1 draws the
     * description page.
     */
    public int viewMode;
    Quest selectedTask;
    /**
     * 0 is idle and draws nothing, 1 is the list and 2 is the detail view.
     */
    int state = 0;
    private MenuScreen taskList;
    private MenuScreen popup;
    /**
     * Holds -1 when no task is chosen; otherwise it holds the quest id picked from the list.
     */
    public int taskId;
    GameWorld controller;
    /**
     * Reported to the script through getSelect: 0 means the list was closed, 100 a new quest was
     * picked, and 101 the detail view was left.
     */
    private int select;

    public TaskScreen() {
        state = 0;
    }

    /**
     * Must run before anything else, since render, update and returnToMain use taskList and
     * background.
     */
    public void initTasks(int[] taskIds, String[] names) {
        taskList = new MenuScreen();
        taskList.showTaskBoard(taskIds, names);
        taskList.setListener(this);
        background = new SkinBorder(Engine.taskFrameBorder);
        viewMode = 0;
        taskId = -1;
        select = 0;
        state = 1;
    }

    public void render(Canvas c) {
        switch (state) {
            case 1:
                drawList(c);
                break;
            case 2:
                drawDetail(c);
        }
    }

    public void drawList(Canvas c) {
        Engine.taskBackgroundBorder.draw(c, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        // Eight row frames are drawn whatever the number of tasks, starting at the list's first
        // row.
        for (int row = 0; row < 8; ++row) {
            Engine.choiceBorder.draw(c, 20, taskList.getStartY() + row * taskList.getRowHeight(), 200, 20);
        }

        if (taskList != null) {
            if (taskList.count() > 0) {
                // A hidden first row means the list has scrolled down, so the up marker shows; a
                // hidden last row shows the down marker.
                if (!taskList.childAt(0).isVisible()) {
                    c.drawImage(Engine.taskUpImage, GameCanvas.getScreenWidth() / 2 - 8, 27, 0);
                }

                if (!taskList.childAt(taskList.count() - 1).isVisible()) {
                    c.drawImage(Engine.taskDownImage, GameCanvas.getScreenWidth() / 2 - 8, 276, 0);
                }
            }

            taskList.paintChildren(c);
        }

        // The popup is drawn last, over the list.
        if (popup != null) {
            popup.paintChildren(c);
        }

        c.drawImage(Engine.taskLeftImage, 6, GameCanvas.getScreenHeight() - 10, Graphics.LEFT | Graphics.BOTTOM);
        c.drawImage(Engine.taskRightImage, GameCanvas.getScreenWidth() - 6, GameCanvas.getScreenHeight() - 10, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void drawDetail(Canvas c) {
        Engine.taskBackgroundBorder.draw(c, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        background.draw(c, 20, 30, 200, 33);
        Engine.taskFrameBorder.draw(c, 20, 70, 200, 220);
        int labelWidth = 56;
        int labelHeight = 13;
        if (viewMode == 0) {
            c.setColor(-3538956);
            c.drawString(selectedTask.getName(), GameCanvas.getScreenWidth() / 2, 35, Graphics.HCENTER | Graphics.TOP);
            int labelX = 28;
            int textX = 33 + labelWidth;
            int giverY = 93;
            c.setColor(-9371679);
            c.drawString(selectedTask.getGiver(), textX, giverY, 0);
            int requirementY = giverY + 23;
            DrawHelper.drawWrappedText(c, selectedTask.getRequirement(), textX, requirementY, 128, 0);
            // DrawHelper.lineCount is set by the drawWrappedText call just above, so this must
            // follow it directly. Example: 3 lines adds two font heights.
            int requirementEndY = requirementY + (DrawHelper.lineCount - 1) * Engine.smallFont.getHeight();
            int progressY = requirementEndY;
            int[] targetIds = selectedTask.getTargetIds();
            if (targetIds.length != 0) {
                progressY = requirementEndY + 23;
                int found = 0;

                for (int t = 0; t < targetIds.length; ++t) {
                    // Each target id packs two numbers: 1203 is checked as countOf(12, 3). A
                    // target counts as found when the result is above 0, shown as e.g. "2/3".
                    if (Quest.countOf(targetIds[t] / 100, targetIds[t] % 100) > 0) {
                        ++found;
                    }
                }

                c.drawString("" + found + "/" + targetIds.length, textX, progressY, 0);
            } else if (selectedTask.getRequiredCount() != 0) {
                progressY = requirementEndY + 23;
                c.drawString("" + selectedTask.getCount() + "/" + selectedTask.getRequiredCount(), textX, progressY, 0);
            }

            // With no progress line, progressY is still requirementEndY, so the reward sits 23
            // pixels below the requirement.
            int rewardY = progressY + 23;
            c.drawString(selectedTask.getReward(), textX, rewardY, 0);
            // each label is a slice of one strip image, picked by shifting it under the clip
            c.setClip(labelX, giverY, labelWidth, labelHeight);
            c.drawImage(Engine.taskWordsImage, labelX, giverY, 0);
            c.setClip(labelX, requirementY, labelWidth, labelHeight);
            // The strip is shifted up by 0, 2, 3 and 4 label heights for giver, requirement,
            // progress and reward. Example: for the requirement, rows 26–38 of the strip fall
            // inside the clip.
            c.drawImage(Engine.taskWordsImage, labelX, requirementY - 2 * labelHeight, 0);
            // The progress label is drawn only in the same two cases in which the progress line
            // was drawn.
            if (targetIds.length != 0 || selectedTask.getRequiredCount() != 0) {
                c.setClip(labelX, progressY, labelWidth, labelHeight);
                c.drawImage(Engine.taskWordsImage, labelX, progressY - 3 * labelHeight, 0);
            }
            c.setClip(labelX, rewardY, labelWidth, labelHeight);
            c.drawImage(Engine.taskWordsImage, labelX, rewardY - 4 * labelHeight, 0);
            c.resetClip();
            Engine.arrowRightSprite.update();
            Engine.arrowRightSprite.draw(c, GameCanvas.getScreenWidth() - 11, GameCanvas.getScreenHeight() / 2);
        } else {
            // The description page's header uses the strip's fifth label slot, centred at y 38.
            c.setClip(GameCanvas.getScreenWidth() / 2 - labelWidth / 2, 38, labelWidth, labelHeight);
            c.drawImage(Engine.taskWordsImage, GameCanvas.getScreenWidth() / 2, 38 - 5 * labelHeight, Graphics.HCENTER | Graphics.TOP);
            c.setColor(-9371679);
            DrawHelper.drawWrappedText(c, selectedTask.getDescription(), 31, 84, 180, 0);
            c.resetClip();
            Engine.arrowLeftSprite.update();
            Engine.arrowLeftSprite.draw(c, 11, GameCanvas.getScreenHeight() / 2);
        }

        // Two 25×13 slices of the key-hint image, taken at offsets 169 and 65, are drawn in the
        // bottom corners.
        c.setClip(7, GameCanvas.getScreenHeight() - 23, 25, 13);
        c.drawImage(Engine.taskKeysImage, 7, GameCanvas.getScreenHeight() - 23 - 169, 0);
        c.setClip(210, GameCanvas.getScreenHeight() - 23, 25, 13);
        c.drawImage(Engine.taskKeysImage, 210, GameCanvas.getScreenHeight() - 23 - 65, 0);
        // Restores a full-screen clip so that later drawing is not cut off.
        c.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    public void update() {
        switch (state) {
            case 1:
                handleListInput();
                break;
            case 2:
                handleDetailInput();
        }
    }

    /**
     * Two key masks switch viewMode; the others either accept the quest and return to the list, or
     * leave the board entirely.
     */
    public void handleDetailInput() {
        if (GameCanvas.isLastPressed(32800)) {
            viewMode = 0;
        } else if (GameCanvas.isLastPressed(65664)) {
            viewMode = 1;
        } else if (GameCanvas.isLastPressed(524288)) {
            state = 1;
            // Accepting goes back to the list before taskId is cleared, so the accepted id is the
            // one sent to acceptQuest.
            Engine.taskManager.acceptQuest(taskId);
            taskId = -1;
            select = 0;
        } else if (GameCanvas.isLastPressed(262144)) {
            // Sends the controller to "main" before returnToMain marks it finished.
            select = 101;
            controller.goTo("main");
            Engine.getEngine().finishDialogue();
            returnToMain();
        }

    }

    public void handleListInput() {
        // While a popup is open it takes all input: either of two keys closes it, and the list
        // receives nothing.
        if (popup != null) {
            if (GameCanvas.isLastPressed(524288)) {
                popup = null;
            } else if (GameCanvas.isLastPressed(131136)) {
                popup = null;
            }
        } else {
            taskList.handleInput();
            if (GameCanvas.isLastPressed(524288)) {
                select = 0;
                Engine.getEngine().finishDialogue();
                returnToMain();
            }

        }
    }

    /**
     * state 0 stops rendering and input; background must already exist, because it is released
     * without a null check.
     */
    public void returnToMain() {
        state = 0;
        background.release();
        if (controller != null) {
            controller.setFinished(true);
        }

    }

    /**
     * List rows report indices offset by 100. Event 1 selects a row, and events 2 and 3 are
     * forwarded as a scroll step with the offset removed, e.g. index 103 becomes row 3.
     */
    public void handle(int event, int index, int id) {
        if (event == 1) {
            if (index >= 100) {
                // A quest that is already accepted shows a popup saying so instead of being
                // picked.
                if (Engine.taskManager.findQuest(id) == null) {
                    taskId = id;
                    select = 100;
                    controller.goTo("main");
                } else {
                    popup = new MenuScreen();
                    popup.showMessage("此任务已接受");
                    popup.setListener(this);
                }
            }
        } else if ((event == 3 || event == 2) && index >= 100) {
            reorderTasks(event, index - 100);
        }

    }

    // Shifts the list cells so that the selected row stays inside the visible rows.
    public void reorderTasks(int direction, int index) {
        int count = taskList.count();
        int visibleRows = taskList.visibleRows;
        if (direction == 3) {
            // Index 0 wraps to the top. Example: 12 rows and 8 visible gives rows 0–7 placed from
            // startY and rows 8–11 hidden.
            if (index == 0) {
                int shown = visibleRows;
                if (shown >= count) {
                    shown = count;
                }

                for (int row = 0; row < count; ++row) {
                    SpriteObject cell = taskList.childAt(row);
                    cell.setPosition(cell.getX(), taskList.getStartY() + taskList.getRowHeight() * row);
                    cell.setLabelPosition(cell.getLabelX(), taskList.getLabelStartY() + taskList.getRowHeight() * row);
                    cell.show();
                    if (row >= shown) {
                        cell.hide();
                    }
                }
            } else {
                // A hidden row takes the position of the row before it; the previous visibleRows
                // rows move up one row height, and the topmost of them is hidden.
                SpriteObject cell = taskList.childAt(index);
                if (!cell.isVisible()) {
                    cell.show();
                    SpriteObject previous = taskList.childAt(index - 1);
                    cell.setPosition(previous.getX(), previous.getY());
                    cell.setLabelPosition(previous.getLabelX(), previous.getLabelY());
                    taskList.childAt(index - visibleRows).hide();

                    for (int row = index - visibleRows; row < index; ++row) {
                        SpriteObject moved = taskList.childAt(row);
                        moved.setPosition(moved.getX(), moved.getY() - taskList.getRowHeight());
                        moved.setLabelPosition(moved.getLabelX(), moved.getLabelY() - taskList.getRowHeight());
                    }
                }
            }
        } else if (direction == 2) {
            if (index == count - 1) {
                // Wraps to the bottom. Example: 12 rows and 8 visible gives hidden = 4, so rows
                // 4–11 fill slots 0–7 and rows 0–3 are hidden.
                int hidden = count - visibleRows;
                if (hidden <= 0) {
                    hidden = 0;
                }

                for (int row = 0; row < count; ++row) {
                    SpriteObject cell = taskList.childAt(row);
                    cell.setPosition(cell.getX(), taskList.getStartY() + taskList.getRowHeight() * (row - hidden));
                    cell.setLabelPosition(cell.getLabelX(), taskList.getLabelStartY() + taskList.getRowHeight() * (row - hidden));
                    cell.show();
                    if (row < hidden) {
                        cell.hide();
                    }
                }
            } else {
                // A hidden row takes the position of the row after it; the following rows move
                // down one row height, and the row visibleRows below is hidden.
                SpriteObject cell = taskList.childAt(index);
                if (!cell.isVisible()) {
                    cell.show();
                    taskList.childAt(index + visibleRows).hide();
                    SpriteObject next = taskList.childAt(index + 1);
                    cell.setPosition(next.getX(), next.getY());
                    cell.setLabelPosition(next.getLabelX(), next.getLabelY());

                    for (int row = index + 1; row < index + visibleRows; ++row) {
                        SpriteObject moved = taskList.childAt(row);
                        moved.setPosition(moved.getX(), moved.getY() + taskList.getRowHeight());
                        moved.setLabelPosition(moved.getLabelX(), moved.getLabelY() + taskList.getRowHeight());
                    }
                }
            }
        }

    }

    /**
     * Unknown commands are ignored. "getSelect" and "getTaskId" write values back to the script,
     * and the other commands read their arguments from it.
     */
    public void handle(GameWorld source, String command) {
        if (command.equals("getSelect")) {
            source.writeInt(select);
        } else if (command.equals("getTaskId")) {
            source.writeInt(taskId);
        } else if (command.equals("setTask")) {
            int taskId = source.readInt();
            // An accepted quest is used if one exists; otherwise the quest is loaded fresh through
            // TaskManager.loadQuest.
            selectedTask = Engine.taskManager.findQuest(taskId);
            if (selectedTask == null) {
                selectedTask = TaskManager.loadQuest(taskId);
            }
            state = 2;
        } else if (command.equals("quitTaskMenu")) {
            Engine.getEngine().finishDialogue();
            returnToMain();
        } else if (command.equals("setHiht")) {
            String hintText = source.readString();
            popup = new MenuScreen();
            popup.showMessage(hintText);
            popup.setListener(this);
        }

    }

    public void setController(GameWorld wc) {
        controller = wc;
    }
}
