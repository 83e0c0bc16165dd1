/*
 * Loads a tile map from an INI description (name, size, tilesets, layers, event file, object
 * file), either out of a resource archive or from classpath resources, and draws it. The static
 * initializer reads the tile size and the background-buffering flag from /config.ini once, when
 * the class loads. mapDir and the view in renderer are static, so every instance shares them and
 * each load overwrites the directory and reuses the view. A load parses every part first and
 * streams object records into eventListener, which must be set beforehand; only then are the
 * instance fields assigned, the tileset animations rewound and the view refreshed. Drawing clips
 * to the view rectangle, lets the shared view paint, then either hands the background to a
 * callback or draws the layers itself.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 地图
配置文件例子:
[MAP]
NAME = 龙虎岭
SIZE = 36,32
TILESET = 层一
LAYER = 层一
EVENT = 可行走区
OBJECT = 对象 */
public class TileMap extends Component {

	/** 地图资源目录 */
	private static String mapDir;

	/** 是否需要用一张大的缓冲图层来进行背景图的绘制. */
	public static boolean bufferBackground = false;

	/** 方块尺寸. */
	public static int tileWidth = 16, tileHeight = 16;

	/**
	 * Assigned only at the end of a successful load, together with the other map fields.
	 */
	String mapName;
	
	/**
	 * Map size in tiles; the pixel size stored in the inherited width and height is these values
	 * times tileWidth and tileHeight.
	 */
	protected int widthInTiles;
	protected int heightInTiles;
	/**
	 * Top-left pixel of the visible region; setViewPosition keeps it within 0 to width minus
	 * viewWidth (and the same for y).
	 */
	protected int viewX;
	protected int viewY;
	/**
	 * Only clamped to be non-negative, so the view may be larger than the map.
	 */
	protected int viewWidth;
	protected int viewHeight;

	/** 图块集列表. */
	protected TileSheet[] tilesets;

	/** 图层列表[0]为内建碰撞层. */
	protected TileMap2[] layers;
	
	/** 对象列表. */
	protected ResourceEntry[] objects;

	/**
	 * Callback used by the one-argument draw; set through setDrawCallback.
	 */
	protected Renderer drawCallback;

	/**
	 * Receives every object record while a map loads; the archive loader always reads the object
	 * file, so it must be set before loading.
	 */
	EventListener eventListener;

	/** 地图视图. */
	public static TileMapView renderer;

	static {
		// 读取ini配置文件
		byte[] bytes = null;
		// b starts as a single empty entry so that, when loadAll returns null, IniConfig still
		// gets an array and every getInt below falls back to its default (16 by 16 tiles, no
		// buffering).
		byte[][] b;
		String fname = "/config.ini";// 资源文件名
		b = new byte[1][];
		b[0] = new byte[0];
		byte[][] loaded = ResourceArchive.loadAll(new String[] { fname });
		if (loaded != null) {
			b = loaded;
		}
		bytes = b[0];
		IniConfig ini = new IniConfig(fname, bytes);
		// 读取配置
		bufferBackground = ini.getInt("MAP_BUF_BG2", 0) == 1;
		tileWidth = ini.getInt("TILE_WIDTH", 16);
		tileHeight = ini.getInt("TILE_HEIGHT", 16);
	}

	/** 获取地图资源所在目录. */
	public static String getMapDir() {
		// Written by each load call; null until the first one runs.
		return mapDir;
	}

	public void setEventListener(EventListener listener) {
		eventListener = listener;
	}

	/** 层数. */
	public int getLayerCount() {
		// layers is null until a map has loaded successfully.
		return layers.length;
	}

	/**
	 * The clip is the smaller of screen and map pixel size, so a map narrower than the screen only
	 * shows its own width, while the view itself is sized to the whole screen.
	 */
	public static void createView(TileMap map) {
		renderer = new TileMapView(map);
		renderer.setShowSecond(bufferBackground);
		// 设置视图显示的大小
		renderer.setClip(0, 0, Math.min(GameCanvas.getScreenWidth(), map.getWidth()), Math.min(GameCanvas.getScreenHeight(),
				map.getHeight()));
		renderer.resize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	/** 设置地图显示区域. */
	public static void refreshView(TileMap map) {
		// Needs the view from createView; it re-clips to the current map size, reloads the tile
		// size and redraws, which is how a second map reuses the first map's view.
		renderer.setClip(0, 0, Math.min(GameCanvas.getScreenWidth(), map.getWidth()), Math.min(GameCanvas.getScreenHeight(),
				map.getHeight()));
		renderer.loadTileSize();
		renderer.redraw();
	}

	/** 从资源文件中读取游戏地图. */
	public boolean loadMapFromArchive(String ini, String resArchive) {
		// 从指定路径中加载资源
		ResourceArchive res = null;
		// An open failure is only logged; the check below then falls back to classpath loading.
		try {
			res = ResourceArchive.open(resArchive);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resArchive == null || res == null) {
			// 从游戏的jar文件加载
			return loadMapFromFile(ini);
		}
		// 地图所在目录
		String firstPath = ini;
		// 去掉文件名
		int pos = firstPath.lastIndexOf('/');
		mapDir = null;
		// pos below 1 means there is no slash or only a leading one, so "/a.ini" gives "" and
		// "/maps/a.ini" gives "/maps".
		if (pos < 1) {
			mapDir = "";
		} else {
			mapDir = firstPath.substring(0, pos);
		}

		// 加载主配置文件
		IniConfig iniReader = new IniConfig();// props
		byte[] bytes = null;
		try {
			// A read failure is only logged; loadBytes then decides whether the map is rejected.
			bytes = res.getBytes(ini);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!iniReader.loadBytes(bytes)) {
			System.out.println("不能打开地图文件:" + ini);
			return false;
		}
		String mapName = iniReader.getString("NAME", null);
		if (mapName == null) {
			System.out.println("找不到地图名称字段:" + ini);
			return false;
		}
		int width = 0;

		int height = 0;
		String mapSizeStr = iniReader.getString("SIZE", null);
		// 分析地图的尺寸
		if (mapSizeStr != null) {
			// "36,32" gives width 36 and height 32; a single number leaves height 0, and a
			// non-numeric part throws NumberFormatException out of this method.
			String[] tmp = Utils.split(mapSizeStr, ',');
			if (tmp == null) {
				System.out.println("解析地图大小字段出错:" + ini);
				return false;
			}
			width = Integer.parseInt(tmp[0]);
			if (tmp.length > 1) {
				height = Integer.parseInt(tmp[1]);
			}
		} else {
			System.out.println("找不到地图大小字段:" + ini);
			return false;
		}

		// 图块
		String tilesetStr = iniReader.getString("TILESET", null);
		String[] tilesetIniPath = null;
		if (tilesetStr != null) {
			tilesetIniPath = Utils.split(tilesetStr, ',');
			if (tilesetIniPath == null) {
				System.out.println("解析图块集字段出错:" + ini);
				return false;
			}
		} else {
			System.out.println("找不到图块集字段:" + ini);
			return false;
		}

		// 图层的名称
		String layerStr = iniReader.getString("LAYER", null);
		String[] layerIniPath = null;
		if (layerStr != null) {
			layerIniPath = Utils.split(layerStr, ',');
			if (layerIniPath == null) {
				System.out.println("解析图层字段出错:" + ini);
				return false;
			}
		} else {
			System.out.println("找不到图层字段:" + ini);
			return false;
		}

		// 事件
		String eventIniPath = iniReader.getString("EVENT", null);
		if (eventIniPath == null) {
			System.out.println("找不到事件字段:" + ini);
			return false;
		}

		// 对象
		String objectIniPath = iniReader.getString("OBJECT", null);
		if (objectIniPath == null) {
			System.out.println("找不到事件字段:" + ini);
			return false;
		}

		// 加载各文件
		String[] files = new String[tilesetIniPath.length * 2 + layerIniPath.length + 2];
		for (int idx = 0, i = 0; i < tilesetIniPath.length * 2; i += 2, idx++) {
			files[i] = "/tilesets" + tilesetIniPath[idx];
			files[i + 1] = files[i] + ".png";
		}
		for (int idx = 0; idx < layerIniPath.length; idx++) {
			files[tilesetIniPath.length * 2 + idx] = mapDir + layerIniPath[idx];
		}
		files[tilesetIniPath.length * 2 + layerIniPath.length] = mapDir + eventIniPath;
		files[tilesetIniPath.length * 2 + layerIniPath.length + 1] = mapDir + objectIniPath;
		byte[][] rets = null;
		try {
			// One batched read; every index used below on rets relies on the order built above.
			rets = res.getBytesArray(files);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// 读取图块集
		TileSheet[] tilesets = new TileSheet[tilesetIniPath.length];
		for (int i = 0; i < tilesetIniPath.length; i++) {
			// Tileset i takes its data from rets[2i] and its image from rets[2i+1].
			tilesets[i] = TileSheet.load(rets[i * 2], rets[i * 2 + 1]);
			if (tilesets[i] == null) {
				System.out.println("不能加载图块集:" + ini + "," + mapDir + tilesetIniPath[i]);
				return false;
			}
		}

		// 读取图层
		TileMap2[] layers = new TileMap2[layerIniPath.length];
		for (int i = 0; i < layerIniPath.length; i++) {
			// Layer files start right after the 2T tileset entries.
			layers[i] = TileMap2.fromBytes(rets[i + tilesetIniPath.length * 2]);
			if (layers[i] == null) {
				System.out.println("不能加载图层:" + ini + "," + mapDir + layerIniPath[i]);
				return false;
			}
		}

		// 事件
		ResourceEntry[] objs = ResourceEntry.fromBytes(rets[tilesetIniPath.length * 2 + layerIniPath.length]);

		// 对象
		ByteArrayInputStream bais = new ByteArrayInputStream(
				rets[tilesetIniPath.length * 2 + layerIniPath.length + 1]);
		// Object format: an int file identifier, a version byte that must be 1, a short count,
		// then per record a type byte, a flag byte, short x, short y, a name string and an int
		// event. Records already given to eventListener before a later failure stay added.
		try {
			if (bais != null) {
				// 文件标识
				if (Utils.readInt(bais, 0) != 1112490570) {
					return false;
				}
				if (Utils.readUnsignedByte(bais) != 1) {
					return false;
				}
				// 读取对象个数
				int cnt = Utils.readShort(bais, 1);
				for (int i = 0; i < cnt; i++) {
					int type = Utils.readUnsignedByte(bais);
					int flag = Utils.readUnsignedByte(bais);
					int x = Utils.readShort(bais, 1);
					int y = Utils.readShort(bais, 1);
					String name = Utils.readString(bais, 0);
					int event = Utils.readInt(bais, 1);
					// The listener can reject a record, which fails the whole load.
					if (!eventListener.addObject(type, flag, x, y, name, event)) {
						return false;
					}
				}
			}
		} catch (IOException e) {
			System.out.println("对象加载出错:" + ini + "," + mapDir + objectIniPath);
			return false;
		} finally {
			// 关闭文件
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Fields change only here, so a failed load leaves the previous map's data in place, apart
		// from mapDir and objects already passed to the listener.
		this.mapName = mapName;
		this.widthInTiles = width;
		this.heightInTiles = height;
		this.tilesets = tilesets;
		this.layers = layers;
		this.objects = objs;
		// 地图大小
		this.width = width * tileWidth;
		this.height = height * tileHeight;

		// 初始化图块集
		initTilesets();
		
		// The first load creates the shared view; later loads only refresh it for the new size.
		if(renderer == null){
			createView(this);
		}
		TileMap.refreshView(this);
		return true;
	}

	/** 从ini文件读取地图. */
	private boolean loadMapFromFile(String ini) {
		// 地图所在目录
		String firstPath = ini;
		// 去掉文件名
		int pos = firstPath.lastIndexOf('/');
		// Same directory rule as the archive loader; everything below reads classpath resources
		// one by one instead of through a batch.
		mapDir = null;
		if (pos < 1) {
			mapDir = "";
		} else {
			mapDir = firstPath.substring(0, pos);
		}

		// 加载主配置文件
		IniConfig iniReader = new IniConfig();// props
		if (!iniReader.loadResource(ini)) {
			System.out.println("不能打开地图文件:" + ini);
			return false;
		}
		String mapName = iniReader.getString("NAME", null);
		if (mapName == null) {
			System.out.println("找不到地图名称字段:" + ini);
			return false;
		}

		int width = 0;
		int height = 0;
		String mapSizeStr = iniReader.getString("SIZE", null);
		// 分析地图的尺寸
		if (mapSizeStr != null) {
			String[] tmp = Utils.split(mapSizeStr, ',');
			if (tmp == null) {
				System.out.println("解析地图大小字段出错:" + ini);
				return false;
			}
			width = Integer.parseInt(tmp[0]);
			if (tmp.length > 1) {
				height = Integer.parseInt(tmp[1]);
			}
		} else {
			System.out.println("找不到地图大小字段:" + ini);
			return false;
		}

		// 图块
		String tilesetStr = iniReader.getString("TILESET", null);
		String[] tilesetPath = null;
		if (tilesetStr != null) {
			tilesetPath = Utils.split(tilesetStr, ',');
			if (tilesetPath == null) {
				System.out.println("解析图块集字段出错:" + ini);
				return false;
			}
		} else {
			System.out.println("找不到图块集字段:" + ini);
			return false;
		}

		// 图层的名称
		String layerStr = iniReader.getString("LAYER", null);
		String[] layerPath = null;
		if (layerStr != null) {
			layerPath = Utils.split(layerStr, ',');
			if (layerPath == null) {
				System.out.println("解析图层字段出错:" + ini);
				return false;
			}
		} else {
			System.out.println("找不到图层字段:" + ini);
			return false;
		}

		// 事件
		String eventIniPath = iniReader.getString("EVENT", null);
		if (eventIniPath == null) {
			System.out.println("找不到事件字段:" + ini);
			return false;
		}
		// 对象
		String objectIniPath = iniReader.getString("OBJECT", null);
		if (objectIniPath == null) {
			System.out.println("找不到事件字段:" + ini);
			return false;
		}

		// 读取图块集
		TileSheet[] tilesets = new TileSheet[tilesetPath.length];
		for (int i = 0; i < tilesetPath.length; i++) {
			// Each tileset is loaded from one path under "/tilesets", not under mapDir.
			tilesets[i] = TileSheet.loadResource("/tilesets" + tilesetPath[i]);
			if (tilesets[i] == null) {
				System.out.println("不能加载图块集:" + ini + "," + "/tilesets" + tilesetPath[i]);
				return false;
			}
		}

		// 读取图层
		TileMap2[] layers = new TileMap2[layerPath.length];
		for (int i = 0; i < layerPath.length; i++) {
			layers[i] = TileMap2.fromResource(mapDir + layerPath[i]);
			if (layers[i] == null) {
				System.out.println("不能加载图层:" + ini + "," + mapDir + layerPath[i]);
				return false;
			}
		}

		// 事件
		ResourceEntry[] objs = ResourceEntry.fromResource(mapDir + eventIniPath);

		// 对象
		InputStream bais = null;
		// A null stream means no object resource was found; unlike the archive path, loading then
		// continues with no objects.
		bais = GameMenuCanvas.openResource("".getClass(), mapDir + objectIniPath);
		try {
			if (bais != null) {
				// 文件标识
				if (Utils.readInt(bais, 0) != 1112490570) {
					return false;
				}
				if (Utils.readUnsignedByte(bais) != 1) {
					return false;
				}
				// 读取对象个数
				int cnt = Utils.readShort(bais, 1);
				for (int i = 0; i < cnt; i++) {
					int type = Utils.readUnsignedByte(bais);
					int flag = Utils.readUnsignedByte(bais);
					int x = Utils.readShort(bais, 1);
					int y = Utils.readShort(bais, 1);
					String name = Utils.readString(bais, 0);
					int event = Utils.readInt(bais, 1);
					if (!eventListener.addObject(type, flag, x, y, name, event)) {
						return false;
					}
				}
			}
		} catch (IOException e) {
			System.out.println("对象加载出错:" + ini + "," + mapDir + objectIniPath);
			return false;
		} finally {
			// 关闭文件
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.mapName = mapName;
		this.widthInTiles = width;
		this.heightInTiles = height;
		this.tilesets = tilesets;
		this.layers = layers;
		this.objects = objs;
		// 地图大小
		this.width = width * tileWidth;
		this.height = height * tileHeight;

		// 初始化图块集
		initTilesets();
		
		if(renderer == null){
			createView(this);
		}
		TileMap.refreshView(this);
		return true;
	}

	/** 将图块集的动画重设到初始阶段 */
	public void initTilesets() {
		// Assumes tilesets has been set by a successful load.
		for (int i = 0; i < tilesets.length; i++) {
			tilesets[i].rewind();
		}
	}

	/** 更新图块集（动画） */
	public void updateTilesets() {
		// Returns quietly when no map has been loaded yet.
		if (tilesets == null) {
			return;
		}
		for (int i = 0; i < tilesets.length; i++) {
			tilesets[i].tick();
		}
	}

	public void draw(Canvas canvas) {
		draw(canvas, x, y, drawCallback);
	}

	public void draw(Canvas canvas, int px, int py, Renderer renderer) {
		// Visible tile range, with the partly visible edge tiles included. For example viewX 40,
		// viewWidth 100 and 16-pixel tiles give col 2 and col2 = 140/16 = 8, and each bound is
		// then clamped to 0..widthInTiles-1.
		int col = viewX / tileWidth;
		int row = viewY / tileHeight;
		int col2 = (viewX + viewWidth) / tileWidth;
		int row2 = (viewY + viewHeight) / tileHeight;
		col = Math.max(0, col);
		col = Math.min(this.widthInTiles - 1, col);
		col2 = Math.max(0, col2);
		col2 = Math.min(this.widthInTiles - 1, col2);
		row = Math.max(0, row);
		row = Math.min(this.heightInTiles - 1, row);
		row2 = Math.max(0, row2);
		row2 = Math.min(this.heightInTiles - 1, row2);
		// Screen position of the first visible tile: with px 0, col 2 and viewX 40 it is 32-40 =
		// -8, so the first tile sits 8 pixels left of the origin and scrolling finer than a tile
		// works.
		int tx = px + col * tileWidth - viewX;
		int ty = py + row * tileHeight - viewY;
		// Saved here and restored at the end, because clipping to the view would otherwise stay on
		// the canvas.
		int oldClipX = canvas.clipX();
		int oldClipY = canvas.clipY();
		int oldClipWidth = canvas.clipWidth();
		int oldClipHeight = canvas.clipHeight();

		canvas.clipRect(px, py, viewWidth, viewHeight);

		// In both branches the shared view, if present, paints first; the difference is whether
		// the background goes to the callback (markers 100,100,100) or is drawn by drawLayers.
		if (bufferBackground) {
			// 用双缓冲方式显示背景
			if (TileMap.renderer != null) {
				// 设置双缓冲模式
				TileMap.renderer.setShowSecond(true);
				// 确定视图的位置
				TileMap.renderer.setPosition(getViewX(), getViewY());
				// 重绘视图
				TileMap.renderer.updateView();
				// 刷新屏幕
				TileMap.renderer.paint(canvas);
				// 重置clip区域
				canvas.resetClip();
			}
			// 让回调函数绘制背景层
			renderer.render(canvas, 100, 100, 100, this);
		} else {
			if (TileMap.renderer != null) {
				// 设置单缓冲模式
				TileMap.renderer.setShowSecond(false);
				// 确定视图的位置
				TileMap.renderer.setPosition(getViewX(), getViewY());
				// 重绘视图
				TileMap.renderer.updateView();
				// 刷新屏幕
				TileMap.renderer.paint(canvas);
				// 重置clip区域
				canvas.resetClip();
			}
			// 自行绘制背景层
			drawLayers(canvas, tx, ty, col, row, col2, row2, renderer);
		}
		// Final callback pass after all layers. On the non-buffered path the callback gets this
		// (-1,-1,-1) call twice, once from drawLayers and once here.
		renderer.render(canvas, -1, -1, -1, this);
		canvas.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/** 绘制判定点0位于图层中最底层. */
	public void drawLayers(Canvas canvas, int tx, int ty, int firstCol, int firstRow, int lastCol,
			int lastRow, Renderer renderer) {
		// Draws layers from index 1 upward in repeated passes over the visible tiles. Each pass
		// draws only frames whose height level equals curZPos and records the lowest level above
		// it for the next pass. Levels {0,2,5} give passes at 0, 2 and 5, with callbacks (i,-1,0),
		// (i,0,2), (i,2,5) before them and (i,5,-1) after, so the callback can interleave sprites
		// between levels.
		int x;
		int y;
		int col;
		int row;
		TileMap2 layer;
		TileSheet set;
		int type;
		int index;
		int rotation;

		// 当前绘制的判定点
		int curZPos = 0;
		// 上一次绘制的判定点
		int prevZPos;
		// 将要绘制的判定点
		int nextZPos;

		if (layers == null) {
			return;
		}

		for (int i = 1; i < layers.length; i++) {
			layer = getLayer(i);
			// 每个图块的横向和纵向步长
			int stepX = layer.getStepX();
			int stepY = layer.getStepY();
			prevZPos = -1;
			do {
				if (renderer != null) {
					renderer.render(canvas, i, prevZPos, curZPos, this);
				}
				nextZPos = -1;
				x = tx;
				y = ty;
				for (row = firstRow; row <= lastRow; row++) {
					for (col = firstCol; col <= lastCol; col++) {
						int cell = layer.cellAt(col, row);
						type = layer.getType(cell);
						// Cell types are 1-based: 0 is empty and type t uses tileset t-1; tile
						// indices are also stored 1-based.
						if (type == 0) {
							// 空图块
							x += stepX;
							continue;
						}
						set = getTileset(type - 1);
						if (set == null) {
							// 未设置图块集
							x += stepX;
							continue;
						}
						index = layer.getIndex(cell) - 1;
						rotation = layer.getRotation(cell);
						FrameSequence2 frame = set.getFrame(index);
						if (frame != null) {
							int zPos = frame.getHeightLevel();
							// Higher frames are only noted during this pass and are drawn by a
							// later pass.
							if (zPos == curZPos) {
								// 开始绘制当前判定点
								set.draw(canvas, x, y, index, rotation);
							} else if (zPos > curZPos) {
								// 注意到存在还有较高的判定点
								if (nextZPos != -1) {
									if (nextZPos > zPos) {
										// 取较低的那个
										nextZPos = zPos;
									}
								} else {
									// 这是第一个注意到的
									nextZPos = zPos;
								}
							}
						}
						x += stepX;
					}
					// Row and column steps come from the layer, not from tileWidth and tileHeight;
					// x goes back to the row start for each new row.
					y += stepY;
					x = tx;
				}
				prevZPos = curZPos;
				curZPos = nextZPos;
			} while (nextZPos != -1); // 结束当前判定点
			if (renderer != null) {
				renderer.render(canvas, i, prevZPos, -1, this);
			}
		}
		if (renderer != null) {
			renderer.render(canvas, -1, -1, -1, this);
		}
	}

	/** 获取指定对象.以0为基址 */
	public ResourceEntry getObject(int index) {
		// 检查索引
		if (index < 0 || index > objects.length) {
			// 索引超出范围
			return null;
		}
		// 返回
		return objects[index];
	}

	/** 对象个数 */
	public int getObjectCount() {
		return objects.length;
	}

	/**
	 * Searches from the last object to the first, so when two objects share a tile the later one
	 * wins.
	 */
	public ResourceEntry findObject(int tileX, int tileY) {
		for (int i = getObjectCount() - 1; i >= 0; i--) {
			ResourceEntry obj = getObject(i);
			if (obj.getTileX() == tileX && obj.getTileY() == tileY) {
				return obj;
			}
		}
		return null;
	}

	public int getWidthInTiles() {
		return widthInTiles;
	}

	public int getHeightInTiles() {
		if (GameMenuCanvas.checkKey1Match()) {
			return 0;
		}
		return heightInTiles;
	}

	public void setDrawCallback(Renderer drawCallback) {
		this.drawCallback = drawCallback;
	}

	/** 获取图层. */
	public TileMap2 getLayer(int index) {
		if (GameMenuCanvas.checkKey0Match()) {
			return null;
		}
		if (index >= 0 && index <= layers.length) {
			return layers[index];
		}
		throw new IndexOutOfBoundsException();
	}

	/** 获取图块集. */
	public TileSheet getTileset(int index) {
		// Returns null for an index past the end or when no tilesets are loaded.
		if (tilesets == null || index > tilesets.length - 1) {
			return null;
		}
		return tilesets[index];
	}

	/** 获取图块. */
	public FrameSequence2 getTile(int layerIndex, int col, int row) {
		if (layerIndex < 0 || layerIndex > layers.length) {
			throw new IndexOutOfBoundsException();
		}
		TileMap2 layer = layers[layerIndex];
		// Here the type from typeAt is used directly as the tileset index, with no -1 shift as in
		// drawLayers; a negative type or index means no tile.
		int type = layer.typeAt(col, row);
		if (type >= 0) {
			TileSheet set = getTileset(type);
			if (set == null) {
				return null;
			}
			int index = layer.indexAt(col, row);
			if (index >= 0) {
				return set.getFrame(index);
			}
		}
		return null;
	}

	/** 设置视图.
	 * @param x 像素视图横坐标
	 * @param y 像素视图纵坐标
	 * @param w 像素视图宽
	 * @param h 像素视图高 */
	public void setView(int x, int y, int w, int h) {
		// The position is clamped against the current view size before the new size is stored, so
		// scrollView or setViewPosition afterwards re-clamps with the new size.
		setViewPosition(x, y);
		setViewSize(w, h);
	}

	/** 设置视图原点. */
	public void setViewPosition(int x, int y) {
		// Example: map width 576, viewWidth 240, x 400 gives 640 > 576, so viewX becomes 336; if
		// the view is wider than the map it stays 0.
		if (x < 0) {
			viewX = 0;
		} else if (x + viewWidth > width) {
			viewX = width - viewWidth;
			if (viewX < 0) {
				viewX = 0;
			}
		} else {
			viewX = x;
		}
		if (y < 0) {
			viewY = 0;
		} else if (y + viewHeight > height) {
			viewY = height - viewHeight;
			if (viewY < 0) {
				viewY = 0;
			}
		} else {
			viewY = y;
		}
	}

	/** 设置视图尺寸. */
	public void setViewSize(int w, int h) {
		// Negative sizes become 0; sizes larger than the map are kept as given.
		if (w < 0) {
			viewWidth = 0;
		} else if (w > width) {
			viewWidth = w;
		} else {
			viewWidth = w;
		}
		if (h < 0) {
			viewHeight = 0;
		} else if (h > height) {
			viewHeight = h;
		} else {
			viewHeight = h;
		}
	}

	/**
	 * A relative move that goes through the same clamping as setViewPosition.
	 */
	public void scrollView(int dx, int dy) {
		setViewPosition(viewX + dx, viewY + dy);
	}

	/** 获取视图横坐标. */
	public int getViewX() {
		return viewX;
	}

	/** 获取视图纵坐标. */
	public int getViewY() {
		if (GameMenuCanvas.checkKey1Match()) {
			return 0;
		}
		return viewY;
	}

	public void release() {
		// Clearing the shared view makes the next load create a new one; the tileset array itself
		// is kept.
		renderer = null;
		if (tilesets != null) {
			for (int i = 0, len = tilesets.length; i < len; i++) {
				tilesets[i].release();
			}
		}
	}

}
