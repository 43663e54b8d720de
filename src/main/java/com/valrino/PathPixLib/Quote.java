/*
 * Loads numbered quote records from the pdata table of the puzzles database into one static list
 * shared by every caller. The list is indexed by quote number, with an empty Quote at index 0.
 * QuoteCompanion fills it on the first getQuoteByNumber or getQuoteCount call; clearQuotes empties
 * it so the next lookup reloads, and reloadQuotes clears and loads at once with the reload flag
 * set. Loading requires numbers to run 1, 2, 3 without gaps; otherwise it discards the list,
 * deletes the database file and reports through AppLog.instance.die.
 */
package com.valrino.PathPixLib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrino.PixLib.SqliteHelper;
import com.valrino.logging.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

//=====================================================================
public final class Quote
//=====================================================================
{
    /**
     * Static, so every caller shares one list. getQuotes returns this same object, so changes made
     * through it affect later lookups.
     */
    private final static ArrayList<Quote> quotes = new ArrayList<Quote>();

    private final int number;
    private final int rank;
    private final int depth;
    private final String quote;
    private final String attrib;

    public static final QuoteCompanion
    companion = new QuoteCompanion();

    //------------------------------------------------------------------
    public Quote()
    //------------------------------------------------------------------
    {
        // Empty placeholder used for index 0.
        this(0, 0, 0, "", "");
    }

    //------------------------------------------------------------------
    public Quote(
        int number,
        int rank,
        int depth,
        String quote,
        String attrib)
    //------------------------------------------------------------------
    {
        this.number = number;
        this.rank = rank;
        this.depth = depth;
        this.quote = quote;
        this.attrib = attrib;
    }

    //==================================================================
    public static final class QuoteCompanion
    //==================================================================
    {
        //--------------------------------------------------------------
        private Quote getQuote(Cursor cur)
        //--------------------------------------------------------------
        {
            final int num = cur.getInt(0);
            final int rank = cur.getInt(1);
            final int depth = cur.getInt(2);
            final String quote = cur.getString(3);
            // The fifth column is optional, and with four columns the attribution is an empty
            // string. Columns are read by position, so pdata must list number, rank, depth and
            // quote in that order.
            final String attrib = cur.getColumnCount() > 4 ? cur.getString(4) : "";

            return new Quote(num, rank, depth, quote, attrib);
        }

        //--------------------------------------------------------------
        public Quote getQuoteByNumber(int pnum)
        //--------------------------------------------------------------
        {
            loadQuotes();

            // 0 and out-of-range numbers return the empty placeholder: with quotes 1..50 loaded,
            // 0, 51 or -3 all give entry 0.
            if (pnum <= 0 || pnum >= quotes.size())
                pnum = 0;

            return quotes.get(pnum);
        }

        //--------------------------------------------------------------
        public int getQuoteCount()
        //--------------------------------------------------------------
        {
            loadQuotes();
            // Excludes the placeholder, so an empty pdata table gives 0.
            return quotes.size() - 1;
        }

        //--------------------------------------------------------------
        private void loadQuotes()
        //--------------------------------------------------------------
        {
            loadQuotes(false);
        }

        //--------------------------------------------------------------
        public void reloadQuotes()
        //--------------------------------------------------------------
        {
            clearQuotes();
            loadQuotes(true);
        }

        public void clearQuotes()
        {
            quotes.clear();
        }

        //--------------------------------------------------------------
        private void loadQuotes(boolean reload)
        //--------------------------------------------------------------
        {
            // A filled list is kept as is, so the reload flag only matters when the list is empty,
            // which reloadQuotes ensures by clearing first.
            if (!quotes.isEmpty())
                return;

            // Version 2 gives the file "puzzles.db-v002", and the same name is passed to the
            // helper as its source.
            final String fext = String.format(Locale.US, "-v%03d", 2);
            final File dbf = new File(AppDirs.INSTANCE.getDatabaseDir(), "puzzles.db" + fext);
            final SqliteHelper pdm =
                new SqliteHelper(PPApplication.getInstance().getApplicationContext(), dbf, 2, reload, "puzzles.db" + fext);
            final SQLiteDatabase pdb = pdm.getReadableDatabase();

            final Cursor cur = pdb.rawQuery("select * from pdata order by pnum", null);
            final int count = cur.getCount();
            quotes.ensureCapacity(count + 1);

            quotes.add(new Quote());    // empty entry 0

            cur.moveToFirst();
            // i counts the rows read, so the row at position i must carry number i + 1. Numbers 1,
            // 2, 4 fail at i = 2, where 3 is expected.
            for (int i = 0; !cur.isAfterLast(); ++i)
            {
                final Quote nextQuote = getQuote(cur);
                if (nextQuote.number != i + 1)
                {
                    // A gap empties the whole list, entry 0 included, so the check below sees it
                    // as empty.
                    quotes.clear();
                    break;
                }

                quotes.add(nextQuote);
                cur.move(1);
            }
            cur.close();
            pdb.close();
            pdm.close();

            // An empty pdata table still leaves entry 0, so only a numbering gap reaches this
            // branch, which deletes the file before reporting.
            if (quotes.isEmpty()) {
                dbf.delete();
                AppLog.instance.die("failed to read puzzle data from puzzle db");
            }
        }
    }

    //------------------------------------------------------------------
    @Override
    public String toString()
    //------------------------------------------------------------------
    {
        return "{ " + number + ", " + rank + ", " + depth + ", \"" + quote + "\", \"" + attrib
    + "\" }";
    }

    //------------------------------------------------------------------
    public int getNumber()
    //------------------------------------------------------------------
    {
        return number;
    }

    //------------------------------------------------------------------
    public int getRank()
    //------------------------------------------------------------------
    {
        return rank;
    }

    //------------------------------------------------------------------
    public int getDepth()
    //------------------------------------------------------------------
    {
        return depth;
    }

    //------------------------------------------------------------------
    public String getQuote()
    //------------------------------------------------------------------
    {
        return quote;
    }

    /**
     * Returns the live list, not a copy, and does not trigger loading, so the list is empty until
     * a lookup has loaded it.
     */
    public static final ArrayList<Quote> getQuotes() {
        return quotes;
    }
}
