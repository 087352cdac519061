/*
 * Stores the application context in a static field when the app is created, so that static readers
 * can open named preferences files without being passed a context. onCreate must therefore run
 * before getGlobalString or getGlobalInt is called.
 */
package com.miretra.api;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context and reads the values that the rest of
 * the program stores in named shared preferences files (APP_GLOBALS).
 */
public class Globals extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static String getGlobalString(String name, String key) {
		return appContext.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * A missing key reads as 0 here and as null in getGlobalString, so an unset APP_ID comes back
	 * as 0.
	 */
	public static int getGlobalInt(String name, String key) {
		return appContext.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, 0);
	}
}
