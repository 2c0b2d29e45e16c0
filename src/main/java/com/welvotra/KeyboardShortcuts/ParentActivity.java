/*
 * Base activity that gives screens a colored action bar and a shared options menu for rating,
 * sharing, about, feedback, notifications and similar apps. onCreate fills static fields with the
 * shared analytics, utility and advertisement instances, a Utility built on this activity, and an
 * editor over the apprater preferences, and the menu handler reads those fields later. Items are
 * matched only by title text, so the strings added in onCreateOptionsMenu and those compared in
 * onOptionsItemSelected must stay identical.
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.uservoice.uservoicesdk.UserVoice;

import nextpage.core.Advertisement;
import nextpage.core.Analytics;
import nextpage.core.Utility;

@EActivity
public class ParentActivity extends SherlockActivity {

    private static String TAG = "KeyboardShortcuts.ParentActivity";
    /**
     * Because this is static, every instance shares one editor, and the activity created last
     * replaces it.
     */
    public static SharedPreferences.Editor editor;
    public static Analytics analytics;
    public static Utility utility;
    /**
     * Unlike utility, this is built from the activity itself, so each onCreate replaces it with
     * one tied to the newest activity.
     */
    public static Utility utilActivity;
    public static Advertisement advertisement;
    public static AlertDialog.Builder alertDialogBuilder;
    public static Shortcuts shortcuts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            ActionBar actionBar = getSupportActionBar();
            // The action bar can be absent, so the color is applied only when one exists.
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#129373")));
            }

            analytics = Apps.getAnalyticsInstance(getApplicationContext());
            utility = Apps.getUtilityInstance(getApplicationContext());
            utilActivity = new Utility(this);
            advertisement = Apps.getAdvertisementInstance();

            SharedPreferences prefs1 = getSharedPreferences("apprater", 0);
            editor = prefs1.edit();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result;
        try {
            // A top-level action shown directly in the bar; its title GiveFeedback is the string
            // the selection handler matches.
            menu.add("GiveFeedback")
                    .setIcon(R.drawable.feedback_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            SubMenu subMenu1 = menu.addSubMenu("Action Item");
            subMenu1.add("About");
            subMenu1.add("Share App");
            subMenu1.add("Rate this App");
            subMenu1.add("Feedback");
            subMenu1.add("Check Notification");
            subMenu1.add("Similar Apps");
            // getItem returns the submenu's own entry in the bar, which gets the options icon and
            // is always shown.
            MenuItem subMenu1Item = subMenu1.getItem();
            subMenu1Item.setIcon(R.drawable.option_icon);
            subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            result = super.onCreateOptionsMenu(menu);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            result = false;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        try {
            // These first checks are separate if statements, not one chain; the titles are
            // distinct, so at most one of them acts per selection.
            if (item.getTitle().equals("Rate this App")) {
                try {
                    AppRater.showRateDialog(this, editor);
                } catch (Exception ex) {
                    analytics.LogError(TAG, ex.toString(), ex);
                }
            }
            if (item.getTitle().equals("About")) {
                try {
                    Intent about = new Intent(this, AboutActivity_.class);
                    startActivity(about);
                } catch (Exception ex) {
                    analytics.LogError(TAG, ex.toString(), ex);
                }
            }
            if (item.getTitle().equals("Share App")) {
                // This call has no try of its own, so a failure here reaches the outer handler,
                // which logs it and still passes the item to the superclass.
                utilActivity.ShareApp();
            }
            if (item.getTitle().equals("Check Notification")) {
                try {
                    ClearNot();
                } catch (Exception ex) {
                    analytics.LogError(TAG, ex.toString(), ex);
                }
            }

            // Starts a new if/else chain covering Feedback, Similar Apps and GiveFeedback.
            if (item.getTitle().equals("Feedback")) {
                try {
                    UserVoice.launchPostIdea(this);
                } catch (Exception ex) {
                    analytics.LogError(TAG, ex.toString(), ex);
                }
            } else if (item.getTitle().equals("Similar Apps")) {
                try {
                    // When the store package is absent, an error dialog appears whose single OK
                    // button only dismisses it.
                    if (!isPlayStoreInstalled()) {
                        alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("Error!");
                        alertDialogBuilder.setMessage("Please install Google Play Services to use this feature");

                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            } else if (item.getTitle().equals("GiveFeedback")) {
                UserVoice.launchPostIdea(this);
            }

            // Runs for every selection, whichever branch matched, before the item goes to the
            // superclass.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            result = super.onOptionsItemSelected(item);

        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Background
    public void Notify() {
        try {
            // Reads the static shortcuts field, so it depends on ClearNot or an earlier call
            // having set it; the second argument is true here, where the receiver and service pass
            // false.
            shortcuts.SendNotification(false, true, 0);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Background
    public void ClearNot() {
        try {
            // Assigned before Notify so that Notify finds an instance; any exception in this
            // sequence is caught and dropped without logging.
            shortcuts = Shortcuts.getShortcutsInstance(this.getApplicationContext());
            shortcuts.ClearNotification();
            Notify();
        } catch (Exception ex) {

        }
    }

    public boolean isPlayStoreInstalled() {
        boolean is;
        try {
            // getApplicationInfo throws NameNotFoundException when com.android.vending is not
            // installed, which makes the result false.
            getPackageManager()
                    .getApplicationInfo("com.android.vending", 0);
            is = true;
        } catch (PackageManager.NameNotFoundException e) {
            is = false;
        }
        return is;
    }
}
