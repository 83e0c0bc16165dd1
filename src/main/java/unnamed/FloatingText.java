/*
 * Shows a boxed line of text for a set number of update calls. setTimer starts the countdown,
 * update counts it down once per call, and draw paints only while it is above zero. The box is a
 * solid fill, or the SkinBorder drawn in state 1 when one is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Floating text with timer and optional background image.
 */
public class FloatingText {

    private int x;
    private int y;
    private int width;
    private int height;
    private String text;
    private int backgroundColor;
    private int textColor;
    private int timer;
    private SkinBorder background;

    public void setBackground(SkinBorder background) {
        this.background = background;
    }

    public FloatingText(int px, int py, int w, int h) {
        backgroundColor = Canvas.blue;
        textColor = -198;
        timer = 0;
        x = px;
        y = py;
        width = w;
        height = h;
    }

    public void setText(String str) {
        text = str;
    }

    public void setTimer(int t) {
        timer = t;
    }

    /**
     * Once the timer reaches zero, every further call clears the background's buffers until
     * setTimer is called again.
     */
    public void update() {
        if (timer > 0) {
            timer--;
        } else if (background != null) {
            background.clearBuffers();
        }
    }

    public void draw(Canvas canvas) {
        if (timer <= 0) {
            return;
        }

        if (background == null) {
            canvas.setColor(backgroundColor);
            canvas.fillRect(x, y, width, height);
        } else {
            background.drawInState(canvas, x, y, width, height, 1);
        }

        canvas.resetClip();
        canvas.setColor(textColor);
        // Text is centred horizontally and vertically by font height, plus 1 px; e.g. height 20
        // with a 14 px font draws at y + 4.
        canvas.drawString(text, x + width / 2, y + (height - canvas.getFont().getHeight()) / 2 + 1, Graphics.TOP | Graphics.HCENTER);
    }

}
