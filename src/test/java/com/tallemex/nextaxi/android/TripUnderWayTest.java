package com.tallemex.nextaxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tallemex.nextaxi.Chronometer;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.android.encryption.Encryption;
import com.tallemex.nextaxi.stubs.DirectionsStandIn;
import com.tallemex.nextaxi.stubs.DispatchStandIn;
import com.tallemex.nextaxi.stubs.GatewayStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A trip under way, from a full request sent on the Trip tab to the rating. */
@RunWith(RobolectricTestRunner.class)
public class TripUnderWayTest {
	/** Pickup (where the rider stands) and destination, in Chicago. */
	static final double[] PICKUP = { 41.879400, -87.628300 }, DESTINATION = { 41.917000, -87.634500 };

	/**
	 * Built by request() from the intent the full-request screen starts. Tests recreate, pause or
	 * restart it, and tearDown destroys it; it stays null when a test never calls request().
	 */
	private ActivityController<TripActivity> tracking;

	@Before
	public void setUp() {
		Screens.fresh();
		// The geocoder's input: the rider's position and the two addresses.
		GeocoderInput.give("50 adams", "50 Adams", "60603", PICKUP[0], PICKUP[1]);
		GeocoderInput.give("1900 clark", "1900 Clark", "60614", DESTINATION[0], DESTINATION[1]);
		// These trip fields are static, so they are cleared to keep a current, completed or last
		// trip or a last pickup from an earlier test out of this one.
		NexTaxiActionParams.TRIP_CURRENT = null;
		NexTaxiActionParams.TRIP_COMPLETED = null;
		NexTaxiActionParams.LAST_TRIP = null;
		NexTaxiActionParams.LAST_PICKUP_LOCATION = null;
		// The last known GPS fix is the pickup point, so the rider is standing at the pickup when
		// the request is made.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(PICKUP[0]);
		here.setLongitude(PICKUP[1]);
		LocationManager locations = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Screens.profile("Ann Rider", "3125550100");
		// A dispatch answer takes some time, as over a network: the screen is laid out first.
		DispatchStandIn.setPollDelay(300);
	}

	@After
	public void tearDown() {
		if (tracking != null)
			tracking.pause().stop().destroy();
		DispatchStandIn.setPollDelay(0);
	}

	@Test
	public void trackingFollowsDispatchFromPendingToArrival() throws Exception {
		// A longer delay than setUp's keeps the first checks on the Pending state before any
		// dispatch answer arrives.
		DispatchStandIn.setPollDelay(700);
		TripActivity trip = request();
		assertEquals("Dispatch Pending", status(trip));
		assertEquals("Trip Initiated", lastNotification());
		assertTrue(recentAddresses().contains("50 Adams|Chicago|IL|60603"));
		assertTrue(recentAddresses().contains("1900 Clark|Chicago|IL|60614"));
		assertEquals(List.of("Pickup", "Destination"), pins(trip));

		String miles = String.format(Locale.US, "%.1f miles", NexTaxiFragment.convertToMiles(routeKm()));
		Screens.waitFor(() -> miles.equals(text(trip, R.id.estimated_distance)));

		Screens.waitFor(() -> DispatchStandIn.FLEET_NAME.equals(text(trip, R.id.fleet_name)));
		assertEquals("Cab Dispatched", status(trip));
		// The ETA is computed from the cab's position once the cab is assigned and fixed as a
		// string, so the wait compares the screen against a single value.
		String toPickup = etaTo(TripActivity.pickupGeoPoint);
		Screens.waitFor(() -> toPickup.equals(text(trip, R.id.eta)));
		assertEquals(DispatchStandIn.VEHICLE_NO, text(trip, R.id.vehicle_number));
		assertEquals(DispatchStandIn.DRIVER_NAME, text(trip, R.id.driver_name));
		assertEquals("Cab Assigned", lastNotification());
		assertEquals(List.of("Pickup", "Destination", "Taxi"), pins(trip));

		Screens.waitFor(() -> "Cab Loaded".equals(lastNotification()));
		assertEquals("Cab Loaded", status(trip));
		String toDestination = etaTo(TripActivity.destinationGeoPoint);
		Screens.waitFor(() -> toDestination.equals(text(trip, R.id.estimated_arrival)));
		// Once the cab is loaded, the remaining distance shown must equal the whole-route estimate
		// in miles.
		assertEquals(miles, text(trip, R.id.remaining_distance));

		Screens.waitFor(() -> "Cab Arrived".equals(status(trip)));
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have arrived!", shadowOf(arrived).getTitle().toString());

		Chronometer clock = (Chronometer) trip.findViewById(R.id.chronometer);
		int before = Integer.parseInt(clock.getText().toString());
		// Idling the main looper for three seconds of scheduled time must advance the chronometer
		// by exactly three.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(before + 3, Integer.parseInt(clock.getText().toString()));
	}

	@Test
	public void addressesTheGeocoderCannotFindStillLetTheCabBeFollowed() throws Exception {
		// With the geocoder input cleared, no address resolves, yet the request still goes out and
		// the dispatch updates still reach the screen.
		GeocoderInput.reset();
		TripActivity trip = request();
		Screens.waitFor(() -> "Cab Loaded".equals(lastNotification()));
		assertEquals(DispatchStandIn.FLEET_NAME, text(trip, R.id.fleet_name));
	}

	@Test
	public void withEveryLocationProviderOffTheScreenStillOpens() throws Exception {
		DispatchStandIn.setPollDelay(10000);
		request();
		// Providers are switched off after the screen first opened; recreate then runs its
		// start-up again with no location available.
		Screens.providersOff();
		Screens.idle();
		tracking.recreate();
		Screens.idle();
		assertEquals("No location found", ShadowToast.getTextOfLatestToast());
		assertEquals("Dispatch Pending", status(tracking.get()));
	}

	@Test
	public void upWhilePendingCancelsTheTripAtDispatch() throws Exception {
		// Metric on: the Trip Info page gives the route in km.
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putBoolean("MetricPref", true).commit();
		DispatchStandIn.setPollDelay(10000);
		TripActivity trip = request();
		// The id is captured before the cancel, because a successful cancel empties REQUEST_ID.
		String id = NexTaxiActionParams.REQUEST_ID;
		String km = String.format(Locale.US, "%.1f km", routeKm());
		Screens.waitFor(() -> km.equals(text(trip, R.id.estimated_distance)));
		Screens.menu(trip, android.R.id.home);
		AlertDialog confirm = (AlertDialog) Screens.dialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Cancelling this ride"));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(trip::isFinishing);
		// The cancel is the only progress report sent, so it sits at index 0 and must carry the
		// captured request id.
		String cancel = DispatchStandIn.progressReports().get(0);
		assertTrue(cancel, cancel.contains("code='CANCEL'") && cancel.contains("<progress-id>" + id + "<"));
		assertEquals("", NexTaxiActionParams.REQUEST_ID);
		assertEquals(0, NexTaxiActionParams.cabStatus);
		assertNull(lastNotification());
	}

	@Test
	public void aCancelThatCannotReachDispatchKeepsTheTrip() throws Exception {
		DispatchStandIn.setPollDelay(10000);
		request();
		String id = NexTaxiActionParams.REQUEST_ID;
		// Nothing listens on port 1: the cancel meets a network error.
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit()
				.putString("DispatchAddress", "http://dispatch.example:1/central/service").commit();
		// The screen is recreated after the address change, and the cancel sent from the new
		// instance meets the network error.
		TripActivity trip = tracking.recreate().get();
		Screens.menu(trip, android.R.id.home);
		press((AlertDialog) Screens.dialog(), AlertDialog.BUTTON_POSITIVE);
		// Waiting for either outcome lets a wrongful finish fail on the assertions below rather
		// than by a timeout.
		Screens.waitFor(() -> trip.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The trip could not be cancelled. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(trip.isFinishing());
		assertEquals(id, NexTaxiActionParams.REQUEST_ID);
		assertTrue(DispatchStandIn.progressReports().isEmpty());
	}

	@Test
	public void upOnceLoadedOnlySaysYouAreOnATrip() throws Exception {
		DispatchStandIn.setPollDelay(1000);
		TripActivity trip = request();
		// The wait ends once the status reaches 3 or beyond; Up from there only informs and sends
		// nothing.
		Screens.waitFor(() -> NexTaxiActionParams.cabStatus >= 3);
		Screens.menu(trip, android.R.id.home);
		AlertDialog onTrip = (AlertDialog) Screens.dialog();
		assertEquals("You are currently on a trip. Please complete it.", shadowOf(onTrip).getMessage().toString());
		press(onTrip, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(trip.isFinishing());
		assertTrue(DispatchStandIn.progressReports().isEmpty());
	}

	@Test
	public void aCabUpdateWhileInTheBackgroundIsOnTheMapOnReturn() throws Exception {
		DispatchStandIn.setPollDelay(1000);
		TripActivity trip = request();
		// The screen is stopped with its state saved; the fleet name still updates in the
		// background, and the taxi pin must be on the map after restart and resume.
		tracking.pause().stop().saveInstanceState(new Bundle());
		Screens.waitFor(() -> DispatchStandIn.FLEET_NAME.equals(text(trip, R.id.fleet_name)));
		tracking.restart().resume();
		Screens.idle();
		assertEquals(List.of("Pickup", "Destination", "Taxi"), pins(trip));
	}

	@Test
	public void theCompleteUpdateOpensTheFareOnTheScreensOwnThread() throws Exception {
		TripActivity trip = request();
		Screens.waitFor(() -> "Cab Arrived".equals(status(trip)));
		// The COMPLETE update reaches the receiver meanwhile; the main looper does not run.
		Thread.sleep(2000);
		assertNull(shadowOf(trip).peekNextStartedActivity());
		Screens.waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null);
		assertEquals("Trip Complete", status(trip));
	}

	@Test
	public void arrivalOpensTheFareWithTipChoicesAndTotal() throws Exception {
		// The amounts are in cents for fare, toll, surcharge and tip. The total shown is fare plus
		// toll: 12.50 + 3.00 = $15.50.
		DispatchStandIn.setFare(1250, 300, 100, 0);
		TripCompleteActivity complete = arrive(request());
		assertEquals("$12.50", text(complete, R.id.fare));
		assertEquals("$3.00", text(complete, R.id.toll));
		assertEquals("$0.00", text(complete, R.id.tip));
		assertEquals("$15.50", text(complete, R.id.total_fare));
		// The tip choices are 10, 15 and 20 percent of the $12.50 fare: 1.25, 1.875 shown as
		// $1.88, and 2.50. Each total is $15.50 plus the tip.
		String[] tips = { "$1.25", "$1.88", "$2.50" }, totals = { "$16.75", "$17.38", "$18.00" };
		int[] choices = { R.id.tip1, R.id.tip2, R.id.tip3 };
		for (int i = 0; i < 3; i++) {
			complete.findViewById(choices[i]).performClick();
			assertEquals(tips[i], text(complete, R.id.tip));
			assertEquals(totals[i], text(complete, R.id.total_fare));
		}
		complete.findViewById(R.id.manualtip).performClick();
		((TextView) complete.findViewById(R.id.manualtip_text)).setText("275");
		assertEquals("$2.75", text(complete, R.id.tip));
		assertEquals("$18.25", text(complete, R.id.total_fare));
		// A rate chosen after a typed tip empties the typed field.
		complete.findViewById(R.id.tip3).performClick();
		assertEquals("", text(complete, R.id.manualtip_text));
		assertEquals("$18.00", text(complete, R.id.total_fare));
	}

	@Test
	public void payingTheDriverTellsDispatchAndOpensTheRating() throws Exception {
		TripActivity trip = request();
		String id = NexTaxiActionParams.REQUEST_ID;
		TripCompleteActivity complete = arrive(trip);
		// No cards are saved in this test, so the card-payment button is hidden and only paying
		// the driver remains.
		assertEquals(View.INVISIBLE, complete.findViewById(R.id.gac_payment).getVisibility());
		TripRateActivity rate = payDriver(complete);
		String paid = DispatchStandIn.progressReports().get(0);
		// The paydriver report must carry the request id captured before arrival.
		assertTrue(paid, paid.contains("code='PAYMENT' type='paydriver'") && paid.contains("<progress-id>" + id + "<"));
		assertNotNull(rate.findViewById(R.id.rating_overall));
		// Back from the rating screen, the fare screen is not left under its progress dialog.
		assertNull(complete.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void reportsThatCannotReachDispatchShowTheErrorAndGoNoFurther() throws Exception {
		saveCards("2468", VISA);
		GatewayStandIn.setApprove(true);
		// A dispatch address typed without its scheme, then one where nothing answers.
		for (String address : new String[] { "dispatch.example/central/service", "http://dispatch.example:1/central/service" }) {
			Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putString("DispatchAddress", address).commit();
			// Each pass pays by card, pays the driver and rates, and every report fails at
			// dispatch, so progress reports stay empty after both addresses.
			TripPaymentActivity payment = paymentScreen("20.00", "0", "0", "20.00");
			press(payNow(payment, "2468"), AlertDialog.BUTTON_POSITIVE);
			unsent(payment);
			TripCompleteActivity complete = Screens.start(TripCompleteActivity.class);
			complete.findViewById(R.id.manual_payment).performClick();
			unsent(complete);
			// When paying the driver cannot reach dispatch, the fare screen's result is left at
			// RESULT_CANCELED.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(complete).getResultCode());
			TripRateActivity rate = Screens.start(TripRateActivity.class);
			rate.findViewById(R.id.done).performClick();
			unsent(rate);
		}
		assertTrue(DispatchStandIn.progressReports().isEmpty());
	}

	@Test
	public void savedCardNeedsThePinAndAnswersDeclinedThenDuplicate() throws Exception {
		saveCards("2468", VISA, MASTERCARD);
		DispatchStandIn.setFare(1250, 300, 100, 0);
		TripCompleteActivity complete = arrive(request());
		complete.findViewById(R.id.gac_payment).performClick();
		Screens.idle();
		TripPaymentActivity payment = Screens.next(complete);
		// The first saved card is shown with its number masked, and the pager holds one page per
		// saved card.
		assertEquals("Visa\n**** **** **** ****", text(payment, R.id.card_info));
		assertEquals(2, payment.mViewPager.getAdapter().getCount());

		// A wrong PIN only shows a toast, so payNow returns null and nothing reaches the gateway.
		payNow(payment, "1111");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertTrue(GatewayStandIn.requests().isEmpty());

		AlertDialog declined = payNow(payment, "2468");
		assertEquals("DECLINED!", shadowOf(declined).getTitle().toString());
		Map<String, String> charged = GatewayStandIn.requests().get(0);
		assertEquals("ProcessCreditCard", charged.get(GatewayStandIn.OPERATION));
		assertEquals(VISA[1], charged.get("CardNum"));
		assertEquals("15.50", charged.get("Amount"));
		assertEquals("Ann Rider", charged.get("NameOnCard"));
		press(declined, AlertDialog.BUTTON_POSITIVE);

		// The retry reuses the same request id as its invoice, so the gateway answers with a
		// duplicate, and no payment report goes to dispatch.
		AlertDialog duplicate = payNow(payment, "2468");
		assertEquals("DUPLICATE!", shadowOf(duplicate).getTitle().toString());
		assertTrue(DispatchStandIn.progressReports().isEmpty());
	}

	@Test
	public void approvedCardPaymentTellsDispatchAndOpensTheRating() throws Exception {
		saveCards("2468", VISA);
		GatewayStandIn.setApprove(true);
		TripCompleteActivity complete = arrive(request());
		complete.findViewById(R.id.gac_payment).performClick();
		Screens.idle();
		TripPaymentActivity payment = Screens.next(complete);
		AlertDialog accepted = payNow(payment, "2468");
		assertEquals("Payment Accepted!", shadowOf(accepted).getTitle().toString());
		press(accepted, AlertDialog.BUTTON_POSITIVE);
		// The rating screen starts only after Ok on the acceptance dialog, by which time the
		// approved report has been sent.
		Screens.waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
		String approved = DispatchStandIn.progressReports().get(0);
		assertTrue(approved, approved.contains("code='PAYMENT' type='approved' fare="));
		assertEquals(TripRateActivity.class.getName(),
				shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
		assertTrue(payment.isFinishing());
	}

	@Test
	public void ratingReachesDispatchAndTheTripIsKeptForRecentsAndReturn() throws Exception {
		TripRateActivity rate = payDriver(arrive(request()));
		int[] bars = { R.id.rating_driver, R.id.rating_vehicle, R.id.rating_intuitive, R.id.rating_accuracy,
				R.id.rating_fast, R.id.rating_overall };
		// i % 5 + 1 gives 1, 2, 3, 4, 5, 1 across the six bars in order, which are the values the
		// rating report is checked for below.
		for (int i = 0; i < bars.length; i++)
			((RatingBar) rate.findViewById(bars[i])).setRating(i % 5 + 1);
		((RadioButton) rate.findViewById(R.id.again_no)).setChecked(true);
		((TextView) rate.findViewById(R.id.rating_notes)).setText("Smooth ride");
		rate.findViewById(R.id.done).performClick();
		Screens.waitFor(rate::isFinishing);
		// Index 1, because index 0 holds the paydriver report sent by payDriver.
		String rating = DispatchStandIn.progressReports().get(1);
		for (String part : new String[] { "<driver-name>" + DispatchStandIn.DRIVER_NAME + "<",
				"<driver-rating>1.0<", "<cab-rating>2.0<", "<intuitive-rating>3.0<", "<accuracy-rating>4.0<",
				"<fast-rating>5.0<", "<overall-rating>1.0<", "<ride-again>false<", "<notes-rating>Smooth ride<" })
			assertTrue(rating, rating.contains(part));
		assertStored();

		NexTaxiMainActivity home = Screens.start(NexTaxiMainActivity.class);
		home.findViewById(R.id.recents).performClick();
		Screens.idle();
		String recents = Screens.texts(home);
		assertTrue(recents, recents.contains("50 Adams") && recents.contains("1900 Clark"));
		home.findViewById(R.id.trip).performClick();
		// Row 2 of the Trip tab reuses the kept trip, and its confirm screen shows the stored
		// pickup in the to-address field.
		Screens.tap(tripRows(home), 2);
		TripConfirmActivity back = Screens.next(home);
		assertEquals("50 Adams, Chicago, IL 60603", text(back, R.id.to_address_text));
	}

	@Test
	public void skipAsksFirstSendsNothingAndStillKeepsTheTrip() throws Exception {
		TripRateActivity rate = payDriver(arrive(request()));
		rate.findViewById(R.id.skip).performClick();
		AlertDialog sure = (AlertDialog) Screens.dialog();
		assertEquals("Are you sure you want to skip?", shadowOf(sure).getTitle().toString());
		assertFalse(rate.isFinishing());
		press(sure, AlertDialog.BUTTON_POSITIVE);
		Screens.idle();
		assertTrue(rate.isFinishing());
		// Only the paydriver report is there: skipping sends no rating, yet the trip is still
		// stored.
		assertEquals(1, DispatchStandIn.progressReports().size());
		assertStored();
	}

	// ---- rules ----

	@Test
	public void statusesFollowDispatchInOrderAndThePaymentFareIsReadInCents() throws Exception {
		// The values are in cents: fare 19.99, toll 2.50, surcharge 0.75 and tip 0.05, as the
		// BigDecimal checks below expect.
		DispatchStandIn.setFare(1999, 250, 75, 5);
		DispatchStandIn.setPollDelay(1500);
		TripActivity trip = request();
		List<String> seen = new ArrayList<>();
		// The watcher is attached during the 1.5 s delay, before any status arrives. Dropping the
		// delay to zero then lets every later change be recorded in order.
		TripActivity.trip_current_status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		DispatchStandIn.setPollDelay(0);
		// The wait needs both the fare screen's start and all four statuses, so neither check
		// below runs early.
		Screens.waitFor(() -> shadowOf(trip).peekNextStartedActivity() != null && seen.size() == 4);
		assertEquals(List.of("Cab Dispatched", "Cab Loaded", "Cab Arrived", "Trip Complete"), seen);
		assertEquals(5, NexTaxiActionParams.cabStatus);
		assertEquals(new BigDecimal("19.99"), TripActivity.trip.getFare());
		assertEquals(new BigDecimal("2.50"), TripActivity.trip.getToll());
		assertEquals(new BigDecimal("0.75"), TripActivity.trip.getSurcharge());
		assertEquals(new BigDecimal("0.05"), TripActivity.trip.getTip());
		assertEquals(TripCompleteActivity.class.getName(),
				shadowOf(trip).getNextStartedActivity().getComponent().getClassName());
		assertEquals(new BigDecimal("19.99"), NexTaxiActionParams.TRIP_COMPLETED.getFare());
	}

	@Test
	public void approvedPaymentSendsFareTollSurchargeAndTipInCents() throws Exception {
		saveCards("2468", VISA);
		GatewayStandIn.setApprove(true);
		// Worked example: 12.50 becomes 1250, 3.00 becomes 300, the unset surcharge becomes 000,
		// and the 1.875 tip rounds to 188. The gateway amount, 17.375, rounds to 17.38.
		assertEquals("1250^300^000^188", approvedFare("12.50", "3.00", "1.875", "17.375"));
		assertEquals("17.38", GatewayStandIn.requests().get(0).get("Amount"));
		// A zero toll is sent as 000, while a zero tip is sent as 0.
		assertEquals("905^000^000^0", approvedFare("9.05", "0", "0", "9.05"));
	}

	@Test
	public void theCardChargedIsTheCardShownAfterPaging() throws Exception {
		saveCards("2468", VISA, MASTERCARD, AMEX);
		TripPaymentActivity payment = paymentScreen("20.00", "0", "0", "20.00");
		// Child 2 of the indicator is clicked twice, which moves from the first card to the third,
		// and the third is the card charged.
		View next = ((ViewGroup) payment.findViewById(R.id.indicator)).getChildAt(2);
		next.performClick();
		next.performClick();
		Screens.idle();
		assertEquals("American Express\n**** ****** *****", text(payment, R.id.card_info));
		payNow(payment, "2468");
		Map<String, String> charged = GatewayStandIn.requests().get(0);
		assertEquals(AMEX[1], charged.get("CardNum"));
		assertEquals(AMEX[2], charged.get("CVNum"));
		assertEquals(AMEX[3], charged.get("ExpDate"));
	}

	@Test
	public void theStoredTripRecordIsReadBackByRecallAndRecents() throws Exception {
		// The apartment "4" is stored as "50 Adams#4" in the record and shown as "50 Adams #4" in
		// recents.
		UsAddress pickup = new UsAddress("", "50 Adams", "4", "Chicago", "IL", "60603");
		Trip done = new Trip("1", pickup, null, "Non-Smoking, ", "", true, "Lakeshore Cab", "1207",
				"Sam Kowalski", "00:12:30", 0, new BigDecimal("14.50"), 0, 0);
		NexTaxiActionParams.TRIP_COMPLETED = done;
		TripRateActivity rate = Screens.start(TripRateActivity.class);
		((RatingBar) rate.findViewById(R.id.rating_vehicle)).setRating(3);
		((RatingBar) rate.findViewById(R.id.rating_driver)).setRating(4.5f);
		long before = System.currentTimeMillis();
		rate.findViewById(R.id.skip).performClick();
		press(((AlertDialog) Screens.dialog()), AlertDialog.BUTTON_POSITIVE);
		String record = Screens.app().getSharedPreferences("NexTaxiData", 0).getString("LastTrip", "");
		// The record is split on '^' into the timestamp, the pickup, an empty destination (it was
		// null), then ten trip fields each ending in a backslash. Those fields end with the fare
		// 14.5 and the vehicle and driver ratings 3.0 and 4.5.
		String[] fields = record.split("\\^");
		assertTrue(Long.parseLong(fields[0]) >= before);
		assertEquals(" |50 Adams#4|Chicago|IL|60603", fields[1]);
		assertEquals("", fields[2]);
		assertEquals(List.of("Non-Smoking, \\", "\\", "Lakeshore Cab\\", "1207\\", "Sam Kowalski\\", "00:12:30\\",
				"0.0\\", "14.5\\", "3.0\\", "4.5\\"), List.of(fields).subList(3, 13));

		// LAST_TRIP is cleared so that the recall on row 4 has to read the record from
		// preferences.
		NexTaxiActionParams.LAST_TRIP = null;
		NexTaxiMainActivity home = Screens.start(NexTaxiMainActivity.class);
		Screens.tap(tripRows(home), 4);
		AlertDialog recall = (AlertDialog) Screens.dialog();
		assertEquals("Recall Cab", shadowOf(recall).getTitle().toString());
		assertTrue(shadowOf(recall).getMessage().toString().contains("Driver: Sam Kowalski"));
		home.findViewById(R.id.recents).performClick();
		Screens.idle();
		assertTrue(Screens.texts(home).contains("50 Adams #4"));
	}

	// ---- helpers ----

	static final String[] VISA = { "Visa", "4111111111111111", "123", "1229" },
			MASTERCARD = { "MasterCard", "5555555555554444", "456", "0628" },
			AMEX = { "American Express", "378282246310005", "7890", "0327" };

	/** The route's length as the Directions stand-in gives it, in km. */
	private static double routeKm() {
		return Math.round(DirectionsStandIn.metres(PICKUP[0], PICKUP[1], DESTINATION[0], DESTINATION[1])) / 1000.0;
	}

	/** The cab's time to the point as the Directions stand-in gives it, as the screen shows it. */
	private static String etaTo(GeoPoint point) {
		return NexTaxiFragment.formatToHHMMSS((int) DirectionsStandIn.seconds(Math.round(DirectionsStandIn.metres(
				TripActivity.cabLocation.getLatitude(), TripActivity.cabLocation.getLongitude(),
				(double) point.getLatitudeE6() / 1E6, (double) point.getLongitudeE6() / 1E6))));
	}

	/** Waits for the cab to arrive and answers the arrival dialog: the fare screen opens. */
	private TripCompleteActivity arrive(TripActivity trip) throws Exception {
		// A cabStatus of 4 is the arrived stage, where the arrival dialog is shown.
		Screens.waitFor(() -> NexTaxiActionParams.cabStatus == 4);
		AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have arrived!", shadowOf(arrived).getTitle().toString());
		press(arrived, AlertDialog.BUTTON_POSITIVE);
		return Screens.next(trip);
	}

	private TripRateActivity payDriver(TripCompleteActivity complete) throws Exception {
		complete.findViewById(R.id.manual_payment).performClick();
		Screens.waitFor(() -> shadowOf(complete).peekNextStartedActivity() != null);
		return Screens.next(complete);
	}

	/** Presses a dialog's button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the handling that the click posted to the main looper, so effects are
		// visible when press returns.
		Screens.idle();
	}

	/** Pay now, the PIN typed into its dialog, Ok: the gateway's answer dialog (or null, after a toast). */
	private static AlertDialog payNow(TripPaymentActivity payment, String pin) throws Exception {
		payment.findViewById(R.id.pay_now).performClick();
		AlertDialog ask = (AlertDialog) Screens.dialog();
		assertEquals("Authentication Required", shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText(pin);
		// The toast count is taken before Ok, so the wait ends either on a new toast (wrong PIN)
		// or when a different dialog replaces the PIN dialog.
		int toasts = ShadowToast.shownToastCount();
		press(ask, AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(() -> Screens.dialog() != ask || ShadowToast.shownToastCount() > toasts);
		AlertDialog answer = (AlertDialog) Screens.dialog();
		// If the PIN dialog is still the latest dialog, no answer came and null is returned.
		return answer == ask ? null : answer;
	}

	/** The report the screen sent could not reach dispatch: the error shows, the screen stays, unblocked. */
	private static void unsent(NexTaxiActivity screen) throws Exception {
		// The progress fragment tagged "dialog" must be gone and the latest alert must be titled
		// Error; otherwise the wait continues.
		Screens.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog") == null
				&& "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertNull(shadowOf(screen).peekNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	/** Stores the PIN and the cards as PinModifyActivity and PaymentModifyActivity store them. */
	private static void saveCards(String pin, String[]... cards) throws Exception {
		// The PIN goes to NexTaxiPersistent. The cards go to NexTaxiData as records joined by '|',
		// each holding name, number encrypted with the PIN, CVV and expiry, separated by commas.
		Screens.app().getSharedPreferences("NexTaxiPersistent", 0).edit().putString("Pin", pin).commit();
		StringBuilder record = new StringBuilder();
		for (String[] card : cards)
			record.append(record.length() == 0 ? "" : "|").append(card[0]).append(',')
					.append(Encryption.encrypt(pin, card[1])).append(',').append(card[2]).append(',').append(card[3]);
		Screens.app().getSharedPreferences("NexTaxiData", 0).edit().putString("Payments", record.toString()).commit();
	}

	/** The card screen as TripCompleteActivity opens it; each its own request (invoice). */
	private static TripPaymentActivity paymentScreen(String fare, String toll, String tip, String total) {
		// A fresh random id makes each call a new invoice, so repeated payments in one test are
		// not answered as duplicates.
		NexTaxiActionParams.REQUEST_ID = UUID.randomUUID().toString();
		Trip trip = new Trip("1", new UsAddress("", "50 Adams", "", "Chicago", "IL", "60603"), null, "", "");
		trip.setFare(new BigDecimal(fare));
		trip.setToll(new BigDecimal(toll));
		trip.setTip(new BigDecimal(tip));
		trip.setTotalFare(new BigDecimal(total));
		NexTaxiActionParams.TRIP_COMPLETED = trip;
		return Screens.start(TripPaymentActivity.class);
	}

	/** Pays by card with an approving gateway; the fare attribute of the report sent to dispatch. */
	private static String approvedFare(String fare, String toll, String tip, String total) throws Exception {
		// The count taken before paying is the index of this payment's own report once it arrives.
		int sent = DispatchStandIn.progressReports().size();
		TripPaymentActivity payment = paymentScreen(fare, toll, tip, total);
		press(payNow(payment, "2468"), AlertDialog.BUTTON_POSITIVE);
		Screens.waitFor(() -> DispatchStandIn.progressReports().size() > sent);
		String report = DispatchStandIn.progressReports().get(sent);
		Matcher m = Pattern.compile("type='approved' fare='([^']*)'").matcher(report);
		assertTrue(report, m.find());
		return m.group(1);
	}

	/** The trip kept by the rating screen: last trip, recent trips and last pickup. */
	private static void assertStored() {
		SharedPreferences data = Screens.app().getSharedPreferences("NexTaxiData", 0);
		String last = data.getString("LastTrip", "");
		// LastTrip must begin with a numeric timestamp, then the pickup and destination, each a
		// space-led '|' list, with the driver name as a later '^' field.
		assertTrue(last, last.matches("\\d+\\^ \\|50 Adams\\|Chicago\\|IL\\|60603\\^ \\|1900 Clark\\|Chicago\\|IL\\|60614\\^.*"));
		assertTrue(last, last.contains("^" + DispatchStandIn.DRIVER_NAME + "\\^"));
		// With a single trip, the recent-trips record is identical to the last trip.
		assertEquals(last, data.getString("RecentTrips", ""));
		assertEquals(" |50 Adams|Chicago|IL|60603", data.getString("LastPickupLocation", ""));
	}

	/** Sends a full request from the Trip tab and opens the tracking screen it starts. */
	private TripActivity request() throws Exception {
		NexTaxiMainActivity home = Screens.start(NexTaxiMainActivity.class);
		// Row 1 of the Trip tab opens the full-request screen.
		Screens.tap(tripRows(home), 1);
		FullRequestActivity full = Screens.next(home);
		// Streets of five letters or fewer: typing them starts no address lookup.
		TripPickupFragment.textStreet.setText("50 Adams");
		TripPickupFragment.textCity.setText("Chicago");
		TripPickupFragment.textState.setText("IL");
		TripPickupFragment.textZip.setText("60603");
		TripDestinationFragment.textStreet.setText("1900 Clark");
		TripDestinationFragment.textCity.setText("Chicago");
		TripDestinationFragment.textState.setText("IL");
		TripDestinationFragment.textZip.setText("60614");
		// Going to page 4 and idling brings the confirm button onto the screen before it is
		// clicked.
		full.mViewPager.setCurrentItem(4);
		Screens.idle();
		full.findViewById(R.id.confirm).performClick();
		Screens.waitFor(() -> shadowOf(full).peekNextStartedActivity() != null);
		Intent started = shadowOf(full).getNextStartedActivity();
		assertEquals(TripActivity.class.getName(), started.getComponent().getClassName());
		// The tracking screen is built from the started intent so it receives the request's
		// extras, and is kept in tracking for lifecycle calls.
		tracking = Robolectric.buildActivity(TripActivity.class, started);
		tracking.setup();
		Screens.idle();
		return tracking.get();
	}

	private static ListView tripRows(NexTaxiMainActivity home) {
		return (ListView) home.findViewById(R.id.listView);
	}

	/**
	 * A depth-first walk that adds every view of the given type, a group itself before its
	 * children.
	 */
	private static <T extends View> void find(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view))
			out.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), type, out);
	}

	private static String status(TripActivity trip) {
		return text(trip, R.id.trip_current_status);
	}

	private static String text(Activity screen, int id) {
		TextView view = (TextView) screen.findViewById(id);
		// Returns null when the screen has no view with this id.
		return view == null ? null : view.getText().toString();
	}

	private static String lastNotification() {
		NotificationManager manager = (NotificationManager) Screens.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// The ticker text of the most recent notification, or null when none was posted.
		return all.isEmpty() ? null : String.valueOf(all.get(all.size() - 1).tickerText);
	}

	private static String recentAddresses() {
		return Screens.app().getSharedPreferences("NexTaxiData", 0).getString("RecentAddresses", "");
	}

	/** Titles of the pins on the tracking map. */
	private static List<String> pins(TripActivity trip) {
		List<String> titles = new ArrayList<>();
		List<MapView> maps = new ArrayList<>();
		find(trip.getWindow().getDecorView(), MapView.class, maps);
		// Only itemized overlays of the first map add titles, in overlay and item order, so the
		// expected lists depend on that order.
		for (Overlay overlay : maps.get(0).getOverlays())
			if (overlay instanceof ItemizedOverlay)
				for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++)
					titles.add(Screens.pin((ItemizedOverlay<?>) overlay, i).getTitle());
		return titles;
	}
}
