package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 动画精灵：一张 PNG 上的若干动作，每个动作若干帧。
 * .sprite 文件（大端）：int 动作数；每个动作 int 帧数；每帧 short 源 x, y, 宽, 高, 绘制偏移 x, y。
 * 读过的文件缓存在 cache 中，flushCache() 清空。
 */
public class Sprite2 {
    private static Hashtable cache = new Hashtable();
    private GameImage image;
    /** frames[动作][帧] = {sx, sy, w, h, ox, oy} */
    private short[][][] frames;
    private int action;
    private int frame;
    private int loopMode;
    private boolean finished;
    private boolean visible = true;
    private int x;
    private int y;
    private int width;
    private int height;

    public Sprite2(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
        // The key is the two paths joined. Bytes passed in are cached under those paths, so later
        // calls with the same paths reuse them whatever data they pass.
        Object[] entry = (Object[]) cache.get(spritePath + pngPath);
        if (entry == null) {
            entry = new Object[2];
            try {
                InputStream in = spriteData != null ? new ByteArrayInputStream(spriteData)
                        : GameMenuCanvas.openResource(null, spritePath);
                DataInputStream data = new DataInputStream(in);
                // Counts come from the file unchecked; a negative one throws and lands in the
                // catch below.
                short[][][] actions = new short[data.readInt()][][];
                for (int a = 0; a < actions.length; a++) {
                    actions[a] = new short[data.readInt()][6];
                    for (int f = 0; f < actions[a].length; f++) {
                        for (int k = 0; k < 6; k++) {
                            actions[a][f][k] = data.readShort();
                        }
                    }
                }
                data.close();
                entry[0] = actions;
                entry[1] = GameImage.fromPathOrBytes(pngPath, pngData);
                cache.put(spritePath + pngPath, entry);
            } catch (Exception e) {
                System.out.println("can't load sprite " + spritePath);
                entry[0] = new short[0][][];
            }
        }
        frames = (short[][][]) entry[0];
        image = (GameImage) entry[1];
        // Width and height come from the first frame of action 0.
        setAction(0);
    }

    public Sprite2(Sprite2 other) {
        // The copy shares the frame table and image. Its loop mode starts at 0 (looping), and it
        // restarts the copied action from frame 0.
        frames = other.frames;
        image = other.image;
        visible = other.visible;
        x = other.x;
        y = other.y;
        setAction(other.action);
    }

    public static void flushCache() {
        cache.clear();
    }

    public void setAction(int action) {
        this.action = action;
        restart();
        // An empty or out-of-range action keeps the previous width and height.
        if (action < frames.length && frames[action].length > 0) {
            width = frames[action][0][2];
            height = frames[action][0][3];
        }
    }

    public int getAction() {
        return action;
    }

    public int getActionCount() {
        return frames.length;
    }

    public void restart() {
        frame = 0;
        finished = false;
    }

    /** 前进一帧：循环模式 0 回到第 0 帧，其他模式停在最后一帧。 */
    public void update() {
        // With zero frames, this marks the animation finished at once and leaves the frame at 0.
        if (frame + 1 >= getFrameCount()) {
            finished = true;
            if (loopMode == 0) {
                frame = 0;
            }
        } else {
            frame++;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setLoopMode(int mode) {
        loopMode = mode;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrameCount() {
        return action < frames.length ? frames[action].length : 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void nudge(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRight() {
        return x + width;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Canvas g) {
        if (visible) {
            draw(g, x, y);
        }
    }

    public void draw(Canvas g, int x, int y) {
        // This also covers an out-of-range action (frame count 0) and a frame set past the end by
        // setFrame.
        if (image != null && frame < getFrameCount()) {
            short[] f = frames[action][frame];
            // f[4], f[5] shift the top-left from the given point. For example, point (100,50) with
            // offsets (-8,-16) draws at (92,34).
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
        }
    }
}
