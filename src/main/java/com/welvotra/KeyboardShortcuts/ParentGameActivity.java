/*
 * Game-screen counterpart of the base activity, with the same colored action bar, shared menu and
 * static helpers, plus a GameHelper. The activity creates the GameHelper, hands itself to setup,
 * and forwards start, stop and activity results to it. Menu selections go through a single else-if
 * chain on the item title. Each action has its own try, so a failure is logged and the superclass
 * still receives the item. The sign-in callbacks that GameHelperListener requires take no action.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Shortcuts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.welvotra.games.basegameutils.GameHelper;
import com.uservoice.uservoicesdk.UserVoice;

import nextpage.core.Advertisement;
import nextpage.core.Analytics;
import nextpage.core.CustomGameActivity;
import nextpage.core.Utility;

@EActivity
public class ParentGameActivity extends SherlockActivity implements
        GameHelper.GameHelperListener {

    public static Advertisement advertisement;
    public static Analytics analytics;
    public static Utility utilActivity;
    public static Utility utility;
    public static SharedPreferences.Editor editor;
    public static AlertDialog.Builder alertDialogBuilder;
    public static Shortcuts shortcuts;
    /**
     * Held per instance, unlike the static helpers, because each activity builds its own in
     * onCreate.
     */
    public GameHelper gameHelper;
    public CustomGameActivity customGameActivity;
    private static String TAG = "KeyboardShortcuts.ParentGameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            this.getSupportActionBar()
                    .setBackgroundDrawable(
                            new ColorDrawable(Color.parseColor("#129373")));

            analytics = Apps.getAnalyticsInstance(this.getApplicationContext());
            utility = Apps.getUtilityInstance(this.getApplicationContext());
            utilActivity = new Utility(this);
            advertisement = Apps.getAdvertisementInstance();
            // Taken from Apps alongside the other shared instances, but stored per instance rather
            // than statically.
            customGameActivity = Apps.getCustomGameInstance();
            // Created before setup and enableDebugLog are called on it.
            gameHelper = new GameHelper(this, 1);
            gameHelper.setup(this);

            SharedPreferences prefs1 = getSharedPreferences("apprater", 0);
            editor = prefs1.edit();

            // The helper's debug output goes under the GameHelper tag.
            gameHelper.enableDebugLog(true, "GameHelper");

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result;

        try {

            // Titles added here are the exact strings that onOptionsItemSelected compares, so
            // renaming one without the other disables that action.
            menu.add("GiveFeedback").setIcon(R.drawable.feedback_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            SubMenu subMenu1 = menu
                    .addSubMenu("Action Item");

            subMenu1.add("About");
            subMenu1.add("Share App");
            subMenu1.add("Rate this App");
            subMenu1.add("Feedback");
            subMenu1.add("Check Notification");
            subMenu1.add("Similar Apps");

            MenuItem subMenu1Item = subMenu1.getItem();
            subMenu1Item.setIcon(R.drawable.option_icon);
            subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            result = super.onCreateOptionsMenu(menu);

        } catch (Exception ex) {

            // On failure the menu is reported as not created, and the error is logged.
            result = false;
            analytics.LogError(TAG, ex.toString(), ex);

        }

        return result;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // This is one chain, so only the first matching title runs; unmatched titles fall through
        // to the transition and the superclass call.
        if (item.getTitle().equals("Rate this App")) {
            try {
                AppRater.showRateDialog(this, editor);
            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);

            }

        } else if (item.getTitle().equals("About")) {
            try {

                Intent about = new Intent(this, AboutActivity_.class);
                startActivity(about);
            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);

            }

        } else if (item.getTitle().equals("Share App")) {
            try {
                utilActivity.ShareApp();
            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);
            }
        } else if (item.getTitle().equals("Check Notification")) {
            try {
                // ClearNot has its own try, so errors inside its body are logged there.
                ClearNot();
            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);
            }
        } else if (item.getTitle().equals("Feedback")) {
            try {

                UserVoice.launchPostIdea(this);

            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);

            }
        } else if (item.getTitle().equals("GiveFeedback")) {
            try {

                UserVoice.launchPostIdea(this);

            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);

            }
        } else if (item.getTitle().equals("Similar Apps")) {
            try {
                // The store check gates the similar-apps link; without the package the user gets a
                // one-button error dialog.
                if (!isPlayStoreInstalled()) {

                    alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder.setTitle("Error!");
                    alertDialogBuilder
                            .setMessage("Please install Google Play Services to use this feature");

                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });

                    alertDialogBuilder.show();

                } else {

                    utilActivity.ShowTacAppsInPlayStore();

                }
            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);
            }
        }

        // Applied after every selection, including titles that no branch handles.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        result = super.onOptionsItemSelected(item);

        return result;

    }

    @Background
    public void Notify() {
        try {
            // Uses the static shortcuts field set by ClearNot, which assigns it before calling
            // here.
            shortcuts.SendNotification(false, true, 0);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);

        }
    }

    @Background
    public void ClearNot() {
        try {
            shortcuts = Shortcuts.getShortcutsInstance(this
                    .getApplicationContext());
            // Clears first, then posts anew through Notify with the second argument true.
            shortcuts.ClearNotification();
            Notify();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);

        }
    }

    public boolean isPlayStoreInstalled() {
        // The flag is set true before the lookup, so it stays true only if getApplicationInfo
        // finds com.android.vending. NameNotFoundException resets it to false, and other
        // exceptions propagate.
        boolean is = false;
        try {
            is = true;
            getPackageManager().getApplicationInfo("com.android.vending", 0);

        } catch (PackageManager.NameNotFoundException e) {
            is = false;
        }
        return is;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded after the superclass call so the helper sees the activity start; gameHelper
        // must already exist from onCreate.
        gameHelper.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the helper mirrors the start in onStart.
        gameHelper.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // The helper gets every result this activity receives, with the codes unchanged.
        gameHelper.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Required by GameHelperListener; a failed sign-in has no effect on this screen.
     */
    @Override
    public void onSignInFailed() {

    }

    /**
     * Also required by the listener; success changes nothing here, and subclasses can override it
     * to react.
     */
    @Override
    public void onSignInSucceeded() {
    }

}
