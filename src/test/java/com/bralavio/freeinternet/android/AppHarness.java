/*
 * Base class for the Robolectric app tests. Before each test it creates a HotspotService and
 * clears the AccessPointsManager singleton, and after each it stops the service. Tests put points
 * on the service with servePoint before calling startApp, so the first sync sees them. waitUntil
 * lets results that the app's threads post to the main looper arrive. The reflection helpers read
 * private fields of app and map classes.
 */
package com.bralavio.freeinternet.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralavio.freeinternet.android.manager.AccessPointsManager;
import com.bralavio.freeinternet.android.manager.MyCustomMapView;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.HotspotService;

/** Starts the hotspot service stand-in and the app as Android would, and waits for its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected HotspotService service;
	protected FreeInternetActivity activity;

	@Before
	public void startService() throws Exception {
		service = new HotspotService(80, null);
		// the app's singletons outlive a test in this JVM, with the last test's database path
		setStatic(AccessPointsManager.class, "instance", null);
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** Starts the app and waits until its first sync has ended. */
	protected FreeInternetActivity startApp() {
		// setup() takes the activity through create, start, resume and visible.
		activity = Robolectric.buildActivity(FreeInternetActivity.class).setup().get();
		// The app stores the pref_last_sync key once its first sync has ended, so the wait ends
		// after the served points have reached the app.
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity)
				.contains(activity.getString(R.string.pref_last_sync)));
		return activity;
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// 250 rounds of 20 ms make the five seconds; each round runs what the main looper has
		// queued, so posted results get handled between checks.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle and check: with a condition already true the loop never runs, so
		// waitUntil(() -> true) just runs the main looper once.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected MyCustomMapView map() {
		return (MyCustomMapView) activity.findViewById(R.id.mapview);
	}

	/** Puts an approved point on the service, changed at the given time. */
	protected Map<String, String> servePoint(String id, String name, String address, double lat, double lon, String icon,
			int restriction, long date) {
		Map<String, String> point = new LinkedHashMap<String, String>();
		point.put("id", id);
		point.put("wfname", name);
		point.put("addres", address);
		point.put("type", "1");
		point.put("restriction", Integer.toString(restriction));
		point.put("icon", icon);
		point.put("location", "(" + lat + ", " + lon + ")");
		// Every point starts rated 3, and the vote tests count from there.
		point.put("rate", "3");
		point.put("approved", "1");
		point.put("date", Long.toString(date));
		// The returned map is the one the service holds, so a test can later read values the
		// service changes, such as rate.
		service.points().add(point);
		return point;
	}

	protected static Object field(Object target, String name) throws Exception {
		// Finds only fields declared on the object's runtime class; a field of a superclass needs
		// the three-argument form with its owner.
		return field(target.getClass(), target, name);
	}

	protected static Object field(Class<?> owner, Object target, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		// The null target works only because the field is static.
		f.set(null, value);
	}
}
