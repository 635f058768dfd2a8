/*
 * Draws a list of GeoPoints as one stroked, antialiased path on the map. The constructor keeps the
 * list and sets up the paint once; draw converts every point through the map's current projection,
 * so the line follows panning and zooming.
 */
package com.bralavio.freeinternet.android.manager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

/**
 * Draws a route as one line through its points, placed with the map's projection at each draw.
 */
public class RouteMapOverlay extends Overlay {
	private final List<GeoPoint> mRoute;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteMapOverlay(List<GeoPoint> route, MapView mapView) {
		mRoute = route;
		mPaint.setColor(0xCC1565C0);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(5);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map calls draw once for the shadow pass and once for the normal pass; the line is
		// drawn only in the normal pass.
		if (shadow || mRoute.isEmpty()) {
			return;
		}
		Path path = new Path();
		// One Point is reused; toPixels overwrites it for each GeoPoint.
		android.graphics.Point pixel = new android.graphics.Point();
		Projection projection = mapView.getProjection();
		for (int i = 0; i < mRoute.size(); i++) {
			projection.toPixels(mRoute.get(i), pixel);
			if (i == 0) {
				path.moveTo(pixel.x, pixel.y);
			} else {
				path.lineTo(pixel.x, pixel.y);
			}
		}
		canvas.drawPath(path, mPaint);
	}
}
