/* Stand-in for Google Analytics' GoogleAnalytics, for running this app without the analytics
 * service: one instance per process, handing out a Tracker that writes to the log. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Tracker defaultTracker = new Tracker();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
