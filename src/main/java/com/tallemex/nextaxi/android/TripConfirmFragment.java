/*
 * Builds a taxi service request from the passenger's confirmed trip details and sends it to a
 * dispatch server. onCreateView fills the address, cab option and notes fields from
 * NexTaxiActionParams, and onClick either opens an editor (results come back through
 * onActivityResult) or shows a multi-choice cab options dialog. Confirm validates the fields,
 * builds a Trip, can append it to the saved favorites, and hands it to startTrip, which serializes
 * it with writeXml. SubmitAsync then PUTs that XML behind a progress dialog and opens TripActivity
 * once a response line arrives. GPS updates keep lat and lng current for the request header, and
 * several fields are static, so their values outlive one fragment instance.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Xml;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.nextaxi.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

/**
 * This fragment handles the UI components and logic that let the passenger
 * confirm the trip information.
 */
public class TripConfirmFragment extends NexTaxiFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	// fragment number
	int mNum;

	/**
	 * Stores the fragment number in the arguments bundle under "num"; onCreate reads it back and
	 * uses 1 when no arguments were set.
	 */
	static TripConfirmFragment newInstance(int num) {
		TripConfirmFragment f = new TripConfirmFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	// shared preferences for global app settings
	private SharedPreferences settings;

	// UI elements
	private View view;
	private Button confirmButton;
	private CheckBox saveToFavorite;
	private View buttonFromAddress;
	/**
	 * Static, so it refers to the view of whichever instance last ran onCreateView.
	 */
	public static TextView textFromAddress;
	private View buttonToAddress;
	public static TextView textToAddress;
	private View buttonCabOptions;
	public static TextView textCabOptions;
	private View buttonNotes;
	public static TextView textNotes;

	// cab option elements
	private boolean[] cabOptions;
	/**
	 * Snapshot of cabOptions taken when the options dialog opens; the Cancel button copies it back
	 * because the dialog edits cabOptions directly.
	 */
	private boolean[] tempCabOptions;

	/**
	 * A new UUID is stored here on every writeXml call.
	 */
	private static String REQUEST_ID;

	/**
	 * Filled by parseStreet and read by writeXml right after each call.
	 */
	public String streetNumber;
	public String streetName;
	public String unit;

	/**
	 * Comma-separated labels with a trailing ", " (for example "A, B, ") built by the Done button;
	 * writeXml removes the last two characters before sending.
	 */
	public static String cabOptionsString;

	/**
	 * Read from textNotes by validateInput and by the notes button, and set from
	 * NexTaxiActionParams.CAB_NOTES when the notes editor returns.
	 */
	public static String notesString;

	private boolean saveFavorite = false;

	// user data loaded from the settings
	private String nameString = "";
	private String phoneString = "";

	/**
	 * Tokens of the street line most recently split by parseStreet.
	 */
	public String[] street;

	private Location location;
	private LocationManager locationManager;
	/**
	 * Stay 0.0 until a last-known location or a location update supplies a fix.
	 */
	private double lat, lng;

	/**
	 * Set by startTrip just before SubmitAsync runs; doInBackground writes it as the request body.
	 */
	private String xmlData;

	public String dateString;
	public String pickupAddressString;
	public String destinationAddressString;

	/**
	 * Copied from NexTaxiActionParams in onCreateView and again when an address editor returns;
	 * null means no address has been entered yet.
	 */
	public static UsAddress pickupAddress, destinationAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One flag per CAB_OPTIONS entry, all false at first; index i matches item i of the
		// options dialog.
		cabOptions = new boolean[CAB_OPTIONS.length];

		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		// Mode 0 is private mode; the user name, phone and dispatch address are read from this
		// store.
		settings = getActivity().getSharedPreferences("NexTaxiPersistent", 0);

		// set up GPS
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		Criteria critera = new Criteria();
		critera.setAccuracy(Criteria.NO_REQUIREMENT);
		// With enabledOnly true, this returns null when no enabled provider exists, and then no
		// last-known location is read and no updates are requested.
		String provider = locationManager.getBestProvider(critera, true);
		if (provider != null) location = locationManager.getLastKnownLocation(provider);
		// Updates arrive at most every 10000 ms and only after a move of at least 5 meters.
		if (provider != null) locationManager.requestLocationUpdates(provider, 10000, 5,
				locationListener);

		// Seeds the coordinates from the last-known fix so a request sent before any update still
		// carries a position.
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		view = inflater.inflate(R.layout.trip_confirm_fragment, container,
				false);

		confirmButton = (Button) view.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);

		saveToFavorite = (CheckBox) view.findViewById(R.id.save_favorite);
		saveToFavorite.setOnCheckedChangeListener(this);

		buttonFromAddress = view.findViewById(R.id.from_address_button);
		buttonFromAddress.setOnClickListener(this);
		textFromAddress = (TextView) view.findViewById(R.id.from_address_text);
		textFromAddress.setText(NexTaxiActionParams.PICKUP_ADDRESS);

		buttonToAddress = view.findViewById(R.id.to_address_button);
		buttonToAddress.setOnClickListener(this);
		textToAddress = (TextView) view.findViewById(R.id.to_address_text);
		textToAddress.setText(NexTaxiActionParams.DESTINATION_ADDRESS);

		buttonCabOptions = view.findViewById(R.id.options_button);
		buttonCabOptions.setOnClickListener(this);
		// Taken from the shared params so a previously built option list shows again, and it is
		// also the value validateInput later reads back from the view.
		cabOptionsString = NexTaxiActionParams.CAB_OPTIONS;
		textCabOptions = (TextView) view.findViewById(R.id.options_text);
		textCabOptions.setText(cabOptionsString);

		buttonNotes = view.findViewById(R.id.notes_button);
		buttonNotes.setOnClickListener(this);
		notesString = NexTaxiActionParams.CAB_NOTES;
		textNotes = (TextView) view.findViewById(R.id.notes_text);
		textNotes.setText(notesString);

		// These can be null, which the address buttons treat as "add" rather than "edit".
		pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
		destinationAddress = NexTaxiActionParams.ADDRESS_DESTINATION;

		// Empty when unset; writeXml puts both into the customer element.
		nameString = settings.getString("UserName", "");
		phoneString = settings.getString("UserPhone", "");

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the GPS listener so it stops updating this fragment's coordinates after
		// destruction.
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// saveFavorite mirrors the checkbox and is read only when Confirm is pressed.
		if (buttonView.getId() == R.id.save_favorite) {
			if (buttonView.isChecked()) {
				saveFavorite = true;
			} else {
				saveFavorite = false;
			}
		}
	}

	// checks for valid inputs
	public boolean validateInput() {
		// Reads the four text views into their string fields, then requires a non-empty pickup; a
		// destination is required only for FULL_REQUEST_TYPE, and for QUICK_REQUEST_TYPE an empty
		// one is allowed. For example, pickup "1 Elm St" with an empty destination passes for a
		// quick request but fails for a full one, and any other trip type only needs the pickup.
		boolean result = true;

		pickupAddressString = textFromAddress.getText().toString();
		destinationAddressString = textToAddress.getText().toString();
		cabOptionsString = textCabOptions.getText().toString();
		notesString = textNotes.getText().toString();
		
		if (cabOptionsString.equals(null))
			cabOptionsString = "";
		
		if (notesString.equals(null))
			notesString = "";

		if (pickupAddressString.equals("") || pickupAddressString.equals(null)) {
			result = false;
		} else {
			if (NexTaxiActionParams.tripType == NexTaxiActionParams.QUICK_REQUEST_TYPE) {
				if (destinationAddressString.equals("")
						|| destinationAddressString.equals(null)) {
					destinationAddressString = "";
				}
			} else if (NexTaxiActionParams.tripType == NexTaxiActionParams.FULL_REQUEST_TYPE) {
				if (destinationAddressString.equals("")
						|| destinationAddressString.equals(null)) {
					result = false;
				}
			}
		}
		return result;
	}

	// resets variables once user confirms
	private void clear() {
		// Resets the shared destination text and both shared address objects; this fragment's own
		// pickupAddress and destinationAddress fields, and the Trip built from them, keep their
		// values.
		NexTaxiActionParams.DESTINATION_ADDRESS = ""; // destination
		NexTaxiActionParams.ADDRESS_DESTINATION = null; // destination
		NexTaxiActionParams.ADDRESS_PICKUP = null; // pickup
	}

	/**
	 * Shows the progress dialog under the tag "dialog", the same tag onPostExecute removes on
	 * failure.
	 */
	void showDialog() {
		DialogFragment newFragment = MyDialogFragment.newInstance();
		newFragment.show(getFragmentManager(), "dialog");
	}

	// send request trip to dispatch after submit button pressed
	private void startTrip(Trip dateTrip) {
		// clear runs before the network check, so the shared addresses are reset even when nothing
		// can be sent.
		clear();
		if (isNetworkAvailable()) {
			xmlData = writeXml(dateTrip);
			// Every double quote, including those the serializer puts in the XML declaration and
			// any in user text, becomes a single quote before sending.
			xmlData = xmlData.replace("\"", "\'");
			new SubmitAsync().execute();
		} else {
			AlertDialog errorBuilder = new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.stat_notify_error)
					.setTitle("Error")
					.setMessage("You need Internet connection to continue")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).show();

			// Dims the screen behind the error dialog to 80%.
			errorBuilder.getWindow().getAttributes().dimAmount = 0.8f;
			errorBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		}
	}

	/**
	 * Writes elements in a fixed order: request header, customer, device, origin, destination,
	 * service options, trip-invoke. Any exception from the serializer or from reading the trip is
	 * rethrown as a RuntimeException, so startTrip never gets a partial document.
	 */
	private String writeXml(Trip dateTrip) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "service-request");

			// write message header
			serializer.startTag("", "request-id");
			// The same new id goes into three places: this static field,
			// NexTaxiActionParams.REQUEST_ID and the Trip itself.
			REQUEST_ID = UUID.randomUUID().toString();

			NexTaxiActionParams.REQUEST_ID = REQUEST_ID;
			dateTrip.setRequestID(REQUEST_ID);

			serializer.text(REQUEST_ID);
			serializer.endTag("", "request-id");
			serializer.startTag("", "request-timestamp");
			serializer.text(getTimestamp());
			serializer.endTag("", "request-timestamp");
			serializer.startTag("", "request-latitude");
			// Uses lat and lng as last set by onCreate or the location listener.
			serializer.text(latlongFormat.format(lat)); // update latitude value
			serializer.endTag("", "request-latitude");
			serializer.startTag("", "request-longitude");
			serializer.text(latlongFormat.format(lng)); // update longitude value
			serializer.endTag("", "request-longitude");

			// write customer info
			serializer.startTag("", "customer");
			serializer.startTag("", "account-no");
			serializer.text("demo");
			serializer.endTag("", "account-no");
			serializer.startTag("", "name");
			serializer.text(nameString); // update customer name
			serializer.endTag("", "name");
			serializer.startTag("", "phone");
			serializer.text(phoneString); // update customer phone
			serializer.endTag("", "phone");
			serializer.endTag("", "customer");

			// write device info
			serializer.startTag("", "device");
			serializer.startTag("", "device-type");
			serializer.text(getDeviceType()); // device type
			serializer.endTag("", "device-type");
			serializer.startTag("", "device-id");
			serializer.text(DEVICE_ID);
			serializer.endTag("", "device-id");
			serializer.startTag("", "carrier-type");
			serializer.text(CARRIER_TYPE);
			serializer.endTag("", "carrier-type");
			serializer.endTag("", "device");

			serializer.startTag("", "origin");
			serializer.startTag("", "us-address");
			serializer.startTag("", "landmark-name");
			if (dateTrip.getPickupAddress().getLandmark() != null)
				serializer.text(dateTrip.getPickupAddress().getLandmark());
			else
				serializer.text("");
			serializer.endTag("", "landmark-name");

			// Must run before the street tags below, since it sets streetNumber and streetName.
			parseStreet(dateTrip.getPickupAddress().getStreet());
			
			serializer.startTag("", "street-number");
			serializer.text(streetNumber);
			serializer.endTag("", "street-number");
			serializer.startTag("", "street-name");
			serializer.text(streetName);
			serializer.endTag("", "street-name");

			serializer.startTag("", "suite-number");
			serializer.text(dateTrip.getPickupAddress().getUnit());
			serializer.endTag("", "suite-number");
			serializer.startTag("", "city-name");
			serializer.text(dateTrip.getPickupAddress().getCity());
			serializer.endTag("", "city-name");
			serializer.startTag("", "state-code");
			serializer.text(dateTrip.getPickupAddress().getState());
			serializer.endTag("", "state-code");
			serializer.startTag("", "zip-code");
			serializer.text(dateTrip.getPickupAddress().getZipCode());
			serializer.endTag("", "zip-code");
			serializer.endTag("", "us-address");
			serializer.endTag("", "origin");

			serializer.startTag("", "destination");
			serializer.startTag("", "us-address");
			serializer.startTag("", "landmark-name");
			if (dateTrip.getDestinationAddress() != null)
				if (dateTrip.getDestinationAddress().getLandmark() != null)
					serializer.text(dateTrip.getDestinationAddress()
							.getLandmark());
				else
					serializer.text("");
			else
				serializer.text("");
			serializer.endTag("", "landmark-name");

			// Without a destination parseStreet is skipped, so the fields still hold the pickup
			// street, but every branch below writes empty text in that case.
			if (dateTrip.getDestinationAddress() != null)
				parseStreet(dateTrip.getDestinationAddress().getStreet());

			serializer.startTag("", "street-number");
			if (dateTrip.getDestinationAddress() != null)
				serializer.text(streetNumber);
			else
				serializer.text("");

			serializer.endTag("", "street-number");
			serializer.startTag("", "street-name");
			if (dateTrip.getDestinationAddress() != null)
				serializer.text(streetName);
			else
				serializer.text("");
			serializer.endTag("", "street-name");

			serializer.startTag("", "suite-number");
			if (dateTrip.getDestinationAddress() != null)
				serializer.text(dateTrip.getDestinationAddress().getUnit());
			else
				serializer.text("");

			serializer.endTag("", "suite-number");
			serializer.startTag("", "city-name");
			if (dateTrip.getDestinationAddress() != null)
				serializer.text(dateTrip.getDestinationAddress().getCity());
			else
				serializer.text("");
			serializer.endTag("", "city-name");
			serializer.startTag("", "state-code");
			if (dateTrip.getDestinationAddress() != null)
				serializer.text(dateTrip.getDestinationAddress().getState());
			else
				serializer.text("");
			serializer.endTag("", "state-code");
			serializer.startTag("", "zip-code");
			if (dateTrip.getDestinationAddress() != null)
				serializer.text(dateTrip.getDestinationAddress().getZipCode());
			else
				serializer.text("");
			serializer.endTag("", "zip-code");
			serializer.endTag("", "us-address");
			serializer.endTag("", "destination");

			serializer.startTag("", "service-options");
			serializer.startTag("", "service-option");
			serializer.attribute("", "code", "CABOPTION");
			// For example, "A, B, " is sent as "A, B"; an empty string is sent empty because
			// substring would fail on it.
			if (cabOptionsString.equals(""))
				serializer.text("");
			else
				serializer.text(cabOptionsString.substring(0,
						cabOptionsString.length() - 2)); // drop the last two
															// characters
															// denoting the
															// delimiter
			serializer.endTag("", "service-option");
			serializer.startTag("", "service-option");
			serializer.attribute("", "code", "DRIVERMESSAGE");
			// Notes follow the same two-character rule, so notes of at least two characters lose
			// their last two.
			if (notesString.equals(""))
				serializer.text("");
			else
				serializer.text(notesString.substring(0,
						notesString.length() - 2)); // drop the last two
													// characters denoting the
													// delimiter
			serializer.endTag("", "service-option");
			serializer.endTag("", "service-options");
			serializer.startTag("", "trip-invoke");
			// getTripType turns the shared tripInvokeType into the text of this element.
			serializer.text(getTripType(NexTaxiActionParams.tripInvokeType)); // update
																				// trip
																				// type
			serializer.endTag("", "trip-invoke");
			serializer.endTag("", "service-request");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	// splits a street line into the leading number and the remaining name
	private void parseStreet(String street_add) {
		// Splits on single spaces: the first token is the number and the rest are joined, each
		// followed by a space. For example, "123 Main St" gives number "123" and name "Main St "
		// with a trailing space; "Broadway" gives number "Broadway" and an empty name; "" gives
		// number "" and an empty name.
		String street_name = "";
		street = street_add.split(" ");
		streetNumber = street[0];
		for (int i = 1; i < street.length; i++) {
			street_name += street[i] + " ";
		}
		streetName = street_name;
	}

	/*
	 * Monitoring GPS
	 */
	private final LocationListener locationListener = new LocationListener() {
		// Each new fix replaces lat and lng, so the next writeXml sends the latest position.
		@Override
		public void onLocationChanged(Location location) {
			// Called when a new location is found.
			lat = location.getLatitude();
			lng = location.getLongitude();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onClick(View v) {
		// Every button in this handler gives a long-press vibration even if haptics are off in
		// system settings.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

		// Intentions to open new intent
		Intent i = null;

		switch (v.getId()) {
		// Records in the shared params that the pickup is being edited, and whether it is new
		// (ADD_TYPE) or existing (EDIT_TYPE, with the current address copied back into
		// ADDRESS_PICKUP).
		case R.id.from_address_button:
			i = new Intent(getActivity(), AddressModifyActivity.class);
			NexTaxiActionParams.addressType = NexTaxiActionParams.PICKUP_ADDRESS_TYPE;
			if (pickupAddress == null) {
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.ADD_TYPE; // no existing type
			} else {
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.EDIT_TYPE; // have existing type
															// for favorite
				NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
			}
			startActivityForResult(i, ResultCodes.REQUEST_FROM_ADDRESS);
			break;

		// Same as the pickup case, but for the destination and its request code.
		case R.id.to_address_button:
			i = new Intent(getActivity(), AddressModifyActivity.class);
			NexTaxiActionParams.addressType = NexTaxiActionParams.DESTINATION_ADDRESS_TYPE;
			if (destinationAddress == null) {
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.ADD_TYPE; // no existing type
			} else {
				NexTaxiActionParams.addressModifyType = NexTaxiActionParams.EDIT_TYPE; // have existing type
															// for favorite
				NexTaxiActionParams.ADDRESS_DESTINATION = destinationAddress;
			}
			startActivityForResult(i, ResultCodes.REQUEST_TO_ADDRESS);
			break;

		case R.id.options_button:
			// Copies the current flags before the dialog can change them.
			tempCabOptions = new boolean[CAB_OPTIONS.length];

			for (int j = 0; j < cabOptions.length; j++) {
				if (cabOptions[j] == true)
					tempCabOptions[j] = true;
			}
			// The dialog shows cabOptions as its checked state, and each tap writes straight into
			// that array.
			AlertDialog cabOptionsBuilder = new AlertDialog.Builder(
					getActivity())
					.setTitle("Choose cab options")
					.setMultiChoiceItems(R.array.cab_options, cabOptions,
							new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {

									cabOptions[whichButton] = isChecked;
								}
							})
					.setPositiveButton("Done",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Rebuilds the label list from the checked flags, each
									// followed by ", "; for example, items 0 and 2 checked give
									// "X0, X2, ".
									cabOptionsString = "";
									for (int i = 0; i < cabOptions.length; i++) {
										if (cabOptions[i] == true) {
											cabOptionsString += CAB_OPTIONS[i]
													.toString() + ", ";
										}
									}

									textCabOptions.setText(cabOptionsString);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Restores every flag from the snapshot, undoing taps made
									// while the dialog was open.
									for (int i = 0; i < tempCabOptions.length; i++) {
										cabOptions[i] = false;
										if (tempCabOptions[i] == true)
											cabOptions[i] = true;
									}
								}
							}).show();
			
			cabOptionsBuilder.getWindow().getAttributes().dimAmount = 0.8f;
			cabOptionsBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			break;

		case R.id.notes_button:
			// Passes the current notes through the shared params and sets notesModifyType to
			// ADD_TYPE when they are empty, EDIT_TYPE otherwise.
			notesString = textNotes.getText().toString();
			NexTaxiActionParams.CAB_NOTES = notesString;
			if ("".equals(notesString))
				NexTaxiActionParams.notesModifyType = NexTaxiActionParams.ADD_TYPE;
			else
				NexTaxiActionParams.notesModifyType = NexTaxiActionParams.EDIT_TYPE;
			i = new Intent(getActivity(), CabNotesActivity.class);
			startActivityForResult(i, ResultCodes.REQUEST_CAB_NOTES);
			break;

		case R.id.confirm:
			// Disabled while the handler runs and enabled again at its end, including after a
			// failed validation.
			v.setEnabled(false);

			if (!validateInput()) {
				Toast.makeText(getActivity(),
						"Please fill in address information", Toast.LENGTH_SHORT)
						.show();
			} else {
				// With the favorite box checked, the trip is built and sent only after Ok in the
				// name dialog; Cancel sends nothing.
				if (saveFavorite) {
					final EditText favoriteNameInput = new EditText(
							getActivity());
					new AlertDialog.Builder(getActivity())
							.setTitle("Add favorite name")
							.setView(favoriteNameInput)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String favoriteNameInputString = favoriteNameInput
													.getText().toString();

											dateString = getCurrentDateTime();

											Trip dateTrip = new Trip(
													dateString,
													pickupAddress,
													destinationAddress,
													cabOptionsString,
													notesString);

											// A quick request with no destination is marked as a
											// fastcab trip.
											if (NexTaxiActionParams.tripType == NexTaxiActionParams.QUICK_REQUEST_TYPE
													&& destinationAddress == null) {
												dateTrip.setFastcabTrip(true);
											}

											NexTaxiActionParams.TRIP_CURRENT = dateTrip;

											// All favorites live in one string under "Favorites"
											// in the "NexTaxiData" store, joined by '%'; for
											// example, an existing "F1" plus a new "F2" is saved
											// as "F1%F2".
											SharedPreferences favoritesSettings = getActivity()
													.getSharedPreferences(
															"NexTaxiData", 0);
											String favoriteConvert = favoritesSettings
													.getString("Favorites",
															null);

											Favorite newBookmark;

											// An empty name uses the one-argument
											// convertToFavorite; otherwise the typed name is
											// passed.
											if (favoriteNameInputString
													.equals("")
													|| favoriteNameInputString
															.equals(null))
												newBookmark = dateTrip
														.convertToFavorite(dateTrip);
											else
												newBookmark = dateTrip
														.convertToFavorite(
																dateTrip,
																favoriteNameInputString);
											String newBookmarkConvert = newBookmark
													.formatForSave(newBookmark);
											if (favoriteConvert == null) {
												favoriteConvert = newBookmarkConvert;
											} else {
												favoriteConvert += "%"
														+ newBookmarkConvert;
											}

											SharedPreferences.Editor ed = favoritesSettings
													.edit();
											ed.putString("Favorites",
													favoriteConvert);
											// commit writes synchronously, so the favorite is
											// stored before the request starts.
											ed.commit();

											Toast.makeText(context,
													"Added as favorite",
													Toast.LENGTH_SHORT).show();

											startTrip(dateTrip);

										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();

				} else {
					dateString = getCurrentDateTime();

					// Built from the current fields, so the text read by validateInput and the
					// address objects from the editors go into the trip.
					Trip dateTrip = new Trip(dateString, pickupAddress,
							destinationAddress, cabOptionsString, notesString);

					if (NexTaxiActionParams.tripType == NexTaxiActionParams.QUICK_REQUEST_TYPE && destinationAddress == null) {
						dateTrip.setFastcabTrip(true);
					}

					NexTaxiActionParams.TRIP_CURRENT = dateTrip;

					startTrip(dateTrip);
				}
			}

			v.setEnabled(true);
			break;
		}
	}

	/**
	 * Picks up the address or notes edited in the started activity, chosen by
	 * <var>resultCode</var>.
	 * 
	 * @param requestCode
	 *            The request code that was originally sent to the activity.
	 * @param resultCode
	 *            The result code from the activity
	 * @param data
	 *            Any data the activity wants to return to the fragment
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Branches on resultCode, not requestCode, so each editor must finish with the same code
		// it was started with. The edited address or notes are read from NexTaxiActionParams; data
		// is not used.
		if (resultCode == ResultCodes.REQUEST_FROM_ADDRESS) {
			pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
			pickupAddressString = pickupAddress.toString(pickupAddress);
			textFromAddress.setText(pickupAddressString);
		}

		else if (resultCode == ResultCodes.REQUEST_TO_ADDRESS) {
			destinationAddress = NexTaxiActionParams.ADDRESS_DESTINATION;
			destinationAddressString = destinationAddress
					.toString(destinationAddress);
			textToAddress.setText(destinationAddressString);

		}

		else if (resultCode == ResultCodes.REQUEST_CAB_NOTES) {
			notesString = NexTaxiActionParams.CAB_NOTES;
			textNotes.setText(notesString);
		}

	}

	/**
	 * An indeterminate, non-cancelable progress dialog shown while SubmitAsync runs.
	 */
	public static class MyDialogFragment extends DialogFragment {

		static MyDialogFragment newInstance() {
			return new MyDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog progressDialog = new ProgressDialog(getActivity());

			progressDialog.setTitle("Submitting Request");
			progressDialog.setMessage("Please wait...");

			progressDialog.setIndeterminate(true);

			// Back cannot dismiss it; it goes away only through removeDialog or when the activity
			// finishes.
			progressDialog.setCancelable(false);
			return progressDialog;
		}
	}

	// ////////////SUBMITDIALOG\\\\\\\\\\\\\\\\\\\\\\\\\\

	class SubmitAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread, so the progress dialog can be shown here.
			Log.i(TAG, "Sending trip confirmation");
			showDialog();
		}

		@Override
		protected String doInBackground(String... aurl) {

			try {

				Log.i(TAG, "trying connection");

				// The dispatch URL comes from settings, with a built-in default when none is
				// saved.
				String dispatchAddress = settings.getString("DispatchAddress",
						"http://dispatch.example:8088/central/service");
				Log.i(TAG, "pointing to: " + dispatchAddress);
				url = new URL(dispatchAddress);

				connection = (HttpURLConnection) url.openConnection();

				connection.setDoOutput(true);
				// Sends xmlData as the UTF-8 body of a PUT with content type text/xml.
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-type", "text/xml");

				outputWriter = new OutputStreamWriter(
						connection.getOutputStream(), "UTF-8");
				outputWriter.write(xmlData);
				outputWriter.flush();

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while connecting or writing ends the task with null, which
				// onPostExecute reports as an error.
				if (connection != null) connection.disconnect();
				return null;
			}

			Log.i(TAG, " connection finished");

			// The response line, or null when none came.
			String response = null;
			// Builds a line such as "200 OK"; if reading the status fails, response stays null.
			try {
				response = connection.getResponseCode() + " "
						+ connection.getResponseMessage();
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			}

			connection.disconnect();

			return response;

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC progress", progress[0]);
		}

		@Override
		protected void onPostExecute(String response){
			// A request that could not be sent is shown and the confirm page stays open.
			if (response == null) {
				// Removes the progress dialog shown under the tag "dialog" and keeps this screen
				// open.
				removeDialog("dialog");
				Toast.makeText(getActivity(), R.string.request_error, Toast.LENGTH_LONG).show();
				return;
			}
			// Any non-null response, whatever its status code, opens TripActivity and finishes the
			// host activity.
			Intent j = new Intent(getActivity(),
					TripActivity.class);
			startActivity(j);
			getActivity().finish();
		}

	}

}
