/*
 * End-to-end tests of the three record tabs of the home screen, run under Robolectric. Each test
 * seeds "NexTaxiData" with records, opens a tab through tab(), taps or long-presses list rows and
 * follows the screens they start with Screens.next. It then checks the shown texts, the stored
 * strings and the scheduled alarms. The static helpers are shared with
 * FavoritesRecentsPrebooksRulesTest, which imports them. Results of finished screens are handed
 * back by back(), and almost every helper ends with Screens.idle so posted work has run before the
 * next check.
 */
package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallemex.nextaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * The Favorites, Recents and Prebook tabs of the home screen and the screens they open. Records
 * are put in "NexTaxiData" in the text the app itself writes (the models' formatForSave).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRecentsPrebooksTest {
	/**
	 * HALL fills every field, unit included, and PIER has no unit, so both cases of the "#unit"
	 * part are covered. HALL_LINE and PIER_LINE are the toString lines shown for them.
	 */
	static final UsAddress HALL = new UsAddress("City Hall", "121 N LaSalle St", "4", "Chicago", "IL", "60602");
	static final UsAddress PIER = new UsAddress("Navy Pier", "600 E Grand Ave", "", "Chicago", "IL", "60611");
	static final String HALL_LINE = "City Hall, 121 N LaSalle St #4, Chicago, IL 60602";
	static final String PIER_LINE = "Navy Pier, 600 E Grand Ave, Chicago, IL 60611";

	/**
	 * Controller of the home screen under test; tab() pauses and resumes it.
	 */
	private ActivityController<NexTaxiMainActivity> home;

	@Before
	public void setUp() {
		home = startHome();
	}

	@Test
	public void favoritesTabListsOpensSetsDefaultRenamesAndRemoves() throws Exception {
		Favorite work = new Favorite("Work", HALL, PIER, "Wheelchair, ", "I have luggage, ");
		// Gym has no destination; the records are joined by '%' in the order the list should show
		// them.
		store("Favorites", save(new Favorite("Gym", PIER, null, "", "")) + "%" + save(work));
		ListView list = tab(home, R.id.favorites, R.id.favoritesListView);
		assertEquals("Gym\nWork\n", Screens.texts(list));

		Screens.tap(list, 1);
		FavoriteActivity shown = Screens.next(home.get());
		assertEquals("Work", text(shown, R.id.favorite_name_text));
		assertEquals(HALL_LINE, text(shown, R.id.from_address_text));
		assertEquals(PIER_LINE, text(shown, R.id.to_address_text));
		assertEquals("Wheelchair, ", text(shown, R.id.options_text));
		assertEquals("I have luggage, ", text(shown, R.id.notes_text));

		// The default is set from the long-press menu, and the dialog that follows is closed with
		// its neutral button.
		longPress(list, 1);
		pick("Set as default favorite");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Screens.profile("Ann Rider", "3125550100");
		ListView trips = tab(home, R.id.trip, R.id.listView);
		// Row 3 of the trip tab opens the confirm screen, which must carry the default favorite's
		// two addresses.
		Screens.tap(trips, 3);
		TripConfirmActivity confirm = Screens.next(home.get());
		assertEquals(HALL_LINE, text(confirm, R.id.from_address_text));
		assertEquals(PIER_LINE, text(confirm, R.id.to_address_text));

		list = tab(home, R.id.favorites, R.id.favoritesListView);
		longPress(list, 0);
		pick("Rename favorite");
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Gym East");
		press(name, AlertDialog.BUTTON_POSITIVE);
		// The renamed favorite now comes after Work, so a rename rewrites the record at the end of
		// the list.
		assertEquals("Work\nGym East\n", Screens.texts(list));

		longPress(list, 0);
		pick("Remove from favorite");
		assertEquals("Gym East\n", Screens.texts(list));
		// The record left keeps its addresses under the new name.
		assertEquals(save(new Favorite("Gym East", PIER, null, "", "")), stored("Favorites"));

		// A name holding the record separator: the tab still opens.
		longPress(list, 0);
		pick("Rename favorite");
		name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Gym%East");
		press(name, AlertDialog.BUTTON_POSITIVE);
		assertEquals("East\n", Screens.texts(tab(home, R.id.favorites, R.id.favoritesListView)));
	}

	@Test
	public void addFavoriteThroughItsScreensAndSave() throws Exception {
		ListView list = tab(home, R.id.favorites, R.id.favoritesListView);
		((View) list.getParent()).findViewById(R.id.add).performClick();
		FavoriteModifyActivity modify = Screens.next(home.get());

		click(modify, R.id.name_button);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Home");
		press(name, AlertDialog.BUTTON_POSITIVE);
		// oak has no landmark or unit and elm fills every field, so both ends of toString are
		// checked.
		UsAddress oak = new UsAddress("", "12 Oak St", "", "Chicago", "IL", "60601");
		UsAddress elm = new UsAddress("Park", "9 Elm St", "2", "Evanston", "IL", "60201");
		enterAddress(modify, R.id.from_address_button, oak);
		enterAddress(modify, R.id.to_address_button, elm);
		assertEquals("12 Oak St, Chicago, IL 60601", text(modify, R.id.from_address_text));
		assertEquals("Park, 9 Elm St #2, Evanston, IL 60201", text(modify, R.id.to_address_text));
		// Option 3 and note 3 each read with a trailing ", ", which the stored text keeps.
		chooseOptions(modify, 3);
		chooseNotes(modify, 3);
		assertEquals("Wheelchair, ", text(modify, R.id.options_text));
		assertEquals("I have luggage, ", text(modify, R.id.notes_text));

		click(modify, R.id.set_default);
		// Closing with the neutral button also stores the favorite as the default, which is why
		// "Custom" holds the same record below.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Screens.menu(modify, R.id.menu_save);
		assertTrue(modify.isFinishing());
		String saved = save(new Favorite("Home", oak, elm, "Wheelchair, ", "I have luggage, "));
		assertEquals(saved, stored("Favorites"));
		assertEquals(saved, stored("Custom"));
		list = tab(home, R.id.favorites, R.id.favoritesListView);
		assertEquals("Home\n", Screens.texts(list));

		// The same name again: edit it and save, and the app asks what to do.
		Screens.tap(list, 0);
		FavoriteActivity shown = Screens.next(home.get());
		click(shown, R.id.edit);
		modify = Screens.next(shown);
		assertEquals("12 Oak St, Chicago, IL 60601", text(modify, R.id.from_address_text));
		// The name is left unchanged, so the save meets the existing record and asks before
		// writing.
		chooseOptions(modify, 0);
		Screens.menu(modify, R.id.menu_save);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Favorite by this name already exists.\nWould you like to:", shadowOf(ask).getTitle().toString());
		assertEquals("Overwrite", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button opens a new-name dialog instead of overwriting; the copy under the
		// new name is added after the first.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog newName = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(newName).getView()).setText("Home 2");
		press(newName, AlertDialog.BUTTON_POSITIVE);
		list = tab(home, R.id.favorites, R.id.favoritesListView);
		assertEquals("Home\nHome 2\n", Screens.texts(list));
	}

	@Test
	public void favoriteRepeatsAndReturns() throws Exception {
		store("Favorites", save(new Favorite("Work", HALL, PIER, "Wheelchair, ", "I have luggage, ")));
		ListView list = tab(home, R.id.favorites, R.id.favoritesListView);

		Screens.tap(list, 0);
		FavoriteActivity shown = Screens.next(home.get());
		// Repeat keeps from and to as they were stored.
		click(shown, R.id.repeat_trip);
		TripConfirmActivity confirm = Screens.next(shown);
		assertEquals(HALL_LINE, text(confirm, R.id.from_address_text));
		assertEquals(PIER_LINE, text(confirm, R.id.to_address_text));
		assertEquals("Wheelchair, ", text(confirm, R.id.options_text));
		assertEquals("I have luggage, ", text(confirm, R.id.notes_text));

		Screens.tap(list, 0);
		shown = Screens.next(home.get());
		// Return swaps them, so the destination becomes the pickup.
		click(shown, R.id.return_trip);
		confirm = Screens.next(shown);
		assertEquals(PIER_LINE, text(confirm, R.id.from_address_text));
		assertEquals(HALL_LINE, text(confirm, R.id.to_address_text));
	}

	@Test
	public void recentsTabShowsTripsRecallsRepeatsReturnsAndRemoves() throws Exception {
		// at() builds a local time, so the date shown in the row matches it in whatever zone the
		// test runs.
		long march5 = at(2024, Calendar.MARCH, 5, 14, 7);
		Trip full = new Trip(Long.toString(march5), HALL, PIER, "Wheelchair, ", "I have luggage, ", false, "Checker",
				"1042", "Sam Driver", "00:21:40", 10.0, new BigDecimal("12.1"), 4.5f, 5.0f);
		Trip quick = new Trip(Long.toString(at(2024, Calendar.APRIL, 2, 9, 0)), PIER, null, "", "", true, "Yellow",
				"77", "Lee", "00:05:00", 2.0, new BigDecimal("6.0"), 3.0f, 4.0f);
		store("RecentTrips", full.formatForSave(full) + "%" + quick.formatForSave(quick));
		ListView list = tab(home, R.id.recents, R.id.recentListView);
		// Each row shows the date, then From and To with the street line only; the trip with no
		// destination shows an empty To line.
		assertEquals("03/05/2024 \nFrom:\n121 N LaSalle St #4\nTo:\n600 E Grand Ave\n"
				+ "04/02/2024 \nFrom:\n600 E Grand Ave\nTo:\n\n", Screens.texts(list));

		Screens.tap(list, 0);
		RecentActivity shown = Screens.next(home.get());
		assertEquals(HALL_LINE, text(shown, R.id.from_address_text));
		assertEquals(PIER_LINE, text(shown, R.id.to_address_text));
		assertEquals("Wheelchair, ", text(shown, R.id.options_text));
		assertEquals("I have luggage, ", text(shown, R.id.notes_text));
		assertEquals("Checker", text(shown, R.id.fleet_name));
		assertEquals("1042", text(shown, R.id.vehicle_number));
		assertEquals("Sam Driver", text(shown, R.id.driver_name));
		assertEquals("00:21:40", text(shown, R.id.total_time));
		// The stored 10.0 is in kilometres: it shows as 10 / 1.609 ≈ 6.2 miles by default, and as
		// 10.0 km once MetricPref is set below.
		assertEquals("6.2 miles", text(shown, R.id.total_distance));
		// A fare of 12.1 is shown with a dollar sign and two decimals.
		assertEquals("$12.10", text(shown, R.id.total_fare));
		// Both ratings are shown out of 5.0.
		assertEquals("4.5/5.0", text(shown, R.id.cab_rating));
		assertEquals("5.0/5.0", text(shown, R.id.driver_rating));

		click(shown, R.id.recall);
		AlertDialog recall = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recall Cab", shadowOf(recall).getTitle().toString());
		assertTrue(shadowOf(recall).getMessage().toString().contains("Driver: Sam Driver"));
		// Confirming the recall starts a dial intent, which fills the dialer without placing a
		// call.
		press(recall, AlertDialog.BUTTON_POSITIVE);
		Intent dial = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1-800-555-0100", dial.getData().toString());

		click(shown, R.id.repeat_trip);
		TripConfirmActivity confirm = Screens.next(shown);
		assertEquals(HALL_LINE, text(confirm, R.id.from_address_text));
		assertEquals(PIER_LINE, text(confirm, R.id.to_address_text));
		// The value the repeat sets for tripInvokeType; taking a prebook sets 6 below.
		assertEquals(5, NexTaxiActionParams.tripInvokeType);

		// Written to the persistent preferences, which the recent screen opened next reads.
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putBoolean("MetricPref", true).commit();
		Screens.tap(list, 0);
		shown = Screens.next(home.get());
		assertEquals("10.0 km", text(shown, R.id.total_distance));
		click(shown, R.id.return_trip);
		confirm = Screens.next(shown);
		assertEquals(PIER_LINE, text(confirm, R.id.from_address_text));
		assertEquals(HALL_LINE, text(confirm, R.id.to_address_text));

		longPress(list, 0);
		pick("Remove from recents");
		// Removing row 0 leaves only the second trip's record.
		assertEquals(quick.formatForSave(quick), stored("RecentTrips"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void addPrebookThroughItsScreensSetsItsReminder() throws Exception {
		PrebookModifyActivity modify = addPrebook();
		// A new prebook's reminder starts at the 30-minute option.
		assertEquals("30 minutes before", ((Spinner) modify.findViewById(R.id.reminder)).getSelectedItem());

		// The picker opens on the current minute, which it does not take.
		click(modify, R.id.date_button);
		AddDateTimeActivity time = Screens.next(modify);
		// Saving the untouched picker is refused: the screen stays open and shows the toast.
		Screens.menu(time, R.id.menu_save);
		assertFalse(time.isFinishing());
		assertEquals("Please choose a future date and time.", ShadowToast.getTextOfLatestToast());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// 10:30 tomorrow, local time, which lies in the future whenever the test runs.
		long when = at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 10, 30);
		pickTime(time, when);
		back(modify, time);
		// date_text uses the same getDateTime formatting.
		assertEquals(NexTaxiFragment.getDateTime(when), text(modify, R.id.date_text));

		// Opened again, the picker shows the time already chosen.
		click(modify, R.id.date_button);
		time = Screens.next(modify);
		assertEquals(NexTaxiFragment.getDateTime(when), text(time, R.id.datetime));
		// 10 is the hour of when, as a 24-hour value.
		assertEquals(10, ((TimePicker) time.findViewById(R.id.time_picker)).getCurrentHour().intValue());
		// Up leaves the screen without saving, so the date chosen before still stands.
		Screens.menu(time, android.R.id.home);

		((Spinner) modify.findViewById(R.id.reminder)).setSelection(4);
		enterAddress(modify, R.id.from_address_button, HALL);
		enterAddress(modify, R.id.to_address_button, PIER);
		chooseOptions(modify, 3);
		chooseNotes(modify, 3);
		Screens.menu(modify, R.id.menu_save);
		assertTrue(modify.isFinishing());

		// The time keeps the seconds of the moment the picker opened.
		long savedTime = Long.parseLong(stored("Prebooks").split("\\^")[0]);
		// Subtracting the remainder mod 60000 drops seconds and milliseconds, so 10:30:42.500
		// becomes 10:30:00.000, which must equal when.
		assertEquals(when, savedTime - savedTime % 60000);
		Prebook saved = prebook(savedTime, 4, HALL, PIER, "Wheelchair, ", "I have luggage, ");
		assertEquals(saved.formatForSave(saved), stored("Prebooks"));
		// Reminder 4 fires 60 × 60 × 1000 = 3600000 ms before the prebook.
		assertEquals(savedTime - 60 * 60 * 1000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
		ListView list = tab(home, R.id.prebook, R.id.prebookListView);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aRefusedSaveLeavesTheDateToBeAdded() throws Exception {
		PrebookModifyActivity modify = addPrebook();
		// A save with no addresses is refused and leaves the screen open.
		Screens.menu(modify, R.id.menu_save);
		assertEquals("Please fill in address information", ShadowToast.getTextOfLatestToast());
		click(modify, R.id.date_button);
		AddDateTimeActivity time = Screens.next(modify);
		long when = at(2031, Calendar.JUNE, 1, 8, 15);
		pickTime(time, when);
		back(modify, time);
		// The date is still taken after the refused save.
		assertEquals(NexTaxiFragment.getDateTime(when), text(modify, R.id.date_text));
	}

	@Test
	public void aPrebookWithoutDestinationIsNotSaved() throws Exception {
		PrebookModifyActivity modify = addPrebook();
		click(modify, R.id.date_button);
		AddDateTimeActivity time = Screens.next(modify);
		pickTime(time, at(2031, Calendar.JUNE, 1, 8, 15));
		back(modify, time);
		enterAddress(modify, R.id.from_address_button, HALL);
		Screens.menu(modify, R.id.menu_save);
		// A pickup with no destination is refused the same way as no address at all.
		assertFalse(modify.isFinishing());
		assertEquals("Please fill in address information", ShadowToast.getTextOfLatestToast());
		// null means the key was never written.
		assertEquals(null, stored("Prebooks"));
	}

	@Test
	public void prebookTabListsOpensTakesEditsAndRemoves() throws Exception {
		Prebook first = prebook(at(2031, Calendar.JUNE, 1, 8, 15), 3, HALL, PIER, "Wheelchair, ", "I have luggage, ");
		Prebook second = prebook(at(2031, Calendar.JULY, 9, 17, 45), 0, PIER, HALL, "", "");
		store("Prebooks", first.formatForSave(first) + "%" + second.formatForSave(second));
		ListView list = tab(home, R.id.prebook, R.id.prebookListView);
		// Prebook rows show the date, " - " and a 12-hour time.
		assertEquals("06/01/2031 - 08:15 AM\nFrom:\n121 N LaSalle St #4\nTo:\n600 E Grand Ave\n"
				+ "07/09/2031 - 05:45 PM\nFrom:\n600 E Grand Ave\nTo:\n121 N LaSalle St #4\n", Screens.texts(list));

		Screens.tap(list, 0);
		PrebookActivity shown = Screens.next(home.get());
		assertEquals("06/01/2031 - 08:15 AM", text(shown, R.id.date_text));
		// Reminder 3 is shown as "30 minutes before".
		assertEquals("30 minutes before", text(shown, R.id.reminder));
		assertEquals(HALL_LINE, text(shown, R.id.from_address_text));
		assertEquals(PIER_LINE, text(shown, R.id.to_address_text));
		assertEquals("Wheelchair, ", text(shown, R.id.options_text));
		assertEquals("I have luggage, ", text(shown, R.id.notes_text));
		click(shown, R.id.trip_take);
		TripConfirmActivity confirm = Screens.next(shown);
		assertEquals(HALL_LINE, text(confirm, R.id.from_address_text));
		assertEquals(PIER_LINE, text(confirm, R.id.to_address_text));
		// Taking a prebook sets 6, where a repeated recent trip sets 5.
		assertEquals(6, NexTaxiActionParams.tripInvokeType);

		Screens.tap(list, 1);
		shown = Screens.next(home.get());
		click(shown, R.id.edit);
		PrebookModifyActivity edit = Screens.next(shown);
		assertEquals("07/09/2031 - 05:45 PM", text(edit, R.id.date_text));
		assertEquals(PIER_LINE, text(edit, R.id.from_address_text));
		assertEquals(HALL_LINE, text(edit, R.id.to_address_text));
		// Reminder 0 is "No reminder".
		assertEquals("No reminder", ((Spinner) edit.findViewById(R.id.reminder)).getSelectedItem());

		longPress(list, 0);
		pick("Remove from prebook list");
		assertEquals(second.formatForSave(second), stored("Prebooks"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void reminderNotificationOpensThePrebook() throws Exception {
		// Three days ahead of the real clock, so the reminder alarm lies in the future.
		long when = System.currentTimeMillis() + 3 * 24 * 3600 * 1000L;
		// Cut to a whole minute, because the pickers set only hours and minutes.
		when -= when % 60000;
		Prebook old = prebook(at(2031, Calendar.JUNE, 1, 8, 15), 0, PIER, HALL, "", "");
		store("Prebooks", old.formatForSave(old));
		// Edited to a new time with a 5-minute reminder, it replaces the old prebook.
		reschedule(home, when, 1);
		// Fires the next alarm at once instead of waiting for its time.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Screens.idle();
		NotificationManager notices = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notices).getAllNotifications().size());
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("Prebook Reminder", notice.tickerText.toString());
		assertEquals(NexTaxiFragment.TAG, shadowOf(notice).getContentTitle().toString());
		assertEquals("Prebook Reminder", shadowOf(notice).getContentText().toString());

		// Cleared so the screen must take the prebook from the notification's intent, not from
		// this static field.
		NexTaxiActionParams.PREBOOK_TRIP = null;
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		// The intent needs FLAG_ACTIVITY_NEW_TASK to start an activity from outside one.
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Built straight from the notification's intent, the way it would be opened from the
		// notification.
		PrebookActivity reminded = Robolectric.buildActivity(PrebookActivity.class, open).setup().get();
		assertEquals(NexTaxiFragment.getDateTime(when), text(reminded, R.id.date_text));
		assertEquals("5 minutes before", text(reminded, R.id.reminder));
		assertEquals(PIER_LINE, text(reminded, R.id.from_address_text));
		assertEquals(HALL_LINE, text(reminded, R.id.to_address_text));
	}

	// ---- helpers ----

	static long at(int year, int month, int day, int hour, int minute) {
		// clear() first zeroes seconds, milliseconds and every other field, so the result is a
		// whole minute in the default zone. The month is 0-based, as Calendar's constants are.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute);
		return c.getTimeInMillis();
	}

	static Prebook prebook(long when, int reminder, UsAddress from, UsAddress to, String options, String notes) {
		// Wraps epoch milliseconds in a Calendar for the Prebook constructor.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(when);
		return new Prebook(c, reminder, from, to, options, notes);
	}

	static String save(Favorite f) {
		return f.formatForSave(f);
	}

	static String stored(String key) {
		// null when the key is absent, which tells a removed list apart from an empty one.
		return Screens.app().getSharedPreferences("NexTaxiData", 0).getString(key, null);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Lets the work posted by the click run before the caller checks anything.
		Screens.idle();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Screens.app().getSystemService(Context.ALARM_SERVICE));
	}

	/** A fresh start: no records, no profile, a location fix; the home screen shown. */
	static ActivityController<NexTaxiMainActivity> startHome() {
		// Both preference files and the static trip fields are cleared, so records or a trip from
		// an earlier test cannot reach the new home screen.
		Screens.fresh();
		Screens.app().getSharedPreferences("NexTaxiData", 0).edit().clear().commit();
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().clear().commit();
		NexTaxiActionParams.FAVORITE_TRIP = null;
		NexTaxiActionParams.TRIP_RECENT = null;
		NexTaxiActionParams.PREBOOK_TRIP = null;
		NexTaxiActionParams.PREBOOK_TIME = null;
		// A fix for the address screen, which reads the last known location when it opens.
		LocationManager locations = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.8837);
		fix.setLongitude(-87.6323);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// setup takes the home activity through create, start and resume.
		return Robolectric.buildActivity(NexTaxiMainActivity.class).setup();
	}

	static void store(String key, String value) {
		Screens.app().getSharedPreferences("NexTaxiData", 0).edit().putString(key, value).commit();
	}

	/** Comes back to the home screen (the tabs reload their records) and opens a tab. */
	static ListView tab(ActivityController<NexTaxiMainActivity> home, int tab, int listId) {
		// Pausing and resuming the home screen makes the tabs load their records again.
		home.pause().resume();
		Screens.idle();
		home.get().findViewById(tab).performClick();
		Screens.idle();
		return (ListView) home.get().findViewById(listId);
	}

	static void longPress(ListView list, int position) {
		// getChildAt counts only the rows on screen, so the position is offset by the first
		// visible one; a row scrolled out of view gives null.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		Screens.idle();
	}

	/** Picks the item of the latest list dialog (a context menu) by its text. */
	static void pick(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				Screens.idle();
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Screens.idle();
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	static void back(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		// Delivers the finished screen's result code and data to the caller, together with the
		// intent that started it.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Screens.idle();
	}

	/** Types an address on AddressModifyActivity, opened by the given button, and saves it. */
	static void enterAddress(Activity caller, int button, UsAddress address) throws Exception {
		// The getters give the already cleaned fields, so the screen receives text with no
		// separators in it.
		click(caller, button);
		AddressModifyActivity screen = Screens.next(caller);
		((TextView) screen.findViewById(R.id.landmark)).setText(address.getLandmark());
		((TextView) screen.findViewById(R.id.street)).setText(address.getStreet());
		((TextView) screen.findViewById(R.id.unit)).setText(address.getUnit());
		((TextView) screen.findViewById(R.id.city)).setText(address.getCity());
		((TextView) screen.findViewById(R.id.state)).setText(address.getState());
		((TextView) screen.findViewById(R.id.zipcode)).setText(address.getZipCode());
		Screens.menu(screen, R.id.menu_save);
		back(caller, screen);
	}

	/** Ticks one cab option in the options dialog and closes it with Done. */
	static void chooseOptions(Activity screen, int option) {
		click(screen, R.id.options_button);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem toggles the option, and the positive button is Done.
		shadowOf(options).clickOnItem(option);
		press(options, AlertDialog.BUTTON_POSITIVE);
	}

	/** Ticks one note on CabNotesActivity and saves. */
	static void chooseNotes(Activity caller, int note) throws Exception {
		click(caller, R.id.notes_button);
		CabNotesActivity notes = Screens.next(caller);
		// The note is ticked by tapping its row in the list, then saved through the menu.
		Screens.tap((ListView) notes.findViewById(R.id.cab_notes), note);
		Screens.menu(notes, R.id.menu_save);
		back(caller, notes);
	}

	/** From the Prebook tab, edits the first prebook to a new time and reminder and saves it. */
	static void reschedule(ActivityController<NexTaxiMainActivity> home, long when, int reminder) throws Exception {
		// Always row 0; the tests that call this store a single prebook.
		Screens.tap(tab(home, R.id.prebook, R.id.prebookListView), 0);
		PrebookActivity shown = Screens.next(home.get());
		click(shown, R.id.edit);
		PrebookModifyActivity edit = Screens.next(shown);
		click(edit, R.id.date_button);
		AddDateTimeActivity time = Screens.next(edit);
		pickTime(time, when);
		back(edit, time);
		((Spinner) edit.findViewById(R.id.reminder)).setSelection(reminder);
		Screens.menu(edit, R.id.menu_save);
		assertTrue(edit.isFinishing());
	}

	/** Opens the prebook screen by the Prebook tab's add button. */
	private PrebookModifyActivity addPrebook() throws Exception {
		ListView list = tab(home, R.id.prebook, R.id.prebookListView);
		((View) list.getParent()).findViewById(R.id.add).performClick();
		// The add button is found in the list's parent, beside the list.
		return Screens.next(home.get());
	}

	/** Sets the date and time pickers to the given time and saves it. */
	static void pickTime(AddDateTimeActivity screen, long when) {
		// DatePicker's month is 0-based like Calendar's, so it goes in unchanged, and the hour is
		// set as a 24-hour value. Seconds are not set, so the saved time keeps those of the moment
		// the screen opened.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(when);
		((DatePicker) screen.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		TimePicker picker = (TimePicker) screen.findViewById(R.id.time_picker);
		picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(c.get(Calendar.MINUTE));
		Screens.menu(screen, R.id.menu_save);
	}
}
