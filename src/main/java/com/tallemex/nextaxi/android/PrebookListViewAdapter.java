/*
 * Inherits the recents row layout and binding unchanged, so each prebook ListItem must carry from,
 * to and date text.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the prebooked trips: from, to and the date and time of the pickup, shown as the recent
 * trips show theirs. Each object in the list is a ListItem, and a row's position is its index in
 * the list.
 */
public class PrebookListViewAdapter extends RecentsListViewAdapter {

	public PrebookListViewAdapter(Context context, ArrayList<Object> itemList) {
		super(context, itemList);
	}
}
