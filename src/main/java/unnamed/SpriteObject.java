/*
 * A menu item drawn from one frame of an image sheet plus a wrapped title, a label and a tooltip,
 * holding four directional child references. It keeps its settings in fields inherited from
 * MenuItem under unrelated names, so setImage, setTextColors and setLabelPosition must be read
 * alongside the draw methods that use those fields. drawAfter paints the texts in the color given
 * as normalColor and then the image via drawIcon; drawOverlay paints them in focusedColor and then
 * the image via drawBorder.
 */
package unnamed;

public class SpriteObject extends MenuItem
{

    private MenuItem leftChild;
    private MenuItem rightChild;
    private MenuItem upChild;
    private MenuItem downChild;
    private int textY;

    public MenuItem getLeftChild()
    {
        return leftChild;
    }

    public MenuItem getRightChild()
    {
        return rightChild;
    }

    public MenuItem getUpChild()
    {
        return upChild;
    }

    public MenuItem getDownChild()
    {
        return downChild;
    }

    public void setChildren(MenuItem up, MenuItem down, MenuItem left, MenuItem right)
    {
        leftChild = left;
        rightChild = right;
        upChild = up;
        downChild = down;
    }

    /**
     * Frame size goes in paddingBottom and marginLeft, and the frame's pixel offset in the sheet
     * goes into both alignment/paddingLeft and paddingTop/paddingRight; column 2, row 1 of 32x16
     * frames gives offsets 64 and 16.
     */
    public void setImage(GameImage image, int column, int row, int frameWidth, int frameHeight)
    {
        icon = null;
        icon = image;
        paddingBottom = frameWidth;
        marginLeft = frameHeight;
        alignment = column * paddingBottom;
        paddingLeft = row * marginLeft;
        paddingTop = column * paddingBottom;
        paddingRight = row * marginLeft;
        enabled = true;
    }

    public void setTitle(String title)
    {
        text = title;
    }

    public void setLabel(String label)
    {
        hint = label;
    }

    public void setTextColors(int focusedColor, int normalColor)
    {
        borderColor = focusedColor;
        textX = normalColor;
    }

    public void setMaxWidth(int width)
    {
        maxWidth = width;
    }

    public void setLabelPosition(int labelX, int labelY)
    {
        marginTop = labelX;
        marginRight = labelY;
    }

    public int getLabelX()
    {
        return marginTop;
    }

    public int getLabelY()
    {
        return marginRight;
    }

    public void drawContent(Canvas canvas)
    {
    }

    public void drawFallback(Canvas canvas)
    {
    }

    public void drawAfter(Canvas canvas, int posX, int posY)
    {
        canvas.resetClip();
        drawFrame(canvas, posX, posY, textX);
        drawIcon(canvas, posX, posY);
    }

    public void drawOverlay(Canvas canvas, int posX, int posY)
    {
        canvas.resetClip();
        drawFrame(canvas, posX, posY, borderColor);
        drawBorder(canvas, posX, posY);
    }

    public void drawFrame(Canvas canvas, int posX, int posY, int color)
    {
        // The previous color is restored afterwards so later drawing is not tinted.
        int oldColor = canvas.getColor();
        canvas.setColor(color);
        if(text != null)
            DrawHelper.drawWrappedText(canvas, text, x + posX, y + posY, maxWidth, spacing);
        if(hint != null)
            canvas.drawString(hint, marginTop + posX, marginRight + posY, marginBottom);
        // The tooltip shares the label row, shifted right by textY.
        if(tooltip != null)
            canvas.drawString(tooltip, (marginTop + textY) + posX, marginRight + posY, marginBottom);
        canvas.setColor(oldColor);
    }

    public void drawBorder(Canvas canvas, int posX, int posY)
    {
        if(!enabled)
            return;
        // With a positive frame size the sheet is drawn shifted left and up by the frame offset
        // and clipped to one frame at the item's position; otherwise the whole image is drawn at
        // that shifted point.
        if(paddingBottom > 0 && marginLeft > 0)
        {
            canvas.setClip(x + posX, y + posY, paddingBottom, marginLeft);
            canvas.drawImage(icon, x - alignment + posX, y - paddingLeft + posY, 0);
            canvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        } else
        {
            canvas.drawImage(icon, x - alignment + posX, y - paddingLeft + posY, 0);
            canvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
    }

    public void drawIcon(Canvas canvas, int posX, int posY)
    {
        if(!enabled)
            return;
        if(paddingBottom > 0 && marginLeft > 0)
        {
            canvas.setClip(x + posX, y + posY, paddingBottom, marginLeft);
            canvas.drawImage(icon, x - paddingTop + posX, y - paddingRight + posY, 0);
            canvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        } else
        {
            // Unlike drawBorder, this branch leaves the clip as it was.
            canvas.drawImage(icon, x - alignment + posX, y - paddingLeft + posY, 0);
        }
    }

    public void dispose()
    {
        // The background is released only once, since the field is cleared right after release.
        if(background != null)
        {
            background.release();
            background = null;
        }
        icon = null;
    }

    
}
