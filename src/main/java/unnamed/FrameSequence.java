/*
 * Plays an ordered list of Effect entries one after another for a screen. Each advance call
 * updates the current entry; once it reports done, the next entry gets its start time stamped, and
 * after the last one the listener receives event 2 with the screen id. setNextBackground makes
 * entries visible and tints them in the order they were added. clear releases the entries' images
 * and drops the list, so the sequence cannot be used afterwards.
 */
package unnamed;

import java.util.Vector;

public class FrameSequence {
    private int screenId;
    private EventCallback listener;
    /**
     * Counts how many entries setNextBackground has tinted so far; it is also the index of the
     * next entry to tint.
     */
    int filledCount = 0;
    /**
     * Starts at 0; advance moves it forward only, and the first entry's start time is stamped only
     * by an explicit startEntry(0).
     */
    private int currentIndex;
    private Vector entries = new Vector();

    public void setListener(EventCallback callback) {
        listener = callback;
    }

    public void setScreenId(int id) {
        screenId = id;
    }

    public void addEntry(String imagePath, byte[] imageData, int duration, int x, int y) {
        Effect e = new Effect(this, imagePath, imageData, duration, x, y);
        entries.addElement(e);
    }

    public void addDualEntry(String spritePath, String pngPath, byte[] spriteData, byte[] pngData, int x, int y, int repeat) {
        Effect e = new Effect(this, spritePath, pngPath, spriteData, pngData, x, y, repeat);
        entries.addElement(e);
    }

    /**
     * Extra calls are ignored: with 3 entries, the fourth call changes nothing.
     */
    public void setNextBackground(int red, int green, int blue) {
        if (filledCount < entries.size()) {
            Effect e = (Effect) entries.elementAt(filledCount);
            e.visible = true;
            e.tintR = red;
            e.tintG = green;
            e.tintB = blue;
            filledCount++;
        }
    }

    /**
     * After the last entry reports done, every later call that finds it still done notifies the
     * listener again.
     */
    public void advance() {
        Effect e = (Effect) entries.elementAt(currentIndex);
        e.update();
        if (e.isDone()) {
            if (currentIndex < entries.size() - 1) {
                currentIndex++;
                startEntry(currentIndex);
            } else {
                notifyFinished();
            }
        }
    }

    public void startEntry(int index) {
        Effect e = (Effect) entries.elementAt(index);
        Object unusedImage = null;
        long unusedTime = 0L;
        Object unusedMovie = null;
        // Only the start time is recorded; the Effect reads it from there.
        e.startTime = GameMenuCanvas.currentTime();
    }

    private void notifyFinished() {
        // The listener must be set before the final entry finishes, or this call throws.
        listener.handle(screenId, 2, 0, 0, null, null);
    }

    public void drawCurrent(Canvas c) {
        Effect e = (Effect) entries.elementAt(currentIndex);
        e.paint(c);
    }

    public void clear() {
        int size = entries.size();

        for (int i = 0; i < size; ++i) {
            Effect t = (Effect) entries.elementAt(i);
            t.image = null;
            t.movie = null;
            t = null;
        }

        entries.removeAllElements();
        // After this, any method that touches entries throws.
        entries = null;
    }
}
