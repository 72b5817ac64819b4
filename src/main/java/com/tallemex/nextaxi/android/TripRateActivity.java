/*
 * Collects a passenger's ratings of a finished taxi trip, sends them to the dispatch service, and
 * then files the trip locally. The rating bars and the radio group fill the rating fields through
 * the listener callbacks as the user changes them. Done calls writeXml to build a service-progress
 * document from those fields and the trip, and SubmitAsync PUTs it in the background behind a
 * progress dialog. Once the PUT is sent and a response is read, and also when Skip is confirmed,
 * finishTrip saves the trip into preferences, clears the shared trip state and closes the screen.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Xml;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlSerializer;

/**
 * Each rating holds 0.0 until its bar reports a change, and useAgain starts true, so untouched
 * controls are sent and saved as 0.0 and true.
 */
public class TripRateActivity extends NexTaxiActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener, RadioGroup.OnCheckedChangeListener {
	private SharedPreferences settings, recentPref;
	private RatingBar driverRatingBar, vehicleRatingBar, intuitiveRatingBar, accuracyRatingBar, fastRatingBar, overallRatingBar;
	private RadioGroup againRadioGroup;
	private EditText notesText;
	
	private float cabRating, driverRating, intuitiveRating, accuracyRating, fastRating, overallRating;
	private boolean useAgain = true;
	private String notesString = "";
	private String xmlData;
	
	private Button buttonSkip, buttonDone;
	/**
	 * Static, so its value is shared by every instance of this activity; onCreate copies it from
	 * NexTaxiActionParams each time the screen is built.
	 */
	private static String REQUEST_ID = "";
	private Trip currentTrip, completedTrip;
	private String dispatchAddress;
	private String xmlURL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_rate);
		getSupportActionBar().setTitle("Trip Rate");
		
		settings = getSharedPreferences("NexTaxiPersistent", 0);
		recentPref = getSharedPreferences("NexTaxiData", 0);
		
		REQUEST_ID = NexTaxiActionParams.REQUEST_ID;

		// The stored dispatch address is the base URL; Done appends "/progress" to it to get the
		// PUT target.
		dispatchAddress = settings.getString("DispatchAddress", "http://dispatch.example:8088/central/service");
		Log.i(TAG, "pointing to: " + dispatchAddress);
		
		buttonSkip = (Button) findViewById(R.id.skip);
		buttonSkip.setOnClickListener(this);
		
		buttonDone = (Button) findViewById(R.id.done);
		buttonDone.setOnClickListener(this);
		
		driverRatingBar = (RatingBar) findViewById(R.id.rating_driver);
		driverRatingBar.setOnRatingBarChangeListener(this);
		vehicleRatingBar = (RatingBar) findViewById(R.id.rating_vehicle);
		vehicleRatingBar.setOnRatingBarChangeListener(this);
		intuitiveRatingBar = (RatingBar) findViewById(R.id.rating_intuitive);
		intuitiveRatingBar.setOnRatingBarChangeListener(this);
		accuracyRatingBar = (RatingBar) findViewById(R.id.rating_accuracy);
		accuracyRatingBar.setOnRatingBarChangeListener(this);
		fastRatingBar = (RatingBar) findViewById(R.id.rating_fast);
		fastRatingBar.setOnRatingBarChangeListener(this);
		overallRatingBar = (RatingBar) findViewById(R.id.rating_overall);
		overallRatingBar.setOnRatingBarChangeListener(this);
		
		againRadioGroup = (RadioGroup) findViewById(R.id.again_toggle);
		againRadioGroup.setOnCheckedChangeListener(this);
		
		notesText = (EditText) findViewById(R.id.rating_notes);
		
		// Both writeXml and finishTrip dereference currentTrip, so
		// NexTaxiActionParams.TRIP_COMPLETED must already hold the trip before this screen is
		// opened.
		currentTrip = NexTaxiActionParams.TRIP_COMPLETED;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The help item is added with order 1 and is always shown in the action bar.
		menu.add(0, R.id.menu_help, 1,  R.string.menu_help)
		.setIcon(R.drawable.ic_action_help)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, including help, is left to the superclass to handle.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch(v.getId()) {
			// Skip only asks for confirmation; Yes goes straight to finishTrip without sending
			// anything, though any ratings already set are still stored in the saved trip.
			case R.id.skip:
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setTitle("Are you sure you want to skip?")
				.setMessage("Rating the application helps improve usability.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finishTrip();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {}
		        }).show();
				break;
			case R.id.done:
				
				// The notes are read at press time rather than through a listener, so text typed
				// after Done is not sent.
				notesString = notesText.getText().toString();
				if (isNetworkAvailable()) {
					xmlData = writeXml();
					// Every double quote in the serialized text becomes a single quote, including
					// the ones around the XML declaration's attribute values and any quotes typed
					// into the notes.
					xmlData = xmlData.replace("\"", "'");
					xmlURL = dispatchAddress + "/progress";
					new SubmitAsync().execute();
				}
				else {
					connectionError();
				}		
				break;
		}
	}
	
	private void connectionError() {
		new AlertDialog.Builder(TripRateActivity.this)
		.setIcon(android.R.drawable.stat_notify_error)
		.setTitle("Error")
		.setMessage("You need Internet connection to continue")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
	}
	
	/**
	 * Builds the whole document in memory; any serializer failure is rethrown unchecked, so it
	 * ends the click handler instead of returning partial XML.
	 */
	private String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "service-progress");			
				serializer.startTag("", "progress-id");
					serializer.text(REQUEST_ID);
				serializer.endTag("", "progress-id");
				serializer.startTag("", "progress-timestamp");
					serializer.text(NexTaxiFragment.getTimestamp());
				serializer.endTag("", "progress-timestamp");
				serializer.startTag("", "device");
					serializer.startTag("", "device-type");
						serializer.text(NexTaxiFragment.getDeviceType());
					serializer.endTag("", "device-type");
					serializer.startTag("", "device-id");
						serializer.text(NexTaxiFragment.DEVICE_ID);
					serializer.endTag("", "device-id");
					serializer.startTag("", "carrier-type");
						serializer.text(NexTaxiFragment.CARRIER_TYPE);
					serializer.endTag("", "carrier-type");
				serializer.endTag("", "device");
				// Written as an open and close tag with no content, so the element is present but
				// empty.
				serializer.startTag("", "progress-disposition");
				serializer.endTag("", "progress-disposition");
				serializer.startTag("", "progress-rating");
					serializer.startTag("", "fleet-name");
						// A null trip field is written as empty text, which keeps the element in
						// the document as an empty pair rather than dropping it.
						if(currentTrip.getFleetName() != null) {
							serializer.text(currentTrip.getFleetName());
						}
						else {
							serializer.text("");
						}
					serializer.endTag("", "fleet-name");
					serializer.startTag("", "vehicle-number");
						if(currentTrip.getVehicleNumber() != null) {
							serializer.text(currentTrip.getVehicleNumber());
						}
						else {
							serializer.text("");
						}
					serializer.endTag("", "vehicle-number");
					serializer.startTag("", "driver-name");
						if(currentTrip.getDriverName() != null) {
							serializer.text(currentTrip.getDriverName());
						}
						else {
							serializer.text("");
						}
					serializer.endTag("", "driver-name");
					serializer.startTag("", "cab-rating");
						// Float.toString gives values such as "3.5" for three and a half stars, or
						// "0.0" for a bar that was never touched.
						serializer.text(Float.toString(cabRating));
					serializer.endTag("", "cab-rating");
					serializer.startTag("", "driver-rating");
						serializer.text(Float.toString(driverRating));
					serializer.endTag("", "driver-rating");
					serializer.startTag("", "intuitive-rating");
						serializer.text(Float.toString(intuitiveRating));
					serializer.endTag("", "intuitive-rating");
					serializer.startTag("", "accuracy-rating");
						serializer.text(Float.toString(accuracyRating));
					serializer.endTag("", "accuracy-rating");
					serializer.startTag("", "fast-rating");
						serializer.text(Float.toString(fastRating));
					serializer.endTag("", "fast-rating");
					serializer.startTag("", "overall-rating");
						serializer.text(Float.toString(overallRating));
					serializer.endTag("", "overall-rating");
					serializer.startTag("", "ride-again");
						serializer.text(Boolean.toString(useAgain));
					serializer.endTag("", "ride-again");
					serializer.startTag("", "notes-rating");
						serializer.text(notesString);
					serializer.endTag("", "notes-rating");
				serializer.endTag("", "progress-rating");
			serializer.endTag("", "service-progress");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void finishTrip() {
		// Only the cab and driver ratings are carried into the saved trip; the other four ratings
		// exist only in the XML that was sent.
		completedTrip = new Trip(currentTrip.getDateTime(), currentTrip.getPickupAddress(), currentTrip.getDestinationAddress(), currentTrip.getOptions(), 
				currentTrip.getNotes(), currentTrip.isFastcabTrip(), currentTrip.getFleetName(), currentTrip.getVehicleNumber(), currentTrip.getDriverName(), 
				currentTrip.getTravelTime(), currentTrip.getMileage(), currentTrip.getTotalFare(), cabRating, driverRating);
		completedTrip.setFare(currentTrip.getFare());
		completedTrip.setTip(currentTrip.getTip());
		completedTrip.setToll(currentTrip.getToll());
		long completedTime = java.lang.System.currentTimeMillis();
		completedTrip.setCompletedTime(completedTime);
		// The trip's date-time is replaced by the completion time in epoch milliseconds as a
		// string, so the saved record shows when rating ended rather than the booked time.
		completedTrip.setDateTime(Long.toString(completedTime));
		NexTaxiActionParams.TRIP_COMPLETED = completedTrip;
		NexTaxiActionParams.LAST_TRIP = completedTrip;
		
		String newRecentRecord = completedTrip.formatForSave(completedTrip);
		
		// Read before the editor is opened so the new record can be appended to whatever history
		// already exists.
		String tempRecentRecord = recentPref.getString("RecentTrips", null);
		String latPickup = currentTrip.getPickupAddress().formatToSave(currentTrip.getPickupAddress());
		NexTaxiActionParams.LAST_PICKUP_LOCATION = currentTrip.getPickupAddress();
		
		SharedPreferences.Editor editor = recentPref.edit();
		editor.putString("LastTrip", newRecentRecord);
		editor.putString("LastPickupLocation", latPickup);
				
		// recent trips are stored as one string, records separated by '%'
		if(tempRecentRecord == null) {
			tempRecentRecord = newRecentRecord;
			editor.putString("RecentTrips", tempRecentRecord);
		}
		else {
			// For example, a history holding "A" becomes "A%B" after trip B; the first trip stores
			// "B" alone with no separator.
			tempRecentRecord += "%" + newRecentRecord;
			editor.putString("RecentTrips", tempRecentRecord);
		}
		// The preferences are committed before the shared trip state is cleared and the activity
		// finishes, so the history is on disk by the time the caller receives RATE_COMPLETE.
		editor.commit();
		setResult(ResultCodes.RATE_COMPLETE);
		NexTaxiActionParams.TRIP_CURRENT = null;
		NexTaxiFragment.clearTripDetails();
		finish();
	}
	
	void showDialog() {
        // The tag "dialog" is the one onPostExecute uses to find and dismiss this dialog.
        DialogFragment newFragment = MyDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }
	
	/**
	 * Static so the fragment manager can recreate it from its no-argument constructor without an
	 * outer activity instance.
	 */
	public static class MyDialogFragment extends DialogFragment {
        static MyDialogFragment newInstance() {
            return new MyDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity()); 
			dialog.setTitle("Sending Ratings");
			dialog.setMessage("Please wait...");  
			dialog.setIndeterminate(true);
			// The dialog cannot be dismissed while the request is in flight. It goes away when
			// finishTrip() finishes the activity, or is dismissed when the rating could not be sent.
			dialog.setCancelable(false);

			return dialog;
        }
    }
	
	class SubmitAsync extends AsyncTask<String, String, String> {
		@Override
    	protected void onPreExecute() {
	    	super.onPreExecute();
	    	showDialog();
	    }

		@Override
		protected String doInBackground(String... params) {
			try {
			     Log.i(NexTaxiFragment.TAG, "trying connection");
			     url = new URL(xmlURL);
			     connection = (HttpURLConnection)url.openConnection();
			     connection.setDoOutput(true);
			     // Sends the XML built on the UI thread in onClick; xmlData and xmlURL must be set
			     // before execute is called.
			     connection.setRequestMethod("PUT");
			     connection.setRequestProperty("Content-type","text/xml");
			     outputWriter = new OutputStreamWriter( connection.getOutputStream(),"UTF-8");
			     outputWriter.write(xmlData);
			     outputWriter.flush();
			  } catch(Exception e) {
			      e.printStackTrace();
			      if (connection != null)
			          connection.disconnect();
			      return null;
			  }
			
			Log.i(NexTaxiFragment.TAG, " connection finished");//log for connection writing
			    
		    String validateConnection = "";
		        	
			try {
				// Reading the response code waits for the server's answer, so this step completes
				// the exchange rather than only reporting on it.
				validateConnection += connection.getResponseCode() + " " + connection.getResponseMessage();
				System.out.println(validateConnection); //validate response code and phrase
			} catch (IOException e) {
				e.printStackTrace();
				validateConnection = null;
			}	
			// Reached only after a successful write, so the connection is always set here; the
			// first catch disconnects on its own path.
			connection.disconnect();
			return validateConnection;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		     Log.d("ANDRO_ASYNC progress",progress[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			// A null result is the single failure signal from doInBackground; the dialog is
			// removed by its tag before the error is shown, because the dialog cannot be cancelled
			// by the user.
			if (response == null) {
				DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
				if (dialog != null)
					dialog.dismiss();
				connectionError();
				return;
			}
			// Any non-null status counts as success here, so an error status such as "500 Internal
			// Server Error" still thanks the user and finishes the trip.
			Toast.makeText(getApplication(), "Thank you for rating!", Toast.LENGTH_SHORT).show();
			// The trip is finished whatever status the server answered. A PUT that could not be
			// sent shows the error and leaves the screen open, to send again or skip.
			finishTrip();
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// One handler serves all six bars by matching the bar's id; the vehicle bar feeds
		// cabRating, which is the value written as cab-rating.
		switch(ratingBar.getId()) {
			case R.id.rating_driver:
				driverRating = rating;
				break;
			case R.id.rating_vehicle:
				cabRating = rating;
				break;
			case R.id.rating_intuitive:
				intuitiveRating = rating;
				break;
			case R.id.rating_accuracy:
				accuracyRating = rating;
				break;
			case R.id.rating_fast:
				fastRating = rating;
				break;
			case R.id.rating_overall:
				overallRating = rating;
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
			case R.id.again_toggle:
				// Any checked id other than again_yes, including -1 when the group is cleared,
				// sets useAgain to false.
				if (R.id.again_yes == checkedId) {
					useAgain = true;
				}
				else {
					useAgain = false;
				}
				break;
		}
	}
}
