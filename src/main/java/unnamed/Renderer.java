package unnamed;

public interface Renderer {
    void render(Canvas canvas, int i, int j, int layer, TileMap obj);
}
