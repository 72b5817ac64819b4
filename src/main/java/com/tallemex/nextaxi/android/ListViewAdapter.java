/*
 * Binds a list of ListItem objects to list_row views for a ListView. Recycled rows are reused
 * through a ViewHolder kept in each row's tag. Subclasses reuse the inflater and the list, and
 * replace getView to draw other layouts.
 */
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
 * Rows of the trip menu: an icon, a title over a description, and a chevron. Each object in the
 * list is a ListItem, and a row's position is its index in the list.
 */
public class ListViewAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	/**
	 * The caller's list itself is kept, not copied, so items the caller adds or removes show up
	 * after notifyDataSetChanged.
	 */
	protected ArrayList<Object> itemList;

	public ListViewAdapter(Context context, ArrayList<Object> itemList) {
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
		// The position doubles as the id, so an id names a row only until the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to reuse, so the layout is inflated and its
		// child views are looked up once into the holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row, parent, false);
			holder = new ViewHolder();
			holder.leftImage = (ImageView) convertView.findViewById(R.id.row_left_image);
			holder.title = (TextView) convertView.findViewById(R.id.row_title);
			holder.description = (TextView) convertView.findViewById(R.id.row_description);
			holder.rightImage = (ImageView) convertView.findViewById(R.id.row_right_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on each call, so a recycled row never keeps the previous item's text
		// or images. An object that is not a ListItem throws ClassCastException here.
		ListItem item = (ListItem) itemList.get(position);
		holder.leftImage.setImageResource(item.getLeftImage());
		holder.title.setText(item.getTitle());
		holder.description.setText(item.getDescription());
		holder.rightImage.setImageResource(item.getRightImage());
		return convertView;
	}

	static class ViewHolder {
		ImageView leftImage;
		TextView title;
		TextView description;
		ImageView rightImage;
	}
}
