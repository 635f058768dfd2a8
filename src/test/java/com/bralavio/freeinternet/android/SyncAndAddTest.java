package com.bralavio.freeinternet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.bralavio.freeinternet.android.data.AccessPoint.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralavio.freeinternet.android.data.AccessPoint;
import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.ConnectionManager;
import com.bralavio.freeinternet.android.manager.MapItemizedOverlay;
import com.bralavio.freeinternet.android.manager.XmlManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SyncAndAddTest extends AppHarness {
	private static final long OLD = 1330000000000L;

	@Test
	public void firstStartCopiesTheDatabaseAndShowsItsPoints() {
		File db = new File(Environment.getExternalStorageDirectory() + "/freeinternet/geoPoints.db");
		assertFalse(db.exists());
		servePoint("1", "Central Cafe", "Main Sq", 43.0812, 25.6291, "image", 2, OLD);
		servePoint("2", "Town Library", "River St", 42.8742, 25.3187, "imagegr", 1, OLD);
		startApp();
		assertTrue(db.exists());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.pref_first_run), true));
		assertEquals("{1=Central Cafe, 2=Town Library}", byId(AccessPointsManager.getInstance().getSqlManager().loadAllAccessPoints()));
		assertEquals("{1=Central Cafe image, 2=Town Library imagegr}", shown());
	}

	@Test
	public void laterStartWithoutTheDatabaseFileMakesANewOne() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_first_run), false).commit();
		servePoint("1", "Central Cafe", "Main Sq", 43.0812, 25.6291, "image", 2, OLD);
		startApp();
		assertEquals("{1=Central Cafe image}", shown());
	}

	@Test
	public void startWhenOnlineSyncsWhatChangedSinceTheLastSync() throws Exception {
		Map<String, String> kept = servePoint("1", "Central Cafe", "Main Sq", 43.0812, 25.6291, "imagedor", 2, OLD);
		Map<String, String> changed = servePoint("2", "Town Library", "River St", 42.8742, 25.3187, "image", 1, OLD);
		Map<String, String> unapproved = servePoint("3", "Office Lobby", "Station Rd", 42.4258, 25.6345, "image", 3, OLD);
		startApp();
		long before = System.currentTimeMillis();
		kept.put("wfname", "Renamed Without A New Date");
		changed.putAll(Map.of("wfname", "City Library", "icon", "imageor", "date", "" + before));
		unapproved.putAll(Map.of("approved", "0", "date", "" + before));
		servePoint("4", "Park Corner", "Park Lane", 42.6194, 25.3930, "imagey", 4, before);

		activity = Robolectric.buildActivity(FreeInternetActivity.class).setup().get();
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity)
				.getLong(activity.getString(R.string.pref_last_sync), 0) >= before);
		assertFalse(waitDialog().isShowing());
		assertEquals("{1=Central Cafe imagedor, 2=City Library imageor, 4=Park Corner imagey}", shown());
	}

	@Test
	public void refreshButtonSyncsOnDemand() throws Exception {
		startApp();
		servePoint("5", "Late Cafe", "New St", 42.7, 25.4, "imagegr", 1, System.currentTimeMillis());
		activity.findViewById(R.id.refreshButton).performClick();
		waitUntil(() -> shown().contains("5=Late Cafe imagegr"));
		assertFalse(waitDialog().isShowing());
		Intent received = new Intent(ConnectionManager.ACTION_POINTS_RECEIVED);
		assertEquals("one registration", 1, shadowOf(activity.getApplication()).getReceiversForIntent(received).size());
	}

	@Test
	public void addFormSendsTheHotspotAndReportsTheResult() throws Exception {
		startApp();
		activity.goToAddScreen(new GeoPoint(42500000, 25250000), "3 Hill Road");
		text(R.id.addNameEdit).setText("Hill Cafe");
		text(R.id.addNotesEdit).setText("Ask the staff");
		((Spinner) activity.findViewById(R.id.addTypeSpinner)).setSelection(4);
		activity.findViewById(R.id.addPasslockLayout).performClick();
		activity.findViewById(R.id.addAddButton).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog added = assertDialog(R.string.text_point_added, R.string.text_point_waiting_for_approve);
		Map<String, String> sent = new LinkedHashMap<String, String>(service.points().get(0));
		sent.keySet().removeAll(Arrays.asList("id", "rate", "date"));
		assertEquals("{wfname=Hill Cafe, addres=3 Hill Road, type=5, restriction=3, icon=imagey, location=(42.5, 25.25), "
				+ "other=Ask the staff, approved=0}", sent.toString());

		service.stop();
		activity.findViewById(R.id.mainAddButton).performClick();
		text(R.id.addNameEdit).setText("Park");
		text(R.id.addAddressEdit).setText("Park Lane");
		activity.findViewById(R.id.addAddButton).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != added);
		assertDialog(R.string.text_error, R.string.text_error_adding_point);
		assertEquals(1, service.points().size());
	}

	@Test
	public void feedIsReadIntoThePointsManager() throws Exception {
		startApp();
		String[] icons = { "image", "imagedor", "imagegr", "imageor", "imagey", "viva", "unknown" };
		StringBuilder xml = new StringBuilder("<points>\n");
		for (int i = 0; i < icons.length; i++) {
			xml.append("<point>\n<id>" + (30 + i) + "</id>\n<wfname>Corner &amp; Cafe</wfname>\n<addres>Main St</addres>\n"
					+ "<type>2\n</type>\n<restriction>3\n</restriction>\n<icon>" + icons[i] + "</icon>\n"
					+ "<location>(42.5, -25.25)</location>\n<rate>4\n</rate>\n<other>Ask inside</other>\n"
					+ "<approved>1\n</approved>\n<date>" + OLD + "</date>\n</point>\n");
		}
		new XmlManager().parse(new ByteArrayInputStream(xml.append("</points>").toString().getBytes("UTF-8")));
		AccessPointsManager apm = AccessPointsManager.getInstance();
		int[] expected = { ICON_IN_CAFFEE, ICON_FROM_COMPANY, ICON_FROM_INSTITUTION, ICON_FROM_USER, ICON_OTHER, ICON_VIVA, ICON_IN_CAFFEE };
		assertEquals(icons.length, apm.getCashedPoints().size());
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], expected[i], apm.getAccessPointById(Integer.toString(30 + i)).getmIcon());
		}
		AccessPoint p = apm.getAccessPointById("30");
		assertEquals(Arrays.asList("Corner & Cafe", "Main St", "Ask inside", 2, 3, 4, 1, OLD, 42500000, -25250000),
				Arrays.asList(p.getmName(), p.getmAddress(), p.getmOther(), p.getmType(), p.getmRestriction(), p.getmRate(),
						p.getmApproved(), p.getmDate().getTime(), p.getmLocation().getLatitudeE6(), p.getmLocation().getLongitudeE6()));
	}

	@Test
	public void updateAddsUpdatesAndRemovesPointsInDatabaseAndCache() {
		startApp();
		AccessPointsManager apm = AccessPointsManager.getInstance();
		apm.updateAccessPoints(points(point("21", "Bakery", 1), point("22", "Books", 1)));
		assertPoints(apm, "{21=Bakery, 22=Books}");
		// an update and a removal
		apm.updateAccessPoints(points(point("21", "Bakery Two", 1), point("22", "Books", 0)));
		assertPoints(apm, "{21=Bakery Two}");
	}

	private Dialog waitDialog() throws Exception {
		return (Dialog) field(field(activity, "mMapScreen"), "mDialog");
	}

	/** The map's markers as id=name and marker drawable, failing on a repeated id. */
	@SuppressWarnings("unchecked")
	private String shown() {
		Map<String, String> shown = new TreeMap<String, String>();
		try {
			for (Overlay o : map().getOverlays()) {
				if (o instanceof MapItemizedOverlay) {
					for (OverlayItem item : (List<OverlayItem>) field(o, "mOverItemArray")) {
						int res = shadowOf((Drawable) field(OverlayItem.class, item, "mMarker")).getCreatedFromResId();
						String marker = item.getSnippet() + " " + activity.getResources().getResourceEntryName(res);
						assertNull(item.getTitle(), shown.put(item.getTitle(), marker));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return shown.toString();
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	/** Checks the latest alert and that the form was cleared. */
	private AlertDialog assertDialog(int title, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		for (int id : new int[] { R.id.addNameEdit, R.id.addAddressEdit, R.id.addNotesEdit }) {
			assertEquals("", text(id).getText().toString());
		}
		assertTrue(activity.findViewById(R.id.addAddButton).isEnabled());
		return dialog;
	}

	private static AccessPoint point(String id, String name, int approved) {
		return new AccessPoint(id, name, "Main St", 1, 1, ICON_IN_CAFFEE, new GeoPoint(42600000, 25300000), 0,
				null, approved, new Date(OLD), false);
	}

	private static ArrayList<AccessPoint> points(AccessPoint... points) {
		return new ArrayList<AccessPoint>(Arrays.asList(points));
	}

	private static void assertPoints(AccessPointsManager apm, String expected) {
		assertEquals(expected, byId(apm.getSqlManager().loadAllAccessPoints()));
		assertEquals(expected, byId(apm.getCashedPoints()));
	}

	private static String byId(List<AccessPoint> points) {
		Map<String, String> byId = new TreeMap<String, String>();
		for (AccessPoint p : points) {
			assertNull(p.getmID(), byId.put(p.getmID(), p.getmName()));
		}
		return byId.toString();
	}
}
