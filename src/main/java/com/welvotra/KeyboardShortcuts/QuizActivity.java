/*
 * Start screen for the quiz. Its buttons open the category list in quiz mode, the games
 * leaderboard and achievements, and a store listing of similar apps, and the back button returns
 * with a reverse slide. Initialize must run before any click, because it creates the Shortcuts and
 * Utility instances the handlers use. The leaderboard and achievements buttons need a network
 * connection first and then a connected games client, and show an alert for whichever is missing.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Shortcuts;

import android.content.Intent;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;

import nextpage.core.Utility;

@EActivity(R.layout.quiz_start)
public class QuizActivity extends ParentGameActivity {


    private static String TAG = "KeyboardShortcuts.QuizActivity";
    /**
     * Static, so it is shared across instances, and it stays null until Initialize runs.
     */
    private static Shortcuts shortcuts;
    private Utility utilityActivity;

    @ViewById
    Button btnStartQuiz, btnLeaderboard, btnAchievements, btnSimilarApps;
    @StringRes
    String LeaderBoardId;

    @Override
    protected void onStart() {
        try {
            super.onStart();
            EasyTracker.getInstance(this).activityStart(this);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @AfterViews
    void Initialize() {
        try {
            // Zero automatic sign-in attempts, so the leaderboard and achievements buttons may
            // find the games client disconnected.
            this.gameHelper.setMaxAutoSignInAttempts(0);
            // Sets the instances used by the click handlers. Those handlers rely on this having
            // run first.
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            utilityActivity = new Utility(this);
            // Gives each button its pressed and normal drawables.
            shortcuts.ChangeState(btnStartQuiz, R.drawable.play_pressed, R.drawable.play);
            shortcuts.ChangeState(btnLeaderboard, R.drawable.leaderboard_pressed, R.drawable.leaderboard);
            shortcuts.ChangeState(btnAchievements, R.drawable.achievements_pressed, R.drawable.achievements);
            shortcuts.ChangeState(btnSimilarApps, R.drawable.similar_apps_pressed, R.drawable.similar_apps);

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnStartQuiz)
    void btnStartQuiz() {
        try {
            Intent i = new Intent(this, CatsActivity_.class);
            // True puts the categories screen into quiz mode; ProfileActivity sends false under
            // the same key.
            i.putExtra("Quiz", true);
            startActivity(i);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);

            /***** GOOGLE ANALYTICS *******/

            EasyTracker.getInstance(this).set("&ea", "Start Quiz Clicked.");

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnAchievements)
    void btnAchievementsClick() {
        try {

            // The network is checked before the client connection, so an offline user gets the
            // connection alert even if the client reports connected.
            if (utility.IsNetConnectionAvailable()) {
                if (gameHelper.getApiClient().isConnected())
                    startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()), 1);
                else
                    utilityActivity.ShowAlert("Oops!", "Please Sign In to check Achievements.");
            } else
                utilityActivity.ShowAlert("Connection Failed!", "Must be connected to internet to use this option.");

            // Runs even when only an alert was shown, so the slide is applied whether or not an
            // activity was started.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);

            /***** GOOGLE ANALYTICS *******/
            EasyTracker.getInstance(this).set("&ea", "Achievements Clicked.");

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnLeaderboard)
    void btnLeaderboardClick() {
        try {
            // Same two-step check as achievements: first the network, then the games client.
            if (utility.IsNetConnectionAvailable()) {
                if (gameHelper.getApiClient().isConnected())
                    startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gameHelper.getApiClient(), LeaderBoardId), 1);
                else
                    utilityActivity.ShowAlert("Oops!", "Please Sign In to check LeaderBoard.");
            } else
                utilityActivity.ShowAlert("Connection Failed!", "Must be connected to internet to use this option.");

            overridePendingTransition(R.anim.right_in, R.anim.left_out);

            /***** GOOGLE ANALYTICS *******/

            EasyTracker.getInstance(this).set("&ea", "Leader Board Clicked.");

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnSimilarApps)
    void btnSimilarApp_Click() {
        try {

            // Opens the store listing through the Utility helper, then applies the forward slide.
            utilityActivity.ShowTacAppsInPlayStore();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);

            /***** GOOGLE ANALYTICS *******/
            EasyTracker.getInstance(this).set("&ea", "Similar Apps Clicked.");

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Plays the reverse slide after leaving, the opposite of the forward slide the buttons
            // use.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
}
