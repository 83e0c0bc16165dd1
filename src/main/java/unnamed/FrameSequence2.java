/*
 * Holds a looping list of frames, each int packing two 16-bit coordinates, along with a current
 * index, a timestamp and five attribute bytes kept as 0–255 values.
 */
package unnamed;

public class FrameSequence2 {

	int[] frames;

	int index;

	byte active;

	byte heightLevel;

	byte extraC;

	byte extraD;

	byte extraE;

	long timestamp;

	public FrameSequence2(int active, int heightLevel, int extraC, int extraD, int extraE, int[] frames) {
		this.active = (byte)(active & 255);
		this.heightLevel = (byte)(heightLevel & 255);
		this.extraC = (byte)(extraC & 255);
		this.extraD = (byte)(extraD & 255);
		this.extraE = (byte)(extraE & 255);
		this.frames = frames;
	}

	public final boolean isActive() {
		return this.active != 0;
	}

	public final int getHeightLevel() {
		// Masking undoes sign extension, so a level of 200, stored as byte -56, comes back as 200.
		return this.heightLevel & 255;
	}

	public int getFrameCount() {
		return this.frames == null ? 0 : this.frames.length;
	}

	public int getFrame(int index) {
		if(index >= 0 && index < this.getFrameCount()) {
			return this.frames[index];
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

	public int getCurrentX() {
		// The upper 16 bits hold X and the lower 16 bits hold Y, so frame 0x00050003 gives X 5 and
		// Y 3.
		return this.getFrame(this.index) >> 16 & 0xFFFF;
	}

	public int getCurrentY() {
		return this.getFrame(this.index) >> 0 & 0xFFFF;
	}

	public void setIndex(int i) {
		this.index = i;
	}

	public void setTimestamp(long time) {
		this.timestamp = time;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void advance() {
		// Wraps to 0 after the last frame, so index 2 of 3 frames goes to 0. With no frames, the
		// modulo by zero throws ArithmeticException.
		this.index = (this.index + 1) % this.getFrameCount();
	}

}
