/*
 * Helpers shared by the Robolectric tests. resetStatics nulls every mutable static object field of
 * the app's compiled classes and points Rollbar at a local dead port. The other helpers read views
 * and drive the launch path from SplashActivity to StartActivity_. Call resetStatics before launch
 * in each test, because launch builds the app's singletons again. The view readers assert that a
 * view is actually visible and laid out, so a test fails instead of reading hidden text.
 */
package com.welvotra.KeyboardShortcuts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rollbar.android.Rollbar;

import nextpage.core.Analytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Runs the app as the launcher does. The app keeps its helpers and DAOs in static fields, which
 * outlive a Robolectric test (each test gets new app folders), so they are cleared first.
 */
final class AppRun {

    /**
     * These are folders under target/classes. Each slash marks a nested folder and becomes a dot
     * in the package name passed to Class.forName.
     */
    private static final String[] PACKAGES = {"KeyboardShortcuts", "nextpage/core", "com/welvotra", "services"};

    static void resetStatics() throws Exception {
        for (String pkg : PACKAGES) {
            reset(new File("target/classes", pkg), pkg.replace('/', '.'));
        }
        // Error reports go to a closed port on this machine, never to the reporting service. Rollbar
        // keeps the endpoint in what its init makes, so the app's Analytics inits it first.
        new Analytics(RuntimeEnvironment.getApplication());
        Rollbar.setEndpoint("http://127.0.0.1:9/");
    }

    private static void reset(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        // listFiles returns null for a missing folder, which is skipped instead of failing the
        // reset.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                reset(f, pkg + "." + f.getName());
            } else if (f.getName().endsWith(".class")) {
                // Passing false skips the static initializer while the class is only being
                // inspected.
                Class<?> c = Class.forName(pkg + "." + f.getName().replace(".class", ""), false, AppRun.class.getClassLoader());
                // The ad sizes are constants set when the class loads, as a new process would set them again.
                if (c == nextpage.core.Advertisement.AdSizes.class) continue;
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    // Only non-final statics that are neither primitives nor Strings are nulled.
                    // Primitive and String statics keep their values, and static finals cannot be
                    // set this way.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.getType().isPrimitive()
                            && field.getType() != String.class) {
                        // setAccessible lets private fields be cleared too.
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** The text of the TextView id in an activity or a row. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view id as the screen shows it: shown (its parents too), with a size. */
    static View shown(View parent, int id) {
        View view = parent.findViewById(id);
        // isShown requires the view and every ancestor to be visible and attached. A positive
        // width and height mean it was laid out.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        return view;
    }

    /** The text of the TextView id as the screen shows it. */
    static String shownText(View parent, int id) {
        return ((TextView) shown(parent, id)).getText().toString();
    }

    /** The progress that the screen's rank bar shows: a bar on screen, not a spinner. */
    static int rankBar(Activity activity) {
        ProgressBar bar = (ProgressBar) shown(activity.getWindow().getDecorView(), R.id.progressBar);
        // An indeterminate spinner has no meaningful progress value to return.
        assertFalse(bar.isIndeterminate());
        return bar.getProgress();
    }

    /** Waits for the activity to start the next one (the splash does so from its own thread). */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // Polls up to 200 times at 50 ms, about ten seconds, because the splash starts the next
        // activity from another thread.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no activity was started", next);
        return next;
    }

    /** Launches SplashActivity and returns the intent it starts once the database is ready. */
    static Intent splash() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted(splash.get());
    }

    /** Launches the app as the launcher does and returns the StartActivity_ that the splash opens. */
    static StartActivity_ launch() throws Exception {
        // The intent the splash started is the one used to build StartActivity_, as it would be
        // handed over on a device.
        return Robolectric.buildActivity(StartActivity_.class, splash()).setup().get();
    }
}
