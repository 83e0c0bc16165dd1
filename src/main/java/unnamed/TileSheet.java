package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An image of tiles in a grid, plus one animation per tile. frameOrder maps each tile id to the
 * tile currently drawn and starts as the identity.
 */
public class TileSheet {

    GameImage image;
    int tileWidth;
    int tileHeight;
    int columns;
    int spacing;
    FrameSequence2[] frames;
    int[] frameOrder;

    public TileSheet(GameImage image, int tileWidth, int tileHeight, int columns,
            int spacing, FrameSequence2[] frames) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.spacing = spacing;
        this.frames = frames;
        this.frameOrder = new int[frames.length];
        resetOrder();
    }

    /**
     * This uses the same binary layout as loadResource, but reads from a byte array and takes the
     * image from the given bytes; any format mismatch or IOException yields null.
     */
    public static TileSheet load(byte[] data, byte[] resource) {
        InputStream is = new ByteArrayInputStream(data);
        if (is == null) {
            return null;
        }
        try {
            GameImage image = GameImage.fromPathOrBytes("", resource);
            if (image == null) {
                return null;
            }

            // file header magic
            int magic = Utils.readInt(is, 0);
            if (magic != 1112753492) {
                return null;
            }

            // Only version 1 is accepted.
            int version = Utils.readUnsignedByte(is);
            if (version != 1) {
                return null;
            }

            int tileWidth = Utils.readShort(is, 1);
            int tileHeight = Utils.readShort(is, 1);
            int columns = Utils.readShort(is, 1);
            int spacing = Utils.readShort(is, 1);
            // The header holds four shorts, then the frame count; each frame is six unsigned bytes
            // followed by sequenceCount ints.
            int frameCount = Utils.readInt(is, 1);

            FrameSequence2[] frames = new FrameSequence2[frameCount];
            for (int i = 0; i < frameCount; i++) {
                int left = Utils.readUnsignedByte(is);
                int top = Utils.readUnsignedByte(is);
                int frameWidth = Utils.readUnsignedByte(is);
                int frameHeight = Utils.readUnsignedByte(is);
                int loopCount = Utils.readUnsignedByte(is);
                int sequenceCount = Utils.readUnsignedByte(is);
                int[] sequence = null;
                if (sequenceCount != 0) {
                    sequence = new int[sequenceCount];
                    for (int j = 0; j < sequenceCount; j++) {
                        sequence[j] = Utils.readInt(is, 1);
                    }
                }
                frames[i] = new FrameSequence2(left, top, frameWidth, frameHeight,
                        loopCount, sequence);
            }

            return new TileSheet(image, tileWidth, tileHeight, columns,
                    spacing, frames);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // This runs on every exit, including the early null returns, so the stream is always
            // closed.
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static TileSheet loadResource(String path) {
        InputStream is = "".getClass().getResourceAsStream(path);
        if (is == null) {
            return null;
        }
        try {
            // The image sits next to the data file, at the same path plus ".png".
            GameImage image = GameImage.fromPathOrBytes(path + ".png", null);
            if (image == null) {
                return null;
            }

            // file header magic
            int magic = Utils.readInt(is, 0);
            if (magic != 1112753492) {
                return null;
            }

            int version = Utils.readUnsignedByte(is);
            if (version != 1) {
                return null;
            }

            int tileWidth = Utils.readShort(is, 1);
            int tileHeight = Utils.readShort(is, 1);
            int columns = Utils.readShort(is, 1);
            int spacing = Utils.readShort(is, 1);
            int frameCount = Utils.readInt(is, 1);

            FrameSequence2[] frames = new FrameSequence2[frameCount];
            for (int i = 0; i < frameCount; i++) {
                int left = Utils.readUnsignedByte(is);
                int top = Utils.readUnsignedByte(is);
                int frameWidth = Utils.readUnsignedByte(is);
                int frameHeight = Utils.readUnsignedByte(is);
                int loopCount = Utils.readUnsignedByte(is);
                int sequenceCount = Utils.readUnsignedByte(is);
                int[] sequence = null;
                if (sequenceCount != 0) {
                    sequence = new int[sequenceCount];
                    for (int j = 0; j < sequenceCount; j++) {
                        sequence[j] = Utils.readInt(is, 1);
                    }
                }
                frames[i] = new FrameSequence2(left, top, frameWidth, frameHeight,
                        loopCount, sequence);
            }

            return new TileSheet(image, tileWidth, tileHeight, columns,
                    spacing, frames);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void resetOrder() {
        for (int i = 0; i < this.frameOrder.length; i++) {
            frameOrder[i] = i;
        }
    }

    public void rewind() {
        for (int i = 0; i < this.frames.length; i++) {
            FrameSequence2 fs = frames[i];
            // Tiles with an empty sequence are left alone; a timestamp of -1 makes the next tick
            // restart from index 0.
            if (fs.getFrameCount() != 0) {
                fs.setIndex(0);
                fs.setTimestamp(-1);
            }
            frameOrder[i] = i;
        }
    }

    public void tick() {
        for (int i = 0; i < this.frames.length; i++) {
            FrameSequence2 fs = frames[i];
            if (fs.getFrameCount() != 0) {
                if (fs.getTimestamp() == -1) {
                    fs.setIndex(0);
                    // CurrentX is the tile to show and CurrentY how long to show it in ms; with a
                    // duration of 100 at time 5000, the next step comes at 5100.
                    int frameId = fs.getCurrentX();
                    int duration = fs.getCurrentY();
                    fs.setTimestamp(Utils.currentTimeMillis() + duration);
                    frameOrder[i] = frameId;
                } else if (Utils.currentTimeMillis() >= fs.getTimestamp()) {
                    // There is at most one step per call, so a late tick does not skip frames to
                    // catch up.
                    fs.advance();
                    int frameId = fs.getCurrentX();
                    int duration = fs.getCurrentY();
                    fs.setTimestamp(Utils.currentTimeMillis() + duration);
                    frameOrder[i] = frameId;
                }

            }
        }
    }

    public final FrameSequence2 getFrame(int id) {
        if (frames == null) {
            return null;
        }
        if (id >= 0 && id < frames.length) {
            return frames[id];
        } else {
            return null;
        }
    }

    public final void draw(Canvas canvas, int x, int y, int id, int trans) {
        if (id > frameOrder.length - 1) {
            return;
        }

        // Drawing goes through frameOrder, so an animated tile shows its current frame.
        int frameID =  frameOrder[id];

        int originalClipX = canvas.clipX();
        int originalClipY = canvas.clipY();
        int originalClipWidth = canvas.clipWidth();
        int originalClipHeight = canvas.clipHeight();

        // The lookup is row-major: with 8 columns and 16 x 16 tiles, frame 11 sits at (48, 16).
        int tx = (frameID % this.columns) * tileWidth;
        int ty = (frameID / this.columns) * tileHeight;

        // The clip is narrowed to one tile so neighbouring tiles of the sheet don't show, then
        // restored for the caller.
        canvas.clipRect(x, y, tileWidth, tileHeight);
        canvas.drawRegion(this.image, tx, ty, tileWidth, tileHeight, trans, x, y, Graphics.TOP | Graphics.LEFT);
        canvas.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
    }

    public void release() {
        this.image = null;
    }
}
