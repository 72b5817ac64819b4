/*
 * Runs a five-page trip request wizard. An inner FragmentPagerAdapter builds one fragment per
 * entry in titles, and a ViewPagerIndicator follows page changes, showing each page's title with
 * arrows on either side. Taps on those arrows move the pager one page, clamped to the first and
 * last page. The Up button clears the shared trip details held by NexTaxiFragment before closing
 * the activity.
 */
package com.tallemex.nextaxi.android;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

public class FullRequestActivity extends NexTaxiActivity {

	/**
	 * getCount returns the length of this array, so each added title needs a matching case in
	 * getItem; otherwise getItem returns null for that position.
	 */
	public static final String[] titles = {"Pick up", "Destination", "Cab Options", "Notes", "Confirm"};
	ViewPagerIndicator mIndicator;
	TextView title;
	ViewPager mViewPager;
	PagerAdapter mPagerAdapter;
	LinearLayout cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_setup);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Full Request");

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator is registered as the page change listener so its current position follows
		// swipes; onNextClicked and onPreviousClicked depend on that position.
		mViewPager.setOnPageChangeListener(mIndicator);
		// The adapter is passed as the PageInfoProvider, which is how the indicator gets each
		// page's title through getTitle.
		mIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);

		// Set indicator formatting
		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.indicator_double_left_arrow);
		Drawable next = res.getDrawable(R.drawable.indicator_double_right_arrow);
		mIndicator.setFocusedTextColor(new int[] {0xFF, 0xA0, 0x0A});
		mIndicator.setArrows(prev, next);
		/*
		 * Navigation stuff
		 */
		mIndicator.setOnClickListener(new OnIndicatorClickListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, R.id.menu_help, 1, R.string.menu_help).setIcon(R.drawable.ic_action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Trip details are cleared before finish, and the item still falls through to the
			// superclass handler afterwards.
			case android.R.id.home:
				// Clear out trip details
				NexTaxiFragment.clearTripDetails();
				// also go back
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	class PagerAdapter extends FragmentPagerAdapter implements ViewPagerIndicator.PageInfoProvider {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside 0 to 4 matches no case and returns null.
			NexTaxiFragment fragment = null;
			switch (position) {
				case 0:
					fragment = TripPickupFragment.newInstance(position);
					break;
				case 1:
					fragment = TripDestinationFragment.newInstance(position);
					break;
				case 2:
					fragment = CabOptionsFragment.newInstance(position);
					break;
				case 3:
					fragment = CabNotesFragment.newInstance(position);
					break;
				case 4:
					fragment = TripConfirmFragment.newInstance(position);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		public String getTitle(int position) {
			return titles[position];
		}
	}

	class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener {

		/**
		 * A tap on the current title does nothing.
		 */
		public void onCurrentClicked(View v) {
		}

		public void onNextClicked(View v) {
			// vibrate
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

			// Clamped to the last page: on the Confirm page (position 4) the result is min(4, 5) =
			// 4, so the pager stays put.
			mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1, mIndicator.getCurrentPosition() + 1));
		}

		public void onPreviousClicked(View v) {
			// vibrate
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

			// Clamped to the first page: on Pick up (position 0) the result is max(0, -1) = 0.
			mViewPager.setCurrentItem(Math.max(0, mIndicator.getCurrentPosition() - 1));
		}
	}
}
