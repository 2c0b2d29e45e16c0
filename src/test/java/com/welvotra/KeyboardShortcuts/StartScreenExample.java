/*
 * Launches the app as the launcher would and prints the start screen's counters, one "name: text"
 * line per view id. It then draws the window's decor view into an ARGB bitmap and writes it as a
 * PNG to target/start-screen.png. Native graphics mode is needed for the drawing to produce real
 * pixels.
 */
package com.welvotra.KeyboardShortcuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: launches the app as the launcher does, lets the splash prepare the database,
 * prints what the start screen shows and saves a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenExample {

    @Test
    public void start() throws Exception {
        // Reset first so the counters come from a freshly prepared database.
        AppRun.resetStatics();
        StartActivity_ start = AppRun.launch();
        int[] ids = {R.id.txtRank, R.id.txtPoints, R.id.txtEarndPoints, R.id.txtReadCount, R.id.txtShortReadCount,
                R.id.txtFavCount, R.id.txtFbCount, R.id.txtShared, R.id.txtQuizScore};
        for (int id : ids) {
            TextView view = (TextView) start.findViewById(id);
            System.out.println(start.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        View root = start.getWindow().getDecorView();
        try {
            // createBitmap throws for a zero width or height, which lands in the catch and prints
            // instead of failing.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream throws FileNotFoundException if target does not exist; it is not a
            // RuntimeException, so it fails the test instead of being caught.
            FileOutputStream out = new FileOutputStream("target/start-screen.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("picture: target/start-screen.png");
        } catch (RuntimeException e) {
            System.out.println("no picture: " + e);
        }
    }
}
