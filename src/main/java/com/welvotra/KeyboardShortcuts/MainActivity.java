/*
 * Shows one keyboard shortcut, picked by the shortcutId extra, with its keys and use, a favourite
 * toggle and the user's knowledge rank. The user can step through neighbouring shortcuts with
 * buttons or horizontal swipes. Initialize shows a progress dialog, gets the shared data
 * singletons and animations, wires a swipe detector to the scroll view and starts FetchDetails on
 * a background thread. FetchDetails loads the shortcut and hands off to DoneFetchingDetails on the
 * UI thread. That method fills the views, builds SharedText for sharing and copying, marks an
 * unread shortcut as read and refreshes the rank through SetProgress. Next and Previous keep
 * lastcommandId and appId as the cursor for the following lookup.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;
import com.nineoldandroids.animation.ObjectAnimator;

import nextpage.core.Utility;

/*
 * Main activity 
 * 
 * swipe right to go back
 * swipe left to go forward
 */
@EActivity(R.layout.main)
public class MainActivity extends ParentActivity {

    // region DECLARATIONS

    public static Utility utilityActivity;
    private static String TAG = "KeyboardShortcuts.MainActivity";
    private static Shortcuts shortcuts;
    private static LevelStats levelStats;
    private static UserStats userStats;
    private static Apps apps;
    private static Shortcuts.Shortcut shortcut;
    /**
     * The dialog is static and shared across instances; onStop dismisses it and sets it to null so
     * Progress builds a fresh one for the current activity.
     */
    private static ProgressDialog progress;
    private static GestureDetector gestureDetector;
    private static View.OnTouchListener gestureListener;
    /**
     * Swipe limits in pixels and pixels per second, used by onFling. A fling counts only if it
     * moves more than 120 horizontally, drifts no more than 250 vertically and is faster than 200
     * horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    // extras
    @Extra
    String shortcutName;
    /**
     * Id of the shortcut shown first; FetchDetails loads it, and later navigation uses
     * lastcommandId instead.
     */
    @Extra
    int shortcutId;
    @StringRes
    String DEV_HASH;
    @ViewById
    ImageView btnFav;
    @ViewById
    LinearLayout linearLayout2;
    @ViewById
    LinearLayout lblLinear;
    @ViewById
    ScrollView scrollLayout;
    @ViewById
    TextView txtRank;
    @ViewById
    TextView txtPoints;
    @ViewById
    TextView txtSyntax;
    @ViewById
    TextView txtUse;
    @ViewById
    TextView txtShortcutName;
    @ViewById
    ProgressBar progressBar;
    // animations
    private Animation Zoom;
    private Animation zoom_in_out;
    private Animation slideLeft;
    private Animation slideRight;

    @ViewById
    LinearLayout mainAdLayout;
    // others
    private int TotalPoints;
    private int rank;
    private int points;
    /**
     * Id of the shortcut on screen; Next and Previous lookups start from it.
     */
    private int lastcommandId;
    private int appId;
    /**
     * Plain-text summary of the shown shortcut, rebuilt by DoneFetchingDetails and used by the
     * share and clipboard buttons.
     */
    private String SharedText;
    // endregion

    // region EVENTS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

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

    @AfterViews
    void Initialize() {

        try {
            // getActionBar is available from Honeycomb on, so the bar is hidden only on those
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActionBar().hide();
            }

            Progress();

            // A public static helper built with this activity; btnTextClick shares through it.
            utilityActivity = new Utility(MainActivity.this);
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            userStats = UserStats.getUserStatsInstance(getApplicationContext());
            apps = Apps.getAppsInstance(getApplicationContext());

            Zoom = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.zoom_in_out_);
            zoom_in_out = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.zoom_in_out);
            slideLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in);
            slideRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out);
            gestureDetector = new GestureDetector(MainActivity.this, new MyGestureDetector());
            // Every touch on the scroll view goes to the gesture detector, and the value the
            // detector returns tells the view whether the event was consumed.
            gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            };
            scrollLayout.setOnTouchListener(gestureListener);
            lblLinear.startAnimation(zoom_in_out);
            // Runs in the background; the views are filled later by DoneFetchingDetails.
            FetchDetails();

            advertisement.LoadBannerAd(this, mainAdLayout, Constants.AdSlotShortcuts);

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    void Progress() {
        try {
            if (progress == null) {
                progress = new ProgressDialog(MainActivity.this);
            }
            if (!progress.isShowing()) {
                progress.setMessage("Please wait while fetching information..");
                progress.setCancelable(true);
                progress.setIndeterminate(true);
                // Cancelling the dialog closes this screen as well as the dialog.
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
     * Dismisses only a dialog that exists and is showing, so a dialog that onStop already cleared
     * is left alone.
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

    // region FETCH DETAILS

    @Background
    void FetchDetails() {

        try {
            shortcut = shortcuts.GetShortcut(shortcutId);
            lastcommandId = shortcut.ShortcutId;
            appId = shortcut.AppId;
            // If the launching Intent brought no name or an empty one, the app's name is used as
            // the heading instead.
            if (shortcutName == null || shortcutName.equals("")) {
                Apps.App app = apps.GetApp(appId);
                shortcutName = app.Name;
            }
            // Hands off to the UI thread for the view updates.
            DoneFetchingDetails();

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @UiThread
    void DoneFetchingDetails() {
        try {
            // Nothing is shown when no shortcut was found, but the progress dialog is still
            // dismissed.
            if (shortcut != null) {
                SharedText = "";
                txtShortcutName.setText(shortcutName);
                SharedText = shortcutName + "\n";
                if (shortcut.Shortcut != null) {
                    txtSyntax.setVisibility(View.VISIBLE);
                    txtSyntax.setText(Html.fromHtml("<b>Shortcut: </b>" + shortcut.Shortcut));
                    SharedText += "Shortcut: " + shortcut.Shortcut + "\n";
                } else {
                    txtSyntax.setVisibility(View.GONE);
                }
                if (shortcut.Use != null) {
                    txtUse.setVisibility(View.VISIBLE);
                    // The Use text is unescaped for display: a backslash-quote becomes a quote,
                    // and a literal backslash-n becomes an HTML line break. SharedText keeps the
                    // raw text.
                    txtUse.setText(Html.fromHtml("<b>Use : </b>" + shortcut.Use.replace("\\\"", "\"").replace("\\n", "<br />")));
                    SharedText += "Use: " + shortcut.Use + "\n";
                } else {
                    txtUse.setVisibility(View.GONE);
                }

                // The button's tag records the favourite state, "-" for a favourite and ""
                // otherwise; btnFavClick reads the tag back to decide which way to toggle.
                if (shortcut.IsFav == 1) {

                    btnFav.setTag("-");
                    btnFav.setImageResource(R.drawable.fav_on);
                } else {
                    btnFav.setTag("");
                    btnFav.setImageResource(R.drawable.fav_off);
                }

                // increase rank
                if (shortcut.IsRead == 0) {
                    // Only an unread shortcut adds to the rank, and it is then marked as read
                    // through SetShortcutRead.
                    userStats.IncreaseKnowledgeRank(false, false, false, false, true);
                    shortcuts.SetShortcutRead(shortcut.ShortcutId);
                }

                SetProgress();
            }
            DismissProgress();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }
    //endregion

    // region RANKING

    @UiThread
    public void SetProgress() {
        try {
            // rank
            TotalPoints = (int) (userStats.TotalPoints() + levelStats.GetTotalScore());
            // TotalPoints is the sum of the UserStats points and the LevelStats total score. Rank
            // 1 covers everything up to Constants.Rank1Points, and the bar then shows twice the
            // points. Beyond that, every 100 points is one more rank and the bar shows the
            // leftover. For example, 250 points past Rank1Points gives rank 2 + 2 = 4, with 50
            // points on the bar.
            rank = 1;
            if (TotalPoints > Constants.Rank1Points) {
                points = TotalPoints - Constants.Rank1Points;
                rank++;
                rank = rank + (points / 100);
                points = points % 100;
                progressBar.setProgress(points % 100);
            } else {
                rank = 1;
                points = TotalPoints;
                progressBar.setProgress(points * 2);
            }

            // When the leftover points are exactly 0, as happens right on a new rank, the bar
            // flips about its vertical axis for 1.5 seconds.
            if (rank > 0 && points == 0) {
                ObjectAnimator oa = ObjectAnimator.ofFloat(progressBar, "rotationY", 0, 90, 0);
                oa.setDuration(1500);
                oa.start();
            }

            txtPoints.setVisibility(View.VISIBLE);
            // Ranks below 10 get a leading zero, so rank 4 reads "04".
            if (rank < 10) {
                txtRank.setText("Knowledge Rank: 0" + String.valueOf(rank));
            } else {
                txtRank.setText("Knowledge Rank: " + String.valueOf(rank));
            }

            txtPoints.setText("Points: " + String.valueOf(points));

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    //endregion

    //region BUTTON CLICKS

    @Click(R.id.btnFav)
    /*
    Adds the shortcut to or removes it from the favorites list
     */ public void btnFavClick() {
        try {
            boolean isFav = (btnFav.getTag() == "-");
            // Removing a favourite only updates the store and the icon. Adding one also animates
            // the icon, raises the knowledge rank and refreshes the display with SetProgress.
            if (isFav) {
                shortcuts.SetFav(shortcut.ShortcutId, 0);
                btnFav.setTag("");
                btnFav.setImageResource(R.drawable.fav_off);
                utility.ShowToast("removed from favorites");

            } else {
                btnFav.startAnimation(Zoom);
                shortcuts.SetFav(shortcut.ShortcutId, 1);
                btnFav.setTag("-");
                btnFav.setImageResource(R.drawable.fav_on);
                utility.ShowToast("added to favorites");
                userStats.IncreaseKnowledgeRank(false, true, false, false, false);
                SetProgress();

            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnNext)
    /*
    loads the next shortcut
     */ void btnNextClick() {
        try {

            // Asks for the shortcut after lastcommandId within appId. On success the cursor moves
            // to it, the panel slides in and the views are refilled.
            shortcut = shortcuts.GetShortcutDetails(appId, lastcommandId, Shortcuts.LoadingOptions.Next);
            if (shortcut != null) {
                lastcommandId = shortcut.ShortcutId;
                appId = shortcut.AppId;
                linearLayout2.startAnimation(slideLeft);
                DoneFetchingDetails();
            } else {
                // When there is no next shortcut, the current one is reloaded with the Equals
                // option so shortcut stays set, and the profile screen opens with ShowAdd set to
                // true.
                utility.ShowToast("Last record");
                shortcut = shortcuts.GetShortcutDetails(appId, lastcommandId, Shortcuts.LoadingOptions.Equals);

                Intent i = new Intent(MainActivity.this, ProfileActivity_.class);
                i.putExtra("ShowAdd", true);
                startActivity(i);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
            EasyTracker.getInstance(this).set("&ea", "Next Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnPrev)
    /*
    loads the previous shortcut
     */ void btnPrevClick() {
        try {
            // Works like btnNextClick but goes backward; when there is no previous shortcut, it
            // reloads the current one and stays on this screen.
            shortcut = shortcuts.GetShortcutDetails(appId, lastcommandId, Shortcuts.LoadingOptions.Previous);
            if (shortcut != null) {
                lastcommandId = shortcut.ShortcutId;
                appId = shortcut.AppId;
                linearLayout2.startAnimation(slideRight);
                DoneFetchingDetails();
            } else {
                utility.ShowToast("First record");
                shortcut = shortcuts.GetShortcutDetails(appId, lastcommandId, Shortcuts.LoadingOptions.Equals);
            }
            EasyTracker.getInstance(this).set("&ea", "Previous Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnCats)
    /*
    Goes back to the categories page
     */ void btnCatsClick() {
        try {
            Intent i = new Intent(MainActivity.this, CatsActivity_.class);
            // FLAG_ACTIVITY_CLEAR_TOP returns to a categories screen already in the task and
            // closes the activities above it, instead of stacking a new one; Quiz is passed as
            // false.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("Quiz", false);
            startActivity(i);

            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            EasyTracker.getInstance(this).set("&ea", "Back to categories Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnBack)
    /*
    Goes back to the shortcut list page
     */ void btnBackClick() {
        try {
            Intent i1 = new Intent(MainActivity.this, CatsInfoActivity_.class);
            i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            // The list screen is reopened for the shown shortcut's app, with the heading shown
            // here passed as Name.
            b.putInt("AppId", shortcut.AppId);
            b.putString("Name", shortcutName);
            i1.putExtras(b);
            startActivity(i1);

            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            EasyTracker.getInstance(this).set("&ea", "Back Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnText)
    /*
    Enables Share via Text on the shortcut
     */ void btnTextClick() {
        try {

            // Shares SharedText with an empty first argument, then raises the knowledge rank with
            // a different flag than favouriting does, and refreshes the display.
            utilityActivity.ShareViaText("", SharedText);
            userStats.IncreaseKnowledgeRank(false, false, false, true, false);
            SetProgress();
            EasyTracker.getInstance(this).set("&ea", "Share via Text Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnClipboard)
    /*
    copys the Shortcut Information to the Clipboard
     */ void btnClipboardClick() {
        try {
            // Copies the same text that sharing uses.
            utility.SetClipboard(SharedText);
            utility.ShowToast("Copied to clipboard");
            EasyTracker.getInstance(this).set("&ea", "Clipboard Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }
    // endregion

    @Click(R.id.rankLayout)
    public void rankLayoutClick() {
        try {
            Intent intent = new Intent(MainActivity.this, ProfileActivity_.class);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    //region SWIPE TO LOAD MORE SHORTCUTS

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Plays the reverse slide of the one used when moving forward.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }

    /**
     * Detects horizontal flings on the scroll view. A right-to-left fling calls btnNextClick and a
     * left-to-right fling calls btnPrevClick, both called directly from the touch handling.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // A fling that drifts more than 250 pixels vertically is ignored, so vertical
                // scrolling does not change the shortcut.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    btnNextClick();

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    btnPrevClick();

                }
            } catch (Exception e) {
            }
            // Returning false leaves the fling unconsumed in every case.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes the touch listener claim the gesture, so the
            // following moves and the fling reach this detector.
            return true;
        }
    }
    //endregion

}
