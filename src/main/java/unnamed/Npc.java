package unnamed;

/**
 * 主角（Resources 的 focusPlayer，也是镜头目标）。
 * <p>
 * 按键行走时 Resources 每次走一格：savePosition/setLastTile 记下出发点，setTile 设新图块，
 * setPixelPosition 设新图块的脚底点为目标；之后每帧 moveStep + applyStep 直到 isArrived()。
 * 速度以 1/1000 像素每帧计：步行 4000，飞行 8000。
 * </p>
 */
public class Npc extends Walker {

	private int lastX;

	private int lastY;

	private int lastTileX;

	private int lastTileY;

	public Npc() {
		// Walking speed is 4000 on both axes; flying uses 8000.
		setMoveSpeed(4000, 4000);
	}

	/** 设置脚本名。 */
	public void setName(String name) {
		this.name = name;
	}

	/** 记下一步的出发像素点。 */
	public void savePosition(int x, int y) {
		lastX = x;
		lastY = y;
	}

	/** 记下一步的出发图块。 */
	public void setLastTile(int tileX, int tileY) {
		lastTileX = tileX;
		lastTileY = tileY;
	}

	public int getLastX() {
		return lastX;
	}

	public int getLastY() {
		return lastY;
	}

	public int getLastTileX() {
		return lastTileX;
	}

	public int getLastTileY() {
		return lastTileY;
	}

	/** 开始走向像素点 (x,y)：设目标并清掉不足一像素的余量。 */
	public void setPixelPosition(int x, int y) {
		setTarget(x, y);
		// A fraction left over from the previous step would otherwise shift where this step lands.
		restX = 0;
		restY = 0;
	}

	/** 放弃本帧尚未走出的一步。 */
	public void stopMovement() {
		stepX = 0;
		stepY = 0;
	}

	/** 被放到新位置后：出发点与目标都改为当前位置，不再走动。 */
	public void holdPosition() {
		// Start point and target both become the current spot, so the per-frame stepping has no
		// distance left to cover.
		savePosition(getX(), getY());
		setLastTile(getTileX(), getTileY());
		setPixelPosition(getX(), getY());
	}
}
