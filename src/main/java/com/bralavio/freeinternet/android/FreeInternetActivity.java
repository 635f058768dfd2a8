/*
 * Main map activity. It picks a layout by screen width, wires five button tabs and keeps one
 * MapScreen that it reuses for the wifi, search and locator tabs; the About and Add tabs get a
 * fresh BaseScreen each time. At creation it asks GPSManager for a location and passes the result
 * to the map screen. Each resume starts a background thread: on first run it downloads data and
 * posts an overlay refresh to the main thread, then, if online, it requests points newer than the
 * last sync. Lifecycle calls are forwarded to mCurrentScreen, and the shared database is closed on
 * destroy.
 */
package com.bralavio.freeinternet.android;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.ConnectionManager;
import com.bralavio.freeinternet.android.manager.GPSManager;
import com.bralavio.freeinternet.android.manager.GPSManager.LocationResult;
import com.bralavio.freeinternet.android.ui.AboutScreen;
import com.bralavio.freeinternet.android.ui.AddPointScreen;
import com.bralavio.freeinternet.android.ui.BaseScreen;
import com.bralavio.freeinternet.android.ui.MapScreen;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FreeInternetActivity extends MapActivity implements OnClickListener {

	private LinearLayout mWifiButton;
	private LinearLayout mSearchButton;
	private LinearLayout mLocatorButton;
	private LinearLayout mAddButton;
	private LinearLayout mAboutButton;
	/**
	 * Only the About and Add branches assign this, so the map tabs leave it pointing at whichever
	 * of those screens was built last; it is the only screen that receives onResume, onPause and
	 * onDestroy.
	 */
	private BaseScreen mCurrentScreen;
	private LinearLayout mContentLayout;
	private GPSManager mGpsManager;
	private Location mCurLocation;
	private MapScreen mMapScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// A width of 240 gets main_smaller, 320 gets main_small, and 480 falls through to main.
		if (width <= 240) {
			setContentView(R.layout.main_smaller);
		} else if (width <= 320) {
			setContentView(R.layout.main_small);
		} else {
			setContentView(R.layout.main);
		}
		// This must follow setContentView, because findViewById only finds views once the chosen
		// layout is inflated.
		initFields();
		mContentLayout = (LinearLayout) findViewById(R.id.mainContentLayout);
		// The map screen is built before the GPS request, so the callback's setLocation never runs
		// on a null mMapScreen.
		mMapScreen = new MapScreen(mContentLayout, this);
		mMapScreen.createLayout();
		mGpsManager = new GPSManager();
		mGpsManager.getLocation(this, new LocationResult() {
			@Override
			public void gotLocation(Location location) {
				mCurLocation = location;
				mMapScreen.setLocation(mCurLocation);
			}
		});
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCurrentScreen != null) {
			mCurrentScreen.onDestroy();
		}
		// The database belongs to the AccessPointsManager singleton, so it is closed here rather
		// than by any screen.
		AccessPointsManager.getInstance().getSqlManager().closeDb();
	}

	private void initFields() {
		mWifiButton = (LinearLayout) findViewById(R.id.mainWifiButton);
		mWifiButton.setOnClickListener(this);
		mSearchButton = (LinearLayout) findViewById(R.id.mainSearchButton);
		mSearchButton.setOnClickListener(this);
		mLocatorButton = (LinearLayout) findViewById(R.id.mainLocatorButton);
		mLocatorButton.setOnClickListener(this);
		mAddButton = (LinearLayout) findViewById(R.id.mainAddButton);
		mAddButton.setOnClickListener(this);
		mAboutButton = (LinearLayout) findViewById(R.id.mainAboutButton);
		mAboutButton.setOnClickListener(this);
		mWifiButton.setSelected(true);
	}

	/**
	 * Each click handler calls this before selecting its own button, so exactly one tab shows as
	 * selected.
	 */
	private void clearSelection() {
		mWifiButton.setSelected(false);
		mSearchButton.setSelected(false);
		mLocatorButton.setSelected(false);
		mAddButton.setSelected(false);
		mAboutButton.setSelected(false);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, so the result is false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCurrentScreen != null) {
			mCurrentScreen.onResume();
		}
		mMapScreen.showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A missing preference defaults to true, so a fresh install downloads the info
				// once and then stores false.
				boolean isFirstRun = PreferenceManager.getDefaultSharedPreferences(FreeInternetActivity.this).getBoolean(
						getString(R.string.pref_first_run), true);
				if (isFirstRun) {
					ConnectionManager.getInstance().downloadInfo(FreeInternetActivity.this);
					PreferenceManager.getDefaultSharedPreferences(FreeInternetActivity.this).edit()
							.putBoolean(getString(R.string.pref_first_run), false).commit();
					// The handler is bound to the main looper because updateOverlays touches
					// views, and this code runs on the worker thread.
					Handler handler = new Handler(getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							mMapScreen.updateOverlays();
						}
					});
				}
				// The sync hands its points to the shared manager, so it must exist first.
				AccessPointsManager.getInstance(FreeInternetActivity.this);
				if (isOnline()) {
					// The fixed string only supplies the default start of the sync window. If
					// parsing fails, the current time is used instead.
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					Date firstDate;
					try {
						firstDate = format.parse("01/02/2012 09:00");
					} catch (ParseException e) {
						firstDate = new Date();
						e.printStackTrace();
					}
					// When no last-sync time is stored, the parsed fallback's milliseconds are
					// used.
					long lastSync = PreferenceManager.getDefaultSharedPreferences(FreeInternetActivity.this).getLong(
							getString(R.string.pref_last_sync), firstDate.getTime());
					ConnectionManager.getInstance().getNewPoints(new Date(lastSync), FreeInternetActivity.this);
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCurrentScreen != null) {
			mCurrentScreen.onPause();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mWifiButton) {
			clearSelection();
			mWifiButton.setSelected(true);
			// This null branch only matters if mMapScreen was never set, since onCreate always
			// builds it.
			if (mMapScreen == null) {
				mMapScreen = new MapScreen(mContentLayout, this);
			} else {
				// The map screen is reused across the three map tabs. Only the type passed to
				// updateLayout changes.
				mMapScreen.updateLayout(MapScreen.TYPE_MAP);
			}
			mMapScreen.createLayout();
		} else if (v == mSearchButton) {
			// Unlike the wifi branch, this branch updates the screen type before clearing the
			// selection; the order has no effect on the result.
			if (mMapScreen == null) {
				mMapScreen = new MapScreen(mContentLayout, this, MapScreen.TYPE_SEARCH);
			} else {
				mMapScreen.updateLayout(MapScreen.TYPE_SEARCH);
			}
			clearSelection();
			mSearchButton.setSelected(true);
			mMapScreen.createLayout();
		} else if (v == mLocatorButton) {
			if (mMapScreen == null) {
				mMapScreen = new MapScreen(mContentLayout, this, MapScreen.TYPE_LOCATOR);
			} else {
				mMapScreen.updateLayout(MapScreen.TYPE_LOCATOR);
			}
			clearSelection();
			mLocatorButton.setSelected(true);
			mMapScreen.createLayout();
		} else if (v == mAddButton) {
			// No long-press point or address exists for a button click, so both are passed as
			// null.
			goToAddScreen(null, null);
		} else if (v == mAboutButton) {
			clearSelection();
			mAboutButton.setSelected(true);
			mCurrentScreen = new AboutScreen(mContentLayout, this);
			mCurrentScreen.createLayout();
		}
	}

	/**
	 * Also called with a long-pressed map point and its address; a new AddPointScreen replaces
	 * mCurrentScreen each time.
	 */
	public void goToAddScreen(GeoPoint longpressLocation, String address) {
		clearSelection();
		mAddButton.setSelected(true);
		mCurrentScreen = new AddPointScreen(mContentLayout, this, longpressLocation, address);
		mCurrentScreen.createLayout();
	}

	public GPSManager getGpsManager() {
		return mGpsManager;
	}

}
