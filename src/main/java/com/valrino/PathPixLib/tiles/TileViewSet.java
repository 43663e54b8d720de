/*
 * Wraps each tile of a TileSet in a TileView and holds the views both in a grid views[x][y] that
 * mirrors the tile indices and in viewList, ordered from the centre outward. Two things decide
 * which views draw: the enabled flag, which views read through isEnabled, and visibleRegion, a
 * subset of tileRegion kept by updateVisibleRegion. Draw and refresh calls touch every view when
 * the whole region is visible, and only the visible views otherwise. addViews places each view at
 * its padded tile rectangle in a ViewGroup, and removeViews hides and detaches them.
 */
package com.valrino.PathPixLib.tiles;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.DrawPool;
import com.valrino.PixLib.FixedLayout;
import com.valrino.PixLib.MutableIntPoint;
import com.valrino.logging.AppLog;

import java.util.ArrayList;

public final class TileViewSet {
    private final TileView[][] views;
    private final ArrayList<TileView> viewList;
    private final TileSet tileSet;
    private final int sFactor;
    private final CellRange tileRegion, visibleRegion;
    private final Rect tileRect;
    private final Rect bounds;
    private final String mode;
    private boolean enabled;

    /**
     * Create TileViewSet based on tile set
     * @param play fragment activity
     * @param myTS parameter tile list
     */
    public TileViewSet(Activity play, TileSet myTS) {
        tileSet = myTS;
        sFactor = tileSet.getSFactor();

        tileRegion = tileSet.getTileRegion(new CellRange());
        tileRect = tileSet.getTileRect(new Rect());
        bounds = tileSet.getBounds(new Rect());
        visibleRegion = new CellRange();

        mode = tileSet.getMode();

        views = new TileView[tileRegion.getRowCount()][];
        for (int x = 0 ; x < views.length ; ++ x) {
            views[x] = new TileView[tileRegion.getColCount()];
            for (int y = 0; y < views[x].length; ++y) {
                // Each TileView attaches itself to its tile in its own constructor.
                views[x][y] = new TileView(play, this, tileSet.getTile(x, y));
            }
        }

        // Built after views is filled, because it reads from that grid.
        viewList = orderedViews();
    }

    /**
     * Lists the views in rings from the center outward.
     *
     * @return ordered view list
     */
    private ArrayList<TileView> orderedViews() {
        // Needs at least one row and one column. The centre is one index on odd sizes and two on
        // even sizes: w = 4 gives r = 2 and l = 1, while w = 5 gives r = l = 2. The one, two or
        // four central views are added first, and then each loop pass grows the ring by one on
        // every side.
        int w = views.length;
        int h = views[0].length;
        int l, r, t, b;
        ArrayList<TileView> ordered = new ArrayList<>(tileSet.getTileCount());
        {
            r = w / 2;
            l = r;
            if (w % 2 == 0)
                -- l;
        }
        {
            b = h / 2;
            t = b;
            if (h % 2 == 0)
                -- t;
        }
        ordered.add(views[r][b]);
        if (t != b)
            ordered.add(views[r][t]);
        if (l != r) {
            ordered.add(views[l][t]);
            if (t != b)
                ordered.add(views[l][b]);
        }
        // Each pass walks the left side from b down to t, the top from l+1 to r-1, the right from
        // t to b and the bottom from r-1 down to l+1, so each corner is added once by a left or
        // right walk. For example, a 3x3 grid adds [1][1] first, and one pass adds the other
        // eight.
        while (l > 0 || r < w - 1 || t > 0 || b < h - 1) {
            -- l;
            ++ r;
            -- t;
            ++ b;
            // A side is skipped once it has moved past its edge, and the clamps keep the other
            // sides' walks inside the grid.
            if (l >= 0) {
                int lmin = Math.min(b, h-1);
                int lmax = Math.max(t, 0);
                if (lmin >= lmax) {
                    for (int tx = lmin; ; -- tx) {
                        ordered.add(views[l][tx]);
                        if (tx == lmax)
                            break;
                    }
                }
            }
            if (t >= 0) {
                int tmin = Math.max(l+1, 0);
                int tmax = Math.min(r-1, w-1);
                if (tmin <= tmax) {
                    for (int tx = tmin; ; ++ tx) {
                        ordered.add(views[tx][t]);
                        if (tx == tmax)
                            break;
                    }
                }
            }
            if (r <= w-1) {
                int rmin = Math.max(t, 0);
                int rmax = Math.min(b, h-1);
                if (rmin <= rmax) {
                    for (int ry = rmin; ; ++ry) {
                        ordered.add(views[r][ry]);
                        if (ry == rmax)
                            break;
                    }
                }
            }
            if (b <= h-1) {
                int bmin = Math.min(r-1, w-1);
                int bmax = Math.max(l+1, 0);
                if (bmin >= bmax) {
                    for (int by = bmin; ; -- by) {
                        ordered.add(views[by][b]);
                        if (by == bmax)
                            break;
                    }
                }
            }
        }
        return ordered;
    }

    private boolean isAllVisible() {
        return visibleRegion.sameAs(tileRegion);
    }

    public int getSFactor() {
        return sFactor;
    }

    public void removeViews(ViewGroup viewGroup) {
        for (TileView tileView : viewList) {
            tileView.hide();
            viewGroup.removeView(tileView);
        }
    }

    public void hideTiles(Tile t) {
        // Only a coarser tile, one with a higher zoom level, can cover several views of this set.
        if (t.getZoomLevel() <= sFactor) {
            AppLog.instance.log("t.sfactor = " + t.getZoomLevel() + " <= " + sFactor);
            return;
        }
        // Example: with this sFactor 0 and a tile at zoom level 2, delta is 4, so a tile at x 3
        // with min row 0 covers rows 12 to 15, cut at the region's max row.
        int delta = 1 << (t.getZoomLevel() - sFactor);
        int x1 = tileRegion.getMinRow() + delta * (t.getTileX() - tileRegion.getMinRow());
        int x2 = Math.min(x1 + delta - 1, tileRegion.getMaxRow());
        int y1 = tileRegion.getMinCol() + delta * (t.getTileY() - tileRegion.getMinCol());
        int y2 = Math.min(y1 + delta - 1, tileRegion.getMaxCol());

        for (int x = x1 ; x <= x2 ; ++ x)
            for (int y = y1; y <= y2 ; ++ y) {
                // hide also cancels the render of each covered view.
                views[x][y].hide();
            }
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Updates which views are on screen for the given area.
     *
     * @param gsrect visible area
     * @param refresh refresh views that come on screen
     * @return whether the visible region changed
     */
    public boolean updateVisibleRegion(Rect gsrect, boolean refresh) {
        // gsrect is copied into a pooled rect because intersect overwrites its receiver with the
        // overlap.
        Rect rect = DrawPool.Companion.obtainRect();
        rect.set(gsrect);
        CellRange region = DrawPool.Companion.obtainCellRange();
        if (!rect.intersect(bounds)) {
            region.setEmpty();
        } else if (rect.equals(bounds)) {
            region.copyFrom(tileRegion);
        } else {
            region.fitWithin(rect, tileRect, tileRect);
        }
        boolean changed = false;
        if (!visibleRegion.sameAs(region)) {
            // Views leaving the region go off screen before new ones come on, and only views in
            // the difference are touched.
            for (MutableIntPoint point : visibleRegion) {
                if (!region.contains(point))
                    views[point.getX()][point.getY()].setOnScreen(false);
            }
            for (MutableIntPoint point : region) {
                if (!visibleRegion.contains(point)) {
                    TileView view = views[point.getX()][point.getY()];
                    view.setOnScreen(true);
                    // A tile that already reports a ready bitmap is loaded again as it comes on
                    // screen.
                    if (view.isTileReady())
                        view.getTile().loadBitmap();
                    // refreshIfNeeded(true) may start a render for a tile that is not up to date.
                    if (refresh)
                        view.refreshIfNeeded(true);
                }
            }
            visibleRegion.copyFrom(region);
            changed = true;
        }
        // Both pooled objects are returned whether or not the region changed.
        DrawPool.Companion.recycleRect(rect);
        DrawPool.Companion.recycleCellRange(region);
        return changed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addViews(ViewGroup viewGroup) {
        Rect r = DrawPool.Companion.obtainRect();
        for (TileView tileView : viewList) {
            // Each view gets its padded rectangle, so neighbouring views overlap by 4 pixels
            // across each shared edge; views are added in centre-out order.
            tileSet.getTileRect(tileView.getTrow(), tileView.getTcol(), r);
            FixedLayout.LayoutParams lp = new FixedLayout.LayoutParams(r.width(), r.height(), r.left, r.top);
            viewGroup.addView(tileView, lp);
        }
        DrawPool.Companion.recycleRect(r);
    }

    /**
     * Request draw of all views, or only of the visible ones when not all are visible
     *
     * @param orStale passed on to each view's draw request
     */
    public void requestDrawAll(boolean orStale) {
        // A disabled set requests no draws.
        if (!enabled)
            return;

        if (isAllVisible()) {
            for (TileView view : viewList) {
                view.requestDraw(orStale);
            }
        } else {
            for (MutableIntPoint point : visibleRegion)
                views[point.getX()][point.getY()].requestDraw(orStale);
        }
    }

    public void unloadViews() {
        // Walks viewList backwards, from the outer ring to the centre.
        for (int tvIndex = viewList.size() ; -- tvIndex >= 0 ; )
            viewList.get(tvIndex).unloadTile();
    }

    public void refreshViews(boolean forDrawing) {
        if (!enabled)
            return;

        if (isAllVisible()) {
            for (TileView view : viewList)
                view.refreshIfNeeded(forDrawing);
        } else {
            for (MutableIntPoint point : visibleRegion)
                views[point.getX()][point.getY()].refreshIfNeeded(forDrawing);
        }
    }

    public void preloadViews() {
        for (TileView view : viewList)
            view.preloadTile();
    }

    public void loadPendingTiles() {
        // n caps the walk at the bitmap pool's size(); because viewList runs centre-out, the views
        // nearest the centre are the ones whose ready bitmaps are reloaded.
        int n = Math.min(tileSet.getTileCount(), TileManager.instance.getBitmapPool().size());
        for (int i = 0; i < n; i++) {
            Tile t = viewList.get(i).getTile();
            if (t.getBitmapReady())
                t.loadBitmap();
        }
    }

    public String toString() {
        return "tvs:" + mode + ":@" + sFactor;
    }
}
