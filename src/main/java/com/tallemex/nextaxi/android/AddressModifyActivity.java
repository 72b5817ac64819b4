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
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

/**
 * Class extends {@link NexTaxiActivity} to display a pager view for adding an address
 */
public class AddressModifyActivity extends NexTaxiActivity {
	public static final String[] titles = {"Address Modify"};
	PagerAdapter mPagerAdapter;
	ViewPager mViewPager;
	ViewPagerIndicator mIndicator;
	/* String variables for assigning selected address info */
	private String landmark;
	private String street;
	private String unit;
	private String city;
	private String state;
	private String zip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cab_notes);

		/* display Action Bar up option */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/* check if addressType is either pickup or destination and set the 
				according Action Bar title */
		if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
			getSupportActionBar().setTitle("Pickup");
		} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
			getSupportActionBar().setTitle("Destination");
		}

		// The pager has one page, because titles has one entry.
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(0);

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator starts on page 0, with the page count taken from the adapter.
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
		menu.add(0, R.id.menu_save, 1, R.string.menu_save)
		.setIcon(R.drawable.ic_action_ok)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* handle item selection */
		switch (item.getItemId()) {
		case R.id.menu_save:
			/* check input field and set address info */
			if (validateInput()) {
				/* create and set address to pass back as pickup or destination */
				UsAddress address = new UsAddress(landmark, street, unit, city, state, zip);
				if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE) {
					NexTaxiActionParams.ADDRESS_PICKUP = address;
					// Result codes 24 for pickup and 25 for destination let the caller tell which
					// address changed. Any other addressType stores nothing and sets no result,
					// but still finishes.
					setResult(ResultCodes.REQUEST_FROM_ADDRESS);
				} else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE) {
					NexTaxiActionParams.ADDRESS_DESTINATION = address;
					setResult(ResultCodes.REQUEST_TO_ADDRESS);
				}
				finish();
			} else {
				Toast.makeText(this, "Please fill in all information", Toast.LENGTH_SHORT).show();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Check input field for required information
	 *
	 * @return true for valid data, otherwise false
	 */
	private boolean validateInput() {
		/* set variable fields to AddressModifyFragment info */
		landmark = AddressModifyFragment.textLandmark.getText().toString();
		street = AddressModifyFragment.textStreet.getText().toString();
		unit = AddressModifyFragment.textUnit.getText().toString();
		city = AddressModifyFragment.textCity.getText().toString();
		state = AddressModifyFragment.textState.getText().toString();
		zip = AddressModifyFragment.textZip.getText().toString();
		/* check required input by user */
		return !street.equals("") && !street.equals(null) && !city.equals("") && !city.equals(null);
	}

	/**
	 * PageAdapter extends FragmentPagerAdapter to be setup with ViewPager object
	 *
	 */
	class PagerAdapter extends FragmentPagerAdapter implements ViewPagerIndicator.PageInfoProvider {
		/**
		 * Constructor that calls super constructor
		 *
		 * @param fm the FragmentManager
		 */
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/* (non-Javadoc)
		 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int pos) {
			// Position 0 is the only page built here. Any other position returns null, but
			// getCount is titles.length (1), so no other position exists.
			Fragment fragment = null;

			switch (pos) {
			case 0 : /* selected title in ViewPager */
				fragment = AddressModifyFragment.newInstance(pos);
				break;
			}
			return fragment;
		}

		/* (non-Javadoc)
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return titles.length;
		}

		/* (non-Javadoc)
		 * @see com.tallemex.nextaxi.android.ViewPagerIndicator.PageInfoProvider#getTitle(int)
		 */
		@Override
		public String getTitle(int pos) {
			return titles[pos];
		}
	}

	/**
	 * Pager indicator class implements OnClickListener
	 *
	 */
	class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener {

		/* (non-Javadoc)
		 * @see com.tallemex.nextaxi.android.ViewPagerIndicator.OnClickListener#onPreviousClicked(android.view.View)
		 */
		@Override
		public void onPreviousClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Math.max clamps to the first page, so Previous on page 0 stays on 0.
			mViewPager.setCurrentItem(Math.max(0, mIndicator.getCurrentPosition() - 1));
		}

		/* (non-Javadoc)
		 * @see com.tallemex.nextaxi.android.ViewPagerIndicator.OnClickListener#onCurrentClicked(android.view.View)
		 */
		@Override
		public void onCurrentClicked(View v) { }

		/* (non-Javadoc)
		 * @see com.tallemex.nextaxi.android.ViewPagerIndicator.OnClickListener#onNextClicked(android.view.View)
		 */
		@Override
		public void onNextClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Math.min clamps to the last page. With one page, both arrows resolve to page 0.
			mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1, mIndicator.getCurrentPosition() + 1));
		}
	}
}
