/*
 * Draws one screen element in one of two modes. Once setImage has been called, it draws a region
 * of an image plus an optional numeric overlay and text; before that, it draws only a colored hint
 * string and the overlay. All positions are offsets added to the dx and dy passed at draw time.
 * drawIfEnabled skips drawing while the widget is disabled.
 */
package unnamed;

public class SpriteWidget {
    /**
     * Set by setImage and never cleared here; it selects the image branch in drawContents.
     */
    private boolean loaded;
    private GameImage image;
    /**
     * Offset of the wanted region inside the image; the image is drawn shifted back by this amount
     * so the region lands at x, y.
     */
    private int imageX;
    private int imageY;
    /**
     * A width or height of zero or less means the whole image is drawn without a clip.
     */
    private int imageWidth;
    private int imageHeight;
    private int x;
    private int y;
    private int labelX;
    private int labelY;
    private String text = "";
    private String overlay = null;
    private String hint = "";
    private int hintAnchor = 0;
    /**
     * Zero draws text on one line; any other value wraps it to this width.
     */
    private int wrapWidth;
    private int color;
    public boolean enabled = true;

    public SpriteWidget() {
    }

    /**
     * Also moves the label to the same point, so call setLabelPosition after this to place the
     * label separately.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.labelX = x;
        this.labelY = y;
    }

    public void setLabelPosition(int labelX, int labelY) {
        this.labelX = labelX;
        this.labelY = labelY;
    }

    public void setImage(GameImage img, int imageX, int imageY, int imageWidth, int imageHeight) {
        this.loaded = true;
        this.image = null;
        this.image = img;
        this.imageX = imageX;
        this.imageY = imageY;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void setHint(String msg) {
        this.hint = msg;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWrapWidth(int wrapWidth) {
        this.wrapWidth = wrapWidth;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOverlay(String overlay) {
        this.overlay = overlay;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void drawIfEnabled(Canvas g, int dx, int dy) {
        if (this.enabled) {
            this.drawContents(g, dx, dy);
        }

    }

    public void drawContents(Canvas g, int dx, int dy) {
        if (this.loaded) {
            // Example: with x=10, imageX=32 and dx=0, the image is drawn at -22 so its column 32
            // falls at screen x 10, and the clip from 10 to 10+imageWidth hides the rest.
            if (this.imageWidth <= 0 || this.imageHeight <= 0) {
                g.drawImage(this.image, this.x - this.imageX + dx, this.y - this.imageY + dy, 0);
                g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            } else {
                g.setClip(this.x + dx, this.y + dy, this.imageWidth, this.imageHeight);
                g.drawImage(this.image, this.x - this.imageX + dx, this.y - this.imageY + dy, 0);
                // Resets the clip to the full screen so later drawing on g is not cut to this
                // region.
                g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            }

            if (this.overlay != null) {
                DrawHelper.drawNumberString(Engine.numImage, g, this.overlay, this.labelX + dx, this.labelY + dy, 5, 9);
            }

            if (this.text != null) {
                if (this.wrapWidth == 0) {
                    g.drawString(this.text, this.labelX + dx, this.labelY + dy, 0);
                } else {
                    DrawHelper.drawWrappedText(g, this.text, this.labelX + dx, this.labelY + dy, this.wrapWidth, 0);
                }
            }
        } else {
            g.setColor(this.color);
            if (this.hint != null) {
                // An unwrapped hint is drawn outlined at the label position, while a wrapped hint
                // uses the widget position and hintAnchor.
                if (this.wrapWidth == 0) {
                    g.drawOutlinedString(this.hint, this.labelX + dx, this.labelY + dy, 0, DrawHelper.textColor, DrawHelper.shadowColor);
                } else {
                    DrawHelper.drawWrappedText(g, this.hint, this.x + dx, this.y + dy, this.wrapWidth, this.hintAnchor);
                }
            }

            if (this.overlay != null) {
                DrawHelper.drawNumberString(Engine.numImage, g, this.overlay, this.labelX + dx, this.labelY + dy, 7, 9);
            }
        }

    }
}
