/*
 * Shows the details of one finished trip, read from NexTaxiActionParams.TRIP_RECENT, which is used
 * without a null check and so must be set before this activity starts. Three buttons act on the
 * trip. Recall opens a call dialog. Repeat and return copy the trip's addresses, options and notes
 * into the shared NexTaxiActionParams fields, open TripConfirmActivity and close this screen. A
 * fast cab trip shows no destination and leaves destinationAddress null, which both trip buttons
 * handle with an empty address string.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.math.BigDecimal;

public class RecentActivity extends NexTaxiActivity implements View.OnClickListener {

	private float cabRating, driverRating;
	private TextView textFleetName, textVehicleNumber, textDriverName, textTravelTime, textMileage, textFare, textFromAddress, textToAddress, textCabOptions, textNotes, textCabRating, textDriverRating;
	private String fleetNameString, vehicleNumberString, driverNameString, travelTimeString, pickupAddressString, destinationAddressString, cabOptionsString, notesString;
	private Trip recentTrip;
	private Button buttonRecall, buttonRepeat, buttonReturn;
	private BigDecimal totalFare;
	private boolean metric;
	/**
	 * destinationAddress stays null for fast cab trips, because onCreate fills it only for other
	 * trips.
	 */
	private UsAddress pickupAddress, destinationAddress;
	private double mileage;
	private SharedPreferences userPref;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent);
        
        userPref = getSharedPreferences("NexTaxiPersistent", 0);
        // Distance units come from the persistent preferences; with no saved choice the screen
        // shows miles.
        metric = userPref.getBoolean("MetricPref", false);
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setTitle("Recent Trip");
    	
        buttonRecall = (Button) findViewById(R.id.recall);
        buttonRecall.setOnClickListener(this);
        
        buttonRepeat = (Button) findViewById(R.id.repeat_trip);
        buttonRepeat.setOnClickListener(this);
        
        buttonReturn = (Button) findViewById(R.id.return_trip);
        buttonReturn.setOnClickListener(this);
        
        recentTrip = NexTaxiActionParams.TRIP_RECENT;
        
        textFromAddress = (TextView) findViewById(R.id.from_address_text);
        pickupAddress = recentTrip.getPickupAddress();
        pickupAddressString = pickupAddress.toString(pickupAddress);
        textFromAddress.setText(pickupAddressString);
        
        textToAddress = (TextView) findViewById(R.id.to_address_text);
        // A fast cab trip has no destination to show, so the field is blanked.
        if (recentTrip.isFastcabTrip()) {
        	textToAddress.setText("");
        }
        else {
        	destinationAddress = recentTrip.getDestinationAddress();
        	destinationAddressString = destinationAddress.toString(destinationAddress);
            textToAddress.setText(destinationAddressString);
        }
        
        textCabOptions = (TextView) findViewById(R.id.options_text);
        cabOptionsString = recentTrip.getOptions();
        textCabOptions.setText(cabOptionsString);
        
        textNotes = (TextView) findViewById(R.id.notes_text);
        notesString = recentTrip.getNotes();
        textNotes.setText(notesString);
        
        textFleetName = (TextView) findViewById(R.id.fleet_name);
        fleetNameString = recentTrip.getFleetName();
        textFleetName.setText(fleetNameString);
        
        textVehicleNumber = (TextView) findViewById(R.id.vehicle_number);
        vehicleNumberString = recentTrip.getVehicleNumber();
        textVehicleNumber.setText(vehicleNumberString);
        
        textDriverName = (TextView) findViewById(R.id.driver_name);
        driverNameString = recentTrip.getDriverName();
        textDriverName.setText(driverNameString);
        
        textTravelTime = (TextView) findViewById(R.id.total_time);
        travelTimeString = recentTrip.getTravelTime();
        textTravelTime.setText(travelTimeString);
        
        textMileage = (TextView) findViewById(R.id.total_distance);
        mileage = recentTrip.getMileage();
        // With metric on, the stored mileage is shown as kilometres. Otherwise it is converted
        // with NexTaxiFragment.convertToMiles and rounded to one decimal place before " miles" is
        // added.
        if (metric) {
        	textMileage.setText(Double.toString(mileage) + " km");
        }
        else {
        	textMileage.setText(Double.toString(NexTaxiFragment.Round(NexTaxiFragment.convertToMiles(mileage), 1)) + " miles");
        }
        
        textFare = (TextView) findViewById(R.id.total_fare);
        totalFare = recentTrip.getTotalFare();
        textFare.setText(NexTaxiFragment.fareFormat.format(totalFare));
        
        textCabRating = (TextView) findViewById(R.id.cab_rating);
        cabRating = recentTrip.getCabRating();
        // Ratings are shown out of five, so a rating of 4.5 reads "4.5/5.0".
        textCabRating.setText(Float.toString(cabRating) + "/5.0");
        
        textDriverRating = (TextView) findViewById(R.id.driver_rating);
        driverRating = recentTrip.getDriverRating();
        textDriverRating.setText(Float.toString(driverRating) + "/5.0");
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The help item always sits in the action bar, with its label when there is room.
    	menu.add(0, R.id.menu_help, 0, R.string.menu_help)
        .setIcon(R.drawable.ic_action_help)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // This is called when the Home (Up) button is pressed
	        // in the Action Bar.
	    	NexTaxiFragment.clearTripDetails();
	        finish();
	        break;
	    case R.id.menu_help:
	    	// The help topic is set before the shared help screen starts so that it shows help for
	    	// this page.
	    	NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_RECENT_ITEM;
	    	Intent intentHelp = new Intent(this, HelpActivity.class);
	    	startActivity(intentHelp);
            break;
	    default:
	        break;
	    }
	        
	    // The superclass is called after the switch, so home and help selections are passed on
	    // too.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Every button on this screen gives haptic feedback, including ones the switch does not
		// handle.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		
		switch (v.getId()) {
	    case R.id.recall:
	    	// Builds a dialog describing the cab. "Call" opens the dialer with the number filled
	    	// in through ACTION_DIAL, which does not place the call itself, and "Cancel" only
	    	// closes the dialog.
	    	String message = "";
	    	
	    	message += "Fleet: " + "DEMO" + "\n";
	    	message += "Driver: " + recentTrip.getDriverName() + "\n";
	    	message += "Cab Number: " + "1-800-555-0100" + "\n";
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recall Cab")
            .setMessage(message)
            .setPositiveButton("Call",
              new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
            	  	Intent dialDispatch=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:1-800-555-0100"));
				  	dialDispatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  	startActivity(dialDispatch);
              }
            })
            .setNegativeButton("Cancel",
              new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                  /* User clicked Cancel */
                }
            })
            .show();
		    break;
		case R.id.repeat_trip:
	    	// Repeat keeps the original direction, copying both the display string and the
	    	// UsAddress for pickup and destination.
	    	NexTaxiActionParams.PICKUP_ADDRESS = pickupAddress.toString(pickupAddress);
	    	NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
	    	
	    	// With no destination, the text is empty and ADDRESS_DESTINATION is set to null.
	    	if(destinationAddress == null) {
				  NexTaxiActionParams.DESTINATION_ADDRESS = "";
			}
			else {
				NexTaxiActionParams.DESTINATION_ADDRESS = destinationAddress.toString(destinationAddress);
			}
	    	NexTaxiActionParams.ADDRESS_DESTINATION = destinationAddress;
	    	NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;
	    	NexTaxiActionParams.CAB_NOTES = notesString;
	    	// Only fast cab trips change tripType; other trips keep the value the shared field
	    	// already holds.
	    	if (recentTrip.isFastcabTrip()) {
	    		NexTaxiActionParams.tripType = NexTaxiActionParams.QUICK_REQUEST_TYPE;
	    	}
	    	NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.RECENT_TYPE;
	    	Intent intentRepeat = new Intent(this, TripConfirmActivity.class);
			startActivity(intentRepeat);
	    	// finish removes this screen, so pressing back on the confirm screen does not return
	    	// here.
	    	finish();
		  	break;
		case R.id.return_trip:
	    	// Return swaps the addresses: the old destination becomes the pickup and the old
	    	// pickup becomes the destination. For a fast cab trip this leaves the pickup text
	    	// empty and ADDRESS_PICKUP null.
	    	if(destinationAddress == null) {
				  NexTaxiActionParams.PICKUP_ADDRESS = "";
			}
			else {
				NexTaxiActionParams.PICKUP_ADDRESS = destinationAddress.toString(destinationAddress);
			}
	    	NexTaxiActionParams.ADDRESS_PICKUP = destinationAddress;
	    	NexTaxiActionParams.DESTINATION_ADDRESS = pickupAddress.toString(pickupAddress);
	    	NexTaxiActionParams.ADDRESS_DESTINATION = pickupAddress;
	    	NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;
	    	NexTaxiActionParams.CAB_NOTES = notesString;
	    	// Unlike repeat, return never changes tripType.
	    	NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.RECENT_TYPE;
	    	Intent intentReturn = new Intent(this, TripConfirmActivity.class);
			startActivity(intentReturn);
	    	finish();
		  	break;
	    default:
	    	break;
		}
		
	}
	
}
