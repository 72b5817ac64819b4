/*
 * Base activity that tiles a title bitmap across the action bar and publishes the app name as the
 * static TAG. It also offers a network check and a parser for address strings stored with pipe
 * separators.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.tallemex.nextaxi.R;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class NexTaxiActivity extends SherlockFragmentActivity {

	/**
	 * Static and set in onCreate, so it is null until the first instance is created.
	 */
	public static String TAG;
	public Context context;
	public URL url;
	public HttpURLConnection connection;
	public OutputStreamWriter outputWriter;
	public static final Random random = new Random();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getString(R.string.app_name);

		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_title);
		// REPEAT on both axes tiles the bitmap instead of stretching it.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(bg);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True whenever the system reports any active network, where null means there is none.
		return activeNetworkInfo != null;
	}
	/**
	 * Parses "landmark|street#unit|city|state|zip": "Home|12 Main St#4B|Town|ST|12345" gives
	 * street "12 Main St" and unit "4B", and without '#' the unit is empty. An empty landmark
	 * returns null. Because split drops trailing empty fields, input with fewer than five fields
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static UsAddress stringToAddress(String addressToSplit) {
		UsAddress newAddress = null;
		String[] address = addressToSplit.split("\\|");
		if (!address[0].equals("")){
			String landmark = address[0];
			String[] streetSplit = address[1].split("#");
			String street = streetSplit[0];
			String unit = "";
			if (streetSplit.length >1)
				unit = streetSplit[1];
			String city = address[2];
			String state = address[3];
			String zip = address[4];
			newAddress = new UsAddress(landmark,street,unit,city,state,zip);
		}
		return newAddress;
	}
}
