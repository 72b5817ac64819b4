/*
 * Keeps ListViewAdapter's list, count and ids, and overrides only getView to draw recents_row.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallemex.nextaxi.R;

import java.util.ArrayList;

/**
 * Rows of the recent trips: from, to and the date of the trip. Each object in the list is a
 * ListItem, and a row's position is its index in the list, as in ListViewAdapter.
 */
public class RecentsListViewAdapter extends ListViewAdapter {

	public RecentsListViewAdapter(Context context, ArrayList<Object> itemList) {
		super(context, itemList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Same reuse pattern as the parent, but with this class's own ViewHolder; recycled views
		// come from this adapter, so the tag cast holds.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recents_row, parent, false);
			holder = new ViewHolder();
			holder.from = (TextView) convertView.findViewById(R.id.recent_from);
			holder.to = (TextView) convertView.findViewById(R.id.recent_to);
			holder.date = (TextView) convertView.findViewById(R.id.recent_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only the from, to and date fields are read; the item's title, description and images are
		// ignored here.
		ListItem item = (ListItem) itemList.get(position);
		holder.from.setText(item.getFromText());
		holder.to.setText(item.getToText());
		holder.date.setText(item.getDateText());
		return convertView;
	}

	/**
	 * Hides ListViewAdapter.ViewHolder, so inside this class the name means this nested type.
	 */
	static class ViewHolder {
		TextView from;
		TextView to;
		TextView date;
	}
}
