/*
 * Shows the end-of-quiz screen. Once the views are bound, Initialize loads the finished level's
 * stat by StatId, raises its TopScore when needed, marks it complete, resets its run counters and
 * saves it. It then builds a per-level score table in lvLevels, has SetData compute total points
 * and rank, and may unlock one achievement when the game client is connected. onCreate prepares a
 * static ad dialog that a handler shows 2500 ms after Initialize, and onStop dismisses and clears
 * it. The buttons leave for the levels or categories screens or open a score post, and a
 * successful sign-in submits totalPoints to the leaderboard.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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

import java.util.List;

import nextpage.core.Advertisement;

@EActivity(R.layout.quizend)
public class QuizEndActivity extends ParentGameActivity {
    private static String TAG = "KeyboardShortcuts.QuizEndActivity";

    /**
     * Filled from the string resource of the same name, this is the leaderboard that
     * onSignInSucceeded submits totalPoints to.
     */
    @StringRes
    String LeaderBoardId;

    @ViewById
    LinearLayout lvLevels;

    /**
     * Intent extra that selects the quiz for the per-app total, the level table and the last
     * shortcut lookup.
     */
    @Extra
    int AppId;

    @Extra
    int LevelId;

    /**
     * Key of the level stat row that Initialize loads and then saves back.
     */
    @Extra
    int StatId;

    @ViewById
    Button btnReplayQuiz;

    @ViewById
    Button btnBackToCategories;

    @ViewById
    TextView txtPoints;

    @ViewById
    TextView txtRank;

    @ViewById
    LinearLayout quizEndAdLayout;

    /**
     * These are static, so every instance of this activity shares them and they stay set after it
     * finishes; Initialize reassigns all four each time it runs.
     */
    private static LevelStats.LevelStat levelStat = null;
    private static UserStats userStats = null;
    private static LevelStats levelStats = null;
    private static Shortcuts shortcuts = null;
    /**
     * Scratch references reused for each row inflated in Initialize; after the table is built they
     * point only at the last row.
     */
    private TextView head, name, levelScore, tScore;
    private LinearLayout lblLayout;

    private int rank;
    private long score;
    /**
     * Score of the finished level, later sent as the post text; it stays 0 when no stat is found
     * for StatId.
     */
    private int currentScore;
    /**
     * Per-app total read before the stat is saved; it decides which achievement to unlock.
     */
    private long topScore;
    private static View view;
    private List<LevelStats.LevelStat> levelStatList;
    /**
     * Static ad dialog. AddAlert creates it, the delayed handler shows it, and onStop sets it back
     * to null, so a late show finds nothing once the screen has stopped.
     */
    private static Dialog dialog;
    /**
     * highlightA, highlightB and highlightC start at 0, 1 and 2, and each steps forward by three
     * as rows are added, following three interleaved chains of row indexes.
     */
    private int points, totalPoints, highlightA = 0, highlightB = 1, highlightC = 2;
    private static Handler handler;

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

            // Clearing the shared dialog here keeps the 2500 ms callback from showing it on a
            // stopped screen, because that callback checks for null.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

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

            // The ad dialog is built only when a connection exists; otherwise dialog stays null
            // and nothing is shown later.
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
            advertisement.LoadBannerAd(this, quizEndAdLayout, Constants.AdSlotEnd);
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            userStats = UserStats.getUserStatsInstance(getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());

            levelStat = levelStats.Get(StatId);

            if (levelStat != null) {
                // Keeps the best level score. A TopScore of 0 or less is replaced outright;
                // otherwise only a higher Score replaces it. For example, TopScore 120 with Score
                // 90 keeps 120, and Score 150 sets 150.
                if (levelStat.TopScore <= 0) {
                    levelStat.TopScore = levelStat.Score;
                } else if (levelStat.Score > levelStat.TopScore) {
                    levelStat.TopScore = levelStat.Score;
                }

                currentScore = levelStat.Score;
            }

            // Read before the Save below, so it reflects the stored state as it was when this
            // screen opened.
            topScore = levelStats.GetTotalScore(AppId);

            // The achievement calls need a connected game client, so they are attempted only in
            // that case.
            if (gameHelper.getApiClient().isConnected()) UnLockAchievement(topScore);

            // Resets the run counters so a replay starts this level from its first question, while
            // IsComplete records that the level was finished.
            levelStat.IsComplete = true;
            levelStat.RightAnsCount = 0;
            levelStat.WrongAnsCount = 0;
            levelStat.CurrentQuestion = 0;
            levelStat.LastQuesId = 0;
            // Level 1 resumes from id 0. Later levels resume from the last shortcut id that
            // FetchLastShortcutId returns for this app and level.
            if (LevelId == 1) {
                levelStat.LastQuesId = 0;
            } else {
                levelStat.LastQuesId = shortcuts.FetchLastShortcutId(AppId, LevelId);
            }

            // Save comes after every field change, so the stored stat already holds them when the
            // table and the total are read next.
            levelStats.Save(levelStat);

            levelStatList = levelStats.GetStatsForQuizWithLevelInfo(AppId);
            score = levelStats.GetTotalScore();

            // The table is a header row, then one row per level, then a footer row; a null or
            // empty list adds none of them.
            if (levelStatList != null && levelStatList.size() > 0) {
                // In the header row only the head text stays visible, set to Score.
                view = LayoutInflater.from(this).inflate(R.layout.row_inflate, null);
                head = (TextView) view.findViewById(R.id.txtHead);
                name = (TextView) view.findViewById(R.id.txtLevelName);
                levelScore = (TextView) view.findViewById(R.id.txtTopScore);
                tScore = (TextView) view.findViewById(R.id.txtTotalScore);
                tScore.setVisibility(View.GONE);
                name.setVisibility(View.GONE);
                levelScore.setVisibility(View.GONE);
                head.setText("Score");
                lvLevels.addView(view);

                // Each level row hides the head and total fields and shows the level number with
                // its score.
                for (int i = 0; i < levelStatList.size(); i++) {
                    view = LayoutInflater.from(this).inflate(R.layout.row_inflate, null);
                    head = (TextView) view.findViewById(R.id.txtHead);
                    name = (TextView) view.findViewById(R.id.txtLevelName);
                    levelScore = (TextView) view.findViewById(R.id.txtTopScore);
                    tScore = (TextView) view.findViewById(R.id.txtTotalScore);
                    tScore.setVisibility(View.GONE);
                    head.setVisibility(View.GONE);

                    name.setTextColor(getResources().getColor(R.color.slidebg));
                    name.setText("Level " + levelStatList.get(i).LevelId);
                    levelScore.setText(String.valueOf(levelStatList.get(i).Score));

                    // The three checks cover indexes 0,3,6…, 1,4,7… and 2,5,8…, and each counter
                    // moves to the index it matched. Every row index therefore falls in exactly
                    // one chain, and its score gets the c_blue colour.
                    if (i == 0 || i == highlightA + 3) {
                        levelScore.setTextColor(getResources().getColor(R.color.c_blue));
                        highlightA = i;
                    }

                    if (i == 1 || i == highlightB + 3) {
                        levelScore.setTextColor(getResources().getColor(R.color.c_blue));
                        highlightB = i;
                    }

                    if (i == 2 || i == highlightC + 3) {
                        levelScore.setTextColor(getResources().getColor(R.color.c_blue));
                        highlightC = i;
                    }


                    lvLevels.addView(view);
                }


                // The footer row hides the head and the label block and shows only the per-app
                // total.
                view = LayoutInflater.from(this).inflate(R.layout.row_inflate, null);
                head = (TextView) view.findViewById(R.id.txtHead);
                lblLayout = (LinearLayout) view.findViewById(R.id.lblScore);
                name = (TextView) view.findViewById(R.id.txtLevelName);
                levelScore = (TextView) view.findViewById(R.id.txtTopScore);
                tScore = (TextView) view.findViewById(R.id.txtTotalScore);
                head.setVisibility(View.GONE);
                lblLayout.setVisibility(View.GONE);

                tScore.setText("Your Score  -  " + String.valueOf(levelStats.GetTotalScore(AppId)));
                lvLevels.addView(view);
            }

            // SetData reads the score field that was set just above.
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

            // Pairs each button with its pressed and normal drawables.
            shortcuts.ChangeState(btnReplayQuiz, R.drawable.replay_pressed, R.drawable.replay);
            shortcuts.ChangeState(btnBackToCategories, R.drawable.back_pressed, R.drawable.back);

            // Reports quiz completion, tagged with the stat's quiz id.
            analytics.LogEvent(Constants.EventCats.QUIZ_END, Constants.EventActions.QUIZ_COMPLETED, String.valueOf(levelStat.QuizId), null);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    public void SetData() {
        try {
            // Adds the stored user points to score. The int cast keeps only the low 32 bits of the
            // long sum.
            totalPoints = (int) (userStats.TotalPoints() + score);
            rank = 1;

            // One rank above 50 points, then one more per further 100 points
            if (totalPoints > Constants.Rank1Points) {
                points = totalPoints - Constants.Rank1Points;
                rank += 1;
                rank += (points / 100);
            } else
                rank = 1;


            // Single-digit ranks get a leading zero, so 4 shows as 04 and 12 shows as 12.
            if (rank < 10)
                txtRank.setText("0" + String.valueOf(rank));
            else
                txtRank.setText(String.valueOf(rank));

            txtPoints.setText(String.valueOf(totalPoints));
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Returns to the levels screen for the stat's quiz, clears the activities above it and closes
     * this one.
     */
    @Click(R.id.btnReplayQuiz)
    void btnReplayQuiz_Click() {
        try {
            Intent i = new Intent(this, LevelsActivity_.class);
            i.putExtra("AppId", levelStat.QuizId);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            EasyTracker.getInstance(this).set("&ea", "Replay Quiz Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }


    /**
     * Opens the categories screen with Quiz set to true, clears the activities above it and closes
     * this one.
     */
    @Click(R.id.btnBackToCategories)
    void btnCategories_Click() {
        try {
            Intent i = new Intent(this, CatsActivity_.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Quiz", true);
            startActivity(i);
            finish();

            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            EasyTracker.getInstance(this).set("&ea", "Back to Categories Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Opens the post screen with the finished level's score as status text and PostScores set;
     * this screen stays open underneath.
     */
    @Click(R.id.btnFacebookPost)
    void btnFacebookPost_Click() {
        try {
            Intent intent = new Intent(this, FacebookActivity_.class);
            Bundle bundle = new Bundle();
            bundle.putString("StatusText", String.valueOf(currentScore));
            bundle.putBoolean("PostScores", true);
            intent.putExtras(bundle);
            startActivity(intent);

            EasyTracker.getInstance(QuizEndActivity.this).set("&ea", "Post on facebook Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * When online, the toast asks the user to sign in; when offline, it asks them to connect.
     */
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
     * Submits the totalPoints computed by SetData. If sign-in completes before SetData has run,
     * the field still holds its default of 0.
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
     * Unlocks at most one achievement, the highest whose threshold the score strictly exceeds. A
     * score of 5000 unlocks only the one above 4500, and exactly 1000 unlocks none.
     */
    void UnLockAchievement(Long score) {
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
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex);
        }
    }

    /**
     * Creates the dialog only when none exists, but resets its content on every call. Tapping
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
            // The dialog's ad slot is filled with a 300x250 banner.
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
