/*
 * Draws the puzzle board: on each redraw it fetches the active PuzzleActivity2 and its
 * PuzzleFragment, paints the highlight for the layout's preview window frame, then scales the
 * fragment's bitmap into the fragment's bounds rectangle.
 */
package com.valrino.PathPixLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class BoardView extends View {
    public BoardView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing needs the activity, the fragment and its bitmap; if any one is null, nothing is
        // drawn.
        PuzzleActivity2 activity = PuzzleActivity2.Companion.getActive();
        if (activity == null)
            return;

        PuzzleFragment puzzleFragment = PuzzleActivity2.Companion.getGrid();
        if (puzzleFragment == null)
            return;
        Bitmap bitmapBack = puzzleFragment.getBitmap();
        if (bitmapBack == null) {
            return;
        }

        puzzleFragment.drawHighlight(canvas, activity.getLayoutData().getPreviewWinFrame());

        Rect boundRect = puzzleFragment.getBoundsRect(new Rect());
        Rect srcRect = new Rect(0, 0, bitmapBack.getWidth(), bitmapBack.getHeight());
        Paint drawPaint = new Paint();
        // With filtering off, scaled pixels keep hard edges instead of being blended.
        drawPaint.setFilterBitmap(false);
        canvas.drawBitmap(bitmapBack, srcRect, boundRect, drawPaint);
    }
}
