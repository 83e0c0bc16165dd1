/*
 * Holds a list of MenuItem children with one focused child and paints them over an optional
 * SkinBorder backdrop and an optional Sprite2 cursor. paintChildren draws the backdrop first, then
 * every visible unfocused child, then the focused child so it ends up on top. Last it draws the
 * cursor, whose frame follows the focused child's offset.
 */
package unnamed;

import java.util.Vector;

public class Panel {
    protected Vector children;
    protected MenuItem focused;
    protected TripleListener listener;
    public SkinBorder backdrop;
    protected int spriteX;
    protected int spriteY;
    public int spriteWidth;
    public int spriteHeight;
    protected int spriteState;
    protected boolean hasSprite;
    private int panelX;
    private int panelY;
    public Sprite2 screen;

    public Panel() {
        children = new Vector();
    }

    /**
     * Shares spriteX and spriteY with setSprite, so whichever is called later sets the position
     * for both the backdrop and the screen sprite.
     */
    public void setScreenPosition(Sprite2 screen, int x, int y) {
        this.screen = screen;
        spriteX = x;
        spriteY = y;
    }

    public void setFocus(MenuItem focused) {
        // A null argument is ignored and the current focus stays.
        if (focused != null) {
            focused.focus();
            this.focused = focused;
        }
    }

    public void focusAt(int index) {
        setFocus(childAt(index));
    }

    public void setListener(TripleListener listener) {
        this.listener = listener;
    }

    public SpriteObject childAt(int index) {
        return (SpriteObject) children.elementAt(index);
    }

    public MenuItem getFocus() {
        return focused;
    }

    public int count() {
        return children.size();
    }

    public void addChild(MenuItem child) {
        // The child records this panel as its parent before it joins the list.
        child.setParent(this);
        children.addElement(child);
    }

    public void paintChildren(Canvas canvas) {
        if (hasSprite) {
            paintSprite(canvas, panelX, panelY);
        }
        int size = children.size();
        for (int i1 = 0; i1 < size; i1++) {
            MenuItem item = (MenuItem) children.elementAt(i1);
            if ((item.visible) && (item != focused)) {
                item.paint(canvas, panelX, panelY);
            }
        }
        if (focused != null) {
            focused.render(canvas, panelX, panelY);
            if (screen != null) {
                // setFrame is called only when focus lands on a child whose offset differs from
                // the current frame.
                if (screen.getFrame() != focused.getOffsetX()) {
                    screen.setFrame(focused.getOffsetX());
                }
            }
        }
        if (screen != null) {
            screen.update();
            screen.draw(canvas, spriteX + panelX, spriteY + panelY);
        }
    }

    public void paintSprite(Canvas canvas, int x, int y) {
        backdrop.drawInState(canvas, spriteX + x, spriteY + y, spriteWidth,
                spriteHeight, spriteState);
        // After the backdrop is drawn, the clip is reset to the full screen, whatever state the
        // backdrop left it in.
        canvas.setClip(0, 0, GameCanvas.getScreenWidth(),
                GameCanvas.getScreenHeight());
    }

    public void setSprite(SkinBorder backdrop, int x, int y, int w, int h,
            int state) {
        this.backdrop = backdrop;
        hasSprite = true;
        spriteX = x;
        spriteY = y;
        spriteWidth = w;
        spriteHeight = h;
        spriteState = state;
    }

    public void clearScreen() {
        screen = null;
    }

}
