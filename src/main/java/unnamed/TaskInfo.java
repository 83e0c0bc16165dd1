package unnamed;

public class TaskInfo implements MessageHandler {
    private String name;
    private int current;
    private int total;
    public GameWorld handler;

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void setProgress(int c, int t) {
        current = c;
        total = t;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public void handle(GameWorld handler, String msg) {
    }
}
