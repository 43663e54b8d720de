/*
 * Drives the Play screen under Robolectric along the path a user takes to reach it. Each test
 * opens Select with a puzzle number, clicks that puzzle's row, and builds Play from the intent
 * Select started. The board is then read through the static grid that PuzzleActivity2 holds.
 * Solutions are learned by filling the board, following each path's next doors from head to tail,
 * and then resetting the board. Touches are synthetic MotionEvents aimed at cell centres, and the
 * paused main looper is advanced by fixed waits so that animations, posts and dialogs settle. ctl,
 * play and view are rebound after every open or recreate, and freshProcess resets the shared
 * singletons around each test.
 */
package com.valrino.PathPixLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrino.PathPixLib.Cell;
import com.valrino.PathPixLib.DefaultPuzzleProgress;
import com.valrino.PathPixLib.PPath;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleActivity.SoundEffect;
import com.valrino.PathPixLib.PuzzleActivity2;
import com.valrino.PathPixLib.PuzzleFragment;
import com.valrino.PathPixLib.PuzzleFragment.MoveResult;
import com.valrino.PathPixLib.PuzzleProgress.PuzzleState;
import com.valrino.PathPixLib.PuzzleProgress.RingtoneType;
import com.valrino.PathPixLib.PuzzleView;
import com.valrino.PathPixLib.PuzzleView.Mode;
import com.valrino.PathPixLib.Quote;
import com.valrino.PixLib.AlertBox;
import com.valrino.PixLib.SoundManager;
import com.valrino.PixLib.StyleIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Play as Select starts it, on the shipped boards: drawing, win, restart, check, save and resume, tutorial alerts, pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * The shared progress singleton: tests write volume and ring settings into it before opening a
     * puzzle, and read puzzle states from it afterwards.
     */
    private static final DefaultPuzzleProgress progress = DefaultPuzzleProgress.instance;
    /**
     * Set by open and replaced on each reopen; lifecycle steps such as pause, recreate and destroy
     * go through it.
     */
    private ActivityController<Play> ctl;
    private Play play;
    /**
     * The board view, taken from PVHolder by bind. It must be fetched again after recreate,
     * because the activity and its views are rebuilt.
     */
    private PuzzleView view;

    /** A new process: the app's own reset (PPApplication.onCreate), the first screen migrates again, sounds set up anew. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // Calls onCreate again on the Application Robolectric already created, instead of building
        // a new one.
        RuntimeEnvironment.getApplication().onCreate();
        // instanceCount is private and static, so only reflection can write it; setInt gets a null
        // receiver because the field is static.
        Field count = PuzzleActivity.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 1);
        // Releases the sound pool so the next screen sets sounds up again; pool() then reads the
        // new pool.
        SoundManager.instance.release();
    }

    private static void idle(long ms) {
        // Robolectric's main looper is paused, so nothing posted runs until its clock is moved;
        // this runs every task that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps puzzle n's row in Select and starts Play with the intent Select sent. */
    private void open(int n) {
        // Select gets the same puzznum extra that the TOC's play button sends.
        Select s = Robolectric.buildActivity(Select.class, new Intent().putExtra("puzznum", n)).setup().get();
        // The list is the first child of selLayout; row n - 1 holds puzzle n, because rows count
        // from zero.
        ListView lv = (ListView) ((ViewGroup) s.findViewById(R.id.selLayout)).getChildAt(0);
        // performItemClick with a freshly made row view fires the list's item-click listener, as a
        // real tap would.
        lv.performItemClick(lv.getAdapter().getView(n - 1, null, lv), n - 1, 0);
        // Play is built from the exact intent Select started for a result, so every extra Play
        // reads comes from Select's code and not from the test.
        ctl = Robolectric.buildActivity(Play.class, shadowOf(s).getNextStartedActivityForResult().intent).setup();
        bind(100);
    }

    private void bind(long wait) {
        play = ctl.get();
        // The wait comes before the lookup so that the PuzzleView has already been added to
        // PVHolder when it is fetched.
        idle(wait);
        view = (PuzzleView) ((ViewGroup) play.findViewById(R.id.PVHolder)).getChildAt(0);
    }

    private void leave() {
        // Back comes first so Play's own leaving code runs, which the saved-state checks depend
        // on; the lifecycle calls then finish the teardown a real finish would do.
        click(R.id.backButton, 0);
        ctl.pause().stop().destroy();
    }

    private void click(int id, long wait) {
        // performClick runs the listener on the spot; the wait then drains whatever the listener
        // posted.
        play.findViewById(id).performClick();
        idle(wait);
    }

    /** The tag of the alert on screen, or null. */
    private static String alert() {
        // 50 ms lets a dialog that was posted reach the screen before it is asked for.
        idle(50);
        Dialog d = ShadowDialog.getLatestDialog();
        // Only an AlertBox that is still showing counts, so an earlier dismissed alert yields null
        // instead of its old tag.
        return d instanceof AlertBox && d.isShowing() ? ((AlertBox) d).getTag() : null;
    }

    /** A button of the alert on screen: StyleIds.Id.button1 (OK, Cancel) or button2 (RESTART, FIX IT). */
    private static void press(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // 500 ms covers the dismissal and anything the button posted.
        idle(500);
    }

    /** The play button into PLAY; a tutorial alert that comes up is answered with its first button. */
    private void intoPlay() {
        // A first press may raise a tutorial alert instead of entering play; answering that alert
        // should still reach PLAY, and the assert stops the test if it does not.
        click(R.id.pvButton, 1000);
        if (alert() != null) press(StyleIds.Id.button1);
        assertEquals(Mode.PLAY, view.getCurMode());
    }

    private static PuzzleFragment grid() {
        return PuzzleActivity2.Companion.getGrid();
    }

    /** The solution's multi-cell paths, head to tail, read from the board the puzzle file gives. */
    private static List<List<Cell>> solution() {
        PuzzleFragment g = grid();
        // finishBoard lays the solution on the board, chains reads it, and resetBoard clears it.
        // Every test calls this before drawing anything, so the reset clears only the laid-in
        // solution.
        g.finishBoard();
        List<List<Cell>> paths = chains();
        g.resetBoard();
        return paths;
    }

    /** The paths of two or more cells on the board, each head to tail. */
    private static List<List<Cell>> chains() {
        List<List<Cell>> paths = new ArrayList<>();
        // Each path is collected once, from its head cell. Chains shorter than two cells are
        // skipped, so a lone cell adds nothing.
        for (Cell c : grid()) {
            PPath p = c.getChain();
            if (p == null || !p.isHead(c) || p.getLength() < 2) continue;
            List<Cell> path = new ArrayList<>();
            // Follows each cell's next door until the chain's tail; the walk ends only at isTail.
            for (Cell x = c; ; x = x.findCellByDoor(x.getDoorNext())) {
                path.add(x);
                if (p.isTail(x)) break;
            }
            paths.add(path);
        }
        return paths;
    }

    /** One finger on target: down on the first point, moving over the others, up on the last. */
    private static void touch(View target, List<float[]> points) {
        long t = SystemClock.uptimeMillis();
        // j runs one step past the last point. j = 0 sends DOWN on the first point, middle values
        // send MOVE, and j = size sends UP on the last point again. Two points give DOWN p0, MOVE
        // p1, UP p1; one point gives DOWN and UP on the same spot, which is a tap.
        for (int j = 0; j <= points.size(); j++) {
            float[] pt = points.get(Math.min(j, points.size() - 1));
            int action = j == 0 ? MotionEvent.ACTION_DOWN : j == points.size() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time and are spaced 50 ms apart.
            MotionEvent ev = MotionEvent.obtain(t, t + j * 50L, action, pt[0], pt[1], 0);
            target.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle(100);
    }

    /** A finger across the cells' centres, first to last. */
    private void draw(List<Cell> cells) {
        List<float[]> points = new ArrayList<>();
        for (Cell c : cells) {
            // scaleRect gives the cell's square in the PuzzleView's own coordinates, which matches
            // events dispatched straight to that view.
            Rect r = c.scaleRect(new Rect());
            points.add(new float[] {r.exactCenterX(), r.exactCenterY()});
        }
        touch(view, points);
    }

    private static String ids(List<List<Cell>> paths) {
        StringBuilder sb = new StringBuilder();
        for (List<Cell> p : paths) {
            // Cell indices end in commas and each path ends in ';', so string comparisons check
            // both order and grouping. For example, paths [3,4] and [9] give "3,4,;9,;".
            for (Cell c : p) sb.append(c.getIndex()).append(',');
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void touchesInPlayDrawAPathThatCompletes() throws Exception {
        // The volume is set before Play opens, so the completion sound plays at factor 7.
        progress.setVolFactor(7);
        open(1);
        assertEquals(Mode.VIEW, view.getCurMode());
        // Reports the completion sound as loaded to the shadow pool before any path is finished.
        int sound = LiteConfig.INSTANCE.getSoundResIds().get(SoundEffect.COMPLETEDPATH);
        ScreensTest.pool().notifyResourceLoaded(sound, true);
        List<Cell> path = solution().get(0);
        intoPlay();
        // Drawing every cell except the last leaves the chain one cell short: incomplete, with
        // length size - 1, and no sound yet.
        draw(path.subList(0, path.size() - 1));
        assertFalse(path.get(0).getChain().isComplete());
        assertEquals(path.size() - 1, path.get(0).getChain().getLength());
        assertFalse(ScreensTest.pool().wasResourcePlayed(sound));
        // Starts again on the second-last cell, the chain's current end, and steps onto the last
        // cell, so the chain continues instead of starting anew.
        draw(path.subList(path.size() - 2, path.size()));
        assertTrue(path.get(0).getChain().isComplete());
        // The board must now hold exactly this path and no other chain.
        assertEquals(ids(List.of(path)), ids(chains()));
        // the crude thumbnail draws a complete path's cell and its links within the cell's own square
        Bitmap thumb = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        // Each cell is drawn as a thumbnail into the 8..16 square of a clear 24 by 24 bitmap;
        // every pixel outside that square must still be 0.
        for (Cell c : path) {
            thumb.eraseColor(0);
            c.drawOutline(new Canvas(thumb), new Rect(8, 8, 16, 16), Cell.CellKind.THUMB);
            for (int x = 0; x < 24; x++)
                for (int y = 0; y < 24; y++)
                    if (x < 8 || y < 8 || x >= 16 || y >= 16) assertEquals(0, thumb.getPixel(x, y));
        }
        // The first recorded playback of the completion sound, with the left volume it was played
        // at.
        ShadowSoundPool.Playback played = ScreensTest.pool().getResourcePlaybacks(sound).get(0);
        assertEquals((0.49f + 0.7f) / 2, played.leftVolume, 1e-5f);      // volume 7 on SoundManager's curve
        assertEquals(Mode.PLAY, view.getCurMode());
        int erased = LiteConfig.INSTANCE.getSoundResIds().get(SoundEffect.ERASEDPATH);
        ScreensTest.pool().notifyResourceLoaded(erased, true);
        // Each one-point draw is a down and an up on the same cell.
        draw(List.of(path.get(1)));
        draw(List.of(path.get(1)));                                     // a double tap erases the path
        assertEquals(0, chains().size());
        assertTrue(ScreensTest.pool().wasResourcePlayed(erased));
    }

    @Test
    public void allPathsDrawnWinWithTheQuote() {
        open(2);
        List<List<Cell>> sol = solution();
        intoPlay();
        // Drawing every multi-cell solution path fills the board.
        for (List<Cell> path : sol) draw(path);
        // 8 s of looper time lets the timed win sequence run through before the mode, state and
        // quote are checked.
        idle(8000);
        assertEquals(Mode.ENDWINSEQ, view.getCurMode());
        assertEquals(PuzzleState.SOLVED, progress.getPuzzle(2).getState());
        TextView quote = play.findViewById(R.id.quotebox).findViewById(R.id.quotetext);
        assertEquals(Quote.companion.getQuoteByNumber(2).getQuote(), quote.getText().toString());
        // Back after a win finishes Play with RESULT_OK and a true didWin extra for Select.
        click(R.id.backButton, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        assertTrue(shadowOf(play).getResultIntent().getBooleanExtra("didWin", false));
        assertTrue(play.isFinishing());
        ctl.pause().stop().destroy();
        // Reopening a solved puzzle goes straight to the end sequence, with the quote box shown.
        open(2);
        assertEquals(Mode.ENDWINSEQ, view.getCurMode());
        assertTrue(play.findViewById(R.id.quotebox).isShown());
    }

    @Test
    public void restartClearsTheBoardAfterItsAlert() {
        open(3);
        List<List<Cell>> sol = solution();
        intoPlay();
        draw(sol.get(0));
        // Pressing the play button again leaves PLAY before restart is tapped.
        click(R.id.pvButton, 1000);
        click(R.id.restartButton, 0);
        assertEquals("RESTART", alert());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());   // only its buttons close it
        // While the alert is up, the drawn path is still on the board; only its button acts.
        assertEquals(1, chains().size());
        // RESTART clears every path, sets the puzzle back to NEW and returns to VIEW.
        press(StyleIds.Id.button2);
        assertEquals(0, chains().size());
        assertEquals(PuzzleState.NEW, progress.getPuzzle(3).getState());
        assertEquals(Mode.VIEW, view.getCurMode());
    }

    @Test
    public void checkSaysPerfectOrOopsAndFixItRemovesTheWrongPath() {
        open(4);
        List<List<Cell>> sol = solution();
        intoPlay();
        draw(sol.get(0));
        click(R.id.pvButton, 1000);
        click(R.id.checkButton, 0);
        // When every drawn path is correct, the check reports NOERRORS.
        assertEquals("NOERRORS", alert());
        press(StyleIds.Id.button1);

        // a step from another path's head onto a free neighbour that its solution does not take
        List<Cell> wrong = null;
        // Looks from each other path's head for a neighbour, through its doors, that is not the
        // solution's next cell, is not grouped and is not on a chain. Once a match is set, the
        // inner loop condition stops every later search, so the first match is kept.
        for (List<Cell> path : sol.subList(1, sol.size())) {
            Cell h = path.get(0);
            for (int d = 0; wrong == null && d < h.getDoorCount(); d++) {
                Cell n = h.findCellByDoor(h.doorAt(d));
                if (n != null && n != path.get(1) && !n.isGrouped() && n.getChain() == null) wrong = List.of(h, n);
            }
        }
        intoPlay();
        draw(wrong);
        click(R.id.pvButton, 1000);
        click(R.id.checkButton, 0);
        assertEquals("FIXIT", alert());
        // FIX IT removes only the wrong path and leaves the correct one on the board.
        press(StyleIds.Id.button2);
        assertEquals(ids(List.of(sol.get(0))), ids(chains()));
    }

    @Test
    public void leavingSavesAndOpeningAgainShowsTheSamePaths() throws Exception {
        open(5);
        List<List<Cell>> sol = solution();
        intoPlay();
        draw(sol.get(0));
        // Help opens over Play; the lifecycle calls below repeat a return from it.
        click(R.id.helpButton, 0);
        assertEquals(Help.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        ctl.pause().stop().restart().start().resume();
        click(R.id.optionsButton, 500);
        assertEquals(Options.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        // Only the first two cells of a second path are drawn, so the saved board also holds an
        // unfinished path.
        draw(sol.get(1).subList(0, 2));
        String drawn = ids(chains());
        // recreate destroys and rebuilds Play; bind fetches the new board and waits 500 ms for it
        // to restore.
        ctl.recreate();
        bind(500);
        assertEquals(Mode.PLAY, view.getCurMode());
        assertEquals(drawn, ids(chains()));
        // Leaving must record SAVED, write the save file and write a thumbnail that is not empty.
        leave();
        assertEquals(PuzzleState.SAVED, progress.getPuzzle(5).getState());
        assertTrue(PuzzleActivity.Companion.getSaveFile(5).exists());
        assertTrue(PuzzleActivity.Companion.getThumbFile(5).length() > 0);

        // The paths must come back both on a reopen in the same process and after freshProcess.
        open(5);
        assertEquals(drawn, ids(chains()));
        leave();
        freshProcess();
        open(5);
        assertEquals(drawn, ids(chains()));
    }

    @Test
    public void tutorialAlertsShowOnceEach() {
        open(6);
        List<List<Cell>> sol = solution();
        // The first entry into PLAY on this puzzle raises HOWTOPLAY.
        click(R.id.pvButton, 1000);
        assertEquals("HOWTOPLAY", alert());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());    // a hint: back closes it too
        press(StyleIds.Id.button1);
        // Every solution path except the last is drawn before the play button is pressed again,
        // which raises HOWTOFLASH.
        for (int i = 0; i < sol.size() - 1; i++) draw(sol.get(i));
        click(R.id.pvButton, 1000);
        assertEquals("HOWTOFLASH", alert());
        press(StyleIds.Id.button1);
        // The flashlight button switches to FLASH and marks itself selected; a second press
        // returns to VIEW.
        click(R.id.flashlightButton, 600);
        assertEquals(Mode.FLASH, view.getCurMode());
        assertTrue(play.findViewById(R.id.flashlightButton).isSelected());
        click(R.id.flashlightButton, 100);
        assertEquals(Mode.VIEW, view.getCurMode());
        leave();
        // On reopening, the flashlight button stays visible and no alert shows on opening. The
        // next press of the play button raises a later tip, HOWTOSCROLL, so each tip has appeared
        // only once.
        open(6);
        assertEquals(View.VISIBLE, play.findViewById(R.id.flashlightButton).getVisibility());
        assertNull(alert());
        click(R.id.pvButton, 1000);
        assertEquals("HOWTOSCROLL", alert());
    }

    private static Bitmap shot(Activity a, String name) throws Exception {
        // Draws the whole window into a bitmap of its size, writes it as a PNG under target/, and
        // returns it for pixel checks.
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }

    /** Where a cell's centre shows in the board's holder. */
    private int[] at(Cell c) {
        Rect r = c.scaleRect(new Rect());
        float[] pt = {r.exactCenterX(), r.exactCenterY()};
        // The view's matrix applies its scale and pan to the point; adding the view's left and top
        // then moves the point into the holder's coordinates.
        view.getMatrix().mapPoints(pt);
        return new int[] {Math.round(view.getLeft() + pt[0]), Math.round(view.getTop() + pt[1])};
    }

    /** An empty cell whose centre is on screen. */
    private Cell emptyShown() {
        // Keeps the last match in grid order. The strict bounds leave out the holder's edges, and
        // the result is null if no empty cell is on screen.
        View holder = (View) view.getParent();
        Cell empty = null;
        for (Cell c : grid()) {
            int[] xy = at(c);
            if (c.getChain() == null && !c.isGrouped() && xy[0] > 0 && xy[1] > 0 && xy[0] < holder.getWidth() && xy[1] < holder.getHeight()) empty = c;
        }
        return empty;
    }

    /** Whether the screen shows a cell's plain background at the cell's centre (the VIEW preview is scaled, so within a few steps). */
    private boolean plain(Bitmap shot, Cell c) {
        int[] xy = inWindow(c);
        return near(shot.getPixel(xy[0], xy[1]), play.getLayoutData().getCellNormalBG());
    }

    /** Where a cell's centre shows in the window, as a screenshot has it. */
    private int[] inWindow(Cell c) {
        int[] xy = at(c), loc = new int[2];
        ((View) view.getParent()).getLocationInWindow(loc);
        return new int[] {loc[0] + xy[0], loc[1] + xy[1]};
    }

    private static boolean near(int px, int color) {
        // Compares each of the four 8-bit channels, shifted by 0, 8, 16 and 24. A difference of up
        // to 6 passes: 0x80 against 0x86 passes, and 0x80 against 0x87 fails.
        for (int sh = 0; sh < 32; sh += 8) if (Math.abs((px >> sh & 255) - (color >> sh & 255)) > 6) return false;
        return true;
    }

    @Test
    public void screenshotsShowTheBoardInViewAndPlay() throws Exception {
        open(7);
        List<Cell> path = solution().get(0);
        Bitmap shot = shot(play, "play-view");
        // In VIEW the solution's second cell still shows the plain background, while its head cell
        // does not.
        assertTrue(plain(shot, path.get(1)));
        assertFalse(plain(shot, path.get(0)));
        intoPlay();
        draw(path);
        shot = shot(play, "play-play");
        // After the path is drawn, its cell is no longer plain, while an empty cell on screen
        // still is.
        assertFalse(plain(shot, path.get(1)));
        assertTrue(plain(shot, emptyShown()));
    }

    /** A cell next to c that belongs to no path, or null. */
    private static Cell freeNeighbour(Cell c) {
        // Keeps the last match in door order; only chain membership is checked, not grouping.
        Cell free = null;
        for (int d = 0; d < c.getDoorCount(); d++) {
            Cell n = c.findCellByDoor(c.doorAt(d));
            if (n != null && n.getChain() == null) free = n;
        }
        return free;
    }

    @Test
    public void movesGrowShrinkAndComplete() {
        open(8);
        List<Cell> path = null;
        // Keeps the last solution path longer than two cells whose second-last cell has a free
        // neighbour, which the PATHTOOLONG step needs.
        for (List<Cell> s : solution()) if (s.size() > 2 && freeNeighbour(s.get(s.size() - 2)) != null) path = s;
        PuzzleFragment g = grid();
        PPath p = path.get(0).getChain();
        int n = path.size();
        Rect r = path.get(0).scaleRect(new Rect());
        // Adds one cell's width and height to the head's centre to reach the cell diagonally below
        // right; if that is off the board, it takes the one above left. No door leads there, so
        // the move gives BADDIR.
        Cell diagonal = g.getCellAt(new PointF(r.centerX() + r.width(), r.centerY() + r.height()));
        if (diagonal == null) diagonal = g.getCellAt(new PointF(r.centerX() - r.width(), r.centerY() - r.height()));
        // A move onto the cell the chain already ends on gives ATTOUCH.
        assertEquals(MoveResult.ATTOUCH, g.tryMove(p, path.get(0)));
        assertEquals(MoveResult.BADDIR, g.tryMove(p, diagonal));
        assertEquals(MoveResult.DIDGROW, g.tryMove(p, path.get(1)));
        // Stepping back onto the head shrinks the chain to that one cell.
        assertEquals(MoveResult.DIDSHRINK, g.tryMove(p, path.get(0)));
        assertEquals(1, p.getLength());
        for (Cell c : path.subList(1, n - 1)) assertEquals(MoveResult.DIDGROW, g.tryMove(p, c));
        // At n - 1 cells, a step onto a free cell that is not the solution's end gives
        // PATHTOOLONG, and the chain stays incomplete.
        assertEquals(MoveResult.PATHTOOLONG, g.tryMove(p, freeNeighbour(path.get(n - 2))));
        assertFalse(p.isComplete());
        assertEquals(MoveResult.DIDGROW, g.tryMove(p, path.get(n - 1)));
        // After the completing step, p is read again from the head before completion is checked.
        p = path.get(0).getChain();
        assertTrue(p.isComplete());
        assertEquals(n, p.getLength());
        // Stepping back from the end makes the chain incomplete again.
        assertEquals(MoveResult.DIDSHRINK, g.tryMove(p, path.get(n - 2)));
        assertFalse(p.isComplete());
    }

    /** Two fingers on target: the first stays at (x, y), the second moves from dx0 to dx1 right of it. */
    private static void pinch(View target, float x, float y, float dx0, float dx1) {
        long t = SystemClock.uptimeMillis();
        // 13 events, 20 ms apart. j = 0 is DOWN with one pointer and j = 1 is POINTER_DOWN for
        // index 1; j = 2..10 are MOVE; j = 11 is POINTER_UP for index 1 and j = 12 is UP. The
        // pointer count is 1 only at j = 0 and j = 12.
        for (int j = 0; j <= 12; j++) {
            int action = j == 0 ? MotionEvent.ACTION_DOWN : j == 12 ? MotionEvent.ACTION_UP : j == 1 || j == 11
                    ? (j == 1 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = x;
            pc[0].y = pc[1].y = y;
            // The second finger moves in 9 equal steps: j = 0 and 1 sit at dx0, and j = 10 to 12
            // sit at dx1. For dx0 = 180 and dx1 = 600, j = 4 gives 180 + 420 × 3 / 9 = 320.
            pc[1].x = x + dx0 + (dx1 - dx0) * Math.min(Math.max(j - 1, 0), 9) / 9f;
            MotionEvent ev = MotionEvent.obtain(t, t + j * 20L, action, j % 12 == 0 ? 1 : 2, new int[] {0, 1}, pc, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            target.dispatchTouchEvent(ev);
            ev.recycle();
        }
        idle(100);
    }

    @Test
    public void pinchZoomsAndDragPansOnlyAsFarAsTheBoardsEdge() throws Exception {
        open(12);
        intoPlay();
        View holder = (View) view.getParent();
        // Cell width in dp at scale 1; multiplying it by the view's scale gives the size the cell
        // shows at.
        float cellDp = grid().getCellAt(0, 0).scaleRect(new Rect()).width() / holder.getResources().getDisplayMetrics().density;
        int[] at = at(emptyShown());
        pinch(holder, at[0], at[1], 180, 600);                          // spreading zooms in, to cells of 72 dp at most
        assertEquals(72, cellDp * view.getScaleX(), 0.01f);
        at = at(emptyShown());
        pinch(holder, at[0], at[1], 600, 180);                          // closing zooms out, to 32 dp
        assertEquals(32, cellDp * view.getScaleX(), 0.01f);
        // Each drag makes 39 steps of 40 px, diagonally, up left for -1 and down right for 1. The
        // board must then stop exactly at the holder's right and bottom, or at its left and top.
        for (int dir : new int[] {-1, 1}) {
            int[] start = at(emptyShown());
            List<float[]> points = new ArrayList<>();
            for (int i = 0; i < 40; i++) points.add(new float[] {start[0] + dir * i * 40, start[1] + dir * i * 40});
            touch(holder, points);
            // The view's bounds, mapped through its matrix and moved by its position, give the
            // board's rectangle in the holder.
            RectF board = new RectF(0, 0, view.getWidth(), view.getHeight());
            view.getMatrix().mapRect(board);
            board.offset(view.getLeft(), view.getTop());
            assertEquals(dir < 0 ? holder.getWidth() : 0, dir < 0 ? board.right : board.left, 0.5f);
            assertEquals(dir < 0 ? holder.getHeight() : 0, dir < 0 ? board.bottom : board.top, 0.5f);
            assertTrue(plain(shot(play, "play-panned"), emptyShown()));   // the tiles panned in are drawn
        }
    }

    /** Whether a numbered cell's ring, right of its centre, shows in the colour within 5 s: tiles render in the background. */
    private boolean ringShows(Cell c, int color) throws Exception {
        int[] xy = inWindow(c);
        // The point sampled sits right of the centre by 0.375 of the cell's width at the current
        // scale.
        int x = xy[0] + Math.round(c.scaleRect(new Rect()).width() * 0.375f * view.getScaleX());
        // Up to 100 tries, each with 50 ms of real sleep and 50 ms of looper time, so about 5 s in
        // all.
        for (int i = 0; i < 100; i++, Thread.sleep(50), idle(50))
            if (near(shot(play, "play-ring").getPixel(x, xy[1]), color)) return true;
        return false;
    }

    @Test
    public void ringStyleChosenInOptionsShowsOnReturnToPlayAndOnTheNextPuzzle() throws Exception {
        // MUTED is set before opening, so the first ring drawn uses the muted colour for the
        // cell's depth.
        progress.setRingtone(RingtoneType.MUTED);
        open(9);
        Cell head = solution().get(0).get(0);
        assertTrue(ringShows(head, Cell.companion.getMutedColor(head.getMinDepth())));
        click(R.id.optionsButton, 0);
        // Options is built from the intent Play started, and Play is stopped as if covered by it;
        // choosing bright and pressing OK happens there.
        ActivityController<Options> opt = Robolectric.buildActivity(Options.class, shadowOf(play).getNextStartedActivity());
        ctl.pause().stop();
        opt.setup().get().findViewById(R.id.brightButton).performClick();
        opt.get().findViewById(R.id.okButton).performClick();
        opt.pause().stop().destroy();
        // Resuming Play has to pick up BRIGHT, and the ring then redraws in the palette colour.
        ctl.restart().start().resume();
        idle(500);
        assertEquals(RingtoneType.BRIGHT, Cell.companion.getColorStyle());
        assertTrue(ringShows(head, Cell.companion.getPaletteColorAt(head.getMinDepth())));
        leave();
        // The next puzzle opens with the style that was chosen.
        open(10);
        assertEquals(RingtoneType.BRIGHT, Cell.companion.getColorStyle());
    }
}
