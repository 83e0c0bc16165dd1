/*
 * Draws one visual element in one of five modes: 0 a filled rectangle with an optional border, 1
 * an image, 2 an image tiled horizontally within a clip, 3 a frame of a Sprite2, and 4 a
 * SkinBorder. paint draws the normal look, and paintState draws an alternate one that only modes
 * 0, 1 and 3 support. paintState uses unfocusedColor, tileRef and screenFrame in place of
 * fillColor, tileImage and tileBase. Offsets such as regionX and drawX are subtracted from the
 * draw position.
 */
package unnamed;

public class Sprite3 {
    protected Sprite2 screen;
    int tileBase;
    int screenFrame;
    GameImage tileImage;
    GameImage tileRef;
    int drawX;
    int drawY;
    int mode;
    int regionX;
    int regionY;
    int regionW;
    int regionH;
    int fillColor;
    int unfocusedColor;
    boolean hasBorder;
    int borderColor;
    boolean colorSet;
    GameImage tileStrip;
    SkinBorder skin;
    int skinX;
    int skinY;
    int skinW;
    int skinH;
    int tileStep;
    int clipWidth;

    public void setSkin(SkinBorder skin, int x, int y, int w, int h) {
        this.skin = skin;
        this.skinX = x;
        this.skinY = y;
        this.skinW = w;
        this.skinH = h;
        mode = 4;
    }

    public void setRegion(int fillColor, int regionX, int regionY, int regionW, int regionH) {
        this.fillColor = fillColor;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionW = regionW;
        this.regionH = regionH;
        mode = 0;
        // Any alternate color set earlier is cleared, so setUnfocusedColor must be called after
        // setRegion.
        colorSet = false;
    }

    public void setUnfocusedColor(int color) {
        this.unfocusedColor = color;
        colorSet = true;
    }

    public void paintState(Canvas canvas, int x, int y) {
        switch (mode) {
        case 0:
            // Without an alternate color, mode 0 draws nothing in this state.
            if (colorSet) {
                canvas.setColor(unfocusedColor);
                canvas.fillRect(x - regionX, y - regionY, regionW, regionH);
                if (hasBorder) {
                    canvas.setColor(borderColor);
                    canvas.drawRect(x - regionX, y - regionY, regionW, regionH);
                }
            } 
            break;
        case 1:
            if (tileRef != null) {
                canvas.drawImage(tileRef, x - drawX, y - drawY, 0);
            }
            break;
        case 3:
            if (screen.getFrame() != screenFrame) {
                screen.setFrame(screenFrame);
            }
            screen.update();
            screen.draw(canvas, x, y);
            break;
        }
    }

    public void paint(Canvas canvas, int x, int y) {
        switch (mode) {
        case 0:
            canvas.setColor(fillColor);
            canvas.fillRect(x - regionX, y - regionY, regionW, regionH);
            if (hasBorder) {
                canvas.setColor(borderColor);
                canvas.drawRect(x - regionX, y - regionY, regionW, regionH);
            }
            break;
        case 1:
            if (tileImage != null) {
                canvas.drawImage(tileImage, x - drawX, y - drawY, 0);
            }
            break;
        case 2:
            canvas.setClip(x - drawX, y - drawY, clipWidth,
                    tileStrip.getHeight());
            int i = 0;
            // Copies are drawn tileStep apart until they pass clipWidth, up to 10 copies; tileStep
            // 16 with clipWidth 40 draws at 0, 16 and 32, and the clip cuts the last one.
            while ((i < 10) && (tileStep * i < clipWidth)) {
                canvas.drawImage(tileStrip, x - drawX + tileStep * i, y - drawY,
                        0);
                i++;
            }
            // This resets to the full canvas, not to the clip that was in force before.
            canvas.resetClip();
            break;
        case 3:
            if (screen.getFrame() != tileBase) {
                screen.setFrame(tileBase);
            }
            screen.update();
            screen.draw(canvas, x, y);
            break;
        case 4:
            skin.draw(canvas, x - skinX, y - skinY, skinW, skinH);
            break;
        }
    }

    /**
     * After release, modes 2, 3 and 4 would dereference cleared fields, so the element must not be
     * painted in those modes.
     */
    public void release() {
        screen = null;
        tileImage = null;
        tileRef = null;
        tileStrip = null;
        if (skin != null) {
            skin.clearBuffers();
            skin = null;
        }
    }

}
