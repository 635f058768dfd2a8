/*
 * Map view that reports a long press as a map point plus a reverse-geocoded address. Each touch
 * goes through handleLongpress before normal map handling: a down event starts a one-second timer,
 * and a pan that moves the map centre, a lift or a second finger cancels it. When the timer fires,
 * its task turns the pixel into a GeoPoint, asks Geocoder for one address and calls the listener
 * from setOnLongpressListener, which must be set before any press lasts that long.
 */
package com.bralavio.freeinternet.android.manager;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyCustomMapView extends MapView{
	static final int LONGPRESS_THRESHOLD = 1000;//in millis

	public interface OnLongpressListener{
	    public void onLongpress(MapView view, GeoPoint longpressLocation, String address);
	}

	private Timer longpressTimer = new Timer();
	private GeoPoint lastMapCenter;
	private Context context;
	private OnLongpressListener longpressListener;

	public MyCustomMapView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	}

	public MyCustomMapView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);   
	    this.context = context;
	}

	public MyCustomMapView(Context context, String apiKey) {
	    super(context, apiKey);
	    this.context = context;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public void setOnLongpressListener(OnLongpressListener listener){
	    this.longpressListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    handleLongpress(event);
	    return super.onTouchEvent(event);
	}

	private void handleLongpress(final MotionEvent event){
	    if (event.getAction() == MotionEvent.ACTION_DOWN){
	        // A cancelled Timer cannot schedule again, so each press gets a fresh one.
	        longpressTimer = new Timer();
	        // Read now: the event is recycled once it has been dispatched.
	        final int x = (int) event.getX(), y = (int) event.getY();
	        longpressTimer.schedule(new TimerTask(){
	            public void run(){
	                // Runs on the Timer's own thread, not the UI thread, and so does the listener
	                // call below.
	                GeoPoint longpressLocation = 
	                    getProjection().fromPixels(x, y);
	                Geocoder gc = new Geocoder(context);
	                List<Address> addresses = null;
	                try {
	                    // Geocoder takes degrees, so the E6 values are divided: 52520000 becomes
	                    // 52.52.
	                    addresses = gc.getFromLocation(
                            longpressLocation.getLatitudeE6() / 1E6, 
                            longpressLocation.getLongitudeE6() / 1E6, 
                            1);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                // Lines of the first address are joined with a newline after each; with no
	                // result or a failed lookup the listener gets an empty string.
	                StringBuilder sb = new StringBuilder();
	                if (addresses != null && addresses.size() > 0) {
	                    Address address = addresses.get(0);
	                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
	                    sb.append(address.getAddressLine(i)).append("\n");
	                }
	                String addressString = sb.toString();
                
                longpressListener.onLongpress(
                        MyCustomMapView.this, 
                        longpressLocation, 
                        addressString);

	            }
	        }, LONGPRESS_THRESHOLD);
	        // Recorded so a later move cancels only when the map actually panned; a finger wobble
	        // that leaves the centre unchanged keeps the press alive.
	        lastMapCenter = getMapCenter();
	    }
	    if (event.getAction() == MotionEvent.ACTION_MOVE){
	        if (!getMapCenter().equals(lastMapCenter)){
	            longpressTimer.cancel();
	        }
	        lastMapCenter = getMapCenter();
	    }
	    if (event.getAction() == MotionEvent.ACTION_UP){
	        longpressTimer.cancel();
	    }
	    // Any event with more than one pointer cancels, so a pinch never counts as a long press.
	    if (event.getPointerCount() > 1){//multi-touch
	        longpressTimer.cancel();
	    }
	}
}
