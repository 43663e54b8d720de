/*
 * Robolectric tests that start the Select screen with a "puzznum" extra, as TOC does, and check
 * its list, its rows per puzzle state, the Play launch and the alerts after a win. Every test
 * reads and writes the one DefaultPuzzleProgress singleton that Select also reads, so puzzle
 * states set here must be saved before Select is opened or resumed. winOn copies a round trip to
 * Play: tap, pause and stop, save the result, deliver it. The controller must then be restarted
 * and resumed before an alert can show, and shownAlert runs the main looper so that posted dialogs
 * appear.
 */
package com.valrino.PathPixLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrino.PathPixLib.AlertManager.AlertType;
import com.valrino.PathPixLib.DefaultPuzzleProgress;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleProgress.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleProgress.PuzzleState;
import com.valrino.PathPixLib.Quote;
import com.valrino.PixLib.AlertBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.InputStream;

/** The Select screen as TOC starts it: its list, rows by state, opening a puzzle, alerts after a win. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectTest {
    /**
     * Shared with Select, so states and tutorial flags written here are what the screen sees.
     */
    private static final DefaultPuzzleProgress progress = DefaultPuzzleProgress.instance;

    /**
     * setup() takes the activity through create, start and resume, so the list is built before the
     * first lookup.
     */
    private static ActivityController<Select> open(int puzznum) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Select.class).putExtra("puzznum", puzznum);
        return Robolectric.buildActivity(Select.class, i).setup();
    }

    /**
     * The list is found as child 0 of selLayout, so a layout that puts another view first breaks
     * this cast.
     */
    private static ListView list(Select s) {
        return (ListView) ((ViewGroup) s.findViewById(R.id.selLayout)).getChildAt(0);
    }

    /**
     * Adapter positions are puzznum - 1; for example, puzzle 3 is position 2. A null convertView
     * makes the adapter build a fresh row.
     */
    private static View row(Select s, int puzznum) {
        ListView lv = list(s);
        return lv.getAdapter().getView(puzznum - 1, null, lv);
    }

    /**
     * save() writes the record back through progress; without it the state change would not reach
     * Select.
     */
    private static void setState(int puzznum, PuzzleState state) {
        PuzzleRecord rec = progress.getPuzzle(puzznum);
        rec.setState(state);
        rec.save(progress);
    }

    /**
     * Assumes the thumbnail always holds a BitmapDrawable, which is true for thumbnails, assets
     * and the not-started icon alike.
     */
    private static Bitmap drawn(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
    }

    /** Taps the row of puzzle n and returns the Play intent it started. */
    private static Intent tap(Select s, int n) {
        // The click goes through the list with position n - 1, as a real tap would.
        View v = row(s, n);
        list(s).performItemClick(v, n - 1, 0);
        // Reading the activity started for result also takes it off the shadow's queue.
        return shadowOf(s).getNextStartedActivityForResult().intent;
    }

    /** Taps puzzle n, leaves for Play, and comes back from Play with a win, as Android orders it. */
    private static void winOn(ActivityController<Select> c, int n) {
        Intent play = tap(c.get(), n);
        // Select must be stopped before the result arrives, which is the order Android uses when
        // Play is on top.
        c.pause().stop();
        // The puzzle is marked solved before the result is delivered, because the alert rules
        // check the saved state.
        setState(n, PuzzleState.SOLVED);
        shadowOf(c.get()).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("didWin", true));
    }

    private static String shownAlert() {
        // Dialogs are shown through posted work, so the looper is idled first. Null means no
        // AlertBox is showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertBox && d.isShowing() ? ((AlertBox) d).getTag() : null;
    }

    @Test
    public void listHasOneRowPerPuzzle() {
        Select s = open(1).get();
        // Twelve puzzles, one row each, and one quote per puzzle.
        assertEquals(12, progress.getPuzzleCount());
        assertEquals(progress.getPuzzleCount(), list(s).getAdapter().getCount());
        assertEquals(Quote.companion.getQuoteCount(), list(s).getAdapter().getCount());
    }

    @Test
    public void rowsShowTheirStatesAndImages() throws Exception {
        // An 8x8 red PNG written as puzzle 3's thumbnail file; a saved row draws that file, so its
        // centre pixel (4,4) reads red.
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(PuzzleActivity.Companion.getThumbFile(3))) {
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        setState(3, PuzzleState.SAVED);
        setState(5, PuzzleState.SOLVED);
        Select s = open(1).get();

        // Puzzle 3 is saved, 5 is solved and 7 was never touched, so it is new.
        View saved = row(s, 3), solved = row(s, 5), fresh = row(s, 7);
        assertEquals("3", ((TextView) saved.findViewById(R.id.puzznumLabel)).getText().toString());
        assertEquals(Color.RED, drawn(saved).getPixel(4, 4));
        assertEquals(View.VISIBLE, saved.findViewById(R.id.sizeLabel).getVisibility());
        assertEquals(View.GONE, saved.findViewById(R.id.quoteLabel).getVisibility());

        Bitmap asset;
        // Solved rows show the bundled asset named after the puzzle number.
        try (InputStream in = s.getAssets().open("SolvedImages/imageSolved5.png")) { asset = BitmapFactory.decodeStream(in); }
        assertTrue(asset.sameAs(drawn(solved)));
        assertEquals(View.GONE, solved.findViewById(R.id.sizeLabel).getVisibility());
        assertEquals(View.VISIBLE, solved.findViewById(R.id.quoteLabel).getVisibility());
        // assertSame checks that the shared background instance from rData is used, not a copy.
        assertSame(s.lData.getRData().getSolvedBG(), solved.getBackground());

        assertSame(s.lData.getRData().getNotStartedIcon().getBitmap(), drawn(fresh));
        assertSame(s.lData.getRData().getUnsolvedBG(), fresh.getBackground());
    }

    @Test
    public void tapOpensPlayAndRemembersIt() {
        Select s = open(1).get();
        View v = row(s, 6);
        // Position 5 is puzzle 6.
        list(s).performItemClick(v, 5, 0);
        Intent play = shadowOf(s).getNextStartedActivity();
        assertEquals(Play.class.getName(), play.getComponent().getClassName());
        assertEquals(6, play.getIntExtra("puzznum", 0));
        // The tap also records puzzle 6 as the last one seen and shows the highlight on the tapped
        // row.
        assertEquals(6, progress.getLastSeen());
        assertEquals(View.VISIBLE, v.findViewById(R.id.rowHighlight).getVisibility());
    }

    @Test
    public void backOpensTocAndCloses() {
        Select s = open(4).get();
        s.findViewById(R.id.backButton).performClick();
        assertEquals(TOC.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void winOnTwelveNagsOnce() {
        // Puzzle 12 lies at or past the threshold of 11 that buyNagRules shows, so its first win
        // brings BUYNAG.
        ActivityController<Select> c = open(12);
        winOn(c, 12);
        c.restart().start().resume();
        assertEquals("BUYNAG", shownAlert());
        // The dialog is dismissed and the looper idled so that a dialog still showing from before
        // cannot pass the second check.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        winOn(c, 12);
        c.restart().start().resume();
        assertNull(shownAlert());
    }

    @Test
    public void winWithAllSolvedBringsWow() {
        // With every puzzle solved before the win, WOW is shown instead of BUYNAG.
        for (int n = 1; n <= 12; n++) setState(n, PuzzleState.SOLVED);
        ActivityController<Select> c = open(12);
        winOn(c, 12);
        c.restart().start().resume();
        assertEquals("WOW", shownAlert());
        // an alert showing across a configuration change shows again
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        assertEquals("WOW", shownAlert());
    }

    @Test
    public void buyNagRules() {
        ActivityController<Select> c = open(1);
        Select s = c.get();
        setState(12, PuzzleState.SOLVED);
        assertFalse(s.canShowAlert(AlertType.BUYNAG));           // not back from Play
        winOn(c, 10);
        assertFalse(s.canShowAlert(AlertType.BUYNAG));           // below puzzle 11
        // winOn pauses and stops the activity, so it is resumed again before the next round trip.
        c.restart().start().resume();
        winOn(c, 12);
        assertTrue(s.canShowAlert(AlertType.BUYNAG));
        setState(12, PuzzleState.SAVED);
        assertFalse(s.canShowAlert(AlertType.BUYNAG));           // not solved
        setState(12, PuzzleState.SOLVED);
        // The WOW flag is cleared again below, so that at the last check only the BUYNAG bit for
        // puzzle 12 blocks the nag.
        progress.setTutorialFlag(AlertType.WOW, 1);
        assertFalse(s.canShowAlert(AlertType.BUYNAG));           // WOW already seen
        progress.setTutorialFlag(AlertType.WOW, 0);
        progress.setTutorialBit(AlertType.BUYNAG, 12);
        assertFalse(s.canShowAlert(AlertType.BUYNAG));           // already nagged for 12
    }

    @Test
    public void savedWithoutThumbnailIsNew() {
        // Saved state but no thumbnail file was written for puzzle 4.
        setState(4, PuzzleState.SAVED);
        Select s = open(1).get();
        View v = row(s, 4);
        // Listing the puzzle set it back to NEW, and the row draws the not-started icon.
        assertEquals(PuzzleState.NEW, progress.getPuzzle(4).getState());
        assertSame(s.lData.getRData().getNotStartedIcon().getBitmap(), drawn(v));
        // The state still reads NEW after progress.close(), so the change was stored and not only
        // shown.
        progress.close();
        assertEquals(PuzzleState.NEW, progress.getPuzzle(4).getState());
    }
}
