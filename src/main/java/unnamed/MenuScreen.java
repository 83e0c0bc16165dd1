package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A Panel of SpriteObject rows. setWidth carries a row's event id and setHeight its value, and
 * dispatch passes both to the listener along with the direction.
 */
public class MenuScreen extends Panel {

    private int mode = 0;
    private int modeTicks;
    public int startY;
    public int rowHeight;
    public int labelStartY;
    public int visibleRows = 0;

    public MenuScreen() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void showDialog(GameImage image, int width, int height, int sposition, int xPosition, int border) {
        int x = GameCanvas.getScreenWidth() / 2 - width / 2;
        int y = 70;
        // This is measured before the new sprite is added, so the sprite is placed below the
        // existing rows at 20 px each.
        int listHeight = children.size() * 20;
        setSprite(Engine.menuBorder, x, y, 69, listHeight + height + 20, 1);
        Sprite3 animatedSprite = new Sprite3();
        animatedSprite.setRegion(-5973565, 6, 3, 61, 20);
        SpriteObject sprite = new SpriteObject();
        sprite.setImage(image, 0, xPosition, width, height);
        sprite.setWidth(border);
        sprite.setPosition(x + 10, y + 10 + listHeight);
        sprite.setBackground(animatedSprite);
        
        this.addChild(sprite);
        this.relinkItems();

    }

    public void showSavePrompt() {
        showPrompt("\u662f\u5426\u5b58\u6863?", 50, 51);

    }

    public void showSaveSlots(SaveManager manager, int startY) {
        // the three save slots, ids 10-12, from row y = startY
        for (int i = 0; i < 3; i++) {
            SpriteObject row = new SpriteObject();
            row.setWidth(10 + i);
            // Rows are 38 px apart, with the label 18 px below each row's top; with startY 40 the
            // rows sit at 40, 78 and 116.
            row.setPosition(30, startY + i * 38);
            row.setLabelPosition(30, startY + i * 38 + 18);
            row.setTextColors(-16372414, -461387);
            addChild(row);
        }
        relinkItems();
        fillRows(manager);

    }

    public void fillRows(SaveManager manager) {
        SpriteObject item = null;

        if (GameMenuCanvas.checkKey0Match()) {
            return;
        }
        String[] levels = manager.getLevels();
        String[] labels = manager.getLabels();

        // This indexes every child, so the panel must hold only the slot rows, and the manager
        // arrays need at least count() entries.
        for (int i = 0; i < this.count(); i++) {
            item = this.childAt(i);
            item.setTitle(levels[i] + " " + labels[i]);
            item.setLabel(manager.getTimes()[i]);
        }
    }

    public void showLoadPrompt() {
        showPrompt("\u662f\u5426\u8bfb\u53d6\u5b58\u6863?", 60, 61);

    }

    public void showAutoSavePrompt() {
        showPrompt("\u5f00\u542f\u81ea\u52a8\u5b58\u6863?", 80, 81);

    }

    public void showAutoBattlePrompt() {
        showPrompt("\u6218\u6597\u81ea\u52a8\u8fdb\u884c?", 90, 91);

    }

    public void showTitlePrompt() {
        showPrompt("\u662f\u5426\u8fd4\u56de\u6807\u9898?", 70, 71);
    }

    public void onDestroy() {
    }

    public void showQuestList(TaskManager manager) {
        // the held quests: ids 100+i, value i
        Quest[] tasks = manager.getTasks();
        // A visibleRows of 0 hides no rows, so every quest is shown.
        setListLayout(40, 25, 42, 0);
        for (int i = 0; i < tasks.length; i++) {
            addListRow(100 + i, i, null, tasks[i].getName(), i);
        }
        relinkItems();

    }

    public void showTaskBoard(int[] items, String[] menus) {
        // the task board: ids 100+i, value task id, 8 rows of 28 from y 44 (TaskScreen reads this layout)
        setListLayout(44, 28, 48, 8);
        // Rows from index 8 on start hidden; row 3 sits at y 44 + 28 * 3 = 128.
        for (int i = 0; i < items.length; i++) {
            addListRow(100 + i, items[i], null, menus[i], i);
        }
        relinkItems();

    }

    public void showSkillList(int[] values) {
        // a skill list: ids 100+i, value skill id
        setListLayout(40, 20, 40, 6);
        for (int i = 0; i < values.length; i++) {
            addListRow(100 + i, values[i], null, Skill.getName(values[i]), i);
        }
        relinkItems();

    }

    public void showMenu(BattleController[] characters) {
        this.setSprite(Engine.kuang4Border, 22, 58, 158, 188, 3);

        // There is one row per character, 60 px apart, with event ids 30 + i.
        for (int i = 0; i < characters.length; i++) {
            SpriteObject cmd = new SpriteObject();
            cmd.setWidth(30 + i);
            cmd.setPosition(30, 66 + 60 * i);
            addChild(cmd);
        }
        relinkItems();
    }

    public void highlight(int status, int n) {
        Sprite3 ms = null;
        int x = 3;
        int y = 3;
        int width = 148;
        int height = 58;
        for (int i = 0; i < this.count(); i++) {
            SpriteObject item = this.childAt(i);
            // A status other than 1 to 3 leaves each row a Sprite3 with no region set.
            ms = new Sprite3();
            if (status == 1) {
                ms.setRegion(-1513321, x, y, width, height);
            } else if (status == 2) {
                // In status 2 the row after n gets the unfocused colour, wrapping to the first row
                // when n is the last.
                if (n == count() - 1) {
                    n = -1;
                }
                if (i == n + 1) {
                    ms.setRegion(-1513321, x, y, width, height);
                    ms.setUnfocusedColor(-1513321);
                } else {
                    ms.setRegion(-1513321, x, y, width, height);
                }
            } else if (status == 3) {
                ms.setRegion(-1513321, x, y, width, height);
                ms.setUnfocusedColor(-1513321);
            }
            item.setBackground(ms);
        }
    }

    public void showDetails(BattleController battleCharacter) {
        // This needs at least five equipment slots; the rows get event ids 10 to 14 and the slot's
        // item id as their value.
        int[] items = battleCharacter.getEquipSlots();
        GameImage stats = Engine.equipWordsImage;
        int w = 25;
        int h = 13;
        Sprite3 box = new Sprite3();
        box.setSkin(Engine.menuBorder, 15, 8, 210, 29);
        int xpos1 = 30;
        int ypos1 = 130;
        int ydist = 25;
        int xdist = 60;
        SpriteObject a1 = new SpriteObject();
        a1.setImage(stats, 0, 7, w, h);
        a1.setBackground(box);
        a1.setWidth(10);
        a1.setPosition(xpos1, ypos1);
        a1.setHeight(items[0]);
        a1.setLabel(EquipData.getName(items[0]));
        a1.setTextColors(-16372414, -461387);
        a1.setLabelPosition(xpos1 + xdist, ypos1);
        addChild(a1);

        SpriteObject a2 = new SpriteObject();
        a2.setImage(stats, 0, 8, w, h);
        a2.setBackground(box);
        a2.setWidth(11);
        a2.setPosition(xpos1, ypos1 + ydist);
        a2.setHeight(items[1]);
        a2.setLabel(EquipData.getName(items[1]));
        a2.setTextColors(-16372414, -461387);
        a2.setLabelPosition(xpos1 + xdist, ypos1 + ydist);
        addChild(a2);

        SpriteObject a3 = new SpriteObject();
        a3.setImage(stats, 0, 9, w, h);
        a3.setBackground(box);
        a3.setWidth(12);
        a3.setPosition(xpos1, ypos1 + ydist * 2);
        a3.setHeight(items[2]);
        a3.setLabel(EquipData.getName(items[2]));
        a3.setTextColors(-16372414, -461387);
        a3.setLabelPosition(xpos1 + xdist, ypos1 + ydist * 2);
        addChild(a3);

        SpriteObject a4 = new SpriteObject();
        a4.setImage(stats, 0, 10, w, h);
        a4.setBackground(box);
        a4.setWidth(13);
        a4.setPosition(xpos1, ypos1 + ydist * 3);
        a4.setHeight(items[3]);
        a4.setLabel(EquipData.getName(items[3]));
        a4.setTextColors(-16372414, -461387);
        a4.setLabelPosition(xpos1 + xdist, ypos1 + ydist * 3);
        addChild(a4);

        SpriteObject a5 = new SpriteObject();
        a5.setImage(stats, 0, 11, w, h);
        a5.setBackground(box);
        a5.setWidth(14);
        a5.setPosition(xpos1, ypos1 + ydist * 4);
        a5.setHeight(items[4]);
        a5.setLabel(EquipData.getName(items[4]));
        a5.setTextColors(-16372414, -461387);
        a5.setLabelPosition(xpos1 + xdist, ypos1 + ydist * 4);
        addChild(a5);


        // The five slot rows form a vertical ring; s1 and s2 below get no links, so navigation
        // never reaches them.
        a1.setChildren(a5, a2, null, null);
        a2.setChildren(a1, a3, null, null);
        a3.setChildren(a2, a4, null, null);
        a4.setChildren(a3, a5, null, null);
        a5.setChildren(a4, a1, null, null);

        xpos1 = 129;
        ypos1 = 60;
        ydist = 25;
        xdist = 45;

        SpriteObject s1 = new SpriteObject();
        s1.setImage(Engine.statWordsImage, 0, 0, w, h);
        s1.setPosition(xpos1, ypos1);
        s1.setLabel(battleCharacter.getTitle());
        s1.setTextColors(-4718593, -4718593);
        s1.setLabelPosition(xpos1 + xdist, ypos1 - 2);
        addChild(s1);

        SpriteObject s2 = new SpriteObject();
        s2.setImage(Engine.statWordsImage, 0, 1, w, h);
        s2.setPosition(xpos1, ypos1 + ydist);
        s2.setLabel(String.valueOf(battleCharacter.getLevel()));
        s2.setTextColors(-4718593, -4718593);
        s2.setLabelPosition(xpos1 + xdist + 5, ypos1 - 2 + ydist);
        addChild(s2);

        setFocus(a1);
    }

    public void fillValues(BattleController battleCharacter) {
        int[] items = battleCharacter.getEquipSlots();

        // This relies on the first children being the slot rows, in the order showDetails added
        // them.
        for (int i = 0; i < items.length; i++) {
            SpriteObject cmd = childAt(i);
            cmd.setHeight(items[i]);
            cmd.setLabel(EquipData.getName(items[i]));
        }
    }

    public void showItemList(int mode, int[] values, String[] labels, int count) {
        // an item list (mode 0 physic, 1 equip, 2 key items): ids 100+i, value item id, label the count
        setListLayout(40, 20, 40, count);
        for (int i = 0; i < values.length; i++) {
            String name;
            if (mode == 1) {
                name = EquipData.getName(values[i]);
            } else if (mode == 2) {
                name = ConfigRecord.getTaskTitle(values[i]);
            } else {
                name = ConfigRecord.getPhysicName(values[i]);
            }
            // The name goes into the title, which moves the count label to x 150 in addListRow.
            addListRow(100 + i, values[i], name, labels[i], i);
        }
        relinkItems();

    }

    public void layoutRing(BattleController[] characters) {
        int x = 0;
        SpriteObject[] array = new SpriteObject[characters.length];

        for (int i = 0; i < characters.length; i++) {
            array[i] = new SpriteObject();
            array[i].setWidth(i);
            array[i].setPosition(x, 10);
            array[i].hide();
            addChild(array[i]);
        }

        for (int i = 0; i < characters.length; i++) {
            // Left and right wrap around; with one character, both point back at itself.
            int left = i - 1, right = i + 1;
            if (left < 0) {
                left = characters.length - 1;
            }
            if (right > characters.length - 1) {
                right = 0;
            }
            array[i].setChildren(null, null, array[left], array[right]);
        }

        // Only the first entry is visible; the rest are added hidden.
        array[0].show();
        setFocus(array[0]);

    }

    public void showOptions() {
        GameImage icons = Engine.sysOptionImage;
        int w = 25;
        int h = 13;
        int x = GameCanvas.getScreenWidth() / 2 - w / 2;
        int y = 100;
        setSprite(Engine.menuBorder, x, y, 50, 76, 1);
        Sprite3 box = new Sprite3();
        box.setRegion(-6992340, 8, 3, 42, 20);

        SpriteObject a1 = new SpriteObject();
        a1.setImage(icons, 0, 0, w, h);
        a1.setWidth(0);
        a1.setPosition(x + 12, y + 10);
        a1.setBackground(box);
        addChild(a1);

        SpriteObject a2 = new SpriteObject();
        a2.setImage(icons, 0, 1, w, h);
        a2.setWidth(1);
        a2.setPosition(x + 12, y + 10 + 20);
        a2.setBackground(box);
        addChild(a2);

        SpriteObject a3 = new SpriteObject();
        a3.setImage(icons, 0, 2, w, h);
        a3.setWidth(2);
        a3.setPosition(x + 12, y + 10 + 40);
        a3.setBackground(box);
        addChild(a3);

        // The three options form a vertical ring, with event ids 0 to 2 placed 20 px apart.
        a1.setChildren(a3, a2, null, null);
        a2.setChildren(a1, a3, null, null);
        a3.setChildren(a2, a1, null, null);
        setFocus(a1);
    }

    public void showMessage(String text) {

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int screenWidth = GameCanvas.getScreenWidth() - 60;
        int actualWidth = screenWidth - 12;
        int width = 30;
        int x = 30;
        char[] chars = text.toCharArray();
        int strWidth = 0;
        int height = 30;
        int length = chars.length;
        int ht = font.getHeight() + 1;

        // Text that fits gets a dialog sized to it and centred; on a 240 px screen the limit is
        // 240 - 72 = 168 px.
        if (actualWidth >= font.stringWidth(text)) {
            width = font.stringWidth(text);
            x = (GameCanvas.getScreenWidth() - (width + 12)) / 2;
        } else {
            // count the wrapped lines to size the dialog
            for (int i = 0; i < length; i++) {
                strWidth += font.charWidth(chars[i]);
                // Once the running width reaches the limit, a line is added and counting restarts
                // with the character that overflowed; the base height of 30 covers the first line.
                if (strWidth >= actualWidth) {
                    height += (ht);
                    strWidth = font.charWidth(chars[i]);
                }
            }
            // x stays 30, so the wrapped dialog spans from 30 to the screen width minus 30.
            width = actualWidth;
        }
        setSprite(Engine.menuBorder, x, 98, width + 12, height, 1);

        SpriteObject textLabel = new SpriteObject();
        textLabel.setTitle(text);
        textLabel.setMaxWidth(actualWidth);
        textLabel.setWidth(30);
        textLabel.setPosition(x + 6, 104);
        textLabel.setTextColors(-198, -198);
        addChild(textLabel);

        setFocus(textLabel);
    }

    public void showPanel(Sprite2 parent, Sprite2 child, boolean isAnimationEnabled) {

        int x = 0;
        int width = GameCanvas.getScreenWidth() / 2;
        // The parent is centred horizontally, 85 px above the bottom edge.
        int y = GameCanvas.getScreenHeight() - 85;
        setScreenPosition(parent, width, y);
        SpriteObject a1 = new SpriteObject();
        a1.setOffset(0, 0);
        a1.setWidth(0);
        addChild(a1);

        SpriteObject a2 = new SpriteObject();
        a2.setOffset(1, 0);
        a2.setWidth(1);
        addChild(a2);

        SpriteObject a4 = new SpriteObject();
        a4.setOffset(3, 0);
        a4.setWidth(2);
        addChild(a4);

        SpriteObject a3 = new SpriteObject();
        a3.setOffset(2, 0);
        a3.setWidth(3);
        addChild(a3);

        SpriteObject a5 = new SpriteObject();
        a5.setOffset(4, 0);
        a5.setWidth(4);
        a5.setPosition(width, y);
        addChild(a5);


        a1.setChildren(a5, a3, a2, a4);
        a2.setChildren(a1, a5, a4, a3);
        a4.setChildren(a1, a5, a3, a2);
        a3.setChildren(a1, a5, a2, a4);
        a5.setChildren(a3, a1, a2, a4);
        setFocus(a1);


    }

    public void handleInput() {
        SpriteObject item = (SpriteObject) focused;

        if (focused == null) {
            return;
        }

        // Mode 0 acts only on fresh presses; mode 1 acts on held keys, with auto-repeat.
        if (mode == 0) {

            // Direction codes: 1 is select, 2 up, 3 down, 4 left and 5 right.
            if (GameCanvas.isLastPressed(8200)) {
                dispatch(2, item.getUpChild());
            } else if (GameCanvas.isLastPressed(16896)) {
                dispatch(3, item.getDownChild());
            } else if (GameCanvas.isLastPressed(32800)) {
                dispatch(4, item.getLeftChild());
            } else if (GameCanvas.isLastPressed(65664)) {
                dispatch(5, item.getRightChild());
            } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                dispatch(1, item);
            }
        } else if (mode == 1) {
            // held keys repeat once they have been down for more than 12 ticks
            if (modeTicks == 0 || modeTicks > 12) {
                if (GameCanvas.isPrevHeld(8200)) {
                    dispatch(2, item.getUpChild());
                } else if (GameCanvas.isPrevHeld(16896)) {
                    dispatch(3, item.getDownChild());
                } else if (GameCanvas.isPrevHeld(32800)) {
                    dispatch(4, item.getLeftChild());
                } else if (GameCanvas.isPrevHeld(65664)) {
                    dispatch(5, item.getRightChild());
                } else if (GameCanvas.isLastPressed(131136) || GameCanvas.isLastPressed(262144)) {
                    dispatch(1, item);
                }
            }
            if (GameCanvas.hasAnyHeld()) {
                modeTicks++;
            } else if (GameCanvas.hasLastReleased()) {
                modeTicks = 0;
            }
        }
    }

    public final void dispatch(int direction, MenuItem item) {

        if (GameMenuCanvas.checkKey1Match()) {
            return;
        }

        // At an edge the listener is still told of the key, with the current focus's id and value.
        if (item == null) {
            listener.handle(direction, focused.getWidth(), focused.getHeight());
            return;
        }

        item.unfocus();
        setFocus(item);
        listener.handle(direction, focused.getWidth(), focused.getHeight());
    }

    public int getStartY() {
        return startY;
    }

    public int getRowHeight() {
        return this.rowHeight;
    }

    public int getLabelStartY() {
        return this.labelStartY;
    }

    public void clearScreen() {
        super.clearScreen();

        for (int i = 0; i < children.size(); i++) {
            SpriteObject a1 = (SpriteObject) children.elementAt(i);
            a1.dispose();
        }
    }

    /**
     * This overwrites any links and focus set before it, and always leaves focus on the first
     * child.
     */
    public void relinkItems() {
        int size = children.size();

        // The links form a vertical ring: the first row's up is the last row, and the last row's
        // down is the first; a single row gets no neighbours.
        if (size > 1) {
            ((SpriteObject) children.elementAt(0)).setChildren((SpriteObject) children.elementAt(size - 1), (SpriteObject) children.elementAt(1), null, null);
            ((SpriteObject) children.elementAt(size - 1)).setChildren((SpriteObject) children.elementAt(size - 2), (SpriteObject) children.elementAt(0), null, null);
        } else if (size == 1) {
            ((SpriteObject) children.elementAt(0)).setChildren(null, null, null, null);
        }

        for (int i = 1; i < size - 1; i++) {
            ((SpriteObject) children.elementAt(i)).setChildren((SpriteObject) children.elementAt(i - 1), (SpriteObject) children.elementAt(i + 1), null, null);
        }

        if (size > 0) {
            setFocus((SpriteObject) children.elementAt(0));
        }
    }

    /** List layout read by TaskScreen.reorderTasks and DrawHelper.arrangeSlots. */
    private void setListLayout(int startY, int rowHeight, int labelStartY, int visibleRows) {
        this.startY = startY;
        this.rowHeight = rowHeight;
        this.labelStartY = labelStartY;
        this.visibleRows = visibleRows;
    }

    /** Adds list row {@code index} with event id and value; rows past the visible count start hidden. */
    private void addListRow(int id, int value, String title, String label, int index) {
        SpriteObject row = new SpriteObject();
        row.setWidth(id);
        row.setHeight(value);
        row.setTitle(title);
        row.setLabel(label);
        // With startY 40 and rowHeight 20, row 2 sits at y 80 and its mark is 16 px high.
        row.setPosition(30, startY + rowHeight * index);
        row.setLabelPosition(title == null ? 40 : 150, labelStartY + rowHeight * index);
        row.setTextColors(-16372414, -461387);
        Sprite3 mark = new Sprite3();
        mark.setRegion(-5973565, 10, 2, 200, rowHeight - 4);
        row.setBackground(mark);
        // Hiding needs visibleRows above 0; with 6 visible, rows from index 6 on start hidden.
        if (visibleRows > 0 && index >= visibleRows) {
            row.hide();
        }
        addChild(row);
    }

    /** A two-button prompt: the text and OK (event id okId) on the left, cancel (cancelId) on the right. */
    private void showPrompt(String text, int cancelId, int okId) {
        int w = 130;
        int h = 60;
        // The prompt is centred; on a 240 px wide screen, x = (240 - 130) / 2 = 55.
        int x = (GameCanvas.getScreenWidth() - w) / 2;
        int y = (GameCanvas.getScreenHeight() - h) / 2;
        setSprite(Engine.menuBorder, x, y, w, h, 1);
        SpriteObject ok = new SpriteObject();
        ok.setWidth(okId);
        ok.setTitle(text);
        ok.setMaxWidth(w - 16);
        ok.setPosition(x + 8, y + 8);
        ok.setLabel("\u786e\u5b9a");
        ok.setLabelPosition(x + 20, y + 38);
        ok.setTextColors(-16372414, -461387);
        addChild(ok);
        SpriteObject cancel = new SpriteObject();
        cancel.setWidth(cancelId);
        cancel.setLabel("\u53d6\u6d88");
        cancel.setPosition(x + 70, y + 38);
        cancel.setLabelPosition(x + 80, y + 38);
        cancel.setTextColors(-16372414, -461387);
        addChild(cancel);
        // Left and right both point to the other button, so either key toggles between them; up
        // and down lead nowhere.
        ok.setChildren(null, null, cancel, cancel);
        cancel.setChildren(null, null, ok, ok);
        setFocus(ok);
    }
}
