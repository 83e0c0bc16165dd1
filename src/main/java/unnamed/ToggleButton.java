/*
 * Push button widget that reacts to keys and paints raised or sunken. Pressing the key at KEY_OK
 * or KEY_5 only sets the pressed state; releasing it returns to normal and fires event 2, 1 to the
 * parent. Down and up keys fire events 1, 2 and 1, 3 while not pressed. Painting shifts the
 * caption one pixel right and down while pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Button component with normal and pressed states.
 */
public class ToggleButton extends Widget {

    private int state; // 0 = normal, 1 = pressed

    /**
     * The activation keys are checked first and return early, so they never also fire the
     * direction events below.
     */
    public void onPressed(int key) {
        if (GameCanvas.keyCodeAt(16) == key ||
            GameCanvas.keyCodeAt(5) == key) {
            state = 1;
            return;
        }

        if (GameCanvas.keyCodeAt(13) == key ||
            GameCanvas.keyCodeAt(8) == key) {
            if (state == 0)
                parent.fireEvent(this, 1, 2, eventId);
        } else {
            if ((GameCanvas.keyCodeAt(12) == key ||
                GameCanvas.keyCodeAt(2) == key) && state == 0) {
                parent.fireEvent(this, 1, 3, eventId);
                return;
            }
        }
    }

    /**
     * Fires only if the button was pressed, so a release without a matching press does nothing.
     */
    public void onReleased(int key) {
        if ((GameCanvas.keyCodeAt(16) == key && state != 0) ||
            (GameCanvas.keyCodeAt(5) == key && state != 0)) {
            state = 0;
            parent.fireEvent(this, 2, 1, eventId);
        }
    }

    /**
     * Draws the caption 5 px below the top; the previous colour is restored so drawing that
     * follows is unaffected.
     */
    public void drawHighlight(Canvas canvas) {
        int textX = x + (width / 2);
        int textY = y + 5;

        if (state == 1) {
            textX++;
            textY++;
        }

        int savedColor = canvas.getColor();
        if (getTopWidget() == this) {
            canvas.setColor(-65536); // red
        } else {
            canvas.setColor(fontColor);
        }
        canvas.drawString(caption, textX, textY, Graphics.HCENTER | Graphics.TOP);
        canvas.setColor(savedColor);
    }

    public void paintImage(Canvas canvas) {
        if (state == 0) {
            super.paintImage(canvas);
            drawHighlight(canvas);
        } else if (state == 1) {
            image.drawInState(canvas, x, y, width, height, 1);
            drawHighlight(canvas);
        }
    }

    public void paintBackground(Canvas canvas) {
        canvas.setColor(backgroundColor);

        if (state == 0) {
            drawBevel(canvas, x, y, width, height, true);
        } else if (state == 1) {
            drawBevel(canvas, x, y, width, height, false);
        }

        // The focus outline, inset 3 px on each side, shows only on the top widget and is hidden
        // while pressed.
        if (getTopWidget() == this && state != 1) {
            int oldStrokeWidth = canvas.getStrokeStyle();
            int oldColor = canvas.getColor();
            canvas.setStrokeStyle(1);
            canvas.setColor(0);
            canvas.drawRect(x + 3, y + 3, width - 7, height - 7);
            canvas.setColor(oldColor);
            canvas.setStrokeStyle(oldStrokeWidth);
        }

        int textX = x + (width / 2);
        int textY = y + (height / 2) + 5;

        if (state == 1) {
            textX++;
            textY++;
        }

        int savedColor = canvas.getColor();
        canvas.setColor(fontColor);
        canvas.drawString(caption, textX, textY, Graphics.HCENTER | Graphics.TOP);
        canvas.setColor(savedColor);

        // Children paint in coordinates local to this button; the reverse translate must follow or
        // later drawing is shifted.
        canvas.translate(x, y);
        paintChildren(canvas);
        canvas.translate(-x, -y);
    }

}
