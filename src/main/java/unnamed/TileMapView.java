/*
 * Keeps a tile map's visible area in an off-screen buffer image, used as a ring, with one more
 * tile than the view needs in each direction. When the view scrolls, only the buffer cells that
 * came into view are redrawn from the map. render draws the buffer in four pieces so that the seam
 * at cellX/cellY comes out in map order on screen. setViewSize must run before scrolling or
 * rendering, since it creates the buffer and fills it through alignCells. scrollTo keeps
 * scrollX/scrollY, tileColumn/tileRow, pixelX/pixelY and cellX/cellY in step, and drawTiles turns
 * buffer cells back into map tiles using that shared state; sprites are drawn over the buffer,
 * with the layer 2 blocks drawn again over each sprite.
 */
package unnamed;

import dradeRio.CSACTWorld;
import dradeRio.CSSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling view of a tile map, drawn through a wrap-around buffer image, with sprites on top
public final class TileMapView
{
	// When false, the tile buffer is not drawn
	public boolean visible = true;
	
    /**
     * Screen position of the view's top-left corner; render places the map at this point plus
     * padX/padY.
     */
    public short viewX;
    public short viewY;

    private CSACTWorld world;
    private Image buffer;
	public Graphics bufferGraphics;
    private byte tilesAcross;
    private byte tilesDown;
    /**
     * Requested view size in pixels; visibleWidth/visibleHeight below are the same values limited
     * to the map's pixel size.
     */
    public short viewWidth;
    public short viewHeight;
    public short visibleWidth;
    public short visibleHeight;

    /**
     * Map pixel shown at the top-left of the map area, kept within 0..maxScrollX and 0..maxScrollY
     * by scrollTo.
     */
    public short scrollX = 0;
    public short scrollY = 0;	
    /**
     * Half the amount by which the view is larger than the map, used to center a small map; zero
     * when the map fills the view.
     */
    public short padX;
    public short padY;

    /**
     * Map column and row of the tile under scrollX/scrollY.
     */
    private short tileColumn;
    private short tileRow;
    private short maxScrollX;
    private short maxScrollY;
    /**
     * Buffer pixel that holds map pixel scrollX/scrollY, kept inside the buffer; the buffer wraps
     * around at this point.
     */
    private short pixelX;
    private short pixelY;
    /**
     * Buffer cell containing pixelX/pixelY. Cells from here to the end hold map tiles starting at
     * tileColumn/tileRow, and cells before it hold the tiles that follow those.
     */
    private byte cellX;
    private byte cellY;


	/**
	 * Sprites to draw, kept ordered by flagsLow and then by drawY.
	 */
	public CSSprite[] sprites;
	
    public final void clearSprites()
    {
    	sprites = new CSSprite[0];
    }
    
    public final void addSprite( CSSprite sp )
    {
    	// Only sprites that overlap the view are kept, sorted by layer and then by y
    	if( sp.drawX + sp.minX < scrollX + visibleWidth &&
    		sp.drawX + sp.minX + sp.getWidth() > scrollX &&
    		sp.drawY + sp.minY < scrollY + visibleHeight &&
    		sp.drawY + sp.minY + sp.getHeight() > scrollY )
    	{
	    	// j becomes the first sprite with a higher flagsLow, or the same flagsLow and an equal
	    	// or greater drawY, and the new sprite takes that slot; with none, j stays at the end.
	    	// Example: drawY values 10 and 30 on one layer and a new drawY of 20 give j = 1.
	    	int j = sprites.length;
	    	for (int i = 0; i < sprites.length; i++)
	    		if ((sp.flagsLow < sprites[i].flagsLow) || ((sp.flagsLow == sprites[i].flagsLow) && (sp.drawY <= sprites[i].drawY)))
	    		{
	    			j = i;
	    			break;
	    		}
	    	sprites = CSSprite.resizeArray(sprites, j, 1);
	    	sprites[j] = sp;
    	}
    }

    /**
     * Only stores the world and zeroes the state; no buffer exists until setViewSize is called.
     */
    public TileMapView(CSACTWorld world)
    {
        this.world = world;
        reset();
    }

    private void reset()
    {
    	clearSprites();
    	
		bufferGraphics = null;
        buffer = null;
        tilesAcross = 0;
        tilesDown = 0;
        viewWidth = 0;
        viewHeight = 0;
        visibleWidth = 0;
        visibleHeight = 0;
        scrollX = 0;
        scrollY = 0;
        tileColumn = 0;
        tileRow = 0;
        maxScrollX = 0;
        padX = 0;
        maxScrollY = 0;
        padY = 0;
        pixelX = 0;
        pixelY = 0;
        cellX = 0;
        cellY = 0;
    }

    public final void setPosition(int x, int y)
    {
        viewX = (short)x;
        viewY = (short)y;
    }

    public final void moveBy(int dx, int dy)
    {
        viewX = (short)(viewX + dx);
        viewY = (short)(viewY + dy);
    }

    public final void setViewSize(int width, int height)
    {
    	buffer = null;

        viewWidth = (short)width;
        viewHeight = (short)height;

        // Enough columns to cover the view at any sub-tile offset: a 176-pixel view with 16-pixel
        // tiles gives (176 + 15) / 16 + 1 = 12 columns, a 192-pixel buffer. A view at least as
        // wide as the map less one tile takes the whole map width instead.
        tilesAcross = (byte)(width >= world.pixelWidth - world.tileWidth ? world.mapWidth : (width + world.tileWidth - 1) / world.tileWidth + 1);
        tilesDown = (byte)(height >= world.pixelHeight - world.tileHeight ? world.mapHeight : (height + world.tileHeight - 1) / world.tileHeight + 1);
        buffer = Image.createImage(tilesAcross * world.tileWidth, tilesDown * world.tileHeight);
        bufferGraphics = buffer.getGraphics();

        visibleWidth = (short)Math.min(viewWidth, world.pixelWidth);
        visibleHeight = (short)Math.min(viewHeight, world.pixelHeight);

        // A map narrower than the view can't scroll: a 128-pixel map in a 176-pixel view gives
        // -48, so padX = 24 centers it and maxScrollX becomes 0.
        maxScrollX = (short)(world.pixelWidth - width);
        if (maxScrollX < 0)
        {
            padX = (short)(-maxScrollX >> 1);
            maxScrollX = 0;
        }
        else
        {
            padX = 0;
        }

        maxScrollY = (short)(world.pixelHeight - height);
        if (maxScrollY < 0)
        {
            padY = (short)(-maxScrollY >> 1);
            maxScrollY = 0;
        }
        else
        {
            padY = 0;
        }

        // Fills the whole new buffer for the current scroll position.
        alignCells();
    }

    /**
     * Clamps the target to the scroll range, then redraws only the buffer cells that came into
     * view. Nothing is drawn when the target is unchanged or stays in the same buffer cell.
     */
    private void scrollTo(int x, int y)
    {
        if (x < 0)
        {
            x = 0;
        }
        else if (x > maxScrollX)
        {
            x = maxScrollX;
        }
        if (y < 0)
        {
            y = 0;
        }
        else if (y > maxScrollY)
        {
            y = maxScrollY;
        }

        if ((x == scrollX) && (y == scrollY))
        {
            return;
        }

        int dx = x - scrollX;
        int dy = y - scrollY;
        scrollX = (short)x;
        scrollY = (short)y;

        tileColumn = (short)(scrollX / world.tileWidth);
        tileRow = (short)(scrollY / world.tileHeight);

        byte oldCellX = cellX;
        byte oldCellY = cellY;

        // Floor division, so a negative offset gets the cell to its left: with 16-pixel tiles
        // pixelX -1 gives cell -1 and -17 gives -2, where plain integer division would give 0 and
        // -1.
        pixelX = (short)(pixelX + dx);
        cellX = (byte)(pixelX >= 0 ? pixelX / world.tileWidth : (pixelX + 1) / world.tileWidth - 1);

        pixelY = (short)(pixelY + dy);
        cellY = (byte)(pixelY >= 0 ? pixelY / world.tileHeight : (pixelY + 1) / world.tileHeight - 1);

        int cellDX = cellX - oldCellX;
        int cellDY = cellY - oldCellY;

        // Moving inside the same cells needs no redraw; render picks up the new pixelX/pixelY.
        if ((cellDX == 0) && (cellDY == 0))
        {
            return;
        }

        // Moved a whole buffer or more: redraw all of it
        if ((Math.abs(cellDX) >= tilesAcross) || (Math.abs(cellDY) >= tilesDown))
        {
            alignCells();
            return;
        }

        // Buffer columns that are redrawn over their full height
        int colStartA = -1;
        int colEndA = -1;
        int colStartB = -1;
        int colEndB = -1;
        // Buffer columns redrawn only in the new rows
        int stripStartA;
        int stripEndA;
        int stripStartB = -1;
        int stripEndB = -1;
        // Scrolling right reuses the columns that left the view on the left, from oldCellX up to
        // the new cellX. If cellX passed the buffer's right edge it is wrapped back, and those
        // columns split into oldCellX..end and 0..cellX-1. The remaining columns only need the new
        // rows, in up to two runs.
        if (cellDX > 0)
        {
            colStartA = oldCellX;
            if (cellX >= tilesAcross)
            {
                pixelX = (short)(pixelX - buffer.getWidth());
                cellX = (byte)(cellX - tilesAcross);
                colEndA = tilesAcross - 1;
                colStartB = 0;
                colEndB = cellX - 1;
                stripStartA = cellX;
                stripEndA = oldCellX - 1;
            }
            else
            {
                colEndA = cellX - 1;
                stripStartA = 0;
                stripEndA = oldCellX - 1;
                stripStartB = cellX;
                stripEndB = tilesAcross - 1;
            }
        }
        else if (cellDX < 0)
        {
            // Scrolling left redraws the columns from the new cellX up to oldCellX - 1, wrapping
            // cellX to the buffer's right end when it went below zero.
            colEndB = oldCellX - 1;
            if (cellX < 0)
            {
                pixelX = (short)(pixelX + buffer.getWidth());
                cellX = (byte)(cellX + tilesAcross);
                colStartB = 0;
                colEndA = tilesAcross - 1;
                colStartA = cellX;
                stripStartA = oldCellX;
                stripEndA = cellX - 1;
            }
            else
            {
                colStartB = cellX;
                stripStartA = 0;
                stripEndA = cellX - 1;
                stripStartB = oldCellX;
                stripEndB = tilesAcross - 1;
            }
        }
        else
        {
            // No column change: every column needs only the new rows, split at cellX so that no
            // run crosses the seam.
            stripStartA = 0;
            stripEndA = cellX - 1;
            stripStartB = cellX;
            stripEndB = tilesAcross - 1;
        }

        // Buffer rows that came into view
        int rowStartA = -1;
        int rowEndA = -1;
        int rowStartB = -1;
        int rowEndB = -1;
        // Rows follow the same scheme as columns, with cellY, tilesDown and the buffer height.
        if (cellDY > 0)
        {
            rowStartA = oldCellY;
            if (cellY >= tilesDown)
            {
                pixelY = (short)(pixelY - buffer.getHeight());
                cellY = (byte)(cellY - tilesDown);
                rowEndA = tilesDown - 1;
                rowStartB = 0;
                rowEndB = cellY - 1;
            }
            else
            {
                rowEndA = cellY - 1;
            }
        }
        else if (cellDY < 0)
        {
            rowEndB = oldCellY - 1;
            if (cellY < 0)
            {
                pixelY = (short)(pixelY + buffer.getHeight());
                cellY = (byte)(cellY + tilesDown);
                rowStartB = 0;
                rowEndA = tilesDown - 1;
                rowStartA = cellY;
            }
            else
            {
                rowStartB = cellY;
            }
        }
        // Drawing waits until both axes are wrapped, since drawTiles reads the final cellX and
        // cellY. Each full-height column run is split at cellY because drawTiles picks the map row
        // from a run's top cell, so a run must not cross the seam.
        if (colStartA >= 0)
        {
            drawTiles(colStartA, 0, colEndA, cellY - 1);
            drawTiles(colStartA, cellY, colEndA, tilesDown - 1);
        }
        if (colStartB >= 0)
        {
            drawTiles(colStartB, 0, colEndB, cellY - 1);
            drawTiles(colStartB, cellY, colEndB, tilesDown - 1);
        }
        // The remaining columns get only the rows that came into view, so cells already redrawn
        // with the full columns are not drawn twice.
        if (rowStartA >= 0)
        {
            if (stripStartA >= 0)
            {
                drawTiles(stripStartA, rowStartA, stripEndA, rowEndA);
            }
            if (stripStartB >= 0)
            {
                drawTiles(stripStartB, rowStartA, stripEndB, rowEndA);
            }
        }
        if (rowStartB >= 0)
        {
            if (stripStartA >= 0)
            {
                drawTiles(stripStartA, rowStartB, stripEndA, rowEndB);
            }
            if (stripStartB >= 0)
            {
                drawTiles(stripStartB, rowStartB, stripEndB, rowEndB);
            }
        }
    }

    public final void centerOn(int x, int y)
    {
        // Puts map point x, y at the middle of the view: with a 176-pixel view and padX 0, x = 300
        // targets a scroll of 212 before clamping.
        scrollTo(x - (viewWidth >> 1) + padX, y - (viewHeight >> 1) + padY);
    }

    /**
     * Rebuilds the wrap state from scrollX/scrollY and redraws every buffer cell, in four blocks
     * split at the new seam so that no drawTiles call crosses it. A block that is empty because
     * cellX or cellY is 0 returns at once.
     */
    private void alignCells()
    {
        pixelX = (short)(scrollX % buffer.getWidth());
        pixelY = (short)(scrollY % buffer.getHeight());
        cellX = (byte)(pixelX / world.tileWidth);
        cellY = (byte)(pixelY / world.tileHeight);

        drawTiles(0, 0, cellX - 1, cellY - 1);
        drawTiles(cellX, 0, tilesAcross - 1, cellY - 1);
        drawTiles(0, cellY, cellX - 1, tilesDown - 1);
        drawTiles(cellX, cellY, tilesAcross - 1, tilesDown - 1);
    }

    // Redraws the given buffer cells from the map, then the blocks of the active layers over them
    private void drawTiles(int left, int top, int right, int bottom)
    {
        if ((left > right) || (top > bottom))
        {
            return;
        }

        // Buffer rows map to map rows relative to the seam: with tileRow 5, cellY 3 and tilesDown
        // 12, cell 3 shows row 5 and cell 0 shows row 0 + 5 - 3 + 12 = 14.
        int destY = top * world.tileHeight;

        // The buffer wraps around, so cells before cellY show the next rows of the map
        int rowOffset;
        int firstRow;
        if (top >= cellY)
        {
            firstRow = top + tileRow - cellY;
            rowOffset = tileRow - cellY;
        }
        else
        {
            firstRow = top + tileRow - cellY + tilesDown;
            rowOffset = tileRow - cellY + tilesDown;
        }
        // Rows past the bottom of the map are not drawn, and those cells keep their old contents.
        int lastRow = bottom + rowOffset;
        if (lastRow >= world.mapHeight)
        {
            lastRow = world.mapHeight - 1;
        }

        int destX = left * world.tileWidth;

        // Columns use the same scheme with cellX, tileColumn and tilesAcross.
        int colOffset;
        int firstCol;
        if (left >= cellX)
        {
            firstCol = left + tileColumn - cellX;
            colOffset = tileColumn - cellX;
        }
        else
        {
            firstCol = left + tileColumn - cellX + tilesAcross;
            colOffset = tileColumn - cellX + tilesAcross;
        }
        int lastCol = right + colOffset;
        if (lastCol >= world.mapWidth)
        {
            lastCol = world.mapWidth - 1;
        }

        int tileY = destY;
        for (int row = firstRow; row <= lastRow; row++)
        {
            int tileX = destX;
            for (int col = firstCol; col <= lastCol; col++)
            {
                // Each cell takes its image and transform from the world's tile index and tile
                // variant at that map position.
                world.tileImageSet.drawImageTransformed(bufferGraphics, world.getTileIndex(col, row), tileX, tileY, world.getTileVariant(col, row));
                tileX += world.tileWidth;
            }
            tileY += world.tileHeight;
        }

        // Blocks are drawn only when the world has a groupActive array. The clip keeps blocks that
        // reach in from nearby tiles inside the cells just redrawn, so they don't cover other
        // buffer cells.
        if (world.groupActive != null)
        {
            bufferGraphics.setClip(destX, destY, (lastCol - firstCol + 1) * world.tileWidth, (lastRow - firstRow + 1) * world.tileHeight);

            // Widen the range so that blocks reaching into these cells are drawn too
            int startRow = firstRow - world.blockReachUp;
            // startY moves with startRow so that, after clamping to the map, each block still
            // anchors at its own tile's top-left pixel.
            int startY = destY - world.blockReachUp * world.tileHeight;
            if (startRow < 0)
            {
                startY += -startRow * world.tileHeight;
                startRow = 0;
            }
            int endRow = lastRow + world.blockReachDown;
            if (endRow >= world.mapHeight)
            {
                endRow = world.mapHeight - 1;
            }
            int startCol = firstCol - world.blockReachLeft;
            int startX = destX - world.blockReachLeft * world.tileWidth;
            if (startCol < 0)
            {
                startX += -startCol * world.tileWidth;
                startCol = 0;
            }
            int endCol = lastCol + world.blockReachRight;
            if (endCol >= world.mapWidth)
            {
                endCol = world.mapWidth - 1;
            }

            // Layers 0 to 2 are drawn in order, so a higher layer covers a lower one.
            for (int layer = 0; layer < 3; layer++)
            {
                if (!(world.groupActive[layer]))
                {
                    continue;
                }
                int blockY = startY;
                for (int row = startRow; row <= endRow; row++)
                {
                    int blockX = startX;
                    for (int col = startCol; col <= endCol; col++)
                    {
                        // Bit 15 of a tile's flags marks a block; bits 9 to 12 give its index, 0
                        // to 15.
                        if ((world.tileFlags[col][row] & 0x8000) != 0)
                        {
                            int block = (world.tileFlags[col][row] & 0x1E00) >>> 9;
                            // A block is drawn only on its own layer and only if its extent, taken
                            // from blockInfo, reaches into the redrawn range.
                            if ((layer == world.blockInfo[block][5]) && (col - world.blockInfo[block][8] <= lastCol) && (col + world.blockInfo[block][2] + world.blockInfo[block][8] > firstCol) && (row - world.blockInfo[block][7] <= lastRow) && (row + world.blockInfo[block][3] > firstRow))
                            {
                                // The image is anchored bottom-centre at the tile's top-left
                                // pixel, with the tile group passed as the transform argument.
                                world.blockImages.drawImageAnchored(bufferGraphics, block, blockX, blockY, world.tileWidth * world.blockInfo[block][2], world.tileHeight * world.blockInfo[block][3] - world.blockInfo[block][4], world.getTileGroup(col, row), Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                        blockX += world.tileWidth;
                    }
                    blockY += world.tileHeight;
                }
            }
            // Restores the full-buffer clip so that later drawing into the buffer is not cut off.
            bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        }
    }

    /**
     * Redraws the map tiles left..right and top..bottom, in map tile coordinates and inclusive,
     * that lie in the buffer. The range is made relative to tileColumn/tileRow, clamped to the
     * buffer, then shifted by cellX/cellY. A run that wraps is split in two on each axis, giving
     * up to four drawTiles calls.
     */
    public final void redrawRegion(int left, int top, int right, int bottom)
    {
        int startCol = left - tileColumn;
        int startRow = top - tileRow;
        int endCol = right - tileColumn;
        int endRow = bottom - tileRow;

        if (startCol < 0)
        {
            startCol = 0;
        }
        if (endCol >= tilesAcross)
        {
            endCol = tilesAcross - 1;
        }
        if (startRow < 0)
        {
            startRow = 0;
        }
        if (endRow >= tilesDown)
        {
            endRow = tilesDown - 1;
        }

        if ((startCol > endCol) || (startRow > endRow))
        {
            return;
        }

        short bufStartCol = (short)(startCol + cellX);
        short bufEndCol = (short)(endCol + cellX);
        // Example: tilesAcross 12, cellX 8 and view columns 2..6 give cells 10..14; the end wraps
        // to 2, so cells 10..11 and 0..2 are drawn.
        if (bufEndCol >= tilesAcross)
        {
            bufEndCol = (short)(bufEndCol - tilesAcross);
            if (bufStartCol >= tilesAcross)
            {
                bufStartCol = (short)(bufStartCol - tilesAcross);
            }
        }

        short bufStartRow = (short)(startRow + cellY);
        short bufEndRow = (short)(endRow + cellY);
        if (bufEndRow >= tilesDown)
        {
            bufEndRow = (short)(bufEndRow - tilesDown);
            if (bufStartRow >= tilesDown)
            {
                bufStartRow = (short)(bufStartRow - tilesDown);
            }
        }

        if (bufStartCol > bufEndCol)
        {
            if (bufStartRow > bufEndRow)
            {
                drawTiles(0, 0, bufEndCol, bufEndRow);
                drawTiles(bufStartCol, 0, tilesAcross - 1, bufEndRow);
                drawTiles(0, bufStartRow, bufEndCol, tilesDown - 1);
                drawTiles(bufStartCol, bufStartRow, tilesAcross - 1, tilesDown - 1);
            }
            else
            {
                drawTiles(0, bufStartRow, bufEndCol, bufEndRow);
                drawTiles(bufStartCol, bufStartRow, tilesAcross - 1, bufEndRow);
            }
        }
        else if (bufStartRow > bufEndRow)
        {
            drawTiles(bufStartCol, 0, bufEndCol, bufEndRow);
            drawTiles(bufStartCol, bufStartRow, bufEndCol, tilesDown - 1);
        }
        else
        {
            drawTiles(bufStartCol, bufStartRow, bufEndCol, bufEndRow);
        }
    }
    
    /**
     * Draws the buffer and the sprites inside the view, then restores the caller's clip and fills
     * any pad margins.
     */
    public void render(Graphics g)
    {
    	int clipX = g.getClipX();
    	int clipY = g.getClipY();
    	int clipWidth = g.getClipWidth();
    	int clipHeight = g.getClipHeight();
    	
    	int mapLeft = viewX + padX;
    	int mapTop = viewY + padY;
    	
    	// Limits drawing to the map area, intersected with the caller's clip.
    	g.clipRect( mapLeft, mapTop, visibleWidth, visibleHeight );
    	
    	// The buffer part from pixelX/pixelY to its edges goes at the map's top-left, and the
    	// parts before the seam follow it to the right and below. This puts map pixel
    	// scrollX/scrollY at mapLeft/mapTop.
    	if( visible )
    	{
	        // The buffer wraps around, so it is drawn in four parts
	        Platform.drawClipRegion(g, buffer, pixelX, pixelY, buffer.getWidth() - pixelX, buffer.getHeight() - pixelY, mapLeft, mapTop);
	        Platform.drawClipRegion(g, buffer, pixelX, 0, buffer.getWidth() - pixelX, pixelY, mapLeft, mapTop + (buffer.getHeight() - pixelY));
	        Platform.drawClipRegion(g, buffer, 0, 0, pixelX, pixelY, mapLeft + (buffer.getWidth() - pixelX), mapTop + (buffer.getHeight() - pixelY));
	        Platform.drawClipRegion(g, buffer, 0, pixelY, pixelX, buffer.getHeight() - pixelY, mapLeft + (buffer.getWidth() - pixelX), mapTop);
    	}
    	
    	// Offset from map to screen coordinates for the sprites
    	int drawX = mapLeft - scrollX;
    	int drawY = mapTop - scrollY;
    	
    	// Foreground blocks are drawn again over each sprite
    	boolean clipForeground = false;
    	// Blocks are drawn over the sprites only when layer 2 is active in the world.
    	if( world.groupActive != null )
    	{
    		clipForeground = world.groupActive[2];
    	}
    	
        for (int i = 0; i < sprites.length; i++)
        {
            sprites[i].render( g, drawX, drawY );
            if( clipForeground )
            {
            	// The view clip is saved and put back after each sprite, since clipRect can only
            	// narrow it.
            	int viewClipX = g.getClipX();
            	int viewClipY = g.getClipY();
            	int viewClipWidth = g.getClipWidth();
            	int viewClipHeight = g.getClipHeight();
            	
            	g.clipRect( sprites[i].drawX + sprites[i].minX + drawX, sprites[i].drawY + sprites[i].minY + drawY, sprites[i].getWidth(), sprites[i].getHeight() );
            	// The sprite's bounds in map pixels become tile indices; the -1 keeps the last
            	// edge pixel in its own tile.
            	drawForegroundTiles( g, drawX, drawY, (sprites[i].drawX + sprites[i].minX) / world.tileWidth, (sprites[i].drawY + sprites[i].minY) / world.tileHeight, (sprites[i].drawX + sprites[i].minX + sprites[i].getWidth() - 1) / world.tileWidth, (sprites[i].drawY + sprites[i].minY + sprites[i].getHeight() - 1) / world.tileHeight );
            	g.setClip( viewClipX, viewClipY, viewClipWidth, viewClipHeight );
            }
        }

        g.setClip( clipX, clipY, clipWidth, clipHeight );
        // A map smaller than the view leaves margins of padX or padY pixels, filled with color 0,
        // black.
        if( padX > 0 )
        {
	        g.setColor(0);
	        g.fillRect(viewX, viewY + padY, padX, viewHeight - padY);
	        g.fillRect(viewX + viewWidth - padX, viewY, padX, viewHeight - padY);
        }
        if( padY > 0 )
        {
	        g.setColor(0);
	        g.fillRect(viewX, viewY, padX + visibleWidth, padY);
	        g.fillRect(viewX + padX, viewY + viewHeight - padY, padX + visibleWidth, padY);
        }
    }

    // Draws the foreground blocks (layer 2) that overlap the given tile range
    private void drawForegroundTiles( Graphics g, int x, int y, int x0, int y0, int x1, int y1 )
    {
        // Nothing is drawn over the sprites while the buffer is hidden.
        if( !visible )
        {
            return;
        }

		int drawX = x;
        int drawY = y;

        // x and y turn map pixels into screen pixels. The tile range x0..y1 is widened by
        // the four blockReach values for blocks that reach into it.
        int minY = y0 - world.blockReachUp;
        if (minY < 0)
            minY = 0;
        // y and x are reused as the screen position of the first tile in the widened range.
        y = drawY + minY * world.tileHeight;
        int maxY = y1 + world.blockReachDown;
        if (maxY >= world.mapHeight)
            maxY = world.mapHeight - 1;

        int minX = x0 - world.blockReachLeft;
        if (minX < 0)
            minX = 0;
        x = drawX + minX * world.tileWidth;
        int maxX = x1 + world.blockReachRight;
        if (maxX >= world.mapWidth)
            maxX = world.mapWidth - 1;

        int blockX;
        for (int t = minY; t <= maxY; t++, y += world.tileHeight)
        {
            blockX = x;
            for (int u = minX; u <= maxX; u++, blockX += world.tileWidth)
            {
                // Render Block Item
                if ((world.tileFlags[u][t] & 0x8000) != 0)
                {
                    // Block index
                    int idx = (world.tileFlags[u][t] & 0x1E00) >>> 9;
                    // The same layer and extent tests as in drawTiles, fixed to layer 2 and
                    // checked against the sprite's tile range.
                    if (world.blockInfo[idx][5] == 2 // Check foreground
                            && u - world.blockInfo[idx][8] <= x1 && u + world.blockInfo[idx][2] + world.blockInfo[idx][8] > x0 && t - world.blockInfo[idx][7] <= y1 && t + world.blockInfo[idx][3] > y0)
                    {
                        world.blockImages.drawImageAnchored(g, idx, blockX, y, world.tileWidth * world.blockInfo[idx][2], world.tileHeight * world.blockInfo[idx][3] - world.blockInfo[idx][4], world.getTileGroup(u, t), Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }
    }
}
