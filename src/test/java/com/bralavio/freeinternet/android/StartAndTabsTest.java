/*
 * Checks the main screen's start state, how the tab buttons swap the content area and which tab is
 * selected, the tab label's text size at width breakpoints, and the add form's sections and field
 * checks. Every test but the width one starts the app through startApp. assertOnlySelected checks
 * that exactly the given tab among the five is selected.
 */
package com.bralavio.freeinternet.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartAndTabsTest extends AppHarness {

	@Test
	public void startsOnTheMapTabAtTheStartPoint() throws Exception {
		startApp();
		assertEquals(new GeoPoint(42633959, 25378418), map().getMapCenter());
		// The starting zoom is read straight from MapView's own mZoom field.
		assertEquals(8, field(MapView.class, map(), "mZoom"));
		assertTrue(activity.findViewById(R.id.mainWifiButton).isSelected());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonsLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.searchLayout).getVisibility());
	}

	@Test
	public void layoutFollowsTheScreenWidth() {
		// Pairs of screen width in dp and expected label size: the size steps from 8 to 10 just
		// above 240 and from 10 to 12 just above 320.
		int[][] widthAndTextSize = { { 240, 8 }, { 241, 10 }, { 320, 10 }, { 321, 12 } };
		for (int[] w : widthAndTextSize) {
			// Qualifiers apply to activities built afterwards, so each width builds its own; at
			// mdpi one sp is one pixel, so getTextSize compares directly with the sp values.
			RuntimeEnvironment.setQualifiers("w" + w[0] + "dp-h600dp-mdpi");
			FreeInternetActivity a = Robolectric.buildActivity(FreeInternetActivity.class).create().get();
			// The tab's label is the button's second child.
			TextView label = (TextView) ((ViewGroup) a.findViewById(R.id.mainWifiButton)).getChildAt(1);
			assertEquals("width " + w[0], w[1], label.getTextSize(), 0.01);
		}
	}

	@Test
	public void tabsSwitchTheContent() {
		startApp();
		LinearLayout content = (LinearLayout) activity.findViewById(R.id.mainContentLayout);
		View search = activity.findViewById(R.id.searchLayout), buttons = activity.findViewById(R.id.buttonsLayout);

		activity.findViewById(R.id.mainSearchButton).performClick();
		assertEquals(View.VISIBLE, search.getVisibility());
		// Search hides the buttons as INVISIBLE, which keeps their space, while other tabs set the
		// search bar to GONE.
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		assertOnlySelected(R.id.mainSearchButton);

		activity.findViewById(R.id.mainLocatorButton).performClick();
		assertEquals(View.GONE, search.getVisibility());
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		assertOnlySelected(R.id.mainLocatorButton);

		activity.findViewById(R.id.mainAboutButton).performClick();
		// The About tab replaces the content's first child with a view whose first child shows
		// text_free_internet.
		assertEquals(activity.getString(R.string.text_free_internet),
				((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
		assertOnlySelected(R.id.mainAboutButton);

		activity.findViewById(R.id.mainWifiButton).performClick();
		// Returning to the wifi tab puts the map view back into the content.
		assertTrue(content.getChildAt(0).findViewById(R.id.mapview) != null);
		assertEquals(View.GONE, search.getVisibility());
		assertEquals(View.VISIBLE, buttons.getVisibility());
		assertOnlySelected(R.id.mainWifiButton);
	}

	@Test
	public void addFormOpensSectionsAndChecksItsFields() {
		startApp();
		activity.findViewById(R.id.mainAddButton).performClick();
		assertOnlySelected(R.id.mainAddButton);
		View nameEdit = activity.findViewById(R.id.addNameEdit), restrictions = activity.findViewById(R.id.addRestrictionsLayout);
		activity.findViewById(R.id.addNameButton).performClick();
		assertEquals(View.VISIBLE, nameEdit.getVisibility());
		// Opening restrictions closes the name section; a second press closes restrictions as
		// well.
		activity.findViewById(R.id.addRestrButton).performClick();
		assertEquals(View.GONE, nameEdit.getVisibility());
		assertEquals(View.VISIBLE, restrictions.getVisibility());
		activity.findViewById(R.id.addRestrButton).performClick();
		assertEquals(View.GONE, restrictions.getVisibility());

		// Each click toggles one option and changes its image.
		activity.findViewById(R.id.addTrafficLayout).performClick();
		activity.findViewById(R.id.addPasslockLayout).performClick();
		assertEquals(R.drawable.traffic_in, imageOf(R.id.trafficNetImage));
		assertEquals(R.drawable.passlock_a, imageOf(R.id.passlockNetImage));

		// Add checks the name before the address, and each check has its own toast.
		activity.findViewById(R.id.addAddButton).performClick();
		assertEquals(activity.getString(R.string.text_please_enter_name), ShadowToast.getTextOfLatestToast());
		((TextView) nameEdit).setText("Cafe");
		activity.findViewById(R.id.addAddButton).performClick();
		assertEquals(activity.getString(R.string.text_enter_address), ShadowToast.getTextOfLatestToast());
		// After a failed check the button stays enabled and nothing reaches the service.
		assertTrue(activity.findViewById(R.id.addAddButton).isEnabled());
		assertTrue(service.points().isEmpty());
	}

	private int imageOf(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void assertOnlySelected(int tab) {
		for (int id : new int[] { R.id.mainWifiButton, R.id.mainSearchButton, R.id.mainLocatorButton, R.id.mainAddButton,
				R.id.mainAboutButton }) {
			assertEquals(id == tab, activity.findViewById(id).isSelected());
		}
	}
}
