// Stand-in for the device's Google Maps add-on, which no registry serves: the activity base class.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
