/*
 * Callback that draws onto a Canvas for a given layer, pair of z positions and TileMap.
 */
package unnamed;

public interface Renderer {
    void render(Canvas canvas, int layer, int prevZPos, int zPos, TileMap map);
}
