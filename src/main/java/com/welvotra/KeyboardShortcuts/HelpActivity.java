/*
 * Shows a two-step full-screen help sequence of images loaded from the app's assets. Tapping the
 * first image replaces it with the second, and tapping the second closes the activity. count
 * tracks which step is showing, and setImage registers the tap handler again each time it swaps
 * the image.
 */
package com.welvotra.KeyboardShortcuts;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Fullscreen;
import com.googlecode.androidannotations.annotations.ViewById;

import java.io.IOException;
import java.io.InputStream;

@EActivity
@Fullscreen
public class HelpActivity extends ParentActivity {
    private static String TAG = "KeyboardShortcuts.HelpActivity";
    @ViewById
    ImageView imgIntro;

    @Override
    protected void onStart() {
        try {
            super.onStart();
            analytics.StartSession();
            EasyTracker.getInstance(this).activityStart(this);
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            analytics.EndSession();
            EasyTracker.getInstance(this).activityStop(this);
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * The annotation names no layout, so the content view is set here; imgIntro is bound and
     * Initialize runs only after this call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.help);
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * 0 while the first image is shown and 1 after the switch; nothing sets it higher.
     */
    private int count = 0;

    @AfterViews
    void Initialize() {
        try {
            setImage("images/share_1.jpg");
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Decodes the asset on the calling thread and replaces the click listener. The listener reads
     * count when tapped, not when it was set.
     */
    void setImage(String path) {
        try {
            Bitmap image = getBitmapFromAsset(path);
            imgIntro.setImageBitmap(image);
            imgIntro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (count == 0) {
                        count = 1;
                        setImage("images/share_2.jpg");
                    } else if (count == 1) {
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            analytics.LogError(TAG, e.toString(), e);
        }
    }

    /**
     * Returns null when the asset cannot be opened: the IOException is logged, and
     * BitmapFactory.decodeStream returns null for a null stream, which leaves the image view
     * empty.
     */
    private Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
        } catch (IOException e) {
            analytics.LogError(TAG, e.toString(), e);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        try {
            if (istr != null) istr.close();
        } catch (IOException e) {
            analytics.LogError(TAG, e.toString(), e);
        }
        return bitmap;
    }

}
