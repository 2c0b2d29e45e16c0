/*
 * Drives the app from the splash screen into the start screen and checks what the first and later
 * launches leave behind. AppRun.splash returns the intent for the next screen, and the tests build
 * StartActivity_ from that intent so it starts as a real launch would. Statistics saved through
 * UserStats and LevelStats before the activity is built are what the start screen turns into its
 * rank, its points toward the next rank and its per-source counters.
 */
package com.welvotra.KeyboardShortcuts;

import static com.welvotra.KeyboardShortcuts.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.UserStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Cleared before every test so that one test's launches do not leak into the next.
        AppRun.resetStatics();
    }

    @Test
    public void firstLaunchCopiesTheDatabaseAndOpensTheStartScreen() throws Exception {
        // On a first launch no database file exists yet, so the checks below show that the splash
        // copied it and that app 1 can be read from it.
        Intent next = AppRun.splash();
        assertEquals(StartActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(context.getDatabasePath("KeyboardShortcuts.db").exists());
        assertEquals("Windows", Apps.getAppsInstance(context).GetApp(1).Name);

        // setup() takes the activity through create, start and resume, so its labels are filled by
        // the time they are read.
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class, next).setup().get();
        // With no stats, the rank is 1, padded to two digits, and there are 0 points toward the
        // next rank.
        assertEquals("Knowledge Rank: 01", text(start, R.id.txtRank));
        assertEquals("Points: 0", text(start, R.id.txtPoints));
        assertEquals("10x0", text(start, R.id.txtFbCount));   // a share is worth 10 points
    }

    @Test
    public void secondLaunchKeepsWhatChangedAfterTheFirst() throws Exception {
        AppRun.splash();
        Apps.getAppsInstance(context).SetFav(2, 1);

        // The second splash finds the file already there, so the star on app 2 must survive
        // instead of being overwritten by a fresh copy.
        AppRun.resetStatics();
        AppRun.splash();
        assertEquals(1, Apps.getAppsInstance(context).GetApp(2).IsFav);
    }

    @Test
    public void startScreenShowsRankPointsAndCountsFromTheStats() throws Exception {
        Intent next = AppRun.splash();
        UserStats.UserStat stat = new UserStats.UserStat();
        stat.CatReadPoints = 2;   // 5 each
        stat.FavPoints = 3;       // 1 each
        stat.FbSharePoints = 1;   // 10 each
        stat.IsShared = 1;        // 5 each
        stat.IsRead = 4;          // 1 each
        UserStats.getUserStatsInstance(context).SaveStats(stat);
        LevelStats.LevelStat level = new LevelStats.LevelStat();
        level.QuizId = 1;
        level.LevelId = 1;
        // The quiz top score adds to the 32 stat points to give the 152 total.
        level.TopScore = 120;
        LevelStats.getLevelStatsInstance(context).Save(level);

        // 32 + 120 = 152 points: rank 1 takes 50, then one rank per 100, so rank 3 with 2 points
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class, next).setup().get();
        assertEquals("Knowledge Rank: 03", text(start, R.id.txtRank));
        assertEquals("Points: 2", text(start, R.id.txtPoints));
        assertEquals("152", text(start, R.id.txtEarndPoints));
        // Each counter shows the weight of one item, then "x", then the stored count, for example
        // 2 category reads at 5 points each read "5x2".
        assertEquals("5x2", text(start, R.id.txtReadCount));
        assertEquals("1x3", text(start, R.id.txtFavCount));
        assertEquals("10x1", text(start, R.id.txtFbCount));
        assertEquals("120", text(start, R.id.txtQuizScore));
        assertEquals("1x4", text(start, R.id.txtShortReadCount));
        assertEquals("5x1", text(start, R.id.txtShared));
        // The bar's value matches the 2 points left over inside rank 3.
        assertEquals(2, AppRun.rankBar(start));
        // Tapping the rank bar opens the profile; getNextStartedActivity reports that intent
        // without starting it.
        start.findViewById(R.id.linearProgressBar).performClick();
        assertEquals(ProfileActivity_.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
