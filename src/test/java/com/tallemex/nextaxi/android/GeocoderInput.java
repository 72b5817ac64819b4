/*
 * Stands in for the platform geocoder in every Robolectric test, so the app's forward lookups (by
 * name) and reverse lookups (by point) answer from addresses the running test registered. Tests
 * call give, and both lookups read the same static list through known(). The list belongs to the
 * application that was current at the first give, so a lookup made under a later test's
 * application sees an empty list. reset clears it, and the offline flag makes both lookups throw
 * before any search. All state is static, so every Geocoder the app creates shares it.
 */
package com.tallemex.nextaxi.android;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's geocoder for every test class (src/test/resources/robolectric.properties): the
 * Chicago addresses the running test gave, found by a word of their street (forward) or as the
 * nearest to a point (reverse); with none given nothing is found, at once. Addresses hold only
 * in the test (its application) that gave them, also in a class that skips Screens.fresh.
 * Robolectric's own shadow leaves the blocking name lookup unanswered, so the lookup task waits
 * and with it every later AsyncTask (one serial executor), and the app makes a new Geocoder for
 * each lookup, which ShadowGeocoder's per-instance input cannot reach. One shadow for all
 * classes, as a lookup left running by one class may end under the next.
 */
@Implements(Geocoder.class)
public class GeocoderInput {
	/** An address known: a name holding the word (lower case) finds it. */
	private record Known(String word, String street, String zip, double latitude, double longitude) {
	}

	/** Read on the app's lookup threads. */
	private static final List<Known> KNOWN = new CopyOnWriteArrayList<>();
	/** The application of the test that gave the addresses. */
	private static volatile Application givenIn;
	/** Set by a test: every lookup throws, as with the network down. */
	static volatile boolean offline;

	/** Forgets every address given (Screens.fresh). */
	static void reset() {
		// Clearing givenIn as well as the list makes known() return nothing until the next give.
		KNOWN.clear();
		givenIn = null;
		offline = false;
	}

	/**
	 * Makes a Chicago address known: a name holding the word finds it, a point near it too. An empty
	 * zip gives a place with no city or state, a highway's.
	 */
	static void give(String word, String street, String zip, double latitude, double longitude) {
		// Each test gets a new application, so the first give in a test drops whatever an earlier
		// test left, even if that test class never called Screens.fresh.
		if (givenIn != RuntimeEnvironment.getApplication()) {
			reset();
			givenIn = RuntimeEnvironment.getApplication();
		}
		// The word is lower-cased with a fixed locale, and so is the looked-up name, so matching
		// ignores case whatever the default locale is.
		KNOWN.add(new Known(word.toLowerCase(Locale.US), street, zip, latitude, longitude));
	}

	/** The addresses given in the running test. */
	private static List<Known> known() {
		// A lookup still running from an earlier test, or made in a test that gave nothing, gets
		// an empty list and so finds nothing at once.
		return givenIn == RuntimeEnvironment.getApplication() ? KNOWN : List.of();
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// The offline check comes before the search, so a test with addresses given still sees the
		// failure.
		if (offline)
			throw new IOException("network down");
		Known nearest = null;
		double best = Double.MAX_VALUE;
		for (Known known : known()) {
			// This is a plain distance in degrees, which is enough to rank nearby points. For
			// example, entries 0.0001 and 0.001 degrees away rank in that order. Because of the
			// strict comparison, a tie keeps the entry given first.
			double d = Math.hypot(known.latitude - latitude, known.longitude - longitude);
			if (d < best) {
				best = d;
				nearest = known;
			}
		}
		List<Address> found = new ArrayList<>();
		// At most one address comes back, the nearest, whatever maxResults is above zero. A
		// maxResults of zero, or nothing given, returns an empty list rather than null.
		if (nearest != null && maxResults > 0)
			found.add(address(nearest));
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		if (offline)
			throw new IOException("network down");
		List<Address> found = new ArrayList<>();
		for (Known known : known())
			if (name.toLowerCase(Locale.US).contains(known.word) && found.size() < maxResults)
				found.add(address(known));
		return found;
	}

	private static Address address(Known known) {
		// A new Address is built on every call, so the app's changes to a result never reach the
		// list.
		Address a = new Address(Locale.US);
		a.setAddressLine(0, known.street);
		a.setAddressLine(1, "Chicago, IL " + known.zip);
		a.setAddressLine(2, "USA");
		a.setLocality(known.zip.isEmpty() ? null : "Chicago");
		a.setAdminArea(known.zip.isEmpty() ? null : "Illinois");
		a.setPostalCode(known.zip);
		a.setLatitude(known.latitude);
		a.setLongitude(known.longitude);
		return a;
	}
}
