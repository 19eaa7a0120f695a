package com.pelvitro.pindownloaderlite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/** Application that hands out the analytics trackers, one for each name */
public class MyApplication extends Application {

	// Placeholder property id: the analytics stand-in sends nothing.
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		GLOBAL_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Makes the tracker for a name on the first call and returns the same one after that.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
