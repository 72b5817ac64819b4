/*
 * Checks the storage rules under the Favorites, Recents and Prebook tabs. Each test writes records
 * straight into "NexTaxiData", drives the home screen with the helpers of
 * FavoritesRecentsPrebooksTest, then compares the stored text and the scheduled alarms. A list is
 * its records joined by '%', each built by the model's own formatForSave, so a string comparison
 * checks both order and content. Each test starts from the cleared home screen that startHome
 * returns.
 */
package com.tallemex.nextaxi.android;

import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.HALL;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.PIER;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.alarms;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.at;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.chooseOptions;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.click;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.longPress;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.pick;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.prebook;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.press;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.reschedule;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.save;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.store;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.stored;
import static com.tallemex.nextaxi.android.FavoritesRecentsPrebooksTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.tallemex.nextaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the three tabs rest on: the stored record lists, removal, overwrite, reminders. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRecentsPrebooksRulesTest {
	/** No landmark, no unit, no zip: the fields the stored form must keep from collapsing. */
	static final UsAddress BARE = new UsAddress("", "9 Elm St", "", "Evanston", "IL", "");

	/**
	 * Kept so tab() can pause and resume it, which makes the tabs reload their records.
	 */
	private ActivityController<NexTaxiMainActivity> home;

	@Before
	public void setUp() {
		home = FavoritesRecentsPrebooksTest.startHome();
	}

	@Test
	public void recordsReadBackToTheTextTheyWereStoredAs() {
		// One favorite has a destination, options and notes; the other uses BARE with no
		// destination. Empty fields and a null destination must both survive the round trip.
		String[] favorites = { save(new Favorite("Home", HALL, PIER, "Wheelchair, Van/SUV, ", "I have luggage, ")),
				save(new Favorite("Gym", BARE, null, "", "")) };
		Trip full = new Trip("1709668020000", HALL, BARE, "Non-Smoking, ", "Please call when you arrive, ", false,
				"Checker", "1042", "Sam Driver", "00:21:40", 12.5, new BigDecimal("23.45"), 4.5f, 3.0f);
		// The second trip has no destination, empty texts and zero amounts, covering the empty
		// value of each field type.
		Trip quick = new Trip("1712066400000", BARE, null, "", "", true, "", "", "", "", 0.0, BigDecimal.ZERO, 0f, 0f);
		String[] recents = { full.formatForSave(full), quick.formatForSave(quick) };
		Prebook p1 = prebook(at(2031, Calendar.JUNE, 1, 8, 15), 3, HALL, BARE, "Female Driver, ", "I will be waiting outside, ");
		Prebook p2 = prebook(at(2031, Calendar.JULY, 9, 17, 45), 0, BARE, PIER, "", "");
		String[] prebooks = { p1.formatForSave(p1), p2.formatForSave(p2) };
		// Joined with '%' in the order the tabs are expected to keep.
		store("Favorites", String.join("%", favorites));
		store("RecentTrips", String.join("%", recents));
		store("Prebooks", String.join("%", prebooks));

		List<String> read = new ArrayList<String>();
		tab(home, R.id.favorites, R.id.favoritesListView);
		// The tab fragments are reached through page(). Each loaded record, formatted again, must
		// give back exactly the text that was stored.
		for (Favorite f : page(FavoritesFragment.class).savedFavorites)
			read.add(f.formatForSave(f));
		// List equality also checks order, so a tab must keep its records in stored order.
		assertEquals(List.of(favorites), read);
		read.clear();
		tab(home, R.id.recents, R.id.recentListView);
		for (Trip t : page(RecentsFragment.class).savedRecents)
			read.add(t.formatForSave(t));
		assertEquals(List.of(recents), read);
		read.clear();
		tab(home, R.id.prebook, R.id.prebookListView);
		for (Prebook p : page(PrebooksFragment.class).savedPrebooks)
			read.add(p.formatForSave(p));
		assertEquals(List.of(prebooks), read);
	}

	@Test
	public void removingTheFirstAndThenTheLastRecordKeepsTheOthers() {
		Trip t1 = new Trip("1709668020000", HALL, PIER, "", "", false, "A", "1", "D", "00:10:00", 1.0, BigDecimal.ONE, 1f, 1f);
		Trip t2 = new Trip("1709668080000", HALL, PIER, "", "", false, "A", "1", "D", "00:10:00", 1.0, BigDecimal.ONE, 1f, 1f);
		Trip t3 = new Trip("1709668140000", PIER, null, "", "", true, "A", "1", "D", "00:10:00", 1.0, BigDecimal.ONE, 1f, 1f);
		Prebook p1 = prebook(at(2031, Calendar.JUNE, 1, 8, 15), 1, HALL, PIER, "", "");
		Prebook p2 = prebook(at(2031, Calendar.JUNE, 1, 8, 16), 1, HALL, PIER, "", "");
		Prebook p3 = prebook(at(2031, Calendar.JUNE, 1, 8, 17), 2, PIER, HALL, "", "");
		// Each row holds the preferences key, the tab button, the list view, the menu item text
		// and three stored records.
		Object[][] lists = {
				{ "Favorites", R.id.favorites, R.id.favoritesListView, "Remove from favorite",
						save(new Favorite("A", HALL, PIER, "", "")), save(new Favorite("B", HALL, PIER, "", "")),
						save(new Favorite("C", PIER, null, "", "")) },
				{ "RecentTrips", R.id.recents, R.id.recentListView, "Remove from recents",
						t1.formatForSave(t1), t2.formatForSave(t2), t3.formatForSave(t3) },
				{ "Prebooks", R.id.prebook, R.id.prebookListView, "Remove from prebook list",
						p1.formatForSave(p1), p2.formatForSave(p2), p3.formatForSave(p3) } };
		for (Object[] l : lists) {
			String key = (String) l[0];
			store(key, l[4] + "%" + l[5] + "%" + l[6]);
			ListView list = tab(home, (Integer) l[1], (Integer) l[2]);
			// Removing position 0 first, and then position 1 of the two left, covers removal at
			// the front and at the end of the list.
			longPress(list, 0);
			pick((String) l[3]);
			assertEquals(key, l[5] + "%" + l[6], stored(key));
			longPress(list, 1);
			pick((String) l[3]);
			// Position 1 of two was the last, so the middle record is left alone.
			assertEquals(key, l[5], stored(key));
			assertEquals(key, 1, list.getAdapter().getCount());
			longPress(list, 0);
			pick((String) l[3]);
			// null and not "": removing the last record takes the key away.
			assertNull(key, stored(key));
			assertEquals(key, 0, list.getAdapter().getCount());
		}
	}

	@Test
	public void overwritingAFavoriteKeepsOneRecordPerName() throws Exception {
		Favorite a = new Favorite("A", HALL, PIER, "", "");
		Favorite b = new Favorite("B", PIER, HALL, "", "");
		Favorite c = new Favorite("C", BARE, null, "", "");
		store("Favorites", save(a) + "%" + save(b) + "%" + save(c));

		// Option 3 is ticked on the first favorite and Overwrite is answered. The rewritten record
		// goes to the end of the list instead of staying in place.
		overwrite(0, 3); // the first record
		// Option 3 is the one that reads "Wheelchair, ", so save(a) now gives the text the screen
		// wrote.
		a.setOptions("Wheelchair, ");
		assertEquals(save(b) + "%" + save(c) + "%" + save(a), stored("Favorites"));
		// Position 1 now holds c, because a moved to the end. Option 0 reads "Non-Smoking, ", and
		// c moves to the end in turn.
		overwrite(1, 0); // a later one
		c.setOptions("Non-Smoking, ");
		assertEquals(save(b) + "%" + save(a) + "%" + save(c), stored("Favorites"));

		store("Favorites", save(b)); // the only one
		// With a single record, overwriting still leaves a single record.
		overwrite(0, 7);
		b.setOptions("Van/SUV, ");
		assertEquals(save(b), stored("Favorites"));
	}

	@Test
	public void anEditedPrebookReplacesItsRecordAndReminder() throws Exception {
		Prebook old = prebook(at(2031, Calendar.JUNE, 1, 8, 15), 0, HALL, PIER, "", "");
		store("Prebooks", old.formatForSave(old));
		// A first edit with reminder 2 makes sure there is an alarm to replace; set counts the
		// alarms after it.
		reschedule(home, at(2031, Calendar.JUNE, 2, 9, 0), 2);
		int set = alarms().getScheduledAlarms().size();
		long when = at(2031, Calendar.JUNE, 3, 9, 0);
		reschedule(home, when, 4); // a new time
		// A new time with reminder 4 leaves the count as it was, so the old alarm was cancelled
		// rather than a second one added.
		assertEquals(set, alarms().getScheduledAlarms().size());

		// The same time, the pickers moved and left by Up, a new reminder.
		Screens.tap(tab(home, R.id.prebook, R.id.prebookListView), 0);
		PrebookActivity shown = Screens.next(home.get());
		click(shown, R.id.edit);
		PrebookModifyActivity edit = Screens.next(shown);
		click(edit, R.id.date_button);
		AddDateTimeActivity time = Screens.next(edit);
		((TimePicker) time.findViewById(R.id.time_picker)).setCurrentHour(3);
		Screens.menu(time, android.R.id.home);
		((Spinner) edit.findViewById(R.id.reminder)).setSelection(3);
		Screens.menu(edit, R.id.menu_save);
		Prebook edited = prebook(when, 3, HALL, PIER, "", "");
		assertEquals(edited.formatForSave(edited), stored("Prebooks"));
		assertEquals(set, alarms().getScheduledAlarms().size());
		// Reminder 3 fires 30 minutes early: 30 × 60000 = 1800000 ms before when.
		assertEquals(when - 30 * 60000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void reminderFiresTheChosenTimeBeforeThePrebookAndNoReminderSetsNoAlarm() throws Exception {
		// The labels of indexes 0 and 2 are pinned, so the 15-minute arithmetic below agrees with
		// the spinner's text.
		assertEquals("No reminder", NexTaxiFragment.REMINDER_OPTIONS[0]);
		assertEquals("15 minutes before", NexTaxiFragment.REMINDER_OPTIONS[2]);
		for (int choice : new int[] { 0, 2 }) {
			// Each choice gets its own day, so the two prebooks have distinct times.
			long when = at(2031, Calendar.AUGUST, 1 + choice, 9, 0);
			Prebook old = prebook(at(2031, Calendar.JUNE, 1, 8, 15), 0, HALL, PIER, "", "");
			store("Prebooks", old.formatForSave(old));
			int before = alarms().getScheduledAlarms().size();

			reschedule(home, when, choice);
			// The stored record begins with the time in milliseconds, '^', the reminder index and
			// '^'.
			assertTrue(stored("Prebooks").startsWith(when + "^" + choice + "^"));
			List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
			if (choice == 0) {
				assertEquals(before, alarms.size());
				continue;
			}
			assertEquals(before + 1, alarms.size());
			long alarm = -1;
			// The alarm is found by its intent data starting with this prebook's time, so an alarm
			// for another time is not taken for it.
			for (ShadowAlarmManager.ScheduledAlarm a : alarms)
				if (shadowOf(a.operation).getSavedIntent().getData().toString().startsWith(when + "^"))
					alarm = a.getTriggerAtMs();
			// 15 × 60000 = 900000 ms before the prebook.
			assertEquals(when - 15 * 60000L, alarm);
		}
	}

	// ---- helpers ----

	/** Opens favorite number position, edits it, ticks one more option, saves and overwrites. */
	private void overwrite(int position, int option) throws Exception {
		Screens.tap(tab(home, R.id.favorites, R.id.favoritesListView), position);
		FavoriteActivity shown = Screens.next(home.get());
		click(shown, R.id.edit);
		FavoriteModifyActivity modify = Screens.next(shown);
		chooseOptions(modify, option);
		Screens.menu(modify, R.id.menu_save);
		// The positive button is Overwrite, as the add test checks.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// A finishing screen shows that the save went through.
		assertTrue(modify.isFinishing());
	}

	/** The home screen's page of the given kind. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T page(Class<T> kind) {
		try {
			FragmentManager fm = home.get().getSupportFragmentManager();
			// getClass() is the manager's runtime class, whose private mActive field is read by
			// reflection; the cast takes it to hold a List of fragments.
			Field active = fm.getClass().getDeclaredField("mActive");
			active.setAccessible(true);
			for (Object f : (List<Object>) active.get(fm))
				if (kind.isInstance(f))
					return (T) f;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// No active fragment of this kind means the tab holding it was not opened.
		throw new AssertionError("no page " + kind.getSimpleName());
	}
}
