/*
 * A scroll scene that draws interleaved black bands, with the background turned off.
 */
package unnamed;

public class ReversedScroll extends ScrollBase {
    public ReversedScroll() {
        Engine.setBackgroundOn(false);
    }

    public void draw(Canvas g) {
        g.resetClip();
        g.setColor(Canvas.black);

        int i;
        // Even bands sit at y = 0, 2h, 4h… and shrink from the right as offset grows.
        for(i = 0; i < this.rowCount; ++i) {
            g.fillRect(0, i * 2 * this.cellHeight, this.cellWidth - this.offset, this.cellHeight);
        }

        // Odd bands sit at y = -h, h, 3h… (the first one is partly above the top), start at x =
        // offset and are offset pixels narrower.
        for(i = 0; i < this.rowCount; ++i) {
            g.fillRect(0 + this.offset, i * 2 * this.cellHeight - this.cellHeight, this.cellWidth - this.offset, this.cellHeight);
        }

    }
}
