/*
 * Shows the fare and toll of the finished trip, lets the rider pick a tip, and sends the rider on
 * to one of two payment paths. The tip comes from one of three radio choices, each a multiple of
 * the fare, or from digits typed into a field and read as cents, and each change recomputes the
 * total through calculateTotal. The in-app payment button is shown only when a Payments record is
 * stored, and it opens the payment screen. The manual payment button PUTs an XML progress report
 * to the dispatch service on a background task and then opens the rating screen. Both paths copy
 * the trip with its tip and totals into NexTaxiActionParams.TRIP_COMPLETED, and this screen closes
 * with TRIP_COMPLETE once the next screen reports success.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlSerializer;

public class TripCompleteActivity extends NexTaxiActivity implements
RadioGroup.OnCheckedChangeListener, View.OnClickListener, TextWatcher{


	/**
	 * currentTrip is the trip read at creation, and completedTrip is the copy that updateTrip
	 * builds with the chosen tip and totals.
	 */
	private Trip currentTrip, completedTrip;
	private SharedPreferences settings, paymentsPref;
	private RadioGroup mRadioGroup;
	private TextView fareText, tollText, tipsText, totalFareText;
	private EditText tipManualText;
	/**
	 * All amounts are BigDecimal, and totalFare always equals fareBD + tips + tollBD as of the
	 * last calculateTotal call.
	 */
	private BigDecimal totalFare, tips, fareBD, tollBD;
	private RadioButton manualtip;
	private String paymentsRecord;
	private Button buttonPayGAC, buttonPayManual;
	/**
	 * Static, so the id copied in onCreate is shared by every instance and is the progress-id sent
	 * in the XML report.
	 */
	private static String REQUEST_ID = "";
	/**
	 * xmlURL and xmlData are set in onClick before SubmitAsync runs, and the background task reads
	 * them from these fields.
	 */
	private String dispatchAddress, xmlURL, xmlData;
	protected Handler cabHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_complete);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Trip");
		
		settings = getSharedPreferences("NexTaxiPersistent", 0);
		paymentsPref = getSharedPreferences("NexTaxiData", 0);
		REQUEST_ID = NexTaxiActionParams.REQUEST_ID;
		// Falls back to a fixed dispatch address when none has been saved; the report goes to this
		// address with "/progress" appended.
		dispatchAddress = settings.getString("DispatchAddress", "http://dispatch.example:8088/central/service");
		Log.i(TAG, "pointing to: " + dispatchAddress);
		
		paymentsRecord = paymentsPref.getString("Payments", null);
		buttonPayGAC = (Button) findViewById(R.id.gac_payment);
		// The in-app payment path is offered only when a Payments record exists. INVISIBLE still
		// reserves the button's space in the layout.
		if (paymentsRecord != null) {
			buttonPayGAC.setOnClickListener(this);
		} else {
			buttonPayGAC.setVisibility(View.INVISIBLE); // keep Layout we still want that button there
		}
		buttonPayManual = (Button) findViewById(R.id.manual_payment);
		buttonPayManual.setOnClickListener(this);

		currentTrip = NexTaxiActionParams.TRIP_COMPLETED;
		// Before the payment or complete status this only shows a warning. The screen still
		// opens with whatever fare the trip holds.
		if (NexTaxiActionParams.cabStatus != NexTaxiActionParams.CAB_PAYMENT && 
				NexTaxiActionParams.cabStatus != NexTaxiActionParams.CAB_COMPLETE) {
			Toast.makeText(this, "Fare has not been set yet!\r\nPlease wait to arrive at your location.", Toast.LENGTH_LONG).show();
		} 												

		fareBD = currentTrip.getFare();
		tollBD = currentTrip.getToll();

		// If either amount is missing, both are reset to zero, so a fare of 20.00 with no toll
		// would also show a fare of 0.00.
		if (fareBD == null || tollBD == null) {
			fareBD = NexTaxiFragment.ZERO; // initialization
			tollBD = NexTaxiFragment.ZERO; 
		}

		fareText = (TextView) findViewById(R.id.fare);
		fareText.setText((new StringBuilder( NexTaxiFragment.fareFormat.format(fareBD) )));

		tollText = (TextView) findViewById(R.id.toll);
		tollText.setText((new StringBuilder( NexTaxiFragment.fareFormat.format(tollBD) )));

		mRadioGroup = (RadioGroup) findViewById(R.id.tips_group);
		mRadioGroup.setOnCheckedChangeListener(this);

		manualtip = (RadioButton) findViewById(R.id.manualtip);
		manualtip.setOnClickListener(this);

		tipManualText = (EditText) findViewById(R.id.manualtip_text);
		tipManualText.addTextChangedListener(this);
		tipManualText.setOnClickListener(this);

		tipsText = (TextView) findViewById(R.id.tip);
		tips = NexTaxiFragment.ZERO;
		tipsText.setText( NexTaxiFragment.fareFormat.format(tips) );

		totalFareText = (TextView) findViewById(R.id.total_fare);
		// Computes the first total with a zero tip, so the total shows fare plus toll before any
		// choice.
		calculateTotal();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_help, 1, R.string.menu_help)
		.setIcon(R.drawable.ic_action_help)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:  // Respond to the action bar's Up/Home button
			finish();
			break;
		}
		// Only Up finishes the screen, and every item still goes to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the service-progress document: request id, timestamp, device type, id and carrier,
	 * and a progress-disposition element whose code and type attributes are the arguments. Any
	 * serializer failure is rethrown unchecked.
	 */
	private String writeXml(String code, String type) {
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

			serializer.startTag("", "progress-disposition");					
			serializer.attribute("", "code", code);
			serializer.attribute("", "type", type);
			serializer.endTag("", "progress-disposition");
			serializer.endTag("", "service-progress");
			serializer.endDocument();
			return writer.toString();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Worked example: fare 20.00, toll 2.00 and a typed tip of "350" give 20.00 + 3.50 + 2.00 =
	 * 25.50.
	 */
	private void calculateTotal() {

		totalFare = fareBD.add(tips).add(tollBD);
		totalFareText.setText(( new StringBuilder()).append(NexTaxiFragment.fareFormat.format(totalFare) ));
	}
	
	/**
	 * Shows the progress dialog under the tag "dialog", which onPostExecute uses to find and
	 * dismiss it.
	 */
	void showDialog() {
        DialogFragment newFragment = MyDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch(v.getId()){
		// The trip copy must be stored before the payment screen starts, so that TRIP_COMPLETED
		// holds the tip and total at that point.
		case R.id.gac_payment:
			updateTrip(); //Organize the values of this completed trip
			Intent intentPayNow = new Intent(this, TripPaymentActivity.class);
			startActivityForResult(intentPayNow, ResultCodes.REQUEST_PAY_NOW);
			break;

		// Tapping the text field clears the preset tip choice and marks the manual option as
		// selected.
		case R.id.manualtip_text:
			InputMethodManager mgr =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(tipManualText, 0);
			mRadioGroup.check(-1);
			manualtip.setChecked(true);
			break;

		case R.id.manualtip:
			InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(tipManualText, 0);
			mRadioGroup.check(-1);
			tipManualText.setFocusable(true);
			break;
			
		case R.id.manual_payment:
			if (isNetworkAvailable()) {	
				xmlData = writeXml("PAYMENT", "paydriver");
				// Converts every double quote in the serialized text, including those in the XML
				// declaration, into a single quote.
				xmlData = xmlData.replace("\"", "'"); // single quotes around attribute values
				xmlURL = dispatchAddress+"/progress";
				// TRIP_COMPLETE is set before the request is sent; a report that cannot be sent takes
				// it back.
				setResult(ResultCodes.TRIP_COMPLETE);
				// The task takes no arguments and works from xmlURL and xmlData.
				new SubmitAsync().execute();	
			}
			else
				connectionError();
			break;
		}

	}
	
	/**
	 * Only informs the rider. OK just closes the dialog, and the screen stays as it was.
	 */
	private void connectionError() {
		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
		errorBuilder.setIcon(android.R.drawable.stat_notify_error);
		errorBuilder.setTitle("Error");
		errorBuilder.setMessage("You need Internet connection to continue");
		errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {} 
		});
		AlertDialog errorDialog = errorBuilder.show();
		errorDialog.getWindow().getAttributes().dimAmount = 0.80f; // dim level
		errorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // dim behind
	}

	/**
	 * Rebuilds the trip from currentTrip rather than from the shared field. Because of that,
	 * calling this twice after the shared field has been replaced still copies the original trip
	 * values.
	 */
	private void updateTrip() {
		// need to clone the fields recorded
		completedTrip = new Trip(currentTrip.getDateTime(), currentTrip.getPickupAddress(), 
				currentTrip.getDestinationAddress(), currentTrip.getOptions(), currentTrip.getNotes(), 
				currentTrip.isFastcabTrip(), currentTrip.getFleetName() , currentTrip.getVehicleNumber(), 
				currentTrip.getDriverName(), currentTrip.getTravelTime(), currentTrip.getMileage(), totalFare, 0.0f, 0.0f);

		completedTrip.setFare(fareBD);
		completedTrip.setTip(tips);
		completedTrip.setToll(tollBD);
		completedTrip.setTotalFare(totalFare);
		
		// Overwrites the same shared field that onCreate reads currentTrip from.
		NexTaxiActionParams.TRIP_COMPLETED = completedTrip;
	}

	/**
	 * Runs the manual payment report off the UI thread. The progress dialog is up from
	 * onPreExecute until onPostExecute, and a null result means failure.
	 */
	class SubmitAsync extends AsyncTask<String, String, String> {  

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			showDialog();
		}

		protected String doInBackground(String... aurl) {			

			try {   

				Log.i(NexTaxiFragment.TAG, "trying connection");
				url = new URL(xmlURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);    
				// The report is sent as a PUT with a text/xml body encoded as UTF-8.
				connection.setRequestMethod("PUT");
				// set HTTP headers
				connection.setRequestProperty("Content-type", "text/xml");
				outputWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				outputWriter.write(xmlData);
				outputWriter.flush();

			} catch (Exception e) {
				e.printStackTrace();
				if (connection != null)
					connection.disconnect();
				// A failure while opening or writing ends the task with null, which onPostExecute
				// treats as not sent.
				return null;
			}
			Log.i(NexTaxiFragment.TAG, " connection finished");
			// If reading the status throws, response stays null and the report counts as failed,
			// just as a write failure does.
			String response = null;
			try {
				// The response status is only printed; a status read means the report was sent.
				response = connection.getResponseCode()+ " " +connection.getResponseMessage();
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			}  
			connection.disconnect();
			return response;

		}

		protected void onProgressUpdate(String... progress) {  
			Log.d("ANDRO_ASYNC progress",progress[0]);  
		}  

		/**
		 * Reached with null when the report could not be sent: the error is shown and this screen
		 * stays, without TRIP_COMPLETE. Otherwise the rating screen opens.
		 */
		protected void onPostExecute(String response) {
			// The dialog may already be gone, for example after the activity was recreated, so it
			// is looked up by tag and null is allowed.
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
			if (dialog != null)
				dialog.dismiss();
			if (response == null) {
				setResult(RESULT_CANCELED);
				connectionError();
				return;
			}
			// The trip copy is stored only after a successful send, before the rating screen
			// opens.
			updateTrip(); //Organize the values of this completed trip
			Intent intentPayDriver = new Intent(getApplication().getBaseContext(), TripRateActivity.class);
			startActivityForResult(intentPayDriver, ResultCodes.REQUEST_RATE);
			
		}

	}

	/**
	 * Only PAYMENT_COMPLETE from the payment screen or RATE_COMPLETE from the rating screen closes
	 * this screen with TRIP_COMPLETE. Any other result leaves it open to try again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ResultCodes.REQUEST_PAY_NOW){
			switch (resultCode) {
			
			case ResultCodes.PAYMENT_COMPLETE:
				// report back to the caller and close
				setResult(ResultCodes.TRIP_COMPLETE);
				finish();
				break;
			}
		} else if (requestCode == ResultCodes.REQUEST_RATE){
			switch (resultCode) {

			case ResultCodes.RATE_COMPLETE:
				// report back to the caller and close
				setResult(ResultCodes.TRIP_COMPLETE);
				finish();
				break;
			}
		} 
	}

	/**
	 * Public static so the fragment manager can recreate it. It holds no reference to the activity
	 * beyond getActivity.
	 */
	public static class MyDialogFragment extends DialogFragment {

		static MyDialogFragment newInstance() { return new MyDialogFragment(); }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Submitting Choice");
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the rider cannot leave the dialog while the report is in flight.
			progressDialog.setCancelable(false);
			return progressDialog;
		}
	}

	/**
	 * Each preset choice clears the manual field, which fires afterTextChanged with empty text and
	 * briefly sets the tip to zero, and then sets the tip as a fraction of the fare.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// For any other id, such as -1 after onClick clears the group, tips keeps its current
		// value and only the display and total are refreshed.
		switch (checkedId) {
		case R.id.tip1:
			manualtip.setChecked(false);
			manualtip.clearFocus();
			tipManualText.setText("");
			tipManualText.clearFocus();
			tips = fareBD.multiply(NexTaxiFragment.TIP1);
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tipManualText.getWindowToken(), 0);
			break;
		case R.id.tip2:
			manualtip.setChecked(false);
			manualtip.clearFocus();
			tipManualText.setText("");
			tipManualText.clearFocus();
			tips = fareBD.multiply(NexTaxiFragment.TIP2);
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tipManualText.getWindowToken(), 0);
			break;
		case R.id.tip3:
			manualtip.setChecked(false);
			manualtip.clearFocus();
			tipManualText.setText("");
			tipManualText.clearFocus();
			tips = fareBD.multiply(NexTaxiFragment.TIP3);
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(tipManualText.getWindowToken(), 0);
			break;
		}
		// The shown tip is rounded half up to two places, while tips itself keeps the full product
		// used in the total.
		tipsText.setText( NexTaxiFragment.fareFormat.format(tips.setScale(2, BigDecimal.ROUND_HALF_UP)) );
		calculateTotal();
	}

	/**
	 * Reads the typed digits as cents and recomputes the total on every edit, including when the
	 * field is cleared from onCheckedChanged.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String tip = tipManualText.getText().toString();
		if (tip.equals(null)) {
			tips = NexTaxiFragment.ZERO;
		} else {
			String newTip = tip;
			// Pads or splits the digits: "" gives 0.00, "5" gives 0.05, "25" gives 0.25, and
			// "1250" gives "12" + "." + "50" = 12.50.
			int length = tip.length();
			// the typed digits are read as cents
			if (length == 0) {
				newTip = "0.00";
			} else if (length == 1) {
				newTip = "0.0" + newTip;
			} else if (length == 2) {
				newTip = "0." + newTip;
			} else {
				newTip = newTip.substring(0, length-2) + "." + newTip.substring(length-2, length);
			}
			tips = new BigDecimal(newTip);
			tips.setScale(2, BigDecimal.ROUND_HALF_UP);
			tipsText.setText( NexTaxiFragment.fareFormat.format(tips.setScale(2, BigDecimal.ROUND_HALF_UP)) );
		}
		calculateTotal();
	}

	/**
	 * The TextWatcher methods other than afterTextChanged are needed by the interface and do
	 * nothing.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
