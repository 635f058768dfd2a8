// Stand-in for the device's Google Maps add-on, which no registry serves: converts between screen
// pixels and points with the Mercator projection, from the map's centre, zoom and size.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;
	private final double mWorldSize;

	Projection(MapView mapView) {
		mMapView = mapView;
		mWorldSize = 256 * Math.pow(2, mapView.mZoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * mWorldSize;
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * mWorldSize;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = worldX(mMapView.mCenter) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(mMapView.mCenter) + y - mMapView.getHeight() / 2.0;
		double lon = wx / mWorldSize * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / mWorldSize))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in) - worldX(mMapView.mCenter) + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(mMapView.mCenter) + mMapView.getHeight() / 2.0);
		return out;
	}
}
