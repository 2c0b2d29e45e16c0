/*
 * Reacts to system broadcasts by either starting the periodic notification service or posting a
 * notification straight away. Each onReceive refreshes the shared analytics, utility and shortcuts
 * holders from the application context, then branches on the intent action. A boot or any
 * unrecognized action starts NotificationService_, while a connectivity change calls
 * notification(), which the generated NotificationReceiver_ runs on a background thread.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Shortcuts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EReceiver;
import com.googlecode.androidannotations.annotations.SystemService;

import nextpage.core.Analytics;
import nextpage.core.Utility;

@EReceiver
public class NotificationReceiver extends BroadcastReceiver {

    private static String TAG = "KeyboardShortcuts.NotificationReceiver";
    /**
     * These are static so that notification(), which runs later on another thread, still finds the
     * instances set by the most recent onReceive.
     */
    private static Analytics analytics;
    private static Utility utility;
    private static Shortcuts shortcuts;

    @SystemService
    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "NotificationReceiver Started");
            analytics = Apps.getAnalyticsInstance(context.getApplicationContext());
            utility = Apps.getUtilityInstance(context.getApplicationContext());
            shortcuts = Shortcuts.getShortcutsInstance(context.getApplicationContext());

            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                Intent eventservice = new Intent(context.getApplicationContext(), NotificationService_.class);
                context.startService(eventservice);
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // This runs off the main thread through the generated subclass, and
                // SendNotification gets the same false, false, 0 arguments that the service's
                // timer task uses.
                notification();
            } else {
                Intent eventservice = new Intent(context.getApplicationContext(), NotificationService_.class);
                context.startService(eventservice);
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Background
    public void notification() {
        try {
            Log.i(TAG, "CONNECTIVITY_CHANGE");
            shortcuts.SendNotification(false, false, 0);
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }
}
