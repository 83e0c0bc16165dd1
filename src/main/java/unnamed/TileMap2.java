package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 地图的一个图层（地图 ini 的 LAYER= 文件）。
 * <p>
 * 文件格式（多字节数值为小端，魔数为大端）：
 * <pre>
 *   int  魔数 0x424C4159 "BLAY"（大端）
 *   u8   版本 1
 *   u16  宽、高（图块数）
 *   u16  横向、纵向步长（每格像素，须 &gt; 0，通常 16、16）
 *   宽×高 个 u32 格子，逐行存放（第 0 行在前）：
 *        位 24-31 图块集号（0 = 空格子，n = 地图 ini 中 TILESET 的第 n 个）
 *        位 16-23 旋转（drawRegion 的变换 0-7）
 *        位 0-15  图块号（在该图块集中，从 0 起）
 * </pre>
 * getType(cell) 返回图块集号（0 为空），getIndex(cell) 返回图块号 + 1；
 * typeAt/indexAt 返回从 0 起的图块集号/图块号，空格子或越界为 -1。
 * </p>
 */
public class TileMap2 {

	/** 魔数 "BLAY"。 */
	public static final int MAGIC = 0x424C4159;

	private int width;

	private int height;

	private int stepX;

	private int stepY;

	private int[] cells;

	public TileMap2(int width, int height, int stepX, int stepY, int[] cells) {
		this.width = width;
		this.height = height;
		this.stepX = stepX;
		this.stepY = stepY;
		this.cells = cells;
	}

	public static TileMap2 fromBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		return read(new ByteArrayInputStream(data));
	}

	public static TileMap2 fromResource(String path) {
		if (path == null) {
			return null;
		}
		return read("".getClass().getResourceAsStream(path));
	}

	private static TileMap2 read(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			// The last argument of Utils.readInt selects byte order: 0 for the big-endian magic, 1
			// for the little-endian fields. A wrong magic or version gives null.
			if (Utils.readInt(is, 0) != MAGIC || Utils.readUnsignedByte(is) != 1) {
				return null;
			}
			int width = Utils.readShort(is, 1);
			int height = Utils.readShort(is, 1);
			int stepX = Utils.readShort(is, 1);
			int stepY = Utils.readShort(is, 1);
			// Width and height come from the file unchecked; a short file fails in the loop with
			// IOException.
			int[] cells = new int[width * height];
			for (int i = 0; i < cells.length; i++) {
				cells[i] = Utils.readInt(is, 1);
			}
			return new TileMap2(width, height, stepX, stepY, cells);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The stream is closed on every path, including a rejected header.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 宽（图块数）。 */
	public int getWidth() {
		return width;
	}

	/** 高（图块数）。 */
	public int getHeight() {
		return height;
	}

	/** 横向步长（像素）。 */
	public int getStepX() {
		return stepX;
	}

	/** 纵向步长（像素）。 */
	public int getStepY() {
		return stepY;
	}

	/** 格子值；越界为 0（空）。 */
	public int cellAt(int col, int row) {
		// Out-of-range cells read as empty, so typeAt and indexAt give -1 there.
		if (col < 0 || row < 0 || col >= width || row >= height) {
			return 0;
		}
		return cells[row * width + col];
	}

	/** 图块集号，0 为空。 */
	public int getType(int cell) {
		// The mask undoes the sign extension of >>. For example, a set number of 0x80 gives 128,
		// not -128.
		return (cell >> 24) & 0xFF;
	}

	/** 图块号 + 1。 */
	public int getIndex(int cell) {
		// For example, cell 0x02030005 is set 2, rotation 3, tile 5, so this returns 6.
		return (cell & 0xFFFF) + 1;
	}

	/** 旋转（drawRegion 的变换）。 */
	public int getRotation(int cell) {
		return (cell >> 16) & 0xFF;
	}

	/** 从 0 起的图块集号，空为 -1。 */
	public int typeAt(int col, int row) {
		return getType(cellAt(col, row)) - 1;
	}

	/** 从 0 起的图块号，空为 -1。 */
	public int indexAt(int col, int row) {
		int cell = cellAt(col, row);
		// The empty test uses the set number, because an empty cell would otherwise give index 0,
		// the same as tile 0.
		return getType(cell) == 0 ? -1 : getIndex(cell) - 1;
	}
}
