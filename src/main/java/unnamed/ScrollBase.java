/*
 * A timed scroll scene: each update adds speed to elapsed and derives a pixel offset, and draw
 * shrinks black cells by that offset. Once the offset passes the cell size, the scene signals
 * event 1 and marks the current world finished.
 */
package unnamed;

public class ScrollBase extends Scene {
    protected int rowCount;
    protected int cellWidth;
    protected int cellHeight;
    protected int speed;
    protected int elapsed;
    protected int offset;
    protected int mode;

    public ScrollBase() {
    }

    public void setRowCount(int i) {
        this.rowCount = i;
    }

    public void configure(int w, int h, int mode) {
        this.cellWidth = w;
        this.cellHeight = h;
        this.mode = mode;
    }

    public void setSpeed(int speed) {
        // 7000 is always added, so setSpeed(3000) gives 10000, which is 10 pixels of offset per
        // update.
        this.speed = speed + 7000;
    }

    public void update() {
        this.elapsed += this.speed;
        // elapsed is kept in thousandths of a pixel; dividing by 1000 keeps the fractional
        // progress of slow speeds.
        this.offset = this.elapsed / 1000;
        // Mode 0 ends when the offset exceeds the cell width; any other mode ends when it exceeds
        // the cell height.
        if (this.mode == 0) {
            if (this.offset > this.cellWidth + 1) {
                this.game.onEvent(1);
                Engine.currentWorld.setFinished(true);
                Engine.dialogBusy = false;
            }
        } else if (this.offset > this.cellHeight + 1) {
            this.game.onEvent(1);
            Engine.currentWorld.setFinished(true);
            Engine.dialogBusy = false;
        }

    }

    public void draw(Canvas g) {
        g.resetClip();
        g.setColor(Canvas.black);

        // Cell i starts at x = i * cellWidth; once offset reaches cellWidth the width is zero or
        // less.
        for(int i = 0; i < this.rowCount; ++i) {
            g.fillRect(i * this.cellWidth, 0, this.cellWidth - this.offset, this.cellHeight);
        }

    }
}
