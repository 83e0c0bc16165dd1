package unnamed;

/**
 * Scene base class.
 */
public abstract class Scene {

    protected Game game;

    public final void setGame(Game g) {
        game = g;
    }

    public abstract void update();

    public abstract void draw(Canvas canvas);

}
