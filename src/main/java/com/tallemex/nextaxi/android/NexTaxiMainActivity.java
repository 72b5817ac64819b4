/*
 * Hosts a four-page ViewPager of screens (recents, trip, favorites, prebook) under a custom tab
 * strip, plus an action-bar menu that leads to help, settings, an about dialog and a developer
 * screen. onCreate stores the tab views in static fields. The static nested adapter uses those
 * fields to restyle the tabs whenever a page is selected, and it also supplies the fragments. Tab
 * clicks and swipes both change the pager's current item, and each page change writes the matching
 * help topic into NexTaxiActionParams.helpType. Page indices are the same everywhere: 0 recents, 1
 * trip, 2 favorites, 3 prebook.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

public class NexTaxiMainActivity extends NexTaxiActivity implements View.OnClickListener {
	/**
	 * Page count for getCount; getItem, onClick, onResume and onPageSelected each handle exactly
	 * indices 0 to 3, so changing this means extending all four switches.
	 */
	static final int NUM_ITEMS = 4;

	/**
	 * Static so that the static MyAdapter can reach the tab views without an activity reference;
	 * onCreate reassigns them on each creation, and onPageSelected uses them without null checks.
	 */
	public static LinearLayout recents;
	public static LinearLayout favorites;
	public static LinearLayout trip;
	public static LinearLayout prebook;
	public static View recentsButton;
	public static View favoritesButton;
	public static View tripButton;
	public static View prebookButton;
	public static TextView recentsText;
	public static TextView favoritesText;
	public static TextView tripText;
	public static TextView prebookText;
	public static View recentsBar;
	public static View favoritesBar;
	public static View tripBar;
	public static View prebookBar;
	/**
	 * Kept for MyAdapter.onPageSelected, which loads the current and unselected tab drawables from
	 * it.
	 */
	public static Resources resources;

	MyAdapter mAdapter;
	ViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Every static field is filled before the adapter is attached, because the page-change
		// listener set below reads them whenever a page is selected.
		resources = getResources();
		recents = (LinearLayout) findViewById(R.id.recents);
		recents.setOnClickListener(this);
		favorites = (LinearLayout) findViewById(R.id.favorites);
		favorites.setOnClickListener(this);
		trip = (LinearLayout) findViewById(R.id.trip);
		trip.setOnClickListener(this);
		prebook = (LinearLayout) findViewById(R.id.prebook);
		prebook.setOnClickListener(this);

		recentsButton = findViewById(R.id.recents_title);
		favoritesButton = findViewById(R.id.favorites_title);
		tripButton = findViewById(R.id.trip_title);
		prebookButton = findViewById(R.id.prebook_title);

		recentsText = (TextView) findViewById(R.id.recents_text);
		favoritesText = (TextView) findViewById(R.id.favorites_text);
		tripText = (TextView) findViewById(R.id.trip_text);
		prebookText = (TextView) findViewById(R.id.prebook_text);

		tripBar = findViewById(R.id.trip_bar);
		favoritesBar = findViewById(R.id.favorites_bar);
		recentsBar = findViewById(R.id.recents_bar);
		prebookBar = findViewById(R.id.prebook_bar);

		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// The adapter doubles as the page-change listener, so both swipes and setCurrentItem calls
		// go through its onPageSelected styling.
		mPager.setOnPageChangeListener(mAdapter);
		// Opens on the trip page (index 1), not the first page.
		mPager.setCurrentItem(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Help always sits in the action bar with its label, settings may show with text, and
		// about and developer stay in the overflow; the order arguments 0 to 3 fix their sequence.
		menu.add(Menu.NONE, R.id.menu_help, 0, R.string.menu_help).setIcon(R.drawable.ic_action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, R.id.menu_settings, 1, R.string.menu_settings).setIcon(R.drawable.ic_action_settings).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, R.id.menu_about, 2, R.string.menu_about).setIcon(R.drawable.ic_action_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, R.id.menu_developer, 3, R.string.menu_developer).setIcon(R.drawable.ic_action_developer).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Every item, including an unrecognised id, is reported as handled by the final return
		// true.
		switch (item.getItemId()) {
			case R.id.menu_settings: {
					intent = new Intent(this, SettingsActivity.class);
					startActivity(intent);
					break;
				}
			case R.id.menu_help: {
					intent = new Intent(this, HelpActivity.class);
					startActivity(intent);
					break;
				}
			case R.id.menu_about: {
					// The message is the app name, then a fixed version label and
					// NexTaxiFragment.BUILD in parentheses, then a second line of contact text.
					String versionMessage = getResources().getString(R.string.app_name) + " (" + "0.8.1-UNIV" + " - " + NexTaxiFragment.BUILD + ")\n" + "http://www.taxivendor.example";
					Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(NexTaxiFragment.TAG)
						.setMessage(versionMessage)
						.setIcon(R.drawable.ic_home)
						.setPositiveButton("Close", null)
						.show();
					// Dimming is applied to the window of the dialog returned by show(); the Close
					// button has no listener, so it only dismisses.
					dialog.getWindow().getAttributes().dimAmount = 0.8f;
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					break;
				}
			case R.id.menu_developer: {
					Intent intentDev = new Intent(this, DeveloperActivity.class);
					startActivity(intentDev);
					break;
				}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// In this file helpType is otherwise set only on a page change, so each resume sets it
		// again for the page still showing, e.g. resuming on page 2 sets HELP_FAVORITE.
		if (mPager != null) {
			int position = mPager.getCurrentItem();
			switch (position) {
				case 0: NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_RECENT; break;
				case 1: NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_TRIP; break;
				case 2: NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_FAVORITE; break;
				case 3: NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_PREBOOK; break;
			}
			mPager.setCurrentItem(position);
		}
	}

	/**
	 * Only moves the pager; the restyling happens in the adapter's onPageSelected.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.recents: {
					mPager.setCurrentItem(0);
					break;
				}
			case R.id.trip: {
					mPager.setCurrentItem(1);
					break;
				}
			case R.id.favorites: {
					mPager.setCurrentItem(2);
					break;
				}
			case R.id.prebook: {
					mPager.setCurrentItem(3);
					break;
				}
		}
	}

	/**
	 * Static, so it holds no activity reference and reaches the tab strip through the activity's
	 * static fields. FragmentStatePagerAdapter keeps only nearby fragments alive and saves the
	 * state of those it drops.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		public MyAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			NexTaxiFragment fragment = null;
			switch (position) {
				case 0: {
						fragment = RecentsFragment.newInstance(position);
						break;
					}
				case 1: {
						fragment = TripFragment.newInstance(position);
						break;
					}
				case 2: {
						fragment = FavoritesFragment.newInstance(position);
						break;
					}
				case 3: {
						fragment = PrebooksFragment.newInstance(position);
						break;
					}
			}
			return fragment;
		}

		/**
		 * Scroll progress and scroll state are ignored; only the final selection drives the
		 * styling.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		/**
		 * Each case paints the selected tab's text and bar orange (0xFF8800) with its "current"
		 * icon, resets the other three to white text, "unselected" icons and no bar background,
		 * and then records the page's help topic. All four tabs are set every time, so the result
		 * depends only on the new position.
		 */
		@Override
		public void onPageSelected(int position) {
			switch (position) {
				case 0: {
						recentsText.setTextColor(Color.rgb(0xFF, 0x88, 0x00));
						recentsButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_recents_current));
						favoritesText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						favoritesButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_favorites_unselected));
						tripText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						tripButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_trip_unselected));
						prebookText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						prebookButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_prebook_unselected));
						recentsBar.setBackgroundColor(Color.rgb(0xFF, 0x88, 0x00));
						favoritesBar.setBackgroundDrawable(null);
						tripBar.setBackgroundDrawable(null);
						prebookBar.setBackgroundDrawable(null);
						NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_RECENT;
						break;
					}
				case 1: {
						recentsText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						recentsButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_recents_unselected));
						favoritesText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						favoritesButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_favorites_unselected));
						tripText.setTextColor(Color.rgb(0xFF, 0x88, 0x00));
						tripButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_trip_current));
						prebookText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						prebookButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_prebook_unselected));
						recentsBar.setBackgroundDrawable(null);
						favoritesBar.setBackgroundDrawable(null);
						tripBar.setBackgroundColor(Color.rgb(0xFF, 0x88, 0x00));
						prebookBar.setBackgroundDrawable(null);
						NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_TRIP;
						break;
					}
				case 2: {
						recentsText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						recentsButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_recents_unselected));
						favoritesText.setTextColor(Color.rgb(0xFF, 0x88, 0x00));
						favoritesButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_favorites_current));
						tripText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						tripButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_trip_unselected));
						prebookText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						prebookButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_prebook_unselected));
						recentsBar.setBackgroundDrawable(null);
						favoritesBar.setBackgroundColor(Color.rgb(0xFF, 0x88, 0x00));
						tripBar.setBackgroundDrawable(null);
						prebookBar.setBackgroundDrawable(null);
						NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_FAVORITE;
						break;
					}
				case 3: {
						recentsText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						recentsButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_recents_unselected));
						favoritesText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						favoritesButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_favorites_unselected));
						tripText.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
						tripButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_trip_unselected));
						prebookText.setTextColor(Color.rgb(0xFF, 0x88, 0x00));
						prebookButton.setBackgroundDrawable(resources.getDrawable(R.drawable.ic_tab_prebook_current));
						recentsBar.setBackgroundDrawable(null);
						favoritesBar.setBackgroundDrawable(null);
						tripBar.setBackgroundDrawable(null);
						prebookBar.setBackgroundColor(Color.rgb(0xFF, 0x88, 0x00));
						NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_PREBOOK;
						break;
					}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {}
	}
}
