/*
 * Exercises the map's own jobs through the running activity: marker taps that open the options,
 * info and rating dialogs, address search, a long press that fills the add form, and the locator.
 * Most tests serve a point, call startApp and then use tapAt. tapAt centres the map on a
 * coordinate at zoom 17 and taps the screen centre, so the marker it hits is the one at that
 * coordinate. Addresses for search and long press are set beforehand with
 * GeocoderStandIn.setAddresses. Results are read from dialogs, toasts, the stored AccessPoint and
 * the service's own point map.
 */
package com.bralavio.freeinternet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavio.freeinternet.android.data.AccessPoint;
import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.MapItemizedOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.GeocoderStandIn;

public class MapJobsTest extends AppHarness {
	/**
	 * Set once for the whole class and used as the change date of every served point.
	 */
	private static final long NOW = System.currentTimeMillis();

	@Test
	public void tapOnAMarkerOpensItsOptionsAndATapAwayNothing() {
		servePoint("7", "Cafe Mola", "1 Main St", 42.7, 23.3, "image", 1, NOW);
		startApp();
		int shown = ShadowDialog.getShownDialogs().size();
		// 0.0013 degrees is 1300 microdegrees north of the marker.
		tapAt(42.7013, 23.3); // just outside the 1200 tolerance
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		Dialog options = tapAt(42.7, 23.3);
		assertEquals("Cafe Mola", shadowOf(options).getTitle().toString());
		for (int id : new int[] { R.id.directionButton, R.id.infoButton, R.id.rateButton }) {
			assertNotNull(options.findViewById(id));
		}
	}

	@Test
	public void infoShowsNameAddressTypeAndRestriction() {
		servePoint("17", "Cafe Mola", "1 Main St", 42.7, 23.3, "image", 1, NOW);
		startApp();
		Dialog options = tapAt(42.7, 23.3);
		options.findViewById(R.id.infoButton).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		// Opening info closes the options dialog.
		assertFalse(options.isShowing());
		assertTrue(info.isShowing());
		assertEquals("Cafe Mola", text(info, R.id.infoNameText));
		assertEquals("1 Main St", text(info, R.id.infoAddressText));
		assertEquals(activity.getString(R.string.text_in_cafe), text(info, R.id.infoTypeText));
		// Restriction 1 is expected to show traffic_a; getCreatedFromResId tells which drawable
		// resource the ImageView received.
		assertEquals(R.drawable.traffic_a,
				shadowOf(((ImageView) info.findViewById(R.id.infoTrafficImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void voteIsSentStoredAndTakenOnlyOnce() {
		Map<String, String> served = servePoint("17", "Cafe Mola", "1 Main St", 42.7, 23.3, "image", 1, NOW);
		startApp();
		Dialog rate = openRate(42.7, 23.3);
		rate.findViewById(R.id.favPlusButton).performClick();
		waitUntil(() -> !rate.isShowing());
		// The served map is the service's own, so its rate moving from 3 to 4 shows that the vote
		// reached the service.
		assertEquals("4", served.get("rate"));
		AccessPoint stored = AccessPointsManager.getInstance().getSqlManager().getPointById(17);
		assertEquals(4, stored.getmRate());
		// The stored point is marked rated, and a second vote is refused on that basis.
		assertTrue(stored.getIsRated());

		Dialog again = openRate(42.7, 23.3);
		for (int button : new int[] { R.id.favPlusButton, R.id.favMinusButton }) {
			// Reset first, so the toast read afterwards is the one this click made.
			ShadowToast.reset();
			again.findViewById(button).performClick();
			assertEquals(activity.getString(R.string.text_already_rated), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("4", text(again, R.id.favTextField));
		// Neither refused button changed the service's count.
		assertEquals("4", served.get("rate"));
	}

	@Test
	public void failedVoteShowsErrorKeepsTheDialogAndCountsOnlyTheRetry() {
		servePoint("17", "Cafe Mola", "1 Main St", 42.7, 23.3, "image", 1, NOW);
		startApp();
		// Clearing the service's points after the first sync leaves the app's copy in place but
		// makes the vote fail at the service.
		service.points().clear(); // the service no longer knows the point
		Dialog rate = openRate(42.7, 23.3);
		rate.findViewById(R.id.favPlusButton).performClick();
		waitUntil(() -> activity.getString(R.string.text_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rate.isShowing());
		// After the failure the count still reads 3 and the point stays unrated.
		assertEquals("3", text(rate, R.id.favTextField));
		assertFalse(AccessPointsManager.getInstance().getSqlManager().getPointById(17).getIsRated());
		servePoint("17", "Cafe Mola", "1 Main St", 42.7, 23.3, "image", 1, NOW);
		rate.findViewById(R.id.favPlusButton).performClick();
		waitUntil(() -> !rate.isShowing());
		// The result is 4, not 5: only the retry counted.
		assertEquals(4, AccessPointsManager.getInstance().getSqlManager().getPointById(17).getmRate());
	}

	@Test
	public void searchListsAddressesAndCentresOnTheChosenOne() throws Exception {
		GeocoderStandIn.setAddresses(Arrays.asList(address("Lozenets", "Sofia", 42.67, 23.32),
				address(null, "Plovdiv", 42.15, 24.75)));
		startApp();
		activity.findViewById(R.id.mainSearchButton).performClick();
		int shown = ShadowDialog.getShownDialogs().size();
		search("so");
		// A query of "so" opens no chooser.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		search("xyz");
		// A query with no match shows a toast instead of a chooser.
		assertEquals(activity.getString(R.string.text_no_address_found), ShadowToast.getTextOfLatestToast());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		search("sofia");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(chooser).getView();
		// Only the Sofia address matches; it shows as sub-locality, locality and country code
		// joined by commas.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Lozenets,Sofia,BG", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertFalse(chooser.isShowing());
		GeoPoint chosen = new GeoPoint(42670000, 23320000);
		assertEquals(chosen, map().getMapCenter());
		// mZoom is declared on MapView itself, hence the form of field that takes the owner class.
		assertEquals(17, field(MapView.class, map(), "mZoom"));
		// The chosen address gets a one-item marker overlay, added as the last overlay.
		assertEquals(chosen, lastOverlayItem().getPoint());
	}

	@Test
	public void longPressOpensTheAddFormWithThePointAndItsAddress() throws Exception {
		Address near = address(null, "Sofia", 42.7, 23.3), far = address(null, "Sofia", 42.71, 23.31);
		near.setAddressLine(0, "1 Main St");
		near.setAddressLine(1, "1000 Sofia");
		far.setAddressLine(0, "2 Sea St");
		GeocoderStandIn.setAddresses(Arrays.asList(far, near));
		startApp();
		centre(42.7, 23.3);
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map().getWidth() / 2, map().getHeight() / 2, 0);
		map().dispatchTouchEvent(down);
		// The next obtain can hand back this same object and overwrite it with 0, 0, so the
		// expected point and address come out only if the app kept what it needed from the down
		// event.
		down.recycle(); // as Android does once it is dispatched; the next event reuses it
		MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0);
		// Lets 1200 ms of real time pass with the finger still down; no up event is ever sent.
		Thread.sleep(1200);
		// The long press switches to the add tab, whose button becomes selected.
		waitUntil(() -> activity.findViewById(R.id.mainAddButton).isSelected());
		// near's two address lines, joined by a newline, fill the field even though far comes
		// first in the list.
		assertEquals("1 Main St\n1000 Sofia", text(activity, R.id.addAddressEdit).trim());
		// The add screen keeps the pressed point in its geopoint field, reached through the
		// activity's mCurrentScreen.
		GeoPoint p = (GeoPoint) field(field(activity, "mCurrentScreen"), "geopoint");
		assertNear(42.7, 23.3, p);
	}

	@Test
	public void locatorFollowsTheLocationAndCentresOnItWithThePersonMarker() throws Exception {
		startApp();
		activity.findViewById(R.id.mainLocatorButton).performClick();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(42.65);
		loc.setLongitude(23.35);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
		// A true condition skips the wait loop, so this just runs the main looper once for the
		// location update.
		waitUntil(() -> true);
		GeoPoint here = new GeoPoint(42650000, 23350000);
		assertEquals(here, map().getMapCenter());
		assertEquals(17, field(MapView.class, map(), "mZoom"));
		// A second press of the locator keeps the centre and the zoom, and the person marker stays
		// as the last overlay.
		activity.findViewById(R.id.mainLocatorButton).performClick();
		assertEquals(here, map().getMapCenter());
		assertEquals(17, field(MapView.class, map(), "mZoom"));
		assertEquals(here, lastOverlayItem().getPoint());
	}

	@Test
	public void tapPicksTheMarkerClosestOnBothAxes() {
		servePoint("21", "First", "1 Main St", 42.7, 23.3, "image", 1, NOW);
		servePoint("22", "Second", "3 Main St", 42.7008, 23.3008, "image", 1, NOW);
		startApp();
		// A tap at +0.0006 on both axes is 200 microdegrees from Second on each axis and 600 from
		// First, so Second wins; at +0.0002 the distances reverse.
		assertEquals("Second", shadowOf(tapAt(42.7006, 23.3006)).getTitle().toString());
		assertEquals("First", shadowOf(tapAt(42.7002, 23.3002)).getTitle().toString());
	}

	/** Centres the map on the point at zoom 17, taps its centre and returns the latest dialog. */
	private Dialog tapAt(double lat, double lon) {
		centre(lat, lon);
		int x = map().getWidth() / 2, y = map().getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		map().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		waitUntil(() -> true);
		return ShadowDialog.getLatestDialog();
	}

	private void centre(double lat, double lon) {
		// Rounding instead of truncating, so 42.7 * 1E6, which can fall just below 42700000, still
		// lands on the marker's microdegrees.
		map().getController().setCenter(new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6)));
		map().getController().setZoom(17);
	}

	private Dialog openRate(double lat, double lon) {
		tapAt(lat, lon).findViewById(R.id.rateButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void search(String query) {
		((TextView) activity.findViewById(R.id.searchEditText)).setText(query);
		activity.findViewById(R.id.searchButton).performClick();
	}

	@SuppressWarnings("unchecked")
	private OverlayItem lastOverlayItem() throws Exception {
		List<Overlay> overlays = map().getOverlays();
		Overlay last = overlays.get(overlays.size() - 1);
		// Compared as an exact class, so a subclass overlay in last place fails the check.
		assertEquals(MapItemizedOverlay.class, last.getClass());
		// mItems is declared on the superclass ItemizedOverlay.
		List<OverlayItem> items = (List<OverlayItem>) field(ItemizedOverlay.class, last, "mItems");
		assertEquals(1, items.size());
		return items.get(0);
	}

	private static Address address(String subLocality, String locality, double lat, double lon) {
		Address a = new Address(Locale.ROOT);
		a.setSubLocality(subLocality);
		a.setLocality(locality);
		// The country code appears in the search list's text.
		a.setCountryCode("BG");
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(FreeInternetActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Within 20 microdegrees, about two pixels at zoom 17. */
	private static void assertNear(double lat, double lon, GeoPoint p) {
		// The delta is in microdegrees, since lat * 1E6 is compared with the E6 value.
		assertEquals(lat * 1E6, p.getLatitudeE6(), 20);
		assertEquals(lon * 1E6, p.getLongitudeE6(), 20);
	}
}
