/*
 * Shows the player's profile: a rank and point total built from the stored user stats plus the
 * quiz score, a breakdown of where the points came from, and buttons to share the rank, open the
 * leaderboard, go back to categories or open help. onCreate reads the "ShowAdd" extra and, when
 * online, builds an ad dialog. Initialize runs once the views are bound; it fills the screen and
 * schedules that dialog to appear 2.5 seconds later. The computed rank and TotalPoints sit in
 * static fields that the share button and the sign-in callback read later, and onStop dismisses
 * and drops the dialog.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.LevelStats;
import KeyboardShortcuts.Shortcuts;
import KeyboardShortcuts.UserStats;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.StringRes;

import nextpage.core.Advertisement;
import nextpage.core.Utility;

@EActivity(R.layout.profile)
public class ProfileActivity extends ParentGameActivity {

    private static String TAG = "KeyboardShortcuts.ProfileActivity";

    /**
     * Fetched in Initialize; being static, these are shared by every instance of this activity.
     */
    private static LevelStats levelStats;
    private static Shortcuts shortcuts;
    private static UserStats userStats;
    private Utility utilityActivity;
    private static UserStats.UserStat stat;
    /**
     * Written only by Initialize; btnFacebookPost and onSignInSucceeded read whatever the most
     * recent Initialize stored.
     */
    private static int points, rank, TotalPoints;
    private static long TotalScore;
    /**
     * Taken from the "ShowAdd" intent extra and false when absent; it gates both building the ad
     * dialog in onCreate and the delayed show in Initialize.
     */
    private boolean AddVisibility;
    /**
     * Created by AddAlert, shown by the delayed runnable, and dismissed and set to null in onStop,
     * so null means no ad is pending.
     */
    private Dialog dialog;
    private Handler handler;

    @ViewById
    LinearLayout endLayout, profileAdLayout;
    @ViewById
    RelativeLayout Relativel;
    @ViewById
    Button btnBackToCategories, btnFacebookPost, btnLeaderBoard;
    @ViewById
    TextView txtRank, txtPoints, txtReadCount, txtFbCount, txtFavCount, txtShared, txtShortReadCount, txtQuizScore;
    @StringRes
    String LeaderBoardId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Zero automatic sign-in attempts, so the leaderboard button can find the games client
            // disconnected.
            gameHelper.setMaxAutoSignInAttempts(0);
            AddVisibility = getIntent().getBooleanExtra("ShowAdd", false);
            if (AddVisibility) {
                // The dialog is built only when online; if it was never built, the delayed
                // runnable in Initialize finds it null and shows nothing.
                if (utility.IsNetConnectionAvailable())
                    AddAlert();
            }

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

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
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @AfterViews
    void Initialize() {
        try {

            // The banner is requested first, so it still loads if a later step throws and the
            // catch skips the rest.
            advertisement.LoadBannerAd(this, profileAdLayout, Constants.AdSlotProfile);

            userStats = UserStats.getUserStatsInstance(getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            levelStats = LevelStats.getLevelStatsInstance(getApplicationContext());
            utilityActivity = new Utility(this);

            // The stat row for id 1 may be null, and the display below falls back to zeros in that
            // case.
            stat = userStats.GetStat(1);
            TotalPoints = userStats.TotalPoints();
            TotalScore = levelStats.GetTotalScore();
            // Adds the quiz score to the stats points; the compound assignment narrows the long
            // sum back to int.
            TotalPoints += TotalScore;

            // Up to Rank1Points the rank stays 1, and each full 100 points beyond it adds one
            // rank. For TotalPoints = Rank1Points + 250, points is 250, rank becomes 1 + 1 + 2 = 4
            // and the remainder is 50. A total exactly equal to Rank1Points takes the else branch
            // and keeps rank 1.
            rank = 1;
            if (TotalPoints > Constants.Rank1Points) {
                points = TotalPoints - Constants.Rank1Points;
                rank++;
                rank += points / 100;
                points = points % 100;
            } else {
                rank = 1;
                points = TotalPoints;
            }
            // Pads single-digit ranks to two characters, so rank 4 shows as "04" and rank 12 as
            // "12".
            if (rank < 10) {
                txtRank.setText("0" + String.valueOf(rank));
            } else {
                txtRank.setText(String.valueOf(rank));
            }

            txtPoints.setText(String.valueOf(TotalPoints));

            if (stat != null) {

                // Each counter is prefixed with its multiplier label, while the quiz score is
                // shown as a plain number.
                txtReadCount.setText("5x" + stat.CatReadPoints);
                txtFavCount.setText("1x" + stat.FavPoints);
                txtFbCount.setText("10x" + stat.FbSharePoints);
                txtQuizScore.setText("" + TotalScore);
                txtShortReadCount.setText("1x" + stat.IsRead);
                txtShared.setText("5x" + stat.IsShared);
            } else {
                // With no stat row, every counter shows zero with the same prefixes, so the layout
                // stays the same.
                txtReadCount.setText("5x" + String.valueOf(0));
                txtFavCount.setText("1x" + String.valueOf(0));
                txtFbCount.setText("10x" + String.valueOf(0));
                txtQuizScore.setText("0");
                txtShortReadCount.setText("1x" + String.valueOf(0));
                txtShared.setText("5x" + String.valueOf(0));
            }

            // Gives each button its pressed and normal drawables.
            shortcuts.ChangeState(btnFacebookPost, R.drawable.fb_buton_pressed, R.drawable.fb_buton);
            shortcuts.ChangeState(btnBackToCategories, R.drawable.back_pressed, R.drawable.back);
            shortcuts.ChangeState(btnLeaderBoard, R.drawable.leaderboard_pressed, R.drawable.leaderboard);


            /**
             * SHOW ADVERTISEMENT
             */

            if (AddVisibility) {
                // Connectivity is checked again at this point; the runnable shows the dialog only
                // if AddAlert built it and onStop has not cleared it.
                if (utility.IsNetConnectionAvailable()) {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The dialog is cleared in onStop if the user leaves before the delay ends
                            if (dialog != null)
                                dialog.show();
                        }
                    }, 2500);
                }
            }

        } catch (Exception ex) {
            // Errors in this method go to the console logger, while the other handlers use
            // LogError.
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnFacebookPost)
    void btnFacebookPost() {
        try {
            Intent intent = new Intent(this, FacebookActivity_.class);
            Bundle bundle = new Bundle();
            // The extras carry the rank and total from the last Initialize, so the share screen
            // receives the same figures shown here.
            bundle.putBoolean("ShareRank", true);
            bundle.putInt("Rank", rank);
            bundle.putInt("Points", TotalPoints);
            intent.putExtras(bundle);
            startActivity(intent);
            /***** GOOGLE ANALYTICS ******/
            EasyTracker.getInstance(this).set("&ea", " Post Facebook Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnBackToCategories)
    void btnBackToCategories() {
        try {
            Intent intent = new Intent(this, CatsActivity_.class);
            Bundle bundle = new Bundle();
            // QuizActivity sends true under the same key, so this flag tells the categories screen
            // which way it was entered.
            bundle.putBoolean("Quiz", false);
            intent.putExtras(bundle);
            startActivity(intent);
            // Uses the same left-in/right-out animation as the back button.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            /***** GOOGLE ANALYTICS ******/

            EasyTracker.getInstance(this).set("&ea", "Back to Categories Clicked.");

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnLeaderBoard)
    void btnLeaderBoard() {
        try {

            // With no connected games client the leaderboard intent is not requested and an alert
            // appears instead; the analytics field is set either way.
            if (!gameHelper.getApiClient().isConnected())
                utilityActivity.ShowAlert("Oops!", "Please Sign In to check LeaderBoard.");
            else
                startActivityForResult(Games.Leaderboards.getLeaderboardIntent(gameHelper.getApiClient(), LeaderBoardId), 1);
            EasyTracker.getInstance(this).set("&ea", "LeaderBoard Clicked.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Click(R.id.btnGetPoints)
    void btnGetPoints() {
        try {
            Intent intent = new Intent(this, HelpActivity_.class);
            startActivity(intent);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    /**
     * Builds the ad dialog but does not show it, since the delayed runnable in Initialize does
     * that. An existing dialog is reused and gets a new content view, so each call reloads the
     * 300x250 ad. The dialog closes on the cancel image, on the message text, on back, or on a
     * touch outside it.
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
                public void onClick(View v) {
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

    @Override
    public void onSignInFailed() {
        try {
            // The message depends on connectivity: online means the user still has to sign in, and
            // offline means the score could not be sent.
            if (utility.IsNetConnectionAvailable())
                utility.ShowToast("Please Sign In to update Score on LeaderBoard.");
            else
                utility.ShowToast("Unable to update your score on Leaderboard. Please make sure you are connected to internet.");
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public void onSignInSucceeded() {
        try {
            if (gameHelper.getApiClient().isConnected()) {
                // Submits the combined TotalPoints from the last Initialize, the same figure shown
                // in txtPoints.
                Games.Leaderboards.submitScore(gameHelper.getApiClient(), LeaderBoardId, TotalPoints);
                utility.ShowToast("Score updated on leaderboard!");
            }
        } catch (Exception er) {
            analytics.LogError(TAG, er);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            // Plays the reverse animation after leaving, matching btnBackToCategories.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception ex) {
            analytics.LogErrorToConsole(TAG, ex.toString(), ex);
        }
    }
}
