/*
 * Runs a two-page quick trip request, a pick-up page followed by a confirm page, in a ViewPager
 * whose pages come from PagerAdapter. A custom indicator mirrors the pager: the page-change
 * listener forwards page selections to it, and its arrow clicks move the pager. Each page change,
 * and each resume, also sets NexTaxiActionParams.helpType so the shared help screen matches the
 * visible page.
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
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

public class QuickRequestActivity extends NexTaxiActivity {

	/**
	 * The titles set both the page count and the indicator labels. A new page therefore needs a
	 * title here, plus a case in getItem and in both helpType switches.
	 */
	public static final String[] titles = new String[] { "Pick up", "Confirm" };
	LinearLayout cancelButton;
	ViewPagerIndicator mIndicator;
	PagerAdapter mPagerAdapter;
	TextView title;
	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trip_setup);
		
		// Enable up navigation.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Quick Request");
		
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);
		// ViewPager holds a single page-change listener, so this one passes the page on to the
		// indicator.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener());

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator starts on page 0, matching the pager's first item, and reads its titles
		// from the adapter.
		mIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);

		Resources res = getResources();

		Drawable prev = res.getDrawable(R.drawable.indicator_double_left_arrow);
		Drawable next = res
				.getDrawable(R.drawable.indicator_double_right_arrow);
		// Focused title colour, given as red, green and blue components.
		mIndicator.setFocusedTextColor(new int[] { 255, 160, 10 });
		mIndicator.setArrows(prev, next);

		mIndicator.setOnClickListener(new OnIndicatorClickListener());
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_help, 1, R.string.menu_help)
        .setIcon(R.drawable.ic_action_help)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // This is called when the Home (Up) button is pressed
	        // in the Action Bar.
	    	NexTaxiFragment.clearTripDetails();
	        // Trip details are cleared before leaving so a later request starts empty.
	        finish();
	        break;
	    case R.id.menu_help:
	    	Intent intentHelp = new Intent(this, HelpActivity.class);
	    	startActivity(intentHelp);
            break;
	    default:
	        break;
	    }
	        
	    // Every item is reported as handled, including unknown ones.
	    return true;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // helpType is static and shared with other screens, so it is set again from the current
	    // page on each resume.
	    if(mViewPager != null) {
	    	int position = mViewPager.getCurrentItem();
	    	switch (position) {
	    		case 0:
	    			NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_QUICK_REQUEST;
	    			break;
	    		case 1:      
	    			NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_CONFIRM;
	    			break;    
	    	}

	    	mViewPager.setCurrentItem(position);
	    }
	}

	class PagerAdapter extends FragmentPagerAdapter implements
			ViewPagerIndicator.PageInfoProvider {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			NexTaxiFragment f;
			
			switch (pos) {
				case 0:
					f = TripQuickRequestFragment.newInstance(pos);
					break;
				case 1:      
					f = TripConfirmFragment.newInstance(pos);
					break;
				default:
					f = null;
				break;
			}
			
			return f;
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

	class OnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			mIndicator.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			mIndicator.onPageSelected(position);
			switch (position) {
	    		case 0:
	    			NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_QUICK_REQUEST;
	    			break;
	    		case 1:      
	    			NexTaxiActionParams.helpType = NexTaxiActionParams.HELP_CONFIRM;
	    			break;    
	    	}
		}
	}

	class OnIndicatorClickListener implements
			ViewPagerIndicator.OnClickListener {
		@Override
		public void onCurrentClicked(View v) {
		}

		@Override
		public void onNextClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Clamped to the last page: on page 1 of 2, min(1, 2) keeps the pager on page 1.
			mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1,
					mIndicator.getCurrentPosition() + 1));
		}

		@Override
		public void onPreviousClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Clamped to the first page, so on page 0 the pager stays where it is.
			mViewPager.setCurrentItem(Math.max(0,
					mIndicator.getCurrentPosition() - 1));
		}
	}
}
