/*
 * Covers the profile, help and about screens, the overflow menu shared by two activity base types,
 * the rating and feedback dialogs, the launch counters that decide when the rating and Facebook
 * prompts appear, and each Facebook posting branch. Facebook's SDK gets an executor that only
 * queues its tasks in fbTasks. fbRequests pulls the queued requests out by reflection, and answer
 * completes one with a Response built by hand, so each test chooses the server's reply. Dialogs
 * and started activities are read back through Robolectric shadows. idle() drains the main looper
 * so that posted work has run before anything is checked.
 */
package com.welvotra.KeyboardShortcuts;

import static com.welvotra.KeyboardShortcuts.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.UserStats;

import com.android.internal.view.menu.MenuBuilder;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import services.KbPref_;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndMenuTest {

    /**
     * The store page expected both as the link of the app share and inside the shared text.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.welvotra.KeyboardShortcuts";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The rating dialog's preferences, whose flags, launch count and first-launch time the tests
     * read and rewrite directly.
     */
    private final SharedPreferences rater = context.getSharedPreferences("apprater", 0);
    /**
     * Filled by the executor set in setUp and emptied by every call to fbRequests.
     */
    private final List<Runnable> fbTasks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppRun.resetStatics();
        // Cleared first so that a session opened by an earlier test cannot make the Facebook
        // screen skip its login.
        Session.setActiveSession(null);
        // Facebook's requests are kept, not sent: its servers can't be had here.
        Settings.setExecutor(new Executor() {
            // Nothing ever runs these runnables; fbRequests only reads the requests they carry.
            public void execute(Runnable r) { fbTasks.add(r); }
        });
    }

    @After
    public void tearDown() {
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();   // its token cache outlives the test
        Session.setActiveSession(null);
    }

    private static void idle() {
        // Runs every task on the main looper that is due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveStats(int catRead, int fb, int quizScore) {
        UserStats.UserStat stat = new UserStats.UserStat();
        // The fixed id of 1 makes repeated calls overwrite the same stats row and level row
        // instead of adding rows, as the rising totals in the rank test rely on.
        stat.UserStatId = 1;
        // Only category reads, share points and the quiz score are set; every other point field
        // stays 0.
        stat.CatReadPoints = catRead;
        stat.FbSharePoints = fb;
        UserStats.getUserStatsInstance(context).SaveStats(stat);
        LevelStats.LevelStat level = new LevelStats.LevelStat();
        level.LevelStatId = 1;
        level.TopScore = quizScore;
        LevelStats.getLevelStatsInstance(context).Save(level);
    }

    private ProfileActivity_ profile(Intent intent) {
        // A null intent is replaced by a plain one for the profile, for tests that open it without
        // a caller's extras.
        return Robolectric.buildActivity(ProfileActivity_.class, intent != null ? intent : new Intent(context, ProfileActivity_.class)).setup().get();
    }

    /** Clicks the n-th button of a dialog the app builds as a vertical row of buttons. */
    private static void clickRow(Dialog dialog, int n) {
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(n).performClick();
    }

    /** Every item of the overflow menu, by title, as ActionBarSherlock builds it on the activity. */
    private static List<MenuItem> menu(Activity a) {
        // A framework MenuBuilder stands in for the options panel; passing it to onCreatePanelMenu
        // lets the activity's own menu code fill it.
        Menu menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        List<MenuItem> items = new ArrayList<>();
        // Item 0 is a top-level entry and item 1 holds the submenu, whose entries are appended in
        // order; the menu test compares exactly this shape.
        items.add(menu.getItem(0));
        Menu sub = menu.getItem(1).getSubMenu();
        for (int i = 0; i < sub.size(); i++) items.add(sub.getItem(i));
        return items;
    }

    private static Intent select(Activity a, MenuItem item) {
        // After selecting the item, the looper is drained so that any posted start or dialog has
        // happened; the result is null when nothing was started.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void profileFromTheStartScreenShowsRankTotalBreakdownAndItsButtons() throws Exception {
        StartActivity_ start = AppRun.launch();
        saveStats(2, 1, 120);   // 10 + 10 + 120 = 140: rank 2 + 90/100, so rank 02
        start.findViewById(R.id.linearProgressBar).performClick();
        // The profile is built from the intent the start screen produced, so it gets the same
        // extras a real tap would.
        ProfileActivity_ p = profile(shadowOf(start).getNextStartedActivity());
        assertEquals("02", text(p, R.id.txtRank));
        assertEquals("140", text(p, R.id.txtPoints));
        assertEquals("5x2", text(p, R.id.txtReadCount));
        assertEquals("10x1", text(p, R.id.txtFbCount));
        assertEquals("120", text(p, R.id.txtQuizScore));

        p.findViewById(R.id.btnGetPoints).performClick();
        assertEquals(HelpActivity_.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        p.findViewById(R.id.btnBackToCategories).performClick();
        Intent cats = shadowOf(p).getNextStartedActivity();
        assertEquals(CatsActivity_.class.getName(), cats.getComponent().getClassName());
        // The default of true means this passes only if the button explicitly sent Quiz as false.
        assertFalse(cats.getBooleanExtra("Quiz", true));
        p.findViewById(R.id.btnLeaderBoard).performClick();
        // Without the GameHelper signed-in flag, the leaderboard button only shows this prompt.
        assertEquals("Please Sign In to check LeaderBoard.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        p.findViewById(R.id.btnFacebookPost).performClick();
        Intent fb = shadowOf(p).getNextStartedActivity();
        assertTrue(fb.getBooleanExtra("ShareRank", false));
        // The rank and points handed to the share are the same 02 and 140 the profile displayed.
        assertEquals(2, fb.getIntExtra("Rank", 0));
        assertEquals(140, fb.getIntExtra("Points", 0));
        FacebookActivity_ f = Robolectric.buildActivity(FacebookActivity_.class, fb).setup().get();
        idle();   // with no open session, Facebook's login starts
        Intent login = shadowOf(f).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        shadowOf(f).receiveResult(login, Activity.RESULT_CANCELED, null);   // the user cancels it
        // Cancelling the login ends the share screen without posting anything.
        assertTrue(f.isFinishing());
    }

    @Test
    public void helpShowsTheTwoIntroImagesAndTheNextTapCloses() throws Exception {
        AppRun.splash();
        HelpActivity_ help = Robolectric.buildActivity(HelpActivity_.class).setup().get();
        ImageView img = (ImageView) help.findViewById(R.id.imgIntro);
        assertEquals(0xFF129373, ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(30, 50));   // share_1: a teal disc
        img.performClick();
        assertEquals(0xFFE67814, ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(30, 50));   // share_2: an orange square
        // The first tap only swaps the image; the second one finishes the screen.
        assertFalse(help.isFinishing());
        img.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutFromTheMenuShowsNameVersionsLastUpdateAndSupportLink() throws Exception {
        StartActivity_ start = AppRun.launch();
        // Entry 1 of the menu list is About.
        Intent about = select(start, menu(start).get(1));
        AboutActivity_ a = Robolectric.buildActivity(AboutActivity_.class, about).setup().get();
        assertEquals("Keyboard Shortcuts", text(a, R.id.txtAppName));
        assertEquals("com.welvotra.KeyboardShortcuts", text(a, R.id.txtPackageName));
        assertEquals("1.0", text(a, R.id.txtVersion));
        assertEquals("1", text(a, R.id.txtVersionCode));
        // The database version shown is the same "1" that the upgrade test expects in AppSettings.
        assertEquals("1", text(a, R.id.txtDbVersion));
        // the start screen's silent update check recorded today as the last check
        assertEquals(org.joda.time.DateTime.now().toString("dd-MM-yyyy"), text(a, R.id.txtLastUpdated));
        Spanned support = (Spanned) ((TextView) a.findViewById(R.id.txtSupport)).getText();
        // The support text carries a link span, so the address is read from its URLSpan rather
        // than from the visible text.
        assertEquals("mailto:support@vendor.example", support.getSpans(0, support.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void overflowMenuOfTheStartScreenAndOfAPlainScreen() throws Exception {
        StartActivity_ start = AppRun.launch();
        AboutActivity_ about = Robolectric.buildActivity(AboutActivity_.class).setup().get();
        for (Activity a : new Activity[]{start, about}) {   // a ParentGameActivity and a ParentActivity
            List<MenuItem> items = menu(a);
            // MenuItem.toString gives the title, so this one compare checks both the titles and
            // their order.
            assertEquals("[GiveFeedback, About, Share App, Rate this App, Feedback, Check Notification, Similar Apps]", items.toString());
            String feedback = "https://feedback-site.example/forums/0/suggestions/new";
            assertEquals(feedback, select(a, items.get(0)).getDataString());
            assertEquals(AboutActivity_.class.getName(), select(a, items.get(1)).getComponent().getClassName());
            Intent share = select(a, items.get(2)).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Try Keyboard Shortcuts", share.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
            // Rate this App starts no activity and shows the rating dialog instead.
            assertNull(select(a, items.get(3)));
            assertEquals("Rate Keyboard Shortcuts", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
            assertEquals(feedback, select(a, items.get(4)).getDataString());
            // While the store package is missing, Similar Apps starts nothing and shows the Play
            // Services message instead.
            assertNull(select(a, items.get(6)));
            assertEquals("Please install Google Play Services to use this feature", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once the package manager knows the store package, the same item opens a store search by
        // publisher.
        shadowOf(context.getPackageManager()).installPackage(store);
        assertEquals("market://search?q=pub:That+App+Company", select(about, menu(about).get(6)).getDataString());
    }

    @Test
    public void startScreenRateAndFacebookButtonsAndTheRatingDialogsChoices() throws Exception {
        StartActivity_ start = AppRun.launch();
        start.findViewById(R.id.btnRateApp).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        clickRow(rate, 2);   // Provide Feedback: Help, Forum, Contact us, Post Idea
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("Keyboard Shortcuts Feedback", shadowOf(feedback).getTitle());
        // Paths appended to the feedback site, one for each row of the feedback dialog, in row
        // order.
        String[] pages = {"/", "/forums/0", "/contact", "/forums/0/suggestions/new"};
        for (int i = 0; i < 4; i++) {
            clickRow(feedback, i);
            assertEquals("https://feedback-site.example" + pages[i], shadowOf(start).getNextStartedActivity().getDataString());
        }
        assertTrue(rater.getBoolean("dontshowagain", false));   // set by Forum
        // Cleared so that each of the next two rows has to set its own flag.
        rater.edit().clear().commit();
        clickRow(rate, 1);
        // Remind me later sets IsRemind rather than dontshowagain.
        assertTrue(rater.getBoolean("IsRemind", false));
        clickRow(rate, 0);
        String market = "market://details?id=com.welvotra.KeyboardShortcuts";
        assertEquals(market, shadowOf(start).getNextStartedActivity().getDataString());
        // Rate opens the store page and also stops the rating dialog from coming back.
        assertTrue(rater.getBoolean("dontshowagain", false));

        start.findViewById(R.id.btnRate).performClick();
        assertEquals(market, shadowOf(start).getNextStartedActivity().getDataString());
        start.findViewById(R.id.btnFeedback).performClick();
        assertEquals("https://feedback-site.example" + pages[3], shadowOf(start).getNextStartedActivity().getDataString());

        start.findViewById(R.id.btnFbShare).performClick();
        AlertDialog fb = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tell your friends on facebook", shadowOf(fb).getMessage());
        // The positive button leads to the Facebook screen with ShareApp set, once the looper has
        // run the posted start.
        fb.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(start).getNextStartedActivity().getBooleanExtra("ShareApp", false));
    }

    // ---- rules and branches ----

    private List<Request> fbRequests() throws Exception {
        List<Request> out = new ArrayList<>();
        // getRequests is not public on RequestAsyncTask, so it is reached by reflection.
        Method requests = RequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        for (Runnable r : fbTasks) {   // AsyncTask's future keeps its task
            // this$0 is the field an inner-class instance keeps for its outer object; here it
            // leads from the queued runnable back to its RequestAsyncTask.
            Field task = r.getClass().getDeclaredField("this$0");
            task.setAccessible(true);
            out.addAll((Collection<Request>) requests.invoke(task.get(r)));
        }
        // Cleared so that the next call returns only requests queued after this one.
        fbTasks.clear();
        return out;
    }

    /** Answers a request as Facebook's server would: with this JSON, or with an error if null. */
    private static void answer(Request request, String json) throws Exception {
        // Response has no public constructor, so one is opened by reflection to hand the callback
        // a reply.
        Constructor<Response> c = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class, String.class,
                GraphObject.class, GraphObjectList.class, boolean.class, FacebookRequestError.class);
        c.setAccessible(true);
        // A null json builds an error Response with code 190 and type OAuthException, which the
        // app reports as a failed share.
        request.getCallback().onCompleted(json != null
                ? c.newInstance(request, null, json, GraphObject.Factory.create(new JSONObject(json)), null, false, null)
                : c.newInstance(request, null, null, null, null, false, new FacebookRequestError(190, "OAuthException", "expired")));
    }

    /** Opens FacebookActivity with a logged-in session, answers "me" and returns the post it makes. */
    private Request fbPost(Intent extras) throws Exception {
        // A token holding publish_actions opens a session the activity accepts, so it asks for
        // "me" instead of starting a login.
        Session.openActiveSessionWithAccessToken(context, AccessToken.createFromExistingAccessToken("token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("publish_actions")), null);
        idle();
        // The class is set on the caller's intent so that only the extras differ between branches.
        extras.setClass(context, FacebookActivity_.class);
        ActivityController<FacebookActivity_> controller = Robolectric.buildActivity(FacebookActivity_.class, extras).setup();
        FacebookActivity_ fb = controller.get();
        List<Request> me = fbRequests();   // the last is this activity's; earlier tests' activities may ask too
        Request mine = me.get(me.size() - 1);
        assertEquals("me", mine.getGraphPath());
        // Answering "me" with a first and last name lets the activity build its post, queue it and
        // finish.
        answer(mine, "{\"id\":\"7\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
        assertTrue(fb.isFinishing());
        List<Request> posts = fbRequests();
        // Exactly one post is expected; a second queued request would mean the branch posted
        // twice.
        assertEquals(1, posts.size());
        assertEquals("me/feed", posts.get(0).getGraphPath());
        // The activity is torn down before the next branch opens another one.
        controller.pause().stop().destroy();
        return posts.get(0);
    }

    @Test
    public void facebookBranchesPostTheirMessagesAndCountTheShare() throws Exception {
        AppRun.splash();
        Request status = fbPost(new Intent().putExtra("StatusText", "Checkout Windows Keyboard Shortcuts in Keyboard Shortcuts Pro!"));
        assertEquals("Checkout Windows Keyboard Shortcuts in Keyboard Shortcuts Pro!", status.getParameters().getString("message"));
        // Answering the status post with an error must produce the error toast.
        answer(status, null);
        assertEquals("Error on Sharing", ShadowToast.getTextOfLatestToast());

        Request score = fbPost(new Intent().putExtra("StatusText", "120").putExtra("PostScores", true));
        // The posted text joins first and last name with a space and adds a second space before
        // "got".
        assertEquals("Ann Lee  got a new High Score of 120 in Keyboard Shortcuts!", score.getParameters().getString("message"));

        Request app = fbPost(new Intent().putExtra("ShareApp", true));
        assertEquals("I am learning keyboard shortcuts with Keyboard Shortcuts.", app.getParameters().getString("message"));
        assertEquals(STORE, app.getParameters().getString("link"));
        // Sharing the app stores "-1" in the ShareCount setting.
        assertEquals("-1", Apps.getAppSettingsInstance(context).Get("ShareCount").Value);

        Request rank = fbPost(new Intent().putExtra("ShareRank", true).putExtra("Rank", 3).putExtra("Points", 152));
        assertEquals("I just earned 152 points in Keyboard Shortcuts Pro. My Knowledge Rank is: 3", rank.getParameters().getString("message"));
        // A reply that carries an id counts as success: the toast shows and the stats row gets one
        // share point.
        answer(rank, "{\"id\":\"7_1\"}");
        assertEquals("Shared on Facebook", ShadowToast.getTextOfLatestToast());
        // Only the rank post succeeded; the status post got an error and the score and app posts
        // were never answered, so FbSharePoints moves from 0 to exactly 1.
        assertEquals(1, UserStats.getUserStatsInstance(context).GetStat(1).FbSharePoints);

        // a session open without publish permission asks for it
        Session.openActiveSessionWithAccessToken(context, AccessToken.createFromExistingAccessToken("token", null, null,
                AccessTokenSource.TEST_USER, Arrays.asList("public_profile")), null);
        idle();
        // With only public_profile granted, the activity asks for publish permission, which starts
        // the login screen.
        FacebookActivity_ f = Robolectric.buildActivity(FacebookActivity_.class,
                new Intent(context, FacebookActivity_.class).putExtra("ShareRank", true)).setup().get();
        assertEquals("com.facebook.LoginActivity", shadowOf(f).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The last rating dialog counted by rateDialogsAfterLaunch, kept so a test can click its
     * buttons.
     */
    private Dialog lastRate;

    private int rateDialogsAfterLaunch() {
        // Each call is one more launch of the start screen, which the rating logic counts.
        Robolectric.buildActivity(StartActivity_.class).setup();
        idle();
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are counted, and each one counted is dismissed, so a
            // dialog from an earlier launch is not counted again.
            if ("Rate Keyboard Shortcuts".equals(String.valueOf(shadowOf(d).getTitle())) && d.isShowing()) {
                n++;
                lastRate = d;
                d.dismiss();
            }
        }
        return n;
    }

    private void daysPass(int days) {
        long shown = rater.getLong("date_firstlaunch", 0);
        // Moving the stored first-launch time back makes the app see that time as passed; 2 days
        // is 2 × 86,400,000 = 172,800,000 ms.
        rater.edit().putLong("date_firstlaunch", shown - days * 24L * 60 * 60 * 1000).commit();
    }

    @Test
    public void ratingDialogComesAfterTwoLaunchesAndTwoDaysThenTwentyDaysAfterRemind() throws Exception {
        AppRun.launch();
        assertEquals(0, rateDialogsAfterLaunch());   // launch 2, same day
        daysPass(2);
        assertEquals(1, rateDialogsAfterLaunch());
        clickRow(lastRate, 1);                       // Remind me later
        assertEquals(0, rateDialogsAfterLaunch());   // the wait restarts from the dialog
        daysPass(2);
        assertEquals(0, rateDialogsAfterLaunch());   // once reminded, 2 days are not enough
        daysPass(18);
        // 2 + 18 = 20 days since the reminder, so the dialog returns now.
        assertEquals(1, rateDialogsAfterLaunch());
        clickRow(lastRate, 0);                       // Rate
        daysPass(30);
        assertEquals(0, rateDialogsAfterLaunch());
        assertEquals(6, rater.getLong("launch_count", 0));
    }

    @Test
    public void facebookPromptComesOnTheLaunchTheCounterReachesItsTargetAndResets() throws Exception {
        AppRun.launch();
        KbPref_ kbPref = new KbPref_(context);
        // After one launch, the counter stands at 1.
        assertEquals(1, kbPref.FbAlertLaunchCount().get());
        // From 4, one launch raises the counter to 5 with no prompt; the launch after that shows
        // the prompt and sets the counter back to 0.
        kbPref.FbAlertLaunchCount().put(4);
        Robolectric.buildActivity(StartActivity_.class).setup();
        idle();
        assertEquals(5, kbPref.FbAlertLaunchCount().get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Robolectric.buildActivity(StartActivity_.class).setup();
        idle();
        assertEquals("Loved Keyboard Shortcuts Pro?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, kbPref.FbAlertLaunchCount().get());
        // The showRateDialog extra shows the rating dialog during setup, with no idle needed.
        Robolectric.buildActivity(StartActivity_.class, new Intent(context, StartActivity_.class).putExtra("showRateDialog", true)).setup();
        assertEquals("Rate Keyboard Shortcuts", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(0, kbPref.FbAlertLaunchCount().get());   // a launch asking for the rating isn't counted
    }

    @Test
    public void profileRankPadsAndStartsAfterFiftyPoints() throws Exception {
        AppRun.splash();
        ProfileActivity_ p = profile(null);
        assertEquals("01", text(p, R.id.txtRank));   // a new user, with no stats yet
        assertEquals("0", text(p, R.id.txtPoints));
        assertEquals("10x0", text(p, R.id.txtFbCount));
        saveStats(10, 0, 0);                 // exactly 50
        assertEquals("01", text(profile(null), R.id.txtRank));
        // One point over 50 is already rank 2, so a total of exactly 50 still counts as rank 1.
        saveStats(10, 0, 1);                 // 51
        assertEquals("02", text(profile(null), R.id.txtRank));
        saveStats(10, 0, 1050);              // 1100: 2 + 1050 / 100
        p = profile(null);
        assertEquals("12", text(p, R.id.txtRank));
        assertEquals("1100", text(p, R.id.txtPoints));
    }

    @Test
    public void profileSignedInPostsTheTotalAndOpensTheLeaderboardAndShowsTheAdDialog() throws Exception {
        AppRun.splash();
        saveStats(0, 0, 75);
        // Setting GameHelper's signedIn preference makes the profile act as signed in to the games
        // service without a real sign-in.
        context.getSharedPreferences("GameHelper", 0).edit().putBoolean("signedIn", true).commit();
        ProfileActivity_ p = profile(new Intent(context, ProfileActivity_.class).putExtra("ShowAdd", true));
        // When signed in, opening the profile submits the total and confirms it with this toast.
        assertEquals("Score updated on leaderboard!", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btnLeaderBoard).performClick();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shadowOf(p).getNextStartedActivity().getAction());
        // Advancing the looper clock by 2.5 seconds is enough for the delayed ad dialog to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // A further idle lets the dialog lay out, so the banner has its measured size.
        idle();
        View window = ad.getWindow().getDecorView();
        View banner = ((ViewGroup) AppRun.shown(window, R.id.lblAd)).getChildAt(0);
        float dp = context.getResources().getDisplayMetrics().density;
        // The banner must be 300 by 250 dp converted to pixels with the screen density, which
        // gives "300x250" at density 1.0.
        assertEquals(Math.round(300 * dp) + "x" + Math.round(250 * dp), banner.getWidth() + "x" + banner.getHeight());
        AppRun.shown(window, R.id.btnCancel);
        assertEquals("Continue", AppRun.shownText(window, R.id.lblMsg));
        // Tapping the Continue label closes the dialog.
        ad.findViewById(R.id.lblMsg).performClick();
        assertFalse(ad.isShowing());
    }
}
