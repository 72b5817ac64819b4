/*
 * Shows one favorite trip and offers to repeat it, reverse it or edit it. The trip is read from
 * the shared static NexTaxiActionParams.FAVORITE_TRIP, which must be set before this activity
 * starts. Repeat and return copy the trip into the static NexTaxiActionParams fields and open
 * TripConfirmActivity, with pickup and destination swapped for return. Edit hands the favorite to
 * FavoriteModifyActivity. Each button ends by finishing this screen.
 */
package com.tallemex.nextaxi.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

public class FavoriteActivity extends NexTaxiActivity implements View.OnClickListener {
	
	private Favorite favorite;
	private String favoriteName;
	private TextView textName;
	private UsAddress pickupAddress;
	private String pickupAddressString;
	private TextView textFromAddress;
	private UsAddress destinationAddress;
	private String destinationAddressString;
	private TextView textToAddress;
	private String cabOptionsString;
	private TextView textCabOptions;
	private String notesString;
	private TextView textNotes;
	private Button buttonRepeat;
	private Button buttonReturn;
	private Button buttonEdit;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.favorite);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Favorite"); 
		        
		buttonRepeat=(Button)findViewById(R.id.repeat_trip);
		buttonRepeat.setOnClickListener(this);
		buttonReturn=(Button)findViewById(R.id.return_trip);
		buttonReturn.setOnClickListener(this);
		buttonEdit=(Button)findViewById(R.id.edit);
		buttonEdit.setOnClickListener(this);
		
		// The favorite arrives through a static field rather than the intent, so a null value here
		// fails at getName() below.
		favorite = NexTaxiActionParams.FAVORITE_TRIP;
		
		textName = (TextView) findViewById(R.id.favorite_name_text);
		favoriteName = favorite.getName();
		textName.setText(favoriteName);
		
		textFromAddress = (TextView) findViewById(R.id.from_address_text);
		pickupAddress = favorite.getPickupAddress();
		// The pickup address is required. Only the destination is checked for null.
		pickupAddressString = pickupAddress.toString(pickupAddress);
		textFromAddress.setText(pickupAddressString);	
		
		textToAddress = (TextView) findViewById(R.id.to_address_text);
		destinationAddress = favorite.getDestinationAddress();
		// A favorite without a destination shows an empty "to" field.
		if (destinationAddress == null) {
			textToAddress.setText("");
		} else {
			destinationAddressString = destinationAddress.toString(destinationAddress);
			textToAddress.setText(destinationAddressString);
		}
		
		textCabOptions = (TextView) findViewById(R.id.options_text);
		cabOptionsString = favorite.getOptions();
		textCabOptions.setText(cabOptionsString);
		
		textNotes = (TextView) findViewById(R.id.notes_text);
		notesString = favorite.getNotes();
		textNotes.setText(notesString);
	 }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {        
        menu.add(0, R.id.menu_help, 0, R.string.menu_help)
        .setIcon(R.drawable.ic_action_help)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		Intent intent;
	    switch (item.getItemId()) {
        case android.R.id.home:
        	// Up discards any trip details collected so far before leaving.
        	NexTaxiFragment.clearTripDetails();
        	finish();
            break;
	    case R.id.menu_help:
	    	// The help topic is passed through a static field instead of an intent extra.
	    	NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_FAVORITE_ITEM;
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
	        break;
	    }
	    // The superclass handler runs for every item, including the ones handled above.
	    return super.onOptionsItemSelected(item); 
	}
	
	@Override
    public void onClick(View view) {
		Intent intentRepeat;
		Intent intentReturn;
		Intent intentEdit;
		
		// FLAG_IGNORE_GLOBAL_SETTING makes the press vibrate even when haptic feedback is turned
		// off in system settings.
		view.performHapticFeedback(
				HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		
		switch (view.getId()) {
			case R.id.repeat_trip:
				
				// Both the display string and the UsAddress object are set for pickup and
				// destination.
				NexTaxiActionParams.PICKUP_ADDRESS = pickupAddress.toString(pickupAddress);
				NexTaxiActionParams.ADDRESS_PICKUP = pickupAddress;
				// With no destination, the trip becomes a quick request with an empty destination
				// string. Otherwise tripType keeps whatever value it already had.
				if (destinationAddress == null) {
					NexTaxiActionParams.DESTINATION_ADDRESS = "";
					NexTaxiActionParams.tripType = NexTaxiActionParams.QUICK_REQUEST_TYPE;
				} else {
					NexTaxiActionParams.DESTINATION_ADDRESS = destinationAddress.toString(destinationAddress);
				}				
				// The address object is copied even when it is null.
				NexTaxiActionParams.ADDRESS_DESTINATION = destinationAddress;
				NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;	
				NexTaxiActionParams.CAB_NOTES = notesString;	
		        NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.CUSTOM_TYPE;
				
				intentRepeat = new Intent(this, TripConfirmActivity.class);
				startActivity(intentRepeat);
				finish();
				break;
			
			case R.id.return_trip:
				
				// The return trip swaps the ends: the saved destination becomes the pickup. For
				// example, a favorite from A to B gives pickup B and destination A. With no saved
				// destination, the pickup string is empty, ADDRESS_PICKUP is null, and tripType is
				// left unchanged.
				if (destinationAddress == null) {
					NexTaxiActionParams.PICKUP_ADDRESS = "";
				} else {
					NexTaxiActionParams.PICKUP_ADDRESS = destinationAddress.toString(destinationAddress);
				}
				NexTaxiActionParams.ADDRESS_PICKUP = destinationAddress;
				// The saved pickup becomes the destination.
				NexTaxiActionParams.DESTINATION_ADDRESS = pickupAddress.toString(pickupAddress);
				NexTaxiActionParams.ADDRESS_DESTINATION = pickupAddress;
				NexTaxiActionParams.CAB_OPTIONS = cabOptionsString;	
				NexTaxiActionParams.CAB_NOTES = notesString;	
		        NexTaxiActionParams.tripInvokeType = NexTaxiActionParams.CUSTOM_TYPE;
				
				intentReturn = new Intent(this, TripConfirmActivity.class);
				startActivity(intentReturn);
				finish();
				break;
				
			case R.id.edit:
				// The same favorite is stored back so the edit screen can read it from the shared
				// field.
				NexTaxiActionParams.FAVORITE_TRIP = favorite;
				// EDIT_TYPE marks this as a change to an existing favorite.
				NexTaxiActionParams.favoriteModifyType = NexTaxiActionParams.EDIT_TYPE;			
				intentEdit = new Intent(this, FavoriteModifyActivity.class);
				startActivityForResult(intentEdit, ResultCodes.REQUEST_EDIT_FAVORITE);
				finish();
				break;

		default:
        	break;
		}
	}

}
