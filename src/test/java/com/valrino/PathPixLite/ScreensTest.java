/*
 * Checks the TOC, Help and Options screens, and two library helpers, under Robolectric. The TOC is
 * built from the package's launch intent; Help and Options are built from the intent that a TOC
 * button started, so every screen is reached through the app's own navigation code. Outside links
 * are checked as ACTION_VIEW or ACTION_SENDTO intents in the shadow's record of started
 * activities, and handlers are registered where a link should find an app. The shared singletons
 * are reset before and after each test. pool() exposes SoundManager's private SoundPool, and
 * PlayTest uses it as well.
 */
package com.valrino.PathPixLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrino.PathPixLib.DefaultPuzzleProgress;
import com.valrino.PathPixLib.PPApplication;
import com.valrino.PathPixLib.PuzzleActivity;
import com.valrino.PathPixLib.PuzzleActivity3;
import com.valrino.PathPixLib.PuzzleProgress.PuzzleState;
import com.valrino.PathPixLib.PuzzleProgress.RingtoneType;
import com.valrino.PathPixLib.Quote;
import com.valrino.PixLib.SoundManager;
import com.valrino.PixLib.StoreLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** TOC, Help and Options as the app starts and joins them: TOC from the launch intent, the others from its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final DefaultPuzzleProgress progress = DefaultPuzzleProgress.instance;
    /**
     * Store page prefixes; the tests append the app's ids from string resources.
     */
    private static final String ITEM_PAGE = "https://play.google.com/store/apps/details?id=";
    private static final String PUBLISHER_PAGE = "http://play.google.com/store/search?q=pub:";

    /** Each test is a fresh process: the first screen runs the migration, and the sounds are set up anew. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // The same reset as PlayTest's, without calling the Application's onCreate again.
        Field count = PuzzleActivity.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 1);
        SoundManager.instance.release();
    }

    private static TOC startToc() {
        Context app = RuntimeEnvironment.getApplication();
        // The TOC gets the launch intent that the manifest's launcher entry yields.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(TOC.class, launch).setup().get();
    }

    private static Intent next(Activity a) {
        // Removes and returns the next started intent, so successive calls step through them in
        // order, and null means nothing else was started.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps a TOC button and starts the screen it asks for. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, int tocButton) {
        TOC toc = startToc();
        toc.findViewById(tocButton).performClick();
        Intent i = next(toc);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup();
    }

    private static void assertView(Intent i, String action, String url) {
        assertEquals(action, i.getAction());
        assertEquals(url, i.getDataString());
    }

    private static void addHandler(Activity a, Intent i) {
        // With this entry, the package manager reports an activity that can take i.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "some.app";
        ri.activityInfo.name = "some.app.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    static ShadowSoundPool pool() throws Exception {
        // SoundManager keeps its pool in a private static field; reflection reads it with a null
        // receiver, and the shadow exposes the loads and playbacks it recorded.
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(null));
    }

    @Test
    public void tocMigratesAndOpensEachScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PPApplication);
        TOC toc = startToc();
        // Starting the TOC stores the app's version code as the saved version.
        assertEquals(Integer.parseInt(toc.getString(R.string.app_versionCode)), progress.getSavedVersion());
        // There is one progress entry for each quote.
        assertEquals(Quote.companion.getQuoteCount(), progress.getPuzzleCount());
        // The sound manager is set up by then, with the volume stored in progress.
        assertFalse(SoundManager.instance.isNew());
        assertEquals(progress.getVolFactor(), SoundManager.instance.getVolume());

        Button play = toc.findViewById(R.id.tocPlayButton);
        // The play button's label is formatted with the last puzzle seen.
        assertEquals(String.format(toc.getString(R.string.toc_play_text), progress.getLastSeen()), play.getText().toString());
        toc.findViewById(R.id.helpButton).performClick();
        assertEquals(Help.class.getName(), next(toc).getComponent().getClassName());
        toc.findViewById(R.id.tocHelpButton).performClick();
        assertEquals(Help.class.getName(), next(toc).getComponent().getClassName());
        toc.findViewById(R.id.optionsButton).performClick();
        assertEquals(Options.class.getName(), next(toc).getComponent().getClassName());
        toc.findViewById(R.id.tocBuyButton).performClick();
        assertView(next(toc), Intent.ACTION_VIEW, ITEM_PAGE + toc.getString(R.string.buyID));

        // Play sends Select the last puzzle seen as puzznum and finishes the TOC.
        progress.setLastSeen(7);
        play.performClick();
        Intent select = next(toc);
        assertEquals(Select.class.getName(), select.getComponent().getClassName());
        assertEquals(7, select.getIntExtra("puzznum", -1));
        assertTrue(toc.isFinishing());
    }

    /** A first screen with a puzzle button, handed to PuzzleActivity3 from initLayout as a game builds them. */
    public static final class Shelf extends PuzzleActivity3 {
        Button puzzle3;

        /**
         * The util is set in the constructor, so it is in place before any lifecycle call.
         */
        public Shelf() { setUtil(LiteConfig.INSTANCE); }

        @Override protected LayoutData initLayout() {
            setContentView(R.layout.toc_page);
            puzzle3 = new Button(this);
            puzzle3.setId(View.generateViewId());
            ShadowData plain = new ShadowData(1f, 1f, 1f, 0);
            ArrayList<ButtonInfo> buttons = new ArrayList<>();
            // One text and colour pair for the button's plain state and another once solved:
            // "Puzzle 3" in white, "Solved 3" in green.
            buttons.add(new ButtonInfo(puzzle3, 3, 3, "Puzzle 3", Color.WHITE, plain, "Solved 3", Color.GREEN, plain));
            return new LayoutData(findViewById(R.id.helpButton), findViewById(R.id.optionsButton),
                findViewById(R.id.tocPlayButton), "%d", "%d", 0, 0, null, null, buttons);
        }
    }

    @Test
    public void puzzleButtonsShowTheirStateAndOpenTheirPuzzle() {
        Shelf shelf = Robolectric.buildActivity(Shelf.class).setup().get();
        assertEquals("Puzzle 3", shelf.puzzle3.getText().toString());
        shelf.puzzle3.performClick();
        // Clicking the button starts a screen with puzznum 3.
        assertEquals(3, next(shelf).getIntExtra("puzznum", -1));
        // A newly built Shelf reads the SOLVED state and shows the solved text and colour.
        progress.getPuzzle(3).setState(PuzzleState.SOLVED);
        shelf = Robolectric.buildActivity(Shelf.class).setup().get();
        assertEquals("Solved 3", shelf.puzzle3.getText().toString());
        assertEquals(Color.GREEN, shelf.puzzle3.getCurrentTextColor());
    }

    @Test
    public void helpPageFollowsScreenSizeAndBackCloses() {
        // short side 320dp = 2 in: phone; 480dp = 3 in: tablet; 720dp = 4.5 in: large tablet, bigger font
        String[][] sizes = {{"w320dp-h470dp", "Help-phone.html"}, {"w480dp-h800dp", "Help-tablet.html"},
            {"w1280dp-h720dp", "Help-tablet.html"}};
        for (String[] size : sizes) {
            // Each qualifier string changes the configuration before Help is built, so Help
            // chooses its page and font from it.
            RuntimeEnvironment.setQualifiers(size[0]);
            Help help = open(Help.class, R.id.helpButton).get();
            WebView web = help.findViewById(R.id.helpWeb);
            assertEquals(size[0], "file:///android_asset/help/" + size[1], shadowOf(web).getLastLoadedUrl());
            // Only the h720dp case uses a default font size of 18.
            assertEquals(size[0], size[0].endsWith("h720dp"), web.getSettings().getDefaultFontSize() == 18);
        }
        Help help = open(Help.class, R.id.tocHelpButton).get();
        help.findViewById(R.id.storeButton).performClick();
        assertView(next(help), Intent.ACTION_VIEW, ITEM_PAGE + help.getString(R.string.buyID));
        // Back finishes Help.
        help.findViewById(R.id.backButton).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpLinksGoOutByIntentOrToStore() {
        Help help = open(Help.class, R.id.helpButton).get();
        WebView web = help.findViewById(R.id.helpWeb);
        // The client Help installs on its WebView; calling it directly stands for a tapped link.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // no mail app: the link is taken and nothing starts
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        assertNull(next(help));
        // Once the mail intent has a handler, the same link starts it.
        addHandler(help, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        assertView(next(help), Intent.ACTION_SENDTO, "mailto:support@example.com");
        addHandler(help, new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.com/"));
        assertView(next(help), Intent.ACTION_VIEW, "http://example.com/");

        // browse: opens the publisher search, and rate: opens the store page for storeID, which is
        // a separate resource from buyID.
        assertTrue(client.shouldOverrideUrlLoading(web, "browse:games"));
        assertTrue(next(help).getDataString().startsWith(PUBLISHER_PAGE));
        assertTrue(client.shouldOverrideUrlLoading(web, "rate:app"));
        assertView(next(help), Intent.ACTION_VIEW, ITEM_PAGE + help.getString(R.string.storeID));
        // the page's own files load in the view
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/help/Help-tablet.html"));
        assertNull(next(help));
    }

    @Test
    public void optionsSetVolumeAndRingAndSaveThemOnLeaving() throws Exception {
        // Set first, so Options opens with bright checked.
        progress.setRingtone(RingtoneType.BRIGHT);
        ActivityController<Options> ctl = open(Options.class, R.id.optionsButton);
        Options opt = ctl.get();
        assertTrue(((RadioButton) opt.findViewById(R.id.brightButton)).isChecked());
        ShadowSoundPool sounds = pool();
        // Reported loaded so that the preview sound can be seen as played.
        sounds.notifyResourceLoaded(R.raw.completedpath, true);
        SeekBar bar = opt.findViewById(R.id.volBar);
        // The bar counts in tenths: progress is the volume factor times 10.
        assertEquals(progress.getDefaultVolFactor() * 10, bar.getProgress());

        // Each step plays the completion sound as a preview.
        opt.findViewById(R.id.upButton).performClick();
        assertEquals(progress.getDefaultVolFactor() + 1, SoundManager.instance.getVolume());
        assertTrue(sounds.wasResourcePlayed(R.raw.completedpath));
        // 12 presses go past either end; the volume stops at 10 and at 0, and the bar follows it.
        for (int i = 0; i < 12; i++) opt.findViewById(R.id.upButton).performClick();
        assertEquals(10, SoundManager.instance.getVolume());
        assertEquals(bar.getMax(), bar.getProgress());
        for (int i = 0; i < 12; i++) opt.findViewById(R.id.downButton).performClick();
        assertEquals(0, SoundManager.instance.getVolume());
        assertEquals(0, bar.getProgress());

        // a drag along the bar to 70%
        sounds.clearPlayed();
        // x0 is 70% of the track between the paddings. The finger goes down at x = 1, then moves
        // and lifts at x0.
        float y = bar.getHeight() / 2f, x0 = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.7f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x0, y, 0));
        // A bar at 70% gives volume 7, and the drag plays the preview again.
        assertEquals(7, SoundManager.instance.getVolume());
        assertTrue(sounds.wasResourcePlayed(R.raw.completedpath));

        opt.findViewById(R.id.fadedButton).performClick();
        opt.findViewById(R.id.moreGamesButton).performClick();
        // More games opens the publisher search, and help opens Help; neither one finishes
        // Options.
        assertTrue(next(opt).getDataString().startsWith(PUBLISHER_PAGE));
        opt.findViewById(R.id.helpButton).performClick();
        assertEquals(Help.class.getName(), next(opt).getComponent().getClassName());
        assertFalse(opt.isFinishing());

        // The settings are written to progress when Options pauses, before back is pressed.
        ctl.pause();
        assertEquals(7, progress.getVolFactor());
        assertEquals(RingtoneType.FADED, progress.getRingtone());
        opt.findViewById(R.id.backButton).performClick();
        assertTrue(opt.isFinishing());

        // Reopening shows the saved ring and volume; OK finishes Options and starts nothing.
        Options again = open(Options.class, R.id.optionsButton).get();
        assertTrue(((RadioButton) again.findViewById(R.id.fadedButton)).isChecked());
        assertEquals(70, ((SeekBar) again.findViewById(R.id.volBar)).getProgress());
        again.findViewById(R.id.okButton).performClick();
        assertTrue(again.isFinishing());
        assertNull(next(again));
    }

    /** Every control is laid out with text to read or an image. */
    private static void assertShows(View v) {
        // Recurses through groups. Leaves that are TextViews (buttons included) or ImageButtons
        // must be shown, with width and height above zero; any other view is passed over.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertShows(((ViewGroup) v).getChildAt(i));
        }
        else if (v instanceof TextView || v instanceof ImageButton) {
            String name = v.getResources().getResourceEntryName(v.getId());
            assertTrue(name, v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
            // Text must be non-blank; an image button needs a drawable with some intrinsic width.
            // The resource name labels any failure.
            if (v instanceof TextView) assertNotEquals(name, "", ((TextView) v).getText().toString().trim());
            else assertTrue(name, ((ImageButton) v).getDrawable().getIntrinsicWidth() > 0);
        }
    }

    @Test
    public void layoutsShowEveryControlNarrowAndWide() {
        for (String size : new String[] {"w320dp-h470dp", "w600dp-h960dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            // Each size runs the TOC, Help and Options layouts through assertShows.
            assertShows(startToc().findViewById(android.R.id.content));
            Activity help = open(Help.class, R.id.helpButton).get();
            assertShows(help.findViewById(android.R.id.content));
            Activity opt = open(Options.class, R.id.optionsButton).get();
            assertShows(opt.findViewById(android.R.id.content));
            // under 540dp the options stand in one scrolling column
            assertEquals(size, size.startsWith("w320"), opt.findViewById(R.id.okButton).getParent().getParent() instanceof ScrollView);
        }
    }

    @Test
    public void volumeIsClampedAndStoreNameChoosesTheStore() {
        // setVolume clamps to 0..10: -3 gives 0, 14 gives 10, and 6 is kept.
        SoundManager.instance.setVolume(-3);
        assertEquals(0, SoundManager.instance.getVolume());
        SoundManager.instance.setVolume(14);
        assertEquals(10, SoundManager.instance.getVolume());
        SoundManager.instance.setVolume(6);
        assertEquals(6, SoundManager.instance.getVolume());

        StoreLink.StoreLinkCompanion stores = StoreLink.Companion;
        // Store names must match exactly; "GooglePlay" differs in case, so like "" and "NONE" it
        // yields NONE, with no search, details or browse.
        assertTrue(stores.createStoreByName("GOOGLEPLAY", "s", "b", "i").supportsSearch());
        assertEquals(StoreLink.StoreType.AMAZON, stores.createStoreByName("AMAZON", "s", "b", "i").getStoreType());
        for (String name : new String[] {"", "GooglePlay", "NONE"}) {
            StoreLink none = stores.createStoreByName(name, "s", "b", "i");
            assertEquals(StoreLink.StoreType.NONE, none.getStoreType());
            assertFalse(none.supportsSearch() || none.supportsDetails() || none.supportsBrowse());
        }
    }
}
