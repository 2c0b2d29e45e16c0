/*
 * Shows the quiz levels for one app, chosen by the AppId extra, with each level's lock state and
 * top score, and opens the quiz screen for a tapped level. Initialize shows a progress dialog and
 * loads the shared Apps and LevelStats instances and the app's item count. LoadLevels then turns
 * that count into a level list on a background thread, and DoneLoadingLevels binds it to the list
 * view on the UI thread. CustomAdapter reads the levelsList field, so each reload replaces the
 * data it draws. onResume repeats the load so locks and scores reflect any play done in the quiz
 * screen.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

@EActivity
public class LevelsActivity extends ParentActivity {

    //region DECLARAIONS

    private static String TAG = "KeyboardShortcuts.LevelsActivity";
    /**
     * Static, so these are shared by every instance of this activity; Initialize reassigns them
     * each time the views are ready.
     */
    private static Apps.App app;
    private static Apps apps;
    private static LevelStats levelStats;
    private static Animation slideIn;
    /**
     * The progress dialog is static; onStop dismisses it and sets it to null, so the next Progress
     * call builds a new dialog for the current activity instead of reusing one tied to a stopped
     * screen.
     */
    private static ProgressDialog progress;
    /**
     * Id of the app whose levels are shown, taken from the launching Intent; it is passed on to
     * LevelStats and to the quiz screen.
     */
    @Extra
    int AppId;
    @ViewById
    LinearLayout levelAdLayout;
    //endregion
    @ViewById
    ListView lvLevels;
    private List<LevelStats.LevelStat> levelsList;
    /**
     * Number of levels derived from Count in LoadLevels: ten items per level, plus one more level
     * for any remainder.
     */
    private int LevelCount;
    /**
     * Total item count of the selected app, copied from its ItemCount in Initialize.
     */
    private int Count;
    private CustomAdapter adapter;

    //region EVENTS

    @Override
    protected void onStart() {
        try {
            super.onStart();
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
            analytics.EndSession();
            EasyTracker.getInstance(this).activityStop(this);
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            // The annotation names no layout, so the content view is set here, and that is what
            // binds the @ViewById fields before the @AfterViews method runs.
            setContentView(R.layout.levels);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @AfterViews
    void Initialize() {
        try {
            // The dialog is shown first so the user sees it while the level list loads in the
            // background.
            Progress();
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            apps = Apps.getAppsInstance(getApplicationContext());
            app = apps.GetApp(AppId);
            Count = app.ItemCount;
            levelsList = new ArrayList<LevelStats.LevelStat>();
            slideIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_in);
            // The adapter is created once per instance and reused by every reload.
            if (adapter == null)
                adapter = new CustomAdapter();
            // Starts the background load; its results arrive through DoneLoadingLevels.
            LoadLevels();
            advertisement.LoadBannerAd(this, levelAdLayout, Constants.AdSlotLevels);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    protected void onResume() {
        try {
            // Reloads on every resume, which includes the first start after Initialize and each
            // return from a quiz, so lock states and top scores are current.
            lvLevels.setAnimation(slideIn);
            LoadLevels();
            super.onResume();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    void Progress() {
        try {
            if (progress == null) {
                progress = new ProgressDialog(LevelsActivity.this);
            }
            if (!progress.isShowing()) {
                progress.setMessage("Please wait while fetching information..");
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                // Cancelling the dialog, for example with the back key, dismisses it and also
                // closes this screen.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progress.dismiss();
                        finish();
                    }
                });
                progress.show();
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }

    }

    /**
     * Only DoneLoadingLevels calls this, and it does so on the UI thread; the check means a dialog
     * that was already cleared or hidden is left alone.
     */
    void DismissProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    //endregion

    //region BACKGROUNDTHREADS

    @Background
    void LoadLevels() {
        try {
            // Ten items make one level, and a partial block adds one more. A Count of 25 gives 2
            // full levels and a remainder of 5, so LevelCount is 3. A Count of 30 gives 3 with a
            // remainder of 0. The remainder is passed on as well.
            LevelCount = (Count / 10);
            int Remainder = Count % 10;
            if (Remainder > 0)
                LevelCount++;

            levelsList = levelStats.PrepareQuizStats(AppId, LevelCount, Remainder);
            // Hands off to the UI thread, because the list view may only be touched there.
            DoneLoadingLevels();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    void DoneLoadingLevels() {
        try {
            // The adapter is attached only when at least one level exists; in both branches the
            // progress dialog is dismissed.
            if (levelsList != null && levelsList.size() > 0) {
                lvLevels.setAdapter(adapter);
            } else {
                utility.ShowToast("No levels found for this category");
            }
            DismissProgress();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    //endregion

    //region LISTVIEW

    //region ADAPTERCLASS
    public class CustomAdapter extends BaseAdapter {
        /**
         * Reassigned for every row that is built, so it refers to the holder of the most recent
         * row.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            return levelsList.size();
        }

        @Override
        public Object getItem(int i) {
            return levelsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Level ids double as row ids.
            return levelsList.get(i).LevelId;
        }

        //region VIEW
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            View rowView = null;
            try {
                boolean viewCreated = false;
                if (!viewCreated) {
                    holder = new ViewHolder();
                    // A row view is inflated for each call, and its button and score label are
                    // cached in a holder stored as the view's tag.
                    rowView = LayoutInflater.from(LevelsActivity.this).inflate(R.layout.levels_row, null);
                    holder.img = (Button) rowView.findViewById(R.id.btnLevel);
                    holder.score = (TextView) rowView.findViewById(R.id.lblScore);
                    rowView.setTag(holder);

                } else {
                    holder = (ViewHolder) rowView.getTag();
                }
                // LevelStats decides whether the level is playable. Locked rows show the locked
                // image and hide the score. Playable rows show the level number on the button and
                // the top score below it, and a top score of 0 is shown as "Play Now!".
                if (!levelStats.CanPlayLevel(AppId, levelsList.get(i).LevelId)) {
                    holder.img.setBackgroundResource(R.drawable.locked);
                    holder.score.setVisibility(View.GONE);
                } else {
                    holder.img.setBackgroundResource(R.drawable.unlocked);
                    holder.img.setText(String.valueOf(levelsList.get(i).LevelId));
                    holder.score.setText(String.valueOf(levelsList.get(i).TopScore));
                    if (levelsList.get(i).TopScore == 0) {
                        holder.score.setText("Play Now!");
                    }
                }

                // The button and the score label both forward to OnClick with this row's position,
                // which is captured as final for the listeners.
                holder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            OnClick(i);
                        } catch (Exception ex) {
                            analytics.LogError(TAG, ex.toString(), ex);
                        }
                    }
                });

                holder.score.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            OnClick(i);
                        } catch (Exception ex) {
                            analytics.LogError(TAG, ex.toString(), ex);
                        }
                    }
                });

            } catch (Exception e) {
                analytics.LogError(TAG, e.toString(), e);
            }
            return rowView;
        }
        //endregion
    }
    //endregion

    private class ViewHolder {
        Button img;
        TextView score;
    }

    /**
     * Checks the lock again before opening, so a locked row shows an alert instead of starting the
     * quiz. Otherwise QuizQuesActivity_ starts with AppId and LevelId in its extras, and the level
     * id is logged as an analytics event.
     */
    public void OnClick(int k) {
        try {
            if (!levelStats.CanPlayLevel(AppId, levelsList.get(k).LevelId)) {
                utility.ShowAlert("Locked!", "Please complete previous level to unlock this");
            } else {
                Intent i1 = new Intent(LevelsActivity.this, QuizQuesActivity_.class);
                Bundle b = new Bundle();
                b.putInt("AppId", AppId);
                b.putInt("LevelId", levelsList.get(k).LevelId);
                i1.putExtras(b);
                startActivity(i1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                analytics.LogEvent(Constants.EventCats.LOADING_QUESTION, Constants.EventActions.LOADING_QUESTION_FOR_LEVEL, String.valueOf(levelsList.get(k).LevelId), null);
            }
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Plays the reverse of the slide used when a level is opened, so leaving moves the
            // opposite way.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
}
