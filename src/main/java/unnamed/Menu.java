/*
 * Builds a vertical list of ToggleButton items under one Widget controller and tracks its state: 0
 * before build, 1 while shown, 2 once an item is chosen. Callers add item texts and set the skin,
 * spacing, row height and origin, then call build or parseItems, then attach. The controller
 * reports navigation and selection back through handle, which moves focus with wrap-around or
 * records the chosen index.
 */
package unnamed;

import java.util.Vector;

public final class Menu implements EventCallback {
    private static int controllerId = 3;
    private int state;
    private Vector itemTexts;
    private int originX;
    private int originY;
    private int spacing;
    private int rowHeight;
    private Widget controller;
    private ToggleButton[] items;
    private SkinBorder skin;
    private int selected;
    private int color = -11914730;

    public Menu() {
        itemTexts = new Vector();
        controller = new Widget();
        controller.setListener(this);
        controller.setEventId(controllerId);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * True only after a selection; paint stops drawing the menu from that point on.
     */
    public boolean isActive() {
        if (state == 2)
            return true;
        else
            return false;
    }

    public int getSelected() {
        return selected;
    }

    public void setSkin(SkinBorder skin) {
        this.skin = skin;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void addItem(String item) {
        itemTexts.addElement(item);
    }

    public void clearItems() {
        itemTexts.removeAllElements();
        // The new controller has no listener or event id until build sets them again.
        controller = null;
        controller = new Widget();
    }

    // Items are separated by BEL (7) characters
    public void parseItems(String items) {
        int last = 0, cur = 0;
        char[] itemChars = items.toCharArray();
        int len = itemChars.length;
        for (int i = 0; i < len; i++) {
            if (itemChars[i] == 7) {
                cur = i;
                if (cur > last)
                    addItem(new String(itemChars, last, cur - last));
                last = i + 1;
            } else {
                if (i == len - 1) {
                    addItem(new String(itemChars, last, itemChars.length - last));
                }
            }
        }
        // build needs at least one item, or focusing the first item fails.
        build();
    }

    public void attach() {
        Widget.rootWidget = controller;
    }

    public void build() {
        int i, size = itemTexts.size();
        controller.setBounds(originX, originY, 0, 0);
        controller.setEventId(controllerId);
        controller.setListener(this);
        state = 1;
        items = new ToggleButton[size];
        for (i = 0; i < size; i++) {
            items[i] = new ToggleButton();
            // The fourth argument steps by -rowHeight per item, giving 0, -20, -40 for a row
            // height of 20.
            items[i].attachTo(controller, 0, 0, (0 - i) * rowHeight, spacing,
                    rowHeight);
            items[i].setCaption((String) itemTexts.elementAt(i));
            items[i].setFontColor(color);
            items[i].setImage(skin);
            // Each item's event id is its position in the list.
            items[i].setEventId(i);
        }
        items[0].claimFocus();
    }

    public void paint(Canvas canvas) {
        if (state == 1) {
            controller.paint(canvas);
        }
    }

    public void handle(int sourceId, int actionId, int direction, int index,
            String text, Object sender) {
        if (sourceId == controllerId) {
            if (actionId == 1) {
                // Direction 3 moves to the next item and wraps from last to first; direction 2
                // moves back and wraps from first to last, so with 4 items, index 0 goes to 3.
                if (direction == 3) {
                    if (index < items.length - 1) {
                        items[index + 1].claimFocus();
                    } else {
                        items[0].claimFocus();
                    }
                } else if (direction == 2) {
                    if (index > 0) {
                        items[index - 1].claimFocus();
                    } else {
                        items[items.length - 1].claimFocus();
                    }
                }
            } else if (actionId == 2) {
                selected = index;
                state = 2;
            }
        }
    }

}
