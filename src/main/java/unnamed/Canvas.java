/*
 * Wraps a MIDP Graphics object, which must be supplied through setGraphics before any drawing, and
 * forwards most calls straight to it. It keeps the alpha byte of the last color set, so fillRect
 * can skip fills whose alpha is zero. saveState and restoreState snapshot the clip, color, stroke
 * and translation around a drawing pass and then bring them back. Helpers such as fillBackground
 * and drawOutlinedString change the color for a few calls and then put the previous color back.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Canvas {
    public static int defaultAlpha = 64;
    private Graphics graphics;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Alpha byte of the current color, as set by setColor or setColorRgb; a value of 0 makes
     * fillRect draw nothing.
     */
    private int alpha;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    private int savedColor;
    private int savedStroke;
    private int savedTranslateX;
    private int savedTranslateY;
    /**
     * True between saveState and the next restoreState, so calling restoreState without a prior
     * save does nothing.
     */
    private boolean stateSaved;
    /*
     * Some common colors declaration
     * Note these are intended for uses with setColor()
     */
    public static final int white = rgb(255, 255, 255);
    public static final int silver = rgb(192, 192, 192);
    public static final int gray = rgb(128, 128, 128);
    public static final int darkGray = rgb(64, 64, 64);
    public static final int black = rgb(0, 0, 0);
    public static final int red = rgb(255, 0, 0);
    public static final int pink = rgb(255, 175, 175);
    public static final int orange = rgb(255, 200, 0);
    public static final int yellow = rgb(255, 255, 0);
    public static final int green = rgb(0, 255, 0);
    public static final int magenta = rgb(255, 0, 255);
    public static final int cyan = rgb(0, 255, 255);
    public static final int blue = rgb(0, 0, 255);
    private boolean emuArcBug = false;

    public Canvas(int width, int height) {
        String[] files = new String[1];
        files[0] = "/config.ini";
        byte[][] config = new byte[1][0];
        // If loadAll returns null, the config stays a single empty byte array, so IniConfig still
        // receives non-null data.
        byte[][] archived = ResourceArchive.loadAll(files);
        if (archived != null)
            config = archived;
        IniConfig ini = new IniConfig(files[0], config[0]);
        // The flag is set only when the key's value is exactly 1.
        if (ini.getInt("EMU_ARC_BUG", 0) == 1) {
            emuArcBug = true;
        }
        canvasWidth = width;
        canvasHeight = height;
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Call this after setGraphics; a second call before restoreState overwrites the earlier
     * snapshot.
     */
    public void saveState() {
        stateSaved = true;

        // grab the state of the GC
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        savedColor = graphics.getColor();
        savedStroke = graphics.getStrokeStyle();
        savedTranslateX = graphics.getTranslateX();
        savedTranslateY = graphics.getTranslateY();
    }

    public void restoreState() {
        if (stateSaved) {
            stateSaved = false;
            // restore the state of the GC
            int dx = graphics.getTranslateX() - savedTranslateX;
            int dy = graphics.getTranslateY() - savedTranslateY;
            graphics.translate(-dx, -dy);
            // The clip is restored after the translation because clip coordinates are relative to
            // the current translation, which now matches the one the clip was saved under.
            graphics.setClip(savedClipX, savedClipY, savedClipWidth,
                    savedClipHeight);
            graphics.setColor(savedColor);
            graphics.setStrokeStyle(savedStroke);
            // there is no font here
        }
    }

    public void resetClip() {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void fillBackground(int color) {
        int oldColor = getColor();
        setColor(color);
        // The clip is widened to the full canvas and left that way; only the color is restored.
        resetClip();
        fillRect(0, 0, canvasWidth, canvasHeight);
        setColor(oldColor);
    }

    public void drawOutlinedString(String str, int x, int y, int anchor,
            int fillColor, int outlineColor) {
        int oldColor = getColor();
        // Drawing the text four times, shifted one pixel up, down, left and right, forms the
        // outline, and the final fill pass covers the middle.
        setColor(outlineColor);
        drawString(str, x, y - 1, anchor);
        drawString(str, x, y + 1, anchor);
        drawString(str, x - 1, y, anchor);
        drawString(str, x + 1, y, anchor);
        setColor(fillColor);
        drawString(str, x, y, anchor);
        setColor(oldColor);
    }

    public void drawRegion(GameImage image, int srcX, int srcY, int width,
            int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x,
                y, anchor);
    }

    public void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public void drawChar(char ch, int x, int y, int anchor) {
        graphics.drawChar(ch, x, y, anchor);
    }

    public void drawImage(GameImage image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static int rgb(int red, int green, int blue) {
        // The alpha byte is always 0xFF and each component is masked to 8 bits, so rgb(255, 200,
        // 0) is 0xFFFFC800 and a component of 256 becomes 0.
        return (255 << 24 & 0xFF000000) | (red & 255) << 16 | (green & 255) << 8
                | (blue & 255) << 0;
    }

    public void drawString(String str, int x, int y, int anchor) {
        graphics.drawString(str, x, y, anchor);
    }

    public void drawSubstring(String str, int offset, int len, int x, int y,
            int anchor) {
        graphics.drawSubstring(str, offset, len, x, y, anchor);
    }

    public void fillRect(int x, int y, int width, int height) {
        // A color whose top byte is 0, such as a plain 0xRRGGBB value passed to setColor, turns
        // every fill into a no-op.
        if (alpha == 0) {
            return;
        }

        // Colors from rgb() have top byte 0xFF, which the signed shift in setColor turns into -1,
        // so they reach this direct fill, as setColorRgb's 255 does.
        if (alpha <= 0 || alpha >= 255) {
            graphics.fillRect(x, y, width, height);
        } else {
            int[] xl = new int[4];
            int[] yl = new int[4];
            xl[0] = x; // x1
            yl[0] = y; // y1
            xl[1] = x + width; // x2
            yl[1] = y; // y2
            xl[2] = x + width; // x3
            yl[2] = y + height; // y3
            xl[3] = x; // x4
            yl[3] = y + height; // y4
                         
        }
    }

    public int clipHeight() {
        return graphics.getClipHeight();
    }

    public int clipWidth() {
        return graphics.getClipWidth();
    }

    public int clipX() {
        return graphics.getClipX();
    }

    public int clipY() {
        return graphics.getClipY();
    }

    public int getColor() {
        return graphics.getColor();
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public int getStrokeStyle() {
        return graphics.getStrokeStyle();
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);

        // Remember the alpha byte of the color
        alpha = (rgb & 0XFF000000) >> 24;
    }

    public void setColorRgb(int red, int green, int blue) {
        // Separate components carry no alpha byte, so the color is treated as opaque and fillRect
        // always draws it.
        alpha = 255; // Opaque
        graphics.setColor(red, green, blue);
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    public void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

}
