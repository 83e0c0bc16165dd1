/*
 * Reads a packed resource archive from the classpath. open parses a fixed header and a hash table
 * of entries, then leaves the stream just past those tables. readBytes finds a key by hashing and
 * skips forward to its data, tracking the position in readPos. rewind resets or reopens the stream
 * when a read needs an earlier offset. readBytesArray sorts a batch of keys by offset so the batch
 * is read in one forward pass, and loadAll wraps open, batch read and close into one call.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceArchive {

	public static boolean enabled;

	static {
		enabled = true;
	}

	public static String resourcePath;

	static {
		resourcePath = "";
	}

	/**
	 * Shared by all archives: once one reset fails, every later rewind reopens the resource
	 * instead.
	 */
	private static boolean canReset;

	static {
		canReset = true;
	}

	protected int magic;

	protected int version;

	protected int flags;

	protected int tableOffset;

	protected int dataOffset;

	protected int entryCount;

	protected int[] hashes;

	protected int[] offsets;

	protected int[] sizes;

	protected int[] types;

	protected boolean compressed;

	protected String archivePath;

	protected InputStream stream;

	/**
	 * Bytes consumed since the end of the entry table; entry offsets are measured from that same
	 * point.
	 */
	protected int readPos;

	private ResourceArchive() {
	}

	public static ResourceArchive open(String path) throws IOException {
		if(path == null || path.length() < 2) {
			return null;
		}
		int magic, version, flags, compFlag, formatVersion, tableOffset, dataOffset, count;
		int endian;
		InputStream fi = null;
		ResourceArchive f;
		fi = path.getClass().getResourceAsStream(path);
		if(fi == null) {
			return null;
		}
		try {
			// The magic is always read big-endian, before the flags that give the byte order of
			// every later int.
			magic = readUnsignedShort(fi, 0);
			version = readUnsignedByte(fi);
			flags = readUnsignedByte(fi);

			// Bit 7 selects little-endian ints, bit 6 marks compression, and the low four bits
			// carry the format version.
			endian = (flags & 0x80) >> 7;
			compFlag = (flags & 0x40) >> 6;
			formatVersion = (flags & 0x0F);

			tableOffset = readInt(fi, endian);
			dataOffset = readInt(fi, endian);
			count = readInt(fi, endian);

			// The checks run only after the whole header has been read, and each rejection closes
			// the stream.
			if(magic != 0x5243) {
				fi.close();
				return null;
			}

			if(formatVersion != 0x01) {
				fi.close();
				return null;
			}

			if(version != 0x01) {
				fi.close();
				return null;
			}
			int[] hashes = new int[count];
			int[] offsets = new int[count];
			int[] sizes = new int[count];
			int[] types = new int[count];
			// All the hashes come first as one block, followed by one offset, size and type triple
			// per entry.
			for(int i = 0; i < count; i++) {
				hashes[i] = readInt(fi, endian);
			}
			for(int i = 0; i < count; i++) {
				offsets[i] = readInt(fi, endian);
				sizes[i] = readInt(fi, endian);
				types[i] = readInt(fi, endian);
			}
			f = new ResourceArchive();
			if(f == null) {
				return null;
			}
			f.magic = magic;
			f.version = version;
			f.flags = flags;
			f.tableOffset = tableOffset;
			f.dataOffset = dataOffset;
			f.entryCount = count;
			f.hashes = hashes;
			f.offsets = offsets;
			f.sizes = sizes;
			f.types = types;
			f.compressed = compFlag == 1;
			f.archivePath = path;
			// The archive owns the open stream until close.
			f.stream = fi;
			f.readPos = 0;
			return f;
		} catch(Exception e) {
			fi.close();
			throw e;
		}
	}

	public void close() throws IOException {
		// A null path marks an archive that is already closed, so repeated calls do nothing.
		if(archivePath == null) {
			return;
		}
		hashes = null;
		offsets = null;
		sizes = null;
		types = null;
		archivePath = null;
		readPos = 0;
		if(stream != null) {
			stream.close();
		}
		stream = null;
	}

	public void rewind() throws IOException {
		if(archivePath == null) {
			return;
		}
		if(stream == null) {
			return;
		}
		if(canReset) {
			try {
				stream.reset();
			} catch(IOException e) {
				canReset = false;
				stream.close();
				stream = GameMenuCanvas.openResource(archivePath.getClass(), archivePath);
				if(stream == null) {
					throw new IOException();
				}
			}
		} else {
			if(stream != null) {
				stream.close();
				stream = null;
			}
			stream = GameMenuCanvas.openResource(archivePath.getClass(), archivePath);
			if(stream == null) {
				throw new IOException();
			}
		}
		// Either way the stream is taken to be at file start, so the 16-byte header and 16 bytes
		// per entry are skipped; 10 entries skip 176 bytes.
		stream.skip(/* magic(2) + version(1) + flags(1) + tableOffset(4) + dataOffset(4) + entryCount(4) */ 2 + 1 + 1 + 4 + 4 + 4 + entryCount * (/* hash(4) + offset(4) + size(4) + type(4) */ 4 + 4 + 4 + 4));
		readPos = 0;
	}

	public int findIndex(String key) {
		// Lookups are case-insensitive and use linear probing. With 8 entries and a masked hash of
		// 21, probing starts at slot 5 and runs through 6, 7, 0 and onward, returning -1 once it
		// comes back to 5.
		int hash = key.toUpperCase().hashCode();
		int temp = (hash & 0x7FFFFFFF) % entryCount, hit = temp;
		while(hashes[hit] != hash) {
			hit = (hit + 1) % entryCount;
			if(hashes[hit] == hash) {
				break;
			}
			if(hit == temp) {
				return -1;
			}
		}
		return hit;
	}

	public int getOffset(String key) {
		int i = findIndex(key);
		if(i == -1) {
			return -1;
		}
		return offsets[i];
	}

	public byte[] getBytes(String key) throws IOException {
		return readBytes(key, enabled);
	}

	public byte[][] getBytesArray(String[] key) throws IOException {
		return readBytesArray(key, enabled);
	}

	public byte[] readBytes(String key, boolean cached) throws IOException {
		InputStream fi = null;
		if(cached) {
			int i = findIndex(key);
			int offset, size, type;
			if(i == -1) {
				return null;
			}
			offset = offsets[i];
			size = sizes[i];
			type = types[i];
			// The stream only moves forward, so an offset behind readPos forces a rewind and a
			// skip from the start of the data.
			int nskip = offset - readPos;
			if(nskip < 0) {
				try {
					rewind();
					stream.skip(offset);
					readPos = offset;
				} catch(Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				readPos += nskip;
				stream.skip(nskip);
			}
			byte[] data = new byte[size];
			if(data == null) {
				return null;
			}
			readPos += size;
			// read may return fewer bytes than asked for, so the loop repeats until all size bytes
			// are in.
			for(int n = 0, r; n < size; n += r) {
				if((r = stream.read(data, n, size - n)) < 0) {
					return null;
				}
			}
			return data;
		} else {
			// Uncached mode bypasses the archive and opens the key as a resource path of its own.
			fi = GameMenuCanvas.openResource(key.getClass(), key);
			if(fi == null) {
				return null;
			}
			byte[] data = IniConfig.readAll(fi, fi.available());
			fi.close();
			return data;
		}
	}

	public byte[][] readBytesArray(String[] key, boolean cached) throws IOException {
		int[] order = new int[key.length];
		for(int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Sorts the caller's key array in place. With keys {A, B} at offsets 900 and 100, the keys
		// become {B, A} and order becomes {1, 0}, so B's data lands in ret[1] and A's in ret[0].
		// With two or more keys, a key missing from the archive makes compareKeys throw
		// IllegalArgumentException.
		quickSort(key, order, 0, key.length - 1);
		byte[][] ret = new byte[key.length][];
		for(int i = 0; i < key.length; i++) {
			ret[order[i]] = readBytes(key[i], cached);
		}
		return ret;
	}

	public static int readUnsignedByte(InputStream fi) throws IOException {
		int bt = fi.read();
		if(bt < 0) {
			throw new EOFException();
		}
		return bt;
	}

	public static int readUnsignedShort(InputStream fi, int endian) throws IOException {
		int bt0 = fi.read();
		int bt1 = fi.read();
		if((bt0 | bt1) < 0) {
			throw new EOFException();
		}
		if(endian == 0) {
			// Endian 0 is big-endian: bytes 0x01, 0x02 give 0x0102, and any other value gives
			// 0x0201.
			return ((bt0 & 0xFF) << 8) | ((bt1 & 0xFF) << 0);
		}
		return ((bt0 & 0xFF) << 0) | ((bt1 & 0xFF) << 8);
	}

	public static int readInt(InputStream fi, int endian) throws IOException {
		int bt0 = fi.read();
		int bt1 = fi.read();
		int bt2 = fi.read();
		int bt3 = fi.read();
		// OR-ing the four reads is negative only if one of them hit end of stream.
		if((bt0 | bt1 | bt2 | bt3) < 0) {
			throw new EOFException();
		}
		if(endian == 0) {
			return ((bt0 & 0xFF) << 24) | ((bt1 & 0xFF) << 16) | ((bt2 & 0xFF) << 8) | ((bt3 & 0xFF) << 0);
		}
		return ((bt0 & 0xFF) << 0) | ((bt1 & 0xFF) << 8) | ((bt2 & 0xFF) << 16) | ((bt3 & 0xFF) << 24);
	}

	// sorts the keys by archive offset, carrying the original positions along in b
	public void quickSort(String[] a, int[] b, int l, int r) {
		int i = l;
		int j = r;
		if(r > l) {
			String v = a[(l + r) / 2];
			while(i <= j) {
				while(i < r && compareKeys(a[i], v) < 0) {
					i++;
				}
				while(j > l && compareKeys(a[j], v) > 0) {
					j--;
				}
				if(i <= j) {
					String t = a[i];
					a[i] = a[j];
					a[j] = t;
					int t1 = b[i];
					b[i] = b[j];
					b[j] = t1;
					i++;
					j--;
				}
			}
			if(l < j) {
				quickSort(a, b, l, j);
			}
			if(i < r) {
				quickSort(a, b, i, r);
			}
		}
	}

	private int compareKeys(String a, String b) {
		int i = getOffset(a);
		int j = getOffset(b);
		if((i | j) < 0) {
			throw new IllegalArgumentException();
		}
		if(i > j) {
			return 1;
		}
		if(i < j) {
			return -1;
		}
		return 0;
	}

	/**
	 * Opens a fresh archive on each call and closes it in finally. A disabled archive, a missing
	 * resource or any exception gives null.
	 */
	public static byte[][] loadAll(String[] paths) {
		if(enabled == false) {
			return null;
		} else {
			try {
				ResourceArchive arc = open(resourcePath);
				if(arc == null) {
					return null;
				}
				try {
					return arc.getBytesArray(paths);
				} finally {
					arc.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

}
