/*
 * Drives the directions features end to end. Tapping a marker's Directions button, or choosing
 * among the closest points, opens a mode chooser, and the chosen mode's route appears as a single
 * RouteMapOverlay from the simulated user location to the target. recordFetches installs a
 * ResponseCache that records the query of each request to the /maps path, so the test can check
 * each fetch's mode; dropCache removes it after every test. The other tests check the
 * nearest-point order, RoadProvider's KML reading and its URL building on their own.
 */
package com.bralavio.freeinternet.android;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;

import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.MapItemizedOverlay;
import com.bralavio.freeinternet.android.manager.RoadProvider;
import com.bralavio.freeinternet.android.manager.RouteMapOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.ByteArrayInputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DirectionsTest extends AppHarness {
	/**
	 * 42.6875 is 42 + 11/16 and 23.3125 is 23 + 5/16; times 1E6 they give exactly 42687500 and
	 * 23312500, the USER point.
	 */
	private static final double LAT = 42.6875, LON = 23.3125; // exact in binary, so exact in E6
	private static final GeoPoint USER = new GeoPoint(42687500, 23312500);
	/** Queries of the app's directions requests, seen by a pass-through response cache. */
	private final List<String> fetched = new CopyOnWriteArrayList<String>();

	@After
	public void dropCache() {
		// The default response cache is JVM-wide; clearing it keeps later tests' connections from
		// passing through this one.
		ResponseCache.setDefault(null);
	}

	@Test
	public void directionsFromAHotspotDrawTheRouteOfTheChosenMode() throws Exception {
		GeoPoint spot = new GeoPoint(42750000, 23375000);
		servePoint("11", "Cafe", "Vitosha 1", 42.75, 23.375, "image", 20, 1400000000000L);
		startApp();
		// Installed after the first sync, and it keeps only /maps requests, so the list holds just
		// the directions fetches.
		recordFetches();
		tapDirections(spot);
		// Before any location exists the app asks the user to wait and fetches nothing.
		assertToast(R.string.text_wait_for_location);
		locate();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the app shows a toast instead of fetching; the saved NetworkInfo
		// is put back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapDirections(spot);
		assertToast(R.string.text_no_active_internet);
		shadowOf(cm).setActiveNetworkInfo(net);

		tapDirections(spot);
		choose(0);
		int overlays = map().getOverlays().size();
		// Sleeps for up to five seconds without idling the main looper until the first fetch is
		// seen, so anything the app posts back stays queued.
		for (int i = 0; i < 250 && fetched.isEmpty(); i++) {
			Thread.sleep(20); // the main looper waits, and with it the person marker
		}
		// While the looper is held, an unchanged overlay count shows that the route overlay was
		// not added from the fetching thread.
		assertEquals("overlays change on the main thread", overlays, map().getOverlays().size());
		waitUntil(() -> routes().size() == 1);
		Overlay walking = routes().get(0);
		assertRoute(walking, spot);
		tapDirections(spot);
		choose(1);
		// Waits for a route other than the walking one; the next assert shows that the walking
		// route was removed, not kept alongside it.
		waitUntil(() -> routes().stream().anyMatch(r -> r != walking));
		assertEquals("one route stays", 1, routes().size());
		// Stripping everything up to the mode flag leaves "w" for walking and "d" for car in fetch
		// order, so exactly two fetches were made.
		assertEquals(asList("w", "d"), fetched.stream().map(q -> q.replaceAll(".*&dirflg=", "")).collect(toList()));
		assertRoute(routes().get(0), spot);
	}

	@Test
	public void closestListsTheThreeNearestAndRoutesToTheChosenOne() throws Exception {
		serveFive();
		startApp();
		activity.findViewById(R.id.closestPointsButton).performClick();
		assertToast(R.string.text_wait_for_location);
		locate();
		activity.findViewById(R.id.closestPointsButton).performClick();
		ListView list = chooser();
		Adapter items = list.getAdapter();
		// serveFive puts A to E at 1 to 5 64ths of a degree from the user, so A, B and C are the
		// three nearest, listed by address.
		assertEquals(asList("A street", "B street", "C street"), asList(items.getItem(0), items.getItem(1), items.getItem(2)));
		assertEquals(3, items.getCount());

		// Position 1 is B, at LAT - 2/64 = 42.65625, so the map centres on 42656250.
		list.performItemClick(null, 1, 1);
		GeoPoint b = new GeoPoint(42656250, 23312500);
		assertEquals(b, map().getMapCenter());
		List<GeoPoint> singles = new ArrayList<GeoPoint>();
		// Only the person marker may sit alone in a MapItemizedOverlay; choosing B does not give
		// it a one-item overlay of its own.
		for (Overlay o : map().getOverlays()) {
			List<?> marks = o instanceof MapItemizedOverlay ? (List<?>) field(o, "mOverItemArray") : asList();
			if (marks.size() == 1) singles.add(((OverlayItem) marks.get(0)).getPoint());
		}
		assertEquals("person marker", asList(USER), singles);
		// Choosing a point then opens the mode chooser; position 1 is by car.
		choose(1);
		waitUntil(() -> routes().size() == 1);
		assertRoute(routes().get(0), b);
	}

	@Test
	public void nearestPointsComeNearestFirstWhateverTheirArrivalOrder() {
		serveFive();
		startApp();
		assertEquals(asList("21", "22", "23"), nearestIds(LAT, LON));
		// From LAT + 3.2/64 the distances in 64ths are C 0.2, E 1.8, A 2.2, B 5.2 and D 7.2, so
		// ids 23, 25 and 21 come back.
		assertEquals(asList("23", "25", "21"), nearestIds(LAT + 3.2 / 64, LON));
		// A null location gives an empty list, not an error.
		assertTrue(AccessPointsManager.getInstance().getNearestPoints(null).isEmpty());
	}

	@Test
	public void routeIsTheKmlLineInOrderAsLatLonE6() {
		String kml = "<kml><Document><name>Route</name><Placemark><LineString><coordinates>\n  23.3125,42.6875,0\n"
				+ "23.5,42.75,0\t-1.25,-0.5,0 \n</coordinates></LineString></Placemark><Placemark><name>End</name><Point>"
				+ "<coordinates>1.5,2.5,0</coordinates></Point></Placemark></Document></kml>";
		// Newlines, spaces and tabs all separate tuples, altitudes are dropped, and the End
		// placemark's point never joins the line.
		assertEquals(asList(USER, new GeoPoint(42750000, 23500000), new GeoPoint(-500000, -1250000)), route(kml));
		// Text that is not XML, and a document cut off before its end, both fail inside readRoad,
		// and the test expects an empty list for them.
		assertTrue(route("not kml").isEmpty());
		assertTrue(route("<kml><Document><Placemark>").isEmpty());
	}

	@Test
	public void walkingAndCarUrlsNameTheirModeAndCoordinates() throws Exception {
		Locale locale = Locale.getDefault();
		// A German default would write decimals with a comma; the expected dots show that the URLs
		// format with their own locale. The finally restores the default for the other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			String[] modes = { "w", "d" };
			String[] urls = { RoadProvider.getWalkingUrl(LAT, LON, -1.25, 100.5), RoadProvider.getCarUrl(LAT, LON, -1.25, 100.5) };
			for (int i = 0; i < 2; i++) {
				assertEquals("/maps", new URL(urls[i]).getPath());
				assertTrue(urls[i], urls[i].contains("&saddr=42.687500,23.312500&daddr=-1.250000,100.500000&"));
				assertTrue(urls[i], urls[i].endsWith("&dirflg=" + modes[i]));
			}
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Serves A..E, 1..5 64ths of a degree from the user, in an order that shifts the earlier ones. */
	private void serveFive() {
		// Arrival order is C, E, D, B, A with offsets 3, 5, -4, -2 and 1; an id is 2 followed by
		// the letter's place, so A is 21 and E is 25, and each date is one higher than the last.
		String[] names = { "C", "E", "D", "B", "A" };
		double[] dLat = { 3, 5, -4, -2, 1 };
		for (int i = 0; i < names.length; i++) {
			servePoint("2" + (names[i].charAt(0) - 'A' + 1), names[i], names[i] + " street", LAT + dLat[i] / 64, LON, "image", 20,
					1400000000000L + i);
		}
	}

	private static List<String> nearestIds(double lat, double lon) {
		return AccessPointsManager.getInstance().getNearestPoints(at(lat, lon)).stream().map(p -> p.getmID()).collect(toList());
	}

	private static Location at(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	private void locate() {
		// Delivers the fix to the app's location listeners, then runs what they post.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(LAT, LON));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the marker at the spot and the Directions button of its options dialog. */
	private void tapDirections(GeoPoint spot) {
		map().getController().setCenter(spot);
		map().getController().setZoom(17);
		float x = map().getWidth() / 2f, y = map().getHeight() / 2f;
		// A down and an up 50 ms apart at the centre, where the spot is after centering, make a
		// tap on its marker.
		map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// The tap opens the marker's options dialog; its Directions button then either shows a
		// toast or opens the mode chooser.
		ShadowDialog.getLatestDialog().findViewById(R.id.directionButton).performClick();
	}

	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	private static ListView chooser() {
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Picks a mode in the chooser: 0 walking, 1 by car. */
	private static void choose(int position) {
		chooser().performItemClick(null, position, position);
	}

	private List<Overlay> routes() {
		// Copies the overlay list first, so the filter runs on a snapshot.
		return new ArrayList<Overlay>(map().getOverlays()).stream().filter(o -> o instanceof RouteMapOverlay).collect(toList());
	}

	/** The route runs from the user to the given point. */
	private static void assertRoute(Overlay route, GeoPoint to) throws Exception {
		List<?> line = (List<?>) field(route, "mRoute");
		// Only the ends are checked, the user first and the target last; the points between depend
		// on the answer.
		assertEquals(asList(USER, to), asList(line.get(0), line.get(line.size() - 1)));
	}

	private static List<GeoPoint> route(String kml) {
		return RoadProvider.getRoute(new ByteArrayInputStream(kml.getBytes()));
	}

	private void recordFetches() {
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				// URLConnection asks the default cache before each request; returning null means
				// no cached answer, so the real request goes ahead, and put returning null stores
				// nothing.
				if ("/maps".equals(uri.getPath())) {
					fetched.add(uri.getRawQuery());
				}
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection conn) {
				return null;
			}
		});
	}
}
