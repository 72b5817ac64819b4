/*
 * Form for creating or editing a prebooked trip: date and time, reminder, pickup, destination, cab
 * options and notes. Most fields are filled by child screens that exchange values through static
 * NexTaxiActionParams fields. onClick sets those fields and launches a screen, and
 * onActivityResult reads the new value back. In edit mode onCreate loads PREBOOK_TRIP and
 * remembers its saved record. Saving validates the form and, when editing, removes that record and
 * its alarm. It then appends the new record to the "%"-joined "Prebooks" preference and schedules
 * a PrebookAlarm, unless a stored record already contains its time.
 */
package com.tallemex.nextaxi.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.util.Calendar;

/**
 * Activity to add new trip details:
 * - Date + Reminder
 * - From address
 * - To address
 * - Cab options
 * - Cab notes
 * 
 */
public class PrebookModifyActivity extends NexTaxiActivity implements View.OnClickListener{
	
	private View buttonDate;
	private View buttonFromAddress;
	private View buttonToAddress;
	private View buttonCabOptions;
	private View buttonNotes;
	
	private TextView textDate;
	private TextView textFromAddress;
	private TextView textToAddress;
	private TextView textCabOptions;
	private TextView textNotes;
	
	private Spinner spinnerReminder;
	
	private Calendar prebookTime;
	private int reminderTime;

	private UsAddress pickupAddress;
	private UsAddress destinationAddress;
	/**
	 * Checked state of each entry in NexTaxiFragment.CAB_OPTIONS, using the same indices; the
	 * options dialog edits it in place.
	 */
	private boolean[] cabOptions;
	/**
	 * Copy of cabOptions taken when the options dialog opens; Cancel uses it to restore the
	 * earlier choices.
	 */
	private boolean[] tempCabOptions;
	private String dateString;
	private String pickupAddressString;
	private String destinationAddressString;
	private String cabOptionsString;
	private String notesString;
	/**
	 * Saved form of the trip being edited, null when adding; on save it identifies the record and
	 * the alarm to remove.
	 */
	private String editedPrebookRecord;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prebook_modify);
		
		// Sized to the option list so that each index matches an entry of CAB_OPTIONS.
		cabOptions = new boolean[NexTaxiFragment.CAB_OPTIONS.length];
		
		/**
		 * Enables Up navigation from Action Bar
		 */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// button + text view for date/time
		buttonDate = findViewById(R.id.date_button);
		buttonDate.setOnClickListener(this);
		textDate = (TextView) findViewById(R.id.date_text);
		
		// spinner for reminder times
		spinnerReminder= (Spinner) findViewById(R.id.reminder);
		spinnerReminder.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_dropdown_item_1line, NexTaxiFragment.REMINDER_OPTIONS));
		spinnerReminder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The spinner position is the stored reminder value, an index into
				// REMINDER_OPTIONS; validateInput reads it again before saving.
				reminderTime = pos;
			}		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// button + text view for address from address
		buttonFromAddress = findViewById(R.id.from_address_button);
		buttonFromAddress.setOnClickListener(this);
		textFromAddress = (TextView) findViewById(R.id.from_address_text);
		
		// button + text view for address to address
		buttonToAddress = findViewById(R.id.to_address_button);
		buttonToAddress.setOnClickListener(this);
		textToAddress =(TextView) findViewById(R.id.to_address_text);
		
		// button + text view for cab options
		buttonCabOptions = findViewById(R.id.options_button);
		buttonCabOptions.setOnClickListener(this);
		textCabOptions = (TextView) findViewById(R.id.options_text);
		
		// button + text view for cab notes
		buttonNotes = findViewById(R.id.notes_button);
		buttonNotes.setOnClickListener(this);
		textNotes = (TextView) findViewById(R.id.notes_text);
			
		/**
		 * - Sets the default values for spinner reminder and textCabOptions
		 * - Sets the default value for notesString = "" for new trips from cab_notes_activity
		 * 
		 */
		if (NexTaxiActionParams.prebookModifyType == NexTaxiActionParams.ADD_TYPE) {
			getSupportActionBar().setTitle("New Prebook");
			// New trips default to the fourth reminder option, index 3.
			spinnerReminder.setSelection(3);
			cabOptionsString = "";
			notesString = "";
		} else {
			getSupportActionBar().setTitle("Edit Prebook");
			if (NexTaxiActionParams.PREBOOK_TRIP != null) {
				
				Prebook editPrebook = NexTaxiActionParams.PREBOOK_TRIP;
				// Taken before any change, so the save can find and remove this exact string from
				// the stored records.
				editedPrebookRecord = editPrebook.formatForSave(editPrebook);
				
				// sets prebookTime
				prebookTime = editPrebook.getPrebookTime();
				dateString = NexTaxiFragment.getDateTime(prebookTime);
				textDate.setText(dateString);
				
				// sets reminderTime
				reminderTime = editPrebook.getReminderTime();
				// Selecting the stored index also fires the listener above, which keeps
				// reminderTime in step.
				spinnerReminder.setSelection(reminderTime, true);
				
				// sets pickupAddress
				pickupAddress = editPrebook.getPickupAddress();
				pickupAddressString = pickupAddress.toString(pickupAddress);
				textFromAddress.setText(pickupAddressString);
				
				// sets destinationAddress
				destinationAddress = editPrebook.getDestinationAddress();
				destinationAddressString = destinationAddress.toString(destinationAddress);
				textToAddress.setText(destinationAddressString);
				
				// sets cabOptions
				cabOptionsString = editPrebook.getOptions();
				// Restores the checked boxes from the options text so the dialog opens with the
				// trip's choices.
				parseToArray(cabOptionsString);
				
				// sets notesString
				notesString = editPrebook.getNotes();
			}	
		}		
		textCabOptions.setText(cabOptionsString);
		textNotes.setText(notesString);
		
		/** Resets CAB_NOTES for subsequent use
		 */
		NexTaxiActionParams.CAB_NOTES = "";
		
		NexTaxiActionParams.PREVIOUS_TITLE = "Modify Prebook";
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
			finish();
			break;
		case R.id.menu_save:
			// validateInput also copies the current view texts and the spinner position into the
			// fields used to build the Prebook below.
			if (!validateInput())
				Toast.makeText(PrebookModifyActivity.this, "Please fill in address information", Toast.LENGTH_LONG).show();
			else {
				SharedPreferences prebooksPref = getSharedPreferences("NexTaxiData", MODE_PRIVATE);
				// prebookTime is set in the same steps that fill the date text, so a passing date
				// check means it has been picked.
				Prebook prebook = new Prebook(prebookTime, reminderTime, pickupAddress, destinationAddress, cabOptionsString, notesString);
				String prebooksRecord = prebooksPref.getString("Prebooks", null);
				String currentPrebookTime = Long.toString(prebookTime.getTimeInMillis());
				String newPrebookRecord = prebook.formatForSave(prebook);
						
				// An edit first drops the record it was opened with and that record's alarm.
				if (editedPrebookRecord != null && prebooksRecord != null) {
					// Prefixing "%" lets every record, including the first, match as "%"+record.
					// For example, stored "A%B%C" with edited "B" becomes "%A%C", and substring(1)
					// gives "A%C". If "B" was the only record, the result is empty and becomes
					// null, so the new record is written as the first.
					prebooksRecord = ("%" + prebooksRecord).replace("%" + editedPrebookRecord, "");
					prebooksRecord = prebooksRecord.equals("") ? null : prebooksRecord.substring(1);
					// An intent with the same target and data as the one addAlarm built matches
					// its PendingIntent, so cancel removes that pending reminder.
					Intent edited = new Intent(PrebookModifyActivity.this, PrebookAlarm.class);
					edited.setData(Uri.parse(editedPrebookRecord));
					((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(PrebookModifyActivity.this, 0, edited, 0));
				}
				// An alarm is scheduled only when the record is written: either no records exist
				// yet, or none contains this time in millis.
				if (prebooksRecord == null) {
					prebooksRecord = newPrebookRecord;
					addAlarm(prebook);
					SharedPreferences.Editor editor = prebooksPref.edit();
					editor.putString("Prebooks", prebooksRecord);
					editor.commit();
				} else {
					// The duplicate test looks for the time's millis text anywhere in the stored
					// string. When it is found, nothing is written or scheduled, yet the screen
					// still closes.
					if (!prebooksRecord.contains(currentPrebookTime)) {
						addAlarm(prebook);
						prebooksRecord = prebooksRecord + "%" + newPrebookRecord;
						SharedPreferences.Editor editor = prebooksPref.edit();
						editor.putString("Prebooks", prebooksRecord);
						editor.commit();
					}
				}
				
				finish();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Automatically add an alarm to fire off a reminder notification
	 * 
	 * @param prebook the prebook to be reminded of
	 */
	private void addAlarm(Prebook prebook) {
		// The alarm carries the trip's saved record as its data. PrebookAlarm forwards it to
		// PrebookActivity, which splits it back into fields.
		Intent intent = new Intent(PrebookModifyActivity.this, PrebookAlarm.class);
		Uri data = Uri.parse(prebook.formatForSave(prebook));
		intent.setData(data);
		
		PendingIntent sender = PendingIntent.getBroadcast(PrebookModifyActivity.this, 0, intent, 0);
		
		// The reminder index is turned into an offset in millis, and zero means no alarm is set.
		// For example, a 15-minute offset (900000 ms) before a pickup at time T fires at T -
		// 900000.
		long reminderTime = NexTaxiFragment.getReminderTimeMilli(prebook.getReminderTime());	
		if (reminderTime != 0) {
			Calendar calendarReminder = Calendar.getInstance();
			calendarReminder.setTimeInMillis(prebook.getPrebookTime().getTimeInMillis() - reminderTime);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
			am.set(AlarmManager.RTC_WAKEUP, calendarReminder.getTimeInMillis(), sender);
			Toast.makeText(PrebookModifyActivity.this, "scheduled!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Parses the received cabOptions String from PREBOOK_TRIP into the
	 * cabOptions array if not empty
	 * 
	 * @param optionsString comma separated cab options
	 */
	private void parseToArray(String optionsString) {
		// The Done handler saves options with ", " after each name, so "A, B, " splits into "A", "
		// B" and " ". The loop skips that last, blank piece. An empty string gives a single piece,
		// so nothing is checked.
		String[] arrayString = optionsString.split(",");
		for (int i = 0; i < arrayString.length-1; i++) {
			for (int j = 0; j < cabOptions.length; j++) {
				// Each trimmed name checks every option whose text contains it, not only an exact
				// match.
				if (NexTaxiFragment.CAB_OPTIONS[j].contains(arrayString[i].trim())) {
					cabOptions[j] = true;
				}
			}
		}
	}

	/**
	 * Validates pickup and destination addresses, as well as the trip date, while ignoring checking 
	 * of cab options and cab notes fields for empty/null values.  
	 * 
	 * @return <code>true</code> if valid otherwise <code>false</code>.
	 */
	private boolean validateInput() {
		// The form is read back from the views, so the fields match what is on screen. Options and
		// notes may be empty.
		dateString = textDate.getText().toString();
		reminderTime = spinnerReminder.getSelectedItemPosition();
		pickupAddressString = textFromAddress.getText().toString();
		destinationAddressString = textToAddress.getText().toString();
		cabOptionsString = textCabOptions.getText().toString();
		if (cabOptionsString.equals(null))
			cabOptionsString = "";
		notesString = textNotes.getText().toString();
		if (notesString.equals(null))
			notesString = "";
		return !dateString.equals("") && !dateString.equals(null) && !pickupAddressString.equals("") && !pickupAddressString.equals(null)
				&& !destinationAddressString.equals("");
	}
	
	/**
	 * Method to show alert dialog for unavailable internet connection.
	 */
	private void noInternet() {
		AlertDialog errorBuilder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.stat_notify_error)
				.setTitle("Error")
				.setMessage("You need Internet connection to continue")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
		// Dims the screen behind the dialog to 80%.
		errorBuilder.getWindow().getAttributes().dimAmount = 0.8f;
		errorBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		
		Intent intent;
		switch (v.getId()){
		
		case R.id.from_address_button:
			// The address screens need a network connection; without one, only the error dialog is
			// shown.
			if (!isNetworkAvailable())
				noInternet();
			else {
				intent = new Intent(PrebookModifyActivity.this, AddressModifyActivity.class);	
				NexTaxiActionParams.addressType = NexTaxiActionParams.PICKUP_ADDRESS_TYPE;
				// With no pickup yet, the address screen opens in ADD mode; otherwise the current
				// address is passed in for EDIT mode.
				if (pickupAddress == null)
					NexTaxiActionParams.addressModifyType = NexTaxiActionParams.ADD_TYPE;
				else {
					NexTaxiActionParams.addressModifyType = NexTaxiActionParams.EDIT_TYPE;		
					NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
				}
				startActivityForResult(intent, ResultCodes.REQUEST_FROM_ADDRESS);
			}
			break;
			
		case R.id.to_address_button:
			if (!isNetworkAvailable())
				noInternet();
			else {
				intent = new Intent(PrebookModifyActivity.this, AddressModifyActivity.class);
				NexTaxiActionParams.addressType = NexTaxiActionParams.DESTINATION_ADDRESS_TYPE;	
				if (destinationAddress == null)
					NexTaxiActionParams.addressModifyType = NexTaxiActionParams.ADD_TYPE;
				else {
					NexTaxiActionParams.addressModifyType = NexTaxiActionParams.EDIT_TYPE;
					NexTaxiActionParams.ADDRESS_DESTINATION= destinationAddress;
				}
				startActivityForResult(intent, ResultCodes.REQUEST_TO_ADDRESS);
			}
			break;
		case R.id.options_button:
			// Snapshot of the current choices, taken before the dialog changes cabOptions in
			// place.
			tempCabOptions = new boolean[NexTaxiFragment.CAB_OPTIONS.length];
			for (int i=0; i<cabOptions.length; i++) {
				if (cabOptions[i])
					tempCabOptions[i] = true;
			}
			
			AlertDialog cabOptionsBuilder = new AlertDialog.Builder(this)
			.setTitle("Choose cab options")
			.setMultiChoiceItems(R.array.cab_options, cabOptions, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					cabOptions[which] = isChecked;
				}
			})
			.setPositiveButton("Done",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Rebuilds the text with ", " after each checked name; for example,
							// options 0 and 2 give "<name0>, <name2>, ". parseToArray relies on
							// that trailing separator.
							cabOptionsString = "";
							for (int i = 0; i < cabOptions.length; i++) {
								if (cabOptions[i])
									cabOptionsString += NexTaxiFragment.CAB_OPTIONS[i].toString() + ", ";
							}
							textCabOptions.setText(cabOptionsString);
						}
					})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel copies the snapshot back, undoing any clicks made in the
							// dialog.
							for (int i = 0; i < tempCabOptions.length; i++) {
								cabOptions[i] = false;
								if (tempCabOptions[i])
									cabOptions[i] = true;
							}
						}
					})
			.show();
			cabOptionsBuilder.getWindow().getAttributes().dimAmount = 0.8f;
			cabOptionsBuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			break;
		case R.id.notes_button:
			/**
			 * Sets CAB_NOTES for cabNotesActivity
			 */
			NexTaxiActionParams.CAB_NOTES = notesString;
			intent = new Intent(PrebookModifyActivity.this, CabNotesActivity.class);
			startActivityForResult(intent, ResultCodes.REQUEST_CAB_NOTES);
			break;
		case R.id.date_button:	
			intent = new Intent(PrebookModifyActivity.this, AddDateTimeActivity.class);
			// A null or empty dateString means no time has been picked yet. Otherwise the current
			// time is passed for editing.
			if (dateString == null || dateString.equals(""))
				NexTaxiActionParams.timeModifyType = NexTaxiActionParams.ADD_TYPE;
			else {
				NexTaxiActionParams.timeModifyType = NexTaxiActionParams.EDIT_TYPE;
				NexTaxiActionParams.PREBOOK_TIME = prebookTime;
			}
			startActivityForResult(intent, ResultCodes.REQUEST_DATE_TIME);	
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Branches on resultCode, compared against the request constants. Each child screen's
		// result code thus tells which shared field now holds its new value.
		if (resultCode == ResultCodes.REQUEST_DATE_TIME) {
			prebookTime = NexTaxiActionParams.PREBOOK_TIME;
			dateString = NexTaxiFragment.getDateTime(prebookTime);
			textDate.setText(dateString);
		} else if (resultCode == ResultCodes.REQUEST_FROM_ADDRESS) {
			// The address screen's result is read from ADDRESS_PICKUP, the same field that held
			// the address passed in for EDIT mode.
			pickupAddress = NexTaxiActionParams.ADDRESS_PICKUP;
			pickupAddressString = pickupAddress.toString(pickupAddress);
			textFromAddress.setText(pickupAddressString);
		} else if (resultCode == ResultCodes.REQUEST_TO_ADDRESS) {
			destinationAddress = NexTaxiActionParams.ADDRESS_DESTINATION;
			destinationAddressString = destinationAddress.toString(destinationAddress);
			textToAddress.setText(destinationAddressString);
		} else if (resultCode == ResultCodes.REQUEST_CAB_NOTES) {
			// CabNotesActivity received the current notes in CAB_NOTES and returns the edited text
			// in the same field.
			notesString = NexTaxiActionParams.CAB_NOTES;
			textNotes.setText(notesString);
		}
	}
}
