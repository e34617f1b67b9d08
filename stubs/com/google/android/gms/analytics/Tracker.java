/*
 * Stand-in for the analytics service's tracker, which is not rebuilt here. It sends nothing: it only
 * logs the screen it is told of, under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

public class Tracker {

	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		Log.i(GoogleAnalytics.TAG, mTrackingId + " screen: " + screenName);
	}
}
