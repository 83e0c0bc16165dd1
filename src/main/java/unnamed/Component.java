/*
 * Holds a UI element's position, size and visibility. Position can be set or shifted freely. Size
 * goes only through setWidth and setHeight, which reject negatives, so both constructors keep
 * width and height at zero or above.
 */
package unnamed;

/**
 * Base class for UI components.
 */
public abstract class Component {

    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected boolean visible = true;

    public Component() {
        setWidth(0);
        setHeight(0);
    }

    public Component(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    /**
     * Adds the offsets to the current position with no bounds check; for example (5, 5) moved by
     * (-10, 0) gives (-5, 5).
     */
    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * A negative value such as -1 throws IllegalArgumentException; zero is accepted, which the
     * no-argument constructor relies on.
     */
    protected void setWidth(int w) {
        if (w < 0) {
            throw new IllegalArgumentException();
        }

        width = w;
    }

    protected void setHeight(int h) {
        if (h < 0) {
            throw new IllegalArgumentException();
        }

        height = h;
    }

}
