/*
 * Draws a grid of tile numbers taken from one or more equal-size tile sheets. Each sheet holds
 * tileCount tiles of tileWidth by tileHeight in row order. Tile 0 is empty, and tile t uses sheet
 * (t-1)/tileCount at position (t-1)%tileCount within it. paint visits only the cells under the
 * current clip. It draws each tile by clipping to the tile's cell and drawing the whole sheet
 * offset so the wanted tile lands there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends Sprite {

    protected byte[] tiles;
    protected Image[] tileImages;
    protected int tileCount;
    protected int columns;
    protected int rows;
    protected int imageHeight;
    protected int imageWidth;
    protected int tileHeight;
    protected int tileWidth;
    protected static int[] clipBuffer = new int[4];

    public TileMap(int columns, int rows, Image[] tileImages, int tileWidth, int tileHeight) {
        super(columns * tileWidth, rows * tileHeight);
        this.columns = columns;
        this.rows = rows;
        setTileImages(tileImages, tileWidth, tileHeight);
        this.tiles = new byte[this.columns * this.rows];
    }

    public byte getTile(int col, int row) {
        int tile = 0;
        // Coordinates outside the map read as 0, so paint can step past the edges safely.
        if (0 <= col && col < this.columns && 0 <= row && row < this.rows) {
            tile = this.tiles[col + row * this.columns];
        }
        return (byte)tile;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        GraphicsUtil.saveClip(g, TileMap.clipBuffer);
        // Counts the tile columns the clip can touch, allowing for a partial tile at each end. For
        // example, with 16-pixel tiles a clip width of 176 gives 11 + 1 = 12 columns and 180 gives
        // 11 + 2 = 13.
        int tilesClipW = clipW / this.tileWidth + (clipW % this.tileWidth == 0 ? 1 : 2);
        int tilesClipH = clipH / this.tileHeight + (clipH % this.tileHeight == 0 ? 1 : 2);
        final int startTRow = GraphicsUtil.floorDivide(clipY, this.tileHeight);
        final int endTRow = startTRow + tilesClipH;
        final int startTCol = GraphicsUtil.floorDivide(clipX, this.tileWidth);
        final int endTCol = startTCol + tilesClipW;
        int col = startTCol;
        while (col < endTCol) {
            int row = startTRow;
            while (row < endTRow) {
                int tile = getTile(col, row);
                // Stored bytes are signed, so values above 127 read as negative and are skipped
                // like 0.
                if (tile > 0) {
                    // Example with 64x32 sheets and 16x16 tiles, so tileCount is 8: tile 14 gives
                    // index 13, sheet 1 and sub-tile 5. Its source x is 80 % 64 = 16 and its
                    // source y is (80 / 64) * 16 = 16.
                    int tileIdx = tile - 1;
                    int subTile = tileIdx % this.tileCount;
                    int tileRX = subTile * this.tileWidth % this.imageWidth;
                    int tileRY = subTile * this.tileWidth / this.imageWidth * this.tileHeight;
                    int imgIdx = tileIdx / this.tileCount;
                    // Tiles are placed from the origin at col * tileWidth; the Sprite x and y are
                    // not applied.
                    int renderX = col * this.tileWidth;
                    int renderY = row * this.tileHeight;
                    if (renderX < clipX + clipW && renderY < clipY + clipH) {
                        // Clipping to the tile's cell, cut to the caller's clip, keeps the rest of
                        // the sheet from showing.
                        GraphicsUtil.setClipRect(g, renderX, renderY, this.tileWidth, this.tileHeight);
                        GraphicsUtil.intersectClip(g, clipX, clipY, clipW, clipH);
                        g.drawImage(this.tileImages[imgIdx], renderX - tileRX, renderY - tileRY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                ++row;
            }
            ++col;
        }
        // Restores the clip saved before the loop.
        GraphicsUtil.setClipArray(g, TileMap.clipBuffer);
        }

    public void setTile(int col, int row, byte tile) {
        // Unlike getTile there is no range check: the flat index col + row * columns is written
        // directly.
        tiles[col + row * this.columns] = tile;
    }

    public void setTileImages(Image[] images, int tileWidth, int tileHeight) {
        // Only the first image is measured, so every sheet is taken to have its size. For example,
        // a 64x32 sheet with 16x16 tiles gives tileCount (64/16) * (32/16) = 8.
        int imageWidth = images[0].getWidth();
        int imageHeight = images[0].getHeight();
        this.tileImages = images;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileCount = this.imageWidth / this.tileWidth * (this.imageHeight / this.tileHeight);
    }
}
