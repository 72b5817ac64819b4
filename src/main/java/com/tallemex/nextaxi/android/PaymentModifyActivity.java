/*
 * Adds or edits a saved card. In edit mode the form is prefilled from
 * NexTaxiActionParams.PAYMENT_CURRENT, and the spinner sets the card type. On save, the fields are
 * validated and the number's prefix, length and Luhn checksum are checked against the chosen type.
 * The number is then encrypted with the stored PIN, and the entry is written into the
 * "|"-separated "Payments" preference. An edit replaces the old entry's formatted text in place; a
 * new card is appended.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.android.encryption.Encryption;

public class PaymentModifyActivity extends NexTaxiActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * settings holds the saved payments record; userPref supplies the PIN that is passed to
	 * Encryption.encrypt.
	 */
	private SharedPreferences settings, userPref;

	private Payment paymentModify;
	private String number;
	private String cvn;
	private String expiry;
	private String pinString;
	private EditText cardNumber;
	private EditText cardCVN;
	private EditText cardExpiry;
	private ImageView cvnInfo;
	private Spinner paymentTypeSpinner;
	/**
	 * Static and set by onItemSelected, because the static validCC compares the detected card type
	 * against it.
	 */
	private static String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_modify);

		settings = getSharedPreferences("NexTaxiData", MODE_PRIVATE);
		userPref = getSharedPreferences("NexTaxiPersistent", MODE_PRIVATE);
		pinString = userPref.getString("Pin", "");
		
		// In edit mode the number field shows NexTaxiFragment.hideNumber's output, and the CVN
		// always starts empty, so validate fails until the user types one.
		if (NexTaxiActionParams.paymentModifyType == NexTaxiActionParams.EDIT_TYPE) {
			paymentModify = NexTaxiActionParams.PAYMENT_CURRENT;
			number = NexTaxiFragment.hideNumber(paymentModify);
			expiry = paymentModify.getExpiry();
		} else {
			number = "";
			expiry = "";
		}
		cvn = "";

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Payment Setup");

		cardNumber = (EditText) findViewById(R.id.card_num);
		cardNumber.setText(number);
		cardCVN = (EditText) findViewById(R.id.card_cvn);
		cardCVN.setText(cvn);
		cvnInfo = (ImageView) findViewById(R.id.cvn_info);
		cvnInfo.setOnClickListener(this);
		cardExpiry = (EditText) findViewById(R.id.card_expiry);
		cardExpiry.setText(expiry);
		paymentTypeSpinner = (Spinner) findViewById(R.id.payment_type);
		paymentTypeSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> paymentTypes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, NexTaxiFragment.PAYMENT_TYPES);
		paymentTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		paymentTypeSpinner.setAdapter(paymentTypes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_save, 1, R.string.menu_save).setIcon(R.drawable.ic_action_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
   	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
					finish();
					break;
				}
			case R.id.menu_save: {
					// validate runs first because it reloads number, cvn and expiry from the
					// fields, and validCC then checks the space-stripped number.
					if (!validate()) {
						Toast.makeText(PaymentModifyActivity.this, "Please fill in all information", Toast.LENGTH_SHORT).show();
					} else if (validCC(number)) {
						String encryptedNumber = "";
						try {
							encryptedNumber = Encryption.encrypt(pinString, number);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Payment newPayment = new Payment(type, encryptedNumber, cvn, expiry);
						String savedData = newPayment.formatForSave(newPayment);
						String savedPaymentsRecord = settings.getString("Payments", "");
						// Plain substring search over the whole record: any stored text containing
						// this exact line counts as a duplicate, including the entry being edited
						// if nothing changed.
						if (savedPaymentsRecord.contains(savedData)) {
							Toast.makeText(PaymentModifyActivity.this, "Payment type already exists", Toast.LENGTH_SHORT).show();
						} else {
							// An edit swaps the old entry's formatted text for the new one; a new
							// card starts the record or is appended with "|", so "A|B" becomes
							// "A|B|C".
							if (paymentModify != null)
								savedPaymentsRecord = savedPaymentsRecord.replace(paymentModify.formatForSave(paymentModify), savedData);
							else if (savedPaymentsRecord == "")
								savedPaymentsRecord = savedData;
							else
								savedPaymentsRecord += "|" + savedData;
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("Payments", savedPaymentsRecord);
							editor.commit();
							finish();
						}
					} else {
						Toast.makeText(PaymentModifyActivity.this, "Invalid credit card", Toast.LENGTH_SHORT).show();
					}
					break;
				}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes spaces from the number only, so "4111 1111 1111 1111" is checked as 16 digits;
	 * returns false if any of the three fields is empty.
	 */
	private boolean validate() {
		number = cardNumber.getText().toString();
		number = number.replace(" ", "");
		cvn = cardCVN.getText().toString();
		expiry = cardExpiry.getText().toString();

		if (number.equals("") || number.equals(null) || cvn.equals("") || cvn.equals(null) || expiry.equals("") || expiry.equals(null)) {
			return false;
		}
		return true;
	}

	public void onClick(View view) {
		// Vibrates with the long-press pattern even when haptic feedback is turned off
		// system-wide.
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (view.getId()) {
			case R.id.cvn_info: {
					new AlertDialog.Builder(PaymentModifyActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle("Info")
						.setMessage("American Express: located on the front of your card\n\n" + "Visa and MasterCard: located on the back of your card")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {}
						})
						.show();
					break;
				}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
		// The spinner position indexes NexTaxiFragment.PAYMENT_TYPES directly, the same array the
		// adapter was built from.
		type = NexTaxiFragment.PAYMENT_TYPES[position];
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	/**
	 * Valid only if getCardID finds a type, the PAYMENT_TYPES entry at that index equals the
	 * selected type, and the Luhn check passes, so PAYMENT_TYPES order must line up with
	 * getCardID's 0, 1, 2.
	 */
	public static boolean validCC(String number) {
		int CardID = getCardID(number);
		if (CardID == -1 || !NexTaxiFragment.PAYMENT_TYPES[CardID].equals(type))
			return false;
		return validCCNumber(number);
	}
	
	/**
	 * Gives 0 for 13 or 16 digits starting with 4, 1 for 16 digits starting with 51 to 55, and 2
	 * for 15 digits starting with 34 or 37. Anything else gives -1, including input shorter than
	 * two characters or input rejected by NexTaxiFragment.isNumeric.
	 */
	public static int getCardID(String number) {
		int valid = -1;
		if (number.length() < 2)
			return valid;
		String digit1 = number.substring(0, 1);
		String digit2 = number.substring(0, 2);
		if (NexTaxiFragment.isNumeric(number)) {
			if (digit1.equals("4")) {
				if (number.length() == 13 || number.length() == 16) 
					valid = 0;
			} else if (digit2.compareTo("51") >= 0 && digit2.compareTo("55") <= 0) {
					if (number.length() == 16)
						valid = 1;
			} else if (digit2.equals("34") || digit2.equals("37")) {
				if (number.length() == 15)
					valid = 2;
			}
		}
		return valid;
	}
	
	public static String getCardName(int id) {
		// Out-of-range ids, including -1 from getCardID, give an empty string.
		if (id > -1 && id < NexTaxiFragment.PAYMENT_TYPES.length)
			return NexTaxiFragment.PAYMENT_TYPES[id];
		return "";
	}
	
	// Luhn checksum over the card digits
	public static boolean validCCNumber(String n) {
		try {	
			int i, k, checksum, j = n.length();
			String[] digits = new String[j];
			for (i = 0; i < n.length(); i++) {
				digits[i] = "" + n.charAt(i);
			}
			checksum = 0;
			// Walks from the last digit in steps of two, adding each digit as is and the digit
			// before it doubled; a doubled value over 9 becomes its digit sum. For example, "59"
			// gives 9 + (10 → 1) = 10, which is valid. With an odd length, digits[0] is added
			// undoubled.
			for (i = digits.length - 1; i >= 0; i -= 2) {
				if (i > 0) {
					k = Integer.valueOf(digits[i - 1]) * 2;
					if (k > 9) {
						String s = "" + k;
						k = Integer.valueOf(s.substring(0, 1)) + Integer.valueOf(s.substring(1));
					}
					checksum += Integer.valueOf(digits[i]) + k;
				} else {
					checksum += Integer.valueOf(digits[0]);
				}
			}
			return checksum % 10 == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
