package com.tallemex.nextaxi.android;

import android.content.SharedPreferences;

/**
 * This class holds the application data.
 */
public class ApplicationData {
	/**
	 * Each constant is used as-is as a key in the SharedPreferences passed to the constructor.
	 * Renaming one leaves previously saved values unreadable.
	 */
	public static final String FAVORITES = "Favorites";
	public static final String CUSTOM = "Custom";
	public static final String RECENT_ADDRESSES = "RecentAddresses";
	public static final String RECENT_POIS = "RecentPOIs";
	public static final String RECENT_TRIPS = "RecentTrips";
	public static final String LAST_TRIP = "LastTrip";
	public static final String PREBOOKS = "Prebooks";
	public static final String PAYMENTS = "Payments";
	public static final String LAST_PICKUP_LOCATION = "LastPickupLocation";
	public static final String DATABASE_NAME = "NexTaxiData";

	private final SharedPreferences preferences;

	/**
	 * Instantiates a new application data.
	 *
	 * @param preferences the preferences
	 */
	public ApplicationData(SharedPreferences preferences) {
		// No values are cached. Every getter reads the preferences at call time and sees later
		// writes.
		this.preferences = preferences;
	}

	/**
	 * Gets the favorites.
	 *
	 * @return the favorites
	 */
	public String getFavorites() {
		return getString(FAVORITES);
	}

	/**
	 * Gets the custom.
	 *
	 * @return the custom
	 */
	public String getCustom() {
		return getString(CUSTOM);
	}

	/**
	 * Gets the recent addresses.
	 *
	 * @return the recent addresses
	 */
	public String getRecentAddresses() {
		return getString(RECENT_ADDRESSES);
	}

	/**
	 * Gets the recent POIs.
	 *
	 * @return the recent POIs
	 */
	public String getRecentPOIs() {
		return getString(RECENT_POIS);
	}

	/**
	 * Gets the recent trips.
	 *
	 * @return the recent trips
	 */
	public String getRecentTrips() {
		return getString(RECENT_TRIPS);
	}

	/**
	 * Gets the last trip.
	 *
	 * @return the last trip
	 */
	public String getLastTrip() {
		return getString(LAST_TRIP);
	}

	/**
	 * Gets the prebooks.
	 *
	 * @return the prebooks
	 */
	public String getPrebooks() {
		return getString(PREBOOKS);
	}

	/**
	 * Gets the payments.
	 *
	 * @return the payments
	 */
	public String getPayments() {
		return getString(PAYMENTS);
	}

	/**
	 * Gets the last pickup location.
	 *
	 * @return the last pickup location
	 */
	public String getLastPickupLocation() {
		return getString(LAST_PICKUP_LOCATION);
	}

	/**
	 * Gets the string.
	 *
	 * @param name the name
	 * @return the string
	 */
	private String getString(String name) {
		// A missing key yields "" instead of null. Callers therefore cannot tell an absent entry
		// from a stored empty string.
		String result = preferences.getString(name, null);
		if (result == null)
			result = "";

		return result;
	}
}
