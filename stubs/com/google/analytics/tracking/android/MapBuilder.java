// Stand-in for Google Analytics v3's MapBuilder (not served): builds a hit's parameter map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public MapBuilder set(String key, String value) {
		if (value != null)
			map.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
				.set("&el", label).set("&ev", text(value));
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("&t", "timing").set("&utc", category)
				.set("&utt", text(intervalInMilliseconds)).set("&utv", name).set("&utl", label);
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action).set("&st", target);
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder().set("&t", "exception").set("&exd", description)
				.set("&exf", fatal == null ? null : (fatal ? "1" : "0"));
	}
}
