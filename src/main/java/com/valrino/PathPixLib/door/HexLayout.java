/*
 * Lays out a hexagonal puzzle board. It picks a cell height and a shared tile width from the cell
 * count and memory class, sizes the board, creates and loads hex cells, and maps pixels back to
 * cells. toGridPoint turns a pixel into a grid position using one row coordinate and two diagonal
 * coordinates. getCellsInRect scans a widened range of those positions and keeps the cells whose
 * hexagon overlapsTile confirms. Every hit test and size calculation reads the tile width and cell
 * size that chooseCellSize sets.
 */
package com.valrino.PathPixLib.door;

import android.graphics.Rect;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleActivity2;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.MutableIntPoint;

import java.util.ArrayList;

public final class HexLayout extends BaseLayout {
    /**
     * Single shared HexBounds instance; HexBounds has a private constructor, so this field is how
     * layoutBounds reaches rectFor.
     */
    public static final HexBounds factory;
    /**
     * Static, so every instance shares the tile width last set by chooseCellSize.
     */
    private static int tileSize;

    public static int getTileSize() {
        return tileSize;
    }

    static {
        factory = new HexLayout.HexBounds();
    }

    // Checks a point against the cell's hexagon using the row coordinate and both diagonal coordinates.
    private final boolean hitsHex(HexCell cell, float x, float y) {
        // Left edge of the column, e.g. column 3 with tileSize 32 gives 144, plus the margin.
        int left = cell.getRow() * 3 * tileSize / 2 + Companion.getMargin();
        // Cells with odd values of getRow start half a cell lower. The point must then fall
        // strictly inside a band two units wide on each of the three axes, which outlines a
        // flat-topped hexagon. With tileSize 32, cellSize 56, margin 0 and a cell at (0, 0), the
        // row band requires 0 < y < 56. At y = 0 the diagonals allow only 16 < x < 48, and at y =
        // 28 they widen to 0 < x < 64.
        int top = (cell.getColumn() * 2 + cell.getRow() % 2) * Companion.getCellSize() / 2 + Companion.getMargin();
        // rowCoord ignores x, so this limit is just 2 * top / cellSize.
        float rowLimit = this.rowCoord((float) (tileSize + left), (float) top);
        float row = this.rowCoord(x, y);
        if (row <= rowLimit) {
            return false;
        } else {
            // On the row axis a span of 2 is exactly one cell height, from top to top + cellSize.
            float band = 2;
            if (row >= rowLimit + band) {
                return false;
            }
            float leftCoord = (float) left;
            // Measured at the left corner, halfway down the cell, where the hexagon's two left
            // edges meet.
            float diagonalALimit = this.diagonalA(leftCoord, (float) (Companion.getCellSize() / 2 + top));
            float diagonalAValue = this.diagonalA(x, y);
            if (diagonalAValue <= diagonalALimit) {
                return false;
            } else if (diagonalAValue >= diagonalALimit + band) {
                return false;
            } else {
                float diagonalBLimit = this.diagonalB(leftCoord, (float) (top + Companion.getCellSize() / 2));
                float diagonalBValue = this.diagonalB(x, y);
                return diagonalBValue > diagonalBLimit && diagonalBValue < diagonalBLimit + band;
            }
        }
    }

    /**
     * Returns false when the rectangle misses the cell's scaled bounding rect or overlaps it with
     * zero area. Returns true when any corner of the rectangle lies inside the hexagon. Otherwise
     * the overlap counts when it is at least tileSize wide, or when it is narrower but at least
     * half a cell tall.
     */
    private final boolean overlapsTile(HexCell cell, Rect rect) {
        if (cell == null) {
            return false;
        } else {
            Rect cellRect = cell.scaleRect(new Rect());
            Rect overlap = new Rect(rect);
            if (!overlap.intersect(cellRect)) {
                return false;
            } else if (overlap.width() != 0 && overlap.height() != 0) {
                boolean result = true;
                if (hitsHex(cell, rect.left, rect.top)) {
                    return true;
                } else if (hitsHex(cell, rect.right, rect.top)) {
                    return true;
                } else if (hitsHex(cell, rect.right, rect.bottom)) {
                    return true;
                } else if (hitsHex(cell, rect.left, rect.bottom)) {
                    return true;
                } else if (overlap.width() < tileSize) {
                    if (overlap.height() >= Companion.getCellSize() / 2) {
                        return true;
                    }

                    result = false;
                }

                return result;
            } else {
                return false;
            }
        }
    }

    /**
     * Row axis in half-cell units; because x is not used, every point on a horizontal line has the
     * same value.
     */
    private final float rowCoord(float x, float y) {
        return 2.0f * y / (float) Companion.getCellSize();
    }

    /**
     * Adding diagonalA and diagonalB cancels the y terms and leaves 2x/tileSize, which toGridPoint
     * uses to find the column.
     */
    private final float diagonalA(float x, float y) {
        return x / (float) tileSize - 0.5f + y / (float) Companion.getCellSize();
    }

    /**
     * Mirror of diagonalA with the y term subtracted, so at y = cellSize / 2 both give x /
     * tileSize.
     */
    private final float diagonalB(float x, float y) {
        return x / (float) tileSize + 0.5f - y / (float) Companion.getCellSize();
    }

    @Override
    public Rect getCellRect(int length, Rect rect) {
        // Each cell takes 2 * tileSize of width and one cellSize of height, and a positive margin
        // shifts the block back by one tile and one cell. For example, length 3, tileSize 32,
        // cellSize 56 and margin 10 give (-22, -46, 170, 122).
        rect.set(0, 0, length * 2 * tileSize, length * Companion.getCellSize());
        if (Companion.getMargin() > 0) {
            rect.offset(Companion.getMargin() - tileSize, Companion.getMargin() - Companion.getCellSize());
        }

        return rect;
    }

    @Override
    protected MutableIntPoint toGridPoint(float x, float y) {
        float localX = x - (float) Companion.getMargin();
        float localY = y - (float) Companion.getMargin();
        // Example with tileSize 32, cellSize 56, margin 0 and pixel (60, 40): row = floor(80 / 56)
        // = 1, the diagonals floor to 2 and 1 so column = floor(3 / 3) = 1, and cellRow = floor((1
        // - 1) / 2) = 0.
        int row = (int) (float) Math.floor((double) this.rowCoord(localX, localY));
        // The floored diagonals add up to about 2x / tileSize, and columns sit 1.5 tiles apart, so
        // dividing by 3 gives the column.
        int column = (int) (float) Math.floor(((int) (float) Math.floor((double) this.diagonalA(localX, localY))
                + (int) (float) Math.floor((double) this.diagonalB(localX, localY))) / 3.0f);
        // Odd columns sit half a cell lower, so one is taken off their half-cell row count before
        // halving.
        int cellRow = (int) (float) Math.floor((row - column % 2) / 2.0f);
        return new MutableIntPoint(cellRow, column);
    }

    @Override
    public Iterable<Cell> getCellsInRect(Rect R) {
        MutableIntPoint topLeft = this.toGridPoint((float) R.left, (float) R.top);
        // right - 1 and bottom - 1 are the last pixels inside the rect, because Rect's right and
        // bottom edges are exclusive.
        MutableIntPoint bottomRight = this.toGridPoint((float) (R.right - 1), (float) (R.bottom - 1));
        // The first coordinate is widened by one on each side, so cells whose hexagon reaches the
        // rect beyond the corners' grid positions are still tested. overlapsTile then drops the
        // ones that don't touch it.
        CellRange range = new CellRange(topLeft.getX() - 1, topLeft.getY(), bottomRight.getX() + 1, bottomRight.getY());
        ArrayList<Cell> cells = new ArrayList<>();

        for (MutableIntPoint point : range) {
            HexCell cell = (HexCell) this.getCellAt(point);
            if (cell != null && this.overlapsTile(cell, R)) {
                cells.add(cell);
            }
        }

        return cells;
    }

    @Override
    protected void chooseCellSize(int memoryClassMb) {
        int tile;
        // Grids over 1000 cells with a memory class under 24 MB use the smaller tile.
        if (this.getCellCount() > 1000 && memoryClassMb < 24) {
            this.setCellSize(48);
            tile = 28;
        } else {
            this.setCellSize(56);
            tile = 32;
        }

        tileSize = tile;
    }

    @Override
    protected void layoutBounds(PuzzleActivity2 play) {
        // The margin is set first because rectFor receives it through getMargin.
        this.setMargin(play.getBoardMargin());
        this.getBoundsRectRef().set(factory.rectFor(Companion.getRowCount(), Companion.getColCount(), Companion.getCellSize(), tileSize, Companion.getMargin()));
        this.getInnerRectRef().set(this.getBoundsRectRef());
        // Negative insets grow the inner rect by the margin on every side of the bounds.
        this.getInnerRectRef().inset(-Companion.getMargin(), -Companion.getMargin());
    }

    @Override
    protected void createCells(PuzzleActivity2 play, int levelId) {
        this.setDrawingMode(Cell.CellKind.MOSAIC);
        this.readPuzzleData();
        Cell[] cells = new Cell[Companion.getRowCount() * Companion.getColCount()];
        int length = cells.length;

        for (int index = 0; index < length; ++index) {
            cells[index] = new HexCell(index);
        }

        // Cells are installed before the loop below, which walks this fragment and loads each cell
        // from the puzzle loader. The loader is closed only after all of them have loaded.
        this.setCells(cells);

        for (Cell cell : this) {
            cell.load(this.getPuzzleLoader());
        }

        this.getPuzzleLoader().close();
    }

    @Override
    public int getTileSetId(PuzzleActivity2 play) {
        int size = play.getMemoryClassMb();
        if (this.getCellCount() <= 1000) {
            return 0;
        } else {
            return size < 24 ? 1 : 0;
        }
    }

    @Override
    public float getTileScale(PuzzleActivity2 play) {
        // Both methods test the same cell count and memory class, so the scale is 1.0 exactly when
        // the tile set is 1, and 0.0 in every other case.
        if (this.getTileSetId(play) == 0) {
            return 0.0f;
        } else {
            int size = play.getMemoryClassMb();
            if (this.getCellCount() <= 1000) {
                return 0.0f;
            } else {
                return size < 24 ? 1.0f : 0.0f;
            }
        }
    }

    public static final class HexBounds {
        private HexBounds() {
        }

        public final Rect rectFor(int rows, int columns, int cellSize, int tile, int margin) {
            // Hexagons 2 tiles wide sit 1.5 tiles apart, giving (3c + 1) / 2 tiles across, and the
            // half-cell column offset adds half a cell of height. For example, a 10 by 10 grid
            // with cellSize 56, tileSize 32 and margin 8 gives 496 by 588 at (8, 8).
            Rect rect = new Rect(0, 0, (columns * 3 + 1) * tile / 2, (rows * 2 + 1) * cellSize / 2);
            rect.offset(margin, margin);
            return rect;
        }
    }
}
