package unnamed;

/**
 * 地图物件的接收者：TileMap 读到 BOBJ 物件时调用。
 */
public interface EventListener {
    boolean addObject(int type, int flag, int x, int y, String param, int extra);
}
