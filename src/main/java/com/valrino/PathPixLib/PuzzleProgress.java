/*
 * Stores puzzle progress and app preferences in a SQLite database reached through SqliteHelper,
 * which open() sets up the first time any reader or writer needs it. Per-puzzle rows in table
 * pstats are cached in the puzzles list, which loadPuzzles builds on first access and indexes by
 * puzzle number, with entry 0 as a placeholder. PuzzleRecord.save writes one row right away, while
 * saveStats rewrites the whole table from the cache. Named preferences live as strings in table
 * props, and the int getters write their fallback back when a value is missing or is not a plain
 * digit string. close() drops the cache so the next access reloads, and refreshPuzzles resizes or
 * rebuilds the cache after a data version change.
 */
package com.valrino.PathPixLib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valrino.PixLib.SqliteHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A database-backed class to keep track of puzzle state and preferences.
 *
 * all puzzles are 1-based, so index 0 is unused (always NEW)
 *
 * @param DBBASE base name of the database file
 * @param version version appended to DBBASE in the file name
 * @param source base name of the source database, or empty for none
 * @param inMemory flag passed on to the database helper
 */
public class PuzzleProgress
{ 
    /**
     * These are the fallbacks that getVolFactor, getLastSeen and getRingtone return, and also
     * store, when props has no usable value.
     */
    private final int defaultVolFactor = 3;
    private final int defaultLastSeen = 1;
    private final RingtoneType defaultRingtone = RingtoneType.MUTED;

    /**
     * Together these pick the database file. open() names it dbBase plus "-v" and the version
     * padded to three digits, so the default constructor gives "user.db-v001".
     */
    private final String dbBase;
    private final int version;
    private final String source;
    private final boolean inMemory;

    /**
     * Set by open(). refreshPuzzles reads it on a temporary instance to delete that instance's
     * file.
     */
    private File dbFile;
    private int savedVersion;

    private SqliteHelper userMan;
    /**
     * Guards open() and close() so each acts once per cycle. close() keeps the old userMan
     * reference, and open() replaces it.
     */
    private boolean dbOpen;

    /**
     * Cache of pstats indexed by puzzle number. An empty list means not loaded, so close and
     * refreshPuzzles call clear() to force a reload.
     */
    private final ArrayList<PuzzleRecord> puzzles = new ArrayList<>();

    public final static PuzzleProgressCompanion
    companion = new PuzzleProgressCompanion();

    //======================================================================
    public enum RingtoneType
    //======================================================================
    {
        MUTED, BRIGHT, FADED;
        public final static RingtoneTypeCompanion
        companion = new RingtoneTypeCompanion();

        public static class RingtoneTypeCompanion
        {
            /**
             * Case-sensitive match on the constant name. Null or unknown input returns defValue,
             * and getRingtone passes null so it can detect a missing value.
             */
            public RingtoneType fromName(String s, RingtoneType defValue)
            {
                for (
                    RingtoneType rt : RingtoneType.values())
                {
                    if (rt.name().equals(s))
                        return rt;
                }

                return defValue;
            }
        }
    }
    
    //----------------------------------------------------------------------
    public PuzzleProgress()
    //----------------------------------------------------------------------
    {
        // No source database and not in memory, so open() uses the file "user.db-v001" in the
        // database directory.
        this("user.db", 1, "", false);
    }
    
    //----------------------------------------------------------------------
    public PuzzleProgress(
        String DBBASE,
        int version,
        String source,
        boolean inMemory)
    //----------------------------------------------------------------------
    {
        this.dbBase = DBBASE;
        this.version = version;
        this.source = source;
        this.inMemory = inMemory;
    }

    //======================================================================
    public enum PuzzleState
    //======================================================================
    {
        NEW, SAVED, SOLVED, UNKNOWN;

        public final static PuzzleStateCompanion
        companion = new PuzzleStateCompanion();

        public static class PuzzleStateCompanion
        {
            /**
             * Exact, case-sensitive match against the constant names. fromCursor passes NEW, so an
             * unrecognised state column reads as a new puzzle.
             */
            public PuzzleState fromName(String s, PuzzleState defValue)
            {
                for (PuzzleState ps : PuzzleState.values())
                {
                    if (ps.name().equals(s))
                        return ps;
                }

                return defValue;
            }
        }
    }

    //======================================================================
    public final static class PuzzleRecord
    //======================================================================
    {
        /**
         * number is fixed and equals the record's index in the puzzles list. hasBeen starts false.
         */
        private final int number;
        private PuzzleState state;
        private boolean hasBeen;

        public final static PuzzleRecordCompanion
        companion = new PuzzleRecordCompanion();
        
        //------------------------------------------------------------------
        public PuzzleRecord(int number)
        //------------------------------------------------------------------
        {
            this.number = number;
            this.state = PuzzleState.NEW;
        }
        
        //------------------------------------------------------------------
        public PuzzleState getState()
        //------------------------------------------------------------------
        {
            return state;
        }
        
        //------------------------------------------------------------------
        public void copyFrom(PuzzleRecord that)
        //------------------------------------------------------------------
        {
            // Records for different puzzles are left untouched; state and hasBeen are copied only
            // between records with the same number.
            if (that.number != this.number)
                return;
            
            this.state = that.state;
            this.hasBeen = that.hasBeen;
        }

        //------------------------------------------------------------------
        public void setState(PuzzleState newState)
        //------------------------------------------------------------------
        {
            state = newState;
        }

        //------------------------------------------------------------------
        public void save(PuzzleProgress db)
        //------------------------------------------------------------------
        {
            // open() returns at once when the database is already open, so calling it on every
            // save only costs a flag check.
            db.open();

            final ContentValues cv = new ContentValues();
            cv.put("pnum", number);
            cv.put("state", state.name());
            cv.put("hasbeen", hasBeen ? 1 : 0);

            // replace inserts the row, or replaces the existing row it conflicts with. Only this
            // puzzle is written, unlike saveStats, which rewrites the table.
            db.userMan.getWritableDatabase().replace("pstats", null, cv);
        }

        //------------------------------------------------------------------
        public boolean getHasBeen()
        //------------------------------------------------------------------
        {
            return hasBeen;
        }

        //------------------------------------------------------------------
        public int getNumber()
        //------------------------------------------------------------------
        {
            return number;
        }

        //------------------------------------------------------------------
        public void setHasBeen(boolean hb)
        //------------------------------------------------------------------
        {
            hasBeen = hb;
        }

        //------------------------------------------------------------------
        public void reset(PuzzleProgress db)
        //------------------------------------------------------------------
        {
            // Only the state goes back to NEW. hasBeen keeps its value, and both are written at
            // once.
            state = PuzzleState.NEW;
            save(db);
        }

        @Override
        public String toString()
        {
            return "{ " + number + ", " + state.name() + ", " + hasBeen + " }";
        }

        public static class PuzzleRecordCompanion
        {
            //--------------------------------------------------------------
            public PuzzleRecord fromCursor(Cursor cur)
            //--------------------------------------------------------------
            {
                // Reads by column position, so it relies on the column order pnum, state, hasbeen
                // that "select *" returns in loadPuzzles. A nonzero hasbeen reads as true.
                final int number = cur.getInt(0);
                final PuzzleRecord rec = new PuzzleRecord(number);
                final PuzzleState state =
                    PuzzleState.companion.fromName(cur.getString(1), PuzzleState.NEW);
                rec.setState(state);
                rec.setHasBeen(cur.getInt(2) != 0);

                return rec;
            }
        }
    }

    //------------------------------------------------------------------
    private String getProp(String name)
    //------------------------------------------------------------------
    {
        open();
        String pvalue = null;
        final Cursor cur = userMan.getWritableDatabase().query(
            "props", new String[] {"pvalue"}, "pname=?", new String[] {name},
            null, null, null);
        // Anything other than exactly one matching row yields null, which callers treat as a
        // missing value.
        if (cur.getCount() == 1)
        {
            cur.moveToFirst();
            pvalue = cur.getString(0);
        }
        cur.close();
        return pvalue;
    }

    //------------------------------------------------------------------
    private void setProp(String pname, String pvalue)
    //------------------------------------------------------------------
    {
        open();

        final ContentValues cv = new ContentValues();
        cv.put("pname", pname);
        cv.put("pvalue", pvalue);
        // Replaces any existing row with this name, so setting a prop twice keeps the latest
        // value.
        userMan.getWritableDatabase().replace("props", null, cv);
    }

    //------------------------------------------------------------------
    private void deleteProp(String pname)
    //------------------------------------------------------------------
    {
        open();
        userMan.getWritableDatabase().delete("props", "pname=?", new String[] {pname});
    }

    //------------------------------------------------------------------
    private void setIntProp(String pname, int pvalue)
    //------------------------------------------------------------------
    {
        setProp(pname, Integer.toString(pvalue));
    }

    //------------------------------------------------------------------
    private void loadPuzzles()
    //------------------------------------------------------------------
    {
        // A filled cache is kept as is; loading happens again only after something clears the
        // list.
        if (!puzzles.isEmpty())
            return;

        open();

        final Cursor cur = userMan.getWritableDatabase()
            .rawQuery("select * from pstats order by pnum", null);
        // The list size follows the row count, not the largest pnum. Rows with pnum 1, 2 and 5
        // make n = 3 and records 0..3; row 5 fails the bound check and record 3 stays NEW.
        final int n = cur.getCount();

        // one record per row plus the unused entry 0
        for (int i = 0; i <= n; i++)
            puzzles.add(new PuzzleRecord(i));

        cur.moveToFirst();
        while(!cur.isAfterLast()) {
            final PuzzleRecord rec =
                PuzzleRecord.companion.fromCursor(cur);
            // Row values land on the prebuilt record with the same number. Rows numbered 0,
            // negative or above n are dropped.
            if (rec.getNumber() > 0 && rec.getNumber() <= n)
                puzzles.get(rec.getNumber()).copyFrom(rec);
            cur.move(1);
        }
        cur.close();
    }

    //------------------------------------------------------------------
    public PuzzleRecord getPuzzle(int puzzNum)
    //------------------------------------------------------------------
    {
        loadPuzzles();
        // Out-of-range numbers get the placeholder entry 0 instead of an exception. Loading always
        // adds at least entry 0, so a record is returned, and saving it writes pnum 0.
        if (puzzNum < 0 || puzzNum >= puzzles.size())
            puzzNum = 0;

        return puzzles.get(puzzNum);
    }

    //------------------------------------------------------------------
    public int getPuzzleCount()
    //------------------------------------------------------------------
    {
        loadPuzzles();
        // Subtracts the placeholder, so an empty pstats table gives 0.
        return puzzles.size() - 1;
    }

    //------------------------------------------------------------------
    public boolean isAllSolved()
    //------------------------------------------------------------------
    {
        loadPuzzles();
        final int count = getPuzzleCount();
        // Starts at 1 to skip the placeholder. With no puzzles the loop never runs and the result
        // is true.
        for (int p = 1; p <= count; p++)
        {
            if (puzzles.get(p).getState() != PuzzleState.SOLVED)
                return false;
        }

        return true;
    }

    //------------------------------------------------------------------
    public boolean isRangeSolved(int start, int end)
    //------------------------------------------------------------------
    {
        loadPuzzles();
        // Bounds are clamped to 1..count: isRangeSolved(0, 50) with 20 puzzles checks 1..20. If
        // start ends up past end, the result is true.
        start = Math.max(start, 1);
        end = Math.min(end, getPuzzleCount());
        for (int p = start; p <= end; p++)
        {
            if (puzzles.get(p).getState() != PuzzleState.SOLVED)
                return false;
        }

        return true;
    }

    //------------------------------------------------------------------
    public void saveStats()
    //------------------------------------------------------------------
    {
        open();

        final SQLiteDatabase db = userMan.getWritableDatabase();

        // Puts the delete and all the inserts in one transaction so they commit together.
        db.beginTransaction();
        // Compiled once and rebound for each record inside the loop.
        final SQLiteStatement st = db.compileStatement(
            "insert into pstats(pnum,state,hasbeen) values(?,?,?)");
        try {
            // Empties pstats first, so afterwards the table holds exactly cache entries 1..size-1.
            // This method does not call loadPuzzles, so it writes whatever the cache holds at that
            // moment.
            db.delete("pstats", null, new String[0]);

            final int size = puzzles.size();
            // Starts at 1 so the placeholder entry 0 is never written.
            for (int p = 1; p < size; p++)
            {
                final PuzzleRecord rec = puzzles.get(p);
                st.bindLong(1, rec.getNumber());
                st.bindString(2, rec.getState().name());
                st.bindLong(3, rec.getHasBeen() ? 1 : 0);
                st.execute();
            }

            // Marking success is what makes endTransaction commit. Without it, the delete and the
            // inserts are rolled back.
            db.setTransactionSuccessful();
        } finally {
            // The statement is closed before endTransaction, on success and on exception alike.
            st.close();
            db.endTransaction();
        }
    }

    //------------------------------------------------------------------
    public void setSavedVersion(int savedVersion)
    //------------------------------------------------------------------
    {
        setIntProp("savedversion", savedVersion);
    }

    //------------------------------------------------------------------
    public int getSavedVersion()
    //------------------------------------------------------------------
    {
        // Reads through getIntProp, so a missing or non-numeric value is replaced in props by the
        // savedVersion field's value.
        return getIntProp("savedversion", savedVersion);
    }

    //------------------------------------------------------------------
    public int getDefaultLastSeen()
    //------------------------------------------------------------------
    {
        return defaultLastSeen;
    }

    //------------------------------------------------------------------
    public int getLastSeen()
    //------------------------------------------------------------------
    {
        // As with every getIntProp reader, reading can write: the first call on an empty table
        // stores 1 under "lastseen".
        return getIntProp("lastseen", defaultLastSeen);
    }

    //------------------------------------------------------------------
    public void setLastSeen(int lastSeen)
    //------------------------------------------------------------------
    {
        setIntProp("lastseen", lastSeen);
    }

    //------------------------------------------------------------------
    public int getDefaultVolFactor()
    //------------------------------------------------------------------
    {
        return defaultVolFactor;
    }

    //------------------------------------------------------------------
    public int getVolFactor()
    //------------------------------------------------------------------
    {
        // Falls back to 3 and stores it when "volfactor" is missing or not a digit string.
        return getIntProp("volfactor", defaultVolFactor);
    }

    //------------------------------------------------------------------
    public void setVolFactor(int factor)
    //------------------------------------------------------------------
    {
        setIntProp("volfactor", factor);
    }

    //------------------------------------------------------------------
    public RingtoneType getRingtone()
    //------------------------------------------------------------------
    {
        // Null when the row is absent, and fromName maps null to the null default passed here.
        final String ringString = getProp("ringtype");
        final RingtoneType ringtone =
            RingtoneType.companion.fromName(ringString, null);
        if (ringtone != null)
            return ringtone;

        // Persists the default, so after the first read a missing or unknown name reads back as
        // MUTED.
        setRingtone(defaultRingtone);

        return defaultRingtone;
    }

    //------------------------------------------------------------------
    public int getTutorialFlag(AlertManager.AlertType alert)
    //------------------------------------------------------------------
    {
        // The flag is stored under the alert's enum name and defaults to 0.
        return getIntProp(alert.name(), 0);
    }

    //------------------------------------------------------------------
    public int getTutorialBit(AlertManager.AlertType alert, int bit)
    //------------------------------------------------------------------
    {
        // Bits are limited to 0..30 because 1 << 31 is negative. Out-of-range bits read as 0.
        if (bit < 0 || bit >= 31)
            return 0;

        // Returns the masked value, not 0 or 1: with flag 6 and bit 2 the result is 4, and with
        // bit 0 it is 0.
        return Math.max(getTutorialFlag(alert), 0) & (1 << bit);
    }

    //------------------------------------------------------------------
    public void incrementTutorialFlag(AlertManager.AlertType alert)
    //------------------------------------------------------------------
    {
        // Treats the flag as a counter, so 2 becomes 3. The bit methods store to the same integer,
        // so counting and setting bits on one alert change the same value.
        setTutorialFlag(alert, Math.max(getTutorialFlag(alert), 0) + 1);
    }

    //------------------------------------------------------------------
    public void setTutorialBit(AlertManager.AlertType alert, int bit)
    //------------------------------------------------------------------
    {
        // Out-of-range bits are ignored without any report.
        if (bit < 0 || bit >= 31)
            return;

        // ORs in one bit and keeps the others: flag 5 (binary 101) with bit 1 becomes 7.
        setTutorialFlag(alert, Math.max(getTutorialFlag(alert), 0) | (1 << bit));
    }

    //------------------------------------------------------------------
    public void setTutorialFlag(AlertManager.AlertType alert, int value)
    //------------------------------------------------------------------
    {
        setIntProp(alert.name(), value);
    }

    //------------------------------------------------------------------
    public int getIntProp(String name, int defaultValue)
    //------------------------------------------------------------------
    {
        // result keeps the default so the same value is both returned and written back.
        int result = defaultValue;
        final String value = getProp(name);
        // Only unsigned digit strings are accepted, so "-1" or "" fall back to the default and
        // overwrite the stored text. A digit string too big for an int makes Integer.parseInt
        // throw NumberFormatException.
        if (value != null && value.matches("\\d+"))
            return Integer.parseInt(value);

        // Writing the default means later reads find a valid value.
        setIntProp(name, result);
        return result;
    }

    //------------------------------------------------------------------
    public void setRingtone(RingtoneType ringtone)
    //------------------------------------------------------------------
    {
        setProp("ringtype", ringtone.name());
    }

    //------------------------------------------------------------------
    public int countPuzzleRows()
    //------------------------------------------------------------------
    {
        open();

        // Counts rows in pstats itself, not the cache, and narrows the long count to int.
        return (int)DatabaseUtils.queryNumEntries(userMan.getWritableDatabase(), "pstats");
    }

    //------------------------------------------------------------------
    // Insure the puzzle list is the proper size for the current data
    // file, or, when there was no previous version, rebuild the puzzle
    // states from the saved and solved files.
    //------------------------------------------------------------------
    public void refreshPuzzles(int oldver, int newver)
    //------------------------------------------------------------------
    {
        // Forces a fresh load from the table, discarding unsaved in-memory changes.
        puzzles.clear();
        loadPuzzles();
        boolean changed = false;
        // With oldver <= 0, states are rebuilt from files, but only when newver > 0. Otherwise
        // nothing changes and nothing is saved.
        if (oldver <= 0)
        {
            if (newver > 0)
            {
                final int count = getPuzzleCount();
                for (int num = 1; num <= count; num++)
                {
                    final PuzzleRecord rec = getPuzzle(num);
                    // A picture file for index 0 marks the puzzle SOLVED with hasBeen true.
                    // Failing that, an existing save file marks it SAVED with hasBeen false, and a
                    // puzzle with neither keeps its loaded state.
                    final File file = PuzzleActivity.Companion.getPicFile(num, 0);
                    if (file != null && file.exists())
                    {
                        rec.setState(PuzzleState.SOLVED);
                        rec.setHasBeen(true);
                        changed = true;
                    }
                    else if (PuzzleActivity.Companion.getSaveFile(num).exists())
                    {
                        rec.setState(PuzzleState.SAVED);
                        rec.setHasBeen(false);
                        changed = true;
                    }
                }
            }
        }
        else
        {
            // Temporary in-memory instance at version 1, named "new" + dbBase with dbBase as its
            // source. With the defaults the helper gets file "newuser.db-v001" and source
            // "user.db-v001"; the instance is used only to count its pstats rows.
            final PuzzleProgress pdb = new PuzzleProgress("new" + dbBase,
                1, dbBase, true);
            final int ppuz = pdb.countPuzzleRows();

            // Compared before resizing, because the loops below make the two counts equal.
            changed = ppuz != getPuzzleCount();

            // Trims or extends the list to ppuz records plus entry 0. With 10 cached and ppuz 12,
            // records 11 and 12 are added as NEW; with ppuz 8, records 9 and 10 are dropped.
            while (puzzles.size() - 1 > ppuz)
                puzzles.remove(puzzles.size() - 1);
            while (puzzles.size() - 1 < ppuz)
                puzzles.add(new PuzzleRecord(puzzles.size()));

            // Closed before the file is deleted, and the journal file beside it is removed as
            // well.
            pdb.close();
            pdb.dbFile.delete();
            final String dbfname = pdb.dbFile.getName();
            final File journal = new File(AppDirs.INSTANCE.getDatabaseDir(),
                dbfname + "-journal");
            journal.delete();
        }

        // Any change, from the file scan or a count mismatch, rewrites the whole pstats table.
        if (changed)
            saveStats();
    }

    //------------------------------------------------------------------
    public void initTutorialFlags()
    //------------------------------------------------------------------
    {
        // HOWTOPLAY and HOWTOSCROLL are set to 1 regardless of their old values.
        setTutorialFlag(AlertManager.AlertType.HOWTOPLAY, 1);
        setTutorialFlag(AlertManager.AlertType.HOWTOSCROLL, 1);
        // The "FLASHLIGHTHOWTO" value is read before deleteProp removes it. If it is absent,
        // getIntProp first stores 0 under that name, and the delete then removes it either way.
        setTutorialFlag(AlertManager.AlertType.HOWTOFLASH,
            getIntProp("FLASHLIGHTHOWTO", 0));
        deleteProp("FLASHLIGHTHOWTO");
    }

    //------------------------------------------------------------------
    public void close()
    //------------------------------------------------------------------
    {
        if (!dbOpen)
            return;

        // Clears the cache so the next read reloads from the reopened database.
        puzzles.clear();
        userMan.close();
        dbOpen = false;
    }

    //------------------------------------------------------------------
    public void open()
    //------------------------------------------------------------------
    {
        if (dbOpen)
            return;

        // Version 1 gives "-v001" and version 12 gives "-v012". Locale.US keeps the digits ASCII.
        final String extra = String.format(Locale.US, "-v%03d", version);
        dbFile = new File(AppDirs.INSTANCE.getDatabaseDir(), dbBase + extra);

        // An empty source stays empty; otherwise it gets the same suffix, so source and target
        // share the version.
        final String src = source.isEmpty() ? "" : source + extra;
        // The helper is built and then asked at once for the writable database, so opening happens
        // here rather than at the first query.
        userMan = new SqliteHelper(PPApplication.getInstance().getApplicationContext(), dbFile,
            version, inMemory, src);

        //noinspection UnusedDeclaration
        SQLiteDatabase db = userMan.getWritableDatabase();

        // Set only after the helper opened without throwing, so a failure leaves dbOpen false and
        // the next call tries again.
        dbOpen = true;
    }

    //======================================================================
    public final static class PuzzleProgressCompanion
    //======================================================================
    {
    }
}
