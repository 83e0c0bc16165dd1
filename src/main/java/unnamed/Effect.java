/*
 * Plays one screen effect: either a still image shown for a set duration (kind 1) or an animation
 * run by AnimationPlayer (kind 2). The owner calls update each frame to advance the timer or the
 * animation, and paint to draw the effect, optionally over a full-screen tint. isDone tells the
 * owner when the effect can be dropped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class Effect {
    final int fixedA;
    final int fixedB;
    int x;
    int y;
    int kind;
    boolean finished;
    GameImage image;
    long startTime;
    int duration;
    AnimationPlayer movie;
    boolean visible;
    int tintR;
    int tintG;
    int tintB;
    private final FrameSequence owner;

    public Effect(FrameSequence owner, String imagePath, byte[] imageData, int duration,
            int x, int y) {
        this.owner = owner;
        fixedA = 1;
        fixedB = 2;
        // If loading throws, kind stays 0, so the effect draws nothing but any tint and isDone
        // reports it finished at once.
        try {
            image = GameImage.fromPathOrBytes(imagePath, imageData);
            Object unusedObject = null;
            long unusedTime = 0L;
            Object unusedCopy = null;
            startTime = GameMenuCanvas.currentTime();
            this.duration = duration;
            kind = 1;
            this.x = x;
            this.y = y;
            kind = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Effect(FrameSequence owner, String spritePath, String pngPath, byte[] spriteData,
            byte[] pngData, int x, int y, int repeat) {
        this.owner = owner;
        fixedA = 1;
        fixedB = 2;
        movie = new AnimationPlayer();
        movie.startRange(
            spritePath,
            pngPath,
            spriteData,
            pngData,
            x,
            y
        );
        movie.setRepeat(repeat);
        // A movie effect is done when its player stops running, so the repeat value decides how
        // long it lasts.
        kind = 2;
    }

    void update() {
        if (kind == 1) {
            if (!finished) {
                Object unusedObject = null;
                long unusedTime = 0L;
                Object unusedCopy = null;
                long now = GameMenuCanvas.currentTime();
                // The comparison is strictly greater, so with duration 500 the effect ends on the
                // first update after an elapsed time of 501 or more.
                if (now - startTime > duration) {
                    finished = true;
                }
            }
        } else if (kind == 2) {
            movie.update();
        }
    }

    void paint(Canvas canvas) {
        if (visible) {
            // setColorRgb marks the color opaque, so the tint always fills the whole screen.
            canvas.setColorRgb(tintR, tintG, tintB);
            canvas.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        if (kind == 1) {
            canvas.resetClip();
            canvas.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (kind == 2) {
            movie.draw(canvas);
        }
    }

    /**
     * Only update sets finished for kind 1, so without update calls a timed effect never reports
     * done.
     */
    boolean isDone() {
        if (kind == 1)
            return finished;
        else if (kind == 2)
            return !movie.running;
        else
            return true;
    }
}
