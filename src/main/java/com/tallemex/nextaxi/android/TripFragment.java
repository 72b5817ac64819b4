/*
 * Shows a fixed menu of six trip actions in a list whose rows fade and slide in, and turns a
 * tapped row into a new screen or a dialog. Each tap reads the user's name and phone from the
 * "NexTaxiPersistent" preferences. Quick, full and favorite requests need both values to be
 * non-empty, and quick and full requests also need a network. Before starting a screen, the
 * fragment writes the chosen trip into static fields of NexTaxiActionParams, which are shared
 * state that outlives this fragment. The return and recall rows first check the static last pickup
 * or last trip, and only when that is null do they parse '^'-separated records from the
 * "NexTaxiData" preferences.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.tallemex.nextaxi.ConnectionActivity;
import com.tallemex.nextaxi.R;

import java.util.ArrayList;

public class TripFragment extends NexTaxiFragment implements
		OnItemClickListener, OnClickListener {
	/**
	 * Set from the "num" argument in onCreate, or 1 when the fragment has no arguments.
	 */
	int mNum;
	ListViewAdapter adapter;
	Context context;

	private ArrayList<Object> itemList;
	private ListItem listItem;
	ListView listView;

	private AnimationSet animationSet;
	private Animation animation;

	private SharedPreferences favoritesPref;
	private SharedPreferences userPref;
	private SharedPreferences recentPref;

	/**
	 * Puts num into the arguments bundle rather than a field, because arguments are restored when
	 * the system re-creates the fragment.
	 */
	static TripFragment newInstance(int num) {
		TripFragment f = new TripFragment();

		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		// Opened once here and read only by the favorite row. It is the same preferences file that
		// recentPref opens later.
		favoritesPref = getActivity().getSharedPreferences("NexTaxiData",
				Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// To retrieve the layout
		View v = inflater.inflate(R.layout.trip_fragment, container, false);
		// The list must be filled before the adapter is built from itemList a few lines below.
		prepareArrayLits();
		// Passing true makes the alpha and translate parts share one interpolator.
		animationSet = new AnimationSet(true);

		animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(75);
		animationSet.addAnimation(animation);

		// Each row starts one full row height above its place (-1.0 relative to its own height)
		// and slides down over 150 ms, while fading in over the first 75 ms.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(150);
		animationSet.addAnimation(animation);

		// A delay of 0.5 staggers the rows by half the set's 150 ms, so each row starts about 75
		// ms after the one above it.
		LayoutAnimationController controller = new LayoutAnimationController(
				animationSet, 0.5f);
		ListView listView = (ListView) v.findViewById(R.id.listView);
		adapter = new ListViewAdapter(getActivity(), itemList);
		listView.setAdapter(adapter);
		listView.setLayoutAnimation(controller);
		listView.setOnItemClickListener(this);

		return v;

	}

	/**
	 * The order of these calls fixes the list positions 0 to 5 that onItemClick switches on, so
	 * reordering rows means changing that switch too.
	 */
	public void prepareArrayLits() {
		itemList = new ArrayList<Object>();
		AddObjectToList(R.drawable.button_fastcab, "QUICK REQUEST",
				"GPS displays your approximate pick-up address. Adjust if needed. Go!",
				R.drawable.chevron_red);

		AddObjectToList(R.drawable.button_new_trip, "FULL REQUEST",
				"Select 'from' & 'to' addresses, preferences, and message for driver",
				R.drawable.chevron_orange);

		AddObjectToList(R.drawable.button_takemeback, "RETURN REQUEST",
				"Reverse the ends of your last trip to get you back to your pick-up location",
				R.drawable.chevron_yellow);

		AddObjectToList(R.drawable.button_custom, "FAVORITE REQUEST",
				"Touch to access to your preferred 'favorite' trip",
				R.drawable.chevron_green);

		AddObjectToList(R.drawable.button_recall, "NO!... WAIT!... STOP!...",
				"Left something in the taxi?\nRecall it before it gets too far!",
				R.drawable.chevron_blue);

		AddObjectToList(R.drawable.ic_action_developer, "CONNECTION",
				"Check the connection to dispatch and the places search",
				R.drawable.chevron_blue);
	}

	/**
	 * Creates a new ListItem on every call and appends it, so the listItem field only ever refers
	 * to the last row added.
	 */
	public void AddObjectToList(int leftImage, String title, String desc,
			int rightImage) {
		listItem = new ListItem();

		listItem.setDescription(desc);
		listItem.setLeftImage(leftImage);
		listItem.setTitle(title);
		listItem.setRightImage(rightImage);

		itemList.add(listItem);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		 // FLAG_IGNORE_GLOBAL_SETTING makes the device vibrate even when the user has turned
		 // haptic feedback off system-wide.
		 view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				 HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		userPref = this.getActivity().getSharedPreferences("NexTaxiPersistent",
				Context.MODE_PRIVATE);
		// A missing key yields "", so the profile checks below treat an absent name or phone the
		// same as an empty one.
		String nameString = userPref.getString("UserName", "");
		String phoneString = userPref.getString("UserPhone", "");

		switch (position) {
		case 0:
			// The profile is checked before the network, so a user without a profile sees the
			// setup dialog even when offline.
			if (!nameString.equals("") && !phoneString.equals("")) {
				if (isNetworkAvailable()) {
					// Trip details are cleared before the trip type and address type are set, so
					// nothing from an earlier request carries over.
					clearTripDetails();
					Intent intentDestination = new Intent(this.getActivity(),
							QuickRequestActivity.class);
					NexTaxiActionParams.tripType = NexTaxiActionParams.QUICK_REQUEST_TYPE;
					NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.QUICK_REQUEST_TYPE;
					NexTaxiActionParams.addressType = 1;
					startActivityForResult(intentDestination, ResultCodes.REQUEST_FAST_CAB);

				} else {
					noInternet();
				}
			} else {
				userNotSetup();
			}
			break;
		case 1:
			if (!nameString.equals("") && !phoneString.equals("")) {
				if (isNetworkAvailable()) {
					clearTripDetails();
					Intent intentNewTrip = new Intent(this.getActivity(),
							FullRequestActivity.class);
					NexTaxiActionParams.tripType = NexTaxiActionParams.FULL_REQUEST_TYPE;
					NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.FULL_REQUEST_TYPE;
					NexTaxiActionParams.addressType = 2;
					startActivityForResult(intentNewTrip, ResultCodes.REQUEST_NEW_TRIP);
				} else {
					noInternet();
				}
			} else {
				userNotSetup();
			}
			break;
		case 2:
			recentPref = getActivity().getSharedPreferences("NexTaxiData",
					Context.MODE_PRIVATE);
			// A cached pickup location is used first. A location parsed from preferences is stored
			// back into the static field, so later taps skip the parse.
			if (NexTaxiActionParams.LAST_PICKUP_LOCATION == null) {
				String lastPickupLocation = recentPref.getString(
						"LastPickupLocation", null);
				if (lastPickupLocation == null) {
					AlertDialog alertBox = new AlertDialog.Builder(
							getActivity())
							.setMessage(
									"You have not completed a trip yet, no location to return to.")
							.setCancelable(false)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									}).show();
					alertBox.getWindow().getAttributes().dimAmount = 0.8f;
					alertBox.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					// Leaves the switch without starting any screen when there is no location to
					// return to.
					break;
				} else {
					NexTaxiActionParams.LAST_PICKUP_LOCATION = this
							.stringToAddress(lastPickupLocation);
				}
			}

			// The trip is reversed by making the last pickup location the new destination. The
			// pickup itself is not set here.
			NexTaxiActionParams.DESTINATION_ADDRESS = NexTaxiActionParams.LAST_PICKUP_LOCATION
					.toString(NexTaxiActionParams.LAST_PICKUP_LOCATION);
			NexTaxiActionParams.ADDRESS_DESTINATION = NexTaxiActionParams.LAST_PICKUP_LOCATION;

			Intent intentTakeMeBack = new Intent(this.getActivity(),
					TripConfirmActivity.class);
			NexTaxiActionParams.PREVIOUS_TITLE = "Trip";
			NexTaxiActionParams.tripInvokeType= NexTaxiActionParams.TAKE_ME_BACK_TYPE;
			startActivity(intentTakeMeBack);
			break;
		case 3:
			if (!nameString.equals("") && !phoneString.equals("")) {
				String favoriteData = favoritesPref
						.getString("Custom", null);
				if (favoriteData != null) {
					// A favorite record is '^'-separated: field 1 is the pickup, 2 the
					// destination, 3 the cab options and 4 the notes. Field 0 is not read here.
					String[] favorite = favoriteData.split("\\^");
					if (favorite != null && favorite.length > 0) {
						String pickupAddressString = favorite[1];
						UsAddress pickupAddress = this
								.stringToAddress(pickupAddressString);
						String destinationAddressString = favorite[2];
						UsAddress destinationAddress = this
								.stringToAddress(destinationAddressString);
						String cabOptionsString;
						// The Java literal "\\\\" is two backslash characters. A field that
						// contains them counts as empty; any other field loses its last character,
						// so "ABCX" becomes "ABC".
						if(favorite[3].contains("\\\\")){
							cabOptionsString = "";
						}else{
							cabOptionsString = favorite[3];
							cabOptionsString = cabOptionsString.substring(0, cabOptionsString.length() - 1);
						}
						String notesString;
						if(favorite[4].contains("\\\\")){
							notesString = "";
						}else{
							notesString = favorite[4];
							notesString = notesString.substring(0, notesString.length() - 1);
						}
						
						NexTaxiActionParams.PICKUP_ADDRESS = pickupAddress.toString(pickupAddress);
						NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
						// A null destination from stringToAddress clears both destination fields,
						// so an earlier trip's destination cannot remain.
						if(destinationAddress != null){
							NexTaxiActionParams.DESTINATION_ADDRESS = destinationAddress.toString(destinationAddress);
							NexTaxiActionParams.ADDRESS_DESTINATION = destinationAddress;
						} else{
							NexTaxiActionParams.DESTINATION_ADDRESS = "";
							NexTaxiActionParams.ADDRESS_DESTINATION = null;
						}
						NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;
						NexTaxiActionParams.CAB_NOTES = notesString;
						Intent intentConfirm = new Intent(this.getActivity(),
								TripConfirmActivity.class);
						NexTaxiActionParams.PREVIOUS_TITLE = "Trip";
						NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.CUSTOM_TYPE;
						startActivity(intentConfirm);
					}
				} else {
					AlertDialog alertBox = new AlertDialog.Builder(
							getActivity())
							.setMessage(
									"You do not have a custom favorite set. Please browse your favorites to pick one.")
							.setCancelable(false)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									}).show();
					alertBox.getWindow().getAttributes().dimAmount = 0.8f;
					alertBox.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					// Only reached when no favorite is stored. It ends the case after the dialog,
					// before the shared break below.
					break;
				}
			} else {
				userNotSetup();
			}

			break;
		case 4:
			recentPref = getActivity().getSharedPreferences("NexTaxiData",
					Context.MODE_PRIVATE);
			// As with the return row, the cached LAST_TRIP is used first, and the "LastTrip"
			// preference is only parsed when that is null.
			if (NexTaxiActionParams.LAST_TRIP == null) {
				String lastTripString = recentPref.getString("LastTrip",
						null);
				if (lastTripString == null) {
					AlertDialog alertBox = new AlertDialog.Builder(
							getActivity())
							.setMessage(
									"Your last trip took place over 10 minutes ago.\nPlease go to the Recents tab and select the desired trip to recall that cab.")
							.setCancelable(false)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									}).show();
					alertBox.getWindow().getAttributes().dimAmount = 0.8f;
					alertBox.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					break;
				}
				// Stored trips are separated by '%'. Only the first record is recalled, and its
				// '^' fields read are 0 completion time in ms, 1 pickup, 2 destination, 3 options,
				// 4 notes and 7 driver name.
				String[] lastTrips = lastTripString.split("%");
				if (lastTrips != null && lastTrips.length > 0) {
					String[] lastTripData = lastTrips[0].split("\\^");
					if (lastTripData != null && lastTripData.length > 0) {
						// Field 0 is passed to Trip as its date string and is also parsed as the
						// completion time in milliseconds, so it must hold a plain long.
						String date = lastTripData[0];
						String pickupAddressString = lastTripData[1];
						UsAddress pickupAddress = this
								.stringToAddress(pickupAddressString);
						String destinationAddressString = lastTripData[2];
						UsAddress destinationAddress = this
								.stringToAddress(destinationAddressString);
						String options;
						if(lastTripData[3].contains("\\\\")){
							options = "";
						}else{
							options = lastTripData[3];
							options = options.substring(0, options.length() - 1);
						}
						String notes;
						if(lastTripData[4].contains("\\\\")){
							notes = "";
						}else{
							notes = lastTripData[4];
							notes = notes.substring(0, notes.length() - 1);
						}
						Trip lastTrip = new Trip(date, pickupAddress,
								destinationAddress, options, notes);
						// Long.parseLong throws NumberFormatException if field 0 is not a whole
						// number.
						lastTrip.setCompletedTime(Long.parseLong(date));
						// The driver name loses its last character, the same trim applied to the
						// options and notes.
						lastTrip.setDriverName(lastTripData[7].substring(0, lastTripData[7].length() - 1));
						// The parsed trip is passed to recallCab directly and is not stored in
						// NexTaxiActionParams.LAST_TRIP, so the next tap parses the preference
						// again.
						recallCab(lastTrip);
					}
				}
				// Ends the case so the call below runs only when a cached LAST_TRIP existed.
				break;
			}
			this.recallCab(NexTaxiActionParams.LAST_TRIP);
			break;
		// The connection check needs neither a user profile nor a network check.
		case 5:
			Intent intentConfirm = new Intent(this.getActivity(),
					ConnectionActivity.class);
			startActivity(intentConfirm);
			break;
		}

	}
	
	/**
	 * Shows a modal error with an OK button that only dismisses it. The window behind is dimmed to
	 * 0.8, which is set after show() on the dialog's own window.
	 */
	private void noInternet(){
		AlertDialog errorBuilder = new AlertDialog.Builder(
				getActivity())
				.setIcon(android.R.drawable.stat_notify_error)
				.setTitle("Error")
				.setMessage(
						"You need Internet connection to continue")
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
		errorBuilder.getWindow().getAttributes().dimAmount = 0.8f;
		errorBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	/**
	 * Shown whenever a request row needs a name and phone that are missing. It dims the window
	 * behind the same way noInternet does.
	 */
	private void userNotSetup(){
		AlertDialog errorBuilder = new AlertDialog.Builder(
				getActivity())
				.setIcon(R.drawable.ic_action_info)
				.setTitle("User not set up!")
				.setMessage(
						"Please set up your user profile under settings before proceeding with a trip.")
				.setPositiveButton(
						"OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
		errorBuilder.getWindow().getAttributes().dimAmount = 0.8f;
		errorBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	/**
	 * Allows a recall only within 600000 ms (10 minutes) of completion. For example, with
	 * completion at 1,000,000 ms the deadline is 1,600,000: a tap at 1,599,999 shows the recall
	 * dialog, while a tap at 1,600,000 shows the too-late message.
	 */
	private void recallCab(Trip lastTrip){
		long currentTime = System.currentTimeMillis();
		// A cab can only be recalled within 10 minutes of trip completion
		long deltaCompletedTime = lastTrip.getCompletedTime()
				+ 600000;
		if (currentTime < deltaCompletedTime) {
			String message = "";
			message = message + "Fleet: " + "ACME" + "\n";
			message = message + "Driver: "
					+ lastTrip.getDriverName() + "\n";
			message = message + "Cab Number: "
					+ "1-555-010-0100" + "\n";
			// This dialog can be cancelled and leaves its background at the default dim, unlike
			// the other alerts in this class.
			new AlertDialog.Builder(getActivity())
					.setTitle("Recall Cab")
					.setMessage(message)
					.setPositiveButton("Call",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									Intent dialDispatch = new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:"
															+ "1-555-010-0100"));
									// ACTION_DIAL opens the dialer with the number filled in but
									// places no call without the user. NEW_TASK starts it as a
									// separate task.
									dialDispatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(dialDispatch);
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
			// Shown when the deadline has passed. It cannot be cancelled, so the user has to press
			// OK to close it.
			AlertDialog alertBox = new AlertDialog.Builder(
					getActivity())
					.setMessage(
							"Your last trip took place over 10 minutes ago.\nPlease go to the Recents tab and select the desired trip.")
					.setCancelable(false)
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
								}
							}).show();
			alertBox.getWindow().getAttributes().dimAmount = 0.8f;
			alertBox.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

}
