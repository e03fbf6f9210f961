/*
 * Draws a fixed set of sprites filed into a 16x16 grid of cells, together with a per-frame list of
 * sprites, interleaved by depth. buildIndex files the sprites currently in the list into the cells
 * they cover, sorts each cell by depth and then empties the list. The list is then refilled with
 * moving sprites through add or insert and ordered with sortSprites. render offsets drawing by the
 * scroll position, scans only the cells near the view and merges their heads with the list, lowest
 * depth first. Cell size and scroll are static, so every layer shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteLayer {
    protected static int cellWidth;
    protected static int cellHeight;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Count of filled leading slots in sprites. insert has no capacity check, so adding a sprite
     * to a full array throws ArrayIndexOutOfBoundsException.
     */
    protected int count;
    protected Sprite[] sprites;
    protected int capacity;
    protected int[] clipBounds = new int[6];
    /**
     * Read position in each cell for render's merge, reset at the start of every render.
     */
    protected int[] cellCursor;
    /**
     * Depth-sorted sprites of each cell, stored at col + row * 16; null where no sprite falls.
     */
    protected Sprite[][] cellSprites;
    
    public SpriteLayer(int capacity) {
        this.capacity = capacity;
        this.sprites = new Sprite[this.capacity];
    }
    
    public void add(Sprite sprite) {
        this.insert(sprite, this.count);
    }

    /**
     * Must run before render, which reads both arrays. Each call rebuilds the grid from scratch.
     */
    public void buildIndex(int cellWidth, int cellHeight) {
        SpriteLayer.cellWidth = cellWidth;
        SpriteLayer.cellHeight = cellHeight;

        this.cellCursor = new int[256];
        this.cellSprites =  new Sprite[256][];
        // bits 0..15 mark the covered columns, bits 16 and up the covered rows
        for (int i =0; i< count; ++i) {
            final Sprite spr = this.sprites[i];
            spr.cellMask = 0;
            // Example with 32-pixel cells: a sprite at x 40 with width 30 spans 40/32 = 1 to 70/32
            // = 2, setting bits 1 and 2. Because the end uses x + width, a sprite that ends
            // exactly on a cell edge also marks the next cell.
            int startX = spr.x / SpriteLayer.cellWidth;
            int startY = spr.y / SpriteLayer.cellHeight;
            int endX = (spr.x + spr.width) / SpriteLayer.cellWidth;
            int endY = (spr.y + spr.height) / SpriteLayer.cellHeight;
            for (int cx = startX; cx <= endX; ++cx) {
                spr.cellMask |= (1 << cx);
            }
            for (int cy = startY; cy <= endY; ++cy) {
                // Row bits start at 16, so row 3 sets bit 19 and row 15 the top bit of the int.
                spr.cellMask |= (65536 << cy);
            }
        }
        // Each cell is scanned twice: once to size its array exactly and once to fill it.
        for (int xIdx =0; xIdx < 16; ++xIdx) {
            for (int yIdx =0; yIdx < 16; ++yIdx) {
                int spriteAmount = 0;
                for (int sp =0; sp < this.count; ++sp) {
                    if (this.sprites[sp] != null && (this.sprites[sp].cellMask & (1 << xIdx)) != 0 && (this.sprites[sp].cellMask & (1 << yIdx + 16)) != 0) {
                        ++spriteAmount;
                    }
                }
                if (spriteAmount > 0) {
                    final int cellIndex = xIdx + yIdx * 16;
                    final Sprite[] orderedCell = new Sprite[spriteAmount];
                    this.cellSprites[cellIndex] = orderedCell;
                    spriteAmount = 0;
                    for (int sp =0; sp < this.count; ++sp) {
                        if (this.sprites[sp] != null && (this.sprites[sp].cellMask & (1 << xIdx)) != 0 && (this.sprites[sp].cellMask & (1 << yIdx + 16)) != 0) {
                            final Sprite thisSprite = this.sprites[sp];
                            // The strict comparison below stops at equal depths, so sprites of
                            // equal depth keep their list order within a cell.
                            int tsp = spriteAmount;
                            // insertion sort by depth
                            while (tsp > 0 && thisSprite.depth < orderedCell[tsp - 1].depth ) {
                                orderedCell[tsp] = orderedCell[tsp - 1];
                                --tsp;
                            }
                            orderedCell[tsp] = thisSprite;
                            ++spriteAmount;
                        }
                    }
                }
            }
        }
        // The indexed sprites now live only in the cells; the emptied list holds per-frame
        // sprites.
        this.clear();
    }
    
    public void insert(Sprite sprite, int index) {
        // Shifts slots index..count-1 one place right. index must lie in 0..count.
        int n = this.count;
        while (n > index) {
            this.sprites[n] = this.sprites[n- 1];
            --n;
        }
        this.sprites[index] = sprite;
        ++this.count;
        
    }

    public void render(Graphics g) {
        // clipBounds keeps the caller's graphics state so it can be restored after the translate
        // and clip changes below.
        GraphicsUtil.saveState(g, this.clipBounds);
        g.translate(-SpriteLayer.scrollX, -SpriteLayer.scrollY);
        // After the translate, these clip values are in world coordinates, offset by the scroll.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        GraphicsUtil.setClipRect(g, clipX, clipY, clipW, clipH);
        // Only cells overlapping the scrolled clip are scanned; the ends are clamped to the last
        // cell and padded by one.
        final int startRow = Math.max(SpriteLayer.scrollY / SpriteLayer.cellHeight, 0);
        // Example with 32-pixel cells, scrollY 40 and a clip height of 204: startRow is 1 and
        // endRow is min(244/32, 15) + 1 = 8, so rows 1 to 7 are scanned.
        final int endRow = Math.min((SpriteLayer.scrollY + clipH) / SpriteLayer.cellHeight, 15) + 1;
        final int startCol = Math.max(SpriteLayer.scrollX / SpriteLayer.cellWidth, 0);
        final int endCol = Math.min((SpriteLayer.scrollX + clipW) / SpriteLayer.cellWidth, 15) + 1;
        for (int ct= this.cellCursor.length - 1; ct >= 0; --ct) {
            this.cellCursor[ct] = 0;
        }
        // merges the depth-sorted cell lists with the sprite list, painting in depth order
        boolean renderingLoop = true;
        int lastDepth = -1;
        Sprite lastSprite = null;
        int orderedPos = 0;
        while (renderingLoop) {
            // Each pass picks the lowest-depth head among the scanned cells. On equal depths the
            // later cell in row order wins, because the test is <=.
            int selectedCell = -1;
            int selectedIndex = -1;
            int selectCellDepth = Integer.MAX_VALUE;
            int row = startRow;
            while (row < endRow) {
                int col = startCol;
                while (col < endCol) {
                    final int cellIdx = col + row * 16;
                    int pos = this.cellCursor[cellIdx];
                    Sprite[] cell;
                    if ((cell = this.cellSprites[cellIdx]) != null && pos < cell.length) {
                        int iterationDepth = cell[pos].depth;
                        // The sprite just painted, or one below the last painted depth, is
                        // skipped, so a sprite seen in several cells is painted once while other
                        // sprites of equal depth still paint (one that follows an equal-depth
                        // sprite in another cell may paint twice).
                        if (iterationDepth < lastDepth || cell[pos] == lastSprite) {
                            ++this.cellCursor[cellIdx];
                            pos = this.cellCursor[cellIdx];
                            if (pos >= cell.length) {
                                ++col;
                                continue;
                            }
                            iterationDepth = cell[pos].depth;
                        }
                        if (iterationDepth <= selectCellDepth) {
                            selectedCell = cellIdx;
                            selectedIndex = pos;
                            selectCellDepth = iterationDepth;
                        }
                    }
                    ++col;
                }
                ++row;
            }
            if (selectedCell == -1) {
                renderingLoop = false;
                continue;
            }
            // List sprites with lower depth are painted before the chosen cell sprite, and those
            // of equal depth after it. This assumes the list is in ascending depth, as sortSprites
            // leaves it. List sprites are painted whatever their position.
            while (orderedPos < this.count && this.sprites[orderedPos].depth < selectCellDepth) {
                this.sprites[orderedPos].paint(g);
                ++orderedPos;
            }
            // The cursor is not advanced here: on the next pass this head equals lastSprite and is
            // skipped.
            this.cellSprites[selectedCell][selectedIndex].paint(g);
            lastSprite = this.cellSprites[selectedCell][selectedIndex];
            lastDepth = selectCellDepth;
        }
        // List sprites deeper than the last cell sprite are painted after all cells run out.
        while (orderedPos < this.count) {
            this.sprites[orderedPos].paint(g);
            ++orderedPos;
        }
        // Undoing the translate before restoreState returns the Graphics to the caller's origin.
        g.translate(SpriteLayer.scrollX, SpriteLayer.scrollY);
        GraphicsUtil.restoreState(g, this.clipBounds);
        
    }
    
    public void clear() {
        // Nulls every slot up to capacity, not just the first count slots.
        for (int i = 0; i < this.capacity; ++i) {
            this.sprites[i] = null;
        }
        this.count = 0;
    }
    
    public void setScroll(int x, int y) {
        SpriteLayer.scrollX = x;
        SpriteLayer.scrollY = y;
    }

    /**
     * Exchange sort into ascending depth: each later sprite with a lower depth is swapped into
     * slot i. For example, depths 3,1,2 become 1,3,2 and then 1,2,3. The sort is not stable, so
     * sprites of equal depth can change order.
     */
    public void sortSprites() {
        for (int i = 0; i < this.count; ++i) {
            for (int j = i + 1; j < this.count; ++j) {
                if (this.sprites[j].depth >= this.sprites[i].depth) {
                    continue;
                }
                Sprite tmp = this.sprites[i];
                this.sprites[i] = this.sprites[j];
                this.sprites[j] = tmp;
            }
            
        }
    }
   
}
