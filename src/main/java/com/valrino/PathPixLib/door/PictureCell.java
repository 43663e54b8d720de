package com.valrino.PathPixLib.door;

import android.graphics.Canvas;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.valrino.PathPixLib.Cell.CellKind;
import com.valrino.PathPixLib.PuzzleLoader;

/**
 * A cell that is drawn in picture mode when its depth matches the loaded value.
 */
public final class PictureCell extends RectCell {

    private boolean showPicture;

    public PictureCell(int index) {
        super(index);

    }

    /**
     * The picture shows only when the depth equals the loader's first count. The depth is set to
     * the second count only then and is otherwise left unchanged.
     */
    private final void updatePicture(int layer, int layerCount) {
        showPicture = (getDepth() == layer);
        if( showPicture){
            setDepth(layerCount);
        }
    }

    public final boolean isConnectable() {
        return showPicture;
    }

    @Override
    public void drawCellFrame(@NonNull Canvas canvas, @NonNull Rect cellRect, @NonNull CellKind drawMode) {
        CellKind cm = drawMode;
        // While the picture shows, the frame is drawn in PICTURE mode whatever mode is asked for.
        if (showPicture) cm = CellKind.PICTURE;

        super.drawCellFrame(canvas, cellRect, cm);
    }

    @Override
    public void load(@NonNull PuzzleLoader loader) {
        super.load(loader);
        // Runs after the base load has read the cell, so the picture state follows the newly loaded
        // values.
        updatePicture(loader.getFirstCount(),loader.getSecondCount());
    }

    @Override
    public void drawOutline(@NonNull Canvas canvas, @NonNull Rect cellRect, CellKind canvasMode) {
        CellKind cm = canvasMode;
        if (showPicture)
            cm = CellKind.PICTURE;

        super.drawOutline(canvas, cellRect, cm);
    }

}
