/*
 * Shows a saved prebooked trip and lets the user save it, take it now or edit it. onCreate first
 * rebuilds the trip from intent data when present, then stores it in the shared
 * NexTaxiActionParams.PREBOOK_TRIP and fills every view from that shared trip. Saving appends the
 * trip's formatForSave record to the "Prebooks" preference string, where records are joined by
 * "%". Take trip and Edit hand the stored values to other screens through NexTaxiActionParams and
 * then close this screen.
 */
package com.tallemex.nextaxi.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.util.Calendar;

/**
 * Displays the details of prebooked trip.
 */
public class PrebookActivity extends NexTaxiActivity implements View.OnClickListener{
	
	private Button buttonTakeTrip;
	private Button buttonEdit;
	
	private TextView textDate;
	private TextView textReminder;
	private TextView textFromAddress;
	private TextView textToAddress;
	private TextView textCabOptions;
	private TextView textNotes;
	
	/**
	 * The trip on display, read from NexTaxiActionParams.PREBOOK_TRIP in onCreate; Edit hands it
	 * back through the same field.
	 */
	private Prebook prebook;
	/**
	 * Pickup time; its millis value is the key that the save checks for duplicates.
	 */
	private Calendar prebookTime;
	
	private UsAddress pickupAddress;
	private UsAddress destinationAddress;
	private String dateString;
	private String reminderString;
	private String pickupAddressString;
	private String destinationAddressString;
	private String cabOptionsString;
	private String notesString;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prebook);
		
		/**
		 * When launched with intent data (e.g. from the reminder notification),
		 * the prebook is rebuilt from the saved record and becomes PREBOOK_TRIP.
		 */
		if (getIntent().getData() != null) {
			String prebookData = getIntent().getData().toString();
			if (!prebookData.equals("")) {
				// Fields are split on "^", escaped because a bare ^ is a regex anchor. Their order
				// matches the Prebook constructor below: time in millis, reminder index, pickup,
				// destination, options, notes.
				String[] proplist = prebookData.split("\\^");
				if (proplist != null && proplist.length > 0) {
					String prebookTimeString = proplist[0];
					String reminderTimeString = proplist[1];
					String pickupString = proplist[2];
					UsAddress pickupAddress = stringToAddress(pickupString);
					String destinationString = proplist[3];
					UsAddress destinationAddress = stringToAddress(destinationString);
					String cabOptionsString = "";
					String cabNotesString = "";
					
					// A field that contains two backslash characters is read as empty; any other
					// value loses its last character.
					if (proplist[4].contains("\\\\"))
						cabOptionsString = "";
					else {
						cabOptionsString = proplist[4];
						cabOptionsString = cabOptionsString.substring(0, cabOptionsString.length() - 1);
					}
					
					if (proplist[5].contains("\\\\"))
						cabNotesString = "";
					else {
						cabNotesString = proplist[5];
						cabNotesString = cabNotesString.substring(0, cabNotesString.length() - 1);
					}

					// The first field is parsed as epoch millis and the second as an integer
					// reminder index; a non-numeric value makes valueOf throw
					// NumberFormatException.
					Calendar timeMilli = Calendar.getInstance();
					timeMilli.setTimeInMillis(Long.valueOf(prebookTimeString));
					int reminderTime = Integer.valueOf(reminderTimeString);
					
					Prebook newPrebook = new Prebook(timeMilli, reminderTime , pickupAddress, destinationAddress, cabOptionsString, cabNotesString);
					// Storing the rebuilt trip in the shared field lets the rest of onCreate read
					// it the same way as when another screen set it before launching.
					NexTaxiActionParams.PREBOOK_TRIP = newPrebook;
				}
			}
		}
	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Prebook");
		
		// take trip button
		buttonTakeTrip = (Button) findViewById(R.id.trip_take);
		buttonTakeTrip.setOnClickListener(this);
		
		// edit button
		buttonEdit = (Button) findViewById(R.id.edit);
		buttonEdit.setOnClickListener(this);
				
		// date and time
		prebook = NexTaxiActionParams.PREBOOK_TRIP;	
		textDate = (TextView) findViewById(R.id.date_text);
		prebookTime = prebook.getPrebookTime();
		dateString = NexTaxiFragment.getDateTime(prebookTime);
		textDate.setText(dateString);
		
		// reminder
		textReminder = (TextView) findViewById(R.id.reminder);
		// The stored reminder is an index into REMINDER_OPTIONS and must lie within that array.
		// For example, an index of 3 shows the fourth option.
		reminderString = NexTaxiFragment.REMINDER_OPTIONS[prebook.getReminderTime()];
		textReminder.setText(reminderString);
		
		// from address
		textFromAddress = (TextView) findViewById(R.id.from_address_text);
		pickupAddress = prebook.getPickupAddress();
		pickupAddressString = pickupAddress.toString(pickupAddress);
		textFromAddress.setText(pickupAddressString);
		
		// to address
		textToAddress = (TextView) findViewById(R.id.to_address_text);
		destinationAddress = prebook.getDestinationAddress();
		destinationAddressString = destinationAddress.toString(destinationAddress);
		textToAddress.setText(destinationAddressString);
		
		// cab options
		textCabOptions = (TextView) findViewById(R.id.options_text);
		cabOptionsString = prebook.getOptions();
		textCabOptions.setText(cabOptionsString);
		
		// notes
		textNotes = (TextView) findViewById(R.id.notes_text);
		notesString = prebook.getNotes();
		textNotes.setText(notesString);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_save, 1, R.string.menu_save)
				.setIcon(R.drawable.ic_action_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NexTaxiFragment.clearTripDetails();
			finish();
			break;
		case R.id.menu_save:
			SharedPreferences prebooksPref = getSharedPreferences("NexTaxiData", MODE_PRIVATE);
			String prebooksRecord = prebooksPref.getString("Prebooks", null);
			String currentPrebookTime = Long.toString(prebookTime.getTimeInMillis());
			String newPrebookRecord = prebook.formatForSave(prebook);
					
			if (prebooksRecord == null) {
				prebooksRecord = newPrebookRecord;
				SharedPreferences.Editor editor = prebooksPref.edit();
				editor.putString("Prebooks", prebooksRecord);
				editor.commit();
			} else {
				// A trip is added only if the stored string does not already contain its millis
				// text anywhere, e.g. 1400000000000. Otherwise nothing is written, and the screen
				// still closes.
				if (!prebooksRecord.contains(currentPrebookTime)) {
					prebooksRecord = prebooksRecord + "%" + newPrebookRecord;
					SharedPreferences.Editor editor = prebooksPref.edit();
					editor.putString("Prebooks", prebooksRecord);
					editor.commit();
				}
			}
			
			finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		
		Intent intent;
		switch (v.getId()){
		case R.id.trip_take:
			// The trip's addresses, options and notes are copied into the shared
			// NexTaxiActionParams fields, and tripInvokeType is set to PREBOOK_TYPE, before
			// TripConfirmActivity starts.
			NexTaxiActionParams.PICKUP_ADDRESS = pickupAddress.toString(pickupAddress);
			NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
			NexTaxiActionParams.DESTINATION_ADDRESS = destinationAddress.toString(destinationAddress);
			NexTaxiActionParams.ADDRESS_DESTINATION =  destinationAddress;
			NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;
			NexTaxiActionParams.CAB_NOTES = notesString;
			NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.PREBOOK_TYPE;
			intent = new Intent(PrebookActivity.this, TripConfirmActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.edit:
			// PrebookModifyActivity.onCreate reads PREBOOK_TRIP and, in EDIT_TYPE mode, fills its
			// form from this trip. It also keeps the trip's saved record so that its save replaces
			// that record.
			NexTaxiActionParams.PREBOOK_TRIP = prebook;
			NexTaxiActionParams.prebookModifyType = NexTaxiActionParams.EDIT_TYPE;
			intent = new Intent(PrebookActivity.this, PrebookModifyActivity.class);
			startActivityForResult(intent, ResultCodes.REQUEST_EDIT_PREBOOK);
			finish();
			break;
		}
	}
}
