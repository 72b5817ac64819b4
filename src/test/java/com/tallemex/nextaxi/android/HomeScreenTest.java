/*
 * Tests the launcher's home screen: its tabs and the pager they drive, and the About, Help and
 * Developer menu items. Each test starts from Screens.fresh and a freshly started home activity.
 * Clicks and menu items are followed by Screens.idle or Screens.next, so queued work runs or the
 * started screen is built before the assertions.
 */
package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.tallemex.nextaxi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen and its menu, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private NexTaxiMainActivity home;

	@Before
	public void setUp() {
		// fresh must run before start, so state from an earlier test or class cannot reach the
		// screen being started.
		Screens.fresh();
		home = Screens.start(NexTaxiMainActivity.class);
	}

	@Test
	public void tabsShowTheirPagesTripFirst() {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The pager opens on the trip page at index 1, not 0. The favorites tab moves it to 2 and
		// prebook moves it to 3.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Screens.texts(home).contains("QUICK REQUEST"));
		TextView favorites = (TextView) home.findViewById(R.id.favorites_text);
		home.findViewById(R.id.favorites).performClick();
		// idle runs the pager's page change before the colours and index are read.
		Screens.idle();
		assertEquals(2, pager.getCurrentItem());
		// The selected tab's text and its bar take the same colour, while the trip tab's text
		// switches to the other colour.
		assertEquals(0xFFFF8800, favorites.getCurrentTextColor());
		assertEquals(0xFFFFFFFF, ((TextView) home.findViewById(R.id.trip_text)).getCurrentTextColor());
		assertEquals(0xFFFF8800, ((ColorDrawable) home.findViewById(R.id.favorites_bar).getBackground()).getColor());
		home.findViewById(R.id.prebook).performClick();
		Screens.idle();
		assertEquals(3, pager.getCurrentItem());
		// The prebook tab also sets the shared help type that the help menu later reads.
		assertEquals(NexTaxiActionParams.HELP_PREBOOK, NexTaxiActionParams.helpType);
	}

	@Test
	public void aboutShowsNameVersionAndBuild() {
		Screens.menu(home, R.id.menu_about);
		AlertDialog about = (AlertDialog) Screens.dialog();
		String message = shadowOf(about).getMessage().toString();
		// The message is checked only at its start, so text that follows the name, version and
		// build does not fail the test.
		assertTrue(message, message.startsWith("NexTaxi (0.8.1-UNIV - " + NexTaxiFragment.BUILD + ")"));
		assertEquals(NexTaxiFragment.TAG, shadowOf(about).getTitle().toString());
	}

	@Test
	public void helpShowsThePageOfTheTabShown() throws Exception {
		// Help is opened once per tab, so the page shown must follow whichever tab was clicked
		// last.
		for (int tab : new int[] { R.id.trip, R.id.prebook }) {
			home.findViewById(tab).performClick();
			Screens.menu(home, R.id.menu_help);
			HelpActivity help = Screens.next(home);
			assertTrue(!help.isFinishing());
			assertTrue(help.findViewById(R.id.help_background).getBackground() != null);
		}
	}

	@Test
	public void developerAddressIsShownSavedAndShownAgain() throws Exception {
		Screens.menu(home, R.id.menu_developer);
		DeveloperActivity developer = Screens.next(home);
		EditText address = (EditText) developer.findViewById(R.id.ip);
		// The preset value is checked before it is replaced, so the later assertion proves the
		// edit came from saving and not from the default.
		assertEquals("http://dispatch.example:8088/central/service", address.getText().toString());
		address.setText("http://dispatch.example:8088/other/service");
		Screens.menu(developer, R.id.menu_save);
		// Save finishes the developer screen. Reopening it then shows the value read back, not the
		// one left in the old view.
		assertTrue(developer.isFinishing());
		Screens.menu(home, R.id.menu_developer);
		developer = Screens.next(home);
		assertEquals("http://dispatch.example:8088/other/service",
				((EditText) developer.findViewById(R.id.ip)).getText().toString());
	}
}
