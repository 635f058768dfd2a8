// Stand-in for the device's Google Maps add-on, which no registry serves: moves the map's camera.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		mMapView.mCenter = center;
		mMapView.postInvalidate();
	}

	public void setZoom(int zoom) {
		mMapView.mZoom = zoom;
		mMapView.postInvalidate();
	}
}
