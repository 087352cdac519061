/*
 * Lets the user pick one child app from a JSON list and returns its id to the caller. The caller
 * must pass a Bundle through init before onStart, which reads CHILD_JSON_ARRAY from it. When that
 * string is non-empty, onStart waits up to 30 seconds for a coarse location fix and then runs the
 * GET_FESTIVAL_INFO query. The result arrives in doAsyncCRUDCallback, which passes its heading and
 * description to displayChildrenList; that method fills the spinner with sorted titles and
 * preselects the child nearest the fix. onItemSelected maps the chosen title back to an id in
 * mChildId, which the Continue button returns as CHILD_APP_ID.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.widgets.sectionedlist.SectionListAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectActivity extends Activity implements AdapterView.OnItemSelectedListener, AsyncCRUDCallback {

	/**
	 * Static, so every instance shares it; it is the global application context when Globals
	 * provides one, otherwise the activity that last ran onCreate.
	 */
	private static Context 			appContext;
	
	/**
	 * Events in JSON array order, while mSpinnerList holds the same titles sorted, so positions
	 * differ between the two lists and selections are matched back by title.
	 */
	private ArrayList<Event>		mEventList;
	private ArrayList<String>		mSpinnerList;
    private EventArrayAdapter 		mChildAdapter;
    private SectionListAdapter 		sectionAdapter;
    private Spinner 				mSpinner;

	/**
	 * Id of the selected child. It stays 0 until a selection is reported, and Continue does
	 * nothing while it is not positive.
	 */
	private int 	 				mChildId;
    private String		 			childJsonArr;
    private Bundle 					mParams;
	/**
	 * Last location fix. It stays null when no provider is enabled or the 30-second timeout fires
	 * first, and then no child is ranked by distance.
	 */
	private Location 				mLocation;	

	private LocationManager locationManager;
	private LocationListener 		mLocationListener;
	/**
	 * Timeout task, kept in a field so the location listener and onStop can cancel it.
	 */
	private Runnable 				mNoFixQuery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_select);
		
		appContext = Globals.getAppContext();
		if (appContext == null) {
			appContext = this;
		}
		
		mEventList = new ArrayList<Event>();
		mSpinnerList = new ArrayList<String>();
		mSpinner = findViewById(R.id.app_select_list);
		mSpinner.setVisibility(View.VISIBLE);
		mSpinner.setOnItemSelectedListener(this);

        Button appContinue = findViewById(R.id.app_continue_btn);
        appContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If an item was selected, return its id to the caller and close
				Intent i = new Intent();
				i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Splash");
				
	    		// Children with ids that are not positive are never listed, so this also blocks
	    		// Continue before any selection.
	    		if (mChildId > 0) {
					i.putExtra("CHILD_APP_ID", mChildId);
					// When this activity is embedded in a parent activity, the result must be set
					// on the parent for the caller to receive it.
					if(getParent() == null) {
					    setResult(Activity.RESULT_OK, i);
					} else {
					    getParent().setResult(Activity.RESULT_OK, i);
					}
					((Activity) v.getContext()).finish();
	    		}
			}
		});
        
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocation = null;
        mChildId = 0;

	}
		
    @Override
    public void onStart() {
        super.onStart();
		FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onStart", "Enter");
        
        // mParams is only set by init, so init must run before onStart.
        if (mParams.containsKey("CHILD_JSON_ARRAY")) {
            childJsonArr = mParams.getString("CHILD_JSON_ARRAY");
        }
        
        if (!FQUtils.isStringEmpty(childJsonArr)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Passing true limits the choice to enabled providers; an empty result means nothing
            // can supply a fix.
            String provider = locationManager.getBestProvider(criteria, true);
    		FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onCreate", "provider: " + provider);
            
            final ContentValues cvDB = new ContentValues();
        	// The application id from the globals is the only query parameter.
        	cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));

            if (FQUtils.isStringEmpty(provider)) {
            	// If no location provider is available, just run the query.
            	new AsyncCRUD(appContext, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_FESTIVAL_INFO, cvDB).run();
            }
            else {
            	// Otherwise, request a location update so we can choose the default (current or closest) app.
	            // Zero minTime and zero minDistance ask for the first fix as soon as possible. The
	            // listener unregisters itself on that fix, or onStop does, so the query runs only once.
	            locationManager.requestLocationUpdates(provider, 0, 0, mLocationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						mLocation = location;
						locationManager.removeUpdates(this);
						// Cancelling the timeout keeps the query from running a second time after
						// the fix has arrived.
						mSpinner.removeCallbacks(mNoFixQuery);
		            	new AsyncCRUD(appContext, AppSelectActivity.this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_FESTIVAL_INFO, cvDB).run();
					}
					
					@Override
					public void onProviderDisabled(String s) {}
					
					@Override
					public void onProviderEnabled(String s) {}
					
					@Override
					public void onStatusChanged(String s, int status, Bundle bundle) {}
	            	
	            });
	            // Without a fix in 30 seconds, the query runs anyway and the first title is selected.
	            mSpinner.postDelayed(mNoFixQuery = new Runnable() {
	            	@Override
	            	public void run() {
	            		// Stops listening so that a fix arriving after the timeout cannot start
	            		// the query again.
	            		locationManager.removeUpdates(mLocationListener);
	            		new AsyncCRUD(appContext, AppSelectActivity.this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_FESTIVAL_INFO, cvDB).run();
	            	}
	            }, 30000);
            }
        }
    }   
        
    @Override
    public void onStop() {
        super.onStop();
        // A fix still awaited is asked for again when onStart runs.
        if (mLocationListener != null) locationManager.removeUpdates(mLocationListener);
        // Cancels a pending timeout so the query is not started while the activity is stopped.
        mSpinner.removeCallbacks(mNoFixQuery);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void displayChildrenList(String heading, String desc) {
    	int distanceTo;
    	// Starts at the largest int so the first child with coordinates always becomes the
    	// closest.
    	int closestDistance = Integer.MAX_VALUE;
    	String closestChildName = null;
    	
		try {
			
	    	JSONArray childJArray = new JSONArray(childJsonArr);

	    	if(childJArray.length() > 0) {
	        	
	            TextView tvTitle = findViewById(R.id.title);
	            tvTitle.setText(heading);
	
	            TextView tvDesc = findViewById(R.id.app_select_desc);
	            tvDesc.setText(desc);
	
	            ImageView ivIcon = findViewById(R.id.title_icon);
	            ivIcon.setVisibility(View.GONE);
	            
	            // Lower-cased so it matches the locale keys inside each child object; "en" is used
	            // when no preference is stored.
	            String localeStr = FQUtils.getSharedPreference(appContext, "LOCALE", "en").toLowerCase();
	            
	            // One Location object is reused for every child, with its coordinates overwritten
	            // before each distance check.
	            final Location childLoc = new Location("mra");
	            
	            // A result delivered again, when onStart runs again, replaces the children shown.
	            mEventList.clear();
	            mSpinnerList.clear();
					            
		    	for(int i=0; i < childJArray.length(); i++) {
		    		JSONObject childJObj = childJArray.getJSONObject(i);
		    		
		    		int childId = 0;
		    		if (childJObj.has("id")) 
		    			childId = childJObj.getInt("id");
		    		
		    		// Entries without an id, or with an id of zero or less, are skipped entirely.
		    		if (childId >  0) {
				        FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onStart", "id: " + childId);

		    			String childLocale = localeStr;
		    			// isNull is true both for a missing key and for a JSON null. The code then
		    			// falls back to "en", and if that is absent too, getJSONObject throws and
		    			// the whole display stops.
		    			if (childJObj.isNull(childLocale)) {
		    				childLocale = "en";
		    			}
		    			JSONObject jObj = childJObj.getJSONObject(childLocale);
		    			
		    			Event event = new Event();
		    			event.setId(childId);
		    			event.setTitle(jObj.getString("title"));
		                event.setOrderBy("TITLE");
		                
		                // Get the first character as a section header string.
	                	String sectChar = event.getTitle().substring(0, 1).toUpperCase();
	                	if (sectChar.matches("[0-9]")){
	                	}
		    			
			            mEventList.add(event);
			            mSpinnerList.add(event.getTitle());
			            
			            double dLat = 0.0;
			            if (!childJObj.isNull("avgPlaceLatitude")) dLat = Double.parseDouble(childJObj.getString("avgPlaceLatitude"));
			            double dLon = 0.0;
			            if (!childJObj.isNull("avgPlaceLongitude")) dLon = Double.parseDouble(childJObj.getString("avgPlaceLongitude")); 
			            // A coordinate of exactly 0.0 counts as missing, so such a child is never
			            // chosen as the closest.
			            if (mLocation != null && dLat != 0.0 && dLon != 0.0) {
			            	childLoc.setLatitude(dLat);
			            	childLoc.setLongitude(dLon);
			            	// Distance in metres, truncated by the cast, so 1234.7 m becomes 1234.
			            	// The strict comparison keeps the earlier child on a tie.
			            	distanceTo = (int)mLocation.distanceTo(childLoc);
			            	if (distanceTo < closestDistance) {
			            		closestDistance = distanceTo;
			            		closestChildName = event.getTitle();
			            	}
			            }
		    		}
		    	}
            
		 
		    	// Only the title strings are sorted; mEventList keeps the JSON order.
		    	Collections.sort(mSpinnerList);

                FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "onStart", "closestChildName: " + closestChildName);
		    	
            	ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpinnerList);
            	listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    	mSpinner.setAdapter(listAdapter);

		    	// Find position of the closest child, if any
		    	int spinnerId = 0;
		    	if (!FQUtils.isStringEmpty(closestChildName)) {
			    	for(String item : mSpinnerList) {
			    		if (item.equals(closestChildName)) {
			    			// The spinner reports this selection through onItemSelected, which
			    			// sets mChildId.
			    			mSpinner.setSelection(spinnerId, true);
				    		return;
			    		}
			    		spinnerId++;
			    	}
			    	return;
		    	}
	    		mSpinner.setSelection(spinnerId, true);
	    	}
	    	
    	} catch (JSONException e) {
    		// The exception is only printed. The spinner keeps its previous adapter, because the
    		// new adapter is set only after the loop finishes.
    		e.printStackTrace();
    	}
    }
    
	public void init(Bundle params) {
		mParams = params;
	}

	@Override
	public void onBackPressed() {
		// Ensure back is disabled
	}

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    	
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	// The position indexes the sorted title list, not mEventList.
    	String childName = mSpinnerList.get(position);
    	
    	// With duplicate titles, the first matching event in JSON order supplies the id.
    	for (int i = 0; i < mEventList.size(); i ++) {
    		Event event = mEventList.get(i);
    		if (event != null) {
    			if (childName.equals(event.getTitle())) {
    				mChildId = event.getId();
    				break;
    			}
    		}
    	}
    }

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult,
			ContentValues cv) {
		FQUtils.logEvent(Log.DEBUG, "AppSelectActivity", "doAsyncCRUDCallback", "queryId: " + queryId);
    	// A null cursor, or one with no rows, leaves the screen unchanged and the spinner empty.
    	if(qryResult != null) {   		
            switch (queryId) {
            // Process the query result based on which query type we're executing
            case GET_FESTIVAL_INFO:
            	if (qryResult.getCount() > 0) {
            		// Only the first row is read, for the heading and description columns.
            		qryResult.moveToFirst();

            		String childSelectHeading = qryResult.getString(qryResult.getColumnIndex("CHILD_SELECT_HEADING"));
            		String childSelectDesc = qryResult.getString(qryResult.getColumnIndex("CHILD_SELECT_DESC"));
            		
            		displayChildrenList(childSelectHeading, childSelectDesc);
    	        }
            	break;
            default:
            	break;
            }
    	}
	}
}
