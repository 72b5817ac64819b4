/*
 * Drives the ride-request screens under Robolectric and checks both what they show and the request
 * XML that DispatchStandIn records. Each test starts from the main screen, built in setUp after
 * the profile and location are set, and opens its screen from a Trip-tab row or through
 * confirmScreen, which loads the statics TripConfirmActivity reads. Child screens are opened with
 * Screens.next, edited, saved through their menu, and their result is handed back by back(). Since
 * NexTaxiActionParams holds static state that outlives each test, setUp and tearDown clear the
 * trip fields, and tests set the rest before a screen is built.
 */
package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallemex.nextaxi.ConnectionActivity;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.stubs.DispatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The confirm page and the Trip tab's return, favorite, recall and connection rows. */
@RunWith(RobolectricTestRunner.class)
public class RequestConfirmTest {
	/**
	 * Fixed position given to Screens.locate; the request XML is expected to carry the latitude
	 * 41.8827 from it.
	 */
	private static final double LAT = 41.8827, LNG = -87.6233;
	/**
	 * Pickup with a landmark, so its shown text begins with the landmark name.
	 */
	private static final UsAddress TOWER = new UsAddress("Willis Tower", "233 S Wacker Dr", "", "Chicago", "IL", "60606");
	/**
	 * Address with an empty landmark and suite, shown as "201 E Randolph St, Chicago, IL 60601"
	 * with neither part nor its comma.
	 */
	private static final UsAddress PARK = new UsAddress("", "201 E Randolph St", "", "Chicago", "IL", "60601");

	/**
	 * Main screen whose Trip-tab list rows the tests tap; rebuilt for each test.
	 */
	private NexTaxiMainActivity home;

	@Before
	public void setUp() {
		// The static trip fields are cleared so a trip left by an earlier test cannot fill a
		// screen or enable recall.
		Screens.fresh();
		NexTaxiActionParams.LAST_TRIP = null;
		NexTaxiActionParams.LAST_PICKUP_LOCATION = null;
		NexTaxiActionParams.TRIP_CURRENT = null;
		// Profile and location are set before Screens.start, so they are in place when the main
		// screen is built.
		Screens.profile("Ann Lee", "312-555-0142");
		Screens.locate(LAT, LNG);
		home = Screens.start(NexTaxiMainActivity.class);
	}

	@After
	public void tearDown() {
		// TRIP_CURRENT is not cleared here; setUp clears it before the next test.
		NexTaxiActionParams.LAST_TRIP = null;
		NexTaxiActionParams.LAST_PICKUP_LOCATION = null;
	}

	@Test
	public void confirmPageEditsTheTripAndSendsItToDispatch() throws Exception {
		// Row 1 opens the full request pager; page 4 is the confirm page that the edits below show
		// on.
		FullRequestActivity full = tripRow(1);
		((ViewPager) full.findViewById(R.id.pager)).setCurrentItem(4);
		Screens.idle();

		// The landmark is given and the city and state come from typeAddress, so the shown text is
		// "Hotel, 55 E Erie, Chicago, IL 60611".
		typeAddress(full, R.id.from_address_button, "Hotel", "55 E Erie", "60611");
		typeAddress(full, R.id.to_address_button, "", "201 E Ohio", "60611");
		assertEquals("Hotel, 55 E Erie, Chicago, IL 60611", text(full, R.id.from_address_text));
		assertEquals("201 E Ohio, Chicago, IL 60611", text(full, R.id.to_address_text));

		full.findViewById(R.id.options_button).performClick();
		AlertDialog options = (AlertDialog) Screens.dialog();
		assertEquals("Choose cab options", shadowOf(options).getTitle().toString());
		// Rows 0 and 3 are checked; the shown text keeps the ", " after each choice.
		Screens.tap(options.getListView(), 0);
		Screens.tap(options.getListView(), 3);
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("Non-Smoking, Wheelchair, ", text(full, R.id.options_text));

		full.findViewById(R.id.notes_button).performClick();
		Screens.idle();
		CabNotesActivity notes = Screens.next(full);
		Screens.tap((ListView) notes.findViewById(R.id.cab_notes), 2);
		Screens.menu(notes, R.id.menu_save);
		// The notes screen reports a save with result code 22, which back() passes on to the
		// request screen.
		assertEquals(22, shadowOf(notes).getResultCode());
		back(full, notes);
		assertEquals("I will be waiting outside, ", text(full, R.id.notes_text));

		full.findViewById(R.id.confirm).performClick();
		Screens.waitFor(() -> full.isFinishing());
		// The sent XML splits "55 E Erie" into number 55 and name "E Erie " with a trailing space,
		// and drops the final ", " of the options and notes.
		String xml = onlyRequest();
		assertTrue(xml, xml.contains("<name>Ann Lee</name><phone>312-555-0142</phone>"));
		assertTrue(xml, xml.contains("<origin><us-address><landmark-name>Hotel</landmark-name>"
				+ "<street-number>55</street-number><street-name>E Erie </street-name>"));
		assertTrue(xml, xml.contains("<destination><us-address><landmark-name></landmark-name>"
				+ "<street-number>201</street-number><street-name>E Ohio </street-name>"));
		assertTrue(xml, xml.contains("<service-option code='CABOPTION'>Non-Smoking, Wheelchair</service-option>"));
		assertTrue(xml, xml.contains("<service-option code='DRIVERMESSAGE'>I will be waiting outside</service-option>"));
		assertTrue(xml, xml.contains("<trip-invoke>FULL</trip-invoke>"));
		// A confirmed full request finishes its screen and then starts TripActivity.
		assertEquals(TripActivity.class.getName(),
				shadowOf(full).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notesKeepTheirChecksWhenANoteIsTypedAgainOrNoneIsLeft() throws Exception {
		FullRequestActivity full = tripRow(1);
		ViewPager pager = (ViewPager) full.findViewById(R.id.pager);
		pager.setCurrentItem(4);
		Screens.idle();
		// A checked note typed again as a custom note stays checked.
		full.findViewById(R.id.notes_button).performClick();
		Screens.idle();
		CabNotesActivity notes = Screens.next(full);
		Screens.tap((ListView) notes.findViewById(R.id.cab_notes), 2);
		((EditText) notes.findViewById(R.id.custom_note)).setText(NexTaxiFragment.NOTES[2]);
		notes.findViewById(R.id.add).performClick();
		Screens.menu(notes, R.id.menu_save);
		back(full, notes);
		// One entry, not two, shows that the repeated note was merged with the checked one.
		assertEquals(NexTaxiFragment.NOTES[2] + ", ", text(full, R.id.notes_text));

		// Opened with it checked and unchecked: no notes, which the notes page built again keeps.
		full.findViewById(R.id.notes_button).performClick();
		Screens.idle();
		notes = Screens.next(full);
		// Tapping row 2 again unchecks the note, so the save leaves no notes.
		Screens.tap((ListView) notes.findViewById(R.id.cab_notes), 2);
		Screens.menu(notes, R.id.menu_save);
		back(full, notes);
		assertEquals("", text(full, R.id.notes_text));
		pager.setCurrentItem(1, false); // the notes page is taken down and built again
		Screens.idle();
		pager.setCurrentItem(3, false);
		Screens.idle();
		// After the page is rebuilt the list still has exactly NOTES.length rows, so no custom row
		// was added, and no note is shown as checked.
		assertEquals(NexTaxiFragment.NOTES.length, ((ListView) full.findViewById(R.id.cab_notes)).getCount());
		assertEquals("", text(full, R.id.notes_text));
	}

	@Test
	public void saveFavoriteStoresTheTripUnderItsNameThenSends() throws Exception {
		// Trip type 2 with invoke type 5; this invoke type is sent as RECENT.
		TripConfirmActivity confirm = confirmScreen(2, 5, TOWER, PARK);
		confirm.findViewById(R.id.save_favorite).performClick();
		confirm.findViewById(R.id.confirm).performClick();
		AlertDialog name = (AlertDialog) Screens.dialog();
		assertEquals("Add favorite name", shadowOf(name).getTitle().toString());
		// With save_favorite pressed, confirm first asks for a name and sends nothing until it is
		// given.
		assertTrue(DispatchStandIn.requests().isEmpty());
		((EditText) shadowOf(name).getView()).setText("Office");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("Added as favorite", ShadowToast.getTextOfLatestToast());
		// Fields are joined with ^; with empty options and notes the stored string ends in the
		// characters ^\^\ after the destination.
		assertEquals("Office^" + TOWER.formatToSave(TOWER) + "^" + PARK.formatToSave(PARK) + "^\\^\\",
				data().getString("Favorites", null));
		Screens.waitFor(() -> confirm.isFinishing());
		assertTrue(onlyRequest().contains("<trip-invoke>RECENT</trip-invoke>"));
	}

	@Test
	public void returnRequestSendsTheCabBackToTheLastPickup() throws Exception {
		// The stored last pickup is what the return row reads as its destination.
		data().edit().putString("LastPickupLocation", TOWER.formatToSave(TOWER)).commit();
		TripConfirmActivity confirm = tripRow(2);
		assertEquals("", text(confirm, R.id.from_address_text));
		// The return trip leaves the pickup empty and sets the invoke type to 3.
		assertEquals("Willis Tower, 233 S Wacker Dr, Chicago, IL 60606", text(confirm, R.id.to_address_text));
		assertEquals(3, NexTaxiActionParams.tripInvokeType);
	}

	@Test
	public void favoriteRequestFillsTheConfirmPageFromTheDefaultFavorite() throws Exception {
		Favorite custom = new Favorite("Commute", TOWER, PARK, "Van/SUV, ", "I have luggage, ");
		// The favorite stored under "Custom" is the one the favorite row loads, options and notes
		// included.
		data().edit().putString("Custom", custom.formatForSave(custom)).commit();
		TripConfirmActivity confirm = tripRow(3);
		assertEquals("Willis Tower, 233 S Wacker Dr, Chicago, IL 60606", text(confirm, R.id.from_address_text));
		assertEquals("201 E Randolph St, Chicago, IL 60601", text(confirm, R.id.to_address_text));
		assertEquals("Van/SUV, ", text(confirm, R.id.options_text));
		assertEquals("I have luggage, ", text(confirm, R.id.notes_text));
		confirm.findViewById(R.id.confirm).performClick();
		Screens.waitFor(() -> confirm.isFinishing());
		assertTrue(onlyRequest().contains("<trip-invoke>FAVORITE</trip-invoke>"));
	}

	@Test
	public void recallWithinTenMinutesOffersToCallTheCab() throws Exception {
		// Five minutes ago is inside the ten-minute window, and LAST_TRIP is set in memory rather
		// than in preferences.
		Trip last = completedTrip(5);
		last.setDriverName(DispatchStandIn.DRIVER_NAME);
		NexTaxiActionParams.LAST_TRIP = last;
		clickRow(4);
		AlertDialog recall = (AlertDialog) Screens.dialog();
		assertEquals("Recall Cab", shadowOf(recall).getTitle().toString());
		// The message names the driver from the stored trip, here DispatchStandIn's driver name.
		assertTrue(shadowOf(recall).getMessage().toString().contains("Driver: Sam Kowalski"));
		recall.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// The positive button starts a dial intent for the cab's number rather than placing a
		// call.
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1-555-010-0100", dial.getData().toString());
	}

	@Test
	public void connectionScreenLapsQueriesPlacesAndRegisters() throws Exception {
		// Sets a fixed device id before the connection screen reads it.
		Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		clickRow(5);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the screen is built from it here;
		// setup() runs it up to resumed, which starts the REGISTER service.
		ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		ConnectionActivity connection = controller.get();
		Intent c2dm = shadowOf(connection).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", c2dm.getAction());

		connection.findViewById(R.id.skip).performClick();
		String lap = text(connection, R.id.chronometer);
		// Each lap adds a newline and the chronometer's text to textView1.
		assertEquals("\n" + lap, text(connection, R.id.textView1));

		// The place search is an AsyncTask whose answer the screen keeps to itself: its task is kept
		// as it starts, and its result read.
		List<Runnable> tasks = new ArrayList<>();
		// The captured Runnable is the AsyncTask's FutureTask; it runs on a real thread, so its
		// result can be awaited without the main looper.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.add(task);
			new Thread(task).start();
		});
		connection.findViewById(R.id.places).performClick();
		@SuppressWarnings("unchecked")
		FutureTask<String> search = (FutureTask<String>) tasks.get(0);
		// The 15-second timeout keeps a stalled search from hanging the test.
		assertEquals("Darling Harbour Kiosk,Darling Drive, Sydney", search.get(15, TimeUnit.SECONDS));

		connection.findViewById(R.id.register).performClick();
		Screens.waitFor(() -> !DispatchStandIn.requests().isEmpty());
		// Register sends a fixed name and phone, not the profile set in setUp.
		assertTrue(onlyRequest().contains("<name>alex</name><phone>411</phone>"));

		connection.findViewById(R.id.show_registration_id).performClick();
		// No registration id is received in this test, so the toast shows "n/a".
		assertEquals("n/a", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		// Destroying the screen starts the UNREGISTER service.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(connection).getNextStartedService().getAction());
	}

	// ---- rules ----

	/** What dispatch receives: street split into number and name, list delimiters dropped, quotes turned to ', no destination. */
	@Test
	public void requestXmlCarriesTheTripAsDispatchReadsIt() throws Exception {
		// The double quotes in the name must come out as single quotes in the XML.
		Screens.profile("Ann \"Red\" Lee", "312-555-0142");
		// The trailing ", " is expected to be dropped in the CABOPTION element.
		NexTaxiActionParams.CAB_OPTIONS = "Non-Smoking, Van/SUV, ";
		NexTaxiActionParams.CAB_NOTES = "";
		// Trip and invoke type 1 with no destination: sent as QUICK with empty destination
		// elements and marked a fastcab trip.
		TripConfirmActivity confirm = confirmScreen(1, 1,
				new UsAddress("", "121 N LaSalle St", "4B", "Chicago", "IL", "60602"), null);
		confirm.findViewById(R.id.confirm).performClick();
		Screens.waitFor(() -> confirm.isFinishing());
		Map<String, String> sent = DispatchStandIn.requests();
		// DispatchStandIn keys each request by its id, which must match the trip that was kept as
		// TRIP_CURRENT.
		String id = sent.keySet().iterator().next();
		String xml = sent.get(id);
		assertEquals(NexTaxiActionParams.TRIP_CURRENT.getRequestID(), id);
		assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"));
		assertTrue(xml, xml.contains("<request-latitude>41.8827"));
		assertTrue(xml, xml.contains("<name>Ann 'Red' Lee</name>"));
		assertTrue(xml, xml.contains("<street-number>121</street-number><street-name>N LaSalle St </street-name>"
				+ "<suite-number>4B</suite-number><city-name>Chicago</city-name><state-code>IL</state-code><zip-code>60602</zip-code>"));
		assertTrue(xml, xml.contains("<destination><us-address><landmark-name></landmark-name><street-number></street-number>"
				+ "<street-name></street-name><suite-number></suite-number><city-name></city-name>"));
		assertTrue(xml, xml.contains("<service-option code='CABOPTION'>Non-Smoking, Van/SUV</service-option>"
				+ "<service-option code='DRIVERMESSAGE'></service-option>"));
		assertTrue(xml, xml.contains("<trip-invoke>QUICK</trip-invoke>"));
		assertTrue(NexTaxiActionParams.TRIP_CURRENT.isFastcabTrip());
	}

	/** A request dispatch never gets (nothing listens there, or no address) is shown as not sent; the trip does not start. */
	@Test
	public void requestThatCannotBeSentIsShownAndNoTripStarts() throws Exception {
		// One address has nothing listening, the other has no scheme or path; both must fail the
		// same way.
		for (String address : new String[] { "http://dispatch.example:9/central/service", "dispatch.example" }) {
			Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putString("DispatchAddress", address).commit();
			TripConfirmActivity confirm = confirmScreen(1, 1, TOWER, null);
			confirm.findViewById(R.id.confirm).performClick();
			// The progress dialog closes when sending ends, which marks the failure as reported.
			Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("The request could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
			assertFalse(confirm.isFinishing());
			assertNull(shadowOf(confirm).getNextStartedActivity());
		}
	}

	/** A quick trip may go without a destination, a full one may not; no trip goes without a pickup. */
	@Test
	public void confirmRefusesATripWithoutTheAddressesItsTypeNeeds() throws Exception {
		// {2,0} is a full trip with no destination; {1,1} a quick trip and {2,1} a full trip, both
		// with no pickup. Each row's trip type is also used as its invoke type.
		int[][] refused = { { 2, 0 }, { 1, 1 }, { 2, 1 } }; // trip type, has no pickup
		for (int[] trip : refused) {
			// A row with no pickup is given PARK as its destination, so only the pickup is
			// missing.
			TripConfirmActivity confirm = confirmScreen(trip[0], trip[0], trip[1] == 1 ? null : TOWER, trip[1] == 1 ? PARK : null);
			confirm.findViewById(R.id.confirm).performClick();
			Screens.idle();
			assertEquals("Please fill in address information", ShadowToast.getTextOfLatestToast());
			assertFalse(confirm.isFinishing());
			assertNull(shadowOf(confirm).getNextStartedActivity());
		}
		// The other trip types (return, favorite: tripType left 0) skip the destination check.
		TripConfirmActivity favorite = confirmScreen(0, 4, TOWER, null);
		favorite.findViewById(R.id.confirm).performClick();
		Screens.waitFor(() -> favorite.isFinishing());
		assertEquals(1, DispatchStandIn.requests().size());
	}

	/** The stored last trip (field 0, its completion time) can be recalled for 10 minutes, then not; nor with no trip. */
	@Test
	public void recallIsOfferedOnlyWithinTenMinutesOfTheStoredTrip() throws Exception {
		String tooLate = "Your last trip took place over 10 minutes ago.";
		// With no stored trip the too-late message is shown.
		clickRow(4);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(tooLate));
		// Nine and eleven minutes fall either side of the ten-minute limit.
		for (int minutes : new int[] { 9, 11 }) {
			Trip last = completedTrip(minutes);
			// LAST_TRIP was cleared in setUp, so the trip has to be read from the "LastTrip"
			// preference.
			data().edit().putString("LastTrip", last.formatForSave(last)).commit();
			clickRow(4);
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			if (minutes < 10)
				assertEquals("Recall Cab", shadowOf(shown).getTitle().toString());
			else
				assertTrue(shadowOf(shown).getMessage().toString().startsWith(tooLate));
		}
	}

	// ---- helpers ----

	private void clickRow(int position) {
		// Taps a Trip-tab row of the main screen.
		Screens.tap((ListView) home.findViewById(R.id.listView), position);
	}

	/**
	 * T is taken from the assignment at the call site; a row that opens a different screen fails
	 * there with a cast error.
	 */
	private <T extends Activity> T tripRow(int position) throws Exception {
		clickRow(position);
		return Screens.next(home);
	}

	/** The confirm page as the recents, favorites and prebook screens open it. */
	private TripConfirmActivity confirmScreen(int tripType, int invokeType, UsAddress pickup, UsAddress destination) {
		NexTaxiActionParams.PICKUP_ADDRESS = pickup == null ? "" : pickup.toString(pickup);
		NexTaxiActionParams.ADDRESS_PICKUP = pickup;
		NexTaxiActionParams.DESTINATION_ADDRESS = destination == null ? "" : destination.toString(destination);
		NexTaxiActionParams.ADDRESS_DESTINATION = destination;
		NexTaxiActionParams.tripType = tripType;
		NexTaxiActionParams.tripInvokeType = invokeType;
		TripConfirmActivity confirm = Screens.start(TripConfirmActivity.class);
		Screens.idle();
		return confirm;
	}

	/** From or To on the confirm page, the address typed on AddressModifyActivity and saved. */
	private void typeAddress(Activity page, int button, String landmark, String street, String zip) throws Exception {
		page.findViewById(button).performClick();
		Screens.idle();
		AddressModifyActivity modify = Screens.next(page);
		((EditText) modify.findViewById(R.id.landmark)).setText(landmark);
		((EditText) modify.findViewById(R.id.street)).setText(street);
		((EditText) modify.findViewById(R.id.city)).setText("Chicago");
		((EditText) modify.findViewById(R.id.state)).setText("IL");
		((EditText) modify.findViewById(R.id.zipcode)).setText(zip);
		Screens.menu(modify, R.id.menu_save);
		back(page, modify);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(Activity caller, Activity opened) {
		assertTrue(opened.isFinishing());
		shadowOf(caller).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(),
				shadowOf(opened).getResultIntent());
		Screens.idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Fails unless exactly one request reached DispatchStandIn, then returns its XML.
	 */
	private static String onlyRequest() {
		Map<String, String> sent = DispatchStandIn.requests();
		assertEquals(1, sent.size());
		return sent.values().iterator().next();
	}

	private static android.content.SharedPreferences data() {
		// Mode 0 is private preferences; these hold favorites, the last trip and the last pickup.
		return Screens.app().getSharedPreferences("NexTaxiData", 0);
	}

	/** A trip as TripRateActivity keeps it, completed the given minutes ago. */
	private static Trip completedTrip(int minutesAgo) {
		// The minutes are multiplied as long, so 5 minutes is 300000 ms before the current time.
		long completed = System.currentTimeMillis() - minutesAgo * 60000L;
		// The completion time in milliseconds also serves as the trip's id string.
		Trip trip = new Trip(Long.toString(completed), TOWER, PARK, "", "", false, DispatchStandIn.FLEET_NAME,
				DispatchStandIn.VEHICLE_NO, DispatchStandIn.DRIVER_NAME, "600", 1.2, new BigDecimal("12.50"), 4, 5);
		trip.setCompletedTime(completed);
		return trip;
	}
}
