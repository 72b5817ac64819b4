/*
 * Builds a pickup or destination US address from several sources: typed fields, a recent-address
 * dropdown, the device's last known location, a map screen, a contact's postal address, or a
 * Places search for points of interest. Most sources produce one comma-separated string.
 * stringToUsAddress splits that string into the landmark, street, unit, city, state and zip fields
 * and stores the result in the NexTaxiActionParams slot chosen by addressType. refreshText or
 * refreshTextParse then copy those pieces into the edit fields, and updateParentFields pushes the
 * formatted address into TripConfirmFragment's static views. The street watcher is detached while
 * fields are filled by code, so that filled text does not start another geocoder lookup.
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
 * The fragment is its own click, focus and text listener. Its TextWatcher serves the landmark,
 * unit, city, state and zip fields, while the street field has the separate textStreetWatcher,
 * which also triggers geocoding.
 */
public class AddressModifyFragment extends NexTaxiFragment implements
		View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

	int mNum;
	private Button locateButton;
	private Button mapIt;
	private Button poi;
	private Button contacts;
	private LocationManager locationManager;
	/**
	 * Coordinates in microdegrees (degrees times 1E6), because GeoPoint takes integer
	 * microdegrees.
	 */
	private double currentLat;
	private double currentLng;
	private GeoPoint currentGeoPoint;

	private Location currentLocation;

	/**
	 * These views are static, so they are shared by all instances, and each onCreateView
	 * overwrites them with the newest layout's views.
	 */
	static AutoCompleteTextView textLandmark;
	static AutoCompleteTextView textStreet;
	static EditText textUnit;
	static EditText textCity;
	static EditText textState;
	static EditText textZip;

	/**
	 * Decides whether textStreetWatcher is attached again after the street text has been set by
	 * code.
	 */
	private boolean streetFocus;

	private Criteria secondaryCriteria;
	private String secondaryProvider;

	private String addressCurrent;

	/**
	 * Filled by reverse geocoding the last known location. Empty or null means there is no hint.
	 * stateHint also narrows GeoPointAsync searches when the state field is empty.
	 */
	private String cityHint = "";
	private String stateHint = "";

	/**
	 * The address being edited. It is assigned only in EDIT mode.
	 */
	private UsAddress addressModify;

	/**
	 * Pieces written by stringToUsAddress and copied into the views by updateFields, so a parse
	 * must run before updateFields to show new values.
	 */
	private String landmark;
	private String street;
	private String unit;
	private String city;
	private String state;
	private String zip;

	/**
	 * True while the list shows POI rows (set by TripDetailAsync) and false while it shows
	 * geocoder suggestions (set by GeoPointAsync). The list click handler uses it to decide what a
	 * row position means.
	 */
	private boolean poiFocus;

	private ArrayAdapter<String> mArrayAdapter;

	private ListView searchedAddressListView;

	/**
	 * Loaded by loadSettings in onCreate, so it is ready before onCreateView gives it to the
	 * street dropdown.
	 */
	private static String[] RECENT_ADDRESSES;
	private SharedPreferences recentAddressesPref;

	private HttpsURLConnection connection;
	private URL url;
	/**
	 * Ends of a street-number range such as "100-120", read later by the parseStreet dialog
	 * buttons.
	 */
	private String firstNumber;
	private String lastNumber;

    private DocumentBuilderFactory documentBuilderFactory;
    private DocumentBuilder documentBuilder;
    private Document document;

    /**
     * Written on the background thread by GeoPointAsync and read in its onPostExecute. It stays
     * null until a lookup succeeds.
     */
    List<Address> foundAddresses;

    /**
     * After sorting in TripDetailAsync.onPostExecute, its order matches the list rows, so a row
     * position indexes it directly.
     */
    private Vector<Poi> poiResults;

	View view;

	/**
	 * Standard fragment factory. The number goes into the arguments Bundle under "num", where the
	 * framework keeps it when the fragment is recreated.
	 */
	static AddressModifyFragment newInstance(int num) {
		AddressModifyFragment f = new AddressModifyFragment();

		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, which needs RECENT_ADDRESSES for the street dropdown adapter.
		loadSettings();
	}

	/**
	 * Inflates the form, wires the buttons, pre-fills the fields in EDIT mode, attaches the
	 * watchers, and seeds city and state hints from the last known location.
	 */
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
		

		// Chooses which shared address to edit. In any mode other than EDIT, addressModify keeps
		// its value and the fields start empty.
		if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
			if (NexTaxiActionParams.addressModifyType == NexTaxiActionParams.EDIT_TYPE)
				addressModify = NexTaxiActionParams.ADDRESS_PICKUP;

		} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
			if (NexTaxiActionParams.addressModifyType == NexTaxiActionParams.EDIT_TYPE)
				addressModify = NexTaxiActionParams.ADDRESS_DESTINATION;
		}

		textLandmark = (AutoCompleteTextView) view.findViewById(R.id.landmark);
		textStreet = (AutoCompleteTextView) view.findViewById(R.id.street);
		// Starts with the field's current focus state; onFocusChange keeps it updated afterwards.
		streetFocus = textStreet.isFocused();
		textUnit = (EditText) view.findViewById(R.id.unit);
		textCity = (EditText) view.findViewById(R.id.city);
		textState = (EditText) view.findViewById(R.id.state);
		textZip = (EditText) view.findViewById(R.id.zipcode);

		// The fields are filled before any watcher is attached below, so the pre-fill neither
		// rebuilds the shared address nor starts a lookup.
		if (NexTaxiActionParams.addressModifyType == NexTaxiActionParams.EDIT_TYPE) {
			landmark = addressModify.getLandmark();
			textLandmark.setText(landmark);
			street = addressModify.getStreet();
			textStreet.setText(street);
			unit = addressModify.getUnit();
			textUnit.setText(unit);
			city = addressModify.getCity();
			textCity.setText(city);
			state = addressModify.getState();
			textState.setText(state);
			zip = addressModify.getZipCode();
			textZip.setText(zip);
		}
		// watch for changes in our edit text
		textLandmark.addTextChangedListener(this);
		textUnit.addTextChangedListener(this);
		textCity.addTextChangedListener(this);
		textState.addTextChangedListener(this);
		textZip.addTextChangedListener(this);

		textStreet.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_dropdown_item_1line, RECENT_ADDRESSES));
		// Picking a recent address parses it into the shared slot. The placeholder "No Recent
		// Addresses" contains no comma, so stringToUsAddress returns null and nothing changes.
		textStreet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
					NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(parent.getItemAtPosition(position).toString());
					if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
						refreshText();
					}
				} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
					NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(parent.getItemAtPosition(position).toString());
					if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
						refreshText();
					}
				}

			}

		});

		// The watcher is attached here, and onFocusChange later adds or removes it as the street
		// field gains or loses focus.
		textStreet.addTextChangedListener(textStreetWatcher);
		textStreet.setOnFocusChangeListener(this);

		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);

		// NO_REQUIREMENT accuracy, together with the enabled-only flag, accepts any enabled
		// provider. If no provider is enabled, currentLocation stays null and no hints are set.
		secondaryCriteria = new Criteria();
		secondaryCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		secondaryProvider = locationManager.getBestProvider(secondaryCriteria,
				true);
		if (secondaryProvider != null)
			currentLocation = locationManager
					.getLastKnownLocation(secondaryProvider);
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
		if (currentLocation != null) {
			try {
				// Asks for up to two results but uses only the first. Its admin area becomes the
				// state hint and its locality becomes the city hint.
				List<Address> addresses = geoCoder.getFromLocation(
						currentLocation.getLatitude(),
						currentLocation.getLongitude(), 2);

				if (addresses.size() > 0) {
					stateHint = addresses.get(0).getAdminArea();
					cityHint = addresses.get(0).getLocality();

				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "Current location not available.",
						Toast.LENGTH_SHORT).show();
			}
		}
		// Hints are applied only when the geocoder returned a non-empty value, since either value
		// can be null.
		if (cityHint != null && !cityHint.equals(""))
			textCity.setHint(cityHint);
		if (stateHint != null && !stateHint.equals("")) {
			// stateHint is replaced by getStateCode's result, so GeoPointAsync later appends this
			// converted value rather than the raw admin-area name.
			stateHint = getStateCode(stateHint);
			textState.setHint(stateHint);
		}

		// list of geocoded address suggestions
		mArrayAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1);
		// The same adapter holds either geocoder suggestions or POI rows, and poiFocus tells
		// which.
		searchedAddressListView = (ListView) view
				.findViewById(R.id.addressListView);
		searchedAddressListView.setAdapter(mArrayAdapter);

		searchedAddressListView.setOnItemClickListener(mDeviceClickListener);
		searchedAddressListView.setOnCreateContextMenuListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Stored recent addresses are one string: the first character is dropped, each "|" becomes ",
	 * ", and "^" separates entries. For example, "^12 Main St|Springfield|IL|62701^A|B|C|D" yields
	 * "12 Main St, Springfield, IL, 62701" and "A, B, C, D". The four-part shape matches
	 * stringToUsAddress's four-part branch.
	 */
	private void loadSettings() {

		recentAddressesPref = getActivity().getSharedPreferences(
				"NexTaxiData", Context.MODE_PRIVATE);

		String recentAddresses = recentAddressesPref.getString("RecentAddresses", "");
		// Without a stored value, the dropdown shows a single placeholder entry instead of being
		// empty.
		if (recentAddresses == null || recentAddresses.equals("")) {
			RECENT_ADDRESSES = new String[1];
			RECENT_ADDRESSES[0] = "No Recent Addresses";
		} else {
			String[] tempRECENT_ADDRESSES = ((String) recentAddresses
					.subSequence(1, recentAddresses.length())).replace("|", ", ").split("\\^");

			RECENT_ADDRESSES = new String[tempRECENT_ADDRESSES.length];
			for (int i = 0; i < RECENT_ADDRESSES.length; i++)
				RECENT_ADDRESSES[i] = tempRECENT_ADDRESSES[i];
		}
	}

	/**
	 * Splits the street field on spaces into a number (the first token) and a name (the rest, each
	 * word followed by a space). A number shaped like digits-hyphen-digits opens a dialog asking
	 * for the exact number. "Ok" with text uses the entered number. "Ok" with no text, or
	 * "Unsure", uses the midpoint and marks the trip notes as an estimate. For "100-120 Main St",
	 * a blank "Ok" writes "110 Main St ". The dialog is asynchronous, so updateConfirm runs only
	 * after a button is pressed.
	 */
	private void parseStreet() {

		AlertDialog.Builder builder;

		final String streetString = textStreet.getText().toString();
		String streetNameString = "";
		// An empty field gives a single empty token, which is not a range, so no dialog opens.
		String[] street = streetString.trim().split(" ");
		String streetNumber = street[0];
		for (int i = 1; i < street.length; i++) {
			streetNameString += street[i] + " ";
		}

		// Only the first two hyphen parts are used. A single number needs no dialog, while a range
		// of digits asks for the exact number.
		String[] numberParse = streetNumber.split("-");
		firstNumber = numberParse[0];
		// The whole token must match, so "100-120A" or "100-" opens no dialog, and numberParse[1]
		// is read only when it exists.
		if (!streetNumber.matches("\\d+-\\d+")) {
			// No need for an alert dialog. Single number was given.
		} else {
			// Ask if they knew the number
			lastNumber = numberParse[1];
			// The anonymous dialog listeners can capture only final locals.
			final String streetNameParsed = streetNameString;

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			builder = new AlertDialog.Builder(getActivity())
					.setTitle(
							streetNumber + " is not accurate enough")
					.setMessage("Please enter an exact street number")
							.setView(input)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// An empty entry is treated the same as "Unsure": the address
									// becomes the range midpoint, flagged as an estimate.
									if (input.getText().toString()
											.equals("")) {
										int first = Integer
												.parseInt(firstNumber);
										int last = Integer
												.parseInt(lastNumber);
										// Integer division rounds down, so the range 101-104
										// becomes 102.
										int middle = (first + last) / 2;
										textStreet
												.setText(middle
														+ " "
														+ streetNameParsed);
										if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
											// CAB_NOTES is replaced, not appended to. It is
											// mirrored into TripConfirmFragment's static notes and
											// into its notes view when that view exists.
											NexTaxiActionParams.CAB_NOTES = "Pickup address is estimate, ";
										} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
											NexTaxiActionParams.CAB_NOTES = "Destination address is estimate, ";
										}
										TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
										if (TripConfirmFragment.textNotes != null) {
											TripConfirmFragment.textNotes
													.setText(NexTaxiActionParams.CAB_NOTES);
										}
									} else {
										// use the number the user entered
										textStreet.setText(input
												.getText().toString()
												+ " "
												+ streetNameParsed);
									}
									// The street text is set above before the watcher is attached
									// again, so the rewritten number does not start a lookup.
									if (streetFocus) {
										textStreet
												.addTextChangedListener(textStreetWatcher);
									}
									// Rebuilds the shared address from the corrected fields and
									// pushes it to the confirmation screen.
									updateConfirm();
								}
							})
					.setNegativeButton("Unsure",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// use the calculated average and flag the address as an estimate
									int first = Integer
											.parseInt(firstNumber);
									int last = Integer
											.parseInt(lastNumber);
									int middle = (first + last) / 2;
									textStreet.setText(middle
											+ " "
											+ streetNameParsed);
									if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
										NexTaxiActionParams.CAB_NOTES = "Pickup address is estimate, ";
									} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
										NexTaxiActionParams.CAB_NOTES = "Destination address is estimate, ";
									}
									TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
									if (TripConfirmFragment.textNotes != null) {
										TripConfirmFragment.textNotes
												.setText(NexTaxiActionParams.CAB_NOTES);
									}
									if (streetFocus) {
										textStreet
												.addTextChangedListener(textStreetWatcher);
									}
									updateConfirm();
								}
							});

			builder.show();
		}

	}

	/**
	 * Rebuilds the shared address from the six fields whenever a field changes. The address is
	 * stored only if street, unit, city, state or zip is non-empty. A landmark alone, or all
	 * fields empty, leaves the previously stored address in place.
	 */
	private void updateConfirm() {
		String landmark = textLandmark.getText().toString();
		String street = textStreet.getText().toString();
		String unit = textUnit.getText().toString();
		String city = textCity.getText().toString();
		String state = textState.getText().toString();
		String zip = textZip.getText().toString();

		if (!street.equals("") || !unit.equals("") || !city.equals("")
				|| !state.equals("") || !zip.equals("")) {
			if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
				NexTaxiActionParams.ADDRESS_PICKUP = new UsAddress(landmark,
						street, unit, city, state, zip);
				updateParentFields();

			} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
				NexTaxiActionParams.ADDRESS_DESTINATION = new UsAddress(
						landmark, street, unit, city, state, zip);
				updateParentFields();
			}
		}
	}

	/**
	 * Reverse geocodes a GeoPoint (microdegrees divided by 1e6 give degrees) and joins the first
	 * two address lines with ", ". It returns true only when that string parses and is stored. No
	 * result, a parse failure, an IOException or an unmatched addressType all return false.
	 */
	private boolean getAddress(GeoPoint pt) {
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
		try {
			List<Address> addresses = geoCoder.getFromLocation(
					pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6, 1);

			if (addresses.size() > 0) {
				addressCurrent = addresses.get(0).getAddressLine(0) + ", "
						+ addresses.get(0).getAddressLine(1);
				if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
					NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(addressCurrent);
					if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
						// stringToUsAddress has just set the piece fields that updateFields copies
						// into the views.
						updateFields();
						updateParentFields();
						return true;
					}

				} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
					NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(addressCurrent);
					if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
						updateFields();
						updateParentFields();
						return true;
					}
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Converts degrees to microdegrees with truncation, so 41.8781136 becomes 41878113. A null
	 * location does nothing and leaves the fields as they were.
	 */
	protected void showCurrentPosition(Location location) {
		if (location != null) {
			currentLat = (location.getLatitude() * 1E6);
			currentLng = (location.getLongitude() * 1E6);

			currentGeoPoint = new GeoPoint((int) currentLat, (int) currentLng);

			currentLocation = location;

			getAddress(currentGeoPoint);
		}
	}

	/**
	 * Counts only ASCII letters in the street text and starts a geocoder lookup when there are
	 * more than five. "12 Main" has four letters and starts no lookup, while "12 Main St" has six
	 * and starts one. Each qualifying change starts its own task. Every change also runs
	 * updateConfirm.
	 */
	TextWatcher textStreetWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {

			// Emptying the street field clears the suggestion list.
			if (textStreet.getText().toString().equals("")) {
				mArrayAdapter.clear();
			}

			String parsedString = "";

			// only look addresses up once enough letters have been typed
			for (int i = 0; i < s.length(); i++) {
				if (((s.charAt(i) >= 'A') && (s.charAt(i) <= 'Z'))
						|| ((s.charAt(i) >= 'a') && (s.charAt(i) <= 'z'))) {
					parsedString += s.charAt(i);
				}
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
	 * Only the street field registers this listener. While the field is focused, its watcher runs,
	 * so lookups happen only while the user types there.
	 */
	@Override
	public void onFocusChange(View view, boolean focused) {
		if (view.getId() == R.id.street) {
			if (focused) {
				streetFocus = true;
				textStreet.addTextChangedListener(textStreetWatcher);
			} else {
				streetFocus = false;
				textStreet.removeTextChangedListener(textStreetWatcher);
			}
		}
	}

	/**
	 * Shared by the landmark, unit, city, state and zip fields. Any edit rebuilds the shared
	 * address.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		updateConfirm();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Parses a comma-separated address by its number of parts, and as a side effect sets the
	 * landmark..zip fields that updateFields later shows. Three parts: "12 Main St, Springfield,
	 * IL 62701" gives city "Springfield", state "IL" and zip "62701". Four parts: "12 Main St #4,
	 * Springfield, IL, 62701" gives unit "4" and drops the leading space of each later part. Five
	 * parts begins with a landmark, and every part is trimmed. Any other count returns null
	 * without a toast.
	 */
	private UsAddress stringToUsAddress(String s) {
		UsAddress address = null;
		try {
			String[] address1 = s.split(",");
			// street, city, "state zip"
			if (address1.length == 3) {
				landmark = "";
				street = address1[0];
				unit = "";
				city = (String) address1[1].subSequence(1, address1[1].length());
				// Expects " SS ZZZZZ": the state is characters 1-2 and the zip starts at index 4.
				// A part such as " IL" throws StringIndexOutOfBoundsException, which is caught
				// below and returns null.
				state = (String) address1[2].subSequence(1, 3);
				zip = (String) address1[2].subSequence(4, address1[2].length());
				address = new UsAddress(landmark, street, unit, city, state,
						zip);
				// street, city, state, zip
			} else if (address1.length == 4) {
				landmark = "";
				String[] streetSplit = address1[0].split("#");
				street = streetSplit[0];
				unit = "";
				if (streetSplit.length > 1) {
					unit = streetSplit[1];
				}
				city = (String) address1[1]
						.subSequence(1, address1[1].length());
				state = (String) address1[2]
						.subSequence(1, address1[2].length());
				zip = (String) address1[3].subSequence(1, address1[3].length());

				address = new UsAddress(landmark, street, unit, city, state,
						zip);
				// landmark, street, city, state, zip
			} else if (address1.length == 5) {
				landmark = address1[0];
				String[] streetSplit = address1[1].split("#");
				street = streetSplit[0].trim();
				unit = "";
				if (streetSplit.length > 1) {
					unit = streetSplit[1].trim();
				}
				city = address1[2].trim();
				state = address1[3].trim();
				zip = address1[4].trim();

				address = new UsAddress(landmark, street, unit, city, state,
						zip);
				// any other shape is not a valid address
			}
		} catch (NullPointerException e1) {
			Toast.makeText(getActivity(),
					"Address not found.\nPlease enter a location again",
					Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
			address = null;
		} catch (StringIndexOutOfBoundsException e2) {
			Toast.makeText(getActivity(),
					"Address not found.\nPlease enter a location again",
					Toast.LENGTH_SHORT).show();
			e2.printStackTrace();
			address = null;
		}
		return address;
	}

	@Override
	public void onClick(View view) {
		// FLAG_IGNORE_GLOBAL_SETTING makes the long-press vibration happen even when haptic
		// feedback is turned off system-wide.
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (view.getId()) {
		case R.id.map_it:
			String cityHelper;
			String stateHelper;
			// With no street, the map is centred on the city and state, and their hints are used
			// when those fields are empty.
			if (textStreet.getText().toString().equals("")) {
				// In case we have only city and state
				if (textCity.getText().toString().equals("")) {
					cityHelper = textCity.getHint().toString();
				} else {
					cityHelper = textCity.getText().toString();
				}
				if (textState.getText().toString().equals("")) {
					stateHelper = textState.getHint().toString();
				} else {
					stateHelper = textState.getText().toString();
				}
				NexTaxiActionParams.MAP_ADDRESS = cityHelper + ", "
						+ stateHelper;
			} else {
				// Uses the "street, city, state zip" shape, the same three-part form that
				// stringToUsAddress parses when onActivityResult reads MAP_ADDRESS back.
				NexTaxiActionParams.MAP_ADDRESS = textStreet.getText()
						.toString()
						+ ", "
						+ textCity.getText().toString()
						+ ", "
						+ textState.getText().toString()
						+ " "
						+ textZip.getText().toString();
			}
			Intent mapIntent = new Intent(getActivity(),
					MapPopupActivity.class);
			// onActivityResult chooses its branch by resultCode, compared against the same
			// ResultCodes constants.
			startActivityForResult(mapIntent, ResultCodes.REQUEST_MAP);

			break;
		case R.id.locate_me:
			if (streetFocus) {
				// Detaches the watcher so that filling the street from the location does not start
				// a lookup. parseStreet attaches it again only when a range dialog is answered.
				textStreet.removeTextChangedListener(textStreetWatcher);
			}
			if (secondaryProvider != null)
				currentLocation = locationManager
						.getLastKnownLocation(secondaryProvider);
			// If no location is known, the fields stay unchanged, but parseStreet still examines
			// whatever street text is present.
			showCurrentPosition(currentLocation);
			parseStreet();
			break;
		case R.id.contacts:
			String mMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(mMimeType);
			// The picked contact's data URI is handled by the final block of onActivityResult,
			// which acts on any result carrying a URI.
			startActivityForResult(intent, 1);
			break;
		case R.id.poi:
			// Null means no POI search has run yet or the last one failed. Otherwise the user may
			// reopen the last results on the map.
			if (poiResults == null) {
				// Empty search text is ignored. Anything else starts TripDetailAsync, which
				// replaces poiResults.
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle("Point of Interest (Beta)");

				// Set an EditText view to get user input
                final EditText input = new EditText(getActivity());
                input.setHint("Example: airport, bank, pizza, ...");
                alert.setView(input);

                alert.setPositiveButton("Search",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                String searchable = input.getText().toString();
                                if (!searchable.equals("")) {
                                    new TripDetailAsync()
                                            .execute(searchable);
                                }
                            }
                        });

                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        });

                alert.show();
			} else {
				AlertDialog.Builder poiAlert = new AlertDialog.Builder(
						getActivity());
				poiAlert.setTitle("Remap?");
				poiAlert.setMessage("Would you like to remap existing P.O.I.'s or start a new search?");

				poiAlert.setPositiveButton("Use last P.O.I.",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
					            // Hands the previous results to the map screen through the shared
					            // POI_RESULTS field, without a new request.
					            NexTaxiActionParams.POI_RESULTS = poiResults;
					            Intent intentConfirm = new Intent(getActivity(),
					                    PoiMapActivity.class);
					            startActivityForResult(intentConfirm, ResultCodes.REQUEST_POI_MAP);
							}

				});

				poiAlert.setNegativeButton("New Search",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								AlertDialog.Builder alert = new AlertDialog.Builder(
										getActivity());

								alert.setTitle("Point of Interest (Beta)");

								// Set an EditText view to get user input
								final EditText input = new EditText(getActivity());
								input.setHint("Example: airport, bank, pizza, ...");
								alert.setView(input);

								alert.setPositiveButton("Search",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												String searchable = input
														.getText().toString();
												if (!searchable.equals("")) {
													new TripDetailAsync()
															.execute(searchable);
												}
											}
										});

								alert.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});

								alert.show();
							}
						});
				poiAlert.show();
			}
			break;
		default:
			break;
		}
	}

	private void usePoi(Poi selectedPoi) {
		double selectedLat = selectedPoi.getLatitude() * 1E6;
		double selectedLng = selectedPoi.getLongitude() * 1E6;
		GeoPoint pt = new GeoPoint((int) selectedLat, (int) selectedLng);

		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());

		String addr = selectedPoi.getVicinity();
		String selectedAddress;

		try {
			List<Address> addresses = geoCoder.getFromLocationName(addr, 2);
			if (addresses != null && addresses.size() > 0) {
				int maxAddressLines = addresses.get(0).getMaxAddressLineIndex();
				// Collect the address lines that are not part of the POI name
				if (maxAddressLines > 1) {
					String tempSelectedAddress = "";
					for (int i = 0; i < maxAddressLines; i++) {
						String addressPart = addresses.get(0).getAddressLine(i);
						if (selectedPoi.getName().contains(addressPart)) {
						} else {
							tempSelectedAddress += addresses.get(0).getAddressLine(i) + ", ";
						}
					}
					// Drops the ", " left after the last kept line.
					tempSelectedAddress = tempSelectedAddress.substring(0, tempSelectedAddress.length() - 2);
					selectedAddress = tempSelectedAddress;
					if (stringToUsAddress(selectedAddress) != null) {
						// The landmark is set after parsing because the three- and four-part
						// parses reset it to empty.
						landmark = selectedPoi.getName();
						refreshText();
					} else {
						// fall back to reverse geocoding the POI location
						try {
							addresses = geoCoder.getFromLocation(
									pt.getLatitudeE6() / 1e6,
									pt.getLongitudeE6() / 1e6, 1);
							if (addresses.size() > 0) {
								selectedAddress = addresses.get(0)
										.getAddressLine(0) + ", "
										+ addresses.get(0).getAddressLine(1);
								if (stringToUsAddress(selectedAddress) != null) {
									landmark = selectedPoi.getName();
									refreshText();
								} else {
									return;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}
					}
				} else {
					try {
						addresses = geoCoder.getFromLocation(
								pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6,
								1);
						if (addresses.size() > 0) {
							selectedAddress = addresses.get(0).getAddressLine(0)
									+ ", " + addresses.get(0).getAddressLine(1);
							if (stringToUsAddress(selectedAddress) != null) {
								landmark = selectedPoi.getName();
								refreshText();
							} else {
								return;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Address not found.\nPlease enter a location again",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles taps on the suggestion list. In POI mode the row position indexes poiResults
	 * directly, which relies on rows having been added in the same sorted order. Otherwise the row
	 * text is parsed as an address.
	 */
	public AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View view,
				int position, long id) {
			if (listView.getId() == R.id.addressListView) {
				if (poiFocus) {
					usePoi(poiResults.get(position));
				} else {
					String selectedAddress = mArrayAdapter
							.getItem(position);
					if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
						NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(selectedAddress);

						if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
							refreshText();
						}
					} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
						 NexTaxiActionParams.ADDRESS_DESTINATION =
						 stringToUsAddress(selectedAddress);

						if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
							refreshText();
						}
					}
				}
			}

		}
	};

	/**
	 * Forward geocodes the typed street text, narrowed by state, and lists up to five matches. A
	 * progress dialog is shown in onPreExecute and always removed in onPostExecute, even when
	 * nothing was found.
	 */
	class GeoPointAsync extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("address_lookup");
		}

		@Override
		protected String doInBackground(String... aurl) {
			String addr = aurl[0];
			Geocoder coder = new Geocoder(getActivity());
			String stateHelper;
			if (textState.getText().toString().equals("")) {
				stateHelper = stateHint;
			} else {
				stateHelper = textState.getText().toString();
			}
			// narrow the search to the entered or hinted state
			addr = addr + ", " + stateHelper;
			try {
				foundAddresses = coder.getFromLocationName(addr, 5);

			} catch (IOException e) {
				e.printStackTrace();
				// toasts must be shown on the UI thread
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(),
								"Address not found.\nPlease enter a location again",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		/**
		 * Each row is "line0, line1", the shape the list click handler passes to
		 * stringToUsAddress. poiFocus is cleared so that taps treat the rows as addresses.
		 */
		protected void onPostExecute(String data) {
			if (foundAddresses != null) {
				int size = foundAddresses.size();
				mArrayAdapter.clear();
				String streetAddress;
				String cityAddress;

				for (int i = 0; i < size; i++) {
					streetAddress = foundAddresses.get(i).getAddressLine(0);
					cityAddress = foundAddresses.get(i).getAddressLine(1);
					mArrayAdapter.add(streetAddress + ", " + cityAddress);
				}
				poiFocus = false;
			}
			removeDialog("address_lookup");
		}

	}

	/**
	 * Queries the Places search for the typed name within 25000 meters of currentLocation. The name
	 * arrives as typed and is URL-encoded here.
	 */
	class TripDetailAsync extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("poi_search");
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
                Log.i(TAG, "trying connection to El Goog");
				String addressString = "https://maps.googleapis.com/maps/api/place/search/xml?location="
						+ Double.toString(currentLocation.getLatitude())
						+ ","
						+ Double.toString(currentLocation.getLongitude())
						+ "&radius=25000&name="
						+ URLEncoder.encode(aurl[0], "UTF-8")
						+ "&sensor=true" + "&key=YOUR_PLACES_API_KEY";
				url = new URL(addressString);
				connection = (HttpsURLConnection) url.openConnection();

				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilderFactory.setExpandEntityReferences(false);
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
                document = documentBuilder.parse(connection.getInputStream());

                // A new vector is created before parsing. A failure anywhere clears it, so
                // onPostExecute reports the failure instead of showing earlier or partial results.
                poiResults = new Vector<Poi>();

                NodeList nodeResults = document.getElementsByTagName("result");
                String[] name = new String[nodeResults.getLength()];
                String[] vicinity = new String[nodeResults.getLength()];
                for (int i = 0; i < nodeResults.getLength(); i++) {
                		Element element = (Element) nodeResults.item(i);
                		name[i] = XmlUtils.getValue(element, "name");
                		vicinity[i] = XmlUtils.getValue(element, "vicinity");
                		poiResults.add(new Poi(name[i], vicinity[i], 0, 0));
                }
                NodeList nodeLocation = document.getElementsByTagName("location");
                String[] lat = new String[nodeLocation.getLength()];
                String[] lng = new String[nodeLocation.getLength()];
                for (int i = 0; i < nodeLocation.getLength(); i++) {
                		Element element = (Element) nodeLocation.item(i);
                		lat[i] = XmlUtils.getValue(element, "lat");
                		lng[i] = XmlUtils.getValue(element, "lng");
                		// The i-th location element is assumed to belong to the i-th result
                		// element.
                		poiResults.elementAt(i).setLatitude(Double.parseDouble(lat[i]));
                		poiResults.elementAt(i).setLongitude(Double.parseDouble(lng[i]));
                }
            } catch (Exception e) {
                e.printStackTrace();
                poiResults = null;
            }
            // The connection is disconnected after every attempt that opened one, failed ones too.
            if (connection != null)
                connection.disconnect();
			return null;
		}

		/**
		 * Computes each POI's distance in metres from currentLocation, sorts by distance, opens
		 * the POI map, and fills the list in the same order. A null poiResults means the search
		 * failed, while an empty one means no matches.
		 */
		protected void onPostExecute(String data) {
			if (poiResults != null) {
                if (poiResults.size() > 0) {
                    poiFocus = true;
                    double currentLat = currentLocation.getLatitude();
                    double currentLng = currentLocation.getLongitude();
                    // distanceBetween writes the distance into index 0 and bearings into indexes 1
                    // and 2, so the array needs room for three values.
                    float[] results = new float[3];
                    for (int i = 0; i < poiResults.size(); i++) {
                        Location.distanceBetween(currentLat, currentLng, poiResults.get(i).getLatitude(), poiResults.get(i).getLongitude(), results);
                        poiResults.get(i).setDistance(results[0]);
                    }
                    sortPoi("distance",poiResults);
                    NexTaxiActionParams.POI_RESULTS = poiResults;
                    Intent intentConfirm = new Intent(getActivity(),
                            PoiMapActivity.class);
                    startActivityForResult(intentConfirm, ResultCodes.REQUEST_POI_MAP);
                    mArrayAdapter.clear();
                    for (int i = 0; i < poiResults.size(); i++) {
                        mArrayAdapter.add(poiResults.elementAt(i).getName() + "\n" + poiResults.elementAt(i).getVicinity());
                    }
                } else {
                    Toast.makeText(getActivity(), "No results found. Please try again",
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
	 * Used after map and contact results. Unlike refreshText, it leaves the watcher detached and
	 * lets parseStreet handle a number range. parseStreet's dialog buttons attach the watcher
	 * again if the street field is focused.
	 */
	public void refreshTextParse() {
		textStreet.removeTextChangedListener(textStreetWatcher);
		updateFields();
		updateParentFields();
		parseStreet();
	}

	/**
	 * Detach, fill, push, then attach the watcher again only while the street field has focus, so
	 * the filled text never starts a lookup.
	 */
	public void refreshText() {
		textStreet.removeTextChangedListener(textStreetWatcher);
		updateFields();
		updateParentFields();
		if (streetFocus) {
			textStreet.addTextChangedListener(textStreetWatcher);
		}
	}

	/**
	 * Always refreshes the formatted address string in NexTaxiActionParams, but returns true only
	 * when the confirmation screen's view exists and was updated.
	 */
	public boolean updateParentFields() {
		if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
			NexTaxiActionParams.PICKUP_ADDRESS = NexTaxiActionParams.ADDRESS_PICKUP
					.toString(NexTaxiActionParams.ADDRESS_PICKUP);
			if (TripConfirmFragment.textFromAddress != null) {
				TripConfirmFragment.pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
				TripConfirmFragment.textFromAddress
						.setText(NexTaxiActionParams.PICKUP_ADDRESS);
				return true;
			}
		} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
			NexTaxiActionParams.DESTINATION_ADDRESS = NexTaxiActionParams.ADDRESS_DESTINATION
					.toString(NexTaxiActionParams.ADDRESS_DESTINATION);
			if (TripConfirmFragment.textToAddress != null) {
				TripConfirmFragment.destinationAddress = NexTaxiActionParams.ADDRESS_DESTINATION;
				TripConfirmFragment.textToAddress
						.setText(NexTaxiActionParams.DESTINATION_ADDRESS);
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the piece fields into the views. Each setText on a non-street field fires this
	 * fragment's TextWatcher and so runs updateConfirm.
	 */
	public void updateFields() {
		textLandmark.setText(landmark);
		textStreet.setText(street);
		textUnit.setText(unit);
		textCity.setText(city);
		textState.setText(state);
		textZip.setText(zip);
	}

	/**
	 * The map and POI branches are chosen by resultCode. Separately, any result Intent carrying a
	 * data URI is treated as a contact postal address. That address is geocoded into the "street,
	 * city line" form and parsed, and the cursor is closed in finally.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (resultCode == ResultCodes.REQUEST_MAP) {

			if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
				NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(NexTaxiActionParams.MAP_ADDRESS);
				if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
					refreshTextParse();
				}
			} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
				NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(NexTaxiActionParams.MAP_ADDRESS);
				if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
					refreshTextParse();
				}
			}
		} else if (resultCode == ResultCodes.REQUEST_POI_MAP) {
            // The POI map screen returns its choice through the shared POI_SELECTED field rather
            // than through the Intent.
            Poi selectedPoi = NexTaxiActionParams.POI_SELECTED;
			if (selectedPoi != null) {
                usePoi(selectedPoi);
			} else {
                Toast.makeText(getActivity(), "Please try again",
                        Toast.LENGTH_LONG).show();
            }
		}
		if (result != null) {
            Uri uri = result.getData();
            if (uri != null) {
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri,
                            new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS }, null, null, null);

                    if (c != null && c.moveToFirst()) {
                        String returnedAddress = c.getString(0);
                        Geocoder geocoder = new Geocoder(getActivity());

                        try {
                            List<Address> address = geocoder
                                    .getFromLocationName(returnedAddress, 2);
                            if (address != null && address.size() > 0) {
                                String streetAddress = address.get(0)
                                        .getAddressLine(0);
                                String cityAddress = address.get(0)
                                        .getAddressLine(1);
                                if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
                                    NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(streetAddress
                                            + ", " + cityAddress);
                                    if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
                                        refreshTextParse();
                                    }
                                } else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
                                    NexTaxiActionParams.ADDRESS_DESTINATION = stringToUsAddress(streetAddress
                                            + ", " + cityAddress);
                                    if (NexTaxiActionParams.ADDRESS_DESTINATION != null) {
                                        refreshTextParse();
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(),
                                        "Address not found.\nPlease enter a location again",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),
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
}
