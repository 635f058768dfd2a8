/*
 * Shows a map of access points as coloured markers and lets the user search addresses, list the
 * nearest points and get walking or driving routes to them. The constructor inflates the layout,
 * wires the buttons and registers a receiver; each points-received broadcast rebuilds the markers
 * through updateOverlays. setLocation feeds mLocation, which the closest-points, direction and
 * locator paths read. mOurOverlay holds the single person marker, and each locate or route method
 * swaps it. directToPoint downloads a route on a worker thread, stores it in mRoad, then signals
 * mHandler, which adds a RouteMapOverlay on top.
 */
package com.bralavio.freeinternet.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.bralavio.freeinternet.android.FreeInternetActivity;
import com.bralavio.freeinternet.android.R;
import com.bralavio.freeinternet.android.data.AccessPoint;
import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.ConnectionManager;
import com.bralavio.freeinternet.android.manager.MapItemizedOverlay;
import com.bralavio.freeinternet.android.manager.MyCustomMapView;
import com.bralavio.freeinternet.android.manager.RoadProvider;
import com.bralavio.freeinternet.android.manager.RouteMapOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen content is the inflated map_screen layout kept in mMainLayout; the same instance also
 * serves as click listener for its own buttons and for buttons whose tag carries an access point
 * id.
 */
public class MapScreen extends BaseScreen implements View.OnClickListener {

	/**
	 * Display modes read by updateLayout and setLocation: plain map with buttons, address search
	 * bar, or centring on the user's position.
	 */
	public static final int TYPE_MAP = 1, TYPE_SEARCH = 2, TYPE_LOCATOR = 3;

	public static final int OUR_ID = 10000;

	/**
	 * Title of the overlay item for the user's own marker in locator mode.
	 */
	public static final String USER_LOCATION = "user_location";

	private MyCustomMapView mMapView;

	/**
	 * Initial map centre, in microdegrees (degrees times 1E6) as GeoPoint expects.
	 */
	private static GeoPoint centralPoint = new GeoPoint(42633959, 25378418);

	/**
	 * Upper bound passed to Geocoder, so a search lists at most five addresses.
	 */
	private static int MAX_SEARCH_RESULT = 5;

	/**
	 * Last known user position; null until setLocation is called, and the direction and
	 * closest-points buttons refuse to work while it is null.
	 */
	private Location mLocation;

	private LayoutInflater li;

	/**
	 * The only person or searched-address marker; every method that places one first removes the
	 * previous instance from the map.
	 */
	private MapItemizedOverlay mOurOverlay;

	/**
	 * Written by the route thread just before mHandler is signalled, then read by handleMessage.
	 */
	private ArrayList<GeoPoint> mRoad;

	private RelativeLayout mSearchLayout;

	private LinearLayout mButtonsLayout;

	private ImageButton mSearchButton;

	private EditText mSearchEditText;

	private Button mRefreshButton, mClosestPointsButton;
	/**
	 * Kept from the last search so a tap on position n in the results list maps back to the same
	 * Address.
	 */
	private List<Address> foundAddresses;

	/**
	 * Shown on refresh and dismissed by the points receiver once new points arrive.
	 */
	private ProgressDialog mDialog;

	/**
	 * Rebuilds markers after ConnectionManager broadcasts ACTION_POINTS_RECEIVED.
	 */
	private BroadcastReceiver mReceivedPointReceiver;

	// Draws the route once it has been fetched and parsed
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each route is added on top of the existing overlays. The direction button calls
			// removeRoute before asking for a new route, and so does the closest list.
			RouteMapOverlay mapOverlay = new RouteMapOverlay(mRoad, mMapView);
			List<Overlay> listOfOverlays = mMapView.getOverlays();
			listOfOverlays.add(mapOverlay);
			mMapView.invalidate();
		}
	};

	/**
	 * Replaced by a freshly built AlertDialog each time a result or mode list is shown, so dismiss
	 * always targets the latest list.
	 */
	private Dialog mResultsDialog, mOptionsDialog;

	private Geocoder mGeoCoder;

	private int type = TYPE_MAP;

	/**
	 * Access point resolved from the tag of the last clicked view; reset to null on every click
	 * and used by the direction, info and rate actions.
	 */
	private AccessPoint accessPoint = null;

	public MapScreen(LinearLayout view, FreeInternetActivity context) {
		super(view, context);
		// Placeholder dialogs keep both fields non-null until the first list dialog is built.
		mResultsDialog = new Dialog(mContext);
		mOptionsDialog = new Dialog(mContext);
		mGeoCoder = new Geocoder(context);
		mDialog = new ProgressDialog(context);
		
		mDialog.setMessage(context.getString(R.string.text_please_wait));
		 // Marks the sync time as now, so the next refresh asks only for points newer than this
		 // moment, then redraws all markers.
		 mReceivedPointReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				mDialog.dismiss();
				PreferenceManager.getDefaultSharedPreferences( mContext)
				.edit().putLong(mContext.getString(R.string.pref_last_sync), System.currentTimeMillis()).commit();
				AccessPointsManager.getInstance( mContext);
				updateOverlays();
			}
		};
		try {
			if (mReceivedPointReceiver != null) {
				mContext.unregisterReceiver(mReceivedPointReceiver);
				mReceivedPointReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		context.registerReceiver(mReceivedPointReceiver,new IntentFilter(
				ConnectionManager.ACTION_POINTS_RECEIVED));
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated before initFields, which looks up every button inside this layout.
		mMainLayout = (ViewGroup) li.inflate(R.layout.map_screen, null);

		mMapView = (MyCustomMapView) mMainLayout.findViewById(R.id.mapview);

		mMapView.setContext(mContext);
		// The long-press callback may arrive off the UI thread, so opening the add screen is
		// posted to the UI thread with the pressed point and its address.
		mMapView.setOnLongpressListener(new MyCustomMapView.OnLongpressListener() {
			@Override
			public void onLongpress(final MapView view,
					final GeoPoint longpressLocation, final String address) {
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						mContext.goToAddScreen(longpressLocation, address);
					}
				});
			}
		});
		// Start view: built-in zoom controls, the fixed centre and zoom level 8.
		mMapView.setBuiltInZoomControls(true);
		mMapView.getController().setCenter(centralPoint);
		mMapView.getController().setZoom(8);

		initFields();

		setOnClickListeners();
	}

	/**
	 * Rebuilds every access point marker from the cached list in one itemized overlay; the flag
	 * makes a nested call during the rebuild return at once.
	 */
	public void updateOverlays() {
		if(!updateOverlaysInProgress){
			updateOverlaysInProgress = true;

			
			// Clears every overlay, including any route and person marker, so after a refresh only
			// the access point markers remain.
			List<Overlay> mapOverlays = mMapView.getOverlays();
				mapOverlays.removeAll(mapOverlays);
				System.gc();
				ArrayList<AccessPoint> aPoints = AccessPointsManager.getInstance(
						mContext).getCashedPoints();
				Drawable drawable = mContext.getResources().getDrawable(R.drawable.clear_overlay);
				MapItemizedOverlay itemizedoverlay = new MapItemizedOverlay(drawable, mContext);
				for (int i = 0; i < aPoints.size(); i++) {
					AccessPoint apoint = aPoints.get(i);
					Drawable defaultMarker;
	
	
					int icon = apoint.getmIcon();
	
					// The if-chain picks a marker by icon type; an icon matching none of the
					// constants keeps R.drawable.image.
					defaultMarker = mContext.getResources().getDrawable(R.drawable.image);
					if (icon == AccessPoint.ICON_IN_CAFFEE) {
	
						defaultMarker = mContext.getResources().getDrawable(R.drawable.image);
					}
					if (icon == AccessPoint.ICON_FROM_COMPANY) {
	
						defaultMarker = mContext.getResources().getDrawable(R.drawable.imagedor);
					}
					if (icon == AccessPoint.ICON_FROM_INSTITUTION) {
						defaultMarker = mContext.getResources().getDrawable(R.drawable.imagegr);
					}
					if (icon == AccessPoint.ICON_FROM_USER) {
						defaultMarker = mContext.getResources().getDrawable(R.drawable.imageor);
					}
					if (icon == AccessPoint.ICON_OTHER) {
						defaultMarker = mContext.getResources().getDrawable(R.drawable.imagey);
					}
					if (icon == AccessPoint.ICON_VIVA) {
						defaultMarker = mContext.getResources().getDrawable(R.drawable.viva);
					}
					if (defaultMarker == null)
						defaultMarker = mContext.getResources().getDrawable(R.drawable.image);
	
					// A Drawable with no bounds draws nothing, so each marker is sized to its
					// intrinsic width and height.
					defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(),
							 defaultMarker.getIntrinsicHeight());
					GeoPoint point = apoint.getmLocation();
					OverlayItem overlayitem = new OverlayItem(point, apoint.getmID(),
							apoint.getmName());
	
					overlayitem.setMarker(defaultMarker);
					// Items are added without a per-item refresh; the single refresh call after
					// the loop prepares the overlay once for all points.
					itemizedoverlay.addOverlayNoRefresh(overlayitem);
				}
				// The overlay gets a back reference to this screen before it is added to the map.
				itemizedoverlay.setmMapScreen(this);
				itemizedoverlay.refresh();
				mapOverlays.add(itemizedoverlay);
				mMapView.postInvalidate();
				updateOverlaysInProgress = false;
		}
	}
	public void showDialog(){
		mDialog.show();
	}
	private boolean updateOverlaysInProgress = false;
	/**
	 * Chains to the main constructor first so the layouts exist before updateLayout toggles them.
	 */
	public MapScreen(LinearLayout view, FreeInternetActivity context, int type) {
		this(view, context);
		this.type = type;
		updateLayout(type);

	}
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException. It is
	 * caught here. The reference is kept, so a later refresh registers the receiver again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mReceivedPointReceiver != null) {
				mContext.unregisterReceiver(mReceivedPointReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also stores the mode, which setLocation checks later.
	 */
	public void updateLayout(int type) {
		this.type = type;
		if (type == TYPE_MAP) {
			mSearchLayout.setVisibility(View.GONE);
			mButtonsLayout.setVisibility(View.VISIBLE);
		} else if (type == TYPE_SEARCH) {
			mSearchLayout.setVisibility(View.VISIBLE);
			// INVISIBLE hides the buttons but keeps their space, unlike GONE in map mode.
			mButtonsLayout.setVisibility(View.INVISIBLE);
		} else if (type == TYPE_LOCATOR) {
			mSearchLayout.setVisibility(View.GONE);
			mButtonsLayout.setVisibility(View.INVISIBLE);
			// Without a position no marker is placed; a later setLocation in this mode only
			// recentres and zooms, adding no marker.
			if (mLocation != null) {

				if (mOurOverlay != null
						&& mMapView.getOverlays().contains(mOurOverlay)) {
					mMapView.getOverlays().remove(mOurOverlay);
				}
				mOurOverlay = new MapItemizedOverlay(mContext
						.getResources().getDrawable(R.drawable.person_locator),
						mContext);
				// Degrees become microdegrees by multiplying by 1E6 and truncating: latitude 12.5
				// gives 12500000.
				GeoPoint ourLocation = new GeoPoint(
						(int) (mLocation.getLatitude() * 1E6),
						(int) (mLocation.getLongitude() * 1E6));
				OverlayItem overlayitem = new OverlayItem(ourLocation,
						USER_LOCATION, "");
				mOurOverlay.addOverlay(overlayitem);
				mMapView.getOverlays().add(mOurOverlay);
				mMapView.getController().setCenter(ourLocation);
				mMapView.getController().setZoom(17);
			}
		}
	}

	private void initFields() {
		mSearchLayout = (RelativeLayout) mMainLayout
				.findViewById(R.id.searchLayout);
		mButtonsLayout = (LinearLayout) mMainLayout
				.findViewById(R.id.buttonsLayout);
		mRefreshButton = (Button) mMainLayout.findViewById(R.id.refreshButton);
		mClosestPointsButton = (Button) mMainLayout.findViewById(R.id.closestPointsButton);
		mSearchButton = (ImageButton) mMainLayout.findViewById(R.id.searchButton);
		mSearchEditText = (EditText) mMainLayout.findViewById(R.id.searchEditText);
	}

	private void setOnClickListeners() {
		mSearchButton.setOnClickListener(this);
		mRefreshButton.setOnClickListener(this);
		mClosestPointsButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Buttons belonging to a point carry its id as a tag; views without a tag leave
		// accessPoint null.
		String tag = (String) view.getTag();
		accessPoint = null;
		// Direction and closest-points need a position, so without one the click only shows a
		// toast and nothing else runs.
		if(mLocation == null && ( view.getId() == R.id.directionButton || view.getId() == R.id.closestPointsButton)){
			Toast.makeText(mContext, mContext.getString(R.string.text_wait_for_location), Toast.LENGTH_LONG).show();
		} else {
		GeoPoint ourLocation = null;
		if(mLocation != null){
			ourLocation = new GeoPoint((int) (mLocation.getLatitude() * 1E6),(int) (mLocation.getLongitude() * 1E6)); 					
		}
		if (tag != null) {
			accessPoint = AccessPointsManager.getInstance().getAccessPointById(tag);
		} 
		switch (view.getId()) {
		case R.id.searchButton:
			// Searches need at least three characters and must not be blank, so a query of only
			// spaces is ignored.
			if(mSearchEditText.getText().toString().length() >= 3 && !mSearchEditText.getText().toString().trim().equals("")){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.text_choose_address));
			ListView resultListView = new ListView(mContext);
			List<Address> results = searchForAddress();
			if (results != null) {
				// Each label is sublocality, locality and country code joined by commas: "Centre",
				// "Town", "XX" gives "Centre,Town,XX"; with no sublocality it becomes "Town,XX".
				String[] labels = new String[results.size()];
				for (int i = 0; i < results.size(); i++) {
					String address = "";
					if (results.get(i).getSubLocality() != null) {
						address += results.get(i).getSubLocality() + ",";
					}
					if (results.get(i).getLocality() != null) {
						address += results.get(i).getLocality();
					}
					if (results.get(i).getCountryCode() != null) {
						address += ","+ results.get(i).getCountryCode();
					}
					labels[i] = address;
				}
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
						mContext, android.R.layout.simple_list_item_1,
						android.R.id.text1, labels);

				resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View itemView, int position, long id) {
								mResultsDialog.dismiss();
								mSearchButton.setClickable(true);
								locateSelectedAddress(position);

							}
						});
				mSearchButton.setClickable(false);
				resultListView.setAdapter(modeAdapter);
				builder.setView(resultListView);
				mResultsDialog = builder.create();
				mResultsDialog.show();
			} else {
				Toast.makeText(mContext, mContext.
							getString(R.string.text_no_address_found),Toast.LENGTH_LONG).show();
			}
			mSearchButton.setClickable(true);
			}
			break;
		// The progress dialog stays up until the receiver's onReceive dismisses it.
		case R.id.refreshButton:
			mDialog.show();
			new Thread(new Runnable() {
				
				public void run() {
					// Unregistered first, so repeated taps keep one registration.
					try {
						mContext.unregisterReceiver(mReceivedPointReceiver);
					} catch (Exception e) {}
					mContext.registerReceiver(mReceivedPointReceiver,
							new IntentFilter(ConnectionManager.ACTION_POINTS_RECEIVED));
					// The last sync time in milliseconds bounds the request; the literal is used
					// only when no sync has been stored yet.
					long lastSync = PreferenceManager.getDefaultSharedPreferences(mContext).
							getLong((mContext.getString(R.string.pref_last_sync)), 1327948200);
					ConnectionManager.getInstance().getNewPoints(new Date(lastSync), mContext);
				}
			}).start();
			break;
		case R.id.closestPointsButton:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.text_choose_closest_address));
			// Labels are the points' addresses, in the order returned, so a list position indexes
			// the same array.
			final ArrayList<AccessPoint> closestPointsArray = AccessPointsManager.getInstance().getNearestPoints(mLocation);
			ListView resultListViewToFind = new ListView(mContext);
			String[] labels = new String[closestPointsArray.size()];
			for (int i = 0; i < closestPointsArray.size(); i++) {
				labels[i] = closestPointsArray.get(i).getmAddress();
			}
			ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
					mContext, android.R.layout.simple_list_item_1,
					android.R.id.text1, labels);

			resultListViewToFind
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							// Reads mLocation again at tap time, not the value checked when the
							// list was opened.
							GeoPoint myLocation = new GeoPoint(
									(int) (mLocation.getLatitude() * 1E6),
									(int) (mLocation.getLongitude() * 1E6));
							mResultsDialog.dismiss();
							mSearchButton.setClickable(true);
							AccessPoint point = closestPointsArray.get(position);
							// The old route is removed, the person marker moved and the map
							// centred on the point before the travel mode is asked.
							removeRoute();
							locateClosesPoint(point.getmLocation());
							optionsDialog(myLocation, point.getmLocation());
						}
					});

			resultListViewToFind.setAdapter(modeAdapter);
			builder.setView(resultListViewToFind);
			mResultsDialog = builder.create();
			mResultsDialog.show();
			break;
		// Routing needs a network connection and a position; either missing shows a toast and ends
		// the action.
		case R.id.directionButton:
			if (!isOnline()) {
				Toast.makeText(mContext,
						mContext.getString(R.string.text_no_active_internet),
						Toast.LENGTH_LONG).show();
				break;
			} else {
				if (ourLocation == null) {
					Toast.makeText(mContext, mContext.getString(R.string.text_wait_for_location), Toast.LENGTH_LONG).show();
					break;
				}
				removeRoute();
				optionsDialog(ourLocation, accessPoint.getmLocation());

			}
			break;
		// Option dialogs open on the markers are closed before the info or rate dialog appears.
		case R.id.infoButton:
			checkAndDismissDialog();
			InfoDialog infoDialog = new InfoDialog(mContext, accessPoint);
			infoDialog.show();
			break;
		case R.id.rateButton:
			checkAndDismissDialog();
			RateDialog rateDialog = new RateDialog(mContext, accessPoint);
			rateDialog.show();
			break;
		}
	}
	}

	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * gives null info and false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Position 0 means walking and 1 means by car, matching the order of the options list.
	 */
	private void optionsDialog(final GeoPoint ourLocation, final GeoPoint routePoint) {
		ArrayList<String> options = new ArrayList<String>();
		options.add(mContext.getString(R.string.text_walking));
		options.add(mContext.getString(R.string.text_by_car));
		final ListView optionsListView = new ListView(mContext);
		AlertDialog.Builder optionBuilder = new AlertDialog.Builder(mContext);
		optionBuilder.setTitle(mContext.getString(R.string.text_choose_mode));
		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_list_item_1,
				android.R.id.text1, options);
		optionsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						mOptionsDialog.dismiss();
						GeoPoint toPoint = null;
						// With no explicit target, the access point from the last click is used.
						if (routePoint != null) {
							toPoint = routePoint;
						} else {
							toPoint = accessPoint.getmLocation();
						}
						if (position == 0) {
							directToPoint(ourLocation, toPoint, true);
						} else if (position == 1) {
							directToPoint(ourLocation, toPoint, false);
						}
						checkAndDismissDialog();
					}
				});
		optionsListView.setAdapter(optionsAdapter);
		optionBuilder.setView(optionsListView);
		mOptionsDialog = optionBuilder.create();
		mOptionsDialog.show();
	}

	/**
	 * getClass().equals matches MapItemizedOverlay exactly, so subclasses of it are left alone.
	 */
	private void checkAndDismissDialog() {
		List<Overlay> overlays = mMapView.getOverlays();
		for (int i = 0; i < overlays.size(); i++) {
			if (overlays.get(i).getClass()
					.equals(MapItemizedOverlay.class)) {
				((MapItemizedOverlay)overlays.get(i)).dismissOptionsDialog();
			}
		}
	}

	/**
	 * Walks backwards so removing an item never shifts an index that is still to be visited.
	 */
	private void removeRoute() {
		List<Overlay> overlays = mMapView.getOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).getClass().equals(RouteMapOverlay.class)) {
				overlays.remove(overlays.get(i));
			}
		}
	}

	public Location getmLocation() {
		return mLocation;
	}

	/**
	 * Only locator mode recentres on a new position; other modes just store it.
	 */
	public void setLocation(Location mLocation) {
		this.mLocation = mLocation;
		if ( mLocation != null && type == TYPE_LOCATOR) {
			mMapView.getController().setCenter(new GeoPoint(
					(int) (mLocation.getLatitude() * 1E6), (int) (mLocation
							.getLongitude() * 1E6)));
			mMapView.getController().setZoom(17);
		}
	}

	/**
	 * Returns null when Geocoder throws IOException, which the search branch shows as a no-address
	 * toast; an empty list instead opens an empty dialog.
	 */
	private List<Address> searchForAddress() {
		String searchString = mSearchEditText.getText().toString();
		foundAddresses = null;
		try {
			foundAddresses = mGeoCoder.getFromLocationName(searchString,
					MAX_SEARCH_RESULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return foundAddresses;
	}

	/**
	 * Addresses lacking a latitude or longitude are skipped, so the tap does nothing; otherwise
	 * the marker is placed on the address, not on the user.
	 */
	private void locateSelectedAddress(int number) {

		Address address = foundAddresses.get(number);
		if (address.hasLatitude() && address.hasLongitude()) {
			double selectedLat = address.getLatitude();
			double selectedLng = address.getLongitude();
			{
				if (mOurOverlay != null
						&& mMapView.getOverlays().contains(mOurOverlay)) {
					mMapView.getOverlays().remove(mOurOverlay);
				}
				mOurOverlay = new MapItemizedOverlay(mContext
						.getResources().getDrawable(R.drawable.person_locator),
						mContext);
				GeoPoint searchedPoint = new GeoPoint(
						(int) (selectedLat * 1E6), (int) (selectedLng * 1E6));

				mMapView.getController().setCenter(searchedPoint);

				OverlayItem overlayitem = new OverlayItem(searchedPoint, "", "");
				mOurOverlay.addOverlay(overlayitem);
				mMapView.getOverlays().add(mOurOverlay);
				mMapView.getController().setZoom(17);
			}
		}
	}

	/**
	 * Puts the person marker on the user's position but centres on the chosen point; mLocation
	 * must be non-null.
	 */
	public void locateClosesPoint(GeoPoint searchedPoint) {
		if (mOurOverlay != null
				&& mMapView.getOverlays().contains(mOurOverlay)) {
			mMapView.getOverlays().remove(mOurOverlay);
		}
		GeoPoint myLocation = new GeoPoint((int) (mLocation.getLatitude() * 1E6),
				(int) (mLocation.getLongitude() * 1E6));

		
		mOurOverlay = new MapItemizedOverlay(mContext
				.getResources().getDrawable(R.drawable.person_locator),
				mContext);

		OverlayItem overlayitem = new OverlayItem(myLocation, "", "");
		mOurOverlay.addOverlay(overlayitem);
		mMapView.getOverlays().add(mOurOverlay);
		mMapView.getController().setCenter(searchedPoint);
		mMapView.getController().setZoom(17);
	}

	/**
	 * Route download and parsing run off the UI thread; mHandler then adds the route on the thread
	 * that built this screen.
	 */
	public void directToPoint(final GeoPoint myLocation, final GeoPoint chosenPoint, final boolean walk) {
		new Thread() {
			@Override
			public void run() {
				// The overlays are changed on the UI thread, which draws them.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						if (mOurOverlay != null
								&& mMapView.getOverlays().contains(mOurOverlay)) {
							mMapView.getOverlays().remove(mOurOverlay);
						}
						mOurOverlay = new MapItemizedOverlay(mContext
								.getResources().getDrawable(R.drawable.person_locator),
								mContext);

						OverlayItem overlayitem = new OverlayItem(myLocation, "", "");
						mOurOverlay.addOverlay(overlayitem);
						mMapView.getOverlays().add(mOurOverlay);
					}
				});
				// Microdegrees back to degrees for the URL: 12500000 / 1E6 gives 12.5.
				double myLocationLat = myLocation.getLatitudeE6() / 1E6;
				double myLocationLng = myLocation.getLongitudeE6() / 1E6;

				double chosenPointLat = chosenPoint.getLatitudeE6() / 1E6;
				double chosenPointLng = chosenPoint.getLongitudeE6() / 1E6;
				String url;
				if (walk) {
					url = RoadProvider.getWalkingUrl(myLocationLat, myLocationLng,
							chosenPointLat, chosenPointLng);
				} else {
					url = RoadProvider.getCarUrl(myLocationLat, myLocationLng,
							chosenPointLat, chosenPointLng);
				}
				// When the connection fails the stream is null and no route is drawn, with no
				// message to the user.
				InputStream is = getConnection(url);
				if (is != null) {
					mRoad = RoadProvider.getRoute(is);
					mHandler.sendEmptyMessage(0);
				}
			}
		}.start();
	}

	/**
	 * Any failure while opening the URL is printed and turned into a null return.
	 */
	private InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

}
