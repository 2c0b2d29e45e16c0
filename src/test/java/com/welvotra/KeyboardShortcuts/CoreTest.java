/*
 * Robolectric tests of the nextpage.core helpers and the libraries around them: banner and
 * interstitial ads, Analytics hits and Rollbar error reports, Utility, preferences, settings,
 * logging, the update-check interval and survey questions. Rollbar posts are captured by a local
 * HttpServer, and the bodies are scanned for occurrence counts. Analytics hits are read from
 * EasyTracker's hits list. Each test clears the app's statics first, and tests that read the
 * database run the splash first.
 */
package com.welvotra.KeyboardShortcuts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.LinearLayout;

import KeyboardShortcuts.Apps;

import com.apptentive.android.sdk.module.survey.BaseQuestion;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.rollbar.android.Rollbar;
import com.sun.net.httpserver.HttpServer;

import nextpage.core.Advertisement;
import nextpage.core.Analytics;
import nextpage.core.AppPreferences;
import nextpage.core.AppSettings;
import nextpage.core.BaseActivity;
import nextpage.core.CustomGameActivity;
import nextpage.core.Logger;
import nextpage.core.TextToGraphics;
import nextpage.core.Utility;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The banner unit ids asserted below are this prefix followed by a screen name.
     */
    private static final String UNIT = "/0000000/ca-pub-0000000000000000/";

    @Before
    public void setUp() throws Exception {
        AppRun.resetStatics();
    }

    /** A screen whose layout holds an "adLayout". */
    static void setAdLayout(Activity activity) {
        LinearLayout adLayout = new LinearLayout(activity);
        // The base activities put their banner into the view with this id, which is where banner()
        // reads it.
        adLayout.setId(R.id.adLayout);
        activity.setContentView(adLayout);
    }

    public static class AdActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setAdLayout(this);
        }
    }

    public static class GameAdActivity extends CustomGameActivity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setAdLayout(this);
        }
    }

    private static PublisherAdView banner(Activity activity) {
        // The banner is the slot's first child.
        return (PublisherAdView) ((LinearLayout) activity.findViewById(R.id.adLayout)).getChildAt(0);
    }

    @Test
    public void activitiesLoadABannerIntoAdLayoutAndTheInterstitialReportsNoFill() {
        // The plain and the game base activity must both produce the same banner unit at 320x50 on
        // the default screen.
        for (Activity activity : new Activity[] {Robolectric.buildActivity(AdActivity.class).setup().get(),
                Robolectric.buildActivity(GameAdActivity.class).setup().get()}) {
            assertEquals(UNIT + "KeyboardShortcuts", banner(activity).getAdUnitId());
            assertEquals("320x50", banner(activity).getAdSize().toString());
        }
        new Advertisement().LoadInterstitialAd(context);
        List<ShadowLog.LogItem> adLogs = ShadowLog.getLogsForTag("Advertisement");
        // An interstitial load failure is only logged, so the test reads the last log under the
        // Advertisement tag.
        assertEquals("onAdFailedToLoad (No fill)", adLogs.get(adLogs.size() - 1).msg);
    }

    @Test
    public void bannerSizeIsTheWidestThatFitsTheScreenWidth() {
        // A screen must be wider than 728 dp to get 728x90 and wider than 480 dp to get 468x60.
        // 728 and 481 dp both get 468x60, and 480 dp gets 320x50.
        String[][] cases = {{"w729dp", "728x90"}, {"w728dp", "468x60"}, {"w481dp", "468x60"}, {"w480dp", "320x50"}};
        for (String[] c : cases) {
            // New qualifiers apply to activities built after this call.
            RuntimeEnvironment.setQualifiers(c[0]);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout slot = new LinearLayout(activity);
            new Advertisement().LoadBannerAd(activity, slot, "Home");
            PublisherAdView view = (PublisherAdView) slot.getChildAt(0);
            assertEquals(UNIT + "Home", view.getAdUnitId());
            // The qualifier is used as the failure message, so a failure names its case.
            assertEquals(c[0], c[1], view.getAdSize().toString());
        }
    }

    /** Rollbar's items go to this local endpoint, which keeps the bodies posted to it. */
    private final List<String> posted = new ArrayList<String>();

    private HttpServer rollbarEndpoint() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the endpoint URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // The handler runs on the server's thread while the test thread reads the list, so
            // both sides lock on posted.
            synchronized (posted) {
                posted.add(body.toString("UTF-8"));
            }
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Rollbar.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    /** The occurrence counts reported for this message, once at least `count` have arrived. */
    private List<Integer> reported(String message, int count) throws Exception {
        // Matches each item's message and the "Occurrences: n" in its description. The message
        // goes into the pattern unescaped, so it must contain no regex metacharacters.
        Pattern item = Pattern.compile("\"message\":\"" + message + "\",\"description\":\"[^\"]*Occurrences: (\\d+)");
        List<Integer> found = new ArrayList<Integer>();
        // Polls up to 200 times at 50 ms, recounting every body each pass. With a count of 0 the
        // loop never runs, so the result is empty at once.
        for (int i = 0; i < 200 && found.size() < count; i++) {
            Thread.sleep(50);
            found.clear();
            synchronized (posted) {
                for (String body : posted) {
                    Matcher m = item.matcher(body);
                    while (m.find()) found.add(Integer.parseInt(m.group(1)));
                }
            }
        }
        return found;
    }

    @Test
    public void analyticsBuildsHitsAndReportsErrorsToRollbarWithTheErrRepKey() throws Exception {
        Analytics analytics = Apps.getAnalyticsInstance(context);
        HttpServer server = rollbarEndpoint();
        analytics.LogError("Splash", new IllegalStateException("first-error"));
        // A single error is reported as occurrence 1.
        assertEquals("[1]", reported("first-error", 1).toString());
        synchronized (posted) {
            assertTrue(posted.get(posted.size() - 1).startsWith("{\"access_token\":\"" + context.getString(R.string.ErrRepKey) + "\""));
        }

        // hits keeps each sent hit's parameters under Measurement Protocol keys: &t for the type,
        // then &ec, &ea, &el and &ev for an event. Clearing the list drops earlier hits.
        List<Map<String, String>> hits = EasyTracker.getInstance(context).hits;
        hits.clear();
        analytics.LogEvent("Quiz", "Level Ended", "Windows", 3L);
        analytics.SendTiming("Splash", 1200, "Database", "ready");
        analytics.SendSocialEvent("Facebook", "Share", "rank");
        assertEquals("event Quiz Level Ended Windows 3", String.join(" ", hits.get(0).get("&t"), hits.get(0).get("&ec"),
                hits.get(0).get("&ea"), hits.get(0).get("&el"), hits.get(0).get("&ev")));
        assertEquals("timing 1200", hits.get(1).get("&t") + " " + hits.get(1).get("&utt"));
        assertEquals("social Facebook", hits.get(2).get("&t") + " " + hits.get(2).get("&sn"));

        // A null active network is the offline case.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        analytics.LogEvent("Quiz", "Level Ended", "Windows");
        analytics.SendTiming("Splash", 1200, "Database", "ready");
        analytics.SendSocialEvent("Facebook", "Share", "rank");
        assertEquals(4, hits.size());   // offline, only the social hit is sent
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void logErrorReportsThe1st10th20thAnd40thOccurrenceAndNothingInDebugMode() throws Exception {
        HttpServer server = rollbarEndpoint();
        // A debuggable flag makes Analytics treat the run as a debug build, whose errors are never
        // posted. The flag is cleared before the counted run.
        ApplicationInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        new Analytics(context).LogError("Test", new IllegalStateException("debug-error"));
        app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        Analytics analytics = new Analytics(context);
        for (int i = 0; i < 40; i++) analytics.LogError("Test", new IllegalStateException("same-error"));
        // Forty identical errors post only occurrences 1, 10, 20 and 40.
        assertEquals("[1, 10, 20, 40]", reported("same-error", 4).toString());
        // A count of 0 does not wait, so this check relies on the wait in the line above.
        assertEquals(0, reported("debug-error", 0).size());

        // Past 20 distinct errors the count starts again: a 3rd occurrence is reported as a 1st
        analytics = new Analytics(context);
        analytics.LogError("Test", new IllegalStateException("again"));
        // A second occurrence is not a reported count, so nothing is posted for it.
        analytics.LogError("Test", new IllegalStateException("again"));
        for (int i = 0; i < 20; i++) analytics.LogError("Test", new IllegalStateException("other-" + i));
        analytics.LogError("Test", new IllegalStateException("again"));
        assertEquals("[1, 1]", reported("again", 2).toString());
        server.stop(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is drawn
    public void coreHelpersGiveWhatTheirCodeComputes() throws Exception {
        // The splash creates the database that TableExists and DatabaseExists read.
        AppRun.splash();
        // 360x640 dp at xxhdpi; GetScreenSize returns these dp values, 360.0 and 640.0.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utility utility = new Utility(activity);

        utility.ShareViaText("Tip", "Ctrl+C copies");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // ShareViaText sends plain text with the title as the subject.
        assertEquals("text/plain Tip Ctrl+C copies", share.getType() + " " + share.getStringExtra(Intent.EXTRA_SUBJECT) + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        utility.ShareVia("Tip", "<b>Ctrl+V</b> pastes");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // ShareVia sends text/html, and the tags do not survive in the text read back.
        assertEquals("text/html Ctrl+V pastes", share.getType() + " " + share.getCharSequenceExtra(Intent.EXTRA_TEXT));

        TextToGraphics graphics = new TextToGraphics(activity);
        // Pixel (5,5) lies off the text and shows the background colour passed last, blue.
        Bitmap bitmap = graphics.GetBitmap("Ctrl+S", 320, 50, 20, Typeface.DEFAULT, null, Color.BLACK, Color.BLUE);
        assertEquals(Color.BLUE, bitmap.getPixel(5, 5));
        // GetImageFile writes a 320x50 PNG with a white background into the external files
        // directory.
        File png = graphics.GetImageFile("Ctrl+S", 320, 50, 20, Typeface.DEFAULT, "rank.png");
        assertEquals(new File(activity.getExternalFilesDir(null), "rank.png"), png);
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(png));
        assertEquals("320x50 white", saved.getWidth() + "x" + saved.getHeight() + (saved.getPixel(5, 5) == Color.WHITE ? " white" : ""));
        int ink = 0;   // the text's dark pixels on the white background
        // A red channel below 128 counts as a dark text pixel on the white background.
        for (int x = 0; x < 320; x++) for (int y = 0; y < 50; y++) if (Color.red(saved.getPixel(x, y)) < 128) ink++;
        assertTrue(ink > 0);
        utility.SharePngFile("Rank", png);
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png file://" + png.getAbsolutePath(), share.getType() + " " + share.getParcelableExtra(Intent.EXTRA_STREAM));

        utility.SetClipboard("Ctrl+Z");
        assertEquals("Ctrl+Z", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        utility.ShowToast("Copied");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        utility.ShowAlert("Oops!", "Sign in first.");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops! Sign in first.", shadowOf(alert).getTitle() + " " + shadowOf(alert).getMessage());
        assertEquals("360.0x640.0", utility.GetScreenSize().Width + "x" + utility.GetScreenSize().Height);

        assertTrue(utility.TableExists("Apps", "KeyboardShortcuts.db"));
        assertTrue(utility.DatabaseExists("KeyboardShortcuts.db"));
        // DbVersion is a string resource; an unknown name returns null.
        assertEquals("1", utility.GetResourceValue("DbVersion"));
        assertNull(utility.GetResourceValue("NoSuchString"));
        assertEquals("https://play.google.com/store/apps/details?id=com.welvotra.KeyboardShortcuts", utility.GetPlayStoreAppUrl());
        // The debuggable flag is not set in this run.
        assertFalse(utility.IsDebugMode(activity));
        assertTrue(utility.ImageLoader().isInited());
        assertEquals(R.drawable.loading, utility.GetImageLoaderOptions().getStubImage());

        AppPreferences preferences = new AppPreferences(activity);
        // Each setter returns what it stored: true, the string and the int.
        assertTrue(preferences.SetBoolean("Rated", true));
        assertEquals("Ctrl", preferences.SetString("Key", "Ctrl"));
        assertEquals(7, preferences.PutInt("Launches", 7));
        AppPreferences again = new AppPreferences(context);
        // A second instance on the application context reads the same values, and a missing int
        // reads as 0.
        assertEquals("true Ctrl 7 0", again.GetBoolean("Rated") + " " + again.GetString("Key") + " " + again.GetInt("Launches") + " " + again.GetInt("None"));

        AppSettings settings = new AppSettings(activity);
        AppSettings.AppSetting setting = new AppSettings.AppSetting();
        setting.Key = "LastTip";
        setting.Value = "Ctrl+S";
        settings.Save(setting);
        assertEquals("Ctrl+S", new AppSettings(context).Get("LastTip").Value);
        // An unknown key still returns a setting, whose Value is null.
        assertNull(settings.Get("NoSuchKey").Value);

        new Logger(activity).Error("Core", new IllegalStateException("logged"));
        // Logger logs the exception's toString under the given tag.
        assertEquals("java.lang.IllegalStateException: logged", ShadowLog.getLogsForTag("Core").get(0).msg);
    }

    @Test
    public void updateCheckIsDueFiveDaysAfterTheLastCheck() throws Exception {
        AppRun.splash();
        Utility utility = new Utility(context);
        assertTrue(utility.ShouldCheckForUpdates());   // the asset's date, 15-01-2014
        // Records today's date, so the check is not due again at once.
        utility.CheckedForUpdates();
        assertFalse(utility.ShouldCheckForUpdates());
        AppSettings settings = new AppSettings(context);
        AppSettings.AppSetting checkedOn = settings.Get("UpdateCheckedOn");
        checkedOn.Value = DateTime.now().minusDays(4).toString("dd-MM-yyyy");
        settings.Save(checkedOn);
        assertFalse(utility.ShouldCheckForUpdates());
        // Four days ago is not due, but five days ago is: a check is due once five or more days
        // have passed. Dates are stored in dd-MM-yyyy form.
        checkedOn.Value = DateTime.now().minusDays(5).toString("dd-MM-yyyy");
        settings.Save(checkedOn);
        assertTrue(utility.ShouldCheckForUpdates());
    }

    /** A survey question type, as the survey's callers make them. */
    static class TextQuestion extends BaseQuestion {
        TextQuestion(String json) throws Exception {
            super(new JSONObject(json));
        }

        @Override
        public int getType() {
            return 1;
        }

        void answer(String... answers) {
            // answer exposes setAnswers to these tests.
            setAnswers(answers);
        }
    }

    @Test
    public void surveyQuestionReadsItsJson() throws Exception {
        TextQuestion question = new TextQuestion("{\"id\":\"q1\",\"value\":\"Favourite app?\",\"required\":true,\"instructions\":\"Pick one\"}");
        assertEquals("q1 Favourite app? true Pick one", question.getId() + " " + question.getValue() + " "
                + question.isRequired() + " " + question.getInstructions());
        TextQuestion plain = new TextQuestion("{\"id\":\"q2\",\"value\":\"Why?\"}");
        // A missing required field reads false, and a missing instructions field reads null.
        assertEquals("false null", plain.isRequired() + " " + plain.getInstructions());
    }

    @Test
    public void aQuestionIsAnsweredUnlessItsOnlyAnswerIsEmpty() throws Exception {
        TextQuestion question = new TextQuestion("{\"id\":\"q1\",\"value\":\"Why?\"}");
        assertFalse(question.isAnswered());
        // A new question holds a single empty answer, which counts as unanswered.
        assertArrayEquals(new String[] {""}, question.getAnswers());
        // Passing no answers is also unanswered.
        question.answer();
        assertFalse(question.isAnswered());
        question.answer("");
        assertFalse(question.isAnswered());
        question.answer("Speed");
        assertTrue(question.isAnswered());
        question.answer("", "");
        // Two empty answers count as answered: only a single empty answer is unanswered.
        assertTrue(question.isAnswered());
    }
}
