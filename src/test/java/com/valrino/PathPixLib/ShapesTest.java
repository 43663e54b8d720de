package com.valrino.PathPixLib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.valrino.PathPixLib.PuzzleFragment.MoveResult;
import com.valrino.PathPixLib.door.BlobCell;
import com.valrino.PathPixLib.door.BlobGrid;
import com.valrino.PathPixLib.door.CookieGrid;
import com.valrino.PathPixLib.door.HexCell;
import com.valrino.PathPixLib.door.HexLayout;
import com.valrino.PathPixLite.LiteConfig;
import com.valrino.PathPixLite.Play;
import com.valrino.PixLib.CellRange;
import com.valrino.PixLib.StoreLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The library's other board shapes, played by the same Play screen: a GameUtil whose geometry names
 * the shape, and a tiny 5x5 board of that shape (src/test/resources/shapes) in place of puzzle 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapesTest {

    /** Lite's game with another board shape. */
    private static final class ShapeUtil extends GameUtil {
        private final Geometry shape;
        ShapeUtil(Geometry shape) { this.shape = shape; }
        @Override public Geometry getGeometry() { return shape; }
        @Override public int getPuzzleId() { return LiteConfig.INSTANCE.getPuzzleId(); }
        @Override public EnumMap<PuzzleActivity.SoundEffect, Integer> getSoundResIds() { return LiteConfig.INSTANCE.getSoundResIds(); }
        @Override public int getToolbarHeightPx() { return LiteConfig.INSTANCE.getToolbarHeightPx(); }
        @Override public int getVersionCode() { return LiteConfig.INSTANCE.getVersionCode(); }
        @Override public StoreLink getStoreLink() { return LiteConfig.INSTANCE.getStoreLink(); }
        @Override public void initActivityMap() { LiteConfig.INSTANCE.initActivityMap(); }
    }

    @After
    public void tearDown() {
        // the geometry and the game are process-wide: leave them as a fresh start finds them
        Geometry.setGeometry(Geometry.NONE);
        GameUtil.Companion.setInstance(LiteConfig.INSTANCE);
    }

    /** The shape's 5x5 board file. */
    private byte[] board(String board) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/shapes/" + board + ".ppz")) {
            return kotlin.io.ByteStreamsKt.readBytes(in);
        }
    }

    /** Opens puzzle 1 (5x5) in Play as Select does, with the shape's board as its asset. */
    private PuzzleFragment open(Geometry shape, String board) throws Exception {
        return open(shape, board, board(board));
    }

    private PuzzleFragment open(Geometry shape, String board, byte[] ppz) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), board + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/puzzles/001.ppz"));
            zip.write(ppz);
        }
        // an extra asset apk, searched before the shipped one (each test gets a fresh AssetManager)
        app.getAssets().addAssetPath(apk.getPath());
        Geometry.setGeometry(Geometry.NONE);
        ActivityController<Play> play =
            Robolectric.buildActivity(Play.class, new Intent(app, Play.class).putExtra("puzznum", 1));
        GameUtil util = new ShapeUtil(shape);
        GameUtil.Companion.setInstance(util);
        play.get().setUtil(util);
        play.setup();
        assertEquals(shape, Geometry.getGeometry());
        return PuzzleActivity2.Companion.getGrid();
    }

    /** The cell a touch at the centre of cell i's rect finds. */
    private Cell touch(PuzzleFragment grid, int i) {
        Rect r = grid.getCell(i).scaleRect(new Rect());
        Cell found = grid.getCellAt(new PointF(r.exactCenterX(), r.exactCenterY()));
        assertSame(grid.getCell(i), found);
        return found;
    }

    /** Draws the two-cell path from cell a to cell b: it completes; a step back shrinks it. */
    private void drawPath(PuzzleFragment grid, int a, int b) {
        PPath path = touch(grid, a).getChain();
        assertEquals(MoveResult.DIDGROW, grid.tryMove(path, touch(grid, b)));
        assertTrue(path.isComplete());
        assertSame(path, grid.getCell(b).getChain());
        assertFalse(grid.updateComplete());
        assertEquals(MoveResult.DIDSHRINK, grid.tryMove(path, grid.getCell(a)));
        assertFalse(path.isComplete());
        assertEquals(MoveResult.DIDGROW, grid.tryMove(path, grid.getCell(b)));
    }

    /** The thumbnail Play saves: fitted to 400 px, the cells drawn inside its frame. */
    private void assertSavedThumbnail(PuzzleFragment grid) {
        File thumb = PuzzleActivity.Companion.getThumbFile(1);
        assertTrue(grid.saveBitmap(thumb, Cell.CellKind.THUMB,
            PuzzleActivity2.Companion.getActive().getLayoutData().getThumbnailFrame()));
        Bitmap bmp = BitmapFactory.decodeFile(thumb.getPath());
        assertEquals(400, Math.max(bmp.getWidth(), bmp.getHeight()));
        assertNotEquals(bmp.getPixel(1, 1), bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
    }

    @Test
    public void hexBoard() throws Exception {
        PuzzleFragment grid = open(Geometry.HEX, "hex");
        assertTrue(grid instanceof HexLayout);
        assertTrue(grid.getCell(0) instanceof HexCell);
        drawPath(grid, 0, 1);   // (0,0) to its lower right neighbour, the top cell of the odd column
        assertSavedThumbnail(grid);
        // a tile whose corner lies inside a hexagon holds that cell, however little of it it covers
        Rect r = grid.getCell(0).scaleRect(new Rect());
        List<Cell> inTile = new ArrayList<>();
        grid.getCellsInRect(new Rect(r.centerX(), r.centerY(), r.centerX() + 4, r.centerY() + 4)).forEach(inTile::add);
        assertTrue(inTile.contains(grid.getCell(0)));

        // Select's thumbnail: 64x56 hexagons laid out as HexLayout does, fitted to 400 px, on black
        Bitmap mini = new MiniGrid(1, 5, 5).render(400);
        float s = 400f / (11 * 56 / 2);
        assertEquals(Math.round(16 * 32 / 2 * s), mini.getWidth());
        int path = mini.getPixel(Math.round(32 * s), Math.round(28 * s));        // centre of (0,0)
        assertEquals(Color.BLACK, mini.getPixel(0, 0));
        assertNotEquals(Color.BLACK, path);
        assertEquals(path, mini.getPixel(Math.round(80 * s), Math.round(56 * s)));    // of (0,1)
        assertNotEquals(path, mini.getPixel(Math.round(32 * s), Math.round(84 * s))); // of (1,0)
    }

    @Test
    public void blobBoard() throws Exception {
        PuzzleFragment grid = open(Geometry.BLOB, "blob");
        assertTrue(grid instanceof BlobGrid);
        assertTrue(grid.getCell(0) instanceof BlobCell);
        assertSame(grid.getCell(3), grid.getCellAt(2, 4));   // the 5x2 blob under the top row
        drawPath(grid, 0, 1);   // the two-unit blob to the one-unit blob on its right
        assertSavedThumbnail(grid);

        // a command with 130 bytes of settings before the colours is skipped whole
        byte[] plain = board("blob"), ppz = new byte[plain.length + 132];
        System.arraycopy(plain, 0, ppz, 0, 0x2B);                     // header and board header
        ppz[0x2B] = 'K';
        ppz[0x2C] = (byte) 130;
        System.arraycopy(plain, 0x2B, ppz, 0x2B + 132, plain.length - 0x2B);
        ppz[7] += 132;                                                // the data size, a short
        grid = open(Geometry.BLOB, "blob-k", ppz);
        assertSame(grid.getCell(3), grid.getCellAt(2, 4));
        drawPath(grid, 0, 1);
    }

    @Test
    public void cookieBoard() throws Exception {
        PuzzleFragment grid = open(Geometry.COOKIE, "cookie");
        assertTrue(grid instanceof CookieGrid);
        assertTrue(PuzzleActivity2.Companion.getActive().getLayoutData().getRootView().getChildAt(0)
            instanceof PuzzleScrollView);
        // the last row is picture: the scroll view's nearest empty cell to it is in the row above
        assertSame(grid.getCell(19), ((CookieGrid) grid).getNearestEmptyCell(new CellRange(4, 0, 4, 4)));
        drawPath(grid, 0, 1);
        assertSavedThumbnail(grid);

        // Select's thumbnail: 4 px a cell, the picture cells (first count) in the second count's colour
        Bitmap mini = new MiniGrid(1, 5, 5).render(4);
        assertEquals(0xFFE02040, mini.getPixel(0, 0));
        assertEquals(0xFF2050C0, mini.getPixel(0, 16));
    }
}
