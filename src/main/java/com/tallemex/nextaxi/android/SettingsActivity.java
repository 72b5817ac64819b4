/*
 * Puts the three settings pages in a ViewPager and links it to a ViewPagerIndicator both ways.
 * Swipes reach the indicator as the pager's page-change listener, and taps on the indicator's
 * arrows move the pager. The arrow handlers read the current page back from the indicator, so the
 * listener link is what lets a tap step from the right page.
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

import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

/**
 * Three-page settings screen: user details, preferred cab options and the list of quick notes.
 * Each page saves its own settings, so leaving the screen needs no save step.
 */
public class SettingsActivity extends NexTaxiActivity {

	/**
	 * Order must match the cases in PagerAdapter.getItem.
	 */
	public static final String[] titles = {"User", "Cab Options", "Notes"};
	ViewPagerIndicator mIndicator;
	ViewPager mViewPager;
	PagerAdapter mPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the trip setup layout, which supplies the pager and indicator ids looked up
		// below.
		setContentView(R.layout.trip_setup);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Settings");

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator receives every page change of the pager, including those from swipes.
		mViewPager.setOnPageChangeListener(mIndicator);
		mIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);

		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.indicator_double_left_arrow);
		Drawable next = res.getDrawable(R.drawable.indicator_double_right_arrow);
		mIndicator.setFocusedTextColor(new int[] {255, 160, 10});
		mIndicator.setArrows(prev, next);

		// Arrow taps on the indicator move the pager through OnIndicatorClickListener.
		mIndicator.setOnClickListener(new OnIndicatorClickListener());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The pages have saved themselves, so Up just leaves.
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
			// Positions past 2 yield null; getCount keeps the pager from asking for them.
			NexTaxiFragment fragment = null;
			switch (position) {
				case 0:
					fragment = SettingsUserFragment.newInstance(position);
					break;
				case 1:
					fragment = SettingsCabFragment.newInstance(position);
					break;
				case 2:
					fragment = SettingsNotesFragment.newInstance(position);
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

	/**
	 * Each arrow first gives a long-press vibration, then moves one page, staying within 0 and
	 * getCount() - 1.
	 */
	class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener {

		/**
		 * Tapping the current title does nothing.
		 */
		public void onCurrentClicked(View v) {
		}

		/**
		 * With three pages, Next on page 2 gives min(2, 3) = 2, so the pager stays on the last
		 * page.
		 */
		public void onNextClicked(View v) {
			// FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when haptic feedback is
			// off in the system settings.
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Clamped to the last page.
			mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1, mIndicator.getCurrentPosition() + 1));
		}

		public void onPreviousClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Clamped to the first page.
			mViewPager.setCurrentItem(Math.max(0, mIndicator.getCurrentPosition() - 1));
		}
	}
}
