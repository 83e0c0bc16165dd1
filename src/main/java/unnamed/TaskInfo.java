/*
 * Holds a task marker's name and tile coordinates; its GameWorld message handler does nothing, and
 * the public handler field is not set by this class.
 */
package unnamed;

public class TaskInfo implements MessageHandler {
    private String name;
    private int tileX;
    private int tileY;
    public GameWorld handler;

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void setTile(int x, int y) {
        tileX = x;
        tileY = y;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public void handle(GameWorld handler, String msg) {
    }
}
