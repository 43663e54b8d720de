/*
 * Looks up a cell in the flat array by row-major index, or returns null when isValidPosition
 * rejects the position.
 */
package com.valrino.PathPixLib.door;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleFragment;

public abstract class BaseLayout extends PuzzleFragment {
    @Override
    public Cell getCellAt(int row, int column) {
        return this.isValidPosition(row, column) ? this.getCells()[row * Companion.getColCount() + column] : null;
    }
}
