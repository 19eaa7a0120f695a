// Stand-in for Google Analytics' Tracker: it keeps the screen name set on it under "&cd" and
// sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;

public class Tracker {

	private final HashMap<String, String> params = new HashMap<String, String>();

	public void setScreenName(String screenName) {
		params.put("&cd", screenName);
	}

	public String get(String key) {
		return params.get(key);
	}
}
