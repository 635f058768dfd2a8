/*
 * Shows map markers from a list and opens a three-button dialog for the titled marker nearest a
 * tap. Items go into mOverItemArray through addOverlay, which calls populate at once, or through
 * addOverlayNoRefresh followed by one refresh or populateMap. Populate makes the base class read
 * size and createItem, so items added without it are not drawn or tapped. A tap picks the closest
 * titled item within mTolerance and builds the dialog, whose buttons send clicks to the MapScreen
 * given by setmMapScreen, so that must be set before the first tap.
 */
package com.bralavio.freeinternet.android.manager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.bralavio.freeinternet.android.R;
import com.bralavio.freeinternet.android.ui.MapScreen;

import java.util.ArrayList;

public class MapItemizedOverlay extends ItemizedOverlay {
    private ArrayList<OverlayItem> mOverItemArray= new ArrayList<OverlayItem>();
    private Context mContext;
    private MapScreen mMapScreen;
    private Dialog mOptionsDialog;
    /**
     * Tap radius in E6 units (millionths of a degree) on each axis separately, so 1200 is 0.0012
     * degrees and the check is a box, not a circle.
     */
    private int mTolerance = 1200;

    public MapItemizedOverlay(Drawable drawable, Context context) {
        super(boundCenterBottom(drawable));
        mContext = context;
    }

    public void setmMapScreen(MapScreen mapScreen){
        this.mMapScreen = mapScreen;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        // At least one item must be present when a tap arrives, since item 0 is read first. If
        // that item is titled MapScreen.USER_LOCATION, no dialog is shown and only the default tap
        // handling runs.
        if (!mOverItemArray.get(0).getTitle().equals(MapScreen.USER_LOCATION)) {
            OverlayItem marker = null;
            GeoPoint tapPos = null;
            // The best distances start at the tolerance, so the first item inside the box always
            // becomes the marker. A later item replaces it only if it is nearer on both axes: with
            // the best at (lat 500, lon 900), an item at (300, 1000) is skipped, so list order can
            // decide the pick.
            int minDistanceLongitude = mTolerance;
            int minDistanceLatitude = mTolerance;
            for(OverlayItem locationPoint : mOverItemArray){
                // Only items with a title (a hotspot's id) can be picked, not the person marker.
                if (locationPoint.getTitle() != null && locationPoint.getTitle().length() > 0) {
                    GeoPoint currentTapPos = locationPoint.getPoint();
                    int currentDistanceLongitude = Math.abs(currentTapPos.getLongitudeE6() - p.getLongitudeE6());
                    int currentDistanceLatitude = Math.abs(currentTapPos.getLatitudeE6() - p.getLatitudeE6());
                    if(currentDistanceLongitude < mTolerance && currentDistanceLatitude < mTolerance){
                        if(currentDistanceLongitude < minDistanceLongitude
                                && currentDistanceLatitude < minDistanceLatitude){
                            minDistanceLongitude = currentDistanceLongitude;
                            minDistanceLatitude = currentDistanceLatitude;
                            tapPos = currentTapPos;
                            marker = locationPoint;
                        }
                    }
                }
            }
            if(tapPos!= null){
                showOptionsDialog(marker);
            }
            // The base tap handling runs whether or not a dialog was shown.
            return super.onTap(p, mapView);
        } else {
            return super.onTap(p, mapView);
        }
    }
    public void addOverlay(OverlayItem item) {
        mOverItemArray.add(item);
        this.populate();
    }

    public void populateMap() {
        this.populate();
    }

    public void addOverlayNoRefresh(OverlayItem item) {
        mOverItemArray.add(item);
    }

    public void refresh() {
        this.populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverItemArray.get(i);
    }

    @Override
    public int size() {
        return mOverItemArray.size();
    }

    /**
     * Builds a new dialog on each tap and keeps only the latest in mOptionsDialog for
     * dismissOptionsDialog. All three buttons carry the marker's title as their tag and share
     * MapScreen as listener, so the listener reads the item's title from the clicked view; the
     * snippet becomes the dialog title.
     */
    private void showOptionsDialog(OverlayItem marker){
        mOptionsDialog = new Dialog(mContext);
        mOptionsDialog.setContentView(R.layout.on_tab_dialog);
        mOptionsDialog.setTitle(marker.getSnippet());

        Button directonsBtn = (Button)mOptionsDialog.findViewById(R.id.directionButton);
        directonsBtn.setOnClickListener(mMapScreen);
        directonsBtn.setTag(marker.getTitle());

        Button infoBtn = (Button)mOptionsDialog.findViewById(R.id.infoButton);
        infoBtn.setOnClickListener(mMapScreen);
        infoBtn.setTag(marker.getTitle());

        Button rateBtn = (Button)mOptionsDialog.findViewById(R.id.rateButton);
        rateBtn.setOnClickListener(mMapScreen);
        rateBtn.setTag(marker.getTitle());
        mOptionsDialog.show();
    }

    public void dismissOptionsDialog() {
        if (mOptionsDialog != null) {
            mOptionsDialog.dismiss();
        }
    }
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass is drawn, so markers appear without shadows.
        if (!shadow) {
            super.draw(canvas, mapView, false);
        }
    }
}
