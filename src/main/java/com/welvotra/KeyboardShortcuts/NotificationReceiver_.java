/*
 * Generated AndroidAnnotations subclass that injects the NotificationManager before each receive
 * and moves notification() onto BackgroundExecutor.
 */
package com.welvotra.KeyboardShortcuts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class NotificationReceiver_
    extends NotificationReceiver
{

    private Context context_;

    private void init_() {
        notificationManager = ((NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void onReceive(Context context, Intent intent) {
        // The context must be stored before init_ runs, because init_ reads context_ to look up
        // the notification service.
        context_ = context;
        init_();
        super.onReceive(context, intent);
    }

    public void notification() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    NotificationReceiver_.super.notification();
                } catch (final RuntimeException e) {
                    Log.e("NotificationReceiver_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
