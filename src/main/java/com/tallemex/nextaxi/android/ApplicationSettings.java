package com.tallemex.nextaxi.android;

import android.content.SharedPreferences;

/**
 * This class holds the application settings.
 */
public class ApplicationSettings {
	/** Filename of preferences accessed by getSharedPreferences */
	public static final String PREFERENCES_NAME = "NexTaxiPersistent";
	/** reference to "DispatchAddress" string key in preferences */
	public static final String DISPATCH_ADDRESS = "DispatchAddress";
	/** reference to "NonSmoking" string key in preferences */
	public static final String NON_SMOKING = "NonSmoking";
	/** reference to "SpanishSpeaking" string key in preferences */
	public static final String SPANISH_SPEAKING = "SpanishSpeaking";
	/** reference to "BicycleRack" string key in preferences */
	public static final String BICYCLE_RACK = "BicycleRack";
	/** reference to "Wheelchair" string key in preferences */
	public static final String WHEELCHAIR = "Wheelchair";
	/** reference to "LuggageRack" string key in preferences */
	public static final String LUGGAGE_RACK = "LuggageRack";
	/** reference to "FemaleDriver" string key in preferences */
	public static final String FEMALE_DRIVER = "FemaleDriver";
	/** reference to "GreenVehicle" string key in preferences */
	public static final String GREEN_VEHICLE = "GreenVehicle";
	/** reference to "VanSuv" string key in preferences */
	public static final String VAN_SUV = "VanSuv";
	/** reference to "CabNotes" string key in preferences */
	public static final String CAB_NOTES = "CabNotes";
	/** reference to "UserName" string key in preferences */
	public static final String USER_NAME = "UserName";
	/** reference to "UserPhone" string key in preferences */
	public static final String USER_PHONE = "UserPhone";
	/** reference to "UserEmail" string key in preferences */
	public static final String USER_EMAIL = "UserEmail";
	/** reference to "MetricPref" string key in preferences */
	public static final String METRIC_PREF = "MetricPref";
	/** reference to "Pin" string key in preferences */
	public static final String PIN = "Pin";
	/** reference to the SharedPreferences the settings are read from */
	private final SharedPreferences preferences;

	/**
	 * Instantiates a new application settings.
	 *
	 * @param preferences the preferences
	 */
	public ApplicationSettings(SharedPreferences preferences) {
		// No values are cached. Every getter reads the preferences at call time.
		this.preferences = preferences;
	}

	/**
	 * Gets the value from preferences for key "DispatchAddress"
	 *
	 * @return the dispatch address
	 */
	public String getDispatchAddress() {
		return getString(DISPATCH_ADDRESS);
	}

	/** 
	 * Gets the value from preferences for key "NonSmoking"
	 *
	 * @return the value of NON_SMOKING
	 */
	public String getNonSmoking() {
		// CabOptionsFragment reads NON_SMOKING through VAN_SUV with getBoolean.
		// SharedPreferences.getString throws ClassCastException on a key holding a boolean, so
		// this getter and those for the other cab option keys work only when the value was stored
		// as a String.
		return getString(NON_SMOKING);
	}

	/** 
	 * Gets the value from preferences for key "SpanishSpeaking"
	 *
	 * @return the value of SPANISH_SPEAKING
	 */
	public String getSpanishSpeaking() {
		return getString(SPANISH_SPEAKING);
	}

	/** 
	 * Gets the value from preferences for key "BicycleRack"
	 *
	 * @return the value of BICYCLE_RACK
	 */
	public String getBicycleRack() {
		return getString(BICYCLE_RACK);
	}

	/** 
	 * Gets the value from preferences for key "Wheelchair"
	 *
	 * @return the value of WHEELCHAIR
	 */
	public String getWheelchair() {
		return getString(WHEELCHAIR);
	}

	/** 
	 * Gets the value from preferences for key "LuggageRack"
	 *
	 * @return the value of LUGGAGE_RACK
	 */
	public String getLuggageRack() {
		return getString(LUGGAGE_RACK);
	}

	/** 
	 * Gets the value from preferences for key "FemaleDriver"
	 *
	 * @return the value of FEMALE_DRIVER
	 */
	public String getFemaleDriver() {
		return getString(FEMALE_DRIVER);
	}

	/** 
	 * Gets the value from preferences for key "GreenVehicle"
	 *
	 * @return the value of GREEN_VEHICLE
	 */
	public String getGreenVehicle() {
		return getString(GREEN_VEHICLE);
	}

	/** 
	 * Gets the value from preferences for key "VanSuv"
	 *
	 * @return the value of VAN_SUV
	 */
	public String getVanSuv() {
		return getString(VAN_SUV);
	}

	/** 
	 * Gets the value from preferences for key "CabNotes"
	 *
	 * @return the value of CAB_NOTES
	 */
	public String getCabNotes() {
		// CabNotesFragment splits this value on '|', so notes are stored '|'-separated.
		return getString(CAB_NOTES);
	}

	/** 
	 * Gets the value from preferences for key "UserName"
	 *
	 * @return the value of USER_NAME
	 */
	public String getUserName() {
		return getString(USER_NAME);
	}

	/** 
	 * Gets the value from preferences for key "UserPhone"
	 *
	 * @return the value of USER_PHONE
	 */
	public String getUserPhone() {
		return getString(USER_PHONE);
	}

	/** 
	 * Gets the value from preferences for key "UserEmail"
	 *
	 * @return the value of USER_EMAIL
	 */
	public String getUserEmail() {
		return getString(USER_EMAIL);
	}

	/** 
	 * Gets the value from preferences for key "MetricPref"
	 *
	 * @return the value of METRIC_PREF
	 */
	public String getMetricPref() {
		return getString(METRIC_PREF);
	}

	/** 
	 * Gets the value from preferences for key "Pin"
	 *
	 * @return the value of PIN
	 */
	public String getPin() {
		return getString(PIN);
	}

	/** 
	 * Gets the value from preferences for a given key
	 *
	 * @param name the name of key to retrieve value from preferences
	 * @return the string
	 */
	private String getString(String name) {
		// A missing key yields "" instead of null, so callers never need a null check.
		String result = preferences.getString(name, null);
		if (result == null)
			result = "";

		return result;
	}
}
