package unnamed;

public abstract class MenuItem {

    protected boolean focused;
    protected Panel parent;
    protected Sprite3 background;
    protected boolean hasBackground;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected String text;
    protected int maxWidth = GameCanvas.getScreenWidth() - 50;
    protected int borderColor = 0xFFFF0000;
    protected int textX;
    protected String hint;
    protected String tooltip;
    protected int iconFrame;
    protected GameImage icon;
    protected boolean enabled;
    protected int alignment;
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;
    protected int marginLeft;
    protected int marginTop;
    protected int marginRight;
    protected int marginBottom;
    protected int spacing;
    protected boolean visible = true;
    protected int offsetX;
    protected int offsetY;

    public MenuItem() {
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return this.height;
    }

    public String getText() {
        return this.text.trim();
    }

    public void setBackground(Sprite3 background) {
        this.hasBackground = true;
        this.background = background;
    }

    public void setParent(Panel parent) {
        this.parent = parent;
    }

    public void focus() {
        this.focused = true;
    }

    public void unfocus() {
        this.focused = false;
    }

    public void show() {
        this.visible = true;
    }

    public void hide() {
        this.visible = false;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public final void render(Canvas canvas, int x, int y) {
        if (hasBackground) {
            background.paint(canvas, x + this.x, y + this.y);
        } else {
            drawFallback(canvas);
        }
        drawOverlay(canvas, x, y);
    }

    public final void paint(Canvas canvas, int x, int y) {
        if (this.visible == true) {
            if (hasBackground) {
                background.paintState(canvas, x + this.x, y + this.y);
            } else {
                drawContent(canvas);
            }
            drawAfter(canvas, x, y);
        }
    }

    public abstract void drawContent(Canvas canvas);

    public abstract void drawAfter(Canvas canvas, int x, int y);

    public abstract void drawFallback(Canvas canvas);

    public abstract void drawOverlay(Canvas canvas, int x, int y);
}
