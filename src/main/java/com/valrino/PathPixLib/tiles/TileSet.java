/*
 * Divides a puzzle fragment's inner rectangle into a grid of fixed-size tiles and keeps, for each
 * cell of the fragment, the tiles that cell overlaps, so a changed cell can queue redraws on just
 * those tiles. A base set (sFactor 0) is built from a tile rectangle moved onto the bounds origin,
 * while a subordinate set reuses the base set's tile rectangle scaled by 1 << sFactor. Both
 * constructors fill the tiles grid first and the per-cell lists second, because the lists point
 * into that grid. Tiles are indexed [x][y], with x the row and y the column.
 */
package com.valrino.PathPixLib.tiles;

import android.graphics.Point;
import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.MutableIntPoint;
import com.valrino.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

public final class TileSet {
    private final Rect bounds;
    private final CellRange tileRegion;
    private final Rect tileRect;
    private final Rect paddedRect;
    private final Tile[][] tiles;
    private final int sFactor;
    private final Tile[][] cellTiles; // tiles overlapping each cell, indexed by cell
    private final String mode;

    public TileSet(PuzzleFragment G, String mode, Rect tileBase) {
        this.sFactor = 0;
        this.mode = mode;

        bounds = G.getInnerRect(new Rect());

        Point boundsOrigin = new Point(bounds.left, bounds.top);
        // Finds which tile of the tileBase grid holds the top-left corner of bounds; the caller's
        // tileBase Rect is then shifted in place, not copied.
        MutableIntPoint initial = CellRange.factory.locate(boundsOrigin, tileBase, new MutableIntPoint());

        // moves the given tile base onto the tile holding the bounds origin
        tileBase.offset(tileBase.width() * initial.getY(), tileBase.height() * initial.getX());
        tileRect = new Rect(tileBase);
        // The tile size plus 2 pixels on each side, the same size getTileRect(row, col, r) returns
        // after its -2 inset; a 256x256 tile gives 260x260.
        paddedRect = new Rect(0, 0, tileBase.width() + 4, tileBase.height() + 4);

        tileRegion = (new CellRange()).fitWithin(bounds, tileBase, tileBase);
        // Tiles are indexed [x][y], with x running over the region's rows.
        tiles = new Tile[tileRegion.getRowCount()][];
        for (int x = 0 ; x < tiles.length ; ++ x) {
            tiles[x] = new Tile[tileRegion.getColCount()];
            for (int y = 0; y < tiles[x].length; ++ y)
                tiles[x][y] = new Tile(G, this, x, y);
        }
        // Must follow the tiles loop, because tilesOverlapping reads both tiles and tileRegion.
        cellTiles = new Tile[G.getCellListSize()][];
        for (int i = 0; i < cellTiles.length; ++ i)
            cellTiles[i] = tilesOverlapping(G.getCell(i));
    }

    /**
     * Create subordinate TileSet
     *
     * @param G game fragment
     * @param mode mode name
     * @param baseTS the base tile set (its sFactor must be 0)
     * @param sFactor scale exponent relative to the base set; must not be negative
     */
    public TileSet(PuzzleFragment G, String mode, TileSet baseTS, int sFactor) {
        this.sFactor = sFactor;
        this.mode = mode;

        bounds = G.getInnerRect(new Rect());

        // Both checks run before 1 << sFactor and the base set's rectangles are used.
        if (sFactor < 0)
            AppLog.instance.die("sFactor is negative: " + sFactor);
        if (baseTS.sFactor != 0)
            AppLog.instance.die("baseTS sFactor is not 0: " + baseTS.sFactor);

        // Example: sFactor 2 gives factor 4, so a 256x256 base tile becomes 1024x1024, anchored at
        // the base tile's top-left corner.
        int factor = 1 << sFactor;
        Rect newBase = new Rect(0, 0, baseTS.tileRect.width() * factor, baseTS.tileRect.height() * factor);
        newBase.offset(baseTS.tileRect.left, baseTS.tileRect.top);
        tileRect = new Rect(newBase);
        // The padding keeps the base set's size and is not multiplied by factor.
        paddedRect = baseTS.getPaddedRect(new Rect());
        tileRegion = (new CellRange()).fitWithin(bounds, tileRect, tileRect);
        tiles = new Tile[tileRegion.getRowCount()][];
        for (int x = 0 ; x < tiles.length ; ++ x) {
            tiles[x] = new Tile[tileRegion.getColCount()];
            for (int y = 0; y < tiles[x].length; ++ y)
                tiles[x][y] = new Tile(G, this, x, y);
        }
        cellTiles = new Tile[G.getCellListSize()][];
        for (int i = 0; i < cellTiles.length; ++ i)
            cellTiles[i] = tilesOverlapping(G.getCell(i));
    }

    /**
     * Fits the cell's scaled rectangle against tileRect, with the tile (0, 0) rectangle grown by 2
     * pixels per side as the padding argument. Positions outside tileRegion are dropped, and a
     * null cell yields an empty array.
     */
    private Tile[] tilesOverlapping(Cell c) {
        if (c == null)
            return new Tile[0];

        CellRange region = new CellRange();
        Rect cellRect = new Rect();
        Rect padded = getTileRect(0, 0, new Rect());
        c.scaleRect(cellRect);
        region.fitWithin(cellRect, tileRect, padded);

        MutableIntPoint[] rawCells = region.toCells();

        List<MutableIntPoint> cells = new ArrayList<>();
        for (MutableIntPoint cell : rawCells) {
            if (tileRegion.contains(cell))
                cells.add(cell);
        }
        Tile[] myTiles = new Tile[cells.size()];
        for (int i = 0; i < myTiles.length; ++i)
            myTiles[i] = tiles[cells.get(i).getX()][cells.get(i).getY()];
        return myTiles;
    }

    public int getSFactor() {
        return sFactor;
    }

    /**
     * Example: tileRect (0,0,256,256), row 1, col 2: the offset moves it 512 across and 256 down
     * to (512,256,768,512), and the -2 inset grows it to (510,254,770,514).
     */
    public Rect getTileRect(int row, int col, Rect r) {
        r = getTileRect(r);
        r.offset(r.width() * col, r.height() * row);
        r.inset(-2, -2);
        return r;
    }

    public Rect getTileRect(Rect r) {
        r.set(tileRect);
        return r;
    }

    public Tile getTile(int x, int y) {
        return tiles[x][y];
    }

    public CellRange getTileRegion(CellRange gc) {
        gc.copyFrom(tileRegion);
        return gc;
    }

    /**
     * Queues a draw of the given cell on every tile it overlaps
     *
     * @param cell changing cell
     * @param stamp value passed on to each tile's queued draw
     */
    public void update(Cell cell, long stamp) {
        // cell.getIndex() must be below the cell list size at construction time.
        Tile[] tiles = cellTiles[cell.getIndex()];
        // Each tile queues its own draw; nothing is drawn here.
        for (Tile tile : tiles)
            tile.queueDraw(cell, stamp);
    }

    public Rect getPaddedRect(Rect r) {
        r.set(paddedRect);
        return r;
    }

    public void onRecycle() {

    }

    public String getMode() {
        return mode;
    }

    public Rect getBounds(Rect r) {
        r.set(bounds);
        return r;
    }

    /**
     * Only tiles that report a ready bitmap are taken out of the shared bitmap pool; the Tile
     * objects stay in the grid.
     */
    public void releaseTiles() {
        for (Tile[] tis : tiles)
            for (Tile ti :tis) {
                if (ti.getBitmapReady())
                    TileManager.instance.getBitmapPool().remove(ti);
            }
    }

    public String toString() {
        return "TS@" + mode;
    }

    public int getTileCount() {
        // Counts the positions in tileRegion, the same region whose row and column counts size the
        // tiles grid.
        return tileRegion.getCellCount();
    }

    public void refreshTiles() {
        for (Tile[] tileArray : tiles) {
            for (Tile ti : tileArray)
                ti.reset();
        }
    }
}
