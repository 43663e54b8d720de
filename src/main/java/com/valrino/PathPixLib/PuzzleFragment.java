/*
 * Holds the cell grid of a path-drawing puzzle and the path state laid over it. initPuzzle sets
 * the shared row and column counts, lets a subclass build the cells and bounds, then gathers
 * grouped cells into the endpoints array that most path logic walks. Saved paths arrive as two
 * door bytes per cell through readPaths, are checked and rebuilt into chains by validatePaths, and
 * go back out through writePaths in the same order. tryMove grows or shrinks a path under touch,
 * and updateComplete keeps the complete flag that updateWinState and isPendingComplete depend on.
 * A preview bitmap is cached under a lock and is either loaded from a stored image or drawn from
 * cell outlines at a small scale.
 */
package com.valrino.PathPixLib;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.valrino.PathPixLib.PuzzleActivity2.FrameData;
import com.valrino.PathPixLib.tiles.TileManager;
import com.valrino.PixLib.DrawPool;
import com.valrino.PixLib.MutableIntPoint;
import com.valrino.PixLib.TransformMatrix;
import com.valrino.logging.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Iteration yields the cell array in index order; subclasses supply the cells, the geometry
 * lookups and the layout.
 */
public abstract class PuzzleFragment extends Fragment implements Iterable<Cell> {
    /**
     * A subclass fills this through setCells during createCells; iterator and getCell index it
     * directly, so it must be set before any loop over this fragment.
     */
    protected Cell[] cells;

    /**
     * Stays -1 until initPuzzle copies the puzzle number; readPuzzleData and ensureBitmap pass it
     * on.
     */
    private int levelId = -1;

    private final PuzzleLoader puzzleFile = new PuzzleLoader();


    /**
     * Grouped cells in iteration order, built once by collectEndpoints; most path passes walk only
     * these rather than the full grid.
     */
    private Cell[] endpoints;
    /**
     * Subclasses write both rectangles in place through getBoundsRectRef and getInnerRectRef,
     * while the public getters hand out copies.
     */
    private final Rect boundsRect = new Rect();
    private final Rect innerRect = new Rect();

    /**
     * Set by updateComplete and forced true by finishBoard; pendingComplete only counts while this
     * is also true.
     */
    private boolean complete;
    private boolean pendingComplete;
    private boolean initialized;

    public Cell.CellKind drawingMode;

    /**
     * Volatile so ensureBitmap can test it without the lock; every write happens inside
     * bitmapLock.
     */
    private volatile Bitmap cachedBitmap;

    private final Object bitmapLock = new Object();

    /**
     * In tryMove only DIDGROW and DIDSHRINK follow an edit of the path; every other value is
     * returned with the path untouched.
     */
    public enum MoveResult {
        NULLCELL("new cell is null"),
        ATTOUCH("at touchcell"),
        BADDIR("dir to new cell is illegal"),
        CANGROW("can grow"),
        CANSHRINK("can shrink"),
        DIDGROW("grew path"),
        DIDSHRINK("shrank curpath"),
        BLOCKED("blocked by wall"),
        ALREADYCOMPLETE("path is already complete"),
        CANNOTJOINTOCOMPLETE("the path at new cell is already complete"),
        MUSTJOINTOENDCELL("new cell is not the last cell of its path"),
        LENGTHMISMATCH("must connect to a path with the same sollength"),
        WRONGTOTALLENGTH("sum of path lengths not correct"),
        COLORMISMATCH("path colors do not match"),
        PATHTOOLONG("adding an empty cell makes path too long");

        private final String message;

        MoveResult(String errmess) {
            message = errmess;
        }
    }

    /**
     * Retaining the instance keeps the fragment, with its cells and cached bitmap, across activity
     * recreation. The four sizes are static and shared, so constructing any fragment zeroes them
     * for every instance until initPuzzle and the subclass set them again.
     */
    public PuzzleFragment() {
        setRetainInstance(true);
        rowCount = 0;
        colCount = 0;
        cellSize = 0;
        margin = 0;
    }

    /**
     * Four passes over the door data just read. The method returns false if any pass had to repair
     * something, but the board is left usable either way. In the first pass, an endpoint with
     * neither door at END cannot end a chain, so its doors are reset.
     */
    private boolean validatePaths() {
        final Door END = Geometry.getDoor();
        TileManager.instance.refreshTileSets();

        boolean valid = true;
        for (Cell c : endpoints) {
            if (c.getDoorNext() != END && c.getDoorPrev() != END) {
                c.resetDoors();
                valid = false;
            }
        }
        for (Cell c : endpoints) {
            // A prev door at END marks a path head. createFrom rebuilds the chain from it, and null
            // means the chain could not be followed.
            if (c.getDoorPrev() == END) {
                PPath p = PPath.FACTORY.createFrom(this, c);
                if (p == null) {
                    valid = false;
                }
            }
        }
        // Third pass: a cell that no chain reached is either grouped, and gets a fresh one-cell
        // path, or loose, and any stray door is dropped. Either repair marks the data invalid.
        for (Cell c : this) {
            if (c.getChain() != null) {
                continue;
            }
            if (c.isGrouped()) {
                c.resetDoors();
                PPath.FACTORY.create(c);
            } else if (c.getDoorPrev() != END || c.getDoorNext() != END) {
                c.resetDoors();
            } else {
                // an unchained cell with both doors at the end is acceptable
                continue;
            }
            valid = false;
        }
        // Each chain's display mode is SINGLETON for a group size of 1, COMPLETE for a closed
        // chain, and THIN otherwise.
        for (Cell c : endpoints) {
            PPath p = c.getChain();
            if (p != null) {
                Cell.CellKind dm;
                if (c.getGroupSize() == 1) {
                    dm = Cell.CellKind.SINGLETON;
                } else if (c.isChainClosed()) {
                    dm = Cell.CellKind.COMPLETE;
                } else {
                    dm = Cell.CellKind.THIN;
                }
                p.setDisplayMode(dm);
            }
        }
        // Passing false clears any pending win display before the complete flag is recomputed from
        // the rebuilt chains.
        updateWinState(false);
        updateComplete();
        return valid;
    }

    /**
     * Throws away every path. Each grouped cell starts a fresh path through the factory and every
     * other cell loses its chain. The pending win state is cleared first, then complete is
     * recomputed.
     */
    private void resetPaths() {
        TileManager.instance.refreshTileSets();
        updateWinState(false);
        for (Cell c : this) {
            if (c.isGrouped()) {
                PPath.FACTORY.create(c);
            } else {
                c.setChain(null);
            }
        }
        updateComplete();
    }

    /**
     * Only detaches chains. Doors are left as they are, and complete is not recomputed here.
     */
    private void clearPaths() {
        TileManager.instance.refreshTileSets();
        for (Cell c : this) {
            c.setChain(null);
        }
    }

    /**
     * Rebuilds a chain from every endpoint after clearing. Each chain shows as SINGLETON or
     * COMPLETE, never THIN as validatePaths can choose.
     */
    private void restorePaths() {
        clearPaths();
        for (Cell c : endpoints) {
            PPath.FACTORY.createChain(c);
            PPath p = c.getChain();
            if (p != null) {
                Cell.CellKind dm;
                if (c.getGroupSize() == 1) {
                    dm = Cell.CellKind.SINGLETON;
                } else {
                    dm = Cell.CellKind.COMPLETE;
                }
                p.setDisplayMode(dm);
            }
        }
        updateComplete();
    }


    /**
     * Being static, the task holds no fragment reference. It fetches the current grid fragment
     * when it runs on the background thread and does nothing if there is none.
     */
    private static final class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            PuzzleFragment f = PuzzleActivity2.Companion.getGrid();
            if (f != null) prepareBitmap(f);
            return null;
        }
    }

    /**
     * Double-checked: the lock-free test returns at once when a bitmap exists, and the second read
     * inside the lock stops two threads from building it twice. With no active activity,
     * cachedBitmap stays null and the next call tries again.
     */
    private void ensureBitmap() {
        if (cachedBitmap != null) return;
        synchronized (bitmapLock) {
            Bitmap bmp = cachedBitmap;
            PuzzleActivity2 a = PuzzleActivity2.Companion.getActive();
            if (bmp == null && a != null) {
                // A stored image for this level is used only when the activity's util reports
                // unset; a null result falls through to drawing one.
                if (a.getUtil().isUnset()) bmp = a.loadBitmap(levelId);
            }
            if (bmp == null && a != null) {
                FrameData fd = a.getLayoutData().getPreviewFrame();
                // HEX boards get a 400-pixel grid drawing without a frame. Other geometries get 4
                // pixels per cell with the preview frame when it has width, or 1 pixel per cell
                // otherwise.
                if (Geometry.getGeometry() == Geometry.HEX) {
                    bmp = makeGridBitmap(Cell.CellKind.MOSAIC, 400, new FrameData());
                } else if (fd.getTotalWidth() > 0) {
                    bmp = makeCrudeBitmap(Cell.CellKind.PICTURE, 4, fd);
                } else {
                    bmp = makeCrudeBitmap(Cell.CellKind.PICTURE, 1, new FrameData());
                }
            }
            cachedBitmap = bmp;
        }
    }

    /**
     * Draws each cell's outline at sz pixels per cell, with a frame band sz pixels wide on every
     * side when FD has width. Example: 10 columns, 8 rows, sz 4 and a framed FD give a 48 by 40
     * bitmap with the cells in the inner 40 by 32.
     */
    private Bitmap makeCrudeBitmap(Cell.CellKind dm, int sz, FrameData FD) {
        // Only RECT, COOKIE and BLOB are accepted, and BLOB also needs PICTURE mode; any other
        // geometry goes to AppLog.die.
        switch (Geometry.getGeometry()) {
            default:
                AppLog.instance.die("cannot make crude maps for geometry = " + Geometry.getGeometry());
                break;
            case RECT:
                break;
            case COOKIE:
                break;
            case BLOB:
                if (dm != Cell.CellKind.PICTURE)
                    AppLog.instance.die("can only make Blob crude bmp for dm = PICTURE");
                break;
        }
        // Only THUMB mode paints a background behind the cells; a value of 0 means that area is
        // left as it is.
        int bgColor = (dm == Cell.CellKind.THUMB) ? Cell.companion.getNormalBackgroundColor() : 0;
        int inset = (FD.getTotalWidth() > 0) ? sz : 0;
        Rect cre = DrawPool.Companion.obtainRect();
        cre.set(0, 0, colCount * sz + 2 * inset, rowCount * sz + 2 * inset);
        Bitmap crudeBMP = Bitmap.createBitmap(cre.width(), cre.height(), Bitmap.Config.ARGB_8888);
        Canvas bc = DrawPool.Companion.obtainCanvas();
        bc.setBitmap(crudeBMP);
        if (inset > 0) {
            // sbw is the outer band's share of the inset, and any value between none and all is
            // forced to half. Example: inset 4, clamped outer width 6 and total width 8 give
            // round(3.0)=3, which becomes round(2.0)=2.
            int sbw = Math.round(FD.getClampedOuterWidth() * (float) inset / FD.getTotalWidth());
            if (sbw != 0 && sbw != inset) {
                sbw = Math.round((float) inset / 2);
            }
            Paint p = DrawPool.Companion.obtainPaint();
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(false);
            // There are three frame layouts. No outer band fills with the inner color. A split
            // band draws the outer color, then an inner-colored area sbw pixels in. A full band is
            // all outer color. Each case leaves cre at the cell area.
            if (sbw == 0) {
                crudeBMP.eraseColor(FD.getInnerColor());
                cre.inset(inset, inset);
            } else if (sbw != inset) {
                crudeBMP.eraseColor(FD.getOuterColor());
                cre.inset(sbw, sbw);
                p.setColor(FD.getInnerColor());
                bc.drawRect(cre, p);
                cre.inset(inset - sbw, inset - sbw);
            } else {
                crudeBMP.eraseColor(FD.getOuterColor());
                cre.inset(inset, inset);
            }
            if (bgColor != 0) {
                p.setColor(bgColor);
                bc.drawRect(cre, p);
            }
            DrawPool.Companion.releasePaint(p);
        } else {
            if (bgColor != 0) {
                crudeBMP.eraseColor(bgColor);
            }
        }

        // layoutRect receives sz and inset, so each cell lands inside the frame; the pooled rects
        // and canvas go back to the pool afterwards.
        Rect cell_rect = DrawPool.Companion.obtainRect();
        for (Cell C : this) {
            C.drawOutline(bc, C.layoutRect(sz, inset, cell_rect), dm);
        }
        DrawPool.Companion.releaseRect(cell_rect);
        DrawPool.Companion.releaseCanvas(bc);
        DrawPool.Companion.releaseRect(cre);
        return crudeBMP;
    }

    /**
     * Static entry point for BitmapLoadTask, which runs outside any instance.
     */
    public static void prepareBitmap(PuzzleFragment f) {
        f.ensureBitmap();
    }

    /**
     * Fits the bounds, grown by the frame width, into a dim by dim square while keeping the aspect
     * ratio, and sizes the bitmap to the mapped area. Example: bounds of 800 by 400, no frame and
     * dim 400 give scale 0.5 and a 400 by 200 bitmap.
     */
    private Bitmap makeGridBitmap(Cell.CellKind dm, final int dim, FrameData FD) {
        final Rect iRect = new Rect(0, 0, dim, dim);
        final TransformMatrix M = new TransformMatrix();
        RectF brf = getBoundsRectF(new RectF());
        brf.inset(-FD.getTotalWidth(), -FD.getTotalWidth());
        M.setRectToRect(brf, new RectF(iRect), Matrix.ScaleToFit.CENTER);

        Rect sRect = new Rect();
        brf.round(sRect);
        sRect = M.mapRect(new Rect(), sRect);
        sRect.offsetTo(0, 0);
        final Bitmap ibmp = Bitmap.createBitmap(sRect.width(), sRect.height(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts transparent; only HEX gets an opaque black background.
        if (Geometry.getGeometry() == Geometry.HEX) ibmp.eraseColor(Color.BLACK);

        /* Create a canvas that wraps the bitmap */
        Canvas can = new Canvas(ibmp);
        // The canvas scales by the same factor after shifting drawing by the frame width less the
        // margin. drawHighlight runs first, so the cell frames are drawn on top of it.
        float sc = M.getScale();
        final TransformMatrix scaleM = new TransformMatrix(sc);
        scaleM.preTranslate((float) -margin + FD.getTotalWidth(), (float) -margin + FD.getTotalWidth());
        can.setMatrix(scaleM);
        drawHighlight(can, FD);

        Rect cell_rect = DrawPool.Companion.obtainRect();
        for (Cell C : this) {
            C.drawCellFrame(can, C.scaleRect(cell_rect), dm);
        }
        DrawPool.Companion.releaseRect(cell_rect);
        return ibmp;
    }


    /**
     * Called by readDoors for files before version 6. It returns false on a failed read or when
     * readLegacyDoor yields no door for the stored byte.
     */
    private boolean readLegacyDoors(PpzReader ib) {
        Door d;
        for (Cell C : this) {
            d = readLegacyDoor(ib, C);
            if (ib.isFailed()) return false;
            if (null == d) return false;
            C.setDoorNext(d);
            d = readLegacyDoor(ib, C);
            if (ib.isFailed()) return false;
            if (null == d) return false;
            C.setDoorPrev(d);
        }
        return true;
    }

    /**
     * Boards over 5000 cells, except BLOB and HEX, are saved as a crude 4-pixel-per-cell image
     * instead of the 400-pixel grid drawing. The count is rowCount times colCount, not the array
     * length. PNG is lossless, so the quality argument 0 is ignored.
     */
    public final boolean saveBitmap(File outFile, Cell.CellKind dm, FrameData frameData) {
        boolean outcome = false;
        if (getCellCount() > 5000
                && !(Geometry.getGeometry() == Geometry.BLOB || Geometry.getGeometry() == Geometry.HEX)) {
            return saveBitmapToFile(outFile, dm, frameData);
        }
        Bitmap bmp = makeGridBitmap(dm, 400, frameData);
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
            boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
            outcome = compressed;
        } catch (FileNotFoundException ex) {
            AppLog.instance.log("FileNotFoundException: '" + outFile + "'");
        } catch (IOException ex) {
            AppLog.instance.log("IOException: '" + outFile + "'");
        }
        // The grid bitmap serves only the file, so it is recycled whether or not the write
        // succeeded.
        bmp.recycle();
        return outcome;
    }

    private boolean saveBitmapToFile(File outFile, Cell.CellKind outdm, FrameData FD) {
        // When FD has no frame width, a freshly constructed FrameData is passed instead of FD.
        Bitmap bmp = FD.getTotalWidth() > 0 ? makeCrudeBitmap(outdm, 4, FD) : makeCrudeBitmap(outdm, 4, new FrameData());
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
            boolean outcome = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
            return outcome;
        } catch (IOException ex) {
            AppLog.instance.log("outFile: '" + outFile + "': " + ex);
        }
        return false;
    }

    /**
     * Format version 6 and later store a raw door index per byte; older files go through
     * readLegacyDoors, where 0x00 and 0xFF mean END. Both read two bytes per cell, next then
     * prev, and stop at the first failed read or unknown door. Cells read before the failure keep
     * their new doors.
     */
    private boolean readDoors(PpzReader ib) {
        if (ib.getVersion() < 6) return readLegacyDoors(ib);
        Door d;
        for (Cell C : this) {
            d = readDoor(ib, C);
            if (d != null) {
                C.setDoorNext(d);
                d = readDoor(ib, C);
                if (d != null) {
                    C.setDoorPrev(d);
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Fill the list with all cells whose chain is not closed.
     *
     * @param unfinishedCellList The list to fill; it is cleared first.
     */
    public final void fillUnfinished(final List<Cell> unfinishedCellList) {
        unfinishedCellList.clear();
        for (Cell c : this) {
            if (!c.isChainClosed()) {
                unfinishedCellList.add(c);
            }
        }
    }

    public abstract int getTileSetId(PuzzleActivity2 play);

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected abstract void chooseCellSize(int memoryClassMb);

    public final void setDrawingMode(Cell.CellKind dm) {
        drawingMode = dm;
    }

    /**
     * Get the tile scale of the fragment.
     *
     * @param PMB The PuzzleActivity.
     * @return The tile scale.
     */
    public abstract float getTileScale(PuzzleActivity2 PMB);

    public abstract Cell getCellAt(int ix, int iy);

    protected abstract void layoutBounds(PuzzleActivity2 PMB);

    protected abstract void createCells(PuzzleActivity2 PMB, int levelId);

    /* copy the inner rect into r */
    public final RectF getInnerRectF(RectF r) {
        r.set(innerRect);
        return r;
    }

    public abstract Rect getCellRect(int cid, final Rect r);

    /**
     * Find the cell at a grid point.
     *
     * @param gridPt Grid coordinates of the cell to locate.
     * @return The cell at that location.
     */
    public final Cell getCellAt(PointF gridPt) {
        // The real coordinates go through the subclass's toGridPoint before the row and column
        // lookup.
        return getCellAt(toGridPoint(gridPt.x, gridPt.y));
    }

    public final Cell getCellAt(MutableIntPoint rc) {
        return getCellAt(rc.getX(), rc.getY());
    }

    protected final Door readDoor(PpzReader ib, Cell C) {
        // The mask gives 0 to 255, so bytes above 127 do not become negative indices.
        int cc = ib.readByte() & 0xFF;
        if (ib.isFailed()) return null;
        return C.doorAt(cc);
    }

    protected final Door readLegacyDoor(PpzReader ib, Cell C) {
        int cc = ib.readByte() & 0xFF;
        if (ib.isFailed()) return null;
        // Example: byte 3 gives doorAt(2), and bytes 0x00 and 0xFF both give the END door.
        return ((cc != 0x00) && (cc != 0xFF)) ? C.doorAt(cc - 1) : Geometry.getDoor();
    }

    /**
     * Try to move the current path onto the touched cell, growing or shrinking it.
     *
     * @param curPath   The path being edited.
     * @param touchCell The cell that was touched.
     * @return The outcome of the move.
     */
    public final MoveResult tryMove(PPath curPath, Cell touchCell) {
        if (curPath.isTail(touchCell)) {
            return MoveResult.ATTOUCH;
        }
        // The door from the tail toward the touched cell must be linked; otherwise BADDIR is
        // returned before the path is checked.
        Door d = curPath.getTail().findDoorByCell(touchCell);
        if (!d.isLinked()) {
            return MoveResult.BADDIR;
        }
        MoveResult result = curPath.checkMove(d);
        // On growth the old tail is notified before extend runs. On shrink the new tail is
        // notified after shrink runs.
        if (result == MoveResult.CANGROW) {
            curPath.getTail().notifyChanged();
            curPath.extend(this, d);
            return MoveResult.DIDGROW;
        }
        // A complete path may still shrink when canShrink allows it, which turns ALREADYCOMPLETE
        // into CANSHRINK.
        if (result == MoveResult.ALREADYCOMPLETE && curPath.canShrink(d)) {
            result = MoveResult.CANSHRINK;
        }
        if (result == MoveResult.CANSHRINK) {
            curPath.shrink(this);
            curPath.getTail().notifyChanged();
            return MoveResult.DIDSHRINK;
        }
        return result;
    }

    protected final PuzzleLoader getPuzzleLoader() {
        return puzzleFile;
    }

    /**
     * Sums the group sizes of open multi-cell endpoints and fails as soon as the total passes
     * twice size. Example: size 10 and open groups of 8, 7 and 6 give 8, then 15, then 21, which
     * exceeds 20, so the result is false.
     */
    public final boolean checkLengthLimit(int size) {
        int sum = 0;
        for (Cell c : endpoints) {
            if (c.isMultiGroup() && !c.isChainClosed()) {
                sum += c.getGroupSize();
                if (sum > 2 * size) return false;
            }
        }
        return true;
    }

    /**
     * A null reader resets the board and still reports success. A failed door read closes the
     * reader, and any closed reader leads to a full reset. Otherwise the result of validatePaths
     * is returned and the repaired paths stand.
     */
    public final boolean readPaths(PpzReader ib) {
        boolean outcome = true;
        if (ib != null) {
            outcome = readDoors(ib);
            if (!outcome) ib.close();
            else outcome = validatePaths();
        }
        if (ib == null || ib.isClosed()) {
            resetPaths();
        }
        return outcome;
    }

    /**
     * Writes two bytes per cell in iteration order, next then prev, which is the layout readDoors
     * expects from version 6 on. Writing stops at the first failed byte.
     */
    public final boolean writePaths(PpzWriter ob) {
        for (Cell c : this) {
            if (!writeDoor(ob, c, c.getDoorNext())) return false;
            if (!writeDoor(ob, c, c.getDoorPrev())) return false;
        }
        return true;
    }


    protected final boolean writeDoor(PpzWriter ob, Cell c, Door d) {
        // A missing door is stored as the END door's index, so it reads back as END.
        if (null == d) d = Geometry.getDoor();
        return ob.writeByte(d.getIndex());
    }

    /**
     * Show the win drawing mode on all paths, if requested and the puzzle is complete.
     *
     * @param show true to request the win display.
     */
    public final void updateWinState(boolean show) {
        // The win display is requested only when the board is complete, and passing false cancels
        // a pending one. Chains are gathered first, then each is switched to drawingMode.
        pendingComplete = show && complete;
        if (isPendingComplete()) {
            List<PPath> paths = new ArrayList<>();
            for (Cell c : endpoints) {
                PPath p = c.getChain();
                if (p != null) {
                    paths.add(p);
                }
            }
            for (PPath p : paths) {
                p.setDisplayMode(drawingMode);
            }
        }
    }

    public final boolean isPendingComplete() {
        return pendingComplete && complete;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Opens the puzzle file with the static row and column counts and levelId, so it needs the
     * values set by initPuzzle. The palette is loaded from the colors built just before it.
     */
    protected void readPuzzleData() {
        if (!puzzleFile.open(rowCount, colCount, levelId)) {
            AppLog.instance.die("readPuzzleData: can't open ppz file");
        }
        puzzleFile.parse();
        puzzleFile.buildColors();
        Cell.companion.loadPalette(puzzleFile);
    }

    /**
     * Depth is computed on every cell before grouping is read. The resulting array keeps the
     * grouped cells in iteration order.
     */
    private void collectEndpoints() {
        for (Cell C : this) {
            C.computeDepth();
        }
        ArrayList<Cell> Q = new ArrayList<>(getCellListSize());
        for (Cell C : this) {
            if (C.isGrouped()) Q.add(C);
        }
        Cell[] ea = new Cell[Q.size()];
        for (int i = 0; i < ea.length; ++i) {
            ea[i] = Q.get(i);
        }
        endpoints = ea;
    }

    /**
     * Clamps the index, gives it to every listed cell and returns the index to use next. Example
     * with 5 markers: 2 returns 3, 4 as the last returns 1, 0 returns 0, and 7 is clamped to 1 and
     * returns 2.
     */
    public final int setCellsColorIndex(final List<? extends Cell> unfinishedCellList, int colorIndex) {
        if (colorIndex < 0) colorIndex = 0;
        else if (colorIndex >= Cell.companion.getMarkerCount()) colorIndex = 1;
        for (Cell C : unfinishedCellList) {
            C.setColorIndex(colorIndex);
        }
        if (colorIndex == 0) return 0;
        if (colorIndex == Cell.companion.getMarkerCount() - 1) return 1;
        return 1 + colorIndex;
    }

    /**
     * Return an iterator over the cell array.
     *
     * @return Iterator for all cells.
     */
    @Override
    public Iterator<Cell> iterator() {
        // Arrays.asList gives a fixed-size view, so removal through this iterator throws
        // UnsupportedOperationException.
        return Arrays.asList(cells).iterator();
    }

    public final Cell getCell(int ix) {
        int sz = getCellListSize();
        // An out-of-range index yields null rather than an exception.
        if (ix < 0 || sz <= ix) return null;
        return cells[ix];
    }

    protected final Cell[] getCells() {
        return cells;
    }

    public abstract Iterable<Cell> getCellsInRect(Rect r);

    /* copy the bounds rect into r */
    public final Rect getBoundsRect(Rect r) {
        r.set(boundsRect);
        return r;
    }

    /**
     * Float version of {@link #getBoundsRect(Rect)}.
     *
     * @param r A {@link RectF} for output.
     * @return r, set to the bounds rect.
     */
    public final RectF getBoundsRectF(RectF r) {
        r.set(boundsRect);
        return r;
    }

    /**
     * Return true if the current puzzle is complete.
     *
     * @return true if the current puzzle is complete.
     */
    public final boolean isComplete() {
        return complete;
    }

    /* copy the inner rect into r */
    public final Rect getInnerRect(Rect r) {
        r.set(innerRect);
        return r;
    }

    /**
     * Update the current puzzle complete state.
     * The puzzle is complete when no multi-cell endpoint has an open chain.
     *
     * @return complete flag.
     */
    public final boolean updateComplete() {
        // An open chain on any multi-cell endpoint leaves the puzzle incomplete; the loop returns
        // at the first such cell.
        List<Cell> ql = new ArrayList<>();
        for (Cell c : endpoints) {
            if (c.isMultiGroup() && !c.isChainClosed()) {
                ql.add(c);
            }
        }
        for (Cell uc : ql) {
            complete = false;
            return false;
        }
        complete = true;
        return true;
    }

    /**
     * See if every path longer than one cell, headed at an endpoint, has all its cells fixed.
     *
     * @return true if all such paths are fixed.
     */
    public final boolean allPathsComplete() {
        // Only the head endpoint of a path longer than one cell checks that path, so each path is
        // tested once. Single-cell and unchained endpoints pass.
        for (Cell c : endpoints) {
            PPath p = c.getChain();
            boolean ac = true;
            if (p != null) {
                if (p.getLength() > 1 && p.isHead(c)) {
                    ac = p.allCellsFixed();
                }
            }
            if (!ac) return false;
        }
        return true;
    }

    /**
     * Shrink every path whose cells are not all fixed and present it as a THIN path.
     */
    public final void markThinPaths() {
        // Uses the same head test as allPathsComplete, so each path is shrunk at most once.
        for (Cell c : endpoints) {
            PPath p = c.getChain();
            if (p != null) {
                if (p.getLength() > 1 && p.isHead(c)) {
                    if (!p.allCellsFixed()) {
                        p.shrinkToOne(this);
                        p.setDisplayMode(Cell.CellKind.THIN);
                    }
                }
            }
        }
    }

    /**
     * resetPaths also clears the pending win state and recomputes complete.
     */
    public final void resetBoard() {
        TileManager.instance.refreshTileSets();
        resetPaths();
    }

    /**
     * restorePaths already recomputes complete; it is then forced true, and the pending win
     * display is cleared.
     */
    public final void finishBoard() {
        TileManager.instance.refreshTileSets();
        restorePaths();
        complete = true;
        updateWinState(false);
    }

    /**
     * Uses the shared static counts, which can differ from the array length given by
     * getCellListSize.
     */
    public final int getCellCount() {
        return rowCount * colCount;
    }

    protected final void setCellSize(int length) {
        cellSize = length;
    }

    protected final void setMargin(int length) {
        margin = length;
    }

    /**
     * Returns the live rectangle, unlike getBoundsRect; writes through it change the bounds used
     * by drawing and bitmap code.
     */
    protected final Rect getBoundsRectRef() {
        return boundsRect;
    }

    protected final Rect getInnerRectRef() {
        return innerRect;
    }

    public final Cell.CellKind getDrawingMode() {
        return drawingMode;
    }

    /**
     * Get the length of the cell array.
     *
     * @return length of the cell array.
     */
    public final int getCellListSize() {
        return cells.length;
    }

    /**
     * Twice the number of cells on the board.
     *
     * @return twice the length of the cell array.
     */
    public final int getCellTotal() {
        return getCellListSize() * 2;
    }

    public final void onAttached() {
    }

    protected final void setCells(Cell[] CL) {
        cells = CL;
    }

    /**
     * Queues a background build only when nothing is cached; the check inside ensureBitmap still
     * guards against a second build.
     */
    public final void startBitmapLoad() {
        synchronized (bitmapLock) {
            if (cachedBitmap == null) new BitmapLoadTask().execute();
        }
    }

    /**
     * Builds on the calling thread when no bitmap exists, and may still return null.
     */
    public final Bitmap getBitmap() {
        ensureBitmap();
        return cachedBitmap;
    }

    /**
     * Only drops the reference; the next getBitmap or startBitmapLoad builds a new bitmap.
     */
    public final void clearBitmap() {
        synchronized (bitmapLock) {
            cachedBitmap = null;
        }
    }

    /**
     * Runs only once per fragment. Row and column counts must be set before createCells; cells
     * must be in place before collectEndpoints iterates them; tile sets are initialised last.
     */
    public final void initPuzzle(PuzzleActivity2 play) {
        // Returns at once on a second call. TileManager state is destroyed first, and the counts
        // come from the quote for this level before chooseCellSize and createCells run.
        if (initialized) return;
        TileManager.instance.destroy();
        levelId = play.getPuzzleNumber();
        Quote Q = Quote.companion.getQuoteByNumber(levelId);
        rowCount = Q.getRank();
        colCount = Q.getDepth();
        chooseCellSize(play.getMemoryClassMb());
        createCells(play, levelId);
        /* collect the endpoints */
        collectEndpoints();
        layoutBounds(play);
        TileManager.instance.initTileSets(this, getTileSetId(play));
        initialized = true;
    }

    /**
     * Compute the puzzle grid point for a real coordinate.
     *
     * @param rx  Real position in X.
     * @param ry  Real position in Y.
     * @return The grid coordinate that can be used with {@link #getCellAt(MutableIntPoint)}.
     */
    protected abstract MutableIntPoint toGridPoint(float rx, float ry);

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Checks against the shared static counts, with 0 allowed and the count itself excluded.
     */
    public final boolean isValidPosition(int rowId, int colId) {
        return (rowId >= 0 && rowCount > rowId && colId >= 0 && colCount > colId);
    }

    /**
     * The outer band uses the full frame width, and the inner band is drawn over it at the clamped
     * inner width, both outside boundsRect. A frame with no width draws nothing.
     */
    public final void drawHighlight(Canvas cvs, FrameData FD) {
        if (FD.getTotalWidth() <= 0) return;
        Companion.drawFrame(cvs, boundsRect, FD.getTotalWidth(), FD.getOuterColor());
        Companion.drawFrame(cvs, boundsRect, FD.getClampedInnerWidth(), FD.getInnerColor());
    }

    public static final PuzzleFragmentCompanion Companion = new PuzzleFragmentCompanion();

    /**
     * These are static and shared by every instance; the constructor zeroes them, and initPuzzle
     * and the subclasses set them.
     */
    private static int cellSize;
    private static int margin;
    private static int rowCount;
    private static int colCount;


    public static final class PuzzleFragmentCompanion {
        private PuzzleFragmentCompanion() {
        }

        public final int getCellSize() {
            return cellSize;
        }

        /**
         * Paints a band sw wide outside each side of r, but only on sides where the canvas clip
         * reaches past r. Top and bottom bands run sw beyond each side to cover the corners, while
         * the side bands span only r's height. Example: with r from 10 to 90 across and sw 4, the
         * top band covers 6 to 94.
         */
        public final void drawFrame(Canvas cvs, Rect r, int sw, int color) {
            if (sw <= 0) return;
            Paint p = DrawPool.Companion.obtainPaint();
            p.setAntiAlias(false);
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            Rect visRect = DrawPool.Companion.obtainRect();
            cvs.getClipBounds(visRect);
            if (visRect.top < r.top)
                cvs.drawRect(r.left - sw, r.top - sw, r.right + sw, r.top, p);
            if (visRect.bottom > r.bottom)
                cvs.drawRect(r.left - sw, r.bottom, r.right + sw, r.bottom + sw, p);
            if (visRect.left < r.left) cvs.drawRect(r.left - sw, r.top, r.left, r.bottom, p);
            if (visRect.right > r.right) cvs.drawRect(r.right, r.top, r.right + sw, r.bottom, p);
            DrawPool.Companion.releaseRect(visRect);
            DrawPool.Companion.releasePaint(p);
        }

        public final int getMargin() {
            return margin;
        }

        public final int getRowCount() {
            return rowCount;
        }

        public final int getColCount() {
            return colCount;
        }
    }
}
