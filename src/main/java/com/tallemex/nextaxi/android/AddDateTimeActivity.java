package com.tallemex.nextaxi.android;

import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;

import java.util.Calendar;

/**
 * Class extends {@link NexTaxiActivity} to display a Calendar Date and Time Picker
 */
public class AddDateTimeActivity extends NexTaxiActivity implements TimePicker.OnTimeChangedListener,
		DatePicker.OnDateChangedListener {
	private DatePicker datePicker;
	private TimePicker timePicker;
	private TextView dateTime;
	private String dateAndTime;
	/** Calendar time */
	private Calendar selectedTime;
	/** Current year get */
	private int yearCurrent;
	/** Current month get */
	private int monthCurrent;
	/** Current day get */
	private int dayCurrent;
	/** Current hour get */
	private int hourCurrent;
	/** Current minute get */
	private int minuteCurrent;
	/** Year set */
	private int year;
	/** Month set */
	private int month;
	/** Day set */
	private int day;
	/** Hour set */
	private int hour;
	/** Minute set */
	private int minute;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_date_time);

		/* display Action Bar Up option */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		/* get display for selected date and time */
		dateTime = (TextView) findViewById(R.id.datetime);

		/* get current date and time */
		Calendar currentDate = Calendar.getInstance();
		// These values are captured once, when the screen is created. validateDateTime compares
		// against this moment, not against the time Save is pressed.
		yearCurrent = currentDate.get(Calendar.YEAR);
		monthCurrent = currentDate.get(Calendar.MONTH);
		dayCurrent = currentDate.get(Calendar.DAY_OF_MONTH);
		hourCurrent = currentDate.get(Calendar.HOUR_OF_DAY);
		minuteCurrent = currentDate.get(Calendar.MINUTE);

		/* check if modify type is for adding or changing time 
				and set the according Action Bar title */
		if (NexTaxiActionParams.timeModifyType == NexTaxiActionParams.ADD_TYPE) {
			getSupportActionBar().setTitle("Add Time");
			selectedTime = Calendar.getInstance();
		} else {
			getSupportActionBar().setTitle("Edit Time");
			// In edit mode selectedTime is a copy of PREBOOK_TIME, which Save alone replaces.
			selectedTime = (Calendar) NexTaxiActionParams.PREBOOK_TIME.clone();
		}
		year = selectedTime.get(Calendar.YEAR);
		month = selectedTime.get(Calendar.MONTH);
		day = selectedTime.get(Calendar.DAY_OF_MONTH);
		hour = selectedTime.get(Calendar.HOUR_OF_DAY);
		minute = selectedTime.get(Calendar.MINUTE);

		/* setup date picker */
		datePicker = (DatePicker) findViewById(R.id.date_picker);
		// init registers this as the listener, but onDateChanged fires only on later changes, so
		// setDate is called once here to fill the display.
		datePicker.init(year, month, day, this);
		// setDate takes (month, day, year), not the (year, month, day) order used by the picker
		// and listener.
		setDate(month, day, year);

		/* setup time picker */
		timePicker = (TimePicker) findViewById(R.id.time_picker);
		
		/* set selected hour and minute */
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// The listener is attached after the initial hour and minute are set, so those calls don't
		// trigger a callback. setTime below fills the display instead.
		timePicker.setOnTimeChangedListener(this);
		setTime(hour, minute);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_save, 1, R.string.menu_save)
		.setIcon(R.drawable.ic_action_ok)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* handle item selection */
		switch (item.getItemId()) {
		case R.id.menu_save:
			/* check if time is valid */
			if (validateDateTime()) {
				NexTaxiActionParams.PREBOOK_TIME = selectedTime;
				// Result code 44 tells the caller a time was saved. The home button finishes
				// without setting a result.
				setResult(ResultCodes.REQUEST_DATE_TIME);
				finish();
			} else {
				Toast.makeText(this, "Please choose a future date and time.", Toast.LENGTH_SHORT).show();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Check if time is valid
	 *
	 * @return true if valid, otherwise false
	 */
	private boolean validateDateTime() {
		// This is a field-by-field comparison from year down to minute. The current minute itself
		// fails, so at 10:15 the earliest accepted time is 10:16. DatePicker and Calendar both use
		// zero-based months, so the month fields compare directly.
		return (datePicker.getYear() > yearCurrent
				|| (datePicker.getYear() == yearCurrent
				&& (datePicker.getMonth() > monthCurrent
				|| datePicker.getMonth() == monthCurrent
				&& (datePicker.getDayOfMonth() > dayCurrent
				|| datePicker.getDayOfMonth() == dayCurrent
				&& (timePicker.getCurrentHour().intValue() > hourCurrent
				|| timePicker.getCurrentHour().intValue() == hourCurrent
				&& timePicker.getCurrentMinute().intValue() > minuteCurrent)))));
	}

	/* (non-Javadoc)
	 * @see android.widget.TimePicker.OnTimeChangedListener#onTimeChanged(android.widget.TimePicker, int, int)
	 */
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		setTime(hour, minute);
	}

	/* (non-Javadoc)
	 * @see android.widget.DatePicker.OnDateChangedListener#onDateChanged(android.widget.DatePicker, int, int, int)
	 */
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		setDate(month, day, year);
	}

	/**
	 * Sets the selected date
	 *
	 * @param month the month
	 * @param day the day
	 * @param year the year
	 */
	private void setDate(int month, int day, int year) {
		selectedTime.set(Calendar.MONTH, month);
		selectedTime.set(Calendar.DAY_OF_MONTH, day);
		selectedTime.set(Calendar.YEAR, year);
		setDateTime();
	}

	/**
	 * Sets the selected time
	 *
	 * @param hour the hour
	 * @param minute the minute
	 */
	private void setTime(int hour, int minute) {
		selectedTime.set(Calendar.HOUR_OF_DAY, hour);
		selectedTime.set(Calendar.MINUTE, minute);
		setDateTime();
	}

	/**
	 * Sets the date and time
	 */
	private void setDateTime() {
		dateAndTime = NexTaxiFragment.getDateTime(selectedTime);
		dateTime.setText(dateAndTime);
	}
}
