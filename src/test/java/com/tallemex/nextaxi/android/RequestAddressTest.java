/*
 * Drives the trip request screens in Robolectric: quick and full requests, their address pages,
 * the address screen, the map screens and the places search. setUp starts each test from
 * Screens.fresh, gives the geocoder five addresses and sets a fix next to the first of them, then
 * starts the home screen. Tests then click rows, arrows, buttons and map points, and check fields,
 * toasts, dialogs and the app's shared static fields. Because pager pages reuse view ids, the
 * helpers look up a page's fields from the parent of its street field. Most helpers end in
 * Screens.idle so queued work has run before the next check.
 */
package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.stubs.DispatchStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Quick and full requests, address entry, places search. */
@RunWith(RobolectricTestRunner.class)
public class RequestAddressTest {
	/** The device's fix: at the foot of Willis Tower. */
	private static final double LAT = 41.8789, LNG = -87.6358;

	private NexTaxiMainActivity home;

	@Before
	public void setUp() {
		// fresh must come before the gives, because give keeps addresses only for the current
		// application. The order of the gives is the order that name lookups return matches in.
		Screens.fresh();
		// A few Chicago addresses, each found by a word of its street or as the nearest to a point.
		GeocoderInput.give("wack", "233 S Wacker Dr", "60606", 41.878876, -87.635915);
		GeocoderInput.give("canal", "225 S Canal St", "60606", 41.878660, -87.640220);
		GeocoderInput.give("salle", "414 S LaSalle St", "60605", 41.875595, -87.631913);
		GeocoderInput.give("monr", "17 E Monroe St", "60603", 41.880672, -87.626729);
		GeocoderInput.give("adams", "200-230 W Adams St", "60606", 41.879500, -87.634900);
		// The fix is set before the home screen starts, so every screen opened from it locates
		// there. The fix is about 0.0001 degrees from the "wack" entry and about 0.001 from the
		// next nearest, "adams", so reverse lookups at the fix give the first one.
		Screens.locate(LAT, LNG);
		home = Screens.start(NexTaxiMainActivity.class);
	}

	@Test
	public void quickRequestFillsThePickupFromTheFixAndSendsIt() throws Exception {
		// With no profile saved, the first row only raises the not-set-up dialog.
		clickRow(0);
		assertEquals("User not set up!", shadowOf((AlertDialog) Screens.dialog()).getTitle().toString());
		Screens.profile("Ann Lee", "312-555-0142");
		ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Dropping the active network after the profile exists makes the same row stop at the
		// connection message.
		shadowOf(network).setActiveNetworkInfo(null);
		clickRow(0);
		assertEquals("You need Internet connection to continue",
				shadowOf((AlertDialog) Screens.dialog()).getMessage().toString());
		// The saved NetworkInfo is restored, so the rest of the test runs online.
		shadowOf(network).setActiveNetworkInfo(online);

		QuickRequestActivity quick = tripRow(0);
		// The pickup comes from the reverse lookup of the fix, which is the "wack" entry, split
		// into the four fields.
		assertEquals("233 S Wacker Dr|Chicago|IL|60606", fields(quick));
		// Focus comes first, so the change is handled as a typed street.
		quick.findViewById(R.id.street).requestFocus();
		((EditText) quick.findViewById(R.id.street)).setText("225 S Canal St");
		arrow(quick, NEXT);
		// Next moves from page 0 to the confirm page at index 1, and it sets the shared help type
		// to match.
		assertEquals(1, ((ViewPager) quick.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Confirm|" + NexTaxiActionParams.HELP_CONFIRM, title(quick) + "|" + NexTaxiActionParams.helpType);
		assertEquals("225 S Canal St, Chicago, IL 60606", text(quick, R.id.from_address_text));
		quick.findViewById(R.id.confirm).performClick();
		// The request is sent away from the main thread, so the test waits for the screen to
		// finish.
		Screens.waitFor(() -> quick.isFinishing());
		// Only one request is sent in this test, so the first one recorded is it.
		String xml = DispatchStandIn.requests().values().iterator().next();
		assertTrue(xml, xml.contains("<street-number>225</street-number><street-name>S Canal St </street-name>"));
		assertTrue(xml, xml.contains("<trip-invoke>QUICK</trip-invoke>"));
		assertEquals(TripActivity.class.getName(),
				shadowOf(quick).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quickRequestOpensAndLocatesWithEveryProviderOff() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		Screens.providersOff();
		QuickRequestActivity quick = tripRow(0);
		// The four fields are joined by '|', so "|||" means all four are empty. The fields stay
		// empty both on opening and after locate_me.
		assertEquals("|||", fields(quick));
		quick.findViewById(R.id.locate_me).performClick();
		Screens.idle();
		assertEquals("|||", fields(quick));
	}

	/** While the street field has focus each edit is read once, after a range question, locate and the map alike. */
	@Test
	public void focusedStreetIsReadOnceForEachEdit() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		QuickRequestActivity quick = tripRow(0);
		EditText street = (EditText) quick.findViewById(R.id.street);
		street.requestFocus();
		// The same range text is typed twice. Each round must raise exactly one question, and
		// Unsure closes it before the next round.
		for (int i = 0; i < 2; i++) {
			street.setText("100-120 N Dearborn St");
			Screens.idle();
			int asked = 0;
			// Progress dialogs are left out of the count, because a lookup started by the same
			// text shows one under the question.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog))
					asked++;
			assertEquals(1, asked);
			rangeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Screens.idle();
		}
		// After locate_me and then the map, later edits must still be read, and each one updates
		// the pickup address.
		quick.findViewById(R.id.locate_me).performClick();
		Screens.idle();
		street.setText("225 S Canal St");
		// City, state and zip come from the fields the located address filled, not from a lookup
		// of the typed street.
		assertEquals("225 S Canal St, Chicago, IL 60606", NexTaxiActionParams.PICKUP_ADDRESS);
		quick.findViewById(R.id.map_it).performClick();
		MapPopupActivity map = Screens.next(quick);
		map.findViewById(R.id.save).performClick();
		back(quick, map);
		// The zip is still the one left from the earlier fill, which shows the edit was read
		// without a new lookup.
		street.setText("17 E Monroe St");
		assertEquals("17 E Monroe St, Chicago, IL 60606", NexTaxiActionParams.PICKUP_ADDRESS);
	}

	@Test
	public void fullRequestWalksItsFivePagesByTheArrows() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		// The preferences are written before the screen opens, so the options and notes pages read
		// them. The notes are stored joined by '|'.
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putBoolean("NonSmoking", true)
				.putBoolean("VanSuv", true).putString("CabNotes", "Please knock|Back door").commit();
		FullRequestActivity full = tripRow(1);
		assertEquals("Pick up", title(full));
		type(TripPickupFragment.textStreet, "225 S Canal St", "Chicago", "IL", "60606");
		arrow(full, NEXT);
		assertEquals("Destination", title(full));
		type(TripDestinationFragment.textStreet, "17 E Monroe St", "Chicago", "IL", "60603");
		arrow(full, NEXT);
		ListView options = (ListView) full.findViewById(R.id.cab_options);
		// Positions 0 and 7 come from the two saved flags. Tapping 3 adds a third, and the confirm
		// page lists all three in list order.
		assertEquals("[0, 7]", checked(options));
		Screens.tap(options, 3);
		arrow(full, NEXT);
		ListView notes = (ListView) full.findViewById(R.id.cab_notes);
		// The saved notes split on '|' into two rows.
		assertEquals(2, notes.getCount());
		assertEquals("Back door", notes.getItemAtPosition(1));
		Screens.tap(notes, 1);
		arrow(full, NEXT);
		assertEquals("Confirm", title(full));
		assertEquals("225 S Canal St, Chicago, IL 60606", text(full, R.id.from_address_text));
		assertEquals("17 E Monroe St, Chicago, IL 60603", text(full, R.id.to_address_text));
		assertEquals("Non-Smoking, Wheelchair, Van/SUV, ", text(full, R.id.options_text));
		assertEquals("Back door, ", text(full, R.id.notes_text));
		// From the confirm page at index 4, Previous goes back to 3.
		arrow(full, PREVIOUS);
		assertEquals(3, ((ViewPager) full.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void pickupPageTakesTypedRecentAndContactAddresses() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		// Records are separated by '^' and fields by '|', in the order landmark, street#unit,
		// city, state, zip. The first record's landmark is blank.
		Screens.app().getSharedPreferences("NexTaxiData", 0).edit()
				.putString("RecentAddresses", "^ |225 S Canal St|Chicago|IL|60606^Tower|233 S Wacker Dr#5|Chicago|IL|60606")
				.commit();
		FullRequestActivity full = tripRow(1);
		AutoCompleteTextView street = TripPickupFragment.textStreet;
		View page = (View) street.getParent();
		// The hints take their city and state from the address found at the fix.
		assertEquals("Chicago|IL", ((TextView) page.findViewById(R.id.city)).getHint() + "|"
				+ ((TextView) page.findViewById(R.id.state)).getHint());

		ListView found = (ListView) page.findViewById(R.id.addressListView);
		street.requestFocus();
		street.setText("17 E Monr");
		Screens.idle();
		// Both texts contain the geocoder word, but only the longer one starts a lookup, so the
		// cut-off lies in the app and not in the geocoder.
		assertEquals(0, found.getCount());
		street.setText("17 E Monro");
		// The lookup runs in the background, so the list is polled until its one result shows.
		Screens.waitFor(() -> found.getCount() == 1);
		assertEquals("17 E Monroe St, Chicago, IL 60603", found.getItemAtPosition(0));
		Screens.tap(found, 0);
		assertEquals("17 E Monroe St|Chicago|IL|60603", fields(page));

		street.setText("Tow");
		Screens.waitFor(() -> street.getAdapter().getCount() == 1);
		// The drop-down joins a recent record with ", ", which gives five parts, so picking it
		// splits the landmark and the unit off the street.
		assertEquals("Tower, 233 S Wacker Dr#5, Chicago, IL, 60606", street.getAdapter().getItem(0));
		street.showDropDown();
		Screens.idle();
		// Selecting and completing the entry makes the same pick as a user choosing it.
		street.setListSelection(0);
		street.performCompletion();
		Screens.idle();
		assertEquals("233 S Wacker Dr|Chicago|IL|60606", fields(page));
		assertEquals("Tower|5", text(page, R.id.landmark) + "|" + text(page, R.id.unit));

		page.findViewById(R.id.contacts).performClick();
		// The contacts button starts a picker for postal addresses. The test then hands back its
		// result by hand.
		Intent pick = shadowOf(full).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/postal-address_v2", pick.getType());
		// postal must be set before the app queries the provider, which answers every URI with it.
		Contacts.postal = "225 South Canal Street, Chicago, IL 60606";
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf(full).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
		Screens.idle();
		// The contact's spelled-out street and direction words come back abbreviated in the field.
		assertEquals("225 S Canal St|Chicago|IL|60606", fields(page));
		assertEquals("225 S Canal St, Chicago, IL 60606", NexTaxiActionParams.PICKUP_ADDRESS);
	}

	@Test
	public void addressPagesLookUpOnceWhileTheStreetHasFocusAndSayWhenTheLookupFails() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		FullRequestActivity full = tripRow(1);
		// Both pages are run through in turn. Progress dialogs stay recorded for the whole test,
		// so the counts on the destination page continue from 3: 4, 5 and 6.
		for (int i = 0; i < 2; i++) {
			AutoCompleteTextView street = street(i);
			ListView found = (ListView) ((View) street.getParent()).findViewById(R.id.addressListView);
			street.requestFocus();
			street.setText("17 E Monro");
			assertEquals(3 * i + 1, lookups(full));
			assertEquals(1, found.getCount());
			((View) street.getParent()).findViewById(R.id.locate_me).performClick(); // 233 S Wacker Dr, no range
			// Clearing the field first makes the next text a new edit, and that edit must start
			// exactly one new lookup.
			street.setText("");
			street.setText("225 S Canal");
			assertEquals(3 * i + 2, lookups(full));
			street.setText("");
			// With the geocoder offline, the third lookup throws. The page shows the not-found
			// toast and empties its list.
			GeocoderInput.offline = true;
			street.setText("17 E Monro");
			assertEquals(3 * i + 3, lookups(full));
			assertEquals("Address not found.\nPlease enter a location again", ShadowToast.getTextOfLatestToast());
			assertEquals(0, found.getCount());
			GeocoderInput.offline = false;
			arrow(full, NEXT);
		}
	}

	@Test
	public void addressPagesOpenAndSearchWithoutAFixOrWithoutACity() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		// This entry lies exactly at the fix, at distance 0, so it beats every other entry. Its
		// empty zip gives a place with no city or state, so the hints keep their defaults.
		GeocoderInput.give("i-90", "I-90", "", LAT, LNG);
		FullRequestActivity full = tripRow(1);
		assertEquals("City|State|City|State", hints(0) + "|" + hints(1));
		// The screen is finished and opened again with every provider off, so both pages then work
		// with no fix at all.
		full.finish();
		Screens.providersOff();
		full = tripRow(1);
		for (int i = 0; i < 2; i++) {
			View page = (View) street(i).getParent();
			page.findViewById(R.id.locate_me).performClick();
			searchPlaces(page, "station");
			Screens.waitFor(() -> "Please try your entry again.".equals(ShadowToast.getTextOfLatestToast()));
			// The toast is reset, so the next page's wait cannot pass on this page's toast.
			ShadowToast.reset();
			arrow(full, NEXT);
		}
	}

	@Test
	public void destinationMappedDraggedAndSavedAsksForAnExactNumber() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		FullRequestActivity full = tripRow(1);
		arrow(full, NEXT);
		View page = (View) TripDestinationFragment.textStreet.getParent();
		type(TripDestinationFragment.textStreet, "233 S Wacker Dr", "Chicago", "IL", "60606");
		page.findViewById(R.id.map_it).performClick();
		MapPopupActivity map = Screens.next(full);
		assertEquals("233 S Wacker Dr, Chicago, IL 60606", text(map, R.id.address));
		MapView view = (MapView) map.findViewById(R.id.mapView);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// The drag ends at the "adams" coordinates, so the reverse lookup there gives the range
		// address.
		drag(view, point(41.878876, -87.635915), point(41.8795, -87.6349));
		assertEquals("200-230 W Adams St, Chicago, IL 60606", text(map, R.id.address));
		map.findViewById(R.id.save).performClick();
		back(full, map);

		// Saving a range address back on the page asks for the exact number, titled with the whole
		// street.
		AlertDialog exact = rangeDialog();
		assertEquals("200-230 W Adams St is not accurate enough", shadowOf(exact).getTitle().toString());
		((EditText) shadowOf(exact).getView()).setText("215");
		exact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// The typed 215 takes the range's place in the street and in the shared destination
		// address.
		assertEquals("215 W Adams St |Chicago|IL|60606", fields(page));
		assertEquals("215 W Adams St , Chicago, IL 60606", NexTaxiActionParams.DESTINATION_ADDRESS);
	}

	@Test
	public void aNumberWithAnApartmentLetterIsNoRange() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		// The fix is placed on the new entry at distance 0. Its number is followed by a hyphen and
		// a letter, which must not be taken as a range on either page or on the address screen.
		GeocoderInput.give("oak", "12-A W Oak St", "60610", 41.9010, -87.6290);
		Screens.locate(41.9010, -87.6290);
		FullRequestActivity full = tripRow(1);
		for (int i = 0; i < 2; i++) {
			View page = (View) street(i).getParent();
			page.findViewById(R.id.locate_me).performClick();
			Screens.idle();
			assertEquals(null, rangeDialog());
			assertEquals("12-A W Oak St|Chicago|IL|60610", fields(page));
			arrow(full, NEXT);
		}
		QuickRequestActivity quick = tripRow(0);
		arrow(quick, NEXT);
		quick.findViewById(R.id.to_address_button).performClick();
		AddressModifyActivity modify = Screens.next(quick);
		modify.findViewById(R.id.locate_me).performClick();
		assertEquals(null, rangeDialog());
	}

	@Test
	public void addressModifySavesOnlyWithStreetAndCityAndReturnsTheAddress() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		QuickRequestActivity quick = tripRow(0);
		arrow(quick, NEXT);
		quick.findViewById(R.id.to_address_button).performClick();
		AddressModifyActivity modify = Screens.next(quick);
		assertEquals("Destination", modify.getSupportActionBar().getTitle().toString());
		((EditText) modify.findViewById(R.id.street)).setText("1 Oak St");
		// Saving with only the street filled shows a toast and keeps the screen open.
		Screens.menu(modify, R.id.menu_save);
		assertEquals("Please fill in all information", ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
		modify.findViewById(R.id.locate_me).performClick();
		Screens.idle();
		assertEquals("233 S Wacker Dr|Chicago|IL|60606", fields(modify));
		((EditText) modify.findViewById(R.id.landmark)).setText("Willis Tower");
		Screens.menu(modify, R.id.menu_save);
		// A save with both street and city filled finishes with this result code, which back hands
		// to the quick screen.
		assertEquals(25, shadowOf(modify).getResultCode());
		back(quick, modify);
		// The landmark leads the address text shown on the quick screen.
		assertEquals("Willis Tower, 233 S Wacker Dr, Chicago, IL 60606", text(quick, R.id.to_address_text));
	}

	/** With no provider on, the address screen opens with nothing located; mapping and searching say they failed. */
	@Test
	public void addressScreenWithoutAFixOpensAndItsMapAndSearchFail() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		QuickRequestActivity quick = tripRow(0);
		arrow(quick, NEXT);
		// Providers are turned off after the quick screen is open and before the address screen
		// starts, so only the address screen lacks a fix.
		Screens.providersOff();
		quick.findViewById(R.id.to_address_button).performClick();
		AddressModifyActivity modify = Screens.next(quick);
		assertEquals("City", ((TextView) modify.findViewById(R.id.city)).getHint().toString());
		modify.findViewById(R.id.map_it).performClick();
		MapPopupActivity map = Screens.next(modify);
		// The map screen finishes at once, with a toast and no overlay added.
		assertTrue(map.isFinishing());
		assertEquals("No address found. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(((MapView) map.findViewById(R.id.mapView)).getOverlays().isEmpty());
		modify.findViewById(R.id.poi).performClick();
		placesSearch("station");
		Screens.waitFor(() -> "Please try your entry again.".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing is started because the search failed. getNextStartedActivity also consumes what
		// it returns.
		assertNull(shadowOf(modify).getNextStartedActivity());
	}

	/** Places found (a term escaped in the query) are mapped without the fix lost since; a search without it fails. */
	@Test
	public void placesSearchAfterTheFixIsLostMapsNoCurrentLocationAndFails() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		QuickRequestActivity quick = tripRow(0);
		arrow(quick, NEXT);
		quick.findViewById(R.id.to_address_button).performClick();
		AddressModifyActivity modify = Screens.next(quick);
		modify.findViewById(R.id.poi).performClick();
		placesSearch("Caf\u00e9");
		// Found places start the map screen, so a started activity marks the end of the search.
		Screens.waitFor(() -> shadowOf(modify).peekNextStartedActivity() != null);
		assertEquals("Caf\u00e9 Iberico\n737 North LaSalle Drive, Chicago",
				((ListView) modify.findViewById(R.id.addressListView)).getItemAtPosition(0));
		// The fix is dropped before the map screen is built, so its pins hold only the place and
		// no current location.
		Screens.noFix();
		PoiMapActivity map = Screens.next(modify);
		assertEquals("[Caf\u00e9 Iberico]", pins((MapView) map.findViewById(R.id.mapView)));
		// After the fix is gone, the places button offers Remap. Its negative button is New
		// Search, and that search fails.
		modify.findViewById(R.id.locate_me).performClick();
		modify.findViewById(R.id.poi).performClick();
		((AlertDialog) Screens.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		placesSearch("station");
		Screens.waitFor(() -> "Please try your entry again.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(modify).getNextStartedActivity());
	}

	@Test
	public void placesSearchShowsNearestFirstAndFillsTheChosenPlace() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		// A fix by the first station makes it the nearer result, so it is listed first.
		Screens.locate(41.8750, -87.6310); // by LaSalle Street Station
		FullRequestActivity full = tripRow(1);
		View page = (View) TripPickupFragment.textStreet.getParent();
		page.findViewById(R.id.poi).performClick();
		AlertDialog search = (AlertDialog) Screens.dialog();
		assertEquals("Point of Interest (Beta)", shadowOf(search).getTitle().toString());
		((EditText) shadowOf(search).getView()).setText("station");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> shadowOf(full).peekNextStartedActivity() != null);
		ListView found = (ListView) page.findViewById(R.id.addressListView);
		assertEquals(2, found.getCount());
		assertEquals("LaSalle Street Station\n414 South LaSalle Street, Chicago", found.getItemAtPosition(0));
		assertEquals("Union Station\n225 South Canal Street, Chicago", found.getItemAtPosition(1));

		PoiMapActivity map = Screens.next(full);
		MapView view = (MapView) map.findViewById(R.id.mapView);
		// The pins follow the list order, with Current Location last because a fix exists.
		assertEquals("[LaSalle Street Station, Union Station, Current Location]", pins(view));
		// Tapping at the second station's point selects that pin and shows its text.
		tap(view, point(41.878660, -87.640220));
		assertEquals("Union Station\n225 South Canal Street, Chicago", text(map, R.id.selected_address));
		map.findViewById(R.id.save).performClick();
		back(full, map);
		// The place's name becomes the landmark, and its spelled-out street comes back abbreviated
		// in the fields.
		assertEquals("Union Station", text(page, R.id.landmark));
		assertEquals("225 S Canal St|Chicago|IL|60606", fields(page));

		page.findViewById(R.id.poi).performClick();
		AlertDialog again = (AlertDialog) Screens.dialog();
		assertEquals("Remap?", shadowOf(again).getTitle().toString());
		assertEquals("New Search", again.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Remap reopens the map with the same pins, without searching again.
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		map = Screens.next(full);
		assertEquals("[LaSalle Street Station, Union Station, Current Location]",
				pins((MapView) map.findViewById(R.id.mapView)));
	}

	@Test
	public void placesSearchSendsTheWholeTermAndSaysWhenItFails() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		FullRequestActivity full = tripRow(1);
		for (int i = 0; i < 2; i++) {
			View page = (View) street(i).getParent();
			// The '&' and the words after it must reach the search, whose empty answer gives this
			// toast.
			searchPlaces(page, "Science & Industry");
			Screens.waitFor(() -> "No results found. Please try again".equals(ShadowToast.getTextOfLatestToast()));
			searchPlaces(page, "pier");
			Screens.waitFor(() -> shadowOf(full).getNextStartedActivity() != null);
			Screens.tap((ListView) page.findViewById(R.id.addressListView), 0); // Navy Pier: its vicinity is not found
			// The tap gives no address, so the fields stay empty.
			assertEquals("|||", fields(page));
			// With the fix dropped, a later search fails before showing any map, so nothing is
			// started.
			Screens.noFix();
			page.findViewById(R.id.locate_me).performClick();
			searchPlaces(page, "pier");
			Screens.waitFor(() -> "Please try your entry again.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(null, shadowOf(full).getNextStartedActivity());
			// The toast is reset, so the destination page's wait sees only its own toast.
			ShadowToast.reset();
			arrow(full, NEXT);
		}
	}

	// ---- rules ----

	/**
	 * An address text is read by its comma count: 3 parts "street, city, ST zip", 4 parts
	 * "street#unit, city, state, zip", 5 parts with a landmark first; other counts change nothing,
	 * and a 3-part text too short for its state gives the not-found message.
	 */
	@Test
	public void addressTextIsReadByItsCommaCount() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		Screens.app().getSharedPreferences("NexTaxiData", 0).edit().putString("RecentAddresses",
				"^225 S Canal St|Chicago|IL 60606^17 E Monroe St#2|Chicago|IL|60603"
						+ "^Tower|233 S Wacker Dr#5|Chicago|IL|60606^Navy Pier|IL^1 Oak St|Evanston|I")
				.commit();
		// The parts counted are those of the drop-down text, which is the record joined by ", ". A
		// record with city and "state zip" as one field therefore counts three parts, a record
		// with a unit counts four, and a record with a landmark counts five.
		tripRow(1);
		View page = (View) TripPickupFragment.textStreet.getParent();
		String[][] cases = { // typed to find it, then landmark|unit|street|city|state|zip after picking it
				{ "225", "|", "225 S Canal St|Chicago|IL|60606" },
				{ "17", "|2", "17 E Monroe St|Chicago|IL|60603" },
				{ "Tower", "Tower|5", "233 S Wacker Dr|Chicago|IL|60606" },
				{ "Navy", "Tower|5", "Navy Pier, IL|Chicago|IL|60606" } }; // the drop-down's own text stays
		// The cases share one page and run in order. The two-part case changes nothing, so it
		// still shows the landmark and unit the five-part case left.
		for (String[] c : cases) {
			pickRecent(TripPickupFragment.textStreet, c[0]);
			assertEquals(c[0], c[1], text(page, R.id.landmark) + "|" + text(page, R.id.unit));
			assertEquals(c[0], c[2], fields(page));
		}
		// This record has three parts, but its one-letter state is too short to read, so picking
		// it gives the not-found toast.
		pickRecent(TripPickupFragment.textStreet, "Oak");
		assertEquals("Address not found.\nPlease enter a location again", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A street-number range asks for the exact number: a number typed is taken as it is, Unsure
	 * or nothing typed takes the midpoint (rounded down) and notes the address as an estimate,
	 * pickup or destination.
	 */
	@Test
	public void streetNumberRangeTakesTheNumberOrTheMidpointAsAnEstimate() throws Exception {
		Screens.profile("Ann Lee", "312-555-0142");
		QuickRequestActivity quick = tripRow(0);
		EditText street = (EditText) quick.findViewById(R.id.street);
		street.requestFocus();
		// Midpoints are rounded down. For 100 to 120 it is (100 + 120) / 2 = 110, and for 101 to
		// 120 it is 221 / 2 = 110.5, which becomes 110. A number typed with OK, such as 104, is
		// taken as it is.
		Object[][] cases = { // typed, button, number given, street after, notes after
				{ "100-120 N Dearborn St", AlertDialog.BUTTON_POSITIVE, "104", "104 N Dearborn St ", "" },
				{ "100-120 N Dearborn St", AlertDialog.BUTTON_NEGATIVE, "", "110 N Dearborn St ", "Pickup address is estimate, " },
				{ "101-120 N Dearborn St", AlertDialog.BUTTON_POSITIVE, "", "110 N Dearborn St ", "Pickup address is estimate, " } };
		for (Object[] c : cases) {
			// Notes are cleared before each case, so each note is checked on its own and not
			// appended to the last one.
			NexTaxiActionParams.CAB_NOTES = "";
			TripConfirmFragment.textNotes.setText("");
			street.setText((String) c[0]);
			AlertDialog exact = rangeDialog();
			assertEquals(c[0] + " is not accurate enough", shadowOf(exact).getTitle().toString());
			((EditText) shadowOf(exact).getView()).setText((String) c[2]);
			exact.getButton((Integer) c[1]).performClick();
			Screens.idle();
			assertEquals(c[3], street.getText().toString());
			assertEquals(c[4], text(quick, R.id.notes_text));
		}
		assertEquals("110 N Dearborn St , Chicago, IL 60606", text(quick, R.id.from_address_text));
		// A hyphen between words, with no numbers around it, raises no question.
		street.setText("Lake-Cook Rd"); // a hyphenated name, no range
		assertEquals(null, rangeDialog());

		// The fix moves onto the "adams" range entry, so the destination located on the address
		// screen is a range.
		Screens.locate(41.8795, -87.6349); // on the 200-230 block of W Adams St
		arrow(quick, NEXT);
		quick.findViewById(R.id.to_address_button).performClick();
		AddressModifyActivity modify = Screens.next(quick);
		modify.findViewById(R.id.locate_me).performClick();
		AlertDialog exact = rangeDialog();
		// For a located address the title shows only the range, not the whole street as for typed
		// text.
		assertEquals("200-230 is not accurate enough", shadowOf(exact).getTitle().toString());
		exact.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		// Unsure takes (200 + 230) / 2 = 215 and marks the destination as an estimate on the quick
		// screen.
		assertEquals("215 W Adams St ", text(modify, R.id.street));
		assertEquals("Destination address is estimate, ", text(quick, R.id.notes_text));
	}

	// ---- helpers ----

	/** The exact-number question, under the progress of an address lookup the same text may start. */
	private static AlertDialog rangeDialog() {
		// idle runs queued work first, so a question raised by it is already showing.
		Screens.idle();
		AlertDialog shown = null;
		// Every showing non-progress alert is scanned and the last one is kept, so the newest
		// wins. With none showing, the result is null.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog))
				shown = (AlertDialog) d;
		return shown;
	}

	/** The street field of the pickup (0) or destination (1) page of a Full Request. */
	private static AutoCompleteTextView street(int page) {
		return page == 0 ? TripPickupFragment.textStreet : TripDestinationFragment.textStreet;
	}

	private static String hints(int page) {
		View fields = (View) street(page).getParent();
		return ((TextView) fields.findViewById(R.id.city)).getHint() + "|"
				+ ((TextView) fields.findViewById(R.id.state)).getHint();
	}

	/** Waits for the street lookups to end; gives how many have started (each shows its progress). */
	private static int lookups(FullRequestActivity full) throws Exception {
		// The wait ends when the lookup fragment has gone. The count then includes every progress
		// dialog shown in the test, open or closed, so it only grows.
		Screens.waitFor(() -> full.getSupportFragmentManager().findFragmentByTag("address_lookup") == null);
		int started = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				started++;
		return started;
	}

	/** Searches places from the page's button, by New Search when there are earlier results. */
	private static void searchPlaces(View page, String term) {
		page.findViewById(R.id.poi).performClick();
		AlertDialog search = (AlertDialog) Screens.dialog();
		// Once there are earlier results, the places button asks Remap first. Its negative button,
		// New Search, opens the search dialog.
		if (shadowOf(search).getTitle().toString().equals("Remap?")) {
			search.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			search = (AlertDialog) Screens.dialog();
		}
		((EditText) shadowOf(search).getView()).setText(term);
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Types the start of a recent address, then picks the one entry the drop-down offers. */
	private static void pickRecent(AutoCompleteTextView street, String typed) throws Exception {
		street.setText(typed);
		// The drop-down filters in the background, so this polls until exactly one entry is
		// offered.
		Screens.waitFor(() -> street.getAdapter().getCount() == 1);
		street.showDropDown();
		Screens.idle();
		street.setListSelection(0);
		street.performCompletion();
		Screens.idle();
	}

	/** Types the term in the places search dialog shown and searches it. */
	private static void placesSearch(String term) {
		AlertDialog search = (AlertDialog) Screens.dialog();
		((EditText) shadowOf(search).getView()).setText(term);
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * These are the indicator's child indices: child 1 between them is the page title.
	 */
	private static final int PREVIOUS = 0, NEXT = 2;

	private void clickRow(int position) {
		Screens.tap((ListView) home.findViewById(R.id.listView), position);
	}

	/**
	 * The caller's variable fixes T. A screen of another type fails there with a
	 * ClassCastException.
	 */
	private <T extends Activity> T tripRow(int position) throws Exception {
		clickRow(position);
		return Screens.next(home);
	}

	/** The indicator's arrows: child 0 is Previous, 2 is Next. */
	private static void arrow(Activity screen, int child) {
		((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(child).performClick();
		Screens.idle();
	}

	private static String title(Activity screen) {
		return ((TextView) ((ViewGroup) screen.findViewById(R.id.indicator)).getChildAt(1)).getText().toString();
	}

	/** Types an address on the page of the given street field (pager pages share the ids). */
	private static void type(EditText street, String streetText, String city, String state, String zip) {
		// The street field's parent holds all four fields of its page, so the search does not
		// reach another page's views with the same ids.
		View page = (View) street.getParent();
		street.setText(streetText);
		((EditText) page.findViewById(R.id.city)).setText(city);
		((EditText) page.findViewById(R.id.state)).setText(state);
		((EditText) page.findViewById(R.id.zipcode)).setText(zip);
		Screens.idle();
	}

	private static String checked(ListView list) {
		List<Integer> on = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.isItemChecked(i))
				on.add(i);
		return on.toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Street, city, state and zip of the address page shown. */
	private static String fields(Activity screen) {
		// The whole window is searched, which suits screens that have one address page.
		return fields(screen.getWindow().getDecorView());
	}

	private static String fields(View page) {
		return text(page, R.id.street) + "|" + text(page, R.id.city) + "|" + text(page, R.id.state) + "|"
				+ text(page, R.id.zipcode);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(Activity caller, Activity opened) {
		assertTrue(opened.isFinishing());
		// The opened screen's own intent stands for the request it was started with.
		shadowOf(caller).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(),
				shadowOf(opened).getResultIntent());
		Screens.idle();
	}

	private static GeoPoint point(double lat, double lng) {
		// GeoPoint takes microdegrees rounded to int, so 41.878876 becomes 41878876.
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	/** A finger put down on the pin above the point and lifted above the other point. */
	private static void drag(MapView map, GeoPoint from, GeoPoint to) {
		Point a = map.getProjection().toPixels(from, null);
		Point b = map.getProjection().toPixels(to, null);
		// Every touch is made 10 pixels above the point, so it lands on the pin drawn above that
		// point.
		touch(map, MotionEvent.ACTION_DOWN, a.x, a.y - 10);
		// One move halfway between the points makes the overlay see a drag before the lift.
		touch(map, MotionEvent.ACTION_MOVE, (a.x + b.x) / 2, (a.y + b.y) / 2 - 10);
		touch(map, MotionEvent.ACTION_UP, b.x, b.y - 10);
		Screens.idle();
	}

	private static String pins(MapView map) {
		List<String> titles = new ArrayList<>();
		// Pins are read from the map's first overlay, which must be an ItemizedOverlay.
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
		for (int i = 0; i < pins.size(); i++)
			titles.add(Screens.pin(pins, i).getTitle());
		return titles.toString();
	}

	private static void tap(MapView map, GeoPoint at) {
		Point p = map.getProjection().toPixels(at, null);
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y);
		Screens.idle();
	}

	private static void touch(MapView map, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same moment, with no meta keys.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		map.dispatchTouchEvent(event);
		// The event goes back to the pool after dispatch, so it must not be used again.
		event.recycle();
	}

	/** The contacts picker's side: the postal address of the contact picked. */
	public static class Contacts extends ContentProvider {
		/**
		 * The field is static so the test can set it before the provider is registered, and the
		 * app's query reads it later.
		 */
		static String postal;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI or selection gets one row holding the single value, which fits a projection
			// of one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { postal });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
