/*
 * Static helpers that write a log line joining method and message, check strings for emptiness,
 * and read the default preferences with a fallback.
 */
package com.miretra.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class FQUtils {

	/**
	 * Writes "method: message" to Android's log under tag, at the given priority (Log.DEBUG...).
	 */
	public static void logEvent(int priority, String tag, String method, String message) {
		Log.println(priority, tag, method + ": " + message);
	}

	/**
	 * Null counts as empty, but a string of only spaces does not.
	 */
	public static boolean isStringEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Reads a string from the app's default shared preferences.
	 */
	public static String getSharedPreference(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}
}
