/*
 * Checks update checks, notifications and the notification settings against a local
 * ShortcutsServer that the app reaches through the JVM HTTP proxy properties. setUp starts the
 * server on a free port, points the proxy at it and makes BackgroundExecutor run tasks on the
 * calling thread. tearDown undoes each of these and restores the system clock, so later test
 * classes see neither the proxy nor the fixed time. Tests fix the Joda clock with at(), which
 * picks the server's notification of the day and the app's day-based waits, then trigger work by
 * clicks or broadcasts and idle the main looper before reading notifications and toasts.
 */
package com.welvotra.KeyboardShortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Categories;
import KeyboardShortcuts.Shortcuts;

import com.android.internal.view.menu.MenuBuilder;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shortcutsserver.ShortcutsServer;

/**
 * Check for updates, notifications and the notification settings against the shortcuts server's
 * stand-in, which the app reaches through the JVM proxy setting. @Background work runs in place so
 * each step has finished when the test reads its result.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesAndNotificationsTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShortcutsServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.resetStatics();
        // Port 0 lets the server pick a free port, read back through port().
        server = new ShortcutsServer(0, new File(ShortcutsServer.DATA));
        // The app's HTTP requests go to this host and port whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Runnable::run runs each @Background task inside the click or broadcast that queued it.
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A cached pool puts @Background work back off the calling thread for later tests.
        BackgroundExecutor.setExecutor(Executors.newCachedThreadPool());
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Sets the clock the app (and the server's "today") reads, e.g. "2014-01-16T10:00". */
    private static void at(String localTime) {
        // The local time is read in the default time zone and frozen until tearDown.
        DateTimeUtils.setCurrentMillisFixed(LocalDateTime.parse(localTime).toDateTime().getMillis());
    }

    private static void idle() {
        // Runs every post already due, such as toasts and notifications queued from @UiThread
        // code.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification only() {
        // Fails unless exactly one notification was posted.
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    private void receive(String action) {
        // sendBroadcast reaches the app's receivers only once the main looper is idled.
        app.sendBroadcast(new Intent(action));
        idle();
    }

    private void connectivityChange() {
        receive("android.net.conn.CONNECTIVITY_CHANGE");
    }

    private SharedPreferences apprater() {
        // Mode 0 is the private mode; the prompts keep their first-launch time and opt-out flags
        // here.
        return app.getSharedPreferences("apprater", 0);
    }

    private static void assertPosted(Notification n, String title, String text) {
        assertEquals(title, shadowOf(n).getContentTitle().toString());
        assertEquals(text, shadowOf(n).getContentText().toString());
    }

    private static Intent tap(Notification n) {
        // The intent inside the content PendingIntent, i.e. what tapping the notification would
        // start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String toast() {
        // Toasts are shown from posted work, so the looper is idled before the latest one is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checkForUpdatesSavesTheServersNewRecordsAndToastsTheCounts() throws Exception {
        at("2014-01-16T10:00");
        StartActivity_ start = AppRun.launch();
        start.findViewById(R.id.btnCheckforUpdates).performClick();
        // The server holds 5 newer shortcuts and 2 newer categories than the database.
        assertEquals("5 shortcuts updated.\n2 categories updated.", toast());
        assertEquals("Show all folders above the selected folder", Shortcuts.getShortcutsInstance(app).GetShortcut(37).Use);
        assertEquals("LibreOffice Writer", Apps.getAppsInstance(app).GetApp(4).Name);
        // The first app's item count rises to 23 with the new shortcut.
        assertEquals(23, Apps.getAppsInstance(app).GetApp(1).ItemCount);

        // The new app's rows whose category (8) the database lacks open and star like the others
        CatsInfoActivity_ info = Robolectric.buildActivity(CatsInfoActivity_.class, new Intent(app, CatsInfoActivity_.class)
                .putExtra("AppId", 4).putExtra("Name", "LibreOffice Writer")).setup().get();
        idle();
        ListView list = (ListView) info.findViewById(R.id.lvInfo);
        // The third row of the new app's list is shortcut 39.
        View row = list.getAdapter().getView(2, null, list);   // Ctrl+I, after Ctrl+S and Ctrl+B
        row.findViewById(R.id.linearData).performClick();
        assertEquals(39, shadowOf(info).getNextStartedActivity().getIntExtra("shortcutId", 0));
        row.findViewById(R.id.btnFavStar).performClick();
        // The star saves the favourite flag for a shortcut whose category the update added.
        assertEquals(1, Shortcuts.getShortcutsInstance(app).GetShortcut(39).IsFav);

        start.findViewById(R.id.btnCheckforUpdates).performClick();
        // The records saved above leave nothing newer on the server.
        assertEquals("No updates found!", toast());

        // A null active network makes the check show the connection alert instead of calling the
        // server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start.findViewById(R.id.btnCheckforUpdates).performClick();
        assertEquals("Connection Problem!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void updateKeepsLocalReadAndFavouriteFlags() throws Exception {
        at("2014-01-16T10:00");
        StartActivity_ start = AppRun.launch();
        Shortcuts shortcuts = Shortcuts.getShortcutsInstance(app);
        // Local flags are set before the update so the test can see whether the new records
        // overwrite them.
        shortcuts.SetFav(2, 1);
        shortcuts.SetShortcutRead(2);
        Apps.getAppsInstance(app).SetFav(1, 1);
        start.findViewById(R.id.btnCheckforUpdates).performClick();

        Shortcuts.Shortcut updated = shortcuts.GetShortcut(2);
        // The server's text replaces Use, but the favourite and read flags survive.
        assertEquals("Cut the selected item to the clipboard", updated.Use);
        assertEquals(1, updated.IsFav);
        assertEquals(1, updated.IsRead);
        assertEquals(1, Apps.getAppsInstance(app).GetApp(1).IsFav);
        // A shortcut new from the server arrives unstarred.
        assertEquals(0, shortcuts.GetShortcut(37).IsFav);
    }

    @Test
    public void startScreenChecksSilentlyOnceFiveDaysHavePassed() throws Exception {
        at("2014-01-21T10:00");   // the database's last check was 15-01-2014
        // Six days after the last check is past five, so launching checks without a click and
        // toasts the counts.
        AppRun.launch();
        assertEquals("5 shortcuts updated.\n2 categories updated.", toast());
        // The check date is stored as dd-MM-yyyy.
        assertEquals("21-01-2014", Apps.getAppSettingsInstance(app).Get("UpdateCheckedOn").Value);

        ShadowToast.reset();
        // Four days after the last check is under five, so no check and no toast.
        at("2014-01-25T10:00");
        AppRun.launch();
        assertNull(toast());
    }

    @Test
    public void checkNotificationMenuPostsTheFeaturedShortcut() throws Exception {
        at("2014-01-16T10:00");
        StartActivity_ start = AppRun.launch();
        // A bare menu the activity fills through onCreatePanelMenu, as the options panel would.
        MenuBuilder menu = new MenuBuilder(start);
        start.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem check = null;
        // Takes the fifth item of a submenu; if several items have submenus the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) check = menu.getItem(i).getSubMenu().getItem(4);
        }
        assertEquals("Check Notification", check.getTitle().toString());
        start.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, check);

        // The featured shortcut of the day is 37, whose key text the notification shows.
        Notification n = only();
        assertPosted(n, "Featured Shortcut", "Check Ctrl+Shift+E Shortcut in Windows");
        assertEquals(MainActivity_.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(37, tap(n).getIntExtra("shortcutId", 0));
        assertEquals("Ctrl+Shift+E", Shortcuts.getShortcutsInstance(app).GetShortcut(37).Shortcut);
    }

    @Test
    public void connectivityChangePostsTheNewAppAfterSavingItsShortcutsAndCategories() throws Exception {
        // On this day the server's notification is a new app.
        at("2014-01-17T10:00");
        AppRun.splash();
        connectivityChange();

        Notification n = only();
        assertPosted(n, "New App added in Keyboard Shortcuts Pro!", "Check LibreOffice Writer in Keyboard Shortcuts Pro.");
        assertEquals(CatsInfoActivity_.class.getName(), tap(n).getComponent().getClassName());
        assertEquals(4, tap(n).getIntExtra("AppId", 0));
        assertEquals("LibreOffice Writer", tap(n).getStringExtra("Name"));
        // The receiver saved the new app's three shortcuts and category 8 before posting.
        assertEquals(3, Shortcuts.getShortcutsInstance(app).GetShortcutsInfo(4, "", false).size());
        assertEquals("Formatting", Categories.getCategoriesInstance(app).GetCats(8).Name);
    }

    @Test
    public void bootCompletedStartsTheNotificationService() throws Exception {
        AppRun.splash();
        receive("android.intent.action.BOOT_COMPLETED");
        // The receiver starts the notification service with this intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService_.class.getName(), service.getComponent().getClassName());

        // started again by a later broadcast it keeps one scheduler
        long before = schedulers(0);
        // before is the scheduler count once it settles at 0 or after 2 s, so threads left by
        // earlier tests are allowed for.
        ServiceController<NotificationService_> running = Robolectric.buildService(NotificationService_.class, service).create();
        // Two start commands must add only one waiting scheduler thread, not one per command.
        running.startCommand(0, 1).startCommand(0, 2);
        assertEquals(before + 1, schedulers(before + 1));
        running.destroy();
    }

    /** Threads waiting in a scheduled executor's queue, once there are `expected` of them (at most 2 s). */
    private static long schedulers(long expected) throws InterruptedException {
        // Polls every 50 ms for at most 40 rounds (2 s), counting threads whose stack shows a
        // DelayedWorkQueue, and returns the last count even if it never matched.
        long n = 0;
        for (int i = 0; i < 40; i++) {
            n = Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("DelayedWorkQueue")).count();
            if (n == expected) break;
            Thread.sleep(50);
        }
        return n;
    }

    @Test
    public void settingsScreenPostsItsPromptWithoutTheWaitingPeriod() throws Exception {
        // The launch below sets the prompt's first launch to now, so only skipping the wait can
        // post.
        at("2014-01-18T10:00");   // the server's notification of the day is the rating prompt
        StartActivity_ start = AppRun.launch();
        start.findViewById(R.id.btnSettings).performClick();
        KbPrefActivity_ settings = Robolectric.buildActivity(KbPrefActivity_.class,
                shadowOf(start).getNextStartedActivity()).setup().get();

        Preference feedback = settings.findPreference("feedbackNotification");
        // The settings' feedback test posts nothing on a day whose notification is the rating
        // prompt.
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        assertTrue(posted().isEmpty());

        Preference rating = settings.findPreference("ratingNotification");
        // The rating test posts straight away although the wait just began.
        rating.getOnPreferenceClickListener().onPreferenceClick(rating);
        Notification n = only();
        assertPosted(n, "Love Keyboard Shortcuts Pro?", "Rate this App / help us to improve");
        assertEquals(StartActivity_.class.getName(), tap(n).getComponent().getClassName());
        // Tapping opens the start screen with the extra that makes it show the rating dialog.
        assertTrue(tap(n).getBooleanExtra("showRateDialog", false));
    }

    @Test
    public void featuredShortcutIsNotAnnouncedTwice() throws Exception {
        at("2014-01-16T10:00");
        AppRun.splash();
        connectivityChange();
        assertEquals(1, posted().size());
        // LastItemId records the featured shortcut so the next check can tell it was already
        // posted.
        assertEquals("37", Apps.getAppSettingsInstance(app).Get("LastItemId").Value);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The notification is gone from the manager, yet the stored id keeps a second one from
        // being posted.
        connectivityChange();
        assertTrue(posted().isEmpty());
    }

    @Test
    public void notificationsComeOnlyFromEightToTwentyTwoFiftyNine() throws Exception {
        AppRun.splash();
        at("2014-01-16T07:59");
        // 07:59 is before the allowed window, and 23:00 is just after it.
        connectivityChange();
        at("2014-01-16T23:00");
        connectivityChange();
        assertTrue(posted().isEmpty());

        at("2014-01-16T22:59");
        // 22:59 is inside the window, so the same broadcast posts.
        connectivityChange();
        assertPosted(only(), "Featured Shortcut", "Check Ctrl+Shift+E Shortcut in Windows");
    }

    @Test
    public void promptsWaitFromTheStoredFirstLaunchAndRestartTheWait() throws Exception {
        at("2014-01-18T10:00");   // the server's notification of the day is the rating prompt
        AppRun.launch();          // the start screen starts the wait
        // The start screen stored app_firstLaunch within the last day, so the prompt still waits.
        assertTrue(apprater().getLong("app_firstLaunch", 0) > System.currentTimeMillis() - DAY);
        connectivityChange();
        assertTrue(posted().isEmpty());

        apprater().edit().clear().commit();
        // With nothing stored, the receiver stores now and posts nothing.
        connectivityChange();     // nothing stored: the receiver starts the wait
        assertTrue(posted().isEmpty());
        assertTrue(apprater().getLong("app_firstLaunch", 0) > System.currentTimeMillis() - DAY);

        // A first launch 4 days back ends the wait.
        apprater().edit().putLong("app_firstLaunch", System.currentTimeMillis() - 4 * DAY).commit();
        connectivityChange();
        assertPosted(only(), "Love Keyboard Shortcuts Pro?", "Rate this App / help us to improve");
        // Posting a prompt stores a new first launch, so the wait starts over.
        assertTrue(apprater().getLong("app_firstLaunch", 0) > System.currentTimeMillis() - DAY);
    }

    @Test
    public void promptsRespectTheirOptOuts() throws Exception {
        AppRun.splash();
        // The wait is over, so only these flags keep the prompts from posting.
        apprater().edit().putLong("app_firstLaunch", System.currentTimeMillis() - 4 * DAY)
                .putBoolean("dontshowagain", true).putBoolean("feedbackSent", true).commit();
        at("2014-01-18T10:00");
        connectivityChange();
        at("2014-01-19T10:00");
        connectivityChange();
        PackageInfo similar = new PackageInfo();
        similar.packageName = "com.welvotra.TypingTrainer";
        // With the trainer package installed its promotion is not posted.
        shadowOf(app.getPackageManager()).installPackage(similar);
        at("2014-01-20T10:00");
        connectivityChange();
        assertTrue(posted().isEmpty());

        // Once the package is gone the promotion posts, linking to its store page.
        shadowOf(app.getPackageManager()).deletePackage("com.welvotra.TypingTrainer");
        connectivityChange();
        Notification n = only();
        assertPosted(n, "Love Keyboard Shortcuts Pro?", "Practise typing with our trainer");
        assertEquals("market://details?id=com.welvotra.TypingTrainer", tap(n).getData().toString());
    }
}
