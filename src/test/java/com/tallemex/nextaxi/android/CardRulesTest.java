/*
 * Drives the Add card screen under Robolectric, entering each bad number under a chosen card type
 * and checking that no "Payments" record was written and that the invalid-card toast shows. setUp
 * stores a PIN and opens Add card from the card list. save clears the record before every try, so
 * a null read proves that this try was refused.
 */
package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.tallemex.nextaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The card check of the Add card screen refuses a number off the chosen type's prefix, length or Luhn sum. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
	/**
	 * Positions in the payment type spinner, handed to setSelection.
	 */
	private static final int VISA = 0, MASTERCARD = 1, AMEX = 2;
	private PaymentModifyActivity add;

	@Before
	public void setUp() throws Exception {
		Screens.fresh();
		// Written before the card list starts, so the screens open with a PIN already set.
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putString("Pin", "1234").commit();
		PaymentTypesActivity cards = Screens.start(PaymentTypesActivity.class);
		cards.findViewById(R.id.add).performClick();
		add = Screens.next(cards);
	}

	@Test
	public void wrongPrefixLengthTypeSumOrCharactersAreRefused() {
		Object[][] bad = {
				// Luhn sum off by one
				{ VISA, "4111111111111112" }, { MASTERCARD, "5555555555554445" }, { AMEX, "378282246310006" },
				// good sums, wrong length for the prefix
				{ VISA, "40000000000002" }, { VISA, "400000000000006" }, { MASTERCARD, "510000000000003" },
				{ MASTERCARD, "55000000000000004" }, { AMEX, "3700000000000007" }, { AMEX, "34000000000000" },
				// good sums and lengths, prefix outside the type's range
				{ MASTERCARD, "5000000000000009" }, { MASTERCARD, "5600000000000003" }, { AMEX, "350000000000006" },
				// a good number of another type than the one chosen
				{ MASTERCARD, "4111111111111111" }, { VISA, "5555555555554444" }, { VISA, "378282246310005" },
				// not digits only
				{ VISA, "4111-1111-1111-1111" } };
		for (Object[] card : bad) {
			// The message names the number and the type index, so a failing row can be found in
			// the table.
			assertEquals(card[1] + " as " + card[0], null, save((Integer) card[0], (String) card[1]));
			// Checked after every row, so each refusal must raise the toast on its own.
			assertEquals("Invalid credit card", ShadowToast.getTextOfLatestToast());
		}
	}

	/** Picks the type, types the card and saves: the record stored, or null when none was. */
	private String save(int type, String number) {
		SharedPreferences data = Screens.app().getSharedPreferences("NexTaxiData", 0);
		data.edit().remove("Payments").commit();
		((Spinner) add.findViewById(R.id.payment_type)).setSelection(type);
		((EditText) add.findViewById(R.id.card_num)).setText(number);
		((EditText) add.findViewById(R.id.card_cvn)).setText("123");
		((EditText) add.findViewById(R.id.card_expiry)).setText("1230");
		// Lets queued main-thread work run, so the selection and the typed text have settled
		// before Save is chosen.
		Screens.idle();
		Screens.menu(add, R.id.menu_save);
		// null here means no record was written on this try, since the key was removed above.
		return data.getString("Payments", null);
	}
}
