/*
 * Extends PuzzleView so that entering play mode brings an empty cell into view. This happens when
 * the grid lies off screen or no empty cell is visible. From START the view jumps straight to the
 * nearest empty cell; from other modes it animates there in AUTOSCROLL mode. stopAutoscroll
 * cancels that animation, applies the saved target matrix and continues into the requested mode.
 * During a fling with no empty cell visible, the fling is stopped once it is within 16 of its end
 * on both axes. viewRect holds the fragment's bounds and scratchRange the visible cell range, both
 * reused across calls.
 */
package com.valrino.PathPixLib;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Scroller;

import com.valrino.PathPixLib.door.CookieGrid;
import com.valrino.PathPixLib.tiles.TileViewSet;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.DrawPool;
import com.valrino.PixLib.TransformMatrix;
import com.valrino.logging.AppLog;

/**
 * Implements the scrolling view for the puzzle fragment.
 */
public final class PuzzleScrollView extends PuzzleView {
    private final Rect  viewRect;
    private final CellRange scratchRange;

    public PuzzleScrollView(PuzzleActivity2 play, Bundle bundle, PpzReader ppread, PuzzleFragment G){
        super(play, bundle, ppread, G);
        viewRect = new Rect();
        scratchRange = new CellRange();
        G.getBoundsRect(viewRect);
    }

    /**
     * Needs scratchRange filled by isCellOutOfView first. It passes the nearest empty cell's
     * scaled centre and a copy of the current matrix to computeTargetMatrix, then releases the
     * pooled rect, point and copy.
     */
    private TransformMatrix getEmptyCellTarget( CookieGrid grid ){
        Cell cell = grid.getNearestEmptyCell(scratchRange);
        Rect cellRect = cell.scaleRect(DrawPool.Companion.obtainRect());
        PointF pr = DrawPool.Companion.obtainPointF();
        pr.set( cellRect.exactCenterX(),cellRect.exactCenterY());

        TransformMatrix mat = DrawPool.Companion.obtainMatrix();
        mat.set(getMatrix());
        TransformMatrix target =  computeTargetMatrix(pr, mat);

        DrawPool.Companion.releaseRect(cellRect);
        DrawPool.Companion.releasePointF(pr);
        DrawPool.Companion.releaseMatrix(mat);
        return target;
    }

    private void startAutoScroll( CookieGrid grid ){
        // The mode is set before animating, so stopAutoscroll later sees AUTOSCROLL. The 500 ms
        // animation moves the view translation.
        setCurMode(PuzzleView.Mode.AUTOSCROLL);
        TransformMatrix mat = getEmptyCellTarget(grid);
        // stopAutoscroll reads this saved target back as the final position.
        setSavedMatrix(mat);
        PointF tv = mat.getTranslation(DrawPool.Companion.obtainPointF());
        animate().translationX(tv.x).translationY(tv.y).setDuration(500).start();
        DrawPool.Companion.releasePointF(tv);
    }

    /**
     * True when the puzzle's screen rect misses the view, or when no empty cell lies in the
     * visible range. As a side effect it fills scratchRange, which getEmptyCellTarget relies on.
     */
    private boolean  isCellOutOfView( CookieGrid grid){
        Rect r = mapRectToScreen(DrawPool.Companion.obtainRect());
        boolean res = !r.intersect(viewRect);
        if ( !res ) {
            Cell firstc = grid.getCell(0);
            Rect cellRect = firstc.scaleRect(DrawPool.Companion.obtainRect());
            scratchRange.fitAround(r, cellRect, cellRect);
            DrawPool.Companion.releaseRect(cellRect);
            res = !grid.hasEmptyCell(scratchRange);
        }
        DrawPool.Companion.releaseRect(r);
        return res;
    }

    @Override
    public void stopAutoscroll(PuzzleView.Mode nextMode){
        // Has no effect outside AUTOSCROLL. The listener is removed during cancel so the
        // cancellation does not reach it, then restored.
        if (getCurMode() == PuzzleView.Mode.AUTOSCROLL ){
            animate().setListener(null);
            animate().cancel();
            animate().setListener(getAnimatorListener());
            // Applying the saved target makes an interrupted scroll end where the animation would
            // have.
            TransformMatrix start = getSavedMatrix(new TransformMatrix());
            setMatrix(start);

            centerOnTouch();
            // enterPlayMode still sees AUTOSCROLL here, so it does not start another scroll.
            if ( nextMode == PuzzleView.Mode.PLAY) {
                enterPlayMode(start);
            }
            else {
                enterMode(nextMode);
            }
        }
    }

    @Override
    protected void onFlingUpdate(PuzzleFragment G, TileViewSet ptvw, Scroller flinger, ValueAnimator va ){
        super.onFlingUpdate(G, ptvw, flinger, va);
        CookieGrid grid = (CookieGrid)G;
        Rect sRect = mapRectToScreen(DrawPool.Companion.obtainRect());
        if (!sRect.intersect(this.viewRect)) {
            AppLog.instance.log("srect " + sRect + " and puzzrect " + this.viewRect + " are disjoint");
            DrawPool.Companion.releaseRect(sRect);
            return;
        }

        Rect cellRect = grid.getCellAt(0, 0).scaleRect(DrawPool.Companion.obtainRect());
        scratchRange.fitAround(sRect, cellRect, cellRect);
        // With no empty cell visible, a fling close to its end is stopped; for example, current x
        // 100 with final x 110 and a y gap of at most 16 stops it.
        if (!grid.hasEmptyCell(scratchRange)) {
            int dx = Math.abs(flinger.getCurrX() - flinger.getFinalX());
            int dy = Math.abs(flinger.getCurrY() - flinger.getFinalY());
            if ( dx <= 16 && dy <=16){
                flinger.forceFinished(true);
            }
        }
        DrawPool.Companion.releaseRect(sRect);
        DrawPool.Companion.releaseRect(cellRect);
    }

    @Override
    protected void enterPlayMode(TransformMatrix mat) {
        PuzzleView.Mode curMode = getCurMode();
        CookieGrid grid = (CookieGrid) PuzzleActivity2.Companion.getGrid();
        // Without a grid no visibility check is made.
        if (grid != null) {
            if (isCellOutOfView(grid)) {
                // From START it jumps to the empty cell without animating. While already
                // autoscrolling it keeps the given matrix. From any other mode it starts the
                // animated scroll and returns without entering play mode.
                switch (curMode) {
                    case START:
                        super.enterPlayMode(getEmptyCellTarget(grid));
                        centerOnTouch();
                        return;
                    case AUTOSCROLL:

                        break;
                    default:
                        startAutoScroll(grid);
                        return;
                }
            }
            super.enterPlayMode(mat);
        } else
            super.enterPlayMode(mat);
    }

}
