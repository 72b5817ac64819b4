/*
 * Shared base for the app's fragments, and a static toolkit for the activities: fixed option
 * lists, number and date formats, and helpers for text, money, time and reminders. onAttach keeps
 * the activity as context and copies the device id and carrier name into static fields that later
 * messages read. clearTripDetails resets the static trip state in NexTaxiActionParams,
 * TripConfirmFragment and TripActivity together. Instance helpers such as isNetworkAvailable,
 * showDialog and removeDialog need the fragment to be attached, because they go through
 * getActivity or getFragmentManager.
 */
package com.tallemex.nextaxi.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Base of every NexTaxi fragment. It holds the constants, formats and helpers shared by the
 * fragments and, through the static members, by the activities too.
 */
public class NexTaxiFragment extends Fragment {

	/**
	 * Log tag, notification title and About title. It is a constant so it is set even in a
	 * process started by PrebookAlarm, before any screen has been created.
	 */
	public static final String TAG = "NexTaxi";
	public static final String BUILD = "1";

	/**
	 * Cab options in the order of the preference keys NonSmoking, SpanishSpeaking, BicycleRack,
	 * Wheelchair, LuggageRack, FemaleDriver, GreenVehicle and VanSuv. R.array.cab_options holds
	 * the same items. Chosen options are joined with ", " and matched back with contains, so no
	 * item holds a comma or is part of another item.
	 */
	public static final String[] CAB_OPTIONS = { "Non-Smoking", "Spanish Speaking",
			"Bicycle Rack", "Wheelchair", "Luggage Rack", "Female Driver",
			"Green Vehicle", "Van/SUV" };

	/**
	 * Driver notes offered until the user saves a list of his own. Notes are joined with ", "
	 * for a request and with '|' when saved, so neither appears in a note.
	 */
	public static final String[] NOTES = { "Please call when you arrive",
			"Please honk when you arrive", "I will be waiting outside",
			"I have luggage", "I have a pet with me" };

	/**
	 * Card types, equal to R.string.visa, mastercard, amex and gac_credit. The index is the card
	 * id PaymentModifyActivity.getCardID returns.
	 */
	public static final String[] PAYMENT_TYPES = { "Visa", "MasterCard",
			"American Express", "GAC card" };

	/**
	 * Prebook reminders. A prebook stores the index; index 0 is no reminder. REMINDER_MINUTES
	 * holds the time before the prebook for each entry.
	 */
	public static final String[] REMINDER_OPTIONS = { "No reminder",
			"5 minutes before", "15 minutes before", "30 minutes before",
			"1 hour before", "2 hours before" };
	/**
	 * Parallel to REMINDER_OPTIONS: entry i is the lead time in minutes for option i, so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] REMINDER_MINUTES = { 0, 5, 15, 30, 60, 120 };

	/** Preset tip rates, each multiplied by the fare. */
	public static final BigDecimal TIP1 = new BigDecimal("0.10");
	/**
	 * Like TIP1, built from a string, so the value is exactly 0.15 with scale 2, where new
	 * BigDecimal(0.15) would carry binary error.
	 */
	public static final BigDecimal TIP2 = new BigDecimal("0.15");
	public static final BigDecimal TIP3 = new BigDecimal("0.20");
	public static final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * Device info written into every message to dispatch. Never null, because it goes to
	 * XmlSerializer.text; filled in from the device when a fragment is attached.
	 */
	public static String DEVICE_ID = "";
	/**
	 * onAttach overwrites both only with non-null values, so an earlier value survives a null
	 * read.
	 */
	public static String CARRIER_TYPE = "";

	/**
	 * US currency format whatever the device locale, so 12.5 prints as "$12.50".
	 */
	public static final NumberFormat fareFormat = NumberFormat
			.getCurrencyInstance(Locale.US);
	/**
	 * One decimal with '.' as the separator on any locale, so 3.46 prints as "3.5".
	 */
	public static final DecimalFormat distanceFormat = new DecimalFormat("0.0",
			new DecimalFormatSymbols(Locale.US));
	/**
	 * Six decimals with '.' on any locale and no grouping, so 41.8781136 prints as "41.878114" and
	 * never contains a comma.
	 */
	public static final DecimalFormat latlongFormat = new DecimalFormat(
			"0.000000", new DecimalFormatSymbols(Locale.US));

	/**
	 * Pairs of full name and two-letter code, scanned in order by getStateCode; the District of
	 * Columbia is included.
	 */
	private static final String[][] STATES = { { "Alabama", "AL" },
			{ "Alaska", "AK" }, { "Arizona", "AZ" }, { "Arkansas", "AR" },
			{ "California", "CA" }, { "Colorado", "CO" },
			{ "Connecticut", "CT" }, { "Delaware", "DE" },
			{ "District of Columbia", "DC" }, { "Florida", "FL" },
			{ "Georgia", "GA" }, { "Hawaii", "HI" }, { "Idaho", "ID" },
			{ "Illinois", "IL" }, { "Indiana", "IN" }, { "Iowa", "IA" },
			{ "Kansas", "KS" }, { "Kentucky", "KY" }, { "Louisiana", "LA" },
			{ "Maine", "ME" }, { "Maryland", "MD" }, { "Massachusetts", "MA" },
			{ "Michigan", "MI" }, { "Minnesota", "MN" },
			{ "Mississippi", "MS" }, { "Missouri", "MO" }, { "Montana", "MT" },
			{ "Nebraska", "NE" }, { "Nevada", "NV" },
			{ "New Hampshire", "NH" }, { "New Jersey", "NJ" },
			{ "New Mexico", "NM" }, { "New York", "NY" },
			{ "North Carolina", "NC" }, { "North Dakota", "ND" },
			{ "Ohio", "OH" }, { "Oklahoma", "OK" }, { "Oregon", "OR" },
			{ "Pennsylvania", "PA" }, { "Rhode Island", "RI" },
			{ "South Carolina", "SC" }, { "South Dakota", "SD" },
			{ "Tennessee", "TN" }, { "Texas", "TX" }, { "Utah", "UT" },
			{ "Vermont", "VT" }, { "Virginia", "VA" }, { "Washington", "WA" },
			{ "West Virginia", "WV" }, { "Wisconsin", "WI" },
			{ "Wyoming", "WY" } };

	/**
	 * Holds the activity from onAttach; null before the first attach.
	 */
	public Context context;
	/**
	 * Public fields for the HTTP exchange of a subclass; nothing in this class assigns them.
	 */
	public URL url;
	public HttpURLConnection connection;
	public OutputStreamWriter outputWriter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;

		String deviceId = Settings.Secure.getString(
				activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null answer is skipped, so DEVICE_ID keeps its last non-null value.
		if (deviceId != null)
			DEVICE_ID = deviceId;
		TelephonyManager telephonyManager = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name can come back as empty text, for example with no SIM or service.
		String carrier = telephonyManager.getNetworkOperatorName();
		if (carrier != null)
			CARRIER_TYPE = carrier;
	}

	public boolean isNetworkAvailable() {
		// Precondition: the fragment is attached, since getActivity is null otherwise.
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// As in NexTaxiActivity, an active network entry is enough.
		return activeNetworkInfo != null;
	}

	/** NexTaxiActivity.stringToAddress, for the fragments. */
	public UsAddress stringToAddress(String addressToSplit) {
		return NexTaxiActivity.stringToAddress(addressToSplit);
	}

	/**
	 * Shows a progress dialog tagged with the given name, for example "address_lookup" or
	 * "poi_search". removeDialog dismisses it by the same name.
	 */
	public void showDialog(String name) {
		// The name is both the dialog's argument, which picks its title, and its fragment tag,
		// which removeDialog looks up.
		DialogFragment newFragment = ProgressDialogFragment.newInstance(name);
		newFragment.show(getFragmentManager(), name);
	}

	public void removeDialog(String name) {
		DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
				.findFragmentByTag(name);
		// A name with no dialog under it, such as one already dismissed, is ignored.
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

	/**
	 * Sorts the list in place: "distance", the only key the callers give, puts the nearest place
	 * first.
	 */
	public void sortPoi(String key, Vector<Poi> list) {
		// Any other key leaves the list as it is. Collections.sort is stable, so places at equal
		// distance keep their search order.
		if (key.equals("distance")) {
			Collections.sort(list, new Comparator<Poi>() {
				public int compare(Poi a, Poi b) {
					return Float.compare(a.getDistance(), b.getDistance());
				}
			});
		}
	}

	/**
	 * Turns a state name such as the Geocoder's admin area "Illinois" into its two-letter code
	 * "IL". A two-letter code is returned as it is, and so is a name that is not a US state.
	 */
	public String getStateCode(String stateName) {
		// A null name throws here. Example: " il " trims to "il" and returns "IL", and "illinois"
		// matches "Illinois" regardless of case and returns "IL".
		String name = stateName.trim();
		// Any two-letter text counts as a code without a table check, so "zz" gives "ZZ".
		if (name.length() == 2)
			return name.toUpperCase(Locale.US);
		for (int i = 0; i < STATES.length; i++) {
			if (STATES[i][0].equalsIgnoreCase(name))
				return STATES[i][1];
		}
		// The untrimmed input comes back unchanged when no name matches, as for "Ontario".
		return stateName;
	}

	/**
	 * Resets the shared state of a trip request, so the next request starts empty. Completed
	 * and last trips are kept.
	 */
	public static void clearTripDetails() {
		// Text fields are emptied, objects are set to null and the int type codes go to 0.
		NexTaxiActionParams.PICKUP_ADDRESS = "";
		NexTaxiActionParams.PICKUP_POI = "";
		NexTaxiActionParams.DESTINATION_ADDRESS = "";
		NexTaxiActionParams.DESTINATION_POI = "";
		NexTaxiActionParams.ADDRESS_PICKUP = null;
		NexTaxiActionParams.ADDRESS_DESTINATION = null;
		NexTaxiActionParams.addressType = 0;
		NexTaxiActionParams.addressModifyType = 0;
		NexTaxiActionParams.notesModifyType = 0;
		NexTaxiActionParams.tripType = 0;
		NexTaxiActionParams.tripInvokeType = 0;
		NexTaxiActionParams.CAB_OPTIONS = "";
		NexTaxiActionParams.CAB_NOTES = "";
		NexTaxiActionParams.MAP_ADDRESS = "";
		NexTaxiActionParams.POI_SELECTED = null;
		NexTaxiActionParams.POI_RESULTS = null;
		NexTaxiActionParams.REQUEST_ID = "";
		// The status and the assigned, loaded and arrived times return to 0 as well.
		NexTaxiActionParams.cabStatus = 0;
		NexTaxiActionParams.timeAssigned = 0;
		NexTaxiActionParams.timeLoaded = 0;
		NexTaxiActionParams.timeArrived = 0;

		// The confirm page's copies; its views count as not created until it is shown again.
		TripConfirmFragment.pickupAddress = null;
		TripConfirmFragment.destinationAddress = null;
		TripConfirmFragment.cabOptionsString = "";
		TripConfirmFragment.notesString = "";
		TripConfirmFragment.textFromAddress = null;
		TripConfirmFragment.textToAddress = null;
		TripConfirmFragment.textCabOptions = null;
		TripConfirmFragment.textNotes = null;

		// TripActivity only takes the cab details while they are empty.
		TripActivity.fleetName = "";
		TripActivity.vehicleNumber = "";
		TripActivity.driverName = "";
		TripActivity.cabLatitude = "";
		TripActivity.cabLongitude = "";
		TripActivity.estimatedDistance = 0;
		TripActivity.estimatedDuration = 0;
		TripActivity.estimatedRemainingDistance = 0;
	}

	/** Timestamp for messages to dispatch, in UTC, such as "2012-08-15T18:30:00Z". */
	public static String getTimestamp() {
		// The literal 'Z' in the pattern is correct only because the zone is set to UTC on the
		// next line.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	public static String getDeviceType() {
		return "android";
	}

	/**
	 * The current time in milliseconds as decimal text. It becomes Trip.dateTime, which the
	 * recents list reads back with Long.valueOf.
	 */
	public static String getCurrentDateTime() {
		// Epoch milliseconds from the wall clock, so the value moves if the user changes the
		// device time.
		return Long.toString(System.currentTimeMillis());
	}

	/**
	 * Display form of a time, such as "08/15/2012 - 06:30 PM". The only '-' is the one between
	 * the date and the time, so split("-")[0] gives the date.
	 */
	public static String getDateTime(long millis) {
		// Uses the device's default time zone and a 12-hour clock with AM/PM, so the same millis
		// read differently on devices in other zones.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy - hh:mm a",
				Locale.US);
		return format.format(new Date(millis));
	}

	public static String getDateTime(Calendar calendar) {
		// Only the Calendar's instant is used; the text is still written in the default zone, not
		// the Calendar's own zone.
		return getDateTime(calendar.getTimeInMillis());
	}

	/**
	 * The &lt;trip-invoke&gt; text for NexTaxiActionParams.tripInvokeType.
	 */
	public static String getTripType(int tripInvokeType) {
		// Codes 1 to 6 as stored in tripInvokeType. The 0 that clearTripDetails sets, and any
		// other value, give "".
		switch (tripInvokeType) {
		case 1:
			return "QUICK";
		case 2:
			return "FULL";
		case 3:
			return "TAKEMEBACK";
		case 4:
			return "FAVORITE";
		case 5:
			return "RECENT";
		case 6:
			return "PREBOOK";
		}
		return "";
	}

	/**
	 * Display form of a stored card. The stored number is encrypted with the user's PIN, which
	 * is not at hand here, so only the digit groups of the card type are shown, masked.
	 */
	public static String hideNumber(Payment payment) {
		// The type equal to PAYMENT_TYPES[2] gets a 4-6-5 mask of 15 digits, and every other type
		// a 4-4-4-4 mask; the match is on the exact type text.
		if (payment.getType().equals(PAYMENT_TYPES[2]))
			return "**** ****** *****";
		return "**** **** **** ****";
	}

	/** True when the text is one or more digits. */
	public static boolean isNumeric(String text) {
		// matches needs the whole text to match, so "" and "12a" are false and "0042" is true; \d
		// here means ASCII 0 to 9 only.
		return text.matches("\\d+");
	}

	/** True when the text holds at least one digit. */
	public static boolean containtsNumeric(String text) {
		for (int i = 0; i < text.length(); i++) {
			// Character.isDigit also accepts non-ASCII digits, unlike the \d used by isNumeric.
			if (Character.isDigit(text.charAt(i)))
				return true;
		}
		return false;
	}

	public static double Round(double value, int places) {
		// Going through Double.toString rounds the printed decimal rather than the binary value:
		// Round(2.675, 2) gives 2.68, although the double 2.675 lies just below that. NaN or an
		// infinity throws NumberFormatException.
		return new BigDecimal(Double.toString(value)).setScale(places,
				RoundingMode.HALF_UP).doubleValue();
	}

	/** Formats whole seconds as "HH:MM:SS", such as 3725 as "01:02:05". */
	public static String formatToHHMMSS(int seconds) {
		// Trace of 3725: 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes, 3725 % 60 = 5 seconds. Hours
		// are not capped at 24, and from 100 hours the first field grows to three digits.
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
	}

	public static double convertToMiles(double km) {
		// Kilometres times miles per kilometre, so 10 km gives 6.21371.
		return km * 0.621371;
	}

	/**
	 * Milliseconds before the prebook time for a REMINDER_OPTIONS index; 0 means no alarm.
	 */
	public static long getReminderTimeMilli(int index) {
		// 60L makes the product a long. Index 4 gives 60 * 60 * 1000 = 3,600,000. An index outside
		// 0 to 5 throws ArrayIndexOutOfBoundsException.
		return REMINDER_MINUTES[index] * 60L * 1000L;
	}

	/**
	 * Progress dialog shown by showDialog. The name it was shown with picks the title.
	 */
	public static class ProgressDialogFragment extends DialogFragment {

		/**
		 * The name goes into the arguments Bundle, which the framework restores when it recreates
		 * the dialog, so the title survives a rotation.
		 */
		static ProgressDialogFragment newInstance(String name) {
			ProgressDialogFragment f = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putString("name", name);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String name = getArguments().getString("name");
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			// Names other than these two give a dialog with no title.
			if (name.equals("address_lookup"))
				progressDialog.setTitle("Looking up address");
			else if (name.equals("poi_search"))
				progressDialog.setTitle("Searching places");
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
	}
}
