/*
 * Represents one grid tile of a tile set at a fixed zoom level and keeps its rendered image in the
 * shared bitmap pool, which is keyed by zoom and tile coordinates. The constructor collects the
 * cells overlapping the tile and builds a matrix from cell space to the padded bitmap. Redraws run
 * either on the calling thread through drawIfReady or on a background RenderTask. Both paths reach
 * renderToBitmap under the per-tile lock, with bitmapUser recording which side holds the bitmap. A
 * negative drawStamp forces a full repaint of every cell; otherwise only cells queued in
 * pendingDraws are painted over the cached image.
 */
package com.valrino.PathPixLib.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleActivity2;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PixLib.DrawPool;
import com.valrino.PixLib.TransformMatrix;
import com.valrino.logging.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
* Drawable Tile
 */
public final class Tile {
    /**
     * Which thread is currently using the tile's bitmap; the bitmap cache keeps an evicted bitmap
     * for reuse only when this is NONE.
     */
    public enum BitmapUser {
        UI, WORKER, NONE;
    }
    
    public static final Companion companion = new Companion();

    /**
     * Exposes the shared pixel format to callers outside the class, such as the bitmap cache when
     * it allocates a tile bitmap.
     */
    public static final class Companion {
        private Companion() {
            super();
        }
        
        public final Bitmap.Config getBitmapConfig() {
            return pixelFormat;
        }
    }

    /**
     * True when the tile rect is not fully inside the puzzle bounds; a full repaint then also
     * draws the highlight frame over the black background.
     */
    private final boolean partiallyOutside;
    /**
     * Cells overlapping the tile, gathered once in the constructor and all repainted on a full
     * redraw.
     */
    private final ArrayList<Cell> drawables = new ArrayList();
    /**
     * Held weakly so the tile does not keep its tile set alive; once the set is gone,
     * getTileBounds yields an empty rect.
     */
    private final WeakReference<TileSet> tileSetRef;
    private final int zoomLevel;
    private boolean bitmapReady;
    private final int tileX;
    private boolean dirty;
    /**
     * Id of the last completed draw, taken from PuzzleActivity.getNextId; a negative value means
     * the bitmap content is invalid and must be fully repainted.
     */
    private long drawStamp;
    private final TransformMatrix matrix;
    /**
     * Cells to repaint on the next incremental draw, popped in last-in first-out order.
     */
    private final Stack<Cell> pendingDraws;
    private BitmapUser bitmapUser;
    /**
     * Guards the bitmap between the UI thread and the render task; cancelRender also takes it.
     */
    private final Object lock;
    private RenderTask renderTask;
    private final int tileY;
    private WeakReference<TileView> viewRef;

    /**
     * RGB_565 uses two bytes per pixel and has no alpha channel.
     */
    private static final Bitmap.Config pixelFormat = Bitmap.Config.RGB_565;

    private static final class RenderTask extends AsyncTask {
        private final Tile tile;

        public RenderTask(Tile dtile) {
            super();
            tile = dtile;
        }

        /**
         * Returns true only when a bitmap was produced and the task was not cancelled meanwhile.
         * Cancellation is checked again inside the lock because cancelRender may have run while
         * this thread waited for it.
         */
        protected Boolean renderInBackground(Void... params) {
            if ((getView(tile) == null))
                return false;
            if (isCancelled())
                return false;
            boolean flag = false;
            synchronized (lock(tile)) {
                if (isCancelled())
                    return false;
                if ((tile.getBitmapUser() != BitmapUser.NONE))
                    AppLog.instance.log(("t.bmpUser = " + tile.getBitmapUser()));
                setBitmapUser(tile, BitmapUser.WORKER);
                if ((renderTile(tile) != null))
                    flag = true;
                setBitmapUser(tile, BitmapUser.NONE);
            }
            return Boolean.valueOf(flag && !isCancelled());
        }

        @Override
        public Object doInBackground(Object[] os) {
            return renderInBackground((Void[])os);
        }

        /**
         * Runs on the UI thread after the task is cancelled and hides the tile's view if one is
         * still attached.
         */
        protected void onRenderCancelled(Boolean b) {
            TileView tv = getView(tile);
            if (tv == null)
                return;
            tv.hide();
        }

        @Override
        public void onCancelled(Object o) {
            onRenderCancelled((Boolean)o);
        }

        /**
         * A false or null result (no view, no bitmap, or cancelled) posts nothing; otherwise the
         * view is asked to refresh, or hidden if the task reports cancelled.
         */
        protected void onRenderFinished(Boolean b) {
            if (b == null)
                return;
            if (!b)
                return;
            TileView tv = getView(tile);
            if (tv == null)
                return;
            if (isCancelled()) {
                tv.hide();
                return;
            }
            tv.postRefresh();
        }

        @Override
        public void onPostExecute(Object o) {
            onRenderFinished((Boolean)o);
        }

    }

    /**
     * Fills the given rect with the tile set's padded bitmap rect and returns that same rect. The
     * call passes no tile coordinates, so every tile of one set gets the same bitmap size.
     */
    public final Rect getTileBounds(Rect bmpRect) {
        TileSet ts = getTileSet();
        if (ts == null) {
            bmpRect.set(0, 0, 0, 0);
            return bmpRect;
        }
        ts.getPaddedRect(bmpRect);
        return bmpRect;
    }

    private final TileSet getTileSet() {
        return tileSetRef.get();
    }

    public final BitmapUser getBitmapUser() {
        return bitmapUser;
    }

    public final boolean getDirty() {
        return dirty;
    }

    public final boolean getBitmapReady() {
        return bitmapReady;
    }

    public final void setBitmapReady(boolean bitmapReady) {
        this.bitmapReady = bitmapReady;
    }

    private final TileView findView() {
        if ((viewRef != null))
            return viewRef.get();
        return null;
    }

    public final void detachView() {
        if ((viewRef != null))
            viewRef.clear();
    }

    public final void attachView(TileView tv) {
        detachView();
        viewRef = new WeakReference(tv);
    }

    /**
     * Ignored while a full repaint is pending, since that repaint draws every cell anyway.
     * Otherwise marks the tile dirty, and pushes the cell only when its stamp is below the last
     * draw stamp: with drawStamp 10, stamp 7 queues the cell, while stamp 12 only sets dirty.
     */
    public final void queueDraw(Cell cell, long stamp) {
        if (hasNoDrawStamp())
            return;
        dirty = true;
        if ((stamp < drawStamp))
            pendingDraws.push(cell);
    }

    /**
     * Returns null when no view is attached and records in bitmapReady whether a bitmap came back.
     * A cache miss creates the bitmap through TileBitmapCache.create, which resets the tile, so
     * the caller then sees it dirty with no draw stamp.
     */
    public final Bitmap loadBitmap() {
        if ((findView() == null))
            return null;
        Bitmap bmp = TileManager.instance.getBitmapPool().get(this);
        bitmapReady = (bmp != null);
        return bmp;
    }

    /**
     * Returns null without a puzzle fragment or bitmap. A clean bitmap is returned unchanged; a
     * dirty one is painted through a pooled canvas using the cell-to-bitmap matrix, fully or
     * incrementally depending on the draw stamp.
     */
    private final Bitmap renderToBitmap() {
        Bitmap bmp;
        PuzzleFragment f = PuzzleActivity2.Companion.getGrid();
        if (f != null) {
            bmp = loadBitmap();
            if (bmp != null) {
                if (!dirty)
                    return bmp;
                Canvas canvas = DrawPool.Companion.obtainCanvas();
                canvas.setBitmap(bmp);
                canvas.setMatrix(matrix);
                if (hasNoDrawStamp()) {
                    canvas.drawColor(Color.BLACK);
                    if (partiallyOutside) {
                        PuzzleActivity2 activity = PuzzleActivity2.Companion.getActive();
                        if (activity != null)
                            f.drawHighlight(canvas, activity.getLayoutData().getNormalFrame());
                    }
                }
                drawQueued(canvas);
                DrawPool.Companion.releaseCanvas(canvas);
                return bmp;
            }
        }
        return null;
    }

    /**
     * Takes the new id before painting, so the stored stamp marks the start of this draw. A full
     * repaint draws all cells and drops the queued ones it already covers; an incremental one
     * drains the stack. Afterwards the tile is clean and the stamp updated.
     */
    private final void drawQueued(Canvas canvas) {
        if (!dirty)
            return;
        if ((findView() == null))
            return;
        long drawTime = PuzzleActivity.Companion.getNextId();
        dirty = false;
        if (hasNoDrawStamp()) {
            Iterator it = drawables.iterator();
            while (it.hasNext()) {
                ((Cell)it.next()).drawCell(canvas, null);
            }
            pendingDraws.clear();
        }
        else {
            while ((!pendingDraws.isEmpty())) {
                pendingDraws.pop().drawCell(canvas, null);
            }
        }
        drawStamp = drawTime;
    }

    /**
     * Requires both clean content and a bitmap obtained from the pool.
     */
    public final boolean isUpToDate() {
        return (!dirty && bitmapReady);
    }

    /**
     * Draws only an already-rendered bitmap and never renders; returns false while a render task
     * is pending or running. The dirty check is repeated after loadBitmap because a cache miss
     * there recreates and resets the tile.
     */
    public final boolean drawCached(Canvas canvas, Paint pt) {
        if (isUpToDate()) {
            if (isRendering())
                return false;
            // No task is pending or running at this point, so any finished task reference is
            // dropped.
            renderTask = null;
            boolean wasDrawn = false;
            synchronized (lock) {
                if ((bitmapUser != BitmapUser.NONE))
                    AppLog.instance.log(("bmpUser = " + bitmapUser));
                bitmapUser = BitmapUser.UI;
                Bitmap bmp = loadBitmap();
                if (bmp != null) {
                    if (!dirty) {
                        canvas.drawBitmap(bmp, 0.0f, 0.0f, pt);
                        wasDrawn = true;
                    }
                }
                bitmapUser = BitmapUser.NONE;
            }
            return wasDrawn;
        }
        return false;
    }

    /**
     * Renders on the calling thread if needed, then draws the bitmap at the canvas origin. It is
     * skipped while a background render is pending or running, so the two paths do not paint the
     * same bitmap.
     */
    public final boolean drawIfReady(Canvas canvas, Paint pt) {
        if (isRendering())
            return false;
        boolean wasDrawn = false;
        synchronized (lock) {
        if ((bitmapUser != BitmapUser.NONE))
            AppLog.instance.log(("bmpUser = " + bitmapUser));
        bitmapUser = BitmapUser.UI;
        Bitmap bmp = renderToBitmap();
        if (bmp != null) {
            canvas.drawBitmap(bmp, 0.0f, 0.0f, pt);
            wasDrawn = true;
        }
        bitmapUser = BitmapUser.NONE;
        }
        return wasDrawn;
    }

    public final int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * A cancelled task keeps reporting RUNNING until it ends, which startRender checks separately.
     */
    public final boolean isRendering() {
        RenderTask task = renderTask;
        AsyncTask.Status st = (task == null ? null : task.getStatus());
        return ((st == AsyncTask.Status.PENDING) || (st == AsyncTask.Status.RUNNING));
    }

    public final boolean hasNoDrawStamp() {
        return (drawStamp < 0);
    }

    /**
     * Starts a new background render unless one is pending or running and not cancelled; a
     * cancelled one is replaced.
     */
    public final void startRender() {
        if (isRendering()) {
            RenderTask task = renderTask;
            if ((task == null) || !task.isCancelled())
                return;
        }
        renderTask = new RenderTask(this);
        renderTask.execute(new Void[0]);
    }

    /**
     * Cancels without interrupting the worker. Taking the lock makes this wait for a render
     * already in progress. The reference is cleared in every case.
     */
    public final void cancelRender() {
        if (isRendering()) {
            synchronized (lock) {
                RenderTask task = renderTask;
                if (task != null)
                    task.cancel(false);
            }
        }
        renderTask = null;
    }

    public final void invalidateView() {
        TileView view = findView();
        if (view == null)
            return;
        view.postHide();
    }

    /**
     * Marks the tile for a full repaint: queued cells are dropped and the stamp goes negative.
     */
    public final void reset() {
        pendingDraws.clear();
        dirty = true;
        drawStamp = -1l;
    }

    /**
     * Builds the matrix mapping the tile's cell-space rect onto the padded bitmap rect with FILL
     * scaling, so each axis scales independently. The temporary rects come from DrawPool and are
     * returned before the constructor ends.
     */
    public Tile(PuzzleFragment G, TileSet tset, int tileX, int tileY) {
        super();
        this.tileX = tileX;
        this.tileY = tileY;
        bitmapUser = BitmapUser.NONE;
        lock = new Object();
        dirty = true;
        drawStamp = -1;
        pendingDraws = new Stack();
        zoomLevel = tset.getSFactor();
        tileSetRef = new WeakReference(tset);
        Rect tsRect = tset.getTileRect(this.tileX, this.tileY, new Rect());
        G.getCellsInRect(tsRect).forEach(drawables::add);
        RectF bmpRect = DrawPool.Companion.obtainRectF();
        Rect tRect = DrawPool.Companion.obtainRect();
        getTileBounds(tRect);
        bmpRect.set(tRect);
        matrix = new TransformMatrix();
        RectF cellRect = DrawPool.Companion.obtainRectF();
        cellRect.set(tsRect);
        matrix.setRectToRect(cellRect, bmpRect, Matrix.ScaleToFit.FILL);
        DrawPool.Companion.releaseRect(tRect);
        DrawPool.Companion.releaseRectF(bmpRect);
        DrawPool.Companion.releaseRectF(cellRect);
        Rect rBounds = G.getBoundsRect(new Rect());
        partiallyOutside = !rBounds.contains(tsRect);
        reset();
    }

    @Override
    public String toString() {
        return (((("tile[" + tileX) + ",") + tileY) + "]@") + zoomLevel;
    }

    /**
     * Matches equals, so tiles with equal zoom and coordinates share one cache entry; for example,
     * zoom 2, x 3, y 4 gives (2*31+3)*31+4 = 2019.
     */
    @Override
    public int hashCode() {
        return (((zoomLevel) * 31 + tileX) * 31 + tileY);
    }

    @Override
    public boolean equals(Object o) {
        if ((this == o))
            return true;
        if ((o == null) || !getClass().equals(o.getClass()))
            return false;
        Tile t = (Tile)o;
        return (zoomLevel == t.zoomLevel && (tileX == t.tileX && tileY == t.tileY));
    }

    // Accessors used by the background render task
    public static final TileView getView(Tile receiver) {
        return receiver.findView();
    }

    public static final void setBitmapUser(Tile receiver, Tile.BitmapUser value) {
        receiver.bitmapUser = value;
    }

    public static final Object lock(Tile receiver) {
        return receiver.lock;
    }

    public static final Bitmap renderTile(Tile receiver) {
        return receiver.renderToBitmap();
    }

    public static final Bitmap.Config getPixelFormat() {
        return pixelFormat;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }
}
