/*
 * Abstract scene that keeps its SceneHost from setGame and leaves update and draw to subclasses.
 */
package unnamed;

/**
 * Scene base class.
 */
public abstract class Scene {

    protected SceneHost game;

    public final void setGame(SceneHost g) {
        game = g;
    }

    public abstract void update();

    public abstract void draw(Canvas canvas);

}
