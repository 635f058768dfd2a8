// Stand-in for the device's Google Maps add-on, which no registry serves: an overlay of markers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the bottom centre of the marker on its point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		marker.setBounds(-width / 2, -marker.getIntrinsicHeight(), width - width / 2, 0);
		return marker;
	}

	/** Reads the items through createItem; only populated items are drawn. */
	protected final void populate() {
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		synchronized (mItems) {
			mItems.clear();
			mItems.addAll(items);
		}
	}

	protected abstract OverlayItem createItem(int i);

	public abstract int size();

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point pixel = new Point();
		Projection projection = mapView.getProjection();
		synchronized (mItems) {
			for (OverlayItem item : mItems) {
				Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
				projection.toPixels(item.getPoint(), pixel);
				canvas.save();
				canvas.translate(pixel.x, pixel.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}
}
