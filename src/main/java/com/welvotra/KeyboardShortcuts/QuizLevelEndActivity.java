/*
 * Shows the end-of-level screen for one quiz level. Initialize loads the stat by StatId and the
 * app by QuizId, displays the right, wrong and score counts, then updates TopScore, resets the run
 * state and saves the stat. SetData derives total points and rank from the user's points plus a
 * total score re-read after saving. onCreate prepares a static ad dialog that Initialize shows
 * 2500 ms later and onStop dismisses; onStart and onStop also open and close an analytics session.
 * The buttons start the next level, replay this level or return to categories, and a successful
 * sign-in submits totalPoints to the leaderboard.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;

import nextpage.core.Advertisement;

@EActivity(R.layout.levelend)
public class QuizLevelEndActivity extends ParentGameActivity {
    private static String TAG = "KeyboardShortcuts.QuizLevelEndActivity";

    @StringRes
    String LeaderBoardId;

    @Extra
    int LevelId;

    /**
     * Level id that btnNextLevel passes to the questions screen.
     */
    @Extra
    int NextLevelId;

    /**
     * Selects the app record and the last-shortcut lookup for this quiz.
     */
    @Extra
    int QuizId;

    @Extra
    int StatId;

    @ViewById
    TextView txtRightAns;

    @ViewById
    TextView txtWrongAns;

    @ViewById
    TextView txtTotalPoints;

    @ViewById
    Button btnNextLevel;

    @ViewById
    Button btnReplayQuiz;

    @ViewById
    Button btnBackToCategories;

    @ViewById
    TextView txtPoints;

    @ViewById
    TextView txtRank;

    @ViewById
    LinearLayout levelEndAdLayout;

    @ViewById
    View ShadowView;

    /**
     * These are static, so every instance shares them; Initialize reassigns them on each run and
     * btnReplayQuiz reloads levelStat.
     */
    private static LevelStats.LevelStat levelStat = null;
    private static UserStats userStats = null;
    private static LevelStats levelStats = null;
    private static Shortcuts shortcuts = null;
    private static Apps.App app = null;
    private static Apps apps = null;

    /**
     * SetData sets totalPoints and rank, and totalPoints is also the value submitted to the
     * leaderboard.
     */
    private int totalPoints, rank, points;
    /**
     * Read twice in Initialize: before Save for the achievement check, and after Save for SetData.
     */
    private long score;
    private static Dialog dialog;
    private static Handler handler;

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // StartSession here pairs with EndSession in onStop.
            analytics.StartSession();
            EasyTracker.getInstance(this).activityStart(this);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

            // Clearing the shared dialog keeps the delayed callback from showing it after the
            // screen stops.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            analytics.EndSession();
            EasyTracker.getInstance(this).activityStop(this);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // No automatic sign-in attempts are made for this screen.
            gameHelper.setMaxAutoSignInAttempts(0);

            if (utility.IsNetConnectionAvailable()) {
                AddAlert();
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }


    @AfterViews
    void Initialize() {
        try {
            advertisement.LoadBannerAd(this, levelEndAdLayout, Constants.AdSlotEnd);

            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            userStats = UserStats.getUserStatsInstance(getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            apps = Apps.getAppsInstance(getApplicationContext());
            levelStat = levelStats.Get(StatId);
            app = apps.GetApp(QuizId);

            score = levelStats.GetTotalScore();

            // Achievements are checked only when every answer in this run was right and the game
            // client is connected. At this point score is still the total read before this level
            // is saved.
            if (levelStat.AllRightAns && gameHelper.getApiClient().isConnected())
                UnLockAchievement(true);

            // The counts are displayed before they are reset below, so this order must stay.
            txtRightAns.setText(String.valueOf(levelStat.RightAnsCount));
            txtWrongAns.setText(String.valueOf(levelStat.WrongAnsCount));
            txtTotalPoints.setText(String.valueOf(levelStat.Score));

            // Keeps the best score. For example, TopScore 0 with Score 70 sets 70, and TopScore
            // 120 with Score 90 keeps 120.
            if (levelStat.TopScore <= 0)
                levelStat.TopScore = levelStat.Score;
            else if (levelStat.Score > levelStat.TopScore)
                levelStat.TopScore = levelStat.Score;

            levelStat.IsComplete = true;
            levelStat.RightAnsCount = 0;
            levelStat.WrongAnsCount = 0;

            // Level 1 resumes from id 0. Later levels resume from the last shortcut id returned
            // for this quiz and level.
            if (LevelId == 1) {
                levelStat.LastQuesId = 0;
            } else {
                levelStat.LastQuesId = shortcuts.FetchLastShortcutId(QuizId, LevelId);
            }

            // The next run starts with AllRightAns true and at the first question.
            levelStat.AllRightAns = true;
            levelStat.CurrentQuestion = 0;

            levelStats.Save(levelStat);

            // Read again after Save, so SetData works from the stored state as updated here.
            score = levelStats.GetTotalScore();

            SetData();

            // Shows the prepared ad dialog 2500 ms later, unless onStop has cleared it by then.
            if (utility.IsNetConnectionAvailable()) {
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null)
                            dialog.show();
                    }
                }, 2500);
            }

            shortcuts.ChangeState(btnNextLevel, R.drawable.next_level_pressed, R.drawable.next_level);
            shortcuts.ChangeState(btnReplayQuiz, R.drawable.replay_pressed, R.drawable.replay);
            shortcuts.ChangeState(btnBackToCategories, R.drawable.back_pressed, R.drawable.back);

            // Reports the level end, tagged with the app's name.
            analytics.LogEvent(Constants.EventCats.LEVEL_END, Constants.EventActions.LEVEL_END_OF_QUIZ, app.Name, null);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    public void SetData() {
        try {
            totalPoints = (int) (userStats.TotalPoints() + score);
            rank = 1;

            // One rank above 50 points, then one more per further 100 points
            if (totalPoints > Constants.Rank1Points) {
                points = totalPoints - Constants.Rank1Points;
                rank += 1;
                rank += (points / 100);
            } else
                rank = 1;


            if (rank < 10)
                txtRank.setText("0" + String.valueOf(rank));
            else
                txtRank.setText(String.valueOf(rank));

            txtPoints.setText(String.valueOf(totalPoints));
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click
    void btnNextLevel() {
        try {
            Intent i = new Intent(this, QuizQuesActivity_.class);
            // setFlags replaces any existing flags with CLEAR_TOP, and the next level id and the
            // stat's quiz id go to the questions screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("LevelId", NextLevelId);
            i.putExtra("AppId", levelStat.QuizId);

            startActivity(i);

            overridePendingTransition(R.anim.right_in, R.anim.left_out);

            finish();

            EasyTracker.getInstance(QuizLevelEndActivity.this).set("&ea", "Next Level Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click
    void btnReplayQuiz() {
        try {
            // Reloads the stat from the store so the quiz id comes from the saved row.
            levelStat = levelStats.Get(StatId);

            Intent i = new Intent(this, QuizQuesActivity_.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("LevelId", LevelId);
            i.putExtra("AppId", levelStat.QuizId);

            startActivity(i);

            overridePendingTransition(R.anim.left_in, R.anim.right_out);

            finish();

            EasyTracker.getInstance(QuizLevelEndActivity.this).set("&ea", "Replay Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click
    void btnBackToCategories() {
        try {
            // Opens the categories screen with Quiz set to true, then closes this one.
            Intent i = new Intent(this, CatsActivity_.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Quiz", true);

            startActivity(i);

            overridePendingTransition(R.anim.left_in, R.anim.right_out);

            finish();

            EasyTracker.getInstance(QuizLevelEndActivity.this).set("&ea", "Back to Categories Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public void onSignInFailed() {
        try {
            if (utility.IsNetConnectionAvailable())
                utility.ShowToast("Please Sign In to update Score on LeaderBoard.");
            else
                utility.ShowToast("Unable to update your score on Leaderboard. Please make sure you are connected to internet.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Submits the totalPoints from SetData; before SetData has run, the field still holds 0.
     */
    @Override
    public void onSignInSucceeded() {
        try {
            if (gameHelper.getApiClient().isConnected()) {
                Games.Leaderboards.submitScore(gameHelper.getApiClient(), LeaderBoardId, totalPoints);
                utility.ShowToast("Score updated on leaderboard!");
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex);
        }
    }

    /**
     * Chooses by the score field and unlocks only the highest threshold it strictly exceeds. For
     * example, 3000 unlocks only the one above 2500. At 1000 or less nothing is unlocked and an
     * error line is logged.
     */
    public void UnLockAchievement(boolean allRightAns) {
        try {
            if (score > 8000) {
                Games.Achievements.unlock(gameHelper.getApiClient(), getString(R.string.HighFlyerAchievement));
            } else if (score > 6000) {
                Games.Achievements.unlock(gameHelper.getApiClient(), getString(R.string.PerfectionistAchievement));
            } else if (score > 4500) {
                Games.Achievements.unlock(gameHelper.getApiClient(), getString(R.string.NinjaAchievement));
            } else if (score > 2500) {
                Games.Achievements.unlock(gameHelper.getApiClient(), getString(R.string.HeroAchievement));
            } else if (score > 1000) {
                Games.Achievements.unlock(gameHelper.getApiClient(), getString(R.string.SpeedDemonAchievement));
            } else
                Log.e(TAG, "Internet or Game Client Not Connected");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex);
        }
    }

    /**
     * Creates the dialog only when none exists and resets its content on each call; tapping
     * outside it, the cancel image or the message text dismisses it.
     */
    void AddAlert() {
        try {
            if (dialog == null)
                dialog = new Dialog(this, R.style.Dialog);

            dialog.setContentView(getLayoutInflater().inflate(R.layout.ad, null));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            LinearLayout layoutAd = (LinearLayout) dialog.findViewById(R.id.lblAd);
            advertisement.LoadBannerAd(this, layoutAd, Constants.AdSlotContent, Advertisement.AdSizes.s300x250);

            ImageView imageCancel = (ImageView) dialog.findViewById(R.id.btnCancel);
            imageCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            TextView textMsg = (TextView) dialog.findViewById(R.id.lblMsg);
            textMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Errors here go to the console logger instead of the analytics error log.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
}
