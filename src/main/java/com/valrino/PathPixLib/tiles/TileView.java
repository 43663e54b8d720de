/*
 * Shows one tile as a View and scales the canvas by 1 << sFactor, so a coarser tile drawn at base
 * size fills its larger area. It draws only while its owning TileViewSet, held weakly, is enabled
 * and the view is marked on screen; otherwise it cancels the tile's render and turns invisible.
 * requestDraw and onDraw either show a cached or ready bitmap or start a render. A scaled view
 * that draws asks the PLAY view set to hide the finer views it covers.
 */
package com.valrino.PathPixLib.tiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.valrino.PixLib.DrawPool;

import java.lang.ref.WeakReference;

/**
 * Fixed-size View that contains a scaled tile
 */
@SuppressLint("ViewConstructor")
public final class TileView extends View {
    private final Tile tile;
    private final int sFactor;
    /**
     * False means no draw has happened since the last request, which lets onDraw try drawIfReady
     * once before starting a render.
     */
    private boolean drawn;
    private final int trow, tcol;
    private final WeakReference<TileViewSet> tvs;
    private boolean onScreen;
    /**
     * Visibility changes are posted so they run on the view's UI thread.
     */
    private final Runnable showTask = new Runnable() { @Override public void run() { setVisibility(VISIBLE); } };
    private final Runnable hideTask = new Runnable() { @Override public void run() { setVisibility(INVISIBLE); } };
    private final Runnable refreshTask = new Runnable() { @Override public void run() { requestDraw(false); } };

    public TileView(Activity play, TileViewSet tvs, Tile tile) {
        super(play);
        this.tile = tile;
        drawn = true;
        sFactor = tvs.getSFactor();
        trow = this.tile.getTileX();
        tcol = this.tile.getTileY();

        // A weak reference, so this view does not keep its set alive; once the reference is
        // cleared, isTvsEnabled reads false and the view hides.
        this.tvs = new WeakReference<>(tvs);

        this.tile.attachView(this);
    }

    private TileViewSet getTvs() {
        return tvs.get();
    }

    private boolean isTvsEnabled() {
        TileViewSet tvs = getTvs();
        return tvs != null && tvs.isEnabled();
    }

    /**
     * Request draw. If orLoad is set and the tile is not up to date, a render is started instead.
     *
     * @param orLoad start a render when the tile is not up to date
     */
    public void requestDraw(boolean orLoad) {
        if (isTileLocked() )
            return; // tile is being rendered

        boolean tvsEnabled = isTvsEnabled();

        if (!tvsEnabled) {
            if (isVisibleNow())
                hide();
            return;
        }

        if (!onScreen) {
            if (isVisibleNow())
                hide();
            return;
        }

        // A plain request (orLoad false) clears drawn, so the next onDraw tries drawIfReady before
        // it starts a render.
        drawn = orLoad;
        if (orLoad && !tile.isUpToDate()) {
            tile.startRender();
            drawn = false;
        } else {
            // An invisible view is shown through showTask; a visible one is redrawn with
            // postInvalidate, which may be called off the UI thread.
            if (!isVisibleNow())
                post(showTask);
            else
                postInvalidate();
        }
    }

    public boolean isVisibleNow() {
        return getVisibility() == VISIBLE;
    }

    public void refreshIfNeeded(boolean orLoad) {
        // Does nothing when the tile is clean and the view is already visible.
        if (tile.getDirty() || !isVisibleNow())
            requestDraw(orLoad);
    }

    public boolean isTileReady() {
        return tile.getBitmapReady();
    }

    public boolean isTileLocked() {
        return tile.isRendering();
    }

    public void postRefresh() {
        post(refreshTask);
    }

    public void postHide() {
        post(hideTask);
    }

    /**
     * Cancels any render before hiding; setVisibility runs directly here, while postHide defers it
     * to the UI thread.
     */
    public void hide() {
        unloadTile();
        if (isVisibleNow())
            setVisibility(INVISIBLE);
    }

    public void unloadTile() {
        tile.cancelRender();
    }

    public int getTcol() {
        return tcol;
    }

    public Tile getTile() {
        return tile;
    }

    public int getTrow() {
        return trow;
    }

    public void preloadTile() {
        tile.loadBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isTileLocked())
            return; // tile is being rendered

        boolean tvsEnabled = isTvsEnabled();

        if (!tvsEnabled) {
            if (isVisibleNow())
                hide();
            return;
        }

        if (!onScreen) {
            if (isVisibleNow())
                hide();
            return;
        }

        if (!isVisibleNow()) {
            post(showTask);
            return;
        }

        Paint paint = DrawPool.Companion.obtainPaint();
        // Bitmap filtering is turned on only for zoom level 0 tiles.
        if (tile.getZoomLevel() == 0)
            paint.setFilterBitmap(true);
        boolean cached = false;
        canvas.save();
        // For example, sFactor 1 doubles both axes.
        canvas.scale((float)(1 << sFactor), (float)(1 << sFactor));
        if (tile.drawCached(canvas, paint)) {
            drawn = true;
            cached = true;
        }
        // drawIfReady is the fallback only when nothing has been drawn since the last request.
        if (!cached && !drawn) {
            tile.drawIfReady(canvas, paint);
            drawn = true;
            cached = true;
        }
        canvas.restore();
        DrawPool.Companion.recyclePaint(paint);

        // Nothing came from the cache, so a render is started and drawn is cleared.
        if (!cached) {
            tile.startRender();
            drawn = false;
        }
        // Once a scaled tile shows, the PLAY set hides its own views under that tile; hideTiles
        // ignores tiles whose zoom level is not above that set's sFactor.
        if (cached && sFactor > 0 && isTvsEnabled()) {
            TileViewSet playViews = TileManager.instance.getViewFor(TileManager.ViewMode.PLAY);
            if (playViews != null) {
                playViews.hideTiles(tile);
            }
        }
    }

    public void setOnScreen(boolean onScreen) {
        this.onScreen = onScreen;
    }

    @Override
    public String toString() {
        return "tv[" + trow + ',' + tcol + "]@" + sFactor;
    }
}
