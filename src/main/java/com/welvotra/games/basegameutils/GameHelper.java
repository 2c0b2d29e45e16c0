/*
 * Keeps a signed-in flag in private shared preferences and drives one GoogleApiClient from it.
 * beginUserInitiatedSignIn sets the flag and connects, and signOut clears it and disconnects.
 * setup and onStart read the flag, while onStop always disconnects, so an activity calls setup
 * once and then onStart and onStop with its own lifecycle. Each connect() posts onSignInSucceeded
 * to the main looper instead of calling it inline, so the listener runs only after the current
 * main-thread message returns.
 */
package com.welvotra.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Games sign-in helper. A user-initiated sign-in is remembered, so the client of a later screen is
 * connected from its setup on until the user signs out; a start that does not connect reports a
 * sign-in failure. Success reaches the listener from the main looper, as a connection's result
 * does, so after what the activity posted while it was created.
 */
public class GameHelper {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	static final String PREFS_NAME = "GameHelper";
	static final String KEY_SIGNED_IN = "signedIn";

	private final Activity mActivity;
	private final GoogleApiClient mGoogleApiClient = new GoogleApiClient();
	private GameHelperListener mListener;
	private boolean mDebugLog;
	private String mDebugTag = "GameHelper";

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
	}

	/**
	 * Set the listener before onStart, because onStart and the posted callbacks read mListener. A
	 * remembered sign-in reconnects here directly, without posting a success callback.
	 */
	public void setup(GameHelperListener listener) {
		mListener = listener;
		if (isSignedIn())
			mGoogleApiClient.connect();
	}

	public void enableDebugLog(boolean enabled, String tag) {
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	/**
	 * Nothing here signs in automatically: a sign-in starts only from the user, and later starts
	 * only reconnect it, so there are no automatic attempts to limit.
	 */
	public void setMaxAutoSignInAttempts(int max) {
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	private boolean isSignedIn() {
		return prefs().getBoolean(KEY_SIGNED_IN, false);
	}

	public void beginUserInitiatedSignIn() {
		debugLog("beginUserInitiatedSignIn");
		// commit writes synchronously, so a helper created for the next screen already reads the
		// flag as true.
		prefs().edit().putBoolean(KEY_SIGNED_IN, true).commit();
		connect();
	}

	public void signOut() {
		debugLog("signOut");
		prefs().edit().putBoolean(KEY_SIGNED_IN, false).commit();
		mGoogleApiClient.disconnect();
	}

	public void onStart(Activity activity) {
		// With no remembered sign-in, the listener hears of the failure synchronously, inside
		// onStart.
		if (isSignedIn()) {
			connect();
		} else {
			debugLog("Not signed in; reporting a sign-in failure.");
			if (mListener != null)
				mListener.onSignInFailed();
		}
	}

	public void onStop() {
		mGoogleApiClient.disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		debugLog("onActivityResult " + requestCode + " " + responseCode);
	}

	private void connect() {
		mGoogleApiClient.connect();
		// Posting defers the callback until the caller's current main-thread work, such as the
		// activity's onStart, has returned.
		new Handler(mActivity.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.onSignInSucceeded();
			}
		});
	}

	private void debugLog(String message) {
		if (mDebugLog)
			Log.d(mDebugTag, message);
	}
}
