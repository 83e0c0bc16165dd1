/*
 * Runs a fixed-rate game loop on its own thread and turns key callbacks into per-frame bit masks.
 * start spawns a thread running run. Each pass forces a synchronous repaint, and paint clears the
 * screen, latches the key edges gathered since the last frame and calls the subclass update; the
 * loop then sleeps out the rest of frameInterval. Key callbacks only write keyState and the
 * pending masks, while the static queries read the latched copies, so update sees one stable
 * snapshot per frame. Screen size, frame length and key codes come from config.ini, loaded in the
 * constructor before the shared renderer is built.
 */
package unnamed;

import RenroNex.KApp;

import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Graphics;

/**
 * Game canvas base class. Handles the game loop, frame timing,
 * keyboard input state, and rendering.
 */
public abstract class GameCanvas extends CanvasPlus implements Runnable {

    /**
     * Configured screen size, set by loadConfig and shared by every instance through the static
     * getters.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Starts at 1, but loadConfig replaces it (default 34) before the constructor copies it into
     * frameInterval.
     */
    private static int stdFrameMs = 1;
    private static int keyCount = 19;
    /**
     * Device key codes indexed 0 to 18 in config order; index i is reported in the masks as bit 1
     * << (i + 1), so bit 0 is unused and index 18 is 524288.
     */
    private static int[] keyCodes = new int[GameCanvas.keyCount];
    /**
     * keyState is the live set of held keys. The pending masks collect edges from callbacks, and
     * shiftKeyStates moves them into prevKeyState and the last masks once per frame.
     */
    private static int prevKeyState;
    private static int keyState;
    private static int lastPressed;
    private static int pendingPressed;
    private static int lastReleased;
    private static int pendingReleased;
    private static int lastRepeated;
    private static int pendingRepeated;
    /**
     * Shared drawing wrapper that paint rebinds to each Graphics; static so getRenderer works
     * without an instance.
     */
    private static Canvas renderer;

    private Thread gameThread;
    private boolean running;
    private int frameCount;
    /**
     * Target frame length in milliseconds; public, so pacing can be changed while the loop runs.
     */
    public int frameInterval;
    /**
     * fps holds the frame count of the last completed one-second window; fpsCounter counts the
     * current one.
     */
    private long fps;
    private long fpsCounter;
    private long elapsedTime;
    private long frameDuration;
    private long fpsWindowStart;
    protected static int screenMode;
    private static boolean debugMode;
    public static int touchScriptType;
    /**
     * Checked once the loop ends; stop alone ends the thread without reaching the exit call.
     */
    protected static boolean exitRequested = false;

    /**
     * loadConfig must come first, because frameInterval and the renderer size are read from the
     * values it sets.
     */
    public GameCanvas() {
        loadConfig();
        setFullScreenMode(true);
        frameInterval = stdFrameMs;
        frameCount = 0;
        renderer = new Canvas(screenWidth, screenHeight);
    }

    public void loadConfig() {
        String[] files = new String[] { "/config.ini" };
        byte[][] data = new byte[1][];
        // If the archive yields nothing, data[0] stays null and IniConfig falls back to loading
        // /config.ini as a resource by name.
        byte[][] archived = ResourceArchive.loadAll(files);
        if (archived != null) {
            data = archived;
        }

        IniConfig config = new IniConfig(files[0], data[0]);

        // Each lookup falls back to its default when the key is absent; a non-numeric value makes
        // getInt throw NumberFormatException and construction fails.
        keyCodes[0] = config.getInt("KEY_0", 48);
        keyCodes[1] = config.getInt("KEY_1", 49);
        keyCodes[2] = config.getInt("KEY_2", 50);
        keyCodes[3] = config.getInt("KEY_3", 51);
        keyCodes[4] = config.getInt("KEY_4", 52);
        keyCodes[5] = config.getInt("KEY_5", 53);
        keyCodes[6] = config.getInt("KEY_6", 54);
        keyCodes[7] = config.getInt("KEY_7", 55);
        keyCodes[8] = config.getInt("KEY_8", 56);
        keyCodes[9] = config.getInt("KEY_9", 57);
        keyCodes[10] = config.getInt("KEY_STAR", 42);
        keyCodes[11] = config.getInt("KEY_POUND", 35);
        keyCodes[12] = config.getInt("KEY_UP", -1);
        keyCodes[13] = config.getInt("KEY_DOWN", -2);
        keyCodes[14] = config.getInt("KEY_LEFT", -3);
        keyCodes[15] = config.getInt("KEY_RIGHT", -4);
        keyCodes[16] = config.getInt("KEY_OK", -5);
        keyCodes[17] = config.getInt("KEY_SELECT", -6);
        keyCodes[18] = config.getInt("KEY_BACK", -7);
        screenWidth = config.getInt("WIDTH", 176);
        screenHeight = config.getInt("HEIGHT", 220);
        stdFrameMs = config.getInt("STD_FMS", 34);

        int debugInt = config.getInt("DEBUG", 0);
        touchScriptType = config.getInt("TOUCH_SCRIPT_TYPE", 0);
        int loadrc = config.getInt("LOADRC", 0);
        Resources.debugFlag = (loadrc == 1);
        Resources.debugFlag = true;

        // Debug overlay and FPS counting are on only when DEBUG is exactly 1.
        if (debugInt == 1) {
            debugMode = true;
        } else {
            debugMode = false;
        }
    }

    public void run() {
        long frameStart;

        // stop clears running, so the loop ends after the frame in progress, never part-way
        // through one.
        while (running) {
            if (debugMode) {
                // Counts frames; once 1000 ms have passed since the window began, publishes the
                // count as fps and starts a new window.
                if (GameMenuCanvas.currentTime() - fpsWindowStart >= 1000L) {
                    fpsWindowStart = GameMenuCanvas.currentTime();
                    fps = fpsCounter;
                    fpsCounter = 0L;
                } else {
                    fpsCounter++;
                }
            }

            frameStart = GameMenuCanvas.currentTime();
            // refresh returns only after paint has run, so update always runs within this thread's
            // frame timing.
            refresh();
            if (SceneManager.pendingMusic != null) {
                SceneManager.update();
            }
            frameCount++;
            frameDuration = GameMenuCanvas.currentTime() - frameStart;

            // Sleeps for the rest of the frame, e.g. interval 34 with a 20 ms frame sleeps 14 ms;
            // a frame of 34 ms or more only yields, so no extra wait is added.
            if (frameDuration < frameInterval) {
                try {
                    Thread.sleep(frameInterval - frameDuration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Thread.yield();
            }

            // Advances by the nominal interval, not by the measured frame time.
            elapsedTime += frameInterval;
        }

        if (exitRequested) {
            KApp.exit(0);
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * No-op while running. A new Thread is built on each start because a Java thread cannot be
     * started twice.
     */
    public void start() {
        if (!running) {
            running = true;
            exitRequested = false;
            gameThread = new Thread(this);
            fpsWindowStart = GameMenuCanvas.currentTime();
            gameThread.start();
        }
    }

    /**
     * Does not wait for the thread; run finishes its current frame and then leaves the loop.
     */
    public void stop() {
        if (running) {
            running = false;
            gameThread = null;
        }
    }

    public void dispose() {
        stop();
    }

    public static void setScreenMode(int mode) {
        screenMode = mode;
    }

    public int getScreenMode() {
        return screenMode;
    }

    /**
     * Latches one frame of input, and the pending masks restart empty. paint calls it before
     * update; a second call in the same frame would discard that frame's edges.
     */
    public void shiftKeyStates() {
        lastPressed = pendingPressed;
        prevKeyState = keyState;
        lastReleased = pendingReleased;
        lastRepeated = pendingRepeated;
        pendingPressed = 0;
        pendingReleased = 0;
        pendingRepeated = 0;
    }

    /**
     * Update game state. Implemented by subclass.
     */
    public abstract void update();

    /**
     * Order matters: bind the Graphics, clear to black, set the font, latch keys, then let the
     * subclass update and draw on the renderer.
     */
    public void paint(Graphics g) {
        renderer.setGraphics(g);
        renderer.fillBackground(Canvas.black);
        renderer.setFont(Utils.getDefaultFont());
        shiftKeyStates();
        update();

        // Debug overlay: fps, then total, free and used heap, each passed with 1024 to
        // Utils.formatRatio and suffixed "k"; rows are 14 px apart, values at x 37.
        if (debugMode) {
            renderer.resetClip();
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            long used = total - free;
            int x = 2;
            int y = 0;
            int lineH = 14;
            int valueX = 35;

            g.drawString("" + fps, x, y, Graphics.LEFT | Graphics.TOP);
            y += lineH;
            renderer.drawOutlinedString("Total:", x, y, Graphics.TOP | Graphics.LEFT, Canvas.white, 0);
            renderer.drawOutlinedString(Utils.formatRatio(total, 1024L) + "k", x + valueX, y, Graphics.TOP | Graphics.LEFT, Canvas.white, 0);
            y += lineH;
            renderer.drawOutlinedString("Free:", x, y, Graphics.TOP | Graphics.LEFT, Canvas.white, 0);
            renderer.drawOutlinedString(Utils.formatRatio(free, 1024L) + "k", x + valueX, y, Graphics.TOP | Graphics.LEFT, Canvas.white, 0);
            y += lineH;
            renderer.drawOutlinedString("Use:", x, y, Graphics.TOP | Graphics.LEFT, Canvas.white, 0);
            renderer.drawOutlinedString(Utils.formatRatio(used, 1024L) + "k", x + valueX, y, Graphics.TOP | Graphics.LEFT, Canvas.white, 0);
        }

        if (System.currentTimeMillis() - fpsWindowStart >= 1000L) {
            fpsWindowStart = System.currentTimeMillis();
            fps = fpsCounter;
            fpsCounter = 0L;
        } else {
            fpsCounter++;
        }
    }

    /**
     * repaint queues a paint and serviceRepaints blocks until it completes, which makes each loop
     * pass one full frame.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    public static Canvas getRenderer() {
        return renderer;
    }

    /**
     * Reports the configured width rather than the physical display size.
     */
    public int getWidth() {
        return screenWidth;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Returns 0 while GameMenuCanvas.checkKey0Match() holds, otherwise the configured height.
     */
    public int getHeight() {
        if (GameMenuCanvas.checkKey0Match()) {
            return 0;
        }
        return screenHeight;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Only the first matching index counts, so if two config entries share a code the lower index
     * wins. Unknown codes change no bit but still reach onKeyPressed.
     */
    public void keyPressed(int key) {
        int oldState = keyState;
        if (key == keyCodes[0]) {
            keyState |= 2;
        } else if (key == keyCodes[1]) {
            keyState |= 4;
        } else if (key == keyCodes[2]) {
            keyState |= 8;
        } else if (key == keyCodes[3]) {
            keyState |= 16;
        } else if (key == keyCodes[4]) {
            keyState |= 32;
        } else if (key == keyCodes[5]) {
            keyState |= 64;
        } else if (key == keyCodes[6]) {
            keyState |= 128;
        } else if (key == keyCodes[7]) {
            keyState |= 256;
        } else if (key == keyCodes[8]) {
            keyState |= 512;
        } else if (key == keyCodes[9]) {
            keyState |= 1024;
        } else if (key == keyCodes[10]) {
            keyState |= 2048;
        } else if (key == keyCodes[11]) {
            keyState |= 4096;
        } else if (key == keyCodes[12]) {
            keyState |= 8192;
        } else if (key == keyCodes[13]) {
            keyState |= 16384;
        } else if (key == keyCodes[14]) {
            keyState |= 32768;
        } else if (key == keyCodes[15]) {
            keyState |= 65536;
        } else if (key == keyCodes[16]) {
            keyState |= 131072;
        } else if (key == keyCodes[17]) {
            keyState |= 262144;
        } else if (key == keyCodes[18]) {
            keyState |= 524288;
        }

        // Adds only bits that went from clear to set: with nothing held, pressing KEY_5 adds 64;
        // pressing an already held key adds nothing.
        pendingPressed = pendingPressed | ((keyState ^ oldState) & ~oldState);
        onKeyPressed(key);
    }

    public void keyReleased(int key) {
        int oldState = keyState;

        if (key == keyCodes[0]) {
            keyState &= ~2;
        } else if (key == keyCodes[1]) {
            keyState &= ~4;
        } else if (key == keyCodes[2]) {
            keyState &= ~8;
        } else if (key == keyCodes[3]) {
            keyState &= ~16;
        } else if (key == keyCodes[4]) {
            keyState &= ~32;
        } else if (key == keyCodes[5]) {
            keyState &= ~64;
        } else if (key == keyCodes[6]) {
            keyState &= ~128;
        } else if (key == keyCodes[7]) {
            keyState &= ~256;
        } else if (key == keyCodes[8]) {
            keyState &= ~512;
        } else if (key == keyCodes[9]) {
            keyState &= ~1024;
        } else if (key == keyCodes[10]) {
            keyState &= ~2048;
        } else if (key == keyCodes[11]) {
            keyState &= ~4096;
        } else if (key == keyCodes[12]) {
            keyState &= ~8192;
        } else if (key == keyCodes[13]) {
            keyState &= ~16384;
        } else if (key == keyCodes[14]) {
            keyState &= ~32768;
        } else if (key == keyCodes[15]) {
            keyState &= ~0x10000;
        } else if (key == keyCodes[16]) {
            keyState &= ~0x20000;
        } else if (key == keyCodes[17]) {
            keyState &= ~0x40000;
        } else if (key == keyCodes[18]) {
            keyState &= ~0x80000;
        }

        // Adds only bits that went from set to clear, e.g. releasing KEY_5 while 64 was held adds
        // 64.
        pendingReleased = pendingReleased | ((keyState ^ oldState) & oldState);
        onKeyReleased(key);
    }

    /**
     * Ignored while GameMenuCanvas.checkKey0Match() holds; otherwise uses the same bit mapping but
     * records only a repeat, leaving keyState unchanged.
     */
    public void keyRepeated(int key) {
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        }

        if (key == keyCodes[0]) {
            pendingRepeated |= 2;
        } else if (key == keyCodes[1]) {
            pendingRepeated |= 4;
        } else if (key == keyCodes[2]) {
            pendingRepeated |= 8;
        } else if (key == keyCodes[3]) {
            pendingRepeated |= 16;
        } else if (key == keyCodes[4]) {
            pendingRepeated |= 32;
        } else if (key == keyCodes[5]) {
            pendingRepeated |= 64;
        } else if (key == keyCodes[6]) {
            pendingRepeated |= 128;
        } else if (key == keyCodes[7]) {
            pendingRepeated |= 256;
        } else if (key == keyCodes[8]) {
            pendingRepeated |= 512;
        } else if (key == keyCodes[9]) {
            pendingRepeated |= 1024;
        } else if (key == keyCodes[10]) {
            pendingRepeated |= 2048;
        } else if (key == keyCodes[11]) {
            pendingRepeated |= 4096;
        } else if (key == keyCodes[12]) {
            pendingRepeated |= 8192;
        } else if (key == keyCodes[13]) {
            pendingRepeated |= 16384;
        } else if (key == keyCodes[14]) {
            pendingRepeated |= 32768;
        } else if (key == keyCodes[15]) {
            pendingRepeated |= 65536;
        } else if (key == keyCodes[16]) {
            pendingRepeated |= 131072;
        } else if (key == keyCodes[17]) {
            pendingRepeated |= 262144;
        } else if (key == keyCodes[18]) {
            pendingRepeated |= 524288;
        }

        onKeyRepeated(key);
    }

    /**
     * Index follows the config order used in loadConfig; anything outside 0 to 18 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int keyCodeAt(int index) {
        return keyCodes[index];
    }

    // Template methods for key handling, implemented by subclasses
    public abstract void onKeyPressed(int key);
    public abstract void onKeyReleased(int key);
    public abstract void onKeyRepeated(int key);

    /**
     * True if any key in mask, which may combine several bits such as 8192 | 16384, went down
     * during the last frame.
     */
    public static boolean isLastPressed(int mask) {
        if ((mask & lastPressed) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any key in mask was held when the last frame was latched.
     */
    public static boolean isPrevHeld(int mask) {
        if ((mask & prevKeyState) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also catches a key pressed and released between two frames: prevKeyState is 0 then, but
     * lastPressed still has the bit.
     */
    public static boolean isAnyHeld(int mask) {
        if ((mask & (lastPressed | prevKeyState)) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasLastPressed() {
        if (lastPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasLastReleased() {
        if (lastReleased != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasAnyHeld() {
        if (lastPressed != 0 || prevKeyState != 0) {
            return true;
        }
        return false;
    }

    /**
     * Also zeroes the live state, so a key still held produces no release edge and must be pressed
     * again to register.
     */
    public void clearKeys() {
        lastPressed = 0;
        pendingPressed = 0;
        prevKeyState = 0;
        keyState = 0;
        lastReleased = 0;
        pendingReleased = 0;
        lastRepeated = 0;
        pendingRepeated = 0;
    }

}
