/*
 * Preference screen built from R.xml.pref on which three entries each request a notification.
 * Tapping ratingNotification, feedbackNotification or recommendNotification calls NotifyFor with
 * type 2, 3 or 4, which passes the type to Shortcuts.SendNotification on a background thread. It
 * extends PreferenceActivity directly, so it gets its own Utility, Shortcuts and Analytics objects
 * in onCreate.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Shortcuts;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;

import nextpage.core.Analytics;
import nextpage.core.Utility;

@EActivity
public class KbPrefActivity extends PreferenceActivity {
    String TAG = "KeyboardShortcuts.KbPrefActivity";
    Preference ratingNotificationCount, feedbackNotificationCount, similarNotificationCount;
    Shortcuts shortcuts;
    Utility utility;
    Analytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref);
            // These must be set before any preference is tapped, because NotifyFor uses shortcuts
            // and analytics.
            utility = Apps.getUtilityInstance(getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(getApplicationContext());
            analytics = Apps.getAnalyticsInstance(getApplicationContext());
            ratingNotificationCount = this.findPreference("ratingNotification");
            ratingNotificationCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotifyFor(2);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            feedbackNotificationCount = this.findPreference("feedbackNotification");
            feedbackNotificationCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotifyFor(3);
                    return true;
                }
            });

            similarNotificationCount = this.findPreference("recommendNotification");
            similarNotificationCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NotifyFor(4);
                    return true;
                }
            });
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Runs off the UI thread so the send does not block the preference screen; a failure is only
     * logged and gives the user no feedback.
     */
    @Background
    public void NotifyFor(int typeId) {
        try {
            shortcuts.SendNotification(true, false, typeId);
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Plays the same reverse slide as the favourites screen, and errors go only to the console
     * log.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } catch (Exception e) {
            analytics.LogErrorToConsole(TAG, e.toString(), e);
        }
    }

}
