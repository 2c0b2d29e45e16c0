package com.welvotra.games.basegameutils;

import android.app.Activity;

/**
 * Activity base that receives GameHelper's sign-in callbacks.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
}
