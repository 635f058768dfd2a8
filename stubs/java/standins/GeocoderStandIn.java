// Stand-in for the device's geocoder service, which Robolectric does not answer: a Robolectric
// shadow of android.location.Geocoder that looks addresses up among those handed to it.
package standins;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class GeocoderStandIn {
	private static final List<Address> sAddresses = new ArrayList<Address>();

	/** The addresses that the geocoder knows from now on. */
	public static void setAddresses(List<Address> addresses) {
		sAddresses.clear();
		sAddresses.addAll(addresses);
	}

	@Resetter
	public static void reset() {
		sAddresses.clear();
	}

	/**
	 * Addresses whose feature name, locality or sub-locality contains the name, ignoring case;
	 * null when none does, as the platform's geocoder may answer.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		String query = name.toLowerCase(Locale.ROOT);
		for (Address a : sAddresses) {
			if (found.size() < maxResults && (contains(a.getFeatureName(), query) || contains(a.getLocality(), query)
					|| contains(a.getSubLocality(), query))) {
				found.add(a);
			}
		}
		return found.isEmpty() ? null : found;
	}

	/** The known addresses nearest to the point first. */
	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
		List<Address> sorted = new ArrayList<Address>(sAddresses);
		sorted.sort(Comparator.comparingDouble(a -> distance(a, latitude, longitude)));
		return new ArrayList<Address>(sorted.subList(0, Math.min(maxResults, sorted.size())));
	}

	private static boolean contains(String field, String query) {
		return field != null && field.toLowerCase(Locale.ROOT).contains(query);
	}

	private static float distance(Address a, double latitude, double longitude) {
		float[] result = new float[1];
		Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), result);
		return result[0];
	}
}
