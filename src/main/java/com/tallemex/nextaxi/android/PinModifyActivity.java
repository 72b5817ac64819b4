/*
 * Lets the user set or change the pin stored under "Pin" in the NexTaxiPersistent preferences. On
 * save, validate copies both fields into strings, then the length and match checks run. In edit
 * mode, every saved card number in the "Payments" record is decrypted with the old pin and
 * encrypted again with the new one before the new pin is stored. Whether this is an edit is read
 * from the static NexTaxiActionParams.pinModifyType, which must be set before the activity starts.
 */
package com.tallemex.nextaxi.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.android.encryption.Encryption;

public class PinModifyActivity extends NexTaxiActivity implements
		CompoundButton.OnCheckedChangeListener {

	private EditText newPin;
	private EditText newPinReentry;
	/**
	 * Filled by validate from the edit texts; the save handler reads these strings only after
	 * calling validate.
	 */
	private String newPinString;
	private String newPinReentryString;
	private String oldPinString;
	private CheckBox hideCharacters;


	private SharedPreferences settings;
	private SharedPreferences userPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_modify);
		settings = getSharedPreferences("NexTaxiData",
				MODE_PRIVATE);
		userPref = getSharedPreferences("NexTaxiPersistent", MODE_PRIVATE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Pin Setup");

		// Initializing Edit Texts
		newPin = (EditText) findViewById(R.id.pin);
		newPinReentry = (EditText) findViewById(R.id.pin_rentry);
		// Initializing Buttons
		hideCharacters = (CheckBox) findViewById(R.id.hide_chars);

		// The listener is registered before setChecked(true), so a change to checked runs
		// onCheckedChanged and masks both fields; the box is then hidden, which leaves the masking
		// on.
		hideCharacters.setOnCheckedChangeListener(this);
		hideCharacters.setChecked(true);
		hideCharacters.setVisibility(android.view.View.GONE);

		
		// Only edit mode needs the old pin, to decrypt existing card numbers; it defaults to an
		// empty string when no pin is stored.
		if (NexTaxiActionParams.pinModifyType == NexTaxiActionParams.EDIT_TYPE) {
			oldPinString = userPref.getString(
					"Pin", "");
		}

		newPin.setText("");
		newPinString = "";
		newPinReentry.setText("");
		newPinReentryString = "";

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menu.add(0, R.id.menu_save, 1, R.string.menu_save)
		   .setIcon(R.drawable.ic_action_ok)
		   .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		case R.id.menu_save: {
			if (validate()) {
				// Rejects the entry when both values are 3 characters or shorter, or both are 9 or
				// longer. Example: "1234" entered twice passes; "123" entered twice is refused;
				// "123" and "12345" pass this check but fail the match test below. A saved pin is
				// therefore 4 to 8 characters long.
				if (!(newPinString.length() <= 3 && newPinReentryString.length() <= 3
						|| newPinString.length() >= 9 && newPinReentryString.length() >= 9)) {
					if (newPinString.equals(newPinReentryString)) {


						if(NexTaxiActionParams.pinModifyType == NexTaxiActionParams.EDIT_TYPE){

							String savedPaymentsRecord = settings.getString(
									"Payments", null);

							if (savedPaymentsRecord != null) {
								String[] payments = savedPaymentsRecord.split("\\|");
								if (payments != null && payments.length > 0
										&& !payments.equals("")) {
									// Both arrays are sized to the number of "|"-separated
									// entries, and each entry's fields are read by position as
									// type, number, CVN, expiry.
									Payment[] oldPaymentMethods = new Payment[payments.length];
									Payment[] newPaymentMethods = new Payment[payments.length];

									int i =0;
									for (String s : payments) {
										String[] payment = s.split(",");
										if (payment != null && payment.length > 0) {
											String type = payment[0];
											String numberString = payment[1];
											String cvnString = payment[2];
											String expiryString = payment[3];

											Payment newPaymentMethod = new Payment(type, numberString,
													cvnString, expiryString);
											oldPaymentMethods[i] = newPaymentMethod;
											i++;
										}
									}

									// Re-encrypt every saved card number with the new pin
									String encryptedNumber = "";
									for(int j=0; j<payments.length;j++){
										try {
											// If decrypting or encrypting throws, the stored
											// number is kept as it was, so that card stays under
											// its previous encryption.
											String decryptedNumber = Encryption.decrypt(oldPinString, oldPaymentMethods[j].getNumber());
											encryptedNumber = Encryption.encrypt(newPinString, decryptedNumber);
										} catch (Exception e) {
											e.printStackTrace();
											encryptedNumber = oldPaymentMethods[j].getNumber();
										}
										newPaymentMethods[j] = new Payment(oldPaymentMethods[j].getType(),encryptedNumber,oldPaymentMethods[j].getCVN(),oldPaymentMethods[j].getExpiry());
										String savedPaymentRecord = newPaymentMethods[j].formatForSave(newPaymentMethods[j]);

										// The record is rebuilt in the same order and joined by
										// "|", which is the format PaymentTypesActivity parses.
										if(j==0){
											savedPaymentsRecord = savedPaymentRecord;
										}else{
											savedPaymentsRecord = savedPaymentsRecord + "|" + savedPaymentRecord;
										}
									}
									// Inside the edit branch, the rewritten card record is
									// committed before the new pin.
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putString("Payments",
											savedPaymentsRecord);
									editor.commit();

								}
							}
						}
						// Reached in both add and edit mode once the two pins match.
						SharedPreferences.Editor editor = userPref
								.edit();
						editor.putString("Pin",
								newPinString);
						editor.commit();

						finish();
					} else {
						Toast.makeText(this, "Pins do not match",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(this, "Pin is not the right length",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(this, "Please fill in all fields",
						Toast.LENGTH_SHORT).show();
			}
			break;
			}

	    case android.R.id.home:
	    	// app icon in action bar clicked; go home
	    	finish();
	    	break;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * As a side effect, reads both fields into newPinString and newPinReentryString, then reports
	 * whether both are non-empty.
	 */
	private boolean validate() {

		newPinString = newPin.getText().toString();
		newPinReentryString = newPinReentry.getText().toString();

		return !(newPinString.equals("") || newPinString.equals(null)
				|| newPinReentryString.equals("") || newPinReentryString
				.equals(null));

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.hide_chars) {
			// Both branches keep numeric input; only the checked state adds password masking.
			if (buttonView.isChecked()) {
				newPin.setInputType(InputType.TYPE_CLASS_NUMBER);
				newPin.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				newPinReentry.setInputType(InputType.TYPE_CLASS_NUMBER);
				newPinReentry.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

			} else {
				newPin.setInputType(InputType.TYPE_CLASS_NUMBER);
				newPinReentry.setInputType(InputType.TYPE_CLASS_NUMBER);

			}
		}

	}

}
