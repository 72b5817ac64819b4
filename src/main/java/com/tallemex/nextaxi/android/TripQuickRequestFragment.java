/*
 * Collects a taxi pickup address in landmark, street, unit, city, state and zip fields and
 * publishes it as NexTaxiActionParams.ADDRESS_PICKUP and in TripConfirmFragment's static fields.
 * The fields can be filled from the last known location by reverse geocoding, from a dropdown of
 * recent addresses, from a contact's postal address, or from the map screen. Each source goes
 * through stringToUsAddress, which fills the instance fields; updateFields then copies those
 * fields into the views, and updateParentFields pushes the formatted address on. Typing goes back
 * through afterTextChanged and updateConfirm, which rebuild the address from the views.
 * textStreetWatcher is attached only while the street view has focus, and code that writes the
 * street text detaches it first, so parseStreet's range dialog reacts only to the user's edits.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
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
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.tallemex.nextaxi.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TripQuickRequestFragment extends NexTaxiFragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

	/**
	 * While false, onCreateView blanks the street, unit, city, state and zip views on every view
	 * creation. The landmark view is not cleared.
	 */
	private static boolean retained = false;
	
	View view;
	static EditText textCity;
	static EditText textState;
	static EditText textZip;
	
	private Button contacts;
	private Button locateButton;
	private Button mapIt;
	
	int mNum;
	
	private LocationManager locationManager;
	private Criteria secondaryCriteria;
	private String secondaryProvider;
	private Location currentLocation;
	/**
	 * Degrees multiplied by 1E6, the integer microdegree form that GeoPoint takes.
	 */
	private double currentLng;
	private double currentLat;
	private GeoPoint currentGeoPoint;
	private String addressCurrent;
	/**
	 * Mirrors whether textStreet has focus and decides whether code that detached
	 * textStreetWatcher attaches it again.
	 */
	private boolean streetFocus;

	List<Address> foundAddresses;
	
	private String landmark;
	static AutoCompleteTextView textLandmark;
	private String street;
	static AutoCompleteTextView textStreet;
	private String unit;
	static EditText textUnit;
	private String city;
	private String state;
	private String zip;

	/**
	 * Static, so it is shared by all instances. loadSettings fills it and it backs the street
	 * dropdown adapter.
	 */
	private static String[] RECENT_ADDRESSES;
	private SharedPreferences recentAddressesPref;
	
	/**
	 * The two ends of a hyphenated house number found by parseStreet. The dialog buttons read them
	 * later.
	 */
	private String firstNumber;
	private String lastNumber;
	
	static TripQuickRequestFragment newInstance(int num) {
		TripQuickRequestFragment f = new TripQuickRequestFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		// Arguments stored this way are kept when the framework re-creates the fragment.
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before onCreateView, which builds the street adapter from RECENT_ADDRESSES.
		loadSettings();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.address_add_quickrequest_fragment, container, false);
		
		contacts = (Button)view.findViewById(R.id.contacts);
		contacts.setOnClickListener(this);
		
		locateButton = (Button)view.findViewById(R.id.locate_me);
		locateButton.setOnClickListener(this);
		
		mapIt = (Button)view.findViewById(R.id.map_it);
		mapIt.setOnClickListener(this);
		
		textLandmark = (AutoCompleteTextView)view.findViewById(R.id.landmark);
		textStreet = (AutoCompleteTextView)view.findViewById(R.id.street);
		// Taken at inflation time. If the view is not focused yet, the watcher is attached later
		// by onFocusChange.
		streetFocus = textStreet.isFocused();
		textUnit = (EditText)view.findViewById(R.id.unit);
		textCity = (EditText)view.findViewById(R.id.city);
		textState = (EditText)view.findViewById(R.id.state);
		textZip = (EditText)view.findViewById(R.id.zipcode);
		
		if (!retained) {
			textStreet.setText("");
			textUnit.setText("");
			textCity.setText("");
			textState.setText("");
			textZip.setText("");
		}
		
		// textStreet is not registered here. Its edits reach updateConfirm through
		// textStreetWatcher instead.
		textLandmark.addTextChangedListener(this);
		textUnit.addTextChangedListener(this);
		textCity.addTextChangedListener(this);
		textState.addTextChangedListener(this);
		textZip.addTextChangedListener(this);
		
		textStreet.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, RECENT_ADDRESSES));
		textStreet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The "No Recent Addresses" placeholder has no commas, so stringToUsAddress
				// returns null and nothing is refreshed.
				NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(parent.getItemAtPosition(position).toString());
				if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
					refreshText();
				}
			}
		});
		
		locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
		
		secondaryCriteria =  new Criteria();
		secondaryCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		// Accepts any enabled provider, or null if none is enabled. No updates are requested, so
		// the position is only the last known fix, read here and on each Locate press.
		secondaryProvider =  locationManager.getBestProvider(secondaryCriteria, true);
		currentLocation = secondaryProvider != null ? locationManager.getLastKnownLocation(secondaryProvider) : null;
		showCurrentPosition(currentLocation);
		
		// If the street view is already focused, the watcher is in place before the second
		// geocoding pass, so that pass's setText runs parseStreet.
		if(streetFocus) textStreet.addTextChangedListener(textStreetWatcher);
		getAddress(currentGeoPoint);
		
		textStreet.setOnFocusChangeListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void loadSettings(){
		// Mode 0 is a private file.
		recentAddressesPref = getActivity().getSharedPreferences("NexTaxiData", 0);
		String recentAddresses = recentAddressesPref.getString("RecentAddresses","");
		
		if(recentAddresses != null && !recentAddresses.equals("")) {
			// The stored string drops its first character, splits entries on '^' and turns '|'
			// into ", ". For example, "^Home|12 Main St|Springfield|IL|62701" gives the single
			// entry "Home, 12 Main St, Springfield, IL, 62701".
			String[] tempRECENT_ADDRESSES = recentAddresses.substring(1).replace("|",", ").split("\\^");
			RECENT_ADDRESSES = new String[tempRECENT_ADDRESSES.length];
			for (int i=0; i<RECENT_ADDRESSES.length; i++) RECENT_ADDRESSES[i] = tempRECENT_ADDRESSES[i];
		} else {
			// A one-item placeholder, so the adapter never gets a null array.
			RECENT_ADDRESSES = new String[1];
			RECENT_ADDRESSES[0] = "No Recent Addresses";
		}
	}
	
	TextWatcher textStreetWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			//Looks for hyphens to see if it needs to display a dialog box
			parseStreet();
			updateConfirm();
		}
	};
	
	/**
	 * Splits the street field into a leading number and the rest. A hyphenated number such as
	 * "100-120 Main St" counts as a range and opens a dialog asking for an exact number. Callers
	 * remove textStreetWatcher around their own setText calls so that these do not run this
	 * method again. While the street field has focus, the dialog's setText runs it once more on
	 * the exact number, which opens no dialog.
	 */
	private void parseStreet() {
		String streetString = textStreet.getText().toString();
		streetString = streetString.trim();
		// Splits on single spaces and keeps a trailing space on the name. For example, "100-120
		// Main St" gives the number "100-120" and the name "Main St ".
		String[] street = streetString.split(" ");
		String streetNumber = street[0];
		String streetNameString = "";
		for (int i=1; i<street.length; i++) {
			streetNameString += street[i] + " ";
		}
		final String streetNameParsed = streetNameString;
		final String[] numberParse = streetNumber.split("-");
		firstNumber = numberParse[0];
		// The whole token must be digits, a hyphen, then digits. "12A" or "100-" only sets
		// firstNumber and opens no dialog.
		if (streetNumber.matches("\\d+-\\d+")) { //A number range, so we have to risk the accuracy of the street number
			lastNumber = numberParse[1];
			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			 new AlertDialog.Builder(getActivity())
	     .setTitle(streetString + " is not accurate enough")
	     .setMessage("Please enter an exact street number")
	     .setView(input)
	     .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	            // An empty entry falls back to the midpoint. For 100-120 that is (100+120)/2 =
	            // 110, giving "110 Main St " and an estimate note.
	            if(input.getText().toString().equals("")) {
	            	int first = Integer.parseInt(firstNumber);
	            	int last = Integer.parseInt(lastNumber);
	            	int middle = (first + last) / 2;
	            	textStreet.setText(middle + " " + streetNameParsed);
	            	// Overwrites the cab notes and mirrors them into TripConfirmFragment, setting
	            	// its notes view only if that view exists.
	            	NexTaxiActionParams.CAB_NOTES = "Pickup address is estimate, ";
	            	TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
	            	if (TripConfirmFragment.textNotes != null) TripConfirmFragment.textNotes.setText(NexTaxiActionParams.CAB_NOTES);
	            } else {
	            	textStreet.setText(input.getText().toString() + " " + streetNameParsed);
	            } 
	            // Starting from one registration, this leaves the watcher registered once while
	            // focused and not at all otherwise.
	            textStreet.removeTextChangedListener(textStreetWatcher);
	            if(streetFocus) textStreet.addTextChangedListener(textStreetWatcher);
	         }
	     }).setNegativeButton("Unsure", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	int first = Integer.parseInt(firstNumber);
	            	int last = Integer.parseInt(lastNumber);
	            	int middle = (first + last) / 2;
	            	textStreet.setText(middle + " " + streetNameParsed);
	            	NexTaxiActionParams.CAB_NOTES = "Pickup address is estimate, ";
	            	TripConfirmFragment.notesString = NexTaxiActionParams.CAB_NOTES;
	            	if (TripConfirmFragment.textNotes != null) TripConfirmFragment.textNotes.setText(NexTaxiActionParams.CAB_NOTES);
	            	textStreet.removeTextChangedListener(textStreetWatcher);
	            	if(streetFocus) textStreet.addTextChangedListener(textStreetWatcher);
		        }
		     }).show();
		}
	}

	/**
	 * Rebuilds ADDRESS_PICKUP from all six views, landmark included. A landmark alone does not
	 * count. If the other five are all empty, the previous address is kept.
	 */
	private void updateConfirm() {
		String newLandmark;
		String newStreet;
		String newUnit;
		String newCity;
		String newState;
		String newZip;
		
		newLandmark = textLandmark.getText().toString();
		newStreet = textStreet.getText().toString();
		newUnit = textUnit.getText().toString();
		newCity = textCity.getText().toString();
		newState = textState.getText().toString();
		newZip = textZip.getText().toString();
		
		if(!newStreet.equals("") || !newUnit.equals("") || !newCity.equals("") || 
				!newState.equals("") || !newZip.equals("") ) {
			
			NexTaxiActionParams.ADDRESS_PICKUP = new UsAddress(newLandmark, newStreet, newUnit, newCity, newState, newZip);
			updateParentFields();
		}
	}
	
	/**
	 * Returns true only when a result was parsed and pushed to the views and the parent. An
	 * IOException from the geocoder is printed and gives false.
	 */
	private boolean getAddress(GeoPoint pt) {
		if (pt == null) return false;
		Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());
	    try {
			// Converts microdegrees back to degrees and asks for at most one result.
			List<Address> addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / 1E6, pt.getLongitudeE6() / 1E6, 1);
			if (addresses != null && addresses.size() > 0) 
			{
				// Joining the first two address lines, for example "12 Main St" and "Springfield,
				// IL 62701", gives the three-part shape that stringToUsAddress accepts.
				addressCurrent = addresses.get(0).getAddressLine(0) + ", " +addresses.get(0).getAddressLine(1);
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
	
	protected void showCurrentPosition(Location location) {
		if( location != null) {
			currentLat = location.getLatitude() * 1E6;
			currentLng = location.getLongitude() * 1E6;
			// The int cast truncates toward zero.
			currentGeoPoint = new GeoPoint( (int)currentLat, (int)currentLng );
			currentLocation = location;
			getAddress(currentGeoPoint);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.getId() == R.id.street) {
			if(hasFocus) { 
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
		updateConfirm();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit to the other five fields restores the street dropdown if it has lost its
		// adapter.
		if(textStreet.getAdapter() == null)
			textStreet.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, RECENT_ADDRESSES));
	}
	
	/**
	 * Chooses a layout by comma count and also sets the instance fields that updateFields reads.
	 * Any other count returns null with no toast. Index or null errors show a toast and return
	 * null, possibly after some fields were already overwritten. Three parts: " IL 62701" gives
	 * state "IL" from substring(1,3) and zip "62701" from substring(4).
	 */
	private UsAddress stringToUsAddress(String inputAddress) {
		UsAddress tempAddress = null;
		try {
			String[] addressParse = inputAddress.split(",");
			if (addressParse.length == 3) {
				landmark = "";
				street = addressParse[0];
				unit = "";
				city = addressParse[1].substring(1,addressParse[1].length());
				state = addressParse[2].substring(1,3);
				zip = addressParse[2].substring(4,addressParse[2].length());
				tempAddress = new UsAddress(landmark,street,unit,city,state,zip);
			} else if (addressParse.length == 4) {
				landmark = "";
				String[] streetSplit = addressParse[0].split("#");
				street = streetSplit[0];
				unit = "";
				if (streetSplit.length > 1) unit = streetSplit[1];
				city = addressParse[1].substring(1,addressParse[1].length());
				state = addressParse[2].substring(1,addressParse[2].length());
				zip = addressParse[3].substring(1,addressParse[3].length());
				tempAddress = new UsAddress(landmark,street,unit,city,state,zip);
			} else if (addressParse.length == 5) {
				landmark = addressParse[0];
				String[] streetSplit = addressParse[1].split("#");
				street = streetSplit[0].trim();
				unit = "";
				if (streetSplit.length > 1) unit = streetSplit[1].trim();
				city = addressParse[2].trim();
				state = addressParse[3].trim();
				zip = addressParse[4].trim();
				tempAddress = new UsAddress(landmark,street,unit,city,state,zip);
			}
		} catch (NullPointerException e) {
			Toast.makeText((getActivity()), "Address not found.\nPlease enter a location again", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (StringIndexOutOfBoundsException e) {
			Toast.makeText((getActivity()), "Address not found.\nPlease enter a location again", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return tempAddress;
	}
	
	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (v.getId()) {
		case R.id.locate_me:
			// The watcher is detached so geocoding's setText cannot run parseStreet. parseStreet
			// is then called once on the result, so a range still prompts.
			if(streetFocus) textStreet.removeTextChangedListener(textStreetWatcher);
			currentLocation = secondaryProvider != null ? locationManager.getLastKnownLocation(secondaryProvider) : null;
    		showCurrentPosition(currentLocation);
    		
    		parseStreet();
    		if(streetFocus) textStreet.addTextChangedListener(textStreetWatcher);
    		
			break;
		case R.id.map_it:
			NexTaxiActionParams.addressType = NexTaxiActionParams.PICKUP_ADDRESS_TYPE;
			// With no street, the map gets city and state, falling back to each view's hint, for
			// example "Springfield, IL".
			if(textStreet.getText().toString().equals("")) {
				String cityHelper;
				String stateHelper;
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
				NexTaxiActionParams.MAP_ADDRESS = cityHelper
						+ ", " + stateHelper;
			} else {
				NexTaxiActionParams.MAP_ADDRESS = textStreet.getText().toString()
						+ ", " + textCity.getText().toString() + ", "
						+ textState.getText().toString() + " "
						+ textZip.getText().toString();
			}
			Intent mapIntent = new Intent(getActivity(), MapPopupActivity.class);
			startActivityForResult(mapIntent, ResultCodes.REQUEST_MAP);
			break;
		case R.id.contacts:
			String mMimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(mMimeType);
			// Request code 1. onActivityResult reads the postal data from the returned URI.
			startActivityForResult(intent, 1);
			break;
		}
	}
	/**
	 * Like refreshText, but it also runs parseStreet once while the watcher is detached, so a
	 * range from the map or a contact prompts exactly once.
	 */
	public void refreshTextParse() {
		// Re-adds the watcher only while focused, as refreshText does.
		textStreet.removeTextChangedListener(textStreetWatcher); updateFields(); updateParentFields(); parseStreet();
		if(streetFocus) textStreet.addTextChangedListener(textStreetWatcher);
	}
	public void refreshText() {
		textStreet.removeTextChangedListener(textStreetWatcher); updateFields(); updateParentFields();
		if(streetFocus) textStreet.addTextChangedListener(textStreetWatcher);
	}
	/**
	 * ADDRESS_PICKUP must be non-null, and every caller here sets or checks it first. The method
	 * returns true only if TripConfirmFragment's address view exists and was updated.
	 */
	public boolean updateParentFields() {
		boolean updated = false;
		NexTaxiActionParams.PICKUP_ADDRESS = NexTaxiActionParams.ADDRESS_PICKUP.toString(NexTaxiActionParams.ADDRESS_PICKUP);
		if (TripConfirmFragment.textFromAddress != null) {
			TripConfirmFragment.pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
			TripConfirmFragment.textFromAddress.setText(NexTaxiActionParams.PICKUP_ADDRESS);
			updated = true;
		}
		return updated;
	}
	/**
	 * Each setText fires afterTextChanged, so updateConfirm sees a mix of new and old views until
	 * zip, written last, completes the set. Callers detach the street watcher around this.
	 */
	public void updateFields() {
		textLandmark.setText(landmark);
		textStreet.setText(street);
		textUnit.setText(unit);
		textCity.setText(city);
		textState.setText(state);
		textZip.setText(zip);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Compares the result code, not the request code. MAP_ADDRESS is parsed, and a failure
		// gives a long toast.
		if(resultCode == ResultCodes.REQUEST_MAP) {
			NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(NexTaxiActionParams.MAP_ADDRESS);
			if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
				refreshTextParse();
			} else {
				Toast.makeText(getActivity(), "Incorrect address. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
		// Independent of the branch above. Any result carrying a data URI is read as a postal
		// address.
		if(result != null) {
			Uri uri = result.getData();
			if (uri != null) {
				Cursor c = null;
				try 
				{
					c = getActivity().getContentResolver().query(uri, new String[]{ 
							ContactsContract.CommonDataKinds.StructuredPostal.DATA } , null, null, null);
					if (c != null && c.moveToFirst()) 
					{
						String returnedAddress = c.getString(0);
						Geocoder geocoder = new Geocoder(getActivity());
						try {
							// Up to two matches are requested; only the first is used, with its
							// first two lines joined as in getAddress.
							List<Address> address = geocoder.getFromLocationName(returnedAddress,2);
							if (address != null && address.size() > 0) {
								String streetAddress = address.get(0).getAddressLine(0);
								String cityAddress = address.get(0).getAddressLine(1);
								NexTaxiActionParams.ADDRESS_PICKUP = stringToUsAddress(streetAddress + ", " + cityAddress);
								if (NexTaxiActionParams.ADDRESS_PICKUP != null) {
									refreshTextParse();
								} 		
							} else {
								Toast.makeText((getActivity()), "Address not found.\nPlease enter a location again", Toast.LENGTH_SHORT).show();
							}
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText((getActivity()), "Address not found.\nPlease enter a location again", Toast.LENGTH_SHORT).show();
						}	
					}
				} finally {
					// Closes the cursor on every path, including when geocoding throws.
					if (c != null) c.close();
				}
			}
		}
	}
}
