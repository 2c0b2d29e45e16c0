/*
 * Thin wrapper over one private SharedPreferences file. It reuses a single editor created in the
 * constructor. Each setter commits synchronously and returns the value read back rather than its
 * argument. Missing keys read as false, "" or 0.
 */
package nextpage.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	private static final String APP_SHARED_PREFS = "_preferences.xml"; 
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private String TAG = "NextPage.core.AppPreferences";

	public AppPreferences(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
				Context.MODE_PRIVATE);
		this.prefsEditor = appSharedPrefs.edit();
	}

	public boolean GetBoolean(String key) {
		return appSharedPrefs.getBoolean(key, false);
	}

	/**
	 * The return value is read back from the preferences after commit, not echoed from val.
	 */
	public boolean SetBoolean(String key, boolean val) {
		prefsEditor.putBoolean(key, val);
		prefsEditor.commit();
		return this.GetBoolean(key);
	}

	/**
	 * A key that is missing and a key stored as "" both return "".
	 */
	public String GetString(String key) {
		return appSharedPrefs.getString(key, "");
	}

	public String SetString(String key, String val) {
		prefsEditor.putString(key, val);
		prefsEditor.commit();
		return this.GetString(key);
	}

	public int GetInt(String key) {
		return appSharedPrefs.getInt(key, 0);
	}

	public int PutInt(String key, int val) {
		prefsEditor.putInt(key, val);
		prefsEditor.commit();
		return this.GetInt(key);
	}

	public void Reset() {
	}
}
