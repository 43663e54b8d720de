/*
 * Robolectric tests that run the shipped assets and stores through the game's own readers. They
 * check that the quote list numbers every puzzle asset, and that puzzle states, the last seen
 * puzzle and the ring style outlive a restart and a data refresh. They also check that each board
 * file's length matches what its loader reads, and that each board's stored solution completes it
 * when opened in Play. The last two cover the copied quote database and the file header that
 * PpzWriter writes and PpzReader checks.
 */
package com.valrino.PathPixLib;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.valrino.PathPixLib.PuzzleProgress.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleProgress.PuzzleState;
import com.valrino.PathPixLib.PuzzleProgress.RingtoneType;
import com.valrino.PathPixLib.door.RectCell;
import com.valrino.PathPixLite.LiteConfig;
import com.valrino.PathPixLite.Play;
import com.valrino.logging.LogDeathException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/** The shipped data (puzzle list, progress, boards) read through the program's own classes. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    // Robolectric makes a new application per test; its onCreate resets the static holders
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void quotesListEveryPuzzle() throws Exception {
        int count = Quote.companion.getQuoteCount();
        // At least twelve puzzles ship, each with one asset file in puzzles.
        assertTrue(count >= 12);
        assertEquals(count, app.getAssets().list("puzzles").length);
        for (int n = 1; n <= count; n++) {
            Quote q = Quote.companion.getQuoteByNumber(n);
            assertEquals(n, q.getNumber());
            assertFalse(q.getQuote().isEmpty());
            assertTrue(q.getRank() > 0 && q.getDepth() > 0);
        }
        // One past the last number still gives a quote, numbered 0, rather than failing.
        assertEquals(0, Quote.companion.getQuoteByNumber(count + 1).getNumber());
    }

    @Test
    public void progressKeepsAStatePerPuzzleAcrossARestart() throws Exception {
        PuzzleProgress db = DefaultPuzzleProgress.instance;
        int count = Quote.companion.getQuoteCount();
        assertEquals(count, db.getPuzzleCount());
        for (int n = 1; n <= count; n++) assertEquals(PuzzleState.NEW, db.getPuzzle(n).getState());

        PuzzleRecord rec = db.getPuzzle(3);
        rec.setState(PuzzleState.SOLVED);
        rec.save(db);
        db.setLastSeen(3);
        db.setRingtone(RingtoneType.FADED);
        app.onCreate();     // a restart: closes the progress database and drops the cached quotes

        // a newer data version: the count comes from a fresh copy of the shipped source
        db.refreshPuzzles(1, 2);
        // The solved puzzle 3, the untouched puzzle 4, the last seen puzzle and the ring style all
        // outlive both the restart and the refresh.
        assertEquals(count, db.getPuzzleCount());
        assertEquals(PuzzleState.SOLVED, db.getPuzzle(3).getState());
        assertEquals(PuzzleState.NEW, db.getPuzzle(4).getState());
        assertEquals(3, db.getLastSeen());
        assertEquals(RingtoneType.FADED, db.getRingtone());

        // no saved version but an old one: states are rebuilt from the save files
        new FileOutputStream(PuzzleActivity.Companion.getSaveFile(5)).close();
        db.refreshPuzzles(0, 1);
        app.onCreate();
        // An empty file is enough: the rebuilt state of puzzle 5 is SAVED because its save file
        // exists.
        assertEquals(PuzzleState.SAVED, db.getPuzzle(5).getState());
        assertEquals(count, db.getPuzzleCount());
    }

    @Test
    public void everyBoardLoadsItsCells() throws Exception {
        Geometry.companion.initGeometry(LiteConfig.INSTANCE.getGeometry());
        for (int n = 1; n <= Quote.companion.getQuoteCount(); n++) {
            Quote q = Quote.companion.getQuoteByNumber(n);
            // Each loader is used in this order: open by size and number, parse, build the
            // colours, hand the palette to Cell, load every cell from index 0 up, then close.
            PuzzleLoader loader = new PuzzleLoader();
            assertTrue("open " + n, loader.open(q.getRank(), q.getDepth(), n));
            loader.parse();
            loader.buildColors();
            Cell.companion.loadPalette(loader);
            int cellCount = q.getRank() * q.getDepth();
            for (int i = 0; i < cellCount; i++) new RectCell(i).load(loader);
            loader.close();
            // header, 41-byte board header, the palette and three bytes a cell: nothing left over
            int size = kotlin.io.ByteStreamsKt.readBytes(
                app.getAssets().open(String.format(Locale.US, "puzzles/%03d.ppz", n))).length;
            // For a 10x10 board with 3 colours this is 8 + 41 + 12 + 300 = 361 bytes.
            assertEquals("size " + n, 8 + 41 + 4 * loader.getColors().length + 3 * cellCount, size);
            assertTrue(loader.getColors().length > 0);
        }
    }

    @Test
    public void storedSolutionsCompleteTheBoards() {
        for (int n = 1; n <= Quote.companion.getQuoteCount(); n++) {
            Intent intent = new Intent(app, Play.class).putExtra("puzznum", n);
            // create() alone builds the screen and its grid without starting a game; the
            // companion's grid is the one this screen made.
            Robolectric.buildActivity(Play.class, intent).create();
            PuzzleFragment grid = PuzzleActivity2.Companion.getGrid();
            // A board starts incomplete; finishBoard lays its stored solution, after which both
            // checks pass.
            assertFalse("board " + n, grid.updateComplete());
            grid.finishBoard();
            assertTrue("board " + n, grid.updateComplete());
            assertTrue("board " + n, grid.allPathsComplete());
        }
    }

    @Test
    public void quoteNumbersMustRunWithoutGapsAndReloadCopiesAfresh() {
        // The name x only serves to find the databases folder; the copy sits there as
        // puzzles.db-v002.
        File dbf = new File(app.getDatabasePath("x").getParentFile(), "puzzles.db-v002");
        int count = Quote.companion.getQuoteCount();
        // the copy, once made, is kept: a changed copy is read until reloadQuotes copies afresh
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbf.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removing puzzle 3 leaves a gap in the numbers.
        db.execSQL("delete from pdata where pnum = 3");
        db.close();
        Quote.companion.clearQuotes();
        // Counting a copy with a gap throws LogDeathException and deletes the copy, so the next
        // count copies the asset again.
        assertThrows(LogDeathException.class, Quote.companion::getQuoteCount);
        assertFalse(dbf.exists());
        // a missing copy is made again from the asset
        assertEquals(count, Quote.companion.getQuoteCount());

        db = SQLiteDatabase.openDatabase(dbf.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removing the last number leaves no gap, so the kept copy is read as it is and the count
        // drops by one until reloadQuotes copies afresh.
        db.execSQL("delete from pdata where pnum = ?", new Object[] {count});
        db.close();
        Quote.companion.clearQuotes();
        assertEquals(count - 1, Quote.companion.getQuoteCount());
        Quote.companion.reloadQuotes();
        assertEquals(count, Quote.companion.getQuoteCount());
    }

    @Test
    public void ppzHeaderIsCheckedOnLoad() throws Exception {
        File f = new File(app.getFilesDir(), "t.ppz");
        // The second argument is the header version, which sets how the data size is stored; the
        // third is the version getVersion reports.
        PpzWriter w = new PpzWriter("PPZ ", 4, 1);
        w.writeBytes("abc");
        w.writeFloat(2.5f);
        assertTrue(w.save(f));
        PpzReader r = new PpzReader();
        assertTrue(r.open(f));
        assertEquals("PPZ ", r.getMarker());
        assertEquals(1, r.getVersion());
        // The data size counts only what follows the header: three bytes of abc plus a four-byte
        // float make 7.
        assertEquals(7, r.getDataSize());
        // The bytes come back in write order: a, then b and c skipped, then the float.
        assertEquals('a', r.readByte());
        r.skipBytes(2);
        assertEquals(2.5f, r.readFloat(), 0f);
        // Reading exactly the declared data leaves the reader unfailed.
        assertFalse(r.isFailed());

        // the saved-game header: version 2 with an int size
        PpzWriter s = new PpzWriter("PPS ", 2, 6);
        s.writeByte(9);
        assertTrue(s.save(f));
        assertTrue(r.open(f));
        assertEquals(6, r.getVersion());
        assertEquals(9, r.readByte());

        // Each broken copy below starts from these bytes and is read from a stream, so it needs no
        // file.
        byte[] good = bytes(f);
        assertFalse(load(r, Arrays.copyOf(good, 3)));                 // truncated header
        assertFalse(load(r, Arrays.copyOf(good, good.length + 1)));   // more data than declared
        assertFalse(load(r, Arrays.copyOf(good, good.length - 1)));   // less data than declared
        byte[] v1 = good.clone();
        v1[4] = 1;                                                    // version 1 is not read
        assertFalse(load(r, v1));
        assertFalse(new PpzWriter("PPZ ", 3, 1).save(f));             // no size format for version 3
        // A three-character marker leaves the writer failed as soon as it is built.
        assertTrue(new PpzWriter("PPZ", 4, 1).isFailed());
    }

    private static byte[] bytes(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return kotlin.io.ByteStreamsKt.readBytes(in);
        }
    }

    private static boolean load(PpzReader r, byte[] data) {
        return r.load(new java.io.ByteArrayInputStream(data));
    }
}
