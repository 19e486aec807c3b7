package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the maps library: the activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
