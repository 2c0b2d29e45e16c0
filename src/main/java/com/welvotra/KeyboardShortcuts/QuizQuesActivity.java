/*
 * Runs one quiz level for an app as a series of four-choice questions, each with a countdown.
 * Initialize loads or creates the level's LevelStat from the extras and then calls LoadInfo.
 * LoadInfo fetches the question after LastQuesId, fills the four option views and starts the
 * timer, or it moves to an end screen once CurrentQuestion reaches QuestionCount. An option click
 * or Skip shows a shared dialog, and that dialog's OK button records the outcome in the LevelStat,
 * saves it and calls LoadInfo again. The seconds left on the timer, kept in timeVal, add to the
 * score of a right answer.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;
import java.util.Random;

@EActivity(R.layout.quizques)
public class QuizQuesActivity extends ParentActivity {
    /**
     * These static fields are shared by every instance of the activity class; Initialize reassigns
     * them each time the screen is built, and the dialog handlers and LoadInfo read them later.
     */
    private static Shortcuts shortcuts;
    private static LevelStats.LevelStat levelStat;
    private static LevelStats levelStats;
    private static Shortcuts.Shortcut shortcut;
    private static String TAG = "KeyboardShortcuts.QuizQuesActivity";
    private static Animation slide_in;
    private static Animation slide_out;
    private static Animation blink;
    private static Animation fade_in;
    /**
     * One dialog serves every answer and skip; each use replaces its title, message and OK
     * handler.
     */
    private static AlertDialog alertDialog;
    /**
     * Created in Initialize before the first LoadInfo, which cancels and restarts it for each
     * question.
     */
    private static TimerCount timerCount;
    private static Apps apps;
    @ViewById
    TextView txtTimer;
    @ViewById
    TextView optionFirst;
    @ViewById
    TextView optionSecond;
    @ViewById
    TextView optionThird;
    @ViewById
    TextView optionFourth;
    @ViewById
    TextView txtQuesCat;
    @ViewById
    TextView txtRightAns;
    @ViewById
    TextView txtLevel;
    @ViewById
    TextView txtCoins;
    @ViewById
    LinearLayout quesAdLayout;
    @ViewById
    TextView txtQues;
    @ViewById
    RelativeLayout qnsLayout;
    /**
     * Filled from the launching intent's extras; LevelId also sets the base points of each right
     * answer.
     */
    @Extra
    int LevelId;
    @Extra
    int AppId;
    /**
     * Shortcut id of the last clicked option, compared with the current question's ShortcutId.
     */
    private int selectedAnsId;
    /**
     * Whole seconds left on the countdown; each tick sets it, it becomes 0 when time runs out, and
     * it stays fixed once an option click cancels the timer.
     */
    private int timeVal;
    /**
     * Countdown length per question in milliseconds, with one tick per second.
     */
    private int millis = 15000;

    @Override
    protected void onStart() {
        try {
            super.onStart();

            // Paired with activityStop in onStop so analytics records the span when the screen is
            // visible.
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

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // The answer's dialog stays over a stopped screen, so its OK still saves the answer and
            // loads the next question on return; it is thrown away with the screen. CheckSelectedAns
            // and btnSkip build a new one when the field is null.
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @AfterViews
    void Initialize() {
        try {
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            apps = Apps.getAppsInstance(getApplicationContext());
            // The timer must exist before LoadInfo runs, since LoadInfo cancels and starts it.
            timerCount = new TimerCount(millis, 1000);

            // An unknown level gets a fresh LevelStat, and a stat without a quiz id takes AppId,
            // so LoadInfo always has a stat to read.
            levelStat = levelStats.GetStatsForLevel(AppId, LevelId);
            if (levelStat == null)
                levelStat = new LevelStats.LevelStat();

            if (levelStat.QuizId <= 0)
                levelStat.QuizId = AppId;

            // A level not yet begun (CurrentQuestion 0) starts from a zero score; a level in
            // progress keeps its score and resumes after LastQuesId.
            if (levelStat.CurrentQuestion == 0)
                levelStat.Score = 0;

            levelStat.LevelId = LevelId;
            // Saved before any answer so the stored stat carries its LevelId and QuizId from the
            // start.
            levelStats.Save(levelStat);

            txtRightAns.setText(String.valueOf(levelStat.RightAnsCount));
            txtCoins.setText(String.valueOf(levelStat.Score));

            slide_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in);
            slide_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out);
            blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

            txtLevel.setText("Level " + LevelId);
            txtQuesCat.setText(Html.fromHtml(apps.GetApp(AppId).Name));
            // Needs levelStat, timerCount and the animations set above.
            LoadInfo();

            advertisement.LoadBannerAd(this, quesAdLayout, Constants.AdSlotTop);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    /**
     * Counts the current question as asked, then shows the shared dialog with the verdict. The
     * counts and score change, and the stat is saved, only when OK is pressed, and OK then loads
     * the next question. A zero id leaves the earlier selection in selectedAnsId.
     */
    private void CheckSelectedAns(int shortcutId) {
        try {
            if (shortcutId != 0)
                selectedAnsId = shortcutId;

            if (alertDialog == null)
                alertDialog = new AlertDialog.Builder(this).create();

            // Advanced in memory here; it reaches storage through the save in either OK handler.
            levelStat.LastQuesId = shortcut.ShortcutId;
            levelStat.CurrentQuestion = levelStat.CurrentQuestion + 1;

            if (selectedAnsId == shortcut.ShortcutId) {
                alertDialog.setTitle("Good!");
                alertDialog.setMessage("Right Answer");
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        levelStat.RightAnsCount++;
                        // Points are LevelId*10 plus 5 per second left: on level 2 with timeVal 9,
                        // that is 20 + 45 = 65.
                        levelStat.Score = levelStat.Score + (LevelId * 10 + timeVal * 5);

                        levelStats.Save(levelStat);
                        txtRightAns.setText(String.valueOf(levelStat.RightAnsCount));
                        txtCoins.setText(String.valueOf(levelStat.Score));
                        LoadInfo();
                    }
                });
                // Not cancelable, so the dialog closes only through OK or when the screen is
                // destroyed.
                alertDialog.setCancelable(false);
                alertDialog.show();
            } else {
                alertDialog.setTitle("Oops!");
                alertDialog.setMessage("Wrong Answer!" + "\n" + "Right answer is: " + shortcut.Shortcut);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        levelStat.WrongAnsCount++;
                        levelStat.AllRightAns = false;
                        levelStats.Save(levelStat);
                        LoadInfo();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }


    @Click
    void btnSkip() {
        try {
            if (alertDialog == null)
                alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle("Right Answer is!");
            alertDialog.setMessage(shortcut.Shortcut);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    levelStat.LastQuesId = shortcut.ShortcutId;
                    levelStat.CurrentQuestion = levelStat.CurrentQuestion + 1;
                    levelStat.AllRightAns = false;
                    levelStats.Save(levelStat);
                    LoadInfo();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @Click
    void optionFirst() {
        try {
            timerCount.cancel();
            CheckSelectedAns(optionFirst.getId());
            optionFirst.setClickable(false);
            optionSecond.setClickable(false);
            optionThird.setClickable(false);
            optionFourth.setClickable(false);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @Click
    void optionSecond() {
        try {
            timerCount.cancel();
            CheckSelectedAns(optionSecond.getId());
            optionFirst.setClickable(false);
            optionSecond.setClickable(false);
            optionThird.setClickable(false);
            optionFourth.setClickable(false);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @Click
    void optionThird() {
        try {
            timerCount.cancel();
            CheckSelectedAns(optionThird.getId());
            optionFirst.setClickable(false);
            optionSecond.setClickable(false);
            optionThird.setClickable(false);
            optionFourth.setClickable(false);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    @Click
    void optionFourth() {
        try {
            timerCount.cancel();
            CheckSelectedAns(optionFourth.getId());
            optionFirst.setClickable(false);
            optionSecond.setClickable(false);
            optionThird.setClickable(false);
            optionFourth.setClickable(false);
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    /**
     * Picks the question after LastQuesId and either ends the level or shows that question. When
     * CurrentQuestion equals QuestionCount and there is no next question (null), it opens
     * QuizEndActivity_. Otherwise it opens QuizLevelEndActivity_ with the next level's id. Both
     * paths close this screen.
     */
    void LoadInfo() {
        try {
            shortcut = shortcuts.GetQuizShortcut(AppId, levelStat.LastQuesId);
            if (levelStat.CurrentQuestion == levelStat.QuestionCount) {
                if (shortcut == null) {
                    Intent i = new Intent(this, QuizEndActivity_.class);
                    i.putExtra("StatId", levelStat.LevelStatId);
                    i.putExtra("AppId", AppId);
                    i.putExtra("LevelId", LevelId);
                    startActivity(i);
                    finish();
                } else {
                    int NextLevelId = levelStats.GetNextLevelId(AppId, LevelId);
                    Intent i = new Intent(this, QuizLevelEndActivity_.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("StatId", levelStat.LevelStatId);
                    bundle.putInt("NextLevelId", NextLevelId);
                    bundle.putInt("LevelId", LevelId);
                    bundle.putInt("QuizId", AppId);
                    i.putExtras(bundle);
                    startActivity(i);
                    finish();
                }
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                // timeVal adds to the score, so it is kept at zero or above.
                if (timeVal < 0)
                    timeVal = 0;

                // Cancelled before the restart below so only one countdown runs per question.
                timerCount.cancel();
                optionFirst.setClickable(true);
                optionSecond.setClickable(true);
                optionThird.setClickable(true);
                optionFourth.setClickable(true);

                optionFirst.startAnimation(slide_in);
                optionSecond.startAnimation(slide_out);
                optionThird.startAnimation(slide_in);
                optionFourth.startAnimation(slide_out);
                txtQues.startAnimation(fade_in);
                txtQues.setText("Q.  " + shortcut.Use);

                // GetRandom supplies the wrong options shown beside the right one.
                List<Shortcuts.Shortcut> options = shortcuts.GetRandom(AppId, shortcut.ShortcutId);
                options.add(shortcut);

                // put the right answer at a random position among the four shown options
                Random rand = new Random();
                int idx = rand.nextInt(4);
                // The right answer is both appended and inserted at idx, and only entries 0 to 3
                // are shown: with wrong options [a, b, c] and idx 1 the list is [a, s, b, c, s],
                // and the buttons show a, s, b, c.
                options.add(idx, shortcut);

                // Each view's id becomes its option's ShortcutId, which the click handlers pass to
                // CheckSelectedAns for the comparison.
                optionFirst.setId(options.get(0).ShortcutId);
                optionFirst.setText(Html.fromHtml(options.get(0).Shortcut));
                optionFirst.setTag(options.get(0).ShortcutId);

                optionSecond.setId(options.get(1).ShortcutId);
                optionSecond.setText(Html.fromHtml(options.get(1).Shortcut));
                optionSecond.setTag(options.get(1).ShortcutId);

                optionThird.setId(options.get(2).ShortcutId);
                optionThird.setText(Html.fromHtml(options.get(2).Shortcut));
                optionThird.setTag(options.get(2).ShortcutId);

                optionFourth.setId(options.get(3).ShortcutId);
                optionFourth.setText(Html.fromHtml(options.get(3).Shortcut));
                optionFourth.setTag(options.get(3).ShortcutId);

                // Started only after the options are filled, so the countdown for this question
                // begins once it is on screen.
                timerCount.start();
                analytics.LogEvent(Constants.EventCats.PLAY_QUESTION, Constants.EventActions.PLAYING_QUESTION, String.valueOf(shortcut.Use), null);
            }
        } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
    }

    /**
     * Updates timeVal and the on-screen seconds once a second. Running out does not end the
     * question; it only leaves timeVal at 0, so a later right answer earns LevelId*10 alone.
     */
    public class TimerCount extends CountDownTimer {
        public TimerCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Integer division drops the partial second: 9400 ms left gives 9.
                timeVal = (int) (millisUntilFinished / 1000);
                txtTimer.setText(String.format("%d", millisUntilFinished / 1000));
            } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
        }

        @Override
        public void onFinish() {
            try {
                cancel();
                txtTimer.setText(String.format("%d", 0));
                timeVal = 0;
            } catch (Exception ex) {
        analytics.LogError(TAG, ex.toString(), ex);
    }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Set after super.onBackPressed so this slide replaces the default back animation.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
}
