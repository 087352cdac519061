/*
 * Tests the child-app choice screen under Robolectric. Each test starts with APP_ID 42 and a
 * package name in APP_GLOBALS, a matching FESTIVAL_INFO row, and location turned off. The start
 * helper passes a JSON array of children through init, starts the activity and drains the main
 * looper. Individual tests turn location on, change the locale or delete the row to reach the
 * other paths.
 */
package com.miretra.api.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretra.api.R;
import com.miretra.async.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppSelectActivityTest {

	/**
	 * Four children. Id 0 is expected to be dropped, which leaves three. The coordinates are
	 * 10/10, 50/50 and 0.0/0.0, and only Alpha has a DE title.
	 */
	private static final String CHILDREN = "[{id:3, en:{title:'Zeta'}, avgPlaceLatitude:'10', avgPlaceLongitude:'10'},"
			+ "{id:0, en:{title:'Nil'}},"
			+ "{id:5, en:{title:'Alpha'}, de:{title:'Alpha DE'}, avgPlaceLatitude:'50', avgPlaceLongitude:'50'},"
			+ "{id:7, en:{title:'Mid'}, avgPlaceLatitude:'0.0', avgPlaceLongitude:'0.0'}]";

	private Application app;
	private ShadowLocationManager locations;
	private ActivityController<AppSelectActivity> controller;

	@Before
	public void writeParentData() {
		app = RuntimeEnvironment.getApplication();
		// APP_ID 42 matches the row inserted below, and PACKAGE_NAME forms the result component.
		// commit() writes synchronously, so the activity sees both values.
		app.getSharedPreferences("APP_GLOBALS", Context.MODE_PRIVATE).edit()
				.putInt("APP_ID", 42).putString("PACKAGE_NAME", "com.miretra.fest").commit();
		ContentValues row = new ContentValues();
		row.put("ID", 42);
		row.put("CHILD_SELECT_HEADING", "Pick a festival");
		row.put("CHILD_SELECT_DESC", "The nearest is chosen");
		DBHelper db = new DBHelper(app);
		db.getWritableDatabase().insert("FESTIVAL_INFO", null, row);
		db.close();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Location is off by default, so most tests take the path where no provider is available.
		locations.setLocationEnabled(false);
	}

	/** Starts the activity the way its caller does: create, init with the children, start. */
	private Activity start(String children) {
		Bundle params = new Bundle();
		params.putString("CHILD_JSON_ARRAY", children);
		controller = Robolectric.buildActivity(AppSelectActivity.class).create();
		// init runs between create and start, so the children are in place when onStart runs.
		controller.get().init(params);
		controller.start().resume().visible();
		// Runs any work posted to the main thread before the assertions look at the views.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Leaves the screen and comes back to it, so that onStart runs again. */
	private void leaveAndReturn() {
		controller.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Spinner spinner(Activity activity) {
		return activity.findViewById(R.id.app_select_list);
	}

	@Test
	public void opensChoiceScreen() {
		// The activity is created but never initialised or started, so this test checks only the
		// initial layout.
		Activity activity = Robolectric.buildActivity(AppSelectActivity.class).create().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_icon).getVisibility());
		assertEquals("Continue", text(activity, R.id.app_continue_btn));
		assertEquals(View.VISIBLE, spinner(activity).getVisibility());
	}

	@Test
	public void loadsSortedChildrenAndSelectsFirstWithoutProvider() {
		Activity activity = start(CHILDREN);
		assertEquals("Pick a festival", text(activity, R.id.title));
		assertEquals("The nearest is chosen", text(activity, R.id.app_select_desc));
		// The title icon is visible at creation and is expected to be hidden once the heading has
		// loaded.
		assertEquals(View.GONE, activity.findViewById(R.id.title_icon).getVisibility());
		Spinner spinner = spinner(activity);
		assertEquals(3, spinner.getCount());
		// The children are sorted by title as Alpha, Mid, Zeta, and the id 0 child is left out.
		assertEquals("Alpha", spinner.getItemAtPosition(0));
		assertEquals("Mid", spinner.getItemAtPosition(1));
		assertEquals("Zeta", spinner.getItemAtPosition(2));
		assertEquals(0, spinner.getSelectedItemPosition());
		leaveAndReturn();
		// Returning to the screen must not add the children a second time.
		assertEquals(3, spinner.getCount());
	}

	@Test
	public void preselectsNearestChildAfterFixSkippingZeroCoordinates() {
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity activity = start(CHILDREN);
		// With a provider on, the list stays empty while a fix is awaited.
		assertEquals(0, spinner(activity).getCount());
		controller.pause().stop();
		// Stopping must remove the location listener, and resuming must register exactly one
		// again.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		controller.restart().resume();
		assertEquals(1, locations.getLocationUpdateListeners().size());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// From 0.1/0.1 the child Mid at 0.0/0.0 would be nearest, but zero coordinates are
		// skipped, so Zeta at 10/10 beats Alpha at 50/50.
		here.setLatitude(0.1);
		here.setLongitude(0.1);
		locations.simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Zeta", spinner(activity).getSelectedItem());
	}

	@Test
	public void showsChildrenWithFirstSelectedWhenNoFixArrives() {
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Spinner spinner = spinner(start(CHILDREN));
		// After thirty seconds with no fix, the list is expected to fill anyway, with the first
		// item selected and the listener removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(3, spinner.getCount());
		assertEquals("Alpha", spinner.getSelectedItem());
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void titlesFallBackToEnPerChild() {
		// With LOCALE set to DE, Alpha uses its de title, while Mid has none and falls back to en.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOCALE", "DE").commit();
		Spinner spinner = spinner(start(CHILDREN));
		assertEquals("Alpha DE", spinner.getItemAtPosition(0));
		assertEquals("Mid", spinner.getItemAtPosition(1));
	}

	@Test
	public void continueReturnsPickedChildAndFinishes() {
		Activity activity = start(CHILDREN);
		// Position 2 is Zeta, which has id 3, so the result carries CHILD_APP_ID 3.
		spinner(activity).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.app_continue_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The result class is the PACKAGE_NAME value followed by .Splash.
		assertEquals("com.miretra.fest.Splash", result.getComponent().getClassName());
		assertEquals(3, result.getIntExtra("CHILD_APP_ID", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nothingShownAndContinueIdleWithoutRowOrChildren() {
		DBHelper db = new DBHelper(app);
		// With the row deleted there is no heading. Both a full and an empty child array must then
		// show nothing, and Continue must neither set a result nor finish the screen.
		db.getWritableDatabase().delete("FESTIVAL_INFO", null, null);
		db.close();
		for (Activity activity : new Activity[] { start(CHILDREN), start("[]") }) {
			assertEquals("", text(activity, R.id.title));
			assertEquals(0, spinner(activity).getCount());
			activity.findViewById(R.id.app_continue_btn).performClick();
			assertNull(shadowOf(activity).getResultIntent());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void backLeavesScreenOpen() {
		Activity activity = start(CHILDREN);
		// A full back press, key down and then key up, must not finish the screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}
}
