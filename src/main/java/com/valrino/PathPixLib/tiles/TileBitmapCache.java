/*
 * Holds tile bitmaps in an LRU cache keyed by tile, creating a bitmap on a miss and keeping one
 * evicted bitmap as a spare to reuse for the next miss. Eviction also resets the evicted tile and
 * hides its view.
 */
package com.valrino.PathPixLib.tiles;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.LruCache;

import com.valrino.PixLib.DrawPool;

public final class TileBitmapCache extends LruCache<Tile, Bitmap> {
    private final Object lock;
    /**
     * At most one spare is kept; a newer evicted bitmap replaces it.
     */
    private Bitmap spareBitmap;

    private boolean clearing;
    private int reuseCount;

    private void storeSpare(Bitmap spare) {
        if (spare == null)
            return;
        synchronized (lock) {
          spareBitmap = spare;
        }
    }

    private Bitmap takeSpare() {
        synchronized (lock) {
            Bitmap bmp = spareBitmap;
            spareBitmap = null;
            return bmp;
        }
    }

    @Override
    protected Bitmap create(Tile t) {
        // Resets the tile because a new or reused bitmap holds no valid content for it.
        t.reset();
        Bitmap rc = takeSpare();
        if (rc != null) {
            reuseCount++;
        } else {
            Rect bnds = DrawPool.Companion.obtainRect();
            t.getTileBounds(bnds);
            rc = Bitmap.createBitmap(bnds.width(), bnds.height(), Tile.companion.getBitmapConfig());
            DrawPool.Companion.releaseRect(bnds);
        }
        return rc;
    }

    @Override
    protected void entryRemoved(boolean evicted, Tile key, Bitmap oldValue, Bitmap newValue) {
        if (clearing) {
            return;
        }
        // Only evictions keep the bitmap, and only when no thread is using it; removals and
        // replacements drop it.
        if ((evicted && (oldValue != null)) && (key.getBitmapUser() == Tile.BitmapUser.NONE)) {
            storeSpare(oldValue);
        }
        key.reset();
        key.invalidateView();
        if ((newValue == null)) {
            key.setBitmapReady(false);
        }
    }

    public final void flush() {
        Bitmap spare = takeSpare();
        if (spare != null)
            spare.recycle();
    }

    public final void resetAll() {
        flush();
        super.evictAll();
        flush();
    }

    @Override
    public void trimToSize(int newMaxSize) {
        // A non-positive size empties the cache; entries removed then skip the spare and
        // tile-reset handling, and the spare is dropped afterwards.
        clearing = (newMaxSize <= 0);
        super.trimToSize(newMaxSize);
        if ((clearing)) {
            synchronized (lock) {
                spareBitmap = null;
            }
        }
        clearing = false;
    }

    public TileBitmapCache(int maxSize) {
        super(maxSize);
        lock = new Object();
    }
}
