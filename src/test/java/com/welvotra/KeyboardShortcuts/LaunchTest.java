package com.welvotra.KeyboardShortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchCopiesDatabaseAndOpensStart() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        }
        assertEquals(StartActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().getDatabasePath("KeyboardShortcuts.db").exists());
        StartActivity_ start = Robolectric.buildActivity(StartActivity_.class, next).setup().get();
        android.widget.TextView rank = (android.widget.TextView) start.findViewById(R.id.txtRank);
        System.out.println("rank: " + rank.getText() + " points: " + ((android.widget.TextView) start.findViewById(R.id.txtPoints)).getText());
    }
}
