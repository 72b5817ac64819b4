/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): MapActivity, the Activity a
 * map screen extends. It adds only the question the map service asked of every map screen. A
 * MapView of this stand-in works in any Activity; it does not need this class.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Unlike the add-on's MapActivity, this class sets up no map service for its MapViews.
 */
public abstract class MapActivity extends Activity {

	public MapActivity() {
	}

	/** Whether the screen shows a route (driving directions). */
	protected abstract boolean isRouteDisplayed();
}
