package com.tallemex.nextaxi.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallemex.nextaxi.R;

import java.util.ArrayList;

/**
 * Rows of the saved payment cards: the card logo and the masked number. Each object in the list
 * is a ListItem (logo as left image, number as description), and a row's position is its index
 * in the list.
 */
public class PaymentListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Object> itemList;

	public PaymentListViewAdapter(Context context, ArrayList<Object> itemList) {
		this.inflater = LayoutInflater.from(context);
		this.itemList = itemList;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.payment_row, parent, false);
			holder = new ViewHolder();
			holder.logo = (ImageView) convertView.findViewById(R.id.payment_logo);
			holder.number = (TextView) convertView.findViewById(R.id.payment_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ListItem item = (ListItem) itemList.get(position);
		holder.logo.setImageResource(item.getLeftImage());
		holder.number.setText(item.getDescription());
		return convertView;
	}

	static class ViewHolder {
		ImageView logo;
		TextView number;
	}
}
