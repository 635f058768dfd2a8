// Stand-in for the device's Google Maps add-on, which no registry serves: a plain map surface with
// no tiles. It draws its overlays, pans with a drag and hands a tap to the overlays, top first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int TOUCH_SLOP = 10;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mPanning;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapView(Context context, String apiKey) {
		super(context);
		setBackgroundColor(0xFFE8E4D8);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	/** The stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mPanning = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mPanning |= Math.abs(event.getX() - mDownX) > TOUCH_SLOP || Math.abs(event.getY() - mDownY) > TOUCH_SLOP;
			if (mPanning) {
				mController.setCenter(getProjection().fromPixels((int) (getWidth() / 2 - event.getX() + mLastX),
						(int) (getHeight() / 2 - event.getY() + mLastY)));
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mPanning) {
				GeoPoint tapped = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(tapped, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
