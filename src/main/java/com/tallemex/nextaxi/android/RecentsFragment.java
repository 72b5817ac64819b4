/*
 * Shows the user's recent trips as a list and opens a detail screen for the trip that is tapped.
 * The trips are read from the "RecentTrips" string in the "NexTaxiData" preferences. On every
 * resume, loadRecents parses that record into two parallel collections: Trip objects in
 * savedRecents and display rows in itemList. reloadList then binds the rows to the ListView, so a
 * row's position is also the index of its Trip. A long press offers removal, which cuts the trip's
 * saved text out of the record, commits it and rebuilds the list. The view must already be
 * inflated when onResume runs, because reloadList looks up the list inside it.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallemex.nextaxi.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

public class RecentsFragment extends NexTaxiFragment implements
		AdapterView.OnItemClickListener {

	public Context context;
	private ListView recentsListView;
	private SharedPreferences recentsPref;
	private String recentsRecord;
	private SharedPreferences.Editor editor;

	private ArrayList<Object> itemList;
	private View view;
	private ListItem listItem;
	RecentsListViewAdapter rAdapter;
	int mNum;
	Vector<Trip> savedRecents;

	/**
	 * Opens a trip in the same way as onItemClick, but only for clicks from the recent-trips list;
	 * clicks from any other list id do nothing.
	 */
	public AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View v, int position,
				long id) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			switch (listView.getId()) {

			case R.id.recentListView:
				// The chosen Trip is passed through a static field rather than as an Intent extra.
				NexTaxiActionParams.TRIP_RECENT = savedRecents
						.elementAt(position);
				Intent intentView = new Intent(getActivity(),
						RecentActivity.class);
				startActivity(intentView);
				break;
			}
		}
	};

	/**
	 * Create a new instance of RecentsFragment, providing "num" as an
	 * argument.
	 */
	static RecentsFragment newInstance(int num) {
		RecentsFragment f = new RecentsFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 1 when the fragment was built without arguments, for example directly
		// instead of through newInstance.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;

		context = this.getActivity();
		// Mode 0 opens a private preferences file; the same object is read by loadRecents and
		// written by the remove action.
		recentsPref = getActivity().getSharedPreferences("NexTaxiData", 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up any change made to the stored record while the
		// fragment was not in front.
		reloadList();
	}

	/**
	 * Inflates the layout holding the list of recent trips.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.recents_fragment, container, false);
		return view;
	}

	/**
	 * Reloads the ListView for any new data.
	 */
	private void reloadList() {
		loadRecents();
		recentsListView = (ListView) view.findViewById(R.id.recentListView);
		// A fresh adapter is made over the new itemList each time, so the rows stay in step with
		// the freshly built savedRecents.
		rAdapter = new RecentsListViewAdapter(getActivity(), itemList);
		recentsListView.setAdapter(rAdapter);
		recentsListView.setOnItemClickListener(this);
		// Registering this fragment as the context-menu listener makes a long press build its menu
		// in onCreateContextMenu.
		recentsListView.setOnCreateContextMenuListener(this);

	}

	/**
	 * Each call appends one row, so rows must be added in the same order as trips are added to
	 * savedRecents to keep positions aligned.
	 */
	private void AddObjectToList(String fromAddress, String toAddress,
			String date) {

		listItem = new ListItem();
		listItem.setFromText(fromAddress);
		listItem.setToText(toAddress);
		listItem.setDateText(date);
		itemList.add(listItem);

	}

	private void loadRecents() {
		// Both collections start empty, so a missing record yields an empty list.
		itemList = new ArrayList<Object>();
		savedRecents = new Vector<Trip>();
		recentsRecord = recentsPref.getString("RecentTrips", null);

		if (recentsRecord != null) {
			// Trips are separated by "%", and fields within a trip by "^", which is escaped
			// because it is a regex metacharacter; each trip is read as thirteen fields, indexes 0
			// to 12.
			String[] recents = recentsRecord.split("%");
			if (recents != null && recents.length > 0) {
				for (String recentData : recents) {

					String[] recent = recentData.split("\\^");
					if (recent != null && recent.length > 0) {

						// Each stored field carries one trailing character that is stripped off

						String date = recent[0];

						String pickupAddressString = recent[1];
						UsAddress pickupAddress = stringToAddress(pickupAddressString);

						String destinationAddressString = recent[2];
						UsAddress destinationAddress = stringToAddress(destinationAddressString);
						boolean fastcabTrip = false;
						// A trip without a destination address counts as a fastcab trip and is
						// later shown with an empty "to" text.
						if (destinationAddress == null) {
							fastcabTrip = true;
						}

						String options = "";
						// A field containing two backslash characters is read as empty; otherwise
						// its last character is dropped, so "abcX" becomes "abc".
						if (recent[3].contains("\\\\")) {
							options = "";
						} else {
							options = recent[3];
							options = options.substring(0,
									options.length() - 1);
						}

						String notes = "";
						if (recent[4].contains("\\\\")) {
							notes = "";
						} else {
							notes = recent[4];
							notes = notes.substring(0, notes.length() - 1);
						}

						String fleetName = recent[5];
						fleetName = fleetName.substring(0, fleetName.length() - 1);

						String vehicleNumber = recent[6];
						vehicleNumber = vehicleNumber.substring(0,
								vehicleNumber.length() - 1);

						String driverName = recent[7];
						driverName = driverName.substring(0,
								driverName.length() - 1);

						String travelTime = recent[8];
						travelTime = travelTime.substring(0,
								travelTime.length() - 1);

						String mileageString = recent[9];
						double mileage = Double.parseDouble(mileageString
								.substring(0, mileageString.length() - 1));

						String fareString = recent[10];
						fareString = fareString.substring(0,
								fareString.length() - 1);
						// The fare is parsed as a double first, so the BigDecimal holds that
						// double's exact binary value rather than the stored digits.
						BigDecimal fare = new BigDecimal(
								Double.parseDouble(fareString));

						String cabString = recent[11];
						float cabRating = Float.parseFloat(cabString.substring(
								0, cabString.length() - 1));

						String driverString = recent[12];
						float driverRating = Float.parseFloat(driverString
								.substring(0, driverString.length() - 1));

						Trip newRecentTrip = new Trip(date, pickupAddress,
								destinationAddress, options, notes,
								fastcabTrip, fleetName, vehicleNumber,
								driverName, travelTime, mileage, fare,
								cabRating, driverRating);
						savedRecents.add(newRecentTrip);

						// The date field is not trimmed, so it must be a plain number for
						// Long.valueOf; only the text before the first "-" of the formatted date
						// is shown.
						long lngDate = Long.valueOf(date);
						String dateParse = getDateTime(lngDate);
						String[] dateParsed = dateParse.split("-");

						// A row shows the street, followed by " #" and the unit when the unit is
						// non-empty; for example, street "Main St" with unit "4" shows "Main St
						// #4". Fastcab rows leave the destination text empty.
						if (newRecentTrip.isFastcabTrip()) {
							if (newRecentTrip.getPickupAddress().getUnit()
									.equals("")
									|| newRecentTrip.getPickupAddress()
											.getUnit() == null)
								AddObjectToList(newRecentTrip
										.getPickupAddress().getStreet(), "",
										dateParsed[0]);
							else {
								AddObjectToList(newRecentTrip
										.getPickupAddress().getStreet()
										+ " #"
										+ newRecentTrip.getPickupAddress()
												.getUnit(), "", dateParsed[0]);
							}
						} else {
							// The four branches below cover every combination of pickup and
							// destination having a unit or not.
							if (newRecentTrip.getPickupAddress().getUnit()
									.equals("")
									|| newRecentTrip.getPickupAddress()
											.getUnit() == null) {
								if (newRecentTrip.getDestinationAddress()
										.getUnit().equals("")
										|| newRecentTrip
												.getDestinationAddress()
												.getUnit() == null) {
									AddObjectToList(newRecentTrip
											.getPickupAddress().getStreet(),
											newRecentTrip
													.getDestinationAddress()
													.getStreet(),
											dateParsed[0]);
								}

								else {
									AddObjectToList(
											newRecentTrip.getPickupAddress()
													.getStreet(),
											newRecentTrip
													.getDestinationAddress()
													.getStreet()
													+ " #"
													+ newRecentTrip
															.getDestinationAddress()
															.getUnit(),
											dateParsed[0]);
								}
							} else {
								if (newRecentTrip.getDestinationAddress()
										.getUnit().equals("")
										|| newRecentTrip
												.getDestinationAddress()
												.getUnit() == null) {
									AddObjectToList(
											newRecentTrip.getPickupAddress()
													.getStreet()
													+ " #"
													+ newRecentTrip
															.getPickupAddress()
															.getUnit(),
											newRecentTrip
													.getDestinationAddress()
													.getStreet(), dateParsed[0]);
								} else {
									AddObjectToList(
											newRecentTrip.getPickupAddress()
													.getStreet()
													+ " #"
													+ newRecentTrip
															.getPickupAddress()
															.getUnit(),
											newRecentTrip
													.getDestinationAddress()
													.getStreet()
													+ " #"
													+ newRecentTrip
															.getDestinationAddress()
															.getUnit(),
											dateParsed[0]);
								}
							}

						}
					}
				}
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		// The position indexes savedRecents directly, which works because rows and trips were
		// appended together.
		NexTaxiActionParams.TRIP_RECENT = savedRecents.elementAt(position);
		Intent intentView = new Intent(getActivity(), RecentActivity.class);
		startActivity(intentView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		// Item id 11 is the only entry, and onContextItemSelected handles it as removal.
		menu.add(0, 11, 0, "Remove from recents");
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		int id = aItem.getItemId();

		// Ids 11 to 19 belong to this menu; any other id returns false so another handler can take
		// it.
		if ((id > 10) && (id < 20)) {
			Trip recentTrip = savedRecents.elementAt(menuInfo.position);
			// The trip is re-serialised with formatForSave, and removeRecentTrip finds it only if
			// this text matches the stored text exactly.
			String currentRecentTrip = recentTrip.formatForSave(recentTrip);

			switch (aItem.getItemId()) {
			case 11:
				removeRecentTrip(currentRecentTrip);
				// This write must follow removeRecentTrip, which updates recentsRecord; passing a
				// null record to putString removes the key.
				editor = recentsPref.edit();
				editor.putString("RecentTrips", recentsRecord);
				editor.commit();
				// reloadList then rebuilds both collections from the committed record.
				savedRecents.removeElementAt(menuInfo.position);
				reloadList();
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes every occurrence of the trip from recentsRecord, prefixing both the record and the
	 * trip with "%" so matches begin at a trip boundary. Example: removing "B" from "A%B%C"
	 * searches "%A%B%C" for "%B". The match at index 2 is cut, leaving "%A%C", and the leading "%"
	 * is then stripped to give "A%C".
	 */
	private void removeRecentTrip(String removedRecentTrip) {
		String recentTripRecordEdited = recentsRecord;
		String replace = "";
		String pattern = "%";
		int start = 0;
		recentTripRecordEdited = pattern + recentTripRecordEdited;
		pattern = pattern + removedRecentTrip;

		StringBuffer result = new StringBuffer();

		while (true) {
			int index = recentTripRecordEdited.indexOf(pattern, start);
			if (index < 0) {
				result.append(recentTripRecordEdited.substring(start));
				String finalResult = result.toString();
				// An empty result means no trips remain, so the record becomes null and the stored
				// key is later removed.
				if (finalResult.equals(""))
					recentsRecord = null;
				else {
					if (finalResult.startsWith("%")) {
						finalResult = finalResult.substring(1,
								finalResult.length());
					}
					recentsRecord = finalResult;
				}
				return;
			}
			result.append(recentTripRecordEdited.substring(start, index));
			result.append(replace);
			// The search resumes just past the match, so repeated copies of the trip are each
			// removed.
			start = index + pattern.length();
		}
	}

}
