/*
 * Hosts the single notes page in a ViewPager with an indicator strip and adds a Save action to the
 * action bar. The notes live in the shared static NexTaxiActionParams.CAB_NOTES, which the page
 * edits directly, so this screen passes no data in its result. Save and Up differ only in the
 * result code they leave behind.
 */
package com.tallemex.nextaxi.android;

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
 * Class extends {@link NexTaxiActivity} to display a pager view for choosing the notes of a trip.
 *
 * The caller puts the current notes in NexTaxiActionParams.CAB_NOTES and starts this screen for
 * request 22. CabNotesFragment rebuilds CAB_NOTES ("A, B, ") on every tap; Save returns result 22
 * so the caller reads it back, and Up returns no result.
 */
public class CabNotesActivity extends NexTaxiActivity {
	/**
	 * getCount and getTitle both read this array, so adding a title adds a page that getItem must
	 * also handle.
	 */
	public static final String[] titles = {"Notes"};
	PagerAdapter mPagerAdapter;
	ViewPager mViewPager;
	ViewPagerIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cab_notes);

		/* display Action Bar up option */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Cab Notes");

		// The pager has one page, because titles has one entry.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator gets no page-change listener, since with one page the position stays 0.
		mIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);

		/* set drawables to be displayed for arrows in pager indicator */
		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.indicator_left_arrow);
		Drawable next = res.getDrawable(R.drawable.indicator_right_arrow);
		mIndicator.setFocusedTextColor(new int[]{255, 160, 10});
		mIndicator.setArrows(prev, next);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item goes in group 0 with order 1, and SHOW_AS_ACTION_ALWAYS keeps its tick icon in
		// the action bar rather than the overflow.
		menu.add(0, R.id.menu_save, 1, R.string.menu_save)
		.setIcon(R.drawable.ic_action_ok)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			// CAB_NOTES already holds the checked notes, so the result only tells the caller to
			// read them.
			setResult(ResultCodes.REQUEST_CAB_NOTES);
			finish();
			break;
		// Finishing without setResult leaves the result as RESULT_CANCELED, not the code 22 that
		// Save sets.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		// Both handled items still reach super, whose return value is passed on.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * PageAdapter extends FragmentPagerAdapter to be setup with ViewPager object
	 */
	class PagerAdapter extends FragmentPagerAdapter implements ViewPagerIndicator.PageInfoProvider {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = null;

			// Any position other than 0 yields null; getCount keeps the pager from asking for one.
			switch (pos) {
			case 0 :
				fragment = CabNotesFragment.newInstance(pos);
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
			return titles[pos];
		}
	}
}
