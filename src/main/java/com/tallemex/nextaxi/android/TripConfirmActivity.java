/*
 * Shows TripConfirmFragment as the single page of a pager, with Up and a help action in the action
 * bar. All trip data lives in shared statics, so Up clears them before leaving, and onResume marks
 * which help text applies. Neither the pager nor the indicator gets a listener, since one page
 * never changes.
 */
package com.tallemex.nextaxi.android;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

/**
 * Confirm page on its own, for trips whose details are already set in NexTaxiActionParams (take
 * me back, favorites, recents, prebooks). TripConfirmFragment sends the request, starts
 * TripActivity and finishes this screen.
 *
 * The fragment starts the address and notes screens itself, so their results (24, 25, 22) are
 * handed to it by the FragmentActivity this class extends.
 */
public class TripConfirmActivity extends NexTaxiActivity {

	public static final String[] titles = {"Confirm"};
	PagerAdapter mPagerAdapter;
	ViewPager mViewPager;
	ViewPagerIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_setup);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Confirm Trip");

		// The pager has one page, because titles has one entry.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		mIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);

		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.indicator_double_left_arrow);
		Drawable next = res.getDrawable(R.drawable.indicator_double_right_arrow);
		mIndicator.setFocusedTextColor(new int[] {255, 160, 10});
		mIndicator.setArrows(prev, next);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_help, 1, R.string.menu_help)
		.setIcon(R.drawable.ic_action_help)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Returns true without calling super, so the menu holds only the help item.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving the confirm page drops the trip that was being set up.
			NexTaxiFragment.clearTripDetails();
			finish();
			break;
		case R.id.menu_help:
			// Help opens on top of this screen; on return onResume sets helpType again.
			Intent intentHelp = new Intent(this, HelpActivity.class);
			startActivity(intentHelp);
			break;
		default:
			break;
		}

		// Every item counts as handled and super is never called, so no other handler sees the
		// selection.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again on each resume, because helpType is a shared static.
		NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_CONFIRM;
	}

	class PagerAdapter extends FragmentPagerAdapter implements ViewPagerIndicator.PageInfoProvider {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// Only position 0 gives a fragment; with one title no other position is asked for.
			NexTaxiFragment fragment = null;

			switch (pos) {
			case 0:
				fragment = TripConfirmFragment.newInstance(pos);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public String getTitle(int pos) {
			// The indicator, given this adapter in init, reads the page label here.
			return titles[pos];
		}
	}
}
