/*
 * Robolectric tests that walk the app from StartActivity_ through Browse (CatsActivity_), an app's
 * shortcut list (CatsInfoActivity_), a shortcut screen (MainActivity_), Search and Favourites.
 * They assert rows, started intents, the stored IsFav and IsRead flags, and the points total. Each
 * test resets the app's statics and launches afresh, so points start from zero. Main-looper work
 * runs through idle and background work through settle, and each screen is built from the intent
 * the previous screen started.
 */
package com.welvotra.KeyboardShortcuts;

import static com.welvotra.KeyboardShortcuts.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse, an app's shortcuts, a shortcut, search and favourites, from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StartActivity_ start;

    @Before
    public void setUp() throws Exception {
        AppRun.resetStatics();
        start = AppRun.launch();
    }

    /** Runs what @UiThread methods posted. */
    private static void idle() {
        // Runs every message already queued on the main looper. It does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets @Background work and filters finish, then what they posted. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds of 60 ms, about 0.9 s, give background threads time to finish, and the
        // main looper is drained after each round.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(60);
            idle();
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup drives create, start, resume and visible, so views are laid out before any
        // assertion.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // unread intent, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
        return started(activity);
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading a child of the list, so it
        // works whether or not the list has laid that row out.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent openRow(Activity activity, ListView list, int position) throws InterruptedException {
        // linearData is the row's clickable body, which opens the item; btnFavStar toggles the
        // favourite.
        row(list, position).findViewById(R.id.linearData).performClick();
        idle();
        return started(activity);
    }

    private static void star(ListView list, int position) throws InterruptedException {
        row(list, position).findViewById(R.id.btnFavStar).performClick();
        idle();
    }

    private int points() {
        return UserStats.getUserStatsInstance(context).TotalPoints();
    }

    private CatsActivity_ browse() throws Exception {
        // click returns the intent that the start screen's Browse button started, and open builds
        // CatsActivity_ from that intent.
        return open(CatsActivity_.class, click(start, R.id.btnBrowse));
    }

    /** Opens the app at the given row of Browse (0 Google Chrome, 1 Visual Studio Code, 2 Windows). */
    private CatsInfoActivity_ app(int position) throws Exception {
        CatsActivity_ cats = browse();
        return open(CatsInfoActivity_.class, openRow(cats, list(cats, R.id.lvLevels), position));
    }

    private MainActivity_ shortcut(int app, int position) throws Exception {
        CatsInfoActivity_ info = app(app);
        return open(MainActivity_.class, openRow(info, list(info, R.id.lvInfo), position));
    }

    @Test
    public void browseListsTheAppsAndOpensOne() throws Exception {
        CatsActivity_ cats = browse();
        ListView apps = list(cats, R.id.lvLevels);
        assertEquals(3, apps.getAdapter().getCount());
        assertEquals("Google Chrome", text(row(apps, 0), R.id.txtFavTitle));

        Intent next = openRow(cats, apps, 2);
        assertEquals(CatsInfoActivity_.class.getName(), next.getComponent().getClassName());
        // Apps are listed by name, not by id: row 2 holds AppId 1, while row 0 is AppId 2 and row
        // 1 is AppId 3.
        assertEquals(1, next.getIntExtra("AppId", 0));
        assertEquals("Windows", next.getStringExtra("Name"));
    }

    @Test
    public void browseFiltersByNamePrefixStarsAndReadsOnce() throws Exception {
        CatsActivity_ cats = browse();
        ListView apps = list(cats, R.id.lvLevels);
        ((TextView) cats.findViewById(R.id.txtFind)).setText("Vis");
        // The name filter runs off the main thread, so settle waits for it before the count is
        // read.
        settle();
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("Visual Studio Code", text(row(apps, 0), R.id.txtFavTitle));

        star(apps, 0);   // a point for starring, none taken back for unstarring
        assertEquals(1, Apps.getAppsInstance(context).GetApp(3).IsFav);
        star(apps, 0);
        assertEquals(0, Apps.getAppsInstance(context).GetApp(3).IsFav);
        // Starring and then unstarring leaves 1 point: +1 for the star and nothing taken away
        // afterwards.
        assertEquals(1, points());

        openRow(cats, apps, 0);   // the first open marks the app read: five points
        openRow(cats, apps, 0);
        assertEquals(1, Apps.getAppsInstance(context).GetApp(3).IsRead);
        // 1 + 5 = 6, because the second open finds IsRead already 1 and adds nothing.
        assertEquals(6, points());
        assertEquals("Points: 6", text(cats.getWindow().getDecorView(), R.id.txtPoints));
        // At 6 points the bar reads 12; other tests show 10 at 5 points.
        assertEquals(12, AppRun.rankBar(cats));
    }

    @Test
    public void anAppListsItsShortcutsUnderCategoryHeaders() throws Exception {
        CatsInfoActivity_ info = app(2);
        assertEquals("Windows", text(info.getWindow().getDecorView(), R.id.lblTitle));
        assertEquals(10, AppRun.rankBar(info));   // 5 points: the app read
        ListView shortcuts = list(info, R.id.lvInfo);
        assertEquals(22 + 1, shortcuts.getAdapter().getCount());   // and the footer
        for (int i = 0; i < 22; i++) {
            TextView header = (TextView) row(shortcuts, i).findViewById(R.id.txtCat);
            // A header shows only on the first row of each category. General runs from row 0 to 9,
            // the Windows key from 10 to 16, and File Explorer from 17 to 21.
            boolean first = i == 0 || i == 10 || i == 17;
            assertEquals("row " + i, first, header.getVisibility() == View.VISIBLE);
        }
        assertEquals("File Explorer", text(row(shortcuts, 17), R.id.txtCat));

        ListView drawer = list(info, R.id.list_sliderMenu);
        assertEquals("Windows key", text(row(drawer, 1), R.id.txtCatName));
        // A drawer item selects the first row of its category, which is 17 in the full list.
        drawer.performItemClick(row(drawer, 2), 2, 0);
        idle();
        assertEquals(17, shortcuts.getSelectedItemPosition());
        ((TextView) info.findViewById(R.id.txtSearch)).setText("Alt+");   // two of General, two of File Explorer
        settle();
        // After the search, only two General rows come before File Explorer, so its first row
        // moves to 2.
        drawer.performItemClick(row(drawer, 2), 2, 0);
        idle();
        assertEquals(2, shortcuts.getSelectedItemPosition());

        ((TextView) info.findViewById(R.id.txtSearch)).setText("Win+");
        settle();
        // Seven matches, plus the footer row.
        assertEquals(7 + 1, shortcuts.getAdapter().getCount());
        star(shortcuts, 2);   // Win+L
        assertEquals(1, Shortcuts.getShortcutsInstance(context).GetShortcut(13).IsFav);
        assertEquals(5 + 1, points());   // the app read, the star

        Intent next = openRow(info, shortcuts, 2);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        // The intent carries the shortcut's id, 13, not its row position, 2.
        assertEquals(13, next.getIntExtra("shortcutId", 0));
        assertEquals("Windows", next.getStringExtra("shortcutName"));

        // Position 7 is the footer, which follows the seven filtered rows.
        View footer = row(shortcuts, 7);
        footer.findViewById(R.id.btnFacebookPost).performClick();
        Intent post = started(info);
        assertEquals(FacebookActivity_.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getBooleanExtra("ShareRank", false));
        footer.findViewById(R.id.btnLeaderBoard).performClick();
        // With no sign-in in this fresh run, the leaderboard button shows an alert instead of
        // opening.
        assertEquals("Please Sign In to check LeaderBoard.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        footer.findViewById(R.id.btnBackToCategories).performClick();
        // Back to categories finishes this screen instead of starting another one.
        assertTrue(info.isFinishing());
    }

    @Test
    public void aLongPressedRowSharesItsOwnShortcut() throws Exception {
        CatsInfoActivity_ info = app(2);   // Windows: the row id is the AppId, 1
        // shareText sends the shortcut and its use on two separate lines.
        assertEquals("Ctrl+A\nSelect all items", longPress(info, 5, R.id.shareText));
        // shareApp sends the same two parts on one line, separated by a space.
        assertEquals("Win+L Lock the computer", longPress(info, 12, R.id.shareApp));
    }

    /** What the context menu's item shares for the row, as the list hands the row to the menu. */
    private static String longPress(CatsInfoActivity_ info, int position, int item) {
        ListView list = list(info, R.id.lvInfo);
        ContextMenuBuilder menu = new ContextMenuBuilder(info);
        // The menu info carries the row view, its position and the adapter's item id, as a
        // ListView would on a long press.
        info.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                row(list, position), position, list.getAdapter().getItemId(position)));
        info.onContextItemSelected(menu.findItem(item));
        // The started intent carries the send intent in its EXTRA_INTENT.
        Intent send = started(info).getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void aShortcutShowsStepsSharesCopiesAndGoesBack() throws Exception {
        MainActivity_ main = shortcut(0, 1);   // Chrome: Ctrl+W
        View screen = main.getWindow().getDecorView();
        assertEquals("Google Chrome", text(screen, R.id.txtShortcutName));
        assertEquals("Shortcut: Ctrl+W", text(screen, R.id.txtSyntax));
        assertEquals("Use : Close the current tab", text(screen, R.id.txtUse));
        // Opening a shortcut marks it read; Ctrl+W is id 24.
        assertEquals(1, Shortcuts.getShortcutsInstance(context).GetShortcut(24).IsRead);
        assertEquals(5 + 1, points());   // the app read, the shortcut read
        // Six points show as 12 on the rank bar.
        assertEquals(12, AppRun.rankBar(main));

        click(main, R.id.btnNext);
        assertEquals("Shortcut: Ctrl+Shift+T", text(screen, R.id.txtSyntax));
        click(main, R.id.btnPrev);
        assertEquals("Shortcut: Ctrl+W", text(screen, R.id.txtSyntax));
        // A drag from x 300 to x 50 steps forward like Next, and the reverse drag steps back.
        swipe(main, 300, 50);
        assertEquals("Shortcut: Ctrl+Shift+T", text(screen, R.id.txtSyntax));
        swipe(main, 50, 300);
        assertEquals("Shortcut: Ctrl+W", text(screen, R.id.txtSyntax));
        // Stepping forward reads Ctrl+Shift+T for +1. Returning to Ctrl+W adds nothing, giving 5 +
        // 2 = 7.
        assertEquals(5 + 2, points());   // Ctrl+W is read only once

        click(main, R.id.btnFav);
        assertEquals(1, Shortcuts.getShortcutsInstance(context).GetShortcut(24).IsFav);
        click(main, R.id.btnFav);
        assertEquals(0, Shortcuts.getShortcutsInstance(context).GetShortcut(24).IsFav);
        // The star's point survives the unstar, giving 8.
        assertEquals(5 + 2 + 1, points());

        Intent chooser = click(main, R.id.btnText);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = "Google Chrome\nShortcut: Ctrl+W\nUse: Close the current tab\n";
        assertEquals(shared, send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing the text adds 5 points, giving 13.
        assertEquals(5 + 2 + 1 + 5, points());
        click(main, R.id.btnClipboard);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives exactly the text that was shared.
        assertEquals(shared, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Intent list = click(main, R.id.btnBack);
        assertEquals(CatsInfoActivity_.class.getName(), list.getComponent().getClassName());
        // Back returns to the list of AppId 2, the app this shortcut belongs to.
        assertEquals(2, list.getIntExtra("AppId", 0));
        Intent apps = click(main, R.id.btnCats);
        assertEquals(CatsActivity_.class.getName(), apps.getComponent().getClassName());
    }

    private static void swipe(Activity activity, float fromX, float toX) throws InterruptedException {
        View view = activity.findViewById(R.id.scrollLayout);
        long t = SystemClock.uptimeMillis();
        // All three events share one downTime, which makes them a single gesture: down, a move to
        // the midpoint, then up, 20 ms apart at y 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    @Test
    public void theFirstAndLastShortcutsOfAnAppStopTheSteps() throws Exception {
        MainActivity_ main = shortcut(0, 0);   // Chrome's first, Ctrl+T
        View screen = main.getWindow().getDecorView();
        click(main, R.id.btnPrev);
        // Prev on the first shortcut only toasts, and the screen stays on Ctrl+T.
        assertEquals("First record", ShadowToast.getTextOfLatestToast());
        assertEquals("Shortcut: Ctrl+T", text(screen, R.id.txtSyntax));
        click(main, R.id.btnFav);   // still stars the shortcut on screen
        assertEquals(1, Shortcuts.getShortcutsInstance(context).GetShortcut(23).IsFav);

        // Seven Next steps from Ctrl+T reach Ctrl+H, the eighth and last shortcut of AppId 2.
        for (int i = 0; i < 7; i++) click(main, R.id.btnNext);
        assertEquals("Shortcut: Ctrl+H", text(screen, R.id.txtSyntax));
        // Next past the last shortcut toasts and opens ProfileActivity_ with ShowAdd set.
        Intent profile = click(main, R.id.btnNext);
        assertEquals("Last record", ShadowToast.getTextOfLatestToast());
        assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("ShowAdd", false));
        // Back still returns to the list of AppId 2.
        assertEquals(2, click(main, R.id.btnBack).getIntExtra("AppId", 0));
    }

    @Test
    public void searchFindsByShortcutOrAppNameAndRefusesAnEmptyField() throws Exception {
        SearchActivity_ search = open(SearchActivity_.class, click(start, R.id.btnSearch));
        // With an empty field the button only toasts and does not search.
        click(search, R.id.btnSearch);
        assertEquals("Enter a valid Search", ShadowToast.getTextOfLatestToast());

        TextView field = (TextView) search.findViewById(R.id.txtFind);
        ListView results = list(search, R.id.lvLevels);
        field.setText("Ctrl+Shift");
        click(search, R.id.btnSearch);
        settle();
        // Four shortcuts match; the shortcut text itself appears in txtFavScore.
        assertEquals(4, results.getAdapter().getCount());
        assertEquals("Ctrl+Shift+N", text(row(results, 0), R.id.txtFavScore));
        field.setText("Google");
        List<Runnable> searching = new ArrayList<>();
        // Collecting the background task instead of running it pauses the search, so the list can
        // be checked right after the click.
        BackgroundExecutor.setExecutor(searching::add);   // held while the list is looked at
        click(search, R.id.btnSearch);
        assertEquals(results.getAdapter().getCount(), results.getCount());   // the list is told its rows went
        BackgroundExecutor.setExecutor(Executors.newCachedThreadPool());
        // A real executor is restored, then the held search runs on this thread; settle runs what
        // it posted to the main looper.
        searching.get(0).run();
        settle();
        // Searching by the app's name returns all eight of that app's shortcuts.
        assertEquals(8, results.getAdapter().getCount());
        assertEquals("Google Chrome", text(row(results, 0), R.id.txtFavTitle));

        Intent next = openRow(search, results, 1);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        // Row 1 is Ctrl+W, id 24, the same shortcut as in the shortcut-screen test.
        assertEquals(24, next.getIntExtra("shortcutId", 0));
        assertEquals("Google Chrome", next.getStringExtra("shortcutName"));

        field.setText("Shift+Z");   // nothing found: no rows left from the search before
        click(search, R.id.btnSearch);
        settle();
        assertEquals("No data found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.getCount());

        // closed and opened again, the search shows its own progress dialog
        Dialog first = ShadowDialog.getLatestDialog();
        search.finish();
        search = open(SearchActivity_.class, click(start, R.id.btnSearch));
        ((TextView) search.findViewById(R.id.txtFind)).setText("Ctrl");
        click(search, R.id.btnSearch);
        // A different dialog proves the reopened activity created its own instead of reusing the
        // finished activity's dialog.
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aShortcutLookupWithOnlyAnAppOrOnlyAShortcutIdStillFinds() throws Exception {
        // Only the splash runs here, which prepares the database that the Shortcuts DAO reads.
        AppRun.splash();
        Shortcuts shortcuts = Shortcuts.getShortcutsInstance(context);
        // Ctrl+C is shortcut id 1, the first shortcut of AppId 1.
        assertEquals("Ctrl+C", shortcuts.GetShortcutDetails(1, 0, Shortcuts.LoadingOptions.Equals).Shortcut);
        // Each lookup passes a zero for one of its two ids and still resolves a shortcut.
        assertEquals(6, shortcuts.GetQuizShortcut(0, 5).ShortcutId);
    }

    @Test
    public void starredAppsAndShortcutsAppearUnderFavourites() throws Exception {
        star(list(browse(), R.id.lvLevels), 0);   // Google Chrome
        click(shortcut(2, 0), R.id.btnFav);        // Windows: Ctrl+C

        FavsActivity_ favs = open(FavsActivity_.class, click(start, R.id.btnFavorites));
        // The two tabs hold favourite apps and favourite shortcuts.
        assertEquals(2, favs.getSupportActionBar().getTabCount());
        ListView list = list(favs, R.id.lvLevels);
        assertEquals(1, list.getAdapter().getCount());   // the last tab added, favourite shortcuts
        assertEquals("Ctrl+C", AppRun.shownText(list, R.id.txtFavTitle));
        Intent next = openRow(favs, list, 0);
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
        // The row opens the starred shortcut, Ctrl+C, by its id, 1.
        assertEquals(1, next.getIntExtra("shortcutId", 0));
        star(list, 0);
        // Unstarring from Favourites clears the stored flag.
        assertEquals(0, Shortcuts.getShortcutsInstance(context).GetShortcut(1).IsFav);

        favs.getSupportActionBar().getTabAt(0).select();
        // Selecting tab 0 reloads the list with favourite apps in the background, so settle waits
        // for it.
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Google Chrome", AppRun.shownText(list, R.id.txtFavTitle));
        // The starred app is AppId 2.
        assertEquals(2, openRow(favs, list, 0).getIntExtra("AppId", 0));
        star(list, 0);
        assertEquals(0, Apps.getAppsInstance(context).GetApp(2).IsFav);
    }
}
