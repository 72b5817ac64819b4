package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.tallemex.nextaxi.R;

// User ID input fragment; Uses EditText or CheckBox to gather user info from user input
public class SettingsUserFragment extends NexTaxiFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {
	
	private View view; 
	private EditText textName;
	private EditText textPhone;
	private EditText textEmail;
	private ImageView nameInfo;
	private ImageView phoneInfo;
	private ImageView emailInfo;
	private Button buttonEditPin;
	private Button buttonEditPayment;
	private CheckBox metricToggle;
	// string used to save as name, phone, and email during/after text input
	private String nameString = "";
	private String phoneString = "";
	private String emailString = "";
	// check whether metric is enabled
	private boolean metricEnabled = false;
	private String pinString;
	// used to modify SharedPreferences during save
	private SharedPreferences userPref; 
	private SharedPreferences.Editor editor;
	// resources and drawable used to get graphics, particularly the info icon, before and after text entry
	private Resources resources;
	private Drawable drawable;
    	
    // For creating a new NexTaxiFragment (user input fragment in this case) with the given "num" argument
	int mNum;
    /**
     * Storing num in the arguments bundle lets the fragment read it again in onCreate when it is
     * recreated.
     */
    static SettingsUserFragment newInstance(int num) { 
    	SettingsUserFragment f = new SettingsUserFragment();
        // the fragment's "num" argument is passed in its arguments bundle
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read the "num" argument from the arguments bundle
        mNum = getArguments() != null ? getArguments().getInt("num") : 1; // ternary operator; if the first part is "true",
        // the argument between '?' and ':' will be executed, otherwise (if the first part if "false"), the argument after
        // ':' will be executed
        userPref = getActivity().getSharedPreferences("NexTaxiPersistent", 0); // access persistent SharedPreferences
    }

    // initiates fields for use within the fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.user_options_fragment, container, false); // create the new view
    	textName = (EditText) view.findViewById(R.id.name); // start name EditText 
		// The fields start empty here and are filled from saved preferences in onResume.
		textName.setText("");
		textName.setOnFocusChangeListener(this); // on editing finished, call onFocusChange
		nameInfo = (ImageView) view.findViewById(R.id.name_info); // image of info icon
		nameInfo.setOnClickListener(this);
    	textPhone = (EditText) view.findViewById(R.id.phone); // start phone EditText
		textPhone.setText("");
		textPhone.setOnFocusChangeListener(this); // on editing finished, call onFocusChange
		phoneInfo = (ImageView) view.findViewById(R.id.phone_info); // image of info icon
		phoneInfo.setOnClickListener(this);
    	textEmail = (EditText) view.findViewById(R.id.email); // start email EditText
		textEmail.setText("");
		textEmail.setOnFocusChangeListener(this); // on editing finished, call onFocusChange
		emailInfo = (ImageView) view.findViewById(R.id.email_info); // image of info icon
		emailInfo.setOnClickListener(this);
		metricToggle = (CheckBox) view.findViewById(R.id.metric_toggle); // start metricToggle CheckBox
		metricToggle.setOnCheckedChangeListener(this);
		buttonEditPin = (Button) view.findViewById(R.id.edit_pin); // reference edit pin button
		buttonEditPin.setOnClickListener(this);
		buttonEditPayment = (Button) view.findViewById(R.id.edit_payment); // reference edit payment button
		buttonEditPayment.setOnClickListener(this);
		// Cached so that onResume and onFocusChange can swap the info and reject icons.
		resources = getResources(); 
        return view;
    }
    
    // loads saved user data into fragment
    @Override
    public void onResume() {
    	// Runs on every return to the fragment, so values saved by onPause or changed elsewhere
    	// are reloaded each time.
    	super.onResume();
    	// name
    	nameString = userPref.getString("UserName", "");
    	textName.setText(nameString);
    	if (nameString.equals("")) { // if name is empty, change icon to reject (X) symbol
    		drawable = resources.getDrawable(R.drawable.ic_action_info_reject);
    		nameInfo.setImageDrawable(drawable);
    	}
    	else { // else, change icon to info symbol
    		drawable = resources.getDrawable(R.drawable.ic_action_info);
    		nameInfo.setImageDrawable(drawable);
    	}
    	// phone
    	phoneString = userPref.getString("UserPhone", getPhoneNumber());
    	if (phoneString.equals("")) {
    		phoneString = getPhoneNumber();
    	}
    	textPhone.setText(phoneString);
    	if (phoneString.equals("")) { // if phone number is empty, change icon to reject (X) symbol
    		drawable = resources.getDrawable(R.drawable.ic_action_info_reject);
    		phoneInfo.setImageDrawable(drawable);
    	}
    	else { // else, change icon to info symbol
    		drawable = resources.getDrawable(R.drawable.ic_action_info);
    		phoneInfo.setImageDrawable(drawable);
    	}
    	// email
    	emailString = userPref.getString("UserEmail", "");
    	textEmail.setText(emailString);
    	// An empty email leaves the icon as it was; onFocusChange shows reject for empty input.
    	if (!emailString.equals("")) { // if email is nonempty, change icon to info symbol (error checking for email occurs in onFocusChange)
    		drawable = resources.getDrawable(R.drawable.ic_action_info);
    		emailInfo.setImageDrawable(drawable);
    	}
    	// metric toggle
    	metricEnabled = userPref.getBoolean("MetricPref", false);
    	// When the box changes state, this fires onCheckedChanged, which sets metricEnabled to the
    	// same value and also vibrates.
    	metricToggle.setChecked(metricEnabled);
    	// The pin is re-read on each resume, so one set or changed in PinModifyActivity is used by
    	// the next authentication.
    	pinString = userPref.getString("Pin", "");
    }
    
    // saves information when the user does something else (pause)
    @Override
    public void onPause() {
    	// The fields are saved before super.onPause, on every pause, including when this fragment
    	// starts the pin or payment activity.
    	save(); // save data
    	super.onPause();
    }
    
    /**
     * getLine1Number can return null when the number is unknown; getPhoneNumber handles that.
     */
    private String getMyPhoneNumber() {
	    TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
	    return mTelephonyMgr.getLine1Number();
	} 

	// device phone number without a leading "+1", or empty if unavailable
	private String getPhoneNumber() {
	    String phoneNumber = "";
	    // Each call queries TelephonyManager again, so the number is fetched twice here.
	    if (getMyPhoneNumber() != null) {
	    	phoneNumber = getMyPhoneNumber();
	    	// Only the "+1" prefix is stripped: "+15551234567" becomes "5551234567". Other country
	    	// codes are kept as they are.
	    	phoneNumber = phoneNumber.startsWith("+1") ? phoneNumber.substring(2) : phoneNumber;
	    }
	    return phoneNumber;
	}
    
    // saves strings as user data and metric checkbox value as data for metric preference 
    private void save() {
    	// Values are read from the fields at save time, not from the strings kept by
    	// onFocusChange.
    	nameString = textName.getText().toString(); // get name
    	phoneString = textPhone.getText().toString(); // get phone
    	emailString = textEmail.getText().toString(); // get email
    	editor = userPref.edit(); // write to SharedPreferences
    	editor.putString("UserName", nameString);
    	editor.putString("UserPhone", phoneString);
    	editor.putString("UserEmail", emailString);
    	editor.putBoolean("MetricPref", metricEnabled);
    	// commit() writes synchronously on the calling thread. Its boolean result is not checked,
    	// and "Pin" is not written here.
    	editor.commit(); // commit changes
    }
    
    // checks the validity of an email address string
    boolean validEmail(String email) {
    	return email.matches("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+"); // this is the regex string
    }

	private void authenticatePin(String passwd) {
	    // The entered text is compared with the pin loaded in the last onResume.
	    if (!passwd.equals(pinString)) {
	    	Toast.makeText(getActivity(), "Wrong password", Toast.LENGTH_LONG).show();
	    } else {
	    	// The shared static is set before the activity is started.
	    	NexTaxiActionParams.pinModifyType = NexTaxiActionParams.EDIT_TYPE; // modify existing pin
			Intent intentEditPin = new Intent(getActivity(), PinModifyActivity.class); 
			startActivity(intentEditPin); 
	    }
	}
	
	private void authenticatePayment(String passwd) {
	    if (!passwd.equals(pinString)) {
	    	Toast.makeText(getActivity(), "Wrong password", Toast.LENGTH_LONG).show();
	    } else {
	    	Intent intentEditPayments = new Intent(getActivity(), PaymentTypesActivity.class);
			startActivity(intentEditPayments);
	    }
	}

	@Override
	public void onClick(View view) {
		// With FLAG_IGNORE_GLOBAL_SETTING, the device vibrates even if the user has turned haptic
		// feedback off system-wide.
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch(view.getId()) {
			case R.id.name_info:
		    	new AlertDialog.Builder(getActivity()) // new pop up information message
		    	.setIcon(android.R.drawable.ic_dialog_info)
		    	.setTitle("Info")
		    	.setMessage(getActivity().getString(R.string.name_info))
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() { // ok button

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
		        }).show(); // show!
		    	break;
			case R.id.phone_info:
		    	new AlertDialog.Builder(getActivity())
		    	.setIcon(android.R.drawable.ic_dialog_info)
		    	.setTitle("Info")
		    	.setMessage(getActivity().getString(R.string.phone_info))
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() { // ok button

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
		        }).show();
		    	break;
			case R.id.email_info:
		    	new AlertDialog.Builder(getActivity())
		    	.setIcon(android.R.drawable.ic_dialog_info)
		    	.setTitle("Info")
		    	.setMessage(getActivity().getString(R.string.email_info))
		    	.setPositiveButton("OK", new DialogInterface.OnClickListener() { // ok button

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
		        }).show();
		    	break;
			case R.id.edit_pin:
                // With no pin stored, pin creation opens directly with type 1, without
                // authentication.
                if (pinString.equals("")) {
                	NexTaxiActionParams.pinModifyType = NexTaxiActionParams.ADD_TYPE; // set a new pin
                	Intent intentEditPin = new Intent(getActivity(), PinModifyActivity.class); 
        			startActivity(intentEditPin); 
                } else {
	            	// It is declared final so the anonymous listener can read what was typed.
	            	final EditText input = new EditText(getActivity());
	            	new AlertDialog.Builder(getActivity())
	            	.setTitle("Authentication Required")
	            	.setMessage("Please enter your pin")
	            	.setView(input)
	            	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						    String value = input.getText().toString();
						    authenticatePin(value);
					    }
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						    // Canceled.
					    }
					}).show();
                }
				break;
			case R.id.edit_payment:
                // Payment editing needs a pin first and then a non-empty name, in that order. The
                // name check uses the current field text, not the saved value.
                if (pinString.equals("")) {
                	Toast.makeText(getActivity(), "Please setup a pin first", Toast.LENGTH_SHORT).show();
                } else if (textName.getText().toString().equals("")){ // if name is empty
					Toast.makeText(getActivity(), getActivity().getString(R.string.name_error_info), Toast.LENGTH_LONG).show();
                } else {
	            	final EditText input = new EditText(getActivity());
	            	new AlertDialog.Builder(getActivity())
	            	.setTitle("Authentication Required")
	            	.setMessage("Please enter your pin")
	            	.setView(input)
	            	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						    String value = input.getText().toString();
						    authenticatePayment(value);
					    }
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						    // Canceled.
					    }
					}).show();
                }
				break;
			default:
				break;
		}
	}

	@Override
	// sets metric enabled value to isChecked
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires for every checked change, including the setChecked call in onResume, not only for
		// taps.
		buttonView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		if (buttonView.getId() == R.id.metric_toggle) {
			metricEnabled = isChecked;
		}
	}

	@Override
	// when focus is changed from a text field, validate changes (and inform the user if they are invalid)
	public void onFocusChange(View view, boolean focused) {
		// All three strings are refreshed whichever field changed focus. Validation runs only when
		// a field loses focus.
		nameString = textName.getText().toString(); // get name string
		phoneString = textPhone.getText().toString(); // get phone string
		emailString = textEmail.getText().toString(); // get email string
		if (view.getId() == textName.getId()) { // if the focused EditText is nameEdit, validate
			if (!focused) {
				if (nameString.equals("")) { // if the name is empty, inform the user
					drawable = resources.getDrawable(R.drawable.ic_action_info_reject); // change icon
					nameInfo.setImageDrawable(drawable);
					Toast.makeText(getActivity(), getActivity().getString(R.string.name_error_info), Toast.LENGTH_LONG).show();
				}
				else {
					drawable = resources.getDrawable(R.drawable.ic_action_info); // reset icon to info symbol
					nameInfo.setImageDrawable(drawable);
				}
			}
		} else if (view.getId() == textPhone.getId()) { // if the focused view is phoneEdit, validate 
			if (!focused) {
				if (phoneString.equals("")) { // if the phone string is empty, inform user
					drawable = resources.getDrawable(R.drawable.ic_action_info_reject);
					phoneInfo.setImageDrawable(drawable);
					Toast.makeText(getActivity(),
							"Please enter a phone number in case the driver needs to contact you.", Toast.LENGTH_LONG).show();
				}
				else {
					drawable = resources.getDrawable(R.drawable.ic_action_info);
					phoneInfo.setImageDrawable(drawable); // reset icon to info symbol
				}
			}
		} else if (view.getId() == textEmail.getId()) { // if the focused view is emailEdit, validate
			if (!focused) {
				// An empty email fails the regex, so leaving the field empty shows the reject icon
				// and a toast.
				if (validEmail(emailString)) { // if the email is valid, reset icon to info symbol
					drawable = resources.getDrawable(R.drawable.ic_action_info);
					emailInfo.setImageDrawable(drawable);
				}
				else { // else, inform the user
					drawable = resources.getDrawable(R.drawable.ic_action_info_reject); // change icon
					emailInfo.setImageDrawable(drawable);
					Toast.makeText(getActivity(), getActivity().getString(R.string.email_error_info), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
