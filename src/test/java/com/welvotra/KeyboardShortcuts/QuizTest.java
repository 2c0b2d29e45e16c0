/*
 * Drives the quiz end to end under Robolectric. Each test launches the app through AppRun and
 * walks Play Quiz, Start Quiz, an app and a level, then answers by clicking option views whose ids
 * are shortcut ids, reading the alerts, timers and points shown. The follow helper takes the next
 * started intent of one activity at a time, so every click that opens a screen must be followed
 * before the next such click on that activity. settle must run after screens that load in
 * @Background. setUp clears the static Games records so scores and unlocks from one test do not
 * show up in the next.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import KeyboardShortcuts.LevelStats;

import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The quiz from the start screen's "Play Quiz" (app "Windows": shortcuts 1 to 22 in order), and the games sign-in. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * The Robolectric application, so stats the activities save through LevelStats can be read
     * back here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the start-up state from an earlier test does not carry over.
        AppRun.resetStatics();
        // scores and unlocked are static and are asserted by exact content (an unlocked list must
        // print as one item), so both are emptied first.
        Games.Leaderboards.scores.clear();
        Games.Achievements.unlocked.clear();
        // the start screen opens the quiz only where the Play Store is installed
        PackageInfo store = new PackageInfo();
        // The start screen checks for this package name before it opens the quiz.
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        // The ApplicationInfo above has to be set for the package manager to accept the install.
        shadowOf(context.getPackageManager()).installPackage(store);
    }

    /**
     * Moves the main looper's clock forward and runs every post due by then, so question timers
     * count down with it; idle(0) runs only what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets @Background loads finish and their @UiThread parts run. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of 50 ms give background threads about 1.5 s of real time; each idle(0)
        // runs the @UiThread posts they queued meanwhile.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started, in which case next.getComponent throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(cls, next).setup();
    }

    private static String alert() {
        // The latest dialog is the one the last click showed; title and message are joined as
        // "Title: Message" for single-string asserts.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** Play Quiz, Start Quiz, then the named app in the quiz's list: its levels screen. */
    private static ActivityController<LevelsActivity_> levels(StartActivity_ start, String app) throws Exception {
        // Every call clicks Play Quiz again on the same start screen, so a test can open a second
        // app's levels from it.
        start.findViewById(R.id.btnPlayQuiz).performClick();
        QuizActivity_ quiz = follow(start, QuizActivity_.class).get();
        quiz.findViewById(R.id.btnStartQuiz).performClick();
        CatsActivity_ cats = follow(quiz, CatsActivity_.class).get();
        settle();
        ListView list = (ListView) cats.findViewById(R.id.lvLevels);
        // getView with a null convertView builds a fresh row carrying the adapter's click
        // handlers; a row whose title matches app gets its data area clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (app.equals(text(row, R.id.txtFavTitle))) row.findViewById(R.id.linearData).performClick();
        }
        // If no row matched, nothing was started and follow fails here.
        ActivityController<LevelsActivity_> levels = follow(cats, LevelsActivity_.class);
        // The level rows load in the background, so they are only counted after settling.
        settle();
        return levels;
    }

    private static int count(Activity a) {
        return ((ListView) a.findViewById(R.id.lvLevels)).getAdapter().getCount();
    }

    private static View row(LevelsActivity_ levels, int i) {
        ListView list = (ListView) levels.findViewById(R.id.lvLevels);
        // A fresh row each time, so clicks and texts come straight from the adapter's current
        // data.
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps a view (an option carries its shortcut's id), reads the alert it shows and presses OK. */
    private static String tap(View view) {
        // Pressing OK and idling lets the quiz act on the answer, such as moving to the next
        // question or to the level end, before the caller reads the screen.
        view.performClick();
        String shown = alert();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return shown;
    }

    /** Answers shortcuts first..last right, one second in; returns the level's points shown. */
    private static int play(QuizQuesActivity_ q, int first, int last) {
        // The first app's shortcuts 1 to 22 are asked in id order and each right option's view id
        // is its shortcut id, so clicking id first..last answers every question right.
        for (int id = first; id <= last; id++) {
            // One second per question lowers the time left, and with it the bonus of 5 points per
            // second.
            idle(1);
            assertEquals("Good!: Right Answer", tap(q.findViewById(id)));
        }
        // txtCoins holds the level's running points, the value the level end and quiz end later
        // show.
        return Integer.parseInt(text(q, R.id.txtCoins));
    }

    @Test
    public void levelsHoldTenEachWithTheRemainderLastAndLaterOnesLocked() throws Exception {
        StartActivity_ start = AppRun.launch();
        LevelsActivity_ levels = levels(start, "Windows").get();
        assertEquals(3, count(levels));
        LevelStats stats = LevelStats.getLevelStatsInstance(context);
        // Level 3 of quiz 1 holds the remainder, 22 - 20 = 2 questions.
        assertEquals(2, stats.GetStatsForLevel(1, 3).QuestionCount);
        assertEquals("Play Now!", text(row(levels, 0), R.id.lblScore));
        // The last level, still locked, shows no score label at all.
        assertEquals(View.GONE, row(levels, 2).findViewById(R.id.lblScore).getVisibility());
        row(levels, 1).findViewById(R.id.btnLevel).performClick();
        // A locked level only shows the alert; the assertNull below proves no question screen was
        // started.
        assertEquals("Locked!: Please complete previous level to unlock this", alert());
        assertNull(shadowOf(levels).getNextStartedActivity());

        // The second app has 8 shortcuts, fewer than ten, so its one level holds all 8.
        assertEquals(1, count(levels(start, "Google Chrome").get()));
        assertEquals(8, stats.GetStatsForLevel(2, 1).QuestionCount);
    }

    @Test
    public void aQuestionAnsweredRightThenWrongThenSkippedIsSavedAfterEach() throws Exception {
        LevelsActivity_ levels = levels(AppRun.launch(), "Windows").get();
        // Level 1 is open from the start, so its button starts the question screen.
        row(levels, 0).findViewById(R.id.btnLevel).performClick();
        ActivityController<QuizQuesActivity_> run = follow(levels, QuizQuesActivity_.class);
        QuizQuesActivity_ q = run.get();
        assertEquals("Q.  Copy the selected item", text(q, R.id.txtQues));
        View ques = q.findViewById(R.id.txtQues);
        ViewGroup box = (ViewGroup) ques.getParent();
        Set<Integer> options = new HashSet<Integer>();
        // The four views after the question inside its parent are the options; they must hold four
        // distinct ids, one of them 1, the first question's right answer.
        for (int i = 1; i <= 4; i++) options.add(box.getChildAt(box.indexOfChild(ques) + i).getId());
        assertEquals(4, options.size());
        assertTrue(options.contains(1));

        // After 3 s the timer has run down; left is whatever it shows now, and the bonus is taken
        // from it.
        idle(3);
        int left = Integer.parseInt(text(q, R.id.txtTimer));
        assertEquals("Good!: Right Answer", tap(q.findViewById(1)));
        // Level 1 gives 10 points plus 5 per second left; with 12 s left that is 10 + 60 = 70.
        String coins = String.valueOf(10 + 5 * left);
        assertEquals(coins, text(q, R.id.txtCoins));
        // Starting at 1, picks the lowest option id on screen other than 2, the second question's
        // right answer, so the tap is wrong.
        int wrong = 1;
        while (wrong == 2 || q.findViewById(wrong) == null) wrong++;
        // A wrong answer shows the right shortcut and leaves the points unchanged.
        assertEquals("Oops!: Wrong Answer!\nRight answer is: Ctrl+X", tap(q.findViewById(wrong)));
        assertEquals(coins, text(q, R.id.txtCoins));
        // One wrong answer is already saved, so the level no longer counts as all right.
        assertFalse(LevelStats.getLevelStatsInstance(context).GetStatsForLevel(1, 1).AllRightAns);
        q.findViewById(R.id.btnSkip).performClick();
        // Leaving and returning while the skip's answer shows must neither lose nor re-show the
        // dialog in another state.
        run.pause().stop().restart().start().resume();   // home and back while the answer shows
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Skipping shows the third question's answer under its own title.
        assertEquals("Right Answer is!: Ctrl+V", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        // left 6 s in and opened again: the fourth question, the points kept
        idle(6);
        // Destroying the screen after the third question must keep progress: CurrentQuestion 3 is
        // the count done (right, wrong, skipped), and the skip is not counted as wrong.
        run.pause().stop().destroy();
        LevelStats.LevelStat saved = LevelStats.getLevelStatsInstance(context).GetStatsForLevel(1, 1);
        assertEquals(3, saved.CurrentQuestion);
        assertEquals(1, saved.WrongAnsCount);
        // Reopening resumes at the fourth question with the same points and one right answer.
        row(levels, 0).findViewById(R.id.btnLevel).performClick();
        q = follow(levels, QuizQuesActivity_.class).get();
        assertEquals("Q.  Undo an action", text(q, R.id.txtQues));
        assertEquals(coins, text(q, R.id.txtCoins));
        assertEquals("1", text(q, R.id.txtRightAns));
        // A fresh question starts its countdown from at most 15 s, so 15 s of idling brings it to
        // 0.
        idle(15);   // the new question's count runs down to 0 by itself
        assertEquals("0", text(q, R.id.txtTimer));
    }

    @Test
    public void levelEndShowsTheResultsAndUnlocksTheNextLevel() throws Exception {
        // The controller is kept so the list can be paused and resumed later to reload its rows.
        ActivityController<LevelsActivity_> list = levels(AppRun.launch(), "Windows");
        LevelsActivity_ levels = list.get();
        row(levels, 0).findViewById(R.id.btnLevel).performClick();
        QuizQuesActivity_ q = follow(levels, QuizQuesActivity_.class).get();
        // Skipping question 1 through tap dismisses its answer dialog, so 2..10 right make 9 right
        // and none wrong.
        tap(q.findViewById(R.id.btnSkip));
        String points = String.valueOf(play(q, 2, 10));
        QuizLevelEndActivity_ end = follow(q, QuizLevelEndActivity_.class).get();
        assertEquals("9", text(end, R.id.txtRightAns));
        assertEquals("0", text(end, R.id.txtWrongAns));
        assertEquals(points, text(end, R.id.txtTotalPoints));
        // Not signed in, so the level end toasts instead of posting to the leaderboard.
        assertEquals("Please Sign In to update Score on LeaderBoard.", ShadowToast.getTextOfLatestToast());

        // Resuming the level list reloads its rows in the background, hence the settle.
        list.pause().resume();
        settle();
        // Row 1 now shows the level's points, and row 2 shows its number, i.e. the level is open.
        assertEquals(points, text(row(levels, 0), R.id.lblScore));
        assertEquals("2", text(row(levels, 1), R.id.btnLevel));

        // Next Level opens level 2, whose first question is shortcut 11.
        end.findViewById(R.id.btnNextLevel).performClick();
        assertEquals("Q.  Show or hide the desktop", text(follow(end, QuizQuesActivity_.class).get(), R.id.txtQues));
        // Each button starts one activity; follow takes it before the next button is clicked.
        end.findViewById(R.id.btnReplayQuiz).performClick();
        assertEquals("Q.  Copy the selected item", text(follow(end, QuizQuesActivity_.class).get(), R.id.txtQues));
        end.findViewById(R.id.btnBackToCategories).performClick();
        // The Quiz extra makes the categories screen open in quiz mode.
        assertTrue(follow(end, CatsActivity_.class).get().getIntent().getBooleanExtra("Quiz", false));
    }

    @Test
    public void theLastLevelEndsInTheQuizEndTableAndPostsTheScore() throws Exception {
        StartActivity_ start = AppRun.launch();
        // Signed in before playing, so the quiz end posts the total and unlocks an achievement.
        start.findViewById(R.id.btnSignIn).performClick();
        idle(0);
        LevelsActivity_ levels = levels(start, "Windows").get();
        row(levels, 0).findViewById(R.id.btnLevel).performClick();
        QuizQuesActivity_ q = follow(levels, QuizQuesActivity_.class).get();
        // Level 1 answers shortcuts 1..10; the loop plays levels 2 and 3.
        int[] points = {play(q, 1, 10), 0, 0};
        for (int level = 2; level <= 3; level++) {
            QuizLevelEndActivity_ end = follow(q, QuizLevelEndActivity_.class).get();
            end.findViewById(R.id.btnNextLevel).performClick();
            q = follow(end, QuizQuesActivity_.class).get();
            // Level 2 answers 11..20; level 3 stops at min(30, 22) = 22, the last shortcut.
            points[level - 1] = play(q, level * 10 - 9, Math.min(level * 10, 22));
        }

        // After the last level the quiz end opens instead of the level end.
        QuizEndActivity_ quizEnd = follow(q, QuizEndActivity_.class).get();
        ViewGroup table = (ViewGroup) quizEnd.findViewById(R.id.lvLevels);
        // A header row, one row per level and the total row: 1 + 3 + 1 = 5 children.
        assertEquals(5, table.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Level " + (i + 1), text(table.getChildAt(i + 1), R.id.txtLevelName));
            assertEquals(String.valueOf(points[i]), text(table.getChildAt(i + 1), R.id.txtTopScore));
        }
        int total = points[0] + points[1] + points[2];
        assertEquals("Your Score  -  " + total, AppRun.shownText(table.getChildAt(4), R.id.txtTotalScore));
        assertEquals(String.valueOf(total), text(quizEnd, R.id.txtPoints));
        // The leaderboard gets the same total as a long, under the configured leaderboard id.
        assertEquals(Long.valueOf(total), Games.Leaderboards.scores.get(context.getString(R.string.LeaderBoardId)));
        // 1000 < total <= 2500
        assertEquals("[" + context.getString(R.string.SpeedDemonAchievement) + "]", Games.Achievements.unlocked.toString());

        // The post button's intent carries the last level's points, not the total.
        quizEnd.findViewById(R.id.btnFacebookPost).performClick();
        Intent post = shadowOf(quizEnd).getNextStartedActivity();
        assertTrue(post.getBooleanExtra("PostScores", false));
        assertEquals(String.valueOf(points[2]), post.getStringExtra("StatusText"));
        // Replay goes back to the level list and the categories button to the app list.
        quizEnd.findViewById(R.id.btnReplayQuiz).performClick();
        follow(quizEnd, LevelsActivity_.class);
        quizEnd.findViewById(R.id.btnBackToCategories).performClick();
        follow(quizEnd, CatsActivity_.class);
    }

    @Test
    public void signInSwitchesThePanelsAndOpensTheLeaderboardAndAchievements() throws Exception {
        // splash prepares the database and returns the launch intent used for both start screens
        // below.
        Intent launch = AppRun.splash();
        // create alone already shows the sign-in panel, before any sign-in result has arrived.
        StartActivity_ created = Robolectric.buildActivity(StartActivity_.class, launch).create().get();
        assertEquals(View.VISIBLE, created.findViewById(R.id.relativeSignIn).getVisibility());   // before any sign-in result
        assertEquals(View.GONE, created.findViewById(R.id.relativeSignOut).getVisibility());
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class, launch).setup().get();
        View signIn = start.findViewById(R.id.relativeSignIn), signOut = start.findViewById(R.id.relativeSignOut);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, signOut.getVisibility());
        start.findViewById(R.id.btnPlayQuiz).performClick();
        QuizActivity_ quiz = follow(start, QuizActivity_.class).get();
        quiz.findViewById(R.id.btnLeaderboard).performClick();
        // Signed out, the leaderboard and achievements buttons only alert; similar apps opens a
        // view intent either way.
        assertEquals("Oops!: Please Sign In to check LeaderBoard.", alert());
        quiz.findViewById(R.id.btnAchievements).performClick();
        assertEquals("Oops!: Please Sign In to check Achievements.", alert());
        quiz.findViewById(R.id.btnSimilarApps).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(quiz).getNextStartedActivity().getAction());

        start.findViewById(R.id.btnSignIn).performClick();
        // The sign-in result is handled through the main looper, so the panels swap only after
        // idling.
        idle(0);
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        start.findViewById(R.id.btnPlayQuiz).performClick();
        quiz = follow(start, QuizActivity_.class).get();
        quiz.findViewById(R.id.btnLeaderboard).performClick();
        // The games screens are started for a result, so they are read from the for-result queue.
        Intent board = shadowOf(quiz).getNextStartedActivityForResult().intent;
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, board.getAction());
        assertEquals(context.getString(R.string.LeaderBoardId), board.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        quiz.findViewById(R.id.btnAchievements).performClick();
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shadowOf(quiz).getNextStartedActivityForResult().intent.getAction());

        // a later start screen shows the sign-out panel; signing out switches back
        StartActivity_ later = Robolectric.buildActivity(StartActivity_.class, start.getIntent()).setup().get();
        // The later screen learns its sign-in state through the looper before its panels are read.
        idle(0);
        signIn = later.findViewById(R.id.relativeSignIn);
        signOut = later.findViewById(R.id.relativeSignOut);
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        // Signing out swaps the panels right away, with no idling.
        later.findViewById(R.id.btnSignOut).performClick();
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, signOut.getVisibility());
    }

    @Test
    public void theLevelEndKeepsTheTopScore() throws Exception {
        AppRun.splash();
        LevelStats stats = LevelStats.getLevelStatsInstance(context);
        // Each case is the level's score, its stored top score and the top score expected: 250
        // keeps 300, 350 replaces 300, and 40 replaces 0.
        int[][] scoreTopKept = {{250, 300, 300}, {350, 300, 350}, {40, 0, 40}};
        for (int[] c : scoreTopKept) {
            LevelStats.LevelStat stat = new LevelStats.LevelStat();
            stat.QuizId = 1;
            stat.LevelId = 1;
            stat.Score = c[0];
            stat.TopScore = c[1];
            // Save fills in LevelStatId, which the level end is given below.
            stats.Save(stat);
            // Opening the level end is what compares Score with TopScore and saves the larger.
            Robolectric.buildActivity(QuizLevelEndActivity_.class, new Intent(context, QuizLevelEndActivity_.class)
                    .putExtra("StatId", stat.LevelStatId).putExtra("LevelId", 1).putExtra("QuizId", 1)).setup();
            assertEquals(c[2], stats.Get(stat.LevelStatId).TopScore);
        }
    }

    @Test
    public void theScoreIsTenPerLevelPlusFivePerSecondLeft() throws Exception {
        AppRun.splash();
        // Sets up the first app's level stats so level 2 can be opened directly.
        LevelStats.getLevelStatsInstance(context).PrepareQuizStats(1, 3, 2);
        // Level 2 of the first app asks shortcuts 11 and up, so views 11 and 12 are its first two
        // right options.
        Intent i = new Intent(context, QuizQuesActivity_.class).putExtra("AppId", 1).putExtra("LevelId", 2);
        QuizQuesActivity_ q = Robolectric.buildActivity(QuizQuesActivity_.class, i).setup().get();
        idle(5);
        int left = Integer.parseInt(text(q, R.id.txtTimer));
        // After 5 s the timer is strictly between 0 and 15, so the bonus below is real.
        assertTrue(left > 0 && left < 15);
        tap(q.findViewById(11));
        // Level 2 gives 20 plus 5 per second left; with 10 s left that is 20 + 50 = 70.
        assertEquals(String.valueOf(20 + 5 * left), text(q, R.id.txtCoins));
        // time ran out: the level's 20 only
        idle(16);
        assertEquals("0", text(q, R.id.txtTimer));
        // After 16 more seconds the timer shows 0, and a right answer adds just the level's 20.
        tap(q.findViewById(12));
        assertEquals(String.valueOf(20 + 5 * left + 20), text(q, R.id.txtCoins));
    }

    @Test
    public void achievementsGoByTheBandOfTheTotal() throws Exception {
        // Signed in, so UnLockAchievement reaches the Games record instead of being skipped.
        AppRun.launch().findViewById(R.id.btnSignIn).performClick();
        LevelStats.LevelStat stat = new LevelStats.LevelStat();
        stat.QuizId = 2;
        LevelStats.getLevelStatsInstance(context).Save(stat);
        // A saved stat for quiz 2 gives the quiz end something to load; its own unlock on opening
        // is cleared in the loop.
        Intent i = new Intent(context, QuizEndActivity_.class).putExtra("AppId", 2).putExtra("StatId", stat.LevelStatId);
        QuizEndActivity_ end = Robolectric.buildActivity(QuizEndActivity_.class, i).setup().get();
        idle(0);
        // A total of 1000 unlocks nothing; each value just above a band's floor unlocks exactly
        // that band's achievement.
        long[] totals = {1000, 1001, 2501, 4501, 6001, 8001};
        int[] unlocked = {0, R.string.SpeedDemonAchievement, R.string.HeroAchievement, R.string.NinjaAchievement,
                R.string.PerfectionistAchievement, R.string.HighFlyerAchievement};
        for (int k = 0; k < totals.length; k++) {
            Games.Achievements.unlocked.clear();
            end.UnLockAchievement(totals[k]);
            assertEquals(k == 0 ? "[]" : "[" + context.getString(unlocked[k]) + "]", Games.Achievements.unlocked.toString());
        }
    }
}
