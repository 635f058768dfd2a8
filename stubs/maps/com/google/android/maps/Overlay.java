// Stand-in for the device's Google Maps add-on, which no registry serves: a layer drawn on the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was handled, so the overlays below do not get it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
