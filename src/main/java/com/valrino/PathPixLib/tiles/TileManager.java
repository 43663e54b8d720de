/*
 * Keeps process-wide tile state in static fields behind a single instance: the tile sets for play
 * and view modes, their view sets and the shared bitmap cache. initTileSets must run before
 * initViews, which throws when a mode has no tile set. With a scale factor of zero one tile set
 * serves both modes and one view set is shared; otherwise play and view get separate sets. Cell
 * updates go to every active tile set, and destroy tears down views, bitmaps and tile sets in that
 * order.
 */
package com.valrino.PathPixLib.tiles;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.PuzzleFragment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;

/**
* Manages common bitmap cache and tile views
 */
public final class TileManager {
    public static final TileManager instance;
    
    public enum ViewMode {
        PLAY,
        VIEW;
    }
    
    private static final ArrayList<TileSet> activeTileSets;
    private static final TileBitmapCache bitmapPool;
    private static final ArrayList<TileViewSet> managedViews;
    private static final EnumMap<ViewMode, TileViewSet> viewsByMode;
    private static final EnumMap<ViewMode, TileSet> tilesByMode;
    
    private TileManager() {
    }
    
    public final TileBitmapCache getBitmapPool() {
        return bitmapPool;
    }
    
    public final TileSet getTileSet(TileManager.ViewMode tvsm) {
        return tilesByMode.get(tvsm);
    }
    
    /**
     * Changes the cache's limit; shrinking it evicts the least recently used tiles at once.
     */
    public final void resizePool(int maxSize) {
        bitmapPool.resize(maxSize);
    }
    
    public final void initViews(Activity play) {
        viewsByMode.clear();
        managedViews.clear();
        TileSet tsPlay = instance.getTileSet(TileManager.ViewMode.PLAY);
        if (tsPlay == null)
            throw new NullPointerException();
        TileViewSet tvsPlay = new TileViewSet(play, tsPlay);
        viewsByMode.put(TileManager.ViewMode.PLAY, tvsPlay);
        managedViews.add(tvsPlay);
        TileSet tsView = instance.getTileSet(TileManager.ViewMode.VIEW);
        if (tsView == null)
            throw new NullPointerException();
        TileViewSet tvsView;
        // A second view set is built only for a distinct tile set, so single-pane mode shares one
        // view set between both modes.
        if ((tsView != tsPlay)) {
            tvsView = new TileViewSet(play, tsView);
            managedViews.add(tvsView);
        }
        else
            tvsView = tvsPlay;
        viewsByMode.put(TileManager.ViewMode.VIEW, tvsView);
    }
    
    public final void bindViewGroup(ViewGroup vg) {
        TileViewSet tvs = getViewFor(TileManager.ViewMode.VIEW);
        if (tvs != null)
            tvs.addViews(vg);
        // The play views are added only when there are two tile sets; in single-pane mode they are
        // the same set as the view ones.
        if (!instance.isSinglePane()) {
            TileViewSet tvs2 = getViewFor(TileManager.ViewMode.PLAY);
            if (tvs2 != null)
                tvs2.addViews(vg);
        }
    }
    
    /**
     * Forwards a cell change with its stamp to every active tile set.
     */
    public final void queueDrawAll(final Cell C, final long stamp) {
        Iterator it = activeTileSets.iterator();
        while (it.hasNext()) {
            ((TileSet) it.next()).update(C, stamp);
        }
    }
    
    public final void initTileSets(PuzzleFragment G, int scaleFactor) {
        tilesByMode.clear();
        activeTileSets.clear();
        Rect boundsRect = G.getCellRect(5, new Rect());
        // A zero scale factor gives one tile set named COMBO that both modes use; otherwise the
        // view set is derived from the play set with that factor.
        TileSet tsPlay = new TileSet(G, scaleFactor == 0 ? "COMBO" : TileManager.ViewMode.PLAY.toString(), boundsRect);
        tilesByMode.put(TileManager.ViewMode.PLAY, tsPlay);
        activeTileSets.add(tsPlay);
        if ((scaleFactor == 0)) {
            tilesByMode.put(TileManager.ViewMode.VIEW, tsPlay);
            return;
        }
        TileSet tsView = new TileSet(G, TileManager.ViewMode.VIEW.toString(), tsPlay, scaleFactor);
        tilesByMode.put(TileManager.ViewMode.VIEW, tsView);
        activeTileSets.add(tsView);
    }
    
    public final void clearPool() {
        bitmapPool.resetAll();
    }
    
    public final void removeViews(ViewGroup vg) {
        Iterator it = managedViews.iterator();
        while (it.hasNext()) {
            ((TileViewSet) it.next()).removeViews(vg);
        }
    }
    
    public final void clearTileSet(TileManager.ViewMode tvsm) {
        TileSet ts = getTileSet(tvsm);
        if (ts != null)
            ts.releaseTiles();
    }
    
    public final void recycleBitmaps() {
        bitmapPool.flush();
    }
    
    public final TileViewSet getViewFor(TileManager.ViewMode tvsm) {
        return viewsByMode.get(tvsm);
    }
    
    /**
     * True with one tile set or none, including before initTileSets has run.
     */
    public final boolean isSinglePane() {
        return activeTileSets.size() <= 1;
    }
    
    /**
     * Enables the view set of the given mode and disables the other. In single-pane mode both
     * modes map to the same set, so it stays enabled. Returns null if any mode lacks a view set,
     * possibly after earlier modes were already toggled.
     */
    public final TileViewSet activate(TileManager.ViewMode activeMode) {
        TileViewSet activeViews = instance.getViewFor(activeMode);
        TileViewSet tvs;
        if (activeViews != null) {
            TileManager.ViewMode[] modes = TileManager.ViewMode.values();
            int count = modes.length;
            for (int idx = 0; idx < count; idx++) {
                TileManager.ViewMode ti = modes[idx];
                TileViewSet cur = instance.getViewFor(ti);
                if (cur == null)
                    return null;
                cur.setEnabled(cur == activeViews);
            }
            tvs = activeViews;
        }
        else
            tvs = null;
        return tvs;
    }
    
    public final void unloadViews() {
        Iterator it = managedViews.iterator();
        while (it.hasNext()) {
            ((TileViewSet) it.next()).unloadViews();
        }
    }
    
    /**
     * Views are unloaded before the bitmap cache is reset, and tile sets are recycled before being
     * forgotten; view sets get preloadViews before their lists are cleared.
     */
    public final void destroy() {
        unloadViews();
        bitmapPool.resetAll();
        Iterator tileSetIt = activeTileSets.iterator();
        while (tileSetIt.hasNext()) {
            ((TileSet) tileSetIt.next()).onRecycle();
        }
        tilesByMode.clear();
        activeTileSets.clear();
        Iterator viewSetIt = managedViews.iterator();
        while (viewSetIt.hasNext()) {
            ((TileViewSet) viewSetIt.next()).preloadViews();
        }
        viewsByMode.clear();
        managedViews.clear();
    }
    
    public final void refreshTileSets() {
        Iterator it = activeTileSets.iterator();
        while (it.hasNext()) {
            ((TileSet) it.next()).refreshTiles();
        }
    }
    
    static {
        instance = new TileManager();
        tilesByMode = new EnumMap(TileManager.ViewMode.class);
        activeTileSets = new ArrayList();
        managedViews = new ArrayList();
        viewsByMode = new EnumMap(TileManager.ViewMode.class);
        // The default LruCache entry size is one, so this caps the cache at 256 tile bitmaps.
        bitmapPool = new TileBitmapCache(256);
    }
}
