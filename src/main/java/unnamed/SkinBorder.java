/*
 * Draws a rectangular frame in one of three modes chosen by mode: a nine-slice skin cut from one
 * image, nested outline rectangles, or a two-rectangle outline. loadSkin reads the image name and
 * the source rectangle of each corner and edge strip from a config; drawSkin calls layout to place
 * the corners and count how many whole edge tiles fit, renders each tiled edge into an off-screen
 * buffer, blits the buffers, then paints the four corners over their ends. Buffers are reused
 * across calls while width and height stay the same, and isGround can fill the interior with one
 * of three stored colors.
 */
package unnamed;

public class SkinBorder
{
	/**
	 * 0 selects drawSkin, 1 drawLines, 2 drawCorners; any other value makes draw paint nothing.
	 */
	public int mode= 0;
    public GameImage image;
    
    /**
     * Pre-rendered edge strips; each is built on first use after a size change and reused until
     * the size differs from lastWidth or lastHeight, or until clearBuffers or release drops it.
     */
    private GameImage leftBuffer;
    private GameImage rightBuffer;
    private GameImage topBuffer;
    private GameImage downBuffer;
    
    /**
     * Screen positions set by layout for the last box drawn; drawSkin reads them after calling
     * layout.
     */
    private int originX;
    private int originY;
    
    /**
     * Source rectangle of the top-left corner inside image; each corner and border group below
     * follows the same x, y, width, height pattern.
     */
    public int leftTopX;
    public int leftTopY;
    public int leftTopWidth;
    public int leftTopHeight;
    
    private int leftDownCornerX;
    private int leftDownCornerY;
    
    public int leftDownX;
    public int leftDownY;
    public int leftDownWidth;
    public int leftDownHeight;
    
    private int rightTopCornerX;
    private int rightTopCornerY;
    
    public int rightTopX;
    public int rightTopY;
    public int rightTopWidth;
    public int rightTopHeight;
    
    private int rightDownCornerX;
    private int rightDownCornerY;
    
    public int rightDownX;
    public int rightDownY;
    public int rightDownWidth;
    public int rightDownHeight;
    
    public int leftBorderX;
    public int leftBorderY;
    public int leftBorderWidth;
    public int leftBorderHeight;
    
    /**
     * Whole tiles of the left strip that fit between the two left corners, computed by layout; the
     * other repeat counts work the same way for their edges.
     */
    private int leftRepeatCount;
    
    public int topBorderX;
    public int topBorderY;
    public int topBorderWidth;
    public int topBorderHeight;
    
    private int topRepeatCount;
    
    public int downBorderX;
    public int downBorderY;
    public int downBorderWidth;
    public int downBorderHeight;
    
    private int downRepeatCount;
    
    public int rightBorderX;
    public int rightBorderY;
    public int rightBorderWidth;
    public int rightBorderHeight;
    
    private int rightRepeatCount;
    
    /**
     * Interior fill selector: in drawSkin 1, 2 and 3 pick the first, second and third RGB triple
     * and 0 leaves the interior unfilled; drawLines and drawCorners fill with strokeColor for any
     * non-zero value.
     */
    public int isGround;
    public int colorR;
    public int colorG;
    public int colorB;
    public int colorR2;
    public int colorG2;
    public int colorB2;
    public int colorR3;
    public int colorG3;
    public int colorB3;
    
    /**
     * Size the cached buffers were built for; it starts at 0, so the first draw of any non-empty
     * box records its size.
     */
    private int lastWidth;
    private int lastHeight;
    
    /**
     * Settings for modes 1 and 2: drawLines reads one borderColors entry per pixel of
     * borderThickness, and drawCorners reads entries 0 and 1.
     */
    private int borderThickness;
    private int[] borderColors=new int[0];
    private int strokeColor;
    
    public SkinBorder()
    {
	}
    
    /**
     * Copies the image reference and every skin metric and color, but not the buffers, the mode 1
     * and 2 settings or the cached size, so the copy renders its own strips on first draw and
     * starts in mode 0.
     */
    public SkinBorder(final SkinBorder skin)
    {
        this.mode = 0;
        this.image = skin.image;
        this.leftTopX = skin.leftTopX;
        this.leftTopY = skin.leftTopY;
        this.leftTopWidth = skin.leftTopWidth;
        this.leftTopHeight = skin.leftTopHeight;
        this.leftDownX = skin.leftDownX;
        this.leftDownY = skin.leftDownY;
        this.leftDownWidth = skin.leftDownWidth;
        this.leftDownHeight = skin.leftDownHeight;
        this.rightTopX = skin.rightTopX;
        this.rightTopY = skin.rightTopY;
        this.rightTopWidth = skin.rightTopWidth;
        this.rightTopHeight = skin.rightTopHeight;
        this.rightDownX = skin.rightDownX;
        this.rightDownY = skin.rightDownY;
        this.rightDownWidth = skin.rightDownWidth;
        this.rightDownHeight = skin.rightDownHeight;
        this.leftBorderX = skin.leftBorderX;
        this.leftBorderY = skin.leftBorderY;
        this.leftBorderWidth = skin.leftBorderWidth;
        this.leftBorderHeight = skin.leftBorderHeight;
        this.topBorderX = skin.topBorderX;
        this.topBorderY = skin.topBorderY;
        this.topBorderWidth = skin.topBorderWidth;
        this.topBorderHeight = skin.topBorderHeight;
        this.downBorderX = skin.downBorderX;
        this.downBorderY = skin.downBorderY;
        this.downBorderWidth = skin.downBorderWidth;
        this.downBorderHeight = skin.downBorderHeight;
        this.rightBorderX = skin.rightBorderX;
        this.rightBorderY = skin.rightBorderY;
        this.rightBorderWidth = skin.rightBorderWidth;
        this.rightBorderHeight = skin.rightBorderHeight;
        this.isGround = skin.isGround;
        this.colorR = skin.colorR;
        this.colorG = skin.colorG;
        this.colorB = skin.colorB;
        this.colorR2 = skin.colorR2;
        this.colorG2 = skin.colorG2;
        this.colorB2 = skin.colorB2;
        this.colorR3 = skin.colorR3;
        this.colorG3 = skin.colorG3;
        this.colorB3 = skin.colorB3;
    }
    
    /**
     * Buffers are not dropped here, so a skin reloaded and drawn at the same box size keeps
     * showing the old strips until clearBuffers is called.
     */
    public void loadSkin(final String kwSkin)
    {
        mode = 0;
        final String[] fileNames = { kwSkin };
        byte[][] datas = new byte[1][0];
        // If the archive returns null, datas keeps its single zero-length entry, so IniConfig is
        // still handed a byte array.
        final byte[][] polled = ResourceArchive.loadAll(fileNames);
        if (polled != null) {
            datas = polled;
        }
        final IniConfig text = new IniConfig(fileNames[0], datas[0]);
        final String imageName = text.getString("Image", "");
        Debug.log("imageName" + imageName);
        try {
            // The config's Image entry names the skin image; every metric below is in image pixels
            // and falls back to the 0 passed as default.
            this.image = GameImage.fromPathOrBytes(imageName, null);
            this.leftTopX = text.getInt("LEFT_TOP_ANGLE_X", 0);
            this.leftTopY = text.getInt("LEFT_TOP_ANGLE_Y", 0);
            this.leftTopWidth = text.getInt("LEFT_TOP_ANGLE_WIDTH", 0);
            this.leftTopHeight = text.getInt("LEFT_TOP_ANGLE_HEIGHT", 0);
            this.leftDownX = text.getInt("LEFT_DOWN_ANGLE_X", 0);
            this.leftDownY = text.getInt("LEFT_DOWN_ANGLE_Y", 0);
            this.leftDownWidth = text.getInt("LEFT_DOWN_ANGLE_WIDTH", 0);
            this.leftDownHeight = text.getInt("LEFT_DOWN_ANGLE_HEIGHT", 0);
            this.rightTopX = text.getInt("RIGHT_TOP_ANGLE_X", 0);
            this.rightTopY = text.getInt("RIGHT_TOP_ANGLE_Y", 0);
            this.rightTopWidth = text.getInt("RIGHT_TOP_ANGLE_WIDTH", 0);
            this.rightTopHeight = text.getInt("RIGHT_TOP_ANGLE_HEIGHT", 0);
            this.rightDownX = text.getInt("RIGHT_DOWN_ANGLE_X", 0);
            this.rightDownY = text.getInt("RIGHT_DOWN_ANGLE_Y", 0);
            this.rightDownWidth = text.getInt("RIGHT_DOWN_ANGLE_WIDTH", 0);
            this.rightDownHeight = text.getInt("RIGHT_DOWN_ANGLE_HEIGHT", 0);
            this.leftBorderX = text.getInt("LEFT_BORDER_X", 0);
            this.leftBorderY = text.getInt("LEFT_BORDER_Y", 0);
            this.leftBorderWidth = text.getInt("LEFT_BORDER_WIDTH", 0);
            this.leftBorderHeight = text.getInt("LEFT_BORDER_HEIGHT", 0);
            this.topBorderX = text.getInt("TOP_BORDER_X", 0);
            this.topBorderY = text.getInt("TOP_BORDER_Y", 0);
            this.topBorderWidth = text.getInt("TOP_BORDER_WIDTH", 0);
            this.topBorderHeight = text.getInt("TOP_BORDER_HEIGHT", 0);
            this.downBorderX = text.getInt("DOWN_BORDER_X", 0);
            this.downBorderY = text.getInt("DOWN_BORDER_Y", 0);
            this.downBorderWidth = text.getInt("DOWN_BORDER_WIDTH", 0);
            this.downBorderHeight = text.getInt("DOWN_BORDER_HEIGHT", 0);
            this.rightBorderX = text.getInt("RIGHT_BORDER_X", 0);
            this.rightBorderY = text.getInt("RIGHT_BORDER_Y", 0);
            this.rightBorderWidth = text.getInt("RIGHT_BORDER_WIDTH", 0);
            this.rightBorderHeight = text.getInt("RIGHT_BORDER_HEIGHT", 0);
            this.isGround = text.getInt("ISGROUND", 0);
            this.colorR = text.getInt("COLOR_R", 0);
            this.colorG = text.getInt("COLOR_G", 0);
            this.colorB = text.getInt("COLOR_B", 0);
            this.colorR2 = text.getInt("COLOR_R2", 0);
            this.colorG2 = text.getInt("COLOR_G2", 0);
            this.colorB2 = text.getInt("COLOR_B2", 0);
            this.colorR3 = text.getInt("COLOR_R3", 0);
            this.colorG3 = text.getInt("COLOR_G3", 0);
            this.colorB3 = text.getInt("COLOR_B3", 0);
        }
        catch (Exception localException) {
            // A failure part-way leaves the fields already read with their new values and the rest
            // unchanged; the error is only logged.
            Debug.log("KWSkin" + kwSkin + " ini load wrong");
            localException.printStackTrace();
        }
    }
    
    /**
     * Places the three other corners against the box's right and bottom edges; the top-left corner
     * sits at (x, y).
     */
    public void layout(final int x, final int y, final int width, final int height)
    {
        this.originX = x;
        this.originY = y;
        this.leftDownCornerX = x;
        this.leftDownCornerY = y + height - this.leftDownHeight;
        this.rightTopCornerX = x + width - this.rightTopWidth;
        this.rightTopCornerY = y;
        this.rightDownCornerX = x + width - this.rightDownWidth;
        this.rightDownCornerY = y + height - this.rightDownHeight;
        // number of whole border tiles fitting between the corners
        this.leftRepeatCount = this.leftBorderHeight == 0 ? 0 : (height - this.leftTopHeight - this.leftDownHeight) / this.leftBorderHeight;
        // Example: width 100 with 12-pixel top corners and a 16-pixel tile gives (100 - 24) / 16 =
        // 4 tiles covering 64 pixels, and drawSkin fills the last 12 with a partial tile. A zero
        // tile size yields 0 rather than dividing by zero.
        this.topRepeatCount = this.topBorderWidth == 0 ? 0 : (width - this.leftTopWidth - this.rightTopWidth) / this.topBorderWidth;
        this.downRepeatCount = this.downBorderWidth == 0 ? 0 : (width - this.leftDownWidth - this.rightDownWidth) / this.downBorderWidth;
        this.rightRepeatCount = this.rightBorderHeight == 0 ? 0 : (height - this.rightTopHeight - this.rightDownHeight) / this.rightBorderHeight;
    }
    
    /**
     * Puts the canvas color back afterwards, so the caller's current color is untouched.
     */
    public static void drawSolid(final Canvas g, final int color, final int x, final int y, final int width, final int height)
    {
        final int colorBackup = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(colorBackup);
    }
    
    public void drawSkin(final Canvas g, final int x, final int y, final int width, final int height)
    {
        // Must run first, because the buffer loops and corner clips below read the repeat counts
        // and corner positions it sets.
        this.layout(x, y, width, height);
        final int colorBackup = g.getColor();
        // Any other non-zero isGround still fills, but with whatever color the canvas already had.
        if (this.isGround != 0) {
            if (this.isGround == 1) {
                g.setColorRgb(this.colorR, this.colorG, this.colorB);
            }
            else if (this.isGround == 2) {
                g.setColorRgb(this.colorR2, this.colorG2, this.colorB2);
            }
            else if (this.isGround == 3) {
                g.setColorRgb(this.colorR3, this.colorG3, this.colorB3);
            }
            // The fill starts inside the left and top strips; its far edges come from the image
            // size, so the right inset is image width minus rightBorderX and the bottom inset is
            // image height minus downBorderY.
            g.fillRect(x + this.leftBorderX + this.leftBorderWidth, y + this.topBorderY + this.topBorderHeight, width - this.leftBorderWidth - this.leftBorderX - this.image.getWidth() + this.rightBorderX, height - this.topBorderHeight - this.topBorderY - this.image.getHeight() + this.downBorderY);
        }
        // Any change of box size invalidates all four strips, since their lengths depend on width
        // and height.
        if (this.lastWidth != width || this.lastHeight != height) {
            this.leftBuffer = null;
            this.rightBuffer = null;
            this.topBuffer = null;
            this.downBuffer = null;
            this.lastWidth = width;
            this.lastHeight = height;
        }
        // End positions measured from the box's top or left edge; they bound the clip of each
        // strip's final partial tile.
        final int leftEnd = height - this.leftDownHeight;
        final int topEnd = width - this.rightTopWidth;
        final int downEnd = width - this.rightDownWidth;
        final int rightEnd = height - this.rightDownHeight;
        final int leftWidth = this.leftBorderWidth;
        final int leftHeight = height - this.leftTopHeight - this.leftDownHeight;
        if (leftWidth > 0 && leftHeight > 0) {
            if (this.leftBuffer == null) {
                // The strip is rendered once: whole tiles are stacked downward, each clip exposing
                // one tile by shifting the image so that (leftBorderX, leftBorderY) lands at the
                // clip's corner.
                this.leftBuffer = GameImage.createBlank(leftWidth, leftHeight);
                final Canvas g2 = this.leftBuffer.createCanvas();
                int offset = 0;
                for (int n = 0; n < this.leftRepeatCount; ++n) {
                    g2.setClip(0, offset, this.leftBorderWidth, this.leftBorderHeight);
                    g2.drawImage(this.image, 0 - this.leftBorderX, offset - this.leftBorderY, 4 | 0x10);
                    offset += this.leftBorderHeight;
                }
                // Covers the rest of the strip with the start of one more tile; the clip runs to
                // leftEnd and the buffer's own height, leftHeight, cuts it off. Example:
                // leftHeight 70 with 16-pixel tiles gives 4 tiles up to offset 64, then 6 rows of
                // a fifth.
                g2.setClip(0, offset, this.leftBorderWidth, leftEnd - offset);
                g2.drawImage(this.image, 0 - this.leftBorderX, offset - this.leftBorderY, 4 | 0x10);
            }
            // The strip sits directly below the top-left corner, shifted right by leftBorderX.
            g.drawImage(this.leftBuffer, this.originX + this.leftBorderX, this.originY + this.leftTopHeight, 0);
        }
        final int topWidth = width - this.leftTopWidth - this.rightTopWidth;
        final int topHeight = this.topBorderHeight;
        if (topWidth > 0 && topHeight > 0) {
            if (this.topBuffer == null) {
                // Same tiling as the left strip, but stepping rightward by topBorderWidth.
                this.topBuffer = GameImage.createBlank(topWidth, topHeight);
                final Canvas g2 = this.topBuffer.createCanvas();
                int offset = 0;
                for (int n = 0; n < this.topRepeatCount; ++n) {
                    g2.setClip(offset, 0, this.topBorderWidth, this.topBorderHeight);
                    g2.drawImage(this.image, offset - this.topBorderX, 0 - this.topBorderY, 4 | 0x10);
                    offset += this.topBorderWidth;
                }
                g2.setClip(offset, 0, topEnd - offset, this.topBorderHeight);
                g2.drawImage(this.image, offset - this.topBorderX, 0 - this.topBorderY, 4 | 0x10);
            }
            g.drawImage(this.topBuffer, this.originX + this.leftTopWidth, this.originY + this.topBorderY, 0);
        }
        final int downWidth = width - this.leftDownWidth - this.rightDownWidth;
        final int downHeight = this.downBorderHeight;
        if (downWidth > 0 && downHeight > 0) {
            if (this.downBuffer == null) {
                this.downBuffer = GameImage.createBlank(downWidth, downHeight);
                final Canvas g2 = this.downBuffer.createCanvas();
                int offset = 0;
                for (int n = 0; n < this.downRepeatCount; ++n) {
                    g2.setClip(offset, 0, this.downBorderWidth, downHeight);
                    g2.drawImage(this.image, offset - this.downBorderX, 0 - this.downBorderY, 4 | 0x10);
                    offset += this.downBorderWidth;
                }
                g2.setClip(offset, 0, downEnd - offset, downHeight);
                g2.drawImage(this.image, offset - this.downBorderX, 0 - this.downBorderY, 4 | 0x10);
            }
            // Placed as if the image's bottom edge met the box's bottom edge, so the strip lands
            // downBorderY below y + height - image height.
            g.drawImage(this.downBuffer, this.leftDownCornerX + this.leftDownWidth, y + height - this.image.getHeight() + this.downBorderY, 0);
        }
        final int rightWidth = this.rightBorderWidth;
        final int rightHeight = height - this.rightTopHeight - this.rightDownHeight;
        if (rightWidth > 0 && rightHeight > 0) {
            if (this.rightBuffer == null) {
                this.rightBuffer = GameImage.createBlank(rightWidth, rightHeight);
                final Canvas g2 = this.rightBuffer.createCanvas();
                int offset = 0;
                for (int n = 0; n < this.rightRepeatCount; ++n) {
                    g2.setClip(0, offset, rightWidth, this.rightBorderHeight);
                    g2.drawImage(this.image, 0 - this.rightBorderX, offset - this.rightBorderY, 4 | 0x10);
                    offset += this.rightBorderHeight;
                }
                g2.setClip(0, offset, rightWidth, rightEnd - offset);
                g2.drawImage(this.image, 0 - this.rightBorderX, offset - this.rightBorderY, 4 | 0x10);
            }
            // Likewise horizontally: the strip is placed as if the image's right edge met the
            // box's right edge.
            g.drawImage(this.rightBuffer, x + width - this.image.getWidth() + this.rightBorderX, this.rightTopCornerY + this.rightTopHeight, 0);
        }
        // Corners go last, each clipped to its own size, so they cover the ends of the strips
        // beneath them.
        g.setClip(this.originX, this.originY, this.leftTopWidth, this.leftTopHeight);
        g.drawImage(this.image, this.originX - this.leftTopX, this.originY - this.leftTopY, 4 | 0x10);
        g.setClip(this.leftDownCornerX, this.leftDownCornerY, this.leftDownWidth, this.leftDownHeight);
        g.drawImage(this.image, this.leftDownCornerX - this.leftDownX, this.leftDownCornerY - this.leftDownY, 4 | 0x10);
        g.setClip(this.rightTopCornerX, this.rightTopCornerY, this.rightTopWidth, this.rightTopHeight);
        g.drawImage(this.image, this.rightTopCornerX - this.rightTopX, this.rightTopCornerY - this.rightTopY, 4 | 0x10);
        g.setClip(this.rightDownCornerX, this.rightDownCornerY, this.rightDownWidth, this.rightDownHeight);
        g.drawImage(this.image, this.rightDownCornerX - this.rightDownX, this.rightDownCornerY - this.rightDownY, 4 | 0x10);
        g.setColor(colorBackup);
        // Restores the color, then opens the clip to the full screen, not to the clip that was in
        // force on entry.
        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }
    
    public void draw(final Canvas g, final int x, final int y, final int width, final int height)
    {
        // Nothing is drawn while GameMenuCanvas.checkKey1Match() returns true.
        if (GameMenuCanvas.checkKey1Match()) {
            return;
        }
        g.resetClip();
        g.setClip(x, y, width + 2, height + 2);
        switch (this.mode) {
            case 0: {
                this.drawSkin(g, x, y, width, height);
                break;
            }
            case 1: {
                this.drawLines(g, x, y, width, height);
                break;
            }
            case 2: {
                this.drawCorners(g, x, y, width, height);
                break;
            }
            default:
                break;
        }
        // Reset again because drawSkin leaves a full-screen clip behind.
        g.resetClip();
    }
    
    /**
     * Draws borderThickness nested outlines, each inset one pixel on every side from the previous.
     * Example: thickness 2 at (10, 10, 50, 30) draws (10, 10, 50, 30) and then (11, 11, 48, 28).
     * borderColors must hold at least borderThickness entries.
     */
    public void drawLines(final Canvas g, final int x, final int y, final int width, final int height)
    {
        if (this.isGround != 0) {
            g.setColor(this.strokeColor);
            // The fill starts just inside the outlines, offset by borderThickness from the
            // top-left corner.
            g.fillRect(x + this.borderThickness, y + this.borderThickness, width - this.borderThickness, height - this.borderThickness);
        }
        for (int i = 0; i < this.borderThickness; ++i) {
            g.setColor(this.borderColors[i]);
            g.drawRect(x + i, y + i, width - i * 2, height - i * 2);
        }
    }
    
    /**
     * Draws two overlapping outlines in two colors: the first starts one pixel lower and is two
     * pixels shorter, the second starts one pixel further right and is two pixels narrower;
     * borderColors needs at least two entries.
     */
    public void drawCorners(final Canvas g, final int x, final int y, final int width, final int height)
    {
        if (this.isGround != 0) {
            g.setColor(this.strokeColor);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        g.setColor(this.borderColors[0]);
        g.drawRect(x, y + 1, width, height - 2);
        g.setColor(this.borderColors[1]);
        g.drawRect(x + 1, y, width - 2, height);
    }
    
    /**
     * Draws with isGround set to state for this call only, so a chosen fill is used without
     * changing the stored setting, then puts the stored value back.
     */
    public void drawInState(final Canvas g, final int x, final int y, final int width, final int height, final int state)
    {
        final int savedGround = this.isGround;
        this.isGround = state;
        this.draw(g, x, y, width, height);
        this.isGround = savedGround;
    }
    
    public void release()
    {
        // Nothing is dropped while GameMenuCanvas.checkKey0Match() returns true.
        if (GameMenuCanvas.checkKey0Match()) {
            return;
        }
        // After this, mode-0 drawing has no image until loadSkin or a copy supplies one again.
        this.image = null;
        this.leftBuffer = null;
        this.rightBuffer = null;
        this.topBuffer = null;
        this.downBuffer = null;
    }
    
    /**
     * Buffers are keyed only on width and height, so call this after changing image or any strip
     * metric to make the next drawSkin render them again.
     */
    public void clearBuffers()
    {
        this.leftBuffer = null;
        this.rightBuffer = null;
        this.topBuffer = null;
        this.downBuffer = null;
    }
}
