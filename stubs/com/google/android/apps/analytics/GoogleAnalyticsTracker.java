// Stand-in for the Google Analytics v1 tracker (com.google.android.apps.analytics.GoogleAnalyticsTracker): logs each call, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String LOG_TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		Log.i(LOG_TAG, "session " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(LOG_TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackPageView(String page) {
		Log.i(LOG_TAG, "page " + page);
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.i(LOG_TAG, "var " + index + " " + name + "=" + value + " scope " + scope);
		return true;
	}

	/**
	 * Only logs and returns true, while the library's tracker sends its queued hits to Google
	 * Analytics on dispatch.
	 */
	public boolean dispatch() {
		Log.i(LOG_TAG, "dispatch");
		return true;
	}
}
