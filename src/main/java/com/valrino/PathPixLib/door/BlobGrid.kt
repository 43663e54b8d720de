/*
 * Builds and queries a board for blob puzzles, where each BlobCell covers a rectangle of grid
 * positions. createCells loads the cells from the puzzle loader and fills a row-by-column table so
 * that every covered position points to its owning cell. Only after that does it link the doors.
 * toGridPoint turns pixels into grid positions, and getCellsInRect uses it to map a pixel
 * rectangle to cells through getCellAt. The sizing methods choose the cell size, tile set and
 * scale from the cell count and the memory class.
 */
package com.valrino.PathPixLib.door

import android.graphics.Rect
import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.PuzzleActivity2
import com.valrino.PathPixLib.PuzzleFragment
import com.valrino.PixLib.CellRange
import com.valrino.PixLib.MutableIntPoint
import kotlin.math.floor

class BlobGrid : PuzzleFragment() {
    
    private lateinit var grid: Array<Array<Cell>>
    
    override fun getCellRect(span: Int, rect: Rect): Rect {
        rect.apply {
            set(0, 0, span * Companion.cellSize, span * Companion.cellSize)
            if (Companion.margin > 0) {
                // With margin 10, cellSize 48 and span 2, the rect 0,0,96,96 shifts by -38 to
                // -38,-38,58,58.
                offset(Companion.margin - Companion.cellSize, Companion.margin - Companion.cellSize)
            }
            return rect
        }
    }
    
    override fun getCellAt(row: Int, col: Int): Cell? {
        return if (isValidPosition(row, col)) grid[row][col] else null
    }
    
    override fun toGridPoint(x: Float, y: Float): MutableIntPoint {
        // y maps to the row, x to the column
        val localX = x - Companion.margin.toFloat()
        // floor sends points above or left of the margin to negative indices (-1 rather than 0),
        // so getCellAt rejects them.
        val row = floor(((y - Companion.margin.toFloat()) / Companion.cellSize.toFloat()).toDouble()).toInt()
        val col = floor((localX / Companion.cellSize.toFloat()).toDouble()).toInt()
        return MutableIntPoint(row, col)
    }
    
    override fun getCellsInRect(rect: Rect): Iterable<Cell> {
        return LinkedHashSet<Cell>(Companion.margin).apply {
            // converts corners
            val topLeft = toGridPoint(rect.left.toFloat(), rect.top.toFloat())
            // Rect right and bottom are exclusive, so subtracting one keeps the last covered pixel
            // and avoids spilling into the next cell.
            val bottomRight = toGridPoint(rect.right - 1F, rect.bottom - 1F)
            for (pos in CellRange(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y)) {
                // Out-of-grid positions return null and are skipped, and the set keeps each
                // multi-position cell only once.
                getCellAt(pos)?.let { cell -> this.add(cell) }
            }
        }
    }
    
    override fun chooseCellSize(memoryClassMb: Int) {
        // For example, 2000 cells on a 16 MB memory class give 40.
        val length = if (cellCount > 1024 && memoryClassMb < 24) 40 else 48
        setCellSize(length)
    }
    
    override fun layoutBounds(play: PuzzleActivity2) {
        setMargin(play.boardMargin)
        boundsRectRef.set(0, 0, Companion.colCount * Companion.cellSize, Companion.rowCount * Companion.cellSize)
        boundsRectRef.offset(Companion.margin, Companion.margin)
        innerRectRef.set(boundsRectRef)
        // A negative inset grows innerRect by the margin on every side.
        innerRectRef.inset(-Companion.margin, -Companion.margin)
    }
    
    override fun createCells(play: PuzzleActivity2, levelId: Int) {
        drawingMode = Cell.CellKind.PICTURE
        readPuzzleData()
        cells = Array<Cell>(puzzleLoader.solutionCount) { BlobCell(it) }
        forEach { cell -> cell.load(puzzleLoader) }
        // Every slot starts as cells[0], and any position no cell covers keeps it.
        grid = Array(Companion.rowCount) { Array(Companion.colCount) { cells[0] } }
        for (cell in this) {
            cell as BlobCell
            for (row in cell.minRow()..cell.maxRow()) {
                for (col in cell.minCol()..cell.maxCol()) {
                    grid[row][col] = cell
                }
            }
        }
        forEach {
            // This runs as a separate pass, only after every cell is loaded and placed in grid.
            cell -> (cell as BlobCell).linkDoors()
        }
        puzzleLoader.close()
    }
    
    override fun getTileSetId(play: PuzzleActivity2): Int {
        val level = play.getMemoryClassMb()
        return when {
            cellCount <= 1024 -> 0
            cellCount <= 2500 -> if (level < 64) 1 else 0
            // Counts from 2501 to 4900 fall through to 1.
            cellCount > 4900 -> if (level < 64) 2 else 1
            else -> 1
        }
    }
    
    override fun getTileScale(play: PuzzleActivity2): Float {
        if (getTileSetId(play) == 0) {
            return 0F
        }
        val level = play.getMemoryClassMb()
        return when {
            cellCount <= 1024 -> 0F
            cellCount <= 2500 -> if (level < 64) 1F else 0F
            else -> if (level < 48) 0.5F else 1F
        }
    }
}
