/*
 * Keeps a single scheduler that calls SendNotification on the shared Shortcuts instance every
 * duration hours for as long as the service lives. onStart refreshes the shared Shortcuts and
 * Analytics, creates the task once, and schedules it only when no scheduler exists. onDestroy
 * shuts the scheduler down and clears it, so a later start schedules afresh. All of this state is
 * static, so it outlives any single service instance.
 */
package com.welvotra.KeyboardShortcuts;

import KeyboardShortcuts.Apps;
import KeyboardShortcuts.Shortcuts;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.SystemService;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nextpage.core.Analytics;

import org.joda.time.Duration;

@EService
public class NotificationService extends Service {

    private static String TAG = "KeyboardShortcuts.NotificationService";
    private static Analytics analytics;
    private static ScheduledExecutorService exec;
    private static Shortcuts shortcuts;
    private static MyTask myTask;
    /**
     * Hours between notifications; the int millisecond product below stays in range only up to 596
     * hours.
     */
    private static int duration = 12;
    @SystemService
    NotificationManager notificationManager;

    @Override
    public void onStart(Intent intent, int startId) {
        try {
            super.onStart(intent, startId);
            shortcuts = Shortcuts.getShortcutsInstance(this.getApplicationContext());

            analytics = Apps.getAnalyticsInstance(this.getApplicationContext());

            if (myTask == null) {
                myTask = new MyTask();
            }

            // With duration 12, 12 hours is 43,200 seconds, and 43,200 × 1000 gives a delay and
            // period of 43,200,000 ms.
            int interval = Duration.standardHours(duration).toStandardSeconds().getSeconds();

            // One scheduler serves repeated starts, so a later start adds no second thread.
            if (exec == null) {
                exec = Executors.newSingleThreadScheduledExecutor();
                // The first delay equals the period, so the first notification comes one full
                // interval after the scheduler starts, not at once.
                exec.scheduleAtFixedRate(myTask, interval * 1000, interval * 1000, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            this.stopSelf();
            // The scheduler stops with the service; the next start makes a new one.
            if (exec != null) {
                exec.shutdownNow();
                exec = null;
            }
            super.onDestroy();
        } catch (Exception ex) {
            analytics.LogError(TAG, ex.toString(), ex);
        }
    }

    class MyTask extends TimerTask {

        @Override
        public void run() {
            // The catch matters because a task scheduled at a fixed rate that throws is never run
            // again.
            try {
                shortcuts.SendNotification(false, false, 0);
            } catch (Exception ex) {
                analytics.LogError(TAG, ex.toString(), ex);
            }
        }
    }
}
