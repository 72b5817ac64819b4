/*
 * Adds nothing to ListViewAdapter: rows are inflated and bound by its getView, so each payment
 * ListItem needs its left image and description set before it is shown.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the saved payment cards: the card logo and the masked number, in the rows of the trip
 * menu. Each object in the list is a ListItem (logo as left image, number as description), and a
 * row's position is its index in the list.
 */
public class PaymentListViewAdapter extends ListViewAdapter {

	public PaymentListViewAdapter(Context context, ArrayList<Object> itemList) {
		super(context, itemList);
	}
}
