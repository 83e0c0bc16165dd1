package unnamed;

/**
 * 地图上的物体（标志、宝箱、NPC、主角、怪物的基类）。
 * <p>
 * 位置是像素坐标的“脚底点”（图块 (tx,ty) 上为 tx*16+8, ty*16+16），另记所在图块。
 * 朝向即动画（Sprite2）的动作号：0-3 站立（下、左、上、右），4-7 行走（同序）。
 * name 是物体的脚本名（Actor 以它加载 touchScript），getSpritePath()/getPngPath() 是 .sprite/.png 路径。
 * 另有一个可选的叠加动画（表情、头像，AnimationPlayer），画在 (x+偏移, y+偏移)。
 * </p>
 */
public class Sprite {

	/** 图块尺寸（与 TileMap 相同）。 */
	public static int tileWidth = TileMap.tileWidth;

	public static int tileHeight = TileMap.tileHeight;

	/** 脚本名。 */
	public String name;

	protected int posX;

	protected int posY;

	protected boolean visible;

	protected Sprite2 animation;

	private String spritePath;

	private String pngPath;

	private int direction;

	private int id;

	private int tileX;

	private int tileY;

	private AnimationPlayer overlay;

	private int offsetX;

	private int offsetY;

	/** 记下动画文件路径（不加载）。 */
	public void setPaths(String spritePath, String pngPath) {
		this.spritePath = spritePath;
		this.pngPath = pngPath;
	}

	/** 加载动画；数据为 null 时从文件读取。保持当前朝向。 */
	public void loadAnimation(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
		setPaths(spritePath, pngPath);
		animation = new Sprite2(spritePath, pngPath, spriteData, pngData);
		// A new Sprite2 starts on action 0; reapplying the stored direction keeps the facing when
		// the animation is replaced.
		animation.setAction(direction);
	}

	public Sprite2 getAnimation() {
		return animation;
	}

	public void clearAnimation() {
		animation = null;
	}

	/** .sprite 文件路径。 */
	public String getSpritePath() {
		return spritePath;
	}

	/** .png 文件路径。 */
	public String getPngPath() {
		return pngPath;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	/** 排序用的基线（脚底）。 */
	public int getBaseY() {
		// The foot point doubles as the sort line. For example, a sprite on tile row 2 sorts at
		// 2*16+16 = 48.
		return posY;
	}

	/** 设置朝向（动画动作），换了动作才从头播放。 */
	public void setDirection(int direction) {
		this.direction = direction;
		// Setting the same action again would restart it, so a walk cycle re-set on every frame
		// would stay on frame 0.
		if (animation != null && animation.getAction() != direction) {
			animation.setAction(direction);
		}
	}

	public int getDirection() {
		return direction;
	}

	/** 设置当前动作的帧。 */
	public void setFrame(int frame) {
		if (animation != null) {
			animation.setFrame(frame);
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTile(int tileX, int tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	/** 每帧调用：动画前进（子类的 animate 另做移动），叠加动画前进。 */
	public void update() {
		// Subclasses override animate to move. The overlay advances even while the sprite itself
		// is hidden.
		animate();
		if (overlay != null) {
			overlay.update();
		}
	}

	public void animate() {
		// Hidden sprites keep their frame; animation resumes where it stopped once they are
		// visible.
		if (visible && animation != null) {
			animation.update();
		}
	}

	/** 在屏幕坐标 (x,y)（脚底点）画出。 */
	public void draw(Canvas g, int x, int y) {
		if (visible && animation != null) {
			animation.draw(g, x, y);
		}
	}

	/** 画叠加动画（最后一遍绘制）。 */
	public void drawOverlay(Canvas g, int x, int y) {
		if (overlay != null) {
			// Offsets apply to the screen point passed in, not to posX/posY. For example, screen
			// (100,80) with offset (0,-24) draws the overlay at (100,56).
			overlay.drawAt(g, x + offsetX, y + offsetY);
		}
	}

	/** 设置叠加动画。 */
	public void setOverlay(AnimationPlayer overlay) {
		this.overlay = overlay;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void clearOverlay() {
		overlay = null;
	}
}
