/*
 * Collects a taxi pickup address in six text fields and keeps the shared
 * NexTaxiActionParams.ADDRESS_PICKUP and PICKUP_ADDRESS, and the confirm screen's text, in step
 * with them. Addresses come from typing, a dropdown of recent addresses read from preferences, a
 * geocoder search list, the device's last known location, a contact's postal address, a map
 * activity, or a Places search for points of interest. Most of these sources produce a
 * comma-separated string that stringToUsAddress splits into field values; updateFields writes
 * those into the widgets and updateParentFields publishes them. The street field's lookup watcher
 * is attached only while that field has focus, and it is detached around programmatic text changes
 * so that filling the fields starts no new lookups. Two AsyncTasks run the network lookups off the
 * UI thread and pass their results back through fields that their onPostExecute reads.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.tallemex.nextaxi.R;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The fragment is its own listener: it handles clicks on the four buttons, focus changes on the
 * street field, and text changes in the five non-street fields, each of which calls updateConfirm.
 */
public class TripPickupFragment extends NexTaxiFragment implements
		View.OnClickListener, View.OnFocusChangeListener, TextWatcher {
	/**
	 * Static, so every instance shares it; loadSettings rebuilds it on each onCreate, and it holds
	 * a single placeholder entry when no recent addresses are saved.
	 */
	private static String[] RECENT_ADDRESSES;

	/**
	 * These widget fields are static and are reassigned on every onCreateView, so they always
	 * point at the most recently inflated view's widgets.
	 */
	static AutoCompleteTextView textStreet;
	static EditText textUnit;
	static EditText textCity;
	static EditText textState;
	static EditText textZip;
	static AutoCompleteTextView textLandmark;

	/**
	 * Backs the result list under the form; it holds either geocoder matches as "street, city"
	 * strings or POI "name\nvicinity" strings, and poiFocus records which kind it currently shows.
	 */
	private ArrayAdapter<String> pArrayAdapter;
	private ListView searchedAddressListView;

	// Bounds of a street number range such as "300-500"
	private String firstNumber;
	/**
	 * Assigned only when the street number matches digits-dash-digits; the range dialog's button
	 * handlers read both bounds after parseStreet has already returned.
	 */
	private String lastNumber;
	private Button locateButton;

	private LocationManager locationManager;
	/**
	 * No accuracy requirement, so getBestProvider may choose any enabled provider;
	 * secondaryProvider stays null when none is enabled, and the last-known-location reads are
	 * then skipped.
	 */
	private Criteria secondaryCriteria;
	private Location currentLocation;
	private String secondaryProvider;

	/**
	 * Microdegrees (degrees times 1E6) as GeoPoint expects; for example, a latitude of 37.4219999
	 * becomes 37421999.9 and is truncated to 37421999 by the int cast.
	 */
	private double currentLat, currentLng;
	private GeoPoint currentGeoPoint;

	/**
	 * An empty string means "no hint": onCreateView sets a widget hint only when these hold a
	 * non-empty value taken from the geocoder.
	 */
	private String cityHint = "";
	private String stateHint = "";
	private Button contacts;
	private Button poi;
	private Button mapIt;

	/**
	 * Mirrors whether the street field has focus; the code paths that detach textStreetWatcher use
	 * it to decide whether to attach it again.
	 */
	private boolean streetFocus;

	/**
	 * The landmark-to-zip fields below are written as a side effect of stringToUsAddress and read
	 * by updateFields, so a parse must happen before the widgets are refreshed from them.
	 */
	private String addressCurrent;
	private String landmark;
	private String street;
	private String unit;
	private String city;
	private String state;
	private String zip;

	// POI search request state
	private URL url;
	/**
	 * Opened and disconnected inside TripDetailAsync.doInBackground; when the request throws
	 * before the connection is opened, the null check skips the disconnect.
	 */
	private HttpsURLConnection connection;
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	private Document document;

	/**
	 * True after a Places search fills the list and false after a geocoder search does;
	 * mDeviceClickListener uses it to decide whether a tapped row indexes poiResults or is parsed
	 * as an address string.
	 */
	private boolean poiFocus;
	/**
	 * Null until a Places search succeeds and set back to null when a search fails; while it is
	 * non-null, the POI button offers to remap the previous results instead of prompting straight
	 * away.
	 */
	private Vector<Poi> poiResults;

	/**
	 * Written by GeoPointAsync on its background thread and read in onPostExecute; it is null
	 * after a failed lookup.
	 */
	List<Address> foundAddresses;

	private SharedPreferences recentAddressesPref;
	// onCreate() is also called when the orientation changes, so this tells
	// whether the fields should be cleared
	private static boolean retained = false;

	/**
	 * Stores num in the fragment's arguments under the key "num" and returns the new fragment.
	 */
	static TripPickupFragment newInstance(int num) {
		TripPickupFragment f = new TripPickupFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	int mNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retained is static, and this is the only place in this file that sets it to true; once
		// any instance has been freshly created, it stays true for later instances, including
		// those rebuilt after a rotation.
		if (savedInstanceState == null)
			retained = true;

		// Runs before onCreateView, so RECENT_ADDRESSES is already filled when the street dropdown
		// adapter is built from it.
		loadSettings();
	}

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.address_add_text_fragment, container,
				false);

		poi = (Button) view.findViewById(R.id.poi);
		poi.setOnClickListener(this);
		poiFocus = false;

		contacts = (Button) view.findViewById(R.id.contacts);
		contacts.setOnClickListener(this);

		locateButton = (Button) view.findViewById(R.id.locate_me);
		locateButton.setOnClickListener(this);

		mapIt = (Button) view.findViewById(R.id.map_it);
		mapIt.setOnClickListener(this);

		textLandmark = ((AutoCompleteTextView) view
				.findViewById(R.id.landmark));
		textStreet = ((AutoCompleteTextView) view.findViewById(R.id.street));
		// Captures focus as it stands at inflation; after that, onFocusChange keeps the flag
		// current.
		streetFocus = textStreet.isFocused();
		textUnit = ((EditText) view.findViewById(R.id.unit));
		textCity = ((EditText) view.findViewById(R.id.city));
		textState = ((EditText) view.findViewById(R.id.state));
		textZip = ((EditText) view.findViewById(R.id.zipcode));

		if (retained == false) {
			// Starting with a blank slate
			textStreet.setText("");
			textUnit.setText("");
			textCity.setText("");
			textState.setText("");
			textZip.setText("");
		} else {
			// This empties a list adapter kept from an earlier view of the same instance; a fresh
			// adapter replaces it further down.
			if (pArrayAdapter != null)
				pArrayAdapter.clear();
		}

		// The street field is deliberately left out here; its lookup watcher is attached only
		// while it has focus, through onFocusChange.
		textLandmark.addTextChangedListener(this);

		textUnit.addTextChangedListener(this);

		textCity.addTextChangedListener(this);

		textState.addTextChangedListener(this);

		textZip.addTextChangedListener(this);

		// Drop down of recently used addresses
		textStreet.setAdapter(new ArrayAdapter<String>(
				TripPickupFragment.this.getActivity(),
				android.R.layout.simple_dropdown_item_1line, RECENT_ADDRESSES));

		// A picked recent address is parsed like any other address string; the "No Recent
		// Addresses" placeholder has no commas, so it splits into one part, parses to null, and
		// the fields are left untouched.
		textStreet
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(parent
								.getItemAtPosition(position).toString());
						if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
							refreshText();
						}

					}
				});

		if (streetFocus)
			textStreet.addTextChangedListener(textStreetWatcher);

		textStreet.setOnFocusChangeListener(this);

		// A fresh instance starts with a null currentLocation, so the geocoder hint step below is
		// skipped when no provider is enabled or none has a last known fix.
		locationManager = (LocationManager) this.getActivity()
				.getSystemService(Context.LOCATION_SERVICE);

		secondaryCriteria = new Criteria();
		secondaryCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		secondaryProvider = locationManager.getBestProvider(secondaryCriteria,
				true);

		if (secondaryProvider != null)
			currentLocation = locationManager
					.getLastKnownLocation(secondaryProvider);

		Geocoder geoCoder = new Geocoder(this.getActivity(), Locale.getDefault());
		// Making a hint to show where the user is located so it's easier to type

		try {
			if (currentLocation != null) {
				// Up to two results are requested, but only the first one supplies the state and
				// city hints.
				List<Address> addresses = geoCoder.getFromLocation(currentLocation
						.getLatitude(), currentLocation.getLongitude(), 2);
				if (addresses.size() > 0) {

					if (addresses.get(0).getAdminArea() != null)
						stateHint = addresses.get(0).getAdminArea();
					if (addresses.get(0).getLocality() != null)
						cityHint = addresses.get(0).getLocality();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Current location not available.",
					Toast.LENGTH_SHORT).show();
		}
		// The hints stay empty when there is no last known location or the geocoder returns
		// nothing, or no city or state, and then no hint is set.
		if (!cityHint.equals(""))
			textCity.setHint(cityHint);
		if (!stateHint.equals("")) {
			// The state hint is replaced by getStateCode's result before it is shown.
			stateHint = getStateCode(stateHint);
			textState.setHint(stateHint);

		}

		// Rows in this list are handled by mDeviceClickListener; both AsyncTasks clear it and
		// refill it.
		pArrayAdapter = new ArrayAdapter<String>(this.getActivity(),
				android.R.layout.simple_list_item_1);

		searchedAddressListView = (ListView) view
				.findViewById(R.id.addressListView);

		searchedAddressListView.setAdapter(pArrayAdapter);
		searchedAddressListView
				.setOnItemClickListener(mDeviceClickListener);

		// Register for context menu
		searchedAddressListView.setOnCreateContextMenuListener(this);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	private void loadSettings() {
		// Preferences file "NexTaxiData" in mode 0, which is Context.MODE_PRIVATE.
		recentAddressesPref = this.getActivity().getSharedPreferences("NexTaxiData", 0);
		String recentAddresses = recentAddressesPref.getString(
				"RecentAddresses", "");

		if (!(recentAddresses == null || recentAddresses.equals(""))) {
			// Stored entries are separated by "^", with "|" between an entry's parts, and the
			// first character is dropped before splitting; for example, "^A|B^C|D" becomes
			// "A|B^C|D" and then the entries "A, B" and "C, D".
			String[] temp = recentAddresses.substring(1).replace("|", ", ")
					.split("\\^");

			RECENT_ADDRESSES = new String[temp.length];
			for (int i = 0; i < RECENT_ADDRESSES.length; i++) {
				RECENT_ADDRESSES[i] = temp[i];
			}
		} else {
			RECENT_ADDRESSES = new String[1];
			RECENT_ADDRESSES[0] = "No Recent Addresses";
		}
	}

	/**
	 * Only prompts when the first space-separated token is a range of digits such as 300-500;
	 * otherwise it just records firstNumber and puts the street watcher back if the street field
	 * has focus.
	 */
	private void parseStreet() {

		// Splits the street field into the street number and the street name

		String streetString = textStreet.getText().toString();
		// Trace for "300-500 Main St": splitting on spaces gives "300-500", "Main" and "St"; the
		// number is "300-500", the name is built as "Main St " with a trailing space, and the
		// number splits on the dash into "300" and "500". An empty street gives a single empty
		// token, so firstNumber becomes "" and no dialog opens.
		String streetNameString = "";

		streetString = streetString.trim();

		String[] street = streetString.split(" ");
		String streetNumber = street[0];
		for (int i = 1; i < street.length; i++) {
			streetNameString += street[i] + " ";
		}

		// A street number given as a range (i.e. 300-500) is not exact, so
		// the user is asked for the exact number
		String[] numberParse = streetNumber.split("-");

		firstNumber = numberParse[0];
		// Only the shape digits-dash-digits opens the dialog, so "12-B" or "-5" just set
		// firstNumber. A bound too large for an int makes parseInt throw in the button handlers,
		// not here.
		if (streetNumber.matches("\\d+-\\d+")) {
			lastNumber = numberParse[1];

			final EditText input = new EditText(this.getActivity());
			final String streetNameParsed = streetNameString;
			input.setInputType(InputType.TYPE_CLASS_NUMBER);

			new AlertDialog.Builder(this.getActivity())
					.setTitle(streetString + " is not accurate enough")
					.setMessage("Please enter an exact street number")
					.setView(input)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// An empty entry under Ok is handled like "Unsure": the street
									// gets the midpoint, so 300-500 gives (300 + 500) / 2 = 400
									// and the street becomes "400 Main St ". Integer division
									// drops a half, so 300-501 also gives 400.
									if (input.getText().toString().equals("")) {
										int first = Integer
												.parseInt(firstNumber);
										int last = Integer.parseInt(lastNumber);
										// Creates something reasonable from a
										// bounded range (i.e. 300-500 block is
										// 400)
										int avg = (first + last) / 2;

										textStreet.setText(avg + " "
												+ streetNameParsed);
										// This replaces any existing cab notes with the estimate
										// notice and copies it to the confirm screen only when
										// that screen's notes view already exists.
										NexTaxiActionParams.CAB_NOTES = "Pickup address is estimate, ";
										TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
										if (TripConfirmFragment.textNotes != null)
											TripConfirmFragment.textNotes
													.setText(NexTaxiActionParams.CAB_NOTES);
									} else
										textStreet.setText(input.getText()
												.toString() + " "
												+ streetNameParsed);

									// The dialog is asynchronous and parseStreet returns before
									// the user answers, so the watcher is attached again only
									// here, after the street text has been set; attaching it
									// earlier would let that setText start a lookup.
									if (streetFocus)
										textStreet
												.addTextChangedListener(textStreetWatcher);

									updateConfirm();
								}
							})
					.setNegativeButton("Unsure",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									int first = Integer.parseInt(firstNumber);
									int last = Integer.parseInt(lastNumber);
									// User does not want to give a street
									// number, so we just grab the middle one

									// Creates something reasonable from a
									// bounded range (i.e. 300-500 block is 400)
									int avg = (first + last) / 2;
									textStreet.setText(avg + " "
											+ streetNameParsed);
									NexTaxiActionParams.CAB_NOTES = "Pickup address is estimate, ";
									TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
									if (TripConfirmFragment.textNotes != null)
										TripConfirmFragment.textNotes
												.setText(NexTaxiActionParams.CAB_NOTES);

									if (streetFocus)
										textStreet
												.addTextChangedListener(textStreetWatcher);

									updateConfirm();
								}
							}).show();

		} else if (streetFocus)
			textStreet.addTextChangedListener(textStreetWatcher);

	}

	/**
	 * Attached to the street field only while it has focus. Each change after the field holds more
	 * than five letters starts a new GeoPointAsync, and every run writes the same foundAddresses
	 * field.
	 */
	TextWatcher textStreetWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			if (textStreet.getText().toString().equals(""))
				pArrayAdapter.clear();

			// Only look up addresses once enough letters have been entered,
			// which avoids lookups for plain street numbers

			String parsedString = "";
			// Only ASCII letters are counted; digits, spaces and accented letters are not. "123
			// Main" has 4 letters and starts no lookup, while "123 Maple St" has 7 and does.
			for (int i = 0; i < s.length(); i++) {
				if ((s.charAt(i) >= 'A' && s.charAt(i) <= 'Z')
						|| (s.charAt(i) >= 'a' && s.charAt(i) <= 'z'))
					parsedString += s.charAt(i);

			}

			if (parsedString.length() > 5) {
				new GeoPointAsync().execute(s.toString());

			}
			updateConfirm();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * If landmark is the only non-empty field, nothing is published; if all fields are empty,
	 * ADDRESS_PICKUP keeps its previous value. Any other text rebuilds the pickup address from all
	 * six widgets.
	 */
	private void updateConfirm() {
		String landmark = textLandmark.getText().toString();
		String street = textStreet.getText().toString();
		String unit = textUnit.getText().toString();
		String city = textCity.getText().toString();
		String state = textState.getText().toString();
		String zip = textZip.getText().toString();

		// Keeps the confirm screen in step with what the user has entered
		if (!street.equals("") || !unit.equals("") || !city.equals("")
				|| !state.equals("") || !zip.equals("")) {
			NexTaxiActionParams.ADDRESS_PICKUP = new UsAddress(landmark, street, unit, city, state,
					zip);
			updateParentFields();

		}

	}

	// Reverse geocodes the given coordinates into the pickup address; returns
	// true if the fields were updated
	private boolean getAddress(GeoPoint pt) {
		// Trace: a point whose first two address lines are "12 Elm St" and "Springfield, IL 62701"
		// joins to "12 Elm St, Springfield, IL 62701", which splits into three parts and parses to
		// street "12 Elm St", city "Springfield", state "IL" and zip "62701".
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
		List<Address> addresses = null;
		try {
			// GeoPoint holds microdegrees, so dividing by 1E6 converts back to the degrees the
			// geocoder expects.
			addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / 1E6,
					pt.getLongitudeE6() / 1E6, 1);
			if (addresses.size() > 0) {
				addressCurrent = addresses.get(0).getAddressLine(0) + ", "
						+ addresses.get(0).getAddressLine(1);
				NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(addressCurrent);
				if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
					updateFields();
					updateParentFields();
					return true;
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// This is for getting the current location

	protected void showCurrentPosition(Location currentLocation) {

		// If null, there is no current position
		if (currentLocation != null) {
			currentLat = currentLocation.getLatitude() * 1E6;
			currentLng = currentLocation.getLongitude() * 1E6;
			currentGeoPoint = new GeoPoint((int) currentLat, (int) currentLng);

			// We also update the current location anytime
			// "Use current location" is clicked
			this.currentLocation = currentLocation;

			// Unlike refreshText, this path through getAddress does not detach the street watcher
			// itself; the locate button's handler detaches it before calling here.
			getAddress(currentGeoPoint);
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Only the street field registers this fragment as its focus listener, so the id check
		// just guards against other uses.
		if (view.getId() == R.id.street) {
			if (hasFocus) {
				streetFocus = true;
				textStreet.addTextChangedListener(textStreetWatcher);
			} else {
				streetFocus = false;
				textStreet.removeTextChangedListener(textStreetWatcher);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Used to keep the form up to date for each key-stroke to save the user
		// from losing data
		updateConfirm();

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Fires for the five fields this fragment watches, not the street field; it restores the
	 * recent-address dropdown adapter whenever the street field has none.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Ensures that if the drop down opens again it is populated
		if (textStreet.getAdapter() == null) {
			textStreet
					.setAdapter(new ArrayAdapter<String>(TripPickupFragment.this
							.getActivity(),
							android.R.layout.simple_dropdown_item_1line,
							RECENT_ADDRESSES));
		}
	}

	/**
	 * The input format is chosen by its comma count. Three parts are "street, city, ST zip", with
	 * the state read from fixed positions. Four parts are "street#unit, city, state, zip", with
	 * one leading character dropped from each later part. Five parts are "landmark, street#unit,
	 * city, state, zip", with every part trimmed. Any other count returns null without a toast.
	 */
	private UsAddress stringToUsAddress(String addressString) {

		UsAddress address = null;
		try {

			// A null input throws NullPointerException here; it is caught below, shown as a toast,
			// and returned as null.
			String[] addressParse = addressString.split(",");

			if (addressParse.length == 3) {
				landmark = "";
				street = addressParse[0];
				unit = "";
				// These assume exactly one space after each comma: for the third part " IL 62701",
				// substring(1, 3) gives "IL" and substring(4) gives "62701". A part that is too
				// short throws StringIndexOutOfBoundsException after the earlier fields have
				// already been assigned, so the stored fields can end up partly updated.
				city = addressParse[1].substring(1, addressParse[1].length());
				state = addressParse[2].substring(1, 3);
				zip = addressParse[2].substring(4, addressParse[2].length());

				address = new UsAddress(landmark, street, unit, city, state, zip);
			} else if (addressParse.length == 4) {
				landmark = "";

				// Splitting on "#" separates a unit, so "9 Oak Rd #2" gives street "9 Oak Rd " and
				// unit "2". The three-part form never splits on "#".
				String[] streetSplit = addressParse[0].split("#");

				street = streetSplit[0];
				unit = "";
				if(streetSplit.length>1)
				unit =  streetSplit[1];
				city = addressParse[1].substring(1, addressParse[1].length());
				state = addressParse[2].substring(1, addressParse[2].length());
				zip = addressParse[3].substring(1, addressParse[3].length());

				address = new UsAddress(landmark, street, unit, city, state, zip);

			} else if (addressParse.length == 5) {
				landmark = addressParse[0];

				String[] streetSplit = addressParse[1].split("#");
				street = streetSplit[0].trim();
				unit = "";
				if(streetSplit.length>1)
				unit = streetSplit[1].trim();
				city = addressParse[2].trim();
				state = addressParse[3].trim();
				zip = addressParse[4].trim();

				address = new UsAddress(landmark, street, unit, city, state, zip);

			}

		} catch (NullPointerException e) {
			Toast.makeText(getActivity(),
					"Address not found.\n" + "Please enter a location again",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (StringIndexOutOfBoundsException e) {
			Toast.makeText(getActivity(),
					"Address not found.\n" + "Please enter a location again",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return address;
	}

	@Override
	public void onClick(View view) {
		// Every button press gives haptic feedback, even when the system setting has it turned
		// off.
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (view.getId()) {

		case R.id.contacts: {
			String mMimeType = "vnd.android.cursor.item/postal-address_v2";
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(mMimeType);
			// Asks for a single postal address; the picked item's URI comes back through the data
			// branch of onActivityResult, which runs whatever the result code is.
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.map_it: {

			NexTaxiActionParams.addressType = NexTaxiActionParams.PICKUP_ADDRESS_TYPE;

			// With no street, the map is centred on "city, state", using the typed values or, when
			// they are empty, the hints taken from the current location.
			if (textStreet.getText().toString().equals("")) {
				String cityHelper;
				if (textCity.getText().toString().equals(""))
					cityHelper = textCity.getHint().toString();
				else
					cityHelper = textCity.getText().toString();

				String stateHelper;
				if (textState.getText().toString().equals(""))
					stateHelper = textState.getHint().toString();
				else
					stateHelper = textState.getText().toString();

				// This uses the same "street, city, ST zip" shape that stringToUsAddress parses as
				// three parts; onActivityResult parses whatever MAP_ADDRESS holds when the map
				// activity returns.
				NexTaxiActionParams.MAP_ADDRESS = cityHelper + ", " + stateHelper;

			} else
				NexTaxiActionParams.MAP_ADDRESS = textStreet.getText()
						.toString()
						+ ", "
						+ textCity.getText().toString()
						+ ", "
						+ textState.getText().toString()
						+ " "
						+ textZip.getText().toString();

			Intent mapIntent = new Intent(this.getActivity(),
					MapPopupActivity.class);
			startActivityForResult(mapIntent, ResultCodes.REQUEST_MAP);

			break;
		}
		case R.id.locate_me: {
			// The watcher is removed so filling the street from the current location does not
			// start an address lookup. parseStreet() adds it back, after the range dialog if
			// there is one.
			if (streetFocus)
				textStreet.removeTextChangedListener(textStreetWatcher);

			// get last Location
			if (secondaryProvider != null)
				currentLocation = locationManager
						.getLastKnownLocation(secondaryProvider);
			// When no location is known this does nothing, and parseStreet then checks whatever
			// the street field already holds.
			showCurrentPosition(currentLocation);

			parseStreet();

			break;
		}
		case R.id.poi: {
			// The first search prompts for a term at once; after a successful search, the user
			// chooses between showing the previous results again and searching anew.
			if (poiResults == null) {
				final EditText input = new EditText(this.getActivity());
				input.setHint("Example: airport, bank, pizza, ...");

				new AlertDialog.Builder(this.getActivity())
						.setTitle("Point of Interest (Beta)")
						.setView(input)
						.setPositiveButton("Search",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										String searchable = input.getText()
												.toString();
										if (!searchable.equals("")) {
											// start POI search
											new TripDetailAsync().execute(searchable);
										}
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Canceled.
									}
								}).show();

			} else {
				new AlertDialog.Builder(this.getActivity())
						.setTitle("Remap?")
						.setMessage(
								"Would you like to remap existing P.O.I.'s or start a new search?")
						.setPositiveButton("Use last P.O.I.",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// shows the previous results on the map
										NexTaxiActionParams.POI_RESULTS = poiResults;
										Intent intentConfirm = new Intent(
												TripPickupFragment.this.getActivity(),
												PoiMapActivity.class);
										startActivityForResult(intentConfirm,
												ResultCodes.REQUEST_POI_MAP);
									}
								})
						.setNegativeButton("New Search",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										final EditText input = new EditText(
												TripPickupFragment.this.getActivity());
										input.setHint("Example: airport, bank, pizza, ...");

										new AlertDialog.Builder(
												TripPickupFragment.this.getActivity())
												.setTitle(
														"Point of Interest (Beta)")
												.setView(input)
												.setPositiveButton(
														"Search",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																String searchable = input
																		.getText()
																		.toString();
																if (!searchable
																		.equals("")) {
																	// start
																	// POI
																	// search
																	new TripDetailAsync().execute(searchable);
																}
															}
														})
												.setNegativeButton(
														"Cancel",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																// Canceled.
															}
														}).show();
									}
								}).show();

			}
			break;
		}
		}

	}

	// This is really a part of the onItemClick action ONLY because the address
	// can change depending on which branch of logic a user goes through
	// i.e. poi and geocode produce different results
	private void usePoi(Poi selectedPoi) {
		// The POI's coordinates are converted to microdegrees for the GeoPoint used by the
		// fallback reverse-geocode branches below.
		double selectedLat = selectedPoi.getLatitude() * 1E6;
		double selectedLng = selectedPoi.getLongitude() * 1E6;

		GeoPoint pt = new GeoPoint((int) selectedLat, (int) selectedLng);

		// -- geo search for the POI's address, falling back to its coordinates
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
		List<Address> addresses = null;

		String selectedAddress = "";

		String addr = selectedPoi.getVicinity();
		try {
			// The forward lookup uses the POI's vicinity text; when it finds nothing, nothing
			// further happens and the fields stay as they were.
			addresses = geoCoder.getFromLocationName(addr, 2);
			if (!(addresses == null) && addresses.size() > 0) {
				int maxAddressLines = addresses.get(0)
						.getMaxAddressLineIndex();

				// Only results whose last address-line index is above 1 are joined line by line;
				// others go straight to reverse geocoding of the coordinates.
				if (maxAddressLines > 1) {

					String tempSelectedAddress = "";
					for (int i = 0; i < maxAddressLines; i++) {
						String addressPart = addresses.get(0).getAddressLine(i);

						if (!selectedPoi.getName().contains(addressPart)) {

							tempSelectedAddress += addresses.get(0)
									.getAddressLine(i)
									+ ", ";

						}
					}

					// Removes the trailing ", " left by the loop.
					tempSelectedAddress = tempSelectedAddress.substring(0,
							tempSelectedAddress.length() - 2);
					selectedAddress = tempSelectedAddress;
					if (stringToUsAddress(selectedAddress) != null) {
						// stringToUsAddress has just set landmark to "" or to the string's first
						// part; it is overwritten with the POI name before refreshText copies the
						// fields into the widgets.
						landmark = selectedPoi.getName();
						refreshText();
					} else {

						try {
							addresses = geoCoder.getFromLocation(pt
									.getLatitudeE6() / 1E6, pt
									.getLongitudeE6() / 1E6, 1);
							if (addresses.size() > 0) {

								selectedAddress = addresses.get(0)
										.getAddressLine(0)
										+ ", "
										+ addresses.get(0).getAddressLine(1);

								if (stringToUsAddress(selectedAddress) != null) {
									landmark = selectedPoi.getName();
									refreshText();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						addresses = geoCoder.getFromLocation(pt
								.getLatitudeE6() / 1E6, pt.getLongitudeE6()
								/ 1E6, 1);
						if (addresses.size() > 0) {

							selectedAddress = addresses.get(0).getAddressLine(
									0)
									+ ", " + addresses.get(0).getAddressLine(1);

							if (stringToUsAddress(selectedAddress) != null) {
								landmark = selectedPoi.getName();
								refreshText();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(),
					"Address not found.\n" + "Please enter a location again",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void refreshTextParse() {

		// The watcher is detached so that setting the street text starts no lookup; parseStreet
		// attaches it again, after the range dialog when one is shown.
		textStreet.removeTextChangedListener(textStreetWatcher);
		updateFields();
		updateParentFields();
		parseStreet();

	}

	public void refreshText() {

		// Same as refreshTextParse but with no range check, and the watcher is attached again at
		// once if the street field has focus.
		textStreet.removeTextChangedListener(textStreetWatcher);
		updateFields();
		updateParentFields();

		if (streetFocus)
			textStreet.addTextChangedListener(textStreetWatcher);

	}

	/**
	 * Requires ADDRESS_PICKUP to be non-null; every caller in this file first checks it or has
	 * just built it. Returns whether the confirm screen's view existed and was updated.
	 */
	public boolean updateParentFields() {

		// Updates address on page
		NexTaxiActionParams.PICKUP_ADDRESS = NexTaxiActionParams.ADDRESS_PICKUP.toString(NexTaxiActionParams.ADDRESS_PICKUP);

		// The confirm screen may not have been created yet
		boolean test = false;
		// The confirm screen's static view may not have been created yet; in that case only the
		// shared string is updated.
		if (TripConfirmFragment.textFromAddress != null) {
			TripConfirmFragment.pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
			TripConfirmFragment.textFromAddress
					.setText(NexTaxiActionParams.PICKUP_ADDRESS);
			test = true;
		}
		return test;

	}

	/**
	 * Each setText on the five watched fields fires afterTextChanged, and so updateConfirm, as it
	 * goes; ADDRESS_PICKUP is rebuilt from partly updated widgets until the zip field, set last,
	 * brings them all up to date.
	 */
	public void updateFields() {
		// Pickup landmarkString set as start
		textLandmark.setText(landmark);

		// Pickup StreetString set as start
		textStreet.setText(street);

		// Pickup unitString set as start
		textUnit.setText(unit);

		// Pickup cityString set as start
		textCity.setText(city);

		// Pickup stateString set as start
		textState.setText(state);

		// Pickup zipString set as start
		textZip.setText(zip);

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// This branches on resultCode, not reqCode, so the map and POI activities must finish with
		// ResultCodes.REQUEST_MAP or REQUEST_POI_MAP as their result code.
		if (resultCode == ResultCodes.REQUEST_MAP) {

			NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(NexTaxiActionParams.MAP_ADDRESS);

			if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
				refreshTextParse();
			} else
				Toast.makeText(getActivity(),
						"Incorrect address. Please try again.",
						Toast.LENGTH_LONG).show();
		} else if (resultCode == ResultCodes.REQUEST_POI_MAP) {
			Poi selectedPoi = NexTaxiActionParams.POI_SELECTED;
			if (selectedPoi != null) {
				usePoi(selectedPoi);
			} else {
				Toast.makeText(getActivity(), "Please try again",
						Toast.LENGTH_LONG).show();
			}
		}

		// This runs after either branch above for any returned intent that carries a URI; it
		// handles the contact picker's postal-address item.
		if (data != null) {
			Uri uri = data.getData();

			if (uri != null) {
				Cursor c = null;
				try {
					// Only the formatted-address column is read, and only from the first row; the
					// cursor is closed in the finally block on every path.
					c = getActivity()
							.getContentResolver()
							.query(uri,
									new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
									null, null, null);

					if (c != null && c.moveToFirst()) {
						String returnedAddress = c.getString(0);

						Geocoder geocoder = new Geocoder(getActivity());
						List<Address> address;
						try {
							address = geocoder
									.getFromLocationName(returnedAddress, 2);

							if (address != null && address.size() > 0) {

								String streetAddress = address.get(0)
										.getAddressLine(0);
								String cityAddress = address.get(0)
										.getAddressLine(1);

								NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(streetAddress
										+ ", " + cityAddress);
								if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
									refreshTextParse();
								}
							} else {
								Toast.makeText(
										getActivity(),
										"Address not found.\n"
												+ "Please enter a location again",
										Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(
									getActivity(),
									"Address not found.\n"
											+ "Please enter a location again",
									Toast.LENGTH_SHORT).show();
						}

					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	class GeoPointAsync extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("address_lookup");
		}

		/**
		 * The state, typed or taken from the hint, is appended to narrow the search; "12 Maple St"
		 * with an empty state field and the hint "CA" becomes "12 Maple St, CA".
		 */
		protected String doInBackground(String... aurl) {
			String addr = aurl[0];

			Geocoder coder = new Geocoder(TripPickupFragment.this.getActivity());

			String stateHelper;
			if (textState.getText().toString().equals(""))
				stateHelper = stateHint;
			else
				stateHelper = textState.getText().toString();

			addr += ", " + stateHelper;

			try {

				// up to 5 results are returned
				foundAddresses = coder.getFromLocationName(addr, 5);

			} catch (IOException e) {
				e.printStackTrace();
				foundAddresses = null;
				// Toasts must be shown on the UI thread
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(),
								"Address not found.\n"
										+ "Please enter a location again",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			// The result reaches onPostExecute through foundAddresses, not through this return
			// value.
			return null;
		}

		protected void onPostExecute(String data) {
			// foundAddresses is a field written on the background thread. When the lookup throws,
			// it is null and the list is left as it was.
			if (foundAddresses != null) {
				int size = foundAddresses.size();
				pArrayAdapter.clear();
				for (int i = 0; i < size; i++) {
					String streetAddress = foundAddresses.get(i)
							.getAddressLine(0);
					String cityAddress = foundAddresses.get(i)
							.getAddressLine(1);

					// Rows use the "street, city" shape, so a tapped row parses through the
					// three-part branch of stringToUsAddress.
					pArrayAdapter.add(streetAddress + ", " + cityAddress);

				}
				// The list now holds geocoder strings, so taps on it are parsed instead of being
				// looked up in poiResults.
				poiFocus = false;
			}
			removeDialog("address_lookup");
		}
	}

	class TripDetailAsync extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("poi_search");
		}

		protected String doInBackground(String... aurl) {
			try {
				Log.i(TAG, "trying connection to El Goog");
				// The search term is URL-encoded as a whole here.
				// currentLocation must be non-null here.
				String addressString = "https://maps.googleapis.com/maps/api/place/search/xml?"
						+ "location="
						+ Double.toString(currentLocation.getLatitude())
						+ ","
						+ Double.toString(currentLocation.getLongitude())
						+ "&radius=25000&name="
						+ URLEncoder.encode(aurl[0], "UTF-8")
						+ "&sensor=true&key=YOUR_PLACES_API_KEY";
				// The XML reply is read from the connection's input stream; any failure from here
				// to the end of parsing lands in the catch below.
				url = new URL(addressString);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(connection.getInputStream());

				// Each "result" element becomes a Poi with its name and vicinity and coordinates
				// of 0.0, which the loop over "location" elements fills in.
				poiResults = new Vector<Poi>();

				NodeList nodeResults = document.getElementsByTagName("result");
				String[] name = new String[nodeResults.getLength()];
				String[] vicinity = new String[nodeResults.getLength()];
				for (int i = 0; i < nodeResults.getLength(); i++) {
					Element element = (Element) nodeResults.item(i);
					name[i] = XmlUtils.getValue(element, "name");
					vicinity[i] = XmlUtils.getValue(element, "vicinity");
					poiResults
							.add(new Poi(name[i], vicinity[i], 0.0, 0.0));

				}

				NodeList nodeLocation = document
						.getElementsByTagName("location");
				String[] lat = new String[nodeLocation.getLength()];
				String[] lng = new String[nodeLocation.getLength()];
				// The nth "location" element is paired with the nth result by position, so this
				// relies on one location per result in the same order. An extra location element
				// makes elementAt throw, and the catch below then drops the results, as it does for
				// any failure.
				for (int i = 0; i < nodeLocation.getLength(); i++) {
					Element element = (Element) nodeLocation.item(i);
					lat[i] = XmlUtils.getValue(element, "lat");
					lng[i] = XmlUtils.getValue(element, "lng");
					poiResults.elementAt(i).setLatitude(Double.parseDouble(lat[i]));
					poiResults.elementAt(i).setLongitude(Double.parseDouble(lng[i]));

				}

			} catch (Exception e) {
				e.printStackTrace();
				// A null list tells onPostExecute that the search failed, and it also makes the
				// POI button prompt for a new search next time.
				poiResults = null;
			}
			if (connection != null)
				connection.disconnect();
			return null;
		}

		protected void onPostExecute(String data) {
			if (poiResults != null) {
				if (poiResults.size() > 0) {
					poiFocus = true;

					// currentLocation is read again here on the UI thread; doInBackground would
					// already have failed if it were null.
					double currentLat = currentLocation.getLatitude();
					double currentLng = currentLocation.getLongitude();

					// Distance of each result from the user's current known
					// location
					float[] results = new float[3];
					for (int i = 0; i < poiResults.size(); i++) {
						// results[0] receives the distance in metres, which becomes each POI's
						// sort key.
						Location.distanceBetween(currentLat, currentLng,
								poiResults.get(i).getLatitude(), poiResults
										.get(i).getLongitude(), results);
						poiResults.get(i).setDistance(results[0]);

					}

					// sort by distance
					sortPoi("distance", poiResults);

					// shared with the map activity
					NexTaxiActionParams.POI_RESULTS = poiResults;
					// initiate map

					Intent intentConfirm = new Intent(
							TripPickupFragment.this.getActivity(),
							PoiMapActivity.class);

					// The list is refilled after sorting, so row positions match poiResults
					// indices, which mDeviceClickListener relies on.
					startActivityForResult(intentConfirm, ResultCodes.REQUEST_POI_MAP);

					pArrayAdapter.clear();
					for (int i = 0; i < poiResults.size(); i++) {

						pArrayAdapter.add(poiResults.elementAt(i).getName()
								+ "\n" + poiResults.elementAt(i).getVicinity());
					}

				} else {
					Toast.makeText(getActivity(),
							"No results found. Please try again",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getActivity(), "Please try your entry again.",
						Toast.LENGTH_LONG).show();
			}
			removeDialog("poi_search");
		}
	}

	/**
	 * arg is the tapped row's position. In POI mode it indexes poiResults directly; otherwise the
	 * row text is parsed, and the fields change only when the parse succeeds.
	 */
	public AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg, long id) {
			if (av.getId() == R.id.addressListView) {
				if (poiFocus) {
					usePoi(poiResults.get(arg));
				} else {

					String selectedAddress = pArrayAdapter.getItem(arg);

					NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(selectedAddress);
					if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
						refreshText();
					}
				}
			}
		}
	};
}
