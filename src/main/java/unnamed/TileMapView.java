/*
 * Renders the first layer of a tile map, and optionally the second on top, into an off-screen
 * buffer that wraps around in both directions, then copies it to the screen. The constructor reads
 * tile size and map size from layer 0, and resize must run next to create the buffer for the view
 * size. After that, setPosition plus updateView redraw only the tiles that scrolled in, and paint
 * copies the buffer in up to four pieces limited by the setClip rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TileMapView
{
    boolean showSecond;
    int mapW;
    int mapH;
    int tileW;
    int tileH;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    GameImage buffer;
    Canvas canvas;
    int cols;
    int rows;
    int bufferWidth;
    int bufferHeight;
    int posX;
    int posY;
    int prevCol;
    int prevRow;
    int prevX;
    int prevY;
    TileMap layers;


    public void loadTileSize()
    {
        mapW = layers.getLayer(0).getWidth();
        mapH = layers.getLayer(0).getHeight();
        tileW = layers.getLayer(0).getStepX();
        tileH = layers.getLayer(0).getStepY();
        // Setting the previous tile to -1 makes the next updateView do a full draw.
        prevCol = -1;
        prevRow = -1;
        prevX = -1;
        prevY = -1;
    }

    public TileMapView(TileMap map)
    {
        layers = map;
        loadTileSize();
    }

    public void setShowSecond(boolean dual)
    {
        showSecond = dual;
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public void setClip(int x, int y, int w, int h)
    {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void resize(int w, int h)
    {
        // One extra column and row, plus another when the size is not a whole number of tiles, let
        // partly visible tiles at both edges fit; w 176 with 16-pixel tiles gives 12 columns, w
        // 180 gives 13.
        cols = (w / tileW) + 1;
        if((w % tileW) != 0)
            cols++;
        rows = (h / tileH) + 1;
        if((h % tileH) != 0)
            rows++;
        bufferWidth = cols * tileW;
        bufferHeight = rows * tileH;
        buffer = GameImage.createBlank(bufferWidth, bufferHeight);
        canvas = buffer.createCanvas();
    }

    public void updateView()
    {
        int col = posX / tileW;
        int row = posY / tileH;
        int col2 = prevX / tileW;
        int row2 = prevY / tileH;
        // Nothing is drawn while the view stays within the same tile; a first call, or a jump of
        // at least a whole buffer width or height, redraws everything.
        if(col != prevCol || row != prevRow)
            if(((prevCol == -1) && (prevRow == -1)) || Math.abs(col - col2) >= cols || Math.abs(row - row2) >= rows)
            {
                drawTiles(col, row, col + cols, row + rows);
            } else
            {
                // redraw only the columns and rows that scrolled into view
                int os = (posX >= prevX) ? col2 : col;
                int ow = (posY >= prevY) ? row2 : row;
                int cA = col + col2 - os;
                int rA = row + row2 - ow;
                // Two strips are drawn: columns cB..colA that entered horizontally and rows
                // rC..rowA that entered vertically. Moving right one tile from x 0 to 16 with 12
                // columns gives os 0, cA 1, cB 12, colA 13, so only column 12 is drawn and the row
                // strip is empty.
                int cB = (prevX < posX) ? os + cols : os;
                int colA = (cB - os + cA);
                // When the column did not change this strip is empty, so a pixel move widens it by
                // one column on the side moved toward.
                if(cB == colA)
                    if(posX > prevX)
                    {
                        cB--;
                    } else
                    if(posX < prevX)
                    {
                        colA++;
                    }
                int rB = (prevY <= posY) ? rA : ow;
                drawTiles(cB, rB, colA, rB + rows);
                int cC = cA;
                int colB = os + cols;
                int rC = (prevY < posY) ? ow + rows : ow;
                int rowA = (prevY < posY) ? rA + rows : rA;
                if(rC == rowA)
                    if(posY > prevY)
                    {
                        rC--;
                    } else
                    if(posY < prevY)
                    {
                        rowA++;
                    }
                drawTiles(cC, rC, colB, rowA);
            }
        prevCol = col;
        prevRow = row;
        prevX = posX;
        prevY = posY;
    }

    public void drawTiles(int col1, int row1, int col2, int row2)
    {
        if(col1 < 0)
            col1 = 0;
        if(row1 < 0)
            row1 = 0;
        if(col2 > mapW)
            col2 = mapW;
        if(row2 > mapH)
            row2 = mapH;
        if(col1 == col2 || row1 == row2)
            return;
        canvas.setClip(0, 0, bufferWidth, bufferHeight);
        for(int col = col1; col < col2; col++)
        {
            for(int row = row1; row < row2; row++)
            {
                // Taking the position modulo the buffer size puts each tile in a fixed slot, so
                // with a 192-pixel buffer of 16-pixel tiles column 12 overwrites column 0, which
                // has scrolled out.
                int x = (col * tileW) % bufferWidth;
                int y = (row * tileH) % bufferHeight;
                TileMap2 map = layers.getLayer(0);
                int cellA = map.cellAt(col, row);
                int indexA = map.getType(cellA);
                // A type of 0 in layer 0 means no tile and is filled with a plain color; other
                // types select tileset type-1 and tile index-1.
                if(indexA == 0)
                {
                    canvas.setColor(0xff0000ff);
                    canvas.fillRect(x, y, map.getStepX(), map.getStepY());
                } else
                {
                    TileSheet tileset = layers.getTileset(indexA - 1);
                    int tileId = map.getIndex(cellA) - 1;
                    int rotation = map.getRotation(cellA);
                    if(tileset != null)
                        tileset.draw(canvas, x, y, tileId, rotation);
                }
                if(showSecond)
                {
                    map = layers.getLayer(1);
                    int cellB = map.cellAt(col, row);
                    int indexB = map.getType(cellB);
                    // Layer 1 cells of type 0 are skipped so layer 0 shows through.
                    if(indexB != 0)
                    {
                        TileSheet tileset = layers.getTileset(indexB - 1);
                        int tileId = map.getIndex(cellB) - 1;
                        int rotation = map.getRotation(cellB);
                        if(tileset != null)
                            tileset.draw(canvas, x, y, tileId, rotation);
                    }
                }
            }

        }

    }

    public void redraw()
    {
        canvas.setColor(0xff000000);
        canvas.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        int col = posX / tileW;
        int row = posY / tileH;
        drawTiles(col, row, col + cols, row + rows);
    }

    public void paint(Canvas g)
    {
        // the buffer wraps around, so it is drawn in four pieces
        int ox = posX % bufferWidth;
        int oy = posY % bufferHeight;
        // ox and oy are where the view origin falls in the buffer; the part from there to the
        // buffer edge goes to screen 0 and the wrapped start of the buffer follows it. With a
        // 192-pixel buffer and posX 200, ox is 8, screen 0..183 shows buffer 8..191 and screen
        // 184..191 shows buffer 0..7.
        int lw1 = bufferWidth - ox;
        int lw2 = bufferWidth - lw1;
        int lh1 = bufferHeight - oy;
        int lh2 = bufferHeight - lh1;
        drawRegion(g, 0, 0, lw1, lh1, -ox, -oy);
        drawRegion(g, lw1, 0, lw2, lh1, lw1, -oy);
        drawRegion(g, 0, lh1, lw1, lh2, -ox, lh1);
        drawRegion(g, lw1, lh1, lw2, lh2, lw1, lh1);
    }

    /**
     * Trims the target rectangle to the setClip rectangle, then draws the whole buffer at (vx, vy)
     * clipped to what remains, skipping empty pieces.
     */
    public void drawRegion(Canvas canvas, int x, int y, int w, int h, int vx, int vy)
    {
        if(x < clipX)
        {
            w = (w - clipX) + x;
            x = clipX;
        }
        if(y < clipY)
        {
            h = (h - clipY) + y;
            y = clipY;
        }
        if(x + w > clipX + clipW)
            w = (clipX + clipW) - x;
        if(y + h > clipY + clipH)
            h = (clipY + clipH) - y;
        if(w > 0 && h > 0)
        {
            canvas.setClip(x, y, w, h);
            canvas.drawImage(buffer, vx, vy, Graphics.TOP | Graphics.LEFT);
        }
    }
}
