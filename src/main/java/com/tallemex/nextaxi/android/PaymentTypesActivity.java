/*
 * Lists the saved payment cards from the "Payments" preference and lets the user add, edit or
 * remove them. The record is one string, with entries split by "|" and fields split by ",".
 * loadPayments parses it into a Payment vector and a parallel list of logo and masked-number rows,
 * and reloadList rebuilds both on every resume, so changes made in PaymentModifyActivity appear
 * when the user returns. Add and edit pass their mode and the chosen payment to
 * PaymentModifyActivity through static fields of NexTaxiActionParams. Remove edits the record
 * string in place and writes it back.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.util.ArrayList;
import java.util.Vector;

public class PaymentTypesActivity extends NexTaxiActivity implements
		View.OnClickListener {

	private ListItem listItem;
	private ArrayList<Object> itemList;
	private Button buttonAddPayment;
	private ListView paymentListView;
	PaymentListViewAdapter pArrayAdapter;
	Context context;
	private SharedPreferences paymentsPref;
	/**
	 * Indexed in step with itemList, so a list row's position picks the matching Payment in
	 * onContextItemSelected.
	 */
	Vector<Payment> savedPaymentMethods;
	private String savedPaymentsRecord;

	public static final int EDIT = 1;
	public static final int REMOVE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_types);
		// Record any payment methods here
		paymentsPref = getSharedPreferences("NexTaxiData",
				MODE_PRIVATE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Payment Setup");
		buttonAddPayment = (Button) findViewById(R.id.add);
		buttonAddPayment.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding here rather than in onCreate picks up records added or edited while another
		// activity was in front.
		reloadList();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// app icon in action bar clicked; go home
	    	finish();
	    	break;
    	default:
    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private void reloadList() {
		loadPayments();

		// A new adapter over the freshly loaded itemList replaces the old one each time, and the
		// context menu listener is registered again on the list.
		pArrayAdapter = new PaymentListViewAdapter(this, itemList);
		paymentListView = (ListView) findViewById(R.id.paymentListView);
		paymentListView.setAdapter(pArrayAdapter);
		paymentListView.setOnCreateContextMenuListener(this);

	}

	private void AddObjectToList(int leftImage, String desc) {
		listItem = new ListItem();
		listItem.setLeftImage(leftImage);
		listItem.setDescription(desc);
		itemList.add(listItem);
	}

	/**
	 * Load the payments from the saved payment record and fill the list with
	 * their logos and masked numbers.
	 */
	private void loadPayments() {

		// Both collections start empty on every load, so a missing "Payments" record leaves an
		// empty list.
		itemList = new ArrayList<Object>();
		savedPaymentMethods = new Vector<Payment>();

		savedPaymentsRecord = paymentsPref.getString(
				"Payments", null);

		if (savedPaymentsRecord != null) {
			String[] payments = savedPaymentsRecord.split("\\|");
			if (payments != null && payments.length > 0
					&& !payments.equals("")) {
				for (String s : payments) {
					// Fields are read by position, in the order type, number, CVN, expiry.
					String[] payment = s.split(",");
					if (payment != null && payment.length > 0) {
						String type = payment[0];
						String numberString = payment[1];
						String cvnString = payment[2];
						String expiryString = payment[3];
						Payment newPaymentMethod = new Payment(type, numberString,
								cvnString, expiryString);
						savedPaymentMethods.add(newPaymentMethod);

						/**
						 * AddObjectToList adds the payment logos based on their
						 * respective type.
						 */
						AddObjectToList(paymentLogo(type),
								NexTaxiFragment.hideNumber(newPaymentMethod));

					}
				}
			}
		}
	}

	private int paymentLogo(String cardType) {
		// Returns 0 when the type matches none of the first four PAYMENT_TYPES entries.
		int i = 0;
		if (cardType.equals(NexTaxiFragment.PAYMENT_TYPES[0]))
			i = R.drawable.visa_logo;
		else if (cardType.equals(NexTaxiFragment.PAYMENT_TYPES[1]))
			i = R.drawable.mastercard_logo;
		else if (cardType.equals(NexTaxiFragment.PAYMENT_TYPES[2]))
			i = R.drawable.americanexpress_logo;
		else if (cardType.equals(NexTaxiFragment.PAYMENT_TYPES[3]))
			i = R.drawable.gac_logo;

		return i;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		menu.add(0, EDIT, 0, "Edit");
		menu.add(0, REMOVE, 0, "Remove");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		// The context menu position indexes savedPaymentMethods, which holds the entries in the
		// same order as the displayed rows.
		Payment selectedPayment = savedPaymentMethods
				.elementAt(menuInfo.position);
		// The payment's save form is the exact text that removePayment searches for in the record.
		String currentPayment = selectedPayment.formatForSave(selectedPayment);

		switch (aItem.getItemId()) {
		case EDIT:
			NexTaxiActionParams.PAYMENT_CURRENT = selectedPayment;
			NexTaxiActionParams.paymentModifyType = NexTaxiActionParams.EDIT_TYPE;
			Intent intentEdit = new Intent(this, PaymentModifyActivity.class);
			startActivity(intentEdit);
			return true;

		case REMOVE:

			// removePayment only updates savedPaymentsRecord; the editor then persists it, writing
			// null when the last entry was removed, and reloadList rebuilds both lists from
			// preferences.
			removePayment(currentPayment);
			SharedPreferences.Editor editor = paymentsPref.edit();
			editor.putString("Payments",
					savedPaymentsRecord);
			editor.commit();
			savedPaymentMethods.removeElementAt(menuInfo.position);
			reloadList();
			return true;

		}
		return false;
	}

	private void removePayment(String removedPayment) {
		String paymentEdited = savedPaymentsRecord;
		String replace = "";
		int s = 0;
		int e = 0;

		// Prefixing "|" lets the first entry match the same bar-led pattern as the others.
		// Example: removing "B" from "A|B|C" gives "|A|B|C"; the match "|B" is dropped, leaving
		// "|A|C", and the leading bar is stripped to give "A|C". Removing the only entry "A"
		// leaves "", and the record becomes null.
		paymentEdited = "|" + paymentEdited;
		String pattern = "|" + removedPayment;
		StringBuffer result = new StringBuffer();
		// Every occurrence of the pattern is cut, and the text between matches is copied into
		// result.
		while ((e = paymentEdited.indexOf(pattern, s)) >= 0) {
			result.append(paymentEdited.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		result.append(paymentEdited.substring(s));
		String finalResult = result.toString();

		if (finalResult.equals(""))
			savedPaymentsRecord = null;
		else {
			if (finalResult.startsWith("|"))
				finalResult = finalResult.substring(1, finalResult.length());
			savedPaymentsRecord = finalResult;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.add:
			// Clears any payment left from an earlier edit and sets add mode before opening
			// PaymentModifyActivity.
			NexTaxiActionParams.PAYMENT_CURRENT = null;
			NexTaxiActionParams.paymentModifyType = NexTaxiActionParams.ADD_TYPE;
			Intent intentAdd = new Intent(this, PaymentModifyActivity.class);
			startActivity(intentAdd);
			break;
			
		default:
			break;

		}
	}
}
