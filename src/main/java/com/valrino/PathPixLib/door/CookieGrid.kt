package com.valrino.PathPixLib.door

import com.valrino.PathPixLib.Cell
import com.valrino.PathPixLib.PuzzleActivity2
import com.valrino.PixLib.CellRange
import com.valrino.logging.AppLog

class CookieGrid : SquareLayout() {
    private var columns = 0
    private var rows = 0
    
    override fun createCells(play: PuzzleActivity2, levelId: Int) {
        drawingMode = Cell.CellKind.PICTURE
        readPuzzleData()
        cells = Array<Cell>(Companion.rowCount * Companion.colCount) { PictureCell(it) }
        columns = Companion.colCount
        rows = Companion.rowCount
        forEach { cell -> cell.load(puzzleLoader) }
        puzzleLoader.close()
    }
    
    fun hasEmptyCell(contents: CellRange): Boolean = findEmptyCell(contents) != null
    
    /**
     * Finds and returns the free cell nearest to the given range.
     * If there is no such cell, the cell in the middle of the grid is returned.
     */
    fun getNearestEmptyCell(contents: CellRange): PictureCell {
        // first try: is there a cell in the group that is already free?
        findEmptyCell(contents)?.run { return this }
        // second try: grow the range one ring at a time and check each new border line
        var minCol = contents.minCol
        var maxCol = contents.maxCol
        var minRow = contents.minRow
        var maxRow = contents.maxRow
        // Each pass pushes each side out by one and checks only the new line, so every cell of a
        // ring is tested once. The loop ends when no side can grow, meaning the whole grid was
        // searched.
        var grew: Boolean
        
        do {
            grew = false
            // column left of the range, top to bottom
            if (minCol > 0) {
                // Bounds move before the scan, so later lines in the same pass include the corners
                // already reached. Rows 2..3 and columns 2..3 scan column 1, then row 4, column 4,
                // and row 1.
                minCol--
                for (row in minRow..maxRow) {
                    // Bounds stay inside the grid, so the lookup is never null. The cast holds
                    // because createCells makes only PictureCells.
                    val cell = getCellAt(row, minCol) as PictureCell
                    if (!cell.isConnectable()) return cell
                }
                grew = true
            }
            // row below the range, left to right
            if (maxRow < Companion.rowCount - 1) {
                maxRow++
                for (col in minCol..maxCol) {
                    val cell = getCellAt(maxRow, col) as PictureCell
                    if (!cell.isConnectable()) return cell
                }
                grew = true
            }
            // column right of the range, bottom to top
            if (maxCol < Companion.colCount - 1) {
                maxCol++
                for (row in maxRow downTo minRow) {
                    val cell = getCellAt(row, maxCol) as PictureCell
                    if (!cell.isConnectable()) return cell
                }
                grew = true
            }
            // row above the range, right to left
            if (minRow > 0) {
                minRow--
                for (col in maxCol downTo minCol) {
                    val cell = getCellAt(minRow, col) as PictureCell
                    if (!cell.isConnectable()) return cell
                }
                grew = true
            }
        } while (grew)
        // fallthrough, danger!
        AppLog.instance.log("could not find any fg cells: this can't happen!")
        // Reached only when no cell in the grid is free, and the centre cell is returned whatever
        // its state. A 7-row, 9-column grid gives row 3, column 4.
        return getCellAt(
            Companion.rowCount / 2,
            Companion.colCount / 2
        ) as PictureCell
    }
    
    /**
     * finds and returns the first free cell of the range, or null if there is none
     */
    fun findEmptyCell(contents: CellRange): PictureCell? {
        // An empty range returns null.
        for (pos in contents) {
            val cell = getCellAt(pos) as PictureCell
            if (!cell.isConnectable()) {
                return cell
            }
        }
        return null
    }
}
