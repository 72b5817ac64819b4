/*
 * Collects a US destination address in six text fields and keeps the shared destination in
 * NexTaxiActionParams and the confirm screen's address view in step with each edit. Addresses come
 * from typing, the recent-address dropdown, the last known location, a contact's postal address, a
 * map screen or a point-of-interest search. Picked addresses are turned from a comma-separated
 * string into a UsAddress by stringToUsAddress, copied into the fields by updateFields and pushed
 * to the parent by updateParentFields. The street watcher that runs geocoding lookups is attached
 * only while the street field has focus, and it is detached around programmatic setText calls so
 * that filling the fields starts no new lookup. Two AsyncTasks run the lookups off the UI thread
 * and fill one shared list, and poiFocus tells the list's click handler what its rows mean.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
 * Registers itself as the click, focus and text listener for its own views; static view fields let
 * dialogs and other fragments reach the views of the latest created view.
 */
public class TripDestinationFragment extends NexTaxiFragment implements OnClickListener, OnFocusChangeListener, TextWatcher {

	// Other used variables
	static EditText textCity;
	/**
	 * These view references are static, so they always point at the views from the most recent
	 * onCreateView of any instance.
	 */
	static EditText textState;
	static EditText textZip;
	static EditText textUnit;
	static AutoCompleteTextView textStreet;
	static AutoCompleteTextView textLandmark;
	/**
	 * Parts of the last string parsed by stringToUsAddress; updateFields copies them into the
	 * views, so a parse must run before updateFields for the fields to show it.
	 */
	private String landmark;
	private String street;
	private String unit;
	private String city;
	private String state;
	private String zip;
	/**
	 * Best enabled provider with no accuracy requirement, or null when none is enabled, in which
	 * case no last known location is read.
	 */
	private String secondaryProvider;
	private Location currentLocation;
	private LocationManager locationManager;
	/**
	 * Two address lines from the last reverse geocode in getAddress, joined with ", ".
	 */
	private String addressCurrent;
	/**
	 * Coordinates in microdegrees (degrees times 1E6), the unit GeoPoint takes.
	 */
	private double currentLat;
	private double currentLng;
	private GeoPoint currentGeoPoint;
	/**
	 * Mirrors whether the street field has focus; every place that detaches the street watcher
	 * checks it before attaching it again, so lookups run only while the user types in the street.
	 */
	private boolean streetFocus;
	/**
	 * True after a POI search filled the result list and false after an address search filled it;
	 * mDeviceClickListener reads it to decide what a row means.
	 */
	private boolean poiFocus;
	private Criteria secondaryCriteria;
	/**
	 * Results of the last POI search; null before any search or after a failed one. Non-null makes
	 * the POI button offer to remap them.
	 */
	private Vector<Poi> poiResults;
	private Button contacts;
	private Button locateButton;
	private Button mapIt;
	private Button poi;
	/**
	 * The two ends of a street-number range such as 120-130, kept for parseStreet's dialog
	 * callbacks.
	 */
	private String firstNumber;
	private String lastNumber;
	/**
	 * Locality and state from reverse geocoding the last known location, or empty when unknown;
	 * stateHint is also appended to geocoder queries when the state field is empty.
	 */
	private String cityHint = "";
	private String stateHint = "";
	private ArrayAdapter<String> dArrayAdapter;
	private SharedPreferences recentAddressesPref;
	/**
	 * Static, built by loadSettings; it always holds at least one entry.
	 */
	private static String[] RECENT_ADDRESSES;
	private ListView searchedAddressListView;


	/**
	 * Overwritten by each POI search on its background thread.
	 */
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	private URL url;
	private HttpsURLConnection connection;	
	private Document document;	

	/**
	 * Static and shared by all instances; set to true when onCreate runs without saved state and
	 * never reset, so it stays true for every later instance in the process.
	 */
	private static boolean retained=false;
	int mNum;
	View view;

	/**
	 * Stores num under the "num" argument key, where it survives re-creation of the fragment.
	 */
	static TripDestinationFragment newInstance(int num) {
		TripDestinationFragment f = new TripDestinationFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			retained = true;
		// loadSettings calls getActivity(), which is attached by the time onCreate runs.
		loadSettings();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Wires the buttons and fields, seeds the street dropdown with recent addresses, reads the
		// last known location for the city and state hints and attaches the result list.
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

		textLandmark = (AutoCompleteTextView) view.findViewById(R.id.landmark);
		textStreet = (AutoCompleteTextView) view.findViewById(R.id.street);
		// Read before the watchers are wired, so a street field focused at creation gets its
		// watcher below.
		streetFocus = textStreet.isFocused();
		textUnit = (EditText) view.findViewById(R.id.unit);
		textCity = (EditText) view.findViewById(R.id.city);
		textState = (EditText) view.findViewById(R.id.state);
		textZip = (EditText) view.findViewById(R.id.zipcode);

		// sets the edittexts but not if this is being started after device turnaround 
		if (!retained) {
			textStreet.setText("");
			textUnit.setText("");
			textCity.setText("");
			textState.setText("");
			textZip.setText("");
		} else 
			if (dArrayAdapter!=null) dArrayAdapter.clear();
		
			// add listeners for any text changed
		textLandmark.addTextChangedListener(this);
		textUnit.addTextChangedListener(this);
		textCity.addTextChangedListener(this);
		textState.addTextChangedListener(this);
		textZip.addTextChangedListener(this);

		textStreet.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, RECENT_ADDRESSES));

		// A picked recent address is parsed as a comma-separated address; "No Recent Addresses"
		// has no comma, parses to null and changes nothing.
		textStreet.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(arg0
						.getItemAtPosition(arg2).toString());
				if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
					// use the data
					refreshText();
				}
			}
		});

		if (streetFocus)
			textStreet.addTextChangedListener(textStreetWatcher);

		textStreet.setOnFocusChangeListener(this);

		//get user's current location

		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		secondaryCriteria = new Criteria();
		secondaryCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		// With enabledOnly set to true this returns only an enabled provider, or null.
		secondaryProvider = locationManager.getBestProvider(secondaryCriteria, true);
		if (secondaryProvider != null)
			currentLocation = locationManager.getLastKnownLocation(secondaryProvider);

		// set the hint based on the current location		
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
		List<Address> addresses = null;
		// Up to two addresses are asked for but only the first is read.
		try {		
			if (currentLocation != null)
				addresses = geoCoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 2);
			if (addresses != null && addresses.size() > 0) {
				if (addresses.get(0).getAdminArea() != null)
					stateHint = addresses.get(0).getAdminArea();
				if (addresses.get(0).getLocality() != null)
					cityHint = addresses.get(0).getLocality();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Current location not available.", Toast.LENGTH_SHORT).show();
		}
		// The hints stay "" when there is no fix, nothing or no city or state is found, or the
		// lookup throws IOException.
		if (!cityHint.equals(""))
			textCity.setHint(cityHint);
		// getStateCode runs before the hint is shown, and GeoPointAsync appends this same
		// converted value to its queries.
		if (!stateHint.equals("")) {
			stateHint = getStateCode(stateHint);
			textState.setHint(stateHint);
		}
		
		// add the array adapter to populate the listview after POI search or address search
		dArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
    	searchedAddressListView = (ListView) view.findViewById(R.id.addressListView);
    	searchedAddressListView.setAdapter(dArrayAdapter);
		searchedAddressListView.setOnItemClickListener(mDeviceClickListener);
    	searchedAddressListView.setOnCreateContextMenuListener(this);

		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	List<Address> foundAddresses;

	/**
	 * The stored value drops its first character, separates addresses with '^' and parts with '|'.
	 * For example "^12 Oak St|Springfield|IL 62701^..." yields "12 Oak St, Springfield, IL 62701"
	 * as the first entry, which stringToUsAddress parses as three parts.
	 */
	private void loadSettings() {
		recentAddressesPref = getActivity().getSharedPreferences("NexTaxiData",
				0);
		String tempAddressString = recentAddressesPref.getString(
				"RecentAddresses", "");
		String pref;
		String[] tempRECENT_ADDRESSES;
		if (tempAddressString != null && !(tempAddressString.equals(""))) {
			// A stored value of a single character leaves "", which split turns into one empty
			// entry.
			pref = tempAddressString.substring(1);
			pref = pref.replace("|", ", ");
			tempRECENT_ADDRESSES = pref.split("\\^");

			RECENT_ADDRESSES = new String[tempRECENT_ADDRESSES.length];
			for (int i = 0; i < RECENT_ADDRESSES.length; i++)
				RECENT_ADDRESSES[i] = tempRECENT_ADDRESSES[i];
		} else {
			// Placeholder entry with no comma, which stringToUsAddress rejects.
			RECENT_ADDRESSES = new String[1];
			RECENT_ADDRESSES[0] = "No Recent Addresses";
		}
	}

	/**
	 * The street is split on single spaces and the first token is treated as the house number. A
	 * range such as "120-130 Oak Ave" opens a dialog, and "Unsure" gives (120+130)/2 = 125.
	 * Integer division truncates, so 121-124 gives 122. Only digits on both sides of one dash make a
	 * range, so "12-A" or "I-90" opens none. Without a range the street watcher is put back at once
	 * if the street field has focus.
	 */
	private void parseStreet() {
		String streetString = textStreet.getText().toString();
		streetString = streetString.trim();
		// The rebuilt street name keeps a trailing space: "120-130 Oak Ave" gives the number
		// "120-130" and the name "Oak Ave ".
		String[] street = streetString.split(" ");
		String streetNameString = "";

		String streetNumber = street[0];
		// make a new street name string with parts that are not the street
		// number
		for (int i = 1; i < street.length; i++) {
			streetNameString += street[i] + " ";
		}
		String[] numberParse = streetNumber.split("-");
		// These are fields because the dialog callbacks read them after this method has returned.
		// lastNumber changes only for a range.
		firstNumber = numberParse[0];

		if (!streetNumber.matches("\\d+-\\d+")) {
			// it's perfect already!!
			if (streetFocus)
				textStreet.addTextChangedListener(textStreetWatcher);
		} else {
			lastNumber = numberParse[1];
			// notify the user the street address needs to be exact, most of the
			// street numbers entered are banged up with a "-" on to indicate an
			// apt number which we're not gonna be too happy about.
			final EditText input = new EditText(getActivity());
			// Limits the dialog's entry to digits so the typed number can replace the range.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			final String streetNameParsed = streetNameString;

			new AlertDialog.Builder(getActivity())
					.setTitle(streetString + " is not accurate enough")
					.setMessage("Please enter an exact street number")
					.setView(input)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// An empty entry falls back to the midpoint, just like the
									// Unsure button.
									if (input.getText().toString().equals("")) {
										// use the middle of the range
										int first = Integer
												.parseInt(firstNumber);
										int last = Integer.parseInt(lastNumber);
										int middle = (first + last) / 2;
										textStreet.setText(middle + " "
												+ streetNameParsed);

										// Replaces CAB_NOTES and mirrors it into the confirm
										// screen's static notes; the notes view is written only if
										// it exists.
										NexTaxiActionParams.CAB_NOTES = "Destination address is estimate, ";
										TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
										if (TripConfirmFragment.textNotes != null)
											TripConfirmFragment.textNotes
													.setText(NexTaxiActionParams.CAB_NOTES);

									} else {
										textStreet.setText(input.getText()
												.toString() + " "
												+ streetNameParsed);
									}
									if (streetFocus)
										textStreet
												.addTextChangedListener(textStreetWatcher);
									// Rebuilds ADDRESS_DESTINATION from the fields so it includes
									// the street number just set.
									updateConfirm();
								}
							})
					.setNegativeButton("Unsure",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// use the middle of the range
									int first = Integer.parseInt(firstNumber);
									int last = Integer.parseInt(lastNumber);
									int middle = (first + last) / 2;
									textStreet.setText(middle + " "
											+ streetNameParsed);

									NexTaxiActionParams.CAB_NOTES = "Destination address is estimate, ";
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
		}
	}
	
    /**
     * Counts only ASCII letters in the street text, so digits, spaces and punctuation don't count:
     * "12 Elm St" has 5 letters and starts no lookup, while "12 Oak Street" has 9 and does. Every
     * qualifying edit starts its own GeoPointAsync.
     */
    TextWatcher textStreetWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
                // Clearing the street empties the result list.
                if (textStreet.getText().toString().equals("")) {
                dArrayAdapter.clear();
                }
                String parsedString = "";
                for (int i = 0; i < s.length(); i++) {
                if (((s.charAt(i) >= 'A') && (s.charAt(i) <= 'Z'))
                                || ((s.charAt(i) >= 'a') && (s.charAt(i) <= 'z'))) {
                        parsedString += s.charAt(i);
                }
        }
                // only look up addresses once enough letters were typed
                if (parsedString.length() > 5)
                new GeoPointAsync().execute(s.toString());
                updateConfirm();
                }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
};

	/**
	 * Fires for the five fields registered with this fragment and puts the recent-address dropdown
	 * back on the street field if it has lost its adapter.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (textStreet.getAdapter() == null) {
			textStreet.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_dropdown_item_1line,
					RECENT_ADDRESSES));
		}
	}

	/**
	 * The locals shadow the parsed-address fields, which stay unchanged. The landmark does not
	 * count in the check, so a landmark typed alone does not replace the destination.
	 */
	private void updateConfirm() {
		String landmark = textLandmark.getText().toString();
		String street = textStreet.getText().toString();
		String unit = textUnit.getText().toString();
		String city = textCity.getText().toString();
		String state = textState.getText().toString();
		String zip = textZip.getText().toString();

		if (!(street.equals("")) || !(unit.equals("")) || !(city.equals("")) || !(state.equals("")) || !(zip.equals(""))) {
			NexTaxiActionParams.ADDRESS_DESTINATION = new UsAddress(landmark, street, unit, city, state, zip); 
			updateParentFields();
		}
	}
	
	/**
	 * Runs for the landmark, unit, city, state and zip fields, so each keystroke there rebuilds
	 * the shared destination.
	 */
	public void afterTextChanged(Editable s) {
		updateConfirm();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Reverse geocodes one point and joins its first two address lines, such as "12 Oak St" and
	 * "Springfield, IL 62701", into the three-part form stringToUsAddress reads. Returns true only
	 * when that parse succeeds and the fields and parent are updated.
	 */
	private boolean getAddress(GeoPoint pt) {
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());

		List<Address> addresses = null;
		try {
			// Dividing by 1E6 turns GeoPoint microdegrees back into degrees.
			addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / 1E6,
					pt.getLongitudeE6() / 1E6, 1);

			if (addresses.size() > 0) {
				addressCurrent = addresses.get(0).getAddressLine(0) + ", "
						+ addresses.get(0).getAddressLine(1);
				NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(addressCurrent);
				if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
					// use the data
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

	protected void showCurrentPosition(Location location) {
		if (location != null) {
			// Scales degrees to microdegrees, e.g. 39.52963 becomes 39529630; the int cast drops
			// any fraction of a microdegree.
			currentLat = location.getLatitude() * 1E6;
			currentLng = location.getLongitude() * 1E6;
			currentGeoPoint = new GeoPoint((int) currentLat, (int) currentLng);
			currentLocation = location;

			getAddress(currentGeoPoint);
		}
	}

	/**
	 * Registered only on the street field, so the id check passes only for it.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.street) {
			if (hasFocus) {
				streetFocus = true;
				textStreet.addTextChangedListener(textStreetWatcher);
			} else {
				streetFocus = false;
				textStreet.removeTextChangedListener(textStreetWatcher);
			}
		}
	}

	/**
	 * Splits on commas and picks a layout by the number of parts; any other count gives null.
	 * Successful branches also store the parts in the landmark..zip fields. With four parts, "12
	 * Oak St #4, Springfield, IL, 62701" gives street "12 Oak St ", unit "4", city "Springfield",
	 * state "IL" and zip "62701".
	 */
	private UsAddress stringToUsAddress(String addr) {
		String[] address;
		UsAddress addrIn = null;
		try {
			address = addr.split(",");

			if (address.length == 3) {
				// street, city and "state zip" were given
				landmark = "";
				street = address[0];
				unit = "";
				// Each part after a comma starts with a space, which substring(1) drops.
				city = address[1].substring(1, address[1].length());
				// The state is exactly the two characters after that space, and the zip starts at
				// index 4: " IL 62701" gives "IL" and "62701".
				state = address[2].substring(1, 3);
				zip = address[2].substring(4, address[2].length());
				addrIn = new UsAddress(landmark, street, unit, city, state, zip);
			} else if (address.length == 4) {
				// street with optional "#unit", city, state, zip were given
				landmark = "";
				String[] streetSplit = address[0].split("#");
				street = streetSplit[0];
				unit = "";
				if (streetSplit.length > 1)
					unit = streetSplit[1];
				city = address[1].substring(1, address[1].length());
				state = address[2].substring(1, address[2].length());
				zip = address[3].substring(1, address[3].length());
				addrIn = new UsAddress(landmark, street, unit, city, state, zip);

			} else if (address.length == 5) {
				// all parts of the string were given.
				landmark = address[0];
				String[] streetSplit = address[1].split("#");
				street = streetSplit[0].trim();
				unit = "";
				if (streetSplit.length > 1)
					unit = streetSplit[1].trim();
				city = address[2].trim();
				state = address[3].trim();
				zip = address[4].trim();
				addrIn = new UsAddress(landmark, street, unit, city, state, zip);
			} else {
				addrIn = null;
			}
		} catch (NullPointerException nEx) {
			Toast.makeText(
					getActivity(),
					"Address not found.\nPlease enter a location again",
					Toast.LENGTH_SHORT).show();
			nEx.printStackTrace();
			addrIn = null;
		} catch (StringIndexOutOfBoundsException sEx) {
			Toast.makeText(
					getActivity(),
					"Address not found.\nPlease enter a location again",
					Toast.LENGTH_SHORT).show();
			sEx.printStackTrace();
			addrIn = null;
		}

		return addrIn;
	}

	public void onClick(View v) {
		// Long-press haptic feedback on every button, even when the system haptic setting is off.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

		switch (v.getId()) {
		case R.id.poi:
			// With earlier results the user may remap them or search again; an empty query starts
			// nothing.
			if (poiResults==null) {
				final EditText input = new EditText(getActivity());
				input.setHint("Example: airport, bank, pizza, ...");

				new AlertDialog.Builder(getActivity())
				.setTitle("Point of Interest (Beta)")
				.setView(input)
				.setPositiveButton("Search", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String searchable = input.getText().toString();
						if(!(searchable.equals(""))) {
							new TripDetailAsync().execute(searchable);
						}
					}
				}).setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				}).show();
			} else { 
				// if there was a POI result provided in this activity, use that or start a new search
				new AlertDialog.Builder(getActivity())
				.setTitle("Remap?")
				.setMessage("Would you like to remap existing P.O.I.'s or start a new search?")
				.setPositiveButton("Use last P.O.I.", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//evoke intent for map of the POI's collected
						NexTaxiActionParams.POI_RESULTS = poiResults;	
						Intent intentConfirm = new Intent(getActivity(), PoiMapActivity.class);
						startActivityForResult(intentConfirm, ResultCodes.REQUEST_POI_MAP);
						return;
					}
				 }).setNegativeButton("New Search", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 // POI search bar popup
							final EditText input = new EditText(getActivity());
							input.setHint("Example: airport, bank, pizza, ...");

							new AlertDialog.Builder(getActivity())
							.setTitle("Point of Interest (Beta)")
							.setView(input)
							.setPositiveButton("Search", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String searchable = input.getText().toString();
									if(!(searchable.equals(""))) {
										new TripDetailAsync().execute(searchable);
									}
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Canceled.
								}
							}).show();
					 }
				 }).show();
			}
			break;
		case R.id.contacts:
			// Forming an intent for getting address of the contact.
			String mMimeType = "vnd.android.cursor.item/postal-address_v2";
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(mMimeType);
			startActivityForResult(intent, 1);
			break;
		case R.id.locate_me:
			// Detached first so that filling the street from the location starts no lookup;
			// parseStreet attaches it again, directly when the number is not a range and otherwise
			// from its dialog.
			if (streetFocus)
				textStreet.removeTextChangedListener(textStreetWatcher);

			if (secondaryProvider != null)
				currentLocation = locationManager.getLastKnownLocation(secondaryProvider);
			showCurrentPosition(currentLocation);
			parseStreet();
			break;
		case R.id.map_it:
			// address type is 2 for the destination fields
			NexTaxiActionParams.addressType = NexTaxiActionParams.DESTINATION_ADDRESS_TYPE;
			// Without a street the map centers on city and state, taking typed text over hints;
			// with a street the string is "street, city, state zip", e.g. "12 Oak St, Springfield,
			// IL 62701".
			if (textStreet.getText().toString().equals("")) {
				String cityHelper;
				String stateHelper;
				if (textCity.getText().toString().equals(""))
					cityHelper = textCity.getHint().toString();
				else
					cityHelper = textCity.getText().toString();

				if (textState.getText().toString().equals(""))
					stateHelper = textState.getHint().toString();
				else
					stateHelper = textState.getText().toString();

				// if no address specified then use the city and state
				NexTaxiActionParams.MAP_ADDRESS = cityHelper
						+ ", " + stateHelper;
			} else
				NexTaxiActionParams.MAP_ADDRESS = textStreet
				.getText().toString()
				+ ", "
				+ textCity.getText().toString()
				+ ", "
				+ textState.getText().toString()
				+ " "
				+ textZip.getText().toString();

			Intent mapIntent = new Intent(getActivity(),
					MapPopupActivity.class);
			startActivityForResult(mapIntent, ResultCodes.REQUEST_MAP);
			break;
		}
	}


	// processes the chosen address from a mapping or a POI search
	private void usePoi(Poi selectedPoi) {
		double selectedLat = selectedPoi.getLatitude()*1E6;
		double selectedLng = selectedPoi.getLongitude()*1E6;
		GeoPoint pt = new GeoPoint((int)selectedLat, (int)selectedLng);

		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
		// if address description returns a valid UsAddress then use it!
		String addr = selectedPoi.getVicinity();

		List<Address> addresses = null;
		try {
			addresses = geoCoder.getFromLocationName(addr, 2);
			if (addresses!=null && addresses.size() > 0) {
				int maxAddressLines = addresses.get(0).getMaxAddressLineIndex();

				String selectedAddress;
				if (maxAddressLines>1) {
					String tempSelectedAddress = "";
					// The loop stops before getMaxAddressLineIndex, so the last address line is
					// never joined.
					for (int i=0; i<maxAddressLines;i++) {
						String addressPart = addresses.get(0).getAddressLine(i);
						if(!(selectedPoi.getName().contains(addressPart)))
							tempSelectedAddress += addresses.get(0).getAddressLine(i) + ", ";
					}
					// Drops the trailing ", " left by the loop.
					tempSelectedAddress = tempSelectedAddress.substring(0, tempSelectedAddress.length()-2);
					selectedAddress = tempSelectedAddress;

					if (stringToUsAddress(selectedAddress)!=null) {
						// place the UsAddress into the AddressView
						landmark = selectedPoi.getName();					
						refreshText();
					} else {
						// get the address by reverse geocoding
						// from the GeoPoint saved in the Poi
						try {
							addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / 1E6,
									pt.getLongitudeE6() / 1E6, 1);
							if (addresses.size() > 0) {
								selectedAddress = addresses.get(0).getAddressLine(0) + ", "
								+ addresses.get(0).getAddressLine(1);
								if (stringToUsAddress(selectedAddress) !=null) {
									// place the UsAddress into the AddressView
									landmark = selectedPoi.getName();
									refreshText();
								}
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					// get the address by reverse geocoding
					// from the GeoPoint saved in the Poi
					try {
						addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / 1E6,
								pt.getLongitudeE6() / 1E6, 1);
						if (addresses.size() > 0) {

							selectedAddress = addresses.get(0).getAddressLine(0) + ", "
							+ addresses.get(0).getAddressLine(1);
							if (stringToUsAddress(selectedAddress) !=null) {
								// place the UsAddress into the AddressView
								landmark = selectedPoi.getName();
								refreshText();
							}

						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			Toast.makeText(getActivity(), 
					"Address not found.\nPlease enter a location again", Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * Unlike refreshText, this leaves the street watcher off. parseStreet attaches it again, from
	 * its dialog buttons when the street number is a range.
	 */
	public void refreshTextParse() {
		// Detaching first keeps updateFields' setText on the street from starting a lookup.
		textStreet.removeTextChangedListener(textStreetWatcher);
		updateFields();
		updateParentFields();
		parseStreet();
	}
	
	public void refreshText() {
		// Same detach-fill-reattach order as refreshTextParse, but the watcher comes back only if
		// the street has focus.
		textStreet.removeTextChangedListener(textStreetWatcher);
		updateFields();
		updateParentFields();
		if (streetFocus)
			textStreet.addTextChangedListener(textStreetWatcher);
	}

	
	/**
	 * Requires ADDRESS_DESTINATION to be non-null. Always sets the shared destination string, and
	 * returns false when the confirm screen's address view does not exist yet.
	 */
	public boolean updateParentFields() {
		NexTaxiActionParams.DESTINATION_ADDRESS = NexTaxiActionParams.ADDRESS_DESTINATION.toString(NexTaxiActionParams.ADDRESS_DESTINATION);
		boolean parentTextAddressViewsExist = true;
		if (null == TripConfirmFragment.textToAddress) {
			parentTextAddressViewsExist = false;
		} else {
			TripConfirmFragment.destinationAddress = NexTaxiActionParams.ADDRESS_DESTINATION;
			// output it
			TripConfirmFragment.textToAddress.setText(NexTaxiActionParams.DESTINATION_ADDRESS);
		}
		return parentTextAddressViewsExist;
	}
	
	// update the view
	public void updateFields() {
		textLandmark.setText(landmark);
		textStreet.setText(street);
		textUnit.setText(unit);
		textCity.setText(city);
		textState.setText(state);
		textZip.setText(zip);
	}
	
	/**
	 * Branches on the result code, not the request code, since the map and POI screens return
	 * their own codes. The contacts part then runs for any result carrying a data URI.
	 */
	public void onActivityResult(int requestCode, int returnCode, Intent result) {

		// back from the map
		if (returnCode == ResultCodes.REQUEST_MAP) {
			// just put it into the MAP_ADDRESS variable and use it the same we we do the contacts

			NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(NexTaxiActionParams.MAP_ADDRESS); 
			if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
				// use the data
				refreshTextParse();
			} else {
				Toast.makeText(getActivity(), 
						"Incorrect address. Please try again.", Toast.LENGTH_LONG).show();
			}

			// back from the POI dialog
		} else if (returnCode == ResultCodes.REQUEST_POI_MAP) {
			Poi selectedPoi = NexTaxiActionParams.POI_SELECTED;
			if (selectedPoi!=null)
				usePoi(selectedPoi);
			else
				Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_LONG).show();
		}

		// contacts
		if (result != null) {
			Uri uri = result.getData();

			if (uri != null) {
				Cursor c = null;
				try {
					// Reads one postal-address column; the finally block closes the cursor even
					// when geocoding throws.
					c = getActivity().getContentResolver().query(uri,
							new String[] { ContactsContract.CommonDataKinds.StructuredPostal.DATA }, null,
							null, null);

					if (c != null && c.moveToFirst()) {
						String returnedAddress = c.getString(0);


						// use geocoder to put the string into a useable address
						Geocoder geocoder = new Geocoder(getActivity());
						List<Address> address;                                                
						try {
							// Geocodes the free-form contact address and reshapes its first two
							// lines into the three-part form stringToUsAddress reads.
							address = geocoder.getFromLocationName(returnedAddress, 2);
							if (address != null && address.size() > 0) {
								String streetAddress = address.get(0).getAddressLine(0);
								String cityAddress = address.get(0).getAddressLine(1);

								NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(streetAddress + ", " + cityAddress); 
								if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
									// use the data
									refreshTextParse();
								}
							} else {
								Toast.makeText(
										getActivity(),
										"Address not found.\nPlease enter a location again",
										Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(
									getActivity(),
									"Address not found.\nPlease enter a location again",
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

	// GeoCoder AsyncTask
	class GeoPointAsync extends AsyncTask<String, String, String>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The "address_lookup" dialog is removed in onPostExecute whether or not anything was
			// found.
			showDialog("address_lookup");
		}
		@Override
		protected String doInBackground(String... aurl) {
			// async task for returning the addresses from the location name

			String addr = aurl[0];

			Geocoder coder = new Geocoder(getActivity());
			String stateHelper;
			if (textState.getText().toString().equals(""))
				stateHelper = stateHint;
			else 
				stateHelper = textState.getText().toString();

			addr += ", " + stateHelper;
			try {
				foundAddresses = coder.getFromLocationName(addr,
						5);
			} catch (IOException e) {
				e.printStackTrace();
				foundAddresses = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String data) {
			// Replaces the list with "line0, line1" strings and clears poiFocus so that clicks
			// parse rows as addresses.
			if (foundAddresses != null) {
				int size = foundAddresses.size();
				// add to array so we can choose item from dialog box after this method finishes.


				dArrayAdapter.clear();

				for (int i = 0; i<size; i++) {
					String streetAddress = foundAddresses.get(i).getAddressLine(0);
					String cityAddress = foundAddresses.get(i).getAddressLine(1);

					dArrayAdapter.add(streetAddress + ", " + cityAddress);
				}
				poiFocus = false;
			} else
				Toast.makeText(
						getActivity(),
						"Address not found.\nPlease enter a location again",
						Toast.LENGTH_SHORT).show();
			removeDialog("address_lookup");
		}
	}

	/**
	 * Runs a place-name search near the last known location, builds Poi objects from the XML
	 * reply, then opens the POI map and lists the results.
	 */
	class TripDetailAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("poi_search");
		}

		@Override
		protected String doInBackground(String... aurl)  {

			try {

				Log.i(TAG,"trying connection to El Goog");
				// Searches within 25000 meters of the last known location. The name is the query,
				// URL-encoded here.
				String addressString = "https://maps.googleapis.com/maps/api/place/search/xml?" +
						"location=" + Double.toString(currentLocation.getLatitude()) + "," + Double.toString(currentLocation.getLongitude()) +
						"&radius=25000&name=" +
						URLEncoder.encode(aurl[0], "UTF-8") +
						"&sensor=true&key=YOUR_API_KEY";
				// The HTTP request and XML parse both run here on the background thread.
				url = new URL(addressString);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);

				connection.connect();

				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(connection.getInputStream());

				// iterate through each of the retrieved results from the xml file from google POI 
				poiResults = new Vector<Poi>();

				NodeList nodeResults = document.getElementsByTagName("result");
				String[] name = new String[nodeResults.getLength()];
				String[] vicinity = new String[nodeResults.getLength()];

				// set the name and vicinity
				for (int i=0; i<nodeResults.getLength(); i++) {
					Element element = (Element) nodeResults.item(i);
					name[i] = XmlUtils.getValue(element, "name");
					vicinity[i] = XmlUtils.getValue(element, "vicinity");

					poiResults.add(new Poi(name[i], vicinity[i], 0.0, 0.0));
				}

				//set the lat and lng
				NodeList nodeLocation = document.getElementsByTagName("location");
				String[] lat = new String[nodeLocation.getLength()];
				String[] lng = new String[nodeLocation.getLength()];

				for (int i=0; i<nodeLocation.getLength(); i++) {
					Element element = (Element) nodeLocation.item(i);
					lat[i] = XmlUtils.getValue(element, "lat");
					lng[i] = XmlUtils.getValue(element, "lng");

					poiResults.elementAt(i).setLatitude(Double.parseDouble(lat[i]));
					poiResults.elementAt(i).setLongitude(Double.parseDouble(lng[i]));
				}
			} catch (Exception e) {
				e.printStackTrace();
				poiResults = null;
			}

			if (connection != null)
				connection.disconnect();
			return null;
		}

		@Override
		protected void onPostExecute(String data) {
			if (poiResults != null) {
				if (poiResults.size() > 0) {
					// Marks the list as POI rows for mDeviceClickListener.
					poiFocus = true;
					// calculate the distance between each address and the 
					// users current location
					double currentLat = currentLocation.getLatitude();
					double currentLng = currentLocation.getLongitude();
					float[] results = new float[3];
					for (int i = 0; i < poiResults.size(); i++) {
						// Straight-line distance in meters from the last known location;
						// results[0] holds that distance.
						Location.distanceBetween(currentLat, currentLng,
								poiResults.get(i).getLatitude(), poiResults.get(i)
								.getLongitude(), results);
						poiResults.get(i).setDistance(results[0]);
					}
					// sort the vector based on the distance from the user
					sortPoi("distance", poiResults);
					// The POI map is opened before the list is filled; its choice comes back as
					// POI_SELECTED in onActivityResult.
					NexTaxiActionParams.POI_RESULTS = poiResults;
					Intent intentConfirm = new Intent(getActivity(), PoiMapActivity.class);
					startActivityForResult(intentConfirm, ResultCodes.REQUEST_POI_MAP);


					// pass the recent results to the array adapter which will
					// output them to the listview
					dArrayAdapter.clear();

					// Rows are added in poiResults order, so a row's position indexes the same
					// Poi.
					for (int i = 0; i < poiResults.size(); i++) {
						dArrayAdapter.add(poiResults.elementAt(i).getName()
								+ "\n"
								+ poiResults.elementAt(i).getVicinity());
					}
				} else {
					// popup an error
					Toast.makeText(getActivity(), "No results found. Please try again", 
							Toast.LENGTH_LONG).show();
				}
			} else {
				// popup an error
				Toast.makeText(getActivity(), "Please try your entry again.", 
						Toast.LENGTH_LONG).show();
			}
			removeDialog("poi_search");
		}
	}

	// OnItem click listener for address clicking in the address screen
	public OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		// With poiFocus set the row position indexes poiResults directly; otherwise the row text
		// is parsed as an address, and a row that fails to parse changes nothing.
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			if (av.getId() == R.id.addressListView) {
				if (poiFocus) {
					//sets the fields up with poi selection
					usePoi(poiResults.get(position));
				} else {
					String selectedAddress = dArrayAdapter.getItem(position);
					NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(selectedAddress);
					if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
						// use the data
						refreshText();
					}
				}
			}

		}
	};



}
