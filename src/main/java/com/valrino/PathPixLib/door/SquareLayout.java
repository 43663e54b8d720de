/*
 * Lays out a square-grid puzzle. It picks a cell size from the cell count and memory class, sizes
 * the board, creates and loads rectangular cells, and maps pixels to a row and column.
 * getCellsInRect converts the rect's corners with toGridPoint and returns every existing cell
 * between them without further hit testing, since squares fill their grid slots exactly.
 */
package com.valrino.PathPixLib.door;

import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleActivity2;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.MutableIntPoint;

import java.util.ArrayList;

public class SquareLayout extends BaseLayout {
    @Override
    public Rect getCellRect(int length, Rect rect) {
        // Example: length 3, cellSize 48 and margin 10 give (0, 0, 144, 144), which is shifted to
        // (-38, -38, 106, 106).
        rect.set(0, 0, Companion.getCellSize() * length, length * Companion.getCellSize());
        if (Companion.getMargin() > 0) {
            rect.offset(Companion.getMargin() - Companion.getCellSize(), Companion.getMargin() - Companion.getCellSize());
        }

        return rect;
    }

    @Override
    protected MutableIntPoint toGridPoint(float x, float y) {
        // Returns (row, column); with margin 10 and cellSize 48, pixel (60, 100) gives row
        // floor(90 / 48) = 1 and column floor(50 / 48) = 1.
        return new MutableIntPoint((int) Math.floor((double) ((y - (float) Companion.getMargin()) / (float) Companion.getCellSize())), (int) Math.floor((double) ((x - (float) Companion.getMargin()) / (float) Companion.getCellSize())));
    }

    @Override
    public Iterable<Cell> getCellsInRect(Rect R) {
        MutableIntPoint topLeft = this.toGridPoint((float) R.left, (float) R.top);
        // Uses the last pixel inside the rect. With margin 10 and cellSize 48, rect (10, 10, 58,
        // 58) maps both corners to (0, 0) and selects one cell, whereas using 58 would reach row
        // and column 1.
        MutableIntPoint bottomRight = this.toGridPoint((float) (R.right - 1), (float) (R.bottom - 1));
        CellRange range = new CellRange(topLeft.getX(), topLeft.getY(), bottomRight.getX(), bottomRight.getY());
        ArrayList<Cell> cells = new ArrayList<>(range.getCellCount());

        for (MutableIntPoint pt : range) {
            Cell ce = this.getCellAt(pt);
            if (ce != null) {
                cells.add(ce);
            }
        }

        return cells;
    }

    @Override
    protected void chooseCellSize(int memoryClassMb) {
        // Above 1024 cells with a memory class under 24 MB, the minimum drops to 40.
        this.setCellSize(this.getCellCount() > 1024 && memoryClassMb < 24 ? 40 : 48);
    }

    @Override
    protected void layoutBounds(PuzzleActivity2 play) {
        this.setMargin(play.getBoardMargin());
        this.getBoundsRectRef().set(0, 0, Companion.getColCount() * Companion.getCellSize(), Companion.getRowCount() * Companion.getCellSize());
        this.getBoundsRectRef().offset(Companion.getMargin(), Companion.getMargin());
        this.getInnerRectRef().set(this.getBoundsRectRef());
        // Example: a 10 by 10 grid with cellSize 48 and margin 8 gives bounds (8, 8, 488, 488),
        // and the inner rect grows to (0, 0, 496, 496).
        this.getInnerRectRef().inset(-Companion.getMargin(), -Companion.getMargin());
    }

    @Override
    protected void createCells(PuzzleActivity2 play, int levelId) {
        this.setDrawingMode(Cell.CellKind.PICTURE);
        this.readPuzzleData();
        Cell[] cells = new Cell[Companion.getRowCount() * Companion.getColCount()];
        int length = cells.length;

        for (int idx = 0; idx < length; idx++) {
            cells[idx] = new RectCell(idx);
        }

        this.setCells(cells);

        for (Cell it : this) {
            it.load(this.getPuzzleLoader());
        }

        this.getPuzzleLoader().close();
    }

    @Override
    public int getTileSetId(PuzzleActivity2 play) {
        int size = play.getMemoryClassMb();
        if (this.getCellCount() <= 1024) {
            return 0;
        } else if (this.getCellCount() <= 2500) {
            return size < 64 ? 1 : 0;
        } else {
            // Above 2500 cells the test uses getCellListSize: tile set 2 needs more than 4900 and
            // under 64 MB, and every other case gets 1.
            return this.getCellListSize() > 4900 && size < 64 ? 2 : 1;
        }
    }

    @Override
    public float getTileScale(PuzzleActivity2 play) {
        int tileSetId = this.getTileSetId(play);
        float weight;
        if (tileSetId == 0) {
            weight = 0.0F;
        } else {
            // For 1025 to 2500 cells, a nonzero tile set already implies under 64 MB, so the scale
            // is 1.0. Above 2500 cells the scale is 1.0 from 48 MB up and 0.5 below.
            int size = play.getMemoryClassMb();
            if (this.getCellCount() <= 1024) {
                weight = 0.0F;
            } else if (this.getCellCount() <= 2500) {
                weight = size < 64 ? 1.0F : 0.0F;
            } else {
                weight = size >= 48 ? 1.0F : 0.5F;
            }
        }

        return weight;
    }
}
