/* Stand-in for Google Analytics' Tracker, for running this app without the analytics service:
 * screen views are written to the log instead of being sent. */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private static final String TAG = "Tracker";

	Tracker() {
	}

	public void sendView(String screenName) {
		Log.i(TAG, "sendView: " + screenName);
	}
}
