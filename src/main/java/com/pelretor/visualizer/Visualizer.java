package com.pelretor.visualizer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker that the activities share.
 */
public class Visualizer extends Application {

	/**
	 * The trackers the app can ask for.
	 */
	public enum TrackerName {
		APP_TRACKER
	}

	private Tracker mTracker;

	/**
	 * Makes the tracker on the first call and hands back the same one afterwards.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
		}
		return mTracker;
	}
}
