/*
 * Draws a black curtain transition over the cell area. setMode picks whether the curtain closes or
 * opens. update steps elapsed by speed on each tick and sets the pixel offset to elapsed/1000.
 * When the curtain passes its end point, update fires game event 1, marks the current world
 * finished and clears dialogBusy. draw paints edge bands and stripes from the offset, horizontally
 * when mode is 0, vertically when it is 1, and both ways when it is 2.
 */
package unnamed;

public class CurtainEffect extends ScrollBase {
    /**
     * When mode2 is 0, elapsed counts up from zero and the curtain closes. When it is 1, elapsed
     * counts down and the curtain opens. Any other value makes update do nothing.
     */
    int mode2;

    public void setMode(int n) {
        this.mode2 = n;
        if (this.mode2 == 0) {
            this.elapsed = 0;
        } else if (this.mode2 == 1) {
            Engine.setBackgroundOn(false);
            if (this.mode == 0) {
                // elapsed is kept in thousandths of a pixel, so half the width times 1000 starts
                // the curtain fully shut. For example, a cellWidth of 240 gives 120000, which is
                // an offset of 120.
                this.elapsed = this.cellWidth * 1000 / 2;
            } else if (this.mode == 1) {
                this.elapsed = this.cellHeight * 1000 / 2;
            } else if (this.mode == 2) {
                this.elapsed = this.cellHeight * 1000 / 2;
            }
        }
    }

    public void update() {
        if (this.mode2 == 0) {
            this.elapsed += this.speed;
            this.offset = this.elapsed / 1000;
            if (this.mode == 0) {
                // The +2 margin lets the halves overlap before closing ends. With a cellWidth of
                // 240, this fires once offset reaches 121.
                if (this.offset > this.cellWidth / 2 + 2) {
                    this.game.onEvent(1);
                    Engine.currentWorld.setFinished(true);
                    Engine.setBackgroundOn(true);
                    Engine.dialogBusy = false;
                }
            } else if (this.mode == 1) {
                if (this.offset > this.cellHeight / 2 + 2) {
                    this.game.onEvent(1);
                    Engine.currentWorld.setFinished(true);
                    Engine.setBackgroundOn(true);
                    Engine.dialogBusy = false;
                }
            } else if (this.mode == 2 && this.offset > this.cellHeight / 2 + 2) {
                this.game.onEvent(1);
                Engine.currentWorld.setFinished(true);
                Engine.setBackgroundOn(true);
                Engine.dialogBusy = false;
            }
        } else if (this.mode2 == 1) {
            this.elapsed -= this.speed;
            this.offset = this.elapsed / 1000;
            // Java integer division truncates toward zero, so an elapsed of -2999 still gives an
            // offset of -2. Opening therefore ends only once elapsed reaches -3000.
            if (this.offset < -2) {
                this.game.onEvent(1);
                Engine.currentWorld.setFinished(true);
                Engine.dialogBusy = false;
            }
        }
    }

    public void draw(Canvas canvas) {
        int n;
        canvas.resetClip();
        canvas.setColor(Canvas.black);
        if (this.mode == 0) {
            // Each side gets a solid band n wide, then a 7-pixel stripe and a 3-pixel stripe,
            // mirrored from the far edge. For example, n=10 fills x 0–9, 15–21 and 25–27.
            n = this.offset;
            canvas.fillRect(0, 0, n, this.cellHeight);
            canvas.fillRect(n + 5, 0, 7, this.cellHeight);
            canvas.fillRect(n + 15, 0, 3, this.cellHeight);
            canvas.fillRect(this.cellWidth - n - 12, 0, 7, this.cellHeight);
            canvas.fillRect(this.cellWidth - n - 18, 0, 3, this.cellHeight);
            canvas.fillRect(this.cellWidth - n, 0, n, this.cellHeight);
        } else if (this.mode == 1) {
            n = this.offset;
            canvas.fillRect(0, 0, this.cellWidth, n);
            canvas.fillRect(0, n + 5, this.cellWidth, 7);
            canvas.fillRect(0, n + 15, this.cellWidth, 3);
            canvas.fillRect(0, this.cellHeight - n - 12, this.cellWidth, 7);
            canvas.fillRect(0, this.cellHeight - n - 18, this.cellWidth, 3);
            canvas.fillRect(0, this.cellHeight - n, this.cellWidth, n);
        } else if (this.mode == 2) {
            // Dividing by 800 makes the side bands move faster than the top and bottom ones. For
            // example, an elapsed of 40000 gives n=50 and n2=40.
            n = this.elapsed / 800;
            int n2 = this.elapsed / 1000;
            canvas.fillRect(0, 0, n, this.cellHeight);
            canvas.fillRect(n + 5, 0, 7, this.cellHeight);
            canvas.fillRect(n + 15, 0, 3, this.cellHeight);
            canvas.fillRect(this.cellWidth - n - 12, 0, 7, this.cellHeight);
            canvas.fillRect(this.cellWidth - n - 18, 0, 3, this.cellHeight);
            canvas.fillRect(this.cellWidth - n, 0, n, this.cellHeight);
            canvas.fillRect(0, 0, this.cellWidth, n2);
            canvas.fillRect(0, n2 + 5, this.cellWidth, 7);
            canvas.fillRect(0, n2 + 15, this.cellWidth, 3);
            canvas.fillRect(0, this.cellHeight - n2 - 12, this.cellWidth, 7);
            canvas.fillRect(0, this.cellHeight - n2 - 18, this.cellWidth, 3);
            canvas.fillRect(0, this.cellHeight - n2, this.cellWidth, n2);
        }
    }
}
