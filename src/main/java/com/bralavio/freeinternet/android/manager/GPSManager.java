/*
 * Gets one location fix from the GPS and network providers and hands it to a LocationResult
 * callback. getLocation registers a listener on each enabled provider and schedules
 * GetLastLocation on a Timer. Whichever side runs first reports, with TimerTask.cancel settling
 * the race, and all updates are then removed. If no live fix arrives within 90 seconds, the task
 * reports the newer last-known fix, or null. cancelLocationUpdates needs a prior getLocation call,
 * since the LocationManager is only fetched there.
 */
package com.bralavio.freeinternet.android.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class GPSManager {
	private Timer mTimer;
	/**
	 * Shared by both listeners; cancel() returning true means the timer task had not yet run, so
	 * the listener may report.
	 */
	private TimerTask mLastLocationTask;
	private LocationManager mLocationManager;
	private LocationResult mLocationResult;
	private boolean mGps_enabled = false;
	private boolean mNetwork_enabled = false;
	private Location mLocation;
	
	public boolean getLocation(Context context, LocationResult result) {		
		mLocationResult = result;
		
		if (mLocationManager == null)
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		//exceptions will be thrown if provider is not permitted.
		try {
			// If a provider check throws, the flag keeps its earlier value, which is false on
			// first use.
			mGps_enabled=mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}
		try {
			mNetwork_enabled=mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}
		
		//don't start listeners if no provider is enabled
		if (!mGps_enabled && !mNetwork_enabled) {
			// Returns with no listeners registered and no timer started, so the callback is never
			// invoked for this call.
			return false;
		}
				
		// A minimum time and distance of 0 accept the very first update, which ends the wait.
		if (mGps_enabled)
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		if (mNetwork_enabled)
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);					
		
		// A new Timer is made on each call. Its thread runs GetLastLocation, so a fallback result
		// arrives off the caller's thread.
		mTimer = new Timer();
		
		//in one and a half minute get last location
		mLastLocationTask = new GetLastLocation();
		mTimer.schedule(mLastLocationTask, 90000);
		return true;
	}//end Location
	
	//cancel location updates
	public void cancelLocationUpdates(){
		if (mTimer != null)
			mTimer.cancel();
		mLocationManager.removeUpdates(locationListenerNetwork);
		mLocationManager.removeUpdates(locationListener);
	}//end cancel location updates
	
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// A fix reports only while the fallback task has not started; else the task reports.
			if (!mLastLocationTask.cancel())
				return;
			// Stopping the timer ends its thread once the live fix has won.
			mTimer.cancel();
			mLocationResult.gotLocation(location);
			// Removing both listeners stops the other provider from delivering a second result.
			mLocationManager.removeUpdates(locationListenerNetwork);
			mLocationManager.removeUpdates(locationListener);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};//end location listener
	
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			// A fix reports only while the fallback task has not started; else the task reports.
			if (!mLastLocationTask.cancel())
				return;
			mTimer.cancel();
			//set location
			mLocation = location;
			//notify result
			mLocationResult.gotLocation(location);
			//unregister listeners
			mLocationManager.removeUpdates(locationListenerNetwork);
			mLocationManager.removeUpdates(locationListener);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};//end location listener

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			// Listeners are removed first so that no live fix reaches the callback once the
			// fallback has started.
			mLocationManager.removeUpdates(locationListener);
			mLocationManager.removeUpdates(locationListenerNetwork);

			Location net_location=null, gps_location=null;
			if(mGps_enabled)
				gps_location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(mNetwork_enabled)
				net_location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			//if there are both values use the latest one
			if(gps_location!=null && net_location!=null){
				// The newer fix wins by getTime. A GPS time of 1000 and a network time of 2000
				// report the network fix, and equal times also pick the network fix.
				if(gps_location.getTime()>net_location.getTime())
					mLocationResult.gotLocation(gps_location);
				else
					mLocationResult.gotLocation(net_location);
				return;
			}

			if(gps_location!=null) {
				mLocationResult.gotLocation(gps_location);
				return;
			}
			if(net_location!=null) {
				mLocationResult.gotLocation(net_location);
				return;
			}
			// Neither provider had a last-known fix, so the callback receives null and must handle
			// it.
			mLocationResult.gotLocation(null);
		}
	}//end get last location class

	public static interface LocationResult{
		void gotLocation(Location location);
	}//end location result
}//end GPSManager
