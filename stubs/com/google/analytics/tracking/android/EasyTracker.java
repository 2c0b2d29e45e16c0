// Stand-in for Google Analytics v3's EasyTracker (not served): keeps and logs what it is sent,
// with no analytics server.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker instance;

	public final Map<String, String> fields = new HashMap<String, String>();
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/**
	 * Only stored in hits and logged, whereas the library dispatches hits to Google Analytics.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
		Log.i("EasyTracker", "hit: " + hit);
	}

	public void activityStart(Activity activity) {
		send(new MapBuilder().set("&t", "appview").set("&cd", activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
	}
}
