/*
 * Runs the screen for a taxi trip in progress, from dispatch to payment. onCreate saves the
 * addresses to the recent list, geocodes them, starts location updates, requests the route
 * distance and duration, and starts an HttpReceiver thread that long-polls the dispatch server.
 * Each update is parsed on that thread and posted to two main-thread Handlers: mHandler advances
 * the trip status, and cabInfoHandler redraws the map and refreshes estimates and cab details.
 * Static fields share state between the activity, its static fragments and these handlers, so the
 * pager fragments must bind their views before updates arrive. The trip ends in
 * TripCompleteActivity or in a cancel PUT.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Xml;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.tallemex.nextaxi.Chronometer;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.client.Receiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class TripActivity extends NexTaxiActivity {
	/*************************************
	 * TripActivity
	 * 
	 * Screen to handle main trip events
	 * 
	 *************************************/

	static Trip trip;
	private UsAddress pickupAddress;
	private UsAddress destinationAddress;
	/**
	 * Static so the static MapFragment can label the pickup pin with it; onCreate first holds the
	 * formatToSave form here for the recent list, then replaces it with the toString form used for
	 * geocoding and the pin snippet.
	 */
	private static String pickupAddressString;
	private static String destinationAddressString;
	/**
	 * Points in microdegrees (degrees times 1E6, as GeoPoint needs), public and static so the
	 * static MapFragment and its overlay can place pins; currentGeoPoint comes from
	 * showCurrentPosition and centers the map.
	 */
	public static GeoPoint currentGeoPoint;
	public static GeoPoint pickupGeoPoint;
	public static GeoPoint destinationGeoPoint;
	public static GeoPoint cabGeoPoint;
	private Location location;
	private Location pickupLocation;
	private Location destinationLocation;
	/**
	 * Degrees of the assigned cab, written by parseCabInfo on the receiver thread and read on the
	 * main thread for the taxi pin and for ETA requests.
	 */
	public static Location cabLocation;
	// receiver
	private Receiver receiver;
	/**
	 * Base URL of the dispatch server, read from the persistent settings; the receiver polls under
	 * it and a cancel is PUT to its /progress path.
	 */
	private String dispatchAddress;
	/**
	 * Set true by any handled status update; SitesOverlay adds the taxi pin only while it is true,
	 * so no cab marker shows before dispatch.
	 */
	private static boolean taxiAvailable;
	/**
	 * Single id used for every notify and cancel call, so each new trip notification replaces the
	 * last one and one cancel clears it.
	 */
	private static int NOTIFY = 1337;
	/**
	 * Dispatch request id copied from NexTaxiActionParams in onCreate; it names the updates path
	 * the receiver polls and fills the progress-id of a cancel message.
	 */
	private static String REQUEST_ID = "";

	public static boolean pinsDropped;
	public static boolean locationAdded;

	public static String fleetName = "";
	public static String vehicleNumber = "";
	public static String driverName = "";

	/**
	 * Static because the static CabInfoFragment binds them in onCreateView while the activity's
	 * handlers write them; they stay null until that fragment's view has been created.
	 */
	public static TextView fleet_name;
	public static TextView vehicle_number;
	public static TextView driver_name;
	public static TextView eta;

	public static String cabLongitude = "";
	public static String cabLatitude = "";

	// declare the views for pagination
	ViewPager infoViewPager;
	ViewPagerIndicator infoIndicator;
	PagerAdapter infoPagerAdapter;
	/**
	 * Page titles; their count is the adapter's page count, so position 0 is cab info and position
	 * 1 is trip info.
	 */
	public static String[] titles = { "Cab Info", "Trip Info" };
	public static TextView trip_current_status;
	/**
	 * Trip info views, bound by TripInfoFragment; TripDetailAsync checks estimated_distance for
	 * null because its result can arrive before that page exists.
	 */
	private static TextView estimated_distance;
	private static TextView remaining_distance;
	private static TextView estimated_arrival;

	Chronometer mChronometer;
	/**
	 * Counts fallback attempts in showCurrentPosition; after 10 failed attempts no more providers
	 * are asked and only a toast is shown.
	 */
	private int tryAgain;
	private SharedPreferences recentAddressesPref;
	private String savedRecentAddressesRecord;
	private SharedPreferences settings;
	private NotificationManager notificationManager;
	private Intent notifyIntent;
	/**
	 * Unit choice from the MetricPref setting: true shows kilometres, false converts the km values
	 * to miles.
	 */
	private static boolean metric;
	private URL url;
	private String xmlData;
	private String xmlURL;
	private DocumentBuilder documentBuilder;
	private DocumentBuilderFactory documentBuilderFactory;
	private Document document;
	// declare location manager
	public static LocationManager locationManager;
	/**
	 * Chronometer readings taken when the cab was assigned, loaded and arrived; goToPayment hands
	 * them to NexTaxiActionParams.
	 */
	private static int timeAssigned;
	private static int timeLoaded;
	private static int timeArrived;
	/**
	 * Route distance in km from pickup to destination, set by TripDetailAsync.
	 */
	public static double estimatedDistance;
	/**
	 * Duration from the latest directions result, overwritten by both TripDetailAsync and
	 * EtaAsync; showEstimates shows it as the ETA or the arrival time.
	 */
	public static double estimatedDuration;
	/**
	 * Distance left in km from the cab to its next target, set by EtaAsync.
	 */
	public static double estimatedRemainingDistance;
	private String elapsedTime;

	/**
	 * One MapView and its container are inflated once in onCreate and reused by every MapFragment
	 * instance, since the map fragment is replaced on each cab update.
	 */
	MapView mMapView;
	View mMapViewContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trip_activity);

		Log.i(TAG, "Loading trip request page");

		// trip and REQUEST_ID come from NexTaxiActionParams, so the calling screen must set both
		// before starting this activity; trip must have a pickup address or the address lines
		// below throw.
		REQUEST_ID = NexTaxiActionParams.REQUEST_ID;

		trip = NexTaxiActionParams.TRIP_CURRENT;

		trip_current_status = (TextView) findViewById(R.id.trip_current_status);
		trip_current_status.setText("Dispatch Pending");

		mMapViewContainer = LayoutInflater.from(this).inflate(
				R.layout.mapview, null);
		mMapView = (MapView) mMapViewContainer.findViewById(R.id.map);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Cancel Trip");

		/*** Setup ViewPager ***/
		infoPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		infoViewPager = (ViewPager) findViewById(R.id.pager_info);
		infoViewPager.setAdapter(infoPagerAdapter);
		infoViewPager.setCurrentItem(0);
		infoIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		infoViewPager.setOnPageChangeListener(infoIndicator);
		infoIndicator.init(0, infoPagerAdapter.getCount(), infoPagerAdapter);
		Resources res = getResources();
		Drawable prev = res.getDrawable(R.drawable.indicator_left_arrow);
		Drawable next = res.getDrawable(R.drawable.indicator_right_arrow);
		infoIndicator.setFocusedTextColor(new int[] { 255, 160, 10 });
		infoIndicator.setArrows(prev, next);

		// triggers next/previous actions for the indicators
		infoIndicator.setOnClickListener(new OnIndicatorClickListener());

		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		// Every trip starts unassigned; the cancel menu, the handlers and the map code all branch
		// on this shared status.
		NexTaxiActionParams.cabStatus = NexTaxiActionParams.CAB_UNASSIGNED;

		pinsDropped = false;

		// set up the shared preferences here.
		recentAddressesPref = getSharedPreferences("NexTaxiData",
				super.MODE_PRIVATE);
		settings = getSharedPreferences("NexTaxiPersistent",
				super.MODE_PRIVATE);
		metric = settings.getBoolean("MetricPref", false);

		dispatchAddress = settings.getString(
				"DispatchAddress",
				"http://dispatch.example:8088/central/service");

		Log.i(TAG, "pointing to: " + dispatchAddress);
		tryAgain = 0;

		taxiAvailable = false;

		// Grab pickup and destination adresses
		pickupAddress = trip.getPickupAddress();
		// The formatToSave form is what the recent-addresses record stores; it is replaced further
		// down by the display form.
		pickupAddressString = pickupAddress.formatToSave(pickupAddress);

		destinationAddress = trip.getDestinationAddress();
		if (destinationAddress != null) {
			destinationAddressString = destinationAddress
					.formatToSave(destinationAddress);
		} else {
			destinationAddressString = "";
		}

		// Save the recent addresses into a shared preference
		savedRecentAddressesRecord = recentAddressesPref.getString(
				"RecentAddresses", "");
		SharedPreferences.Editor editor = recentAddressesPref.edit();
		String toSaveRecentAddressesRecord = "";
		// The record is one string of addresses joined by ^; an address is added only if the
		// record does not already contain it as a substring, and an empty destination is never
		// added because every string contains the empty string.
		if (!savedRecentAddressesRecord.contains(pickupAddressString)) {
			toSaveRecentAddressesRecord = pickupAddressString;
		}

		if (!savedRecentAddressesRecord.contains(destinationAddressString)) {
			if (toSaveRecentAddressesRecord == "") {
				toSaveRecentAddressesRecord = destinationAddressString;
			} else {
				toSaveRecentAddressesRecord += "^"
						+ destinationAddressString;
			}
		}

		String recentAddressesRecord;
		// Example: a saved record A^B with pickup C and destination B leaves only C to add and
		// stores A^B^C; with an empty saved record the stored string starts with ^.
		if (toSaveRecentAddressesRecord != "") {
			recentAddressesRecord = savedRecentAddressesRecord + "^"
					+ toSaveRecentAddressesRecord;
		} else {
			recentAddressesRecord = savedRecentAddressesRecord;
		}

		editor.putString("RecentAddresses", recentAddressesRecord);
		editor.commit();

		// From here on these hold the display form, which is geocoded below and shown as the map
		// pin snippets.
		pickupAddressString = pickupAddress.toString(pickupAddress);
		if (destinationAddress != null) {
			destinationAddressString = destinationAddress
					.toString(destinationAddress);
		}

		// Either point is null when geocoding finds nothing or fails, and the Location built from
		// it is then left unset.
		pickupGeoPoint = getPoints(pickupAddressString);
		destinationGeoPoint = getPoints(destinationAddressString);

		cabLocation = new Location("cab");
		if (pickupGeoPoint != null) {
			pickupLocation = new Location("pickup");
			// GeoPoint stores integer microdegrees, so dividing by 1E6 gives degrees back:
			// 40712800 becomes 40.7128.
			pickupLocation.setLatitude((double) pickupGeoPoint.getLatitudeE6() / 1E6);
			pickupLocation.setLongitude((double) pickupGeoPoint.getLongitudeE6() / 1E6);
		}

		// Fast cab trips, and trips without both a geocoded pickup and destination, skip the route
		// request, so estimatedDistance keeps its earlier static value.
		if (!trip.isFastcabTrip() && pickupLocation != null
				&& destinationGeoPoint != null) {
			destinationLocation = new Location("destination");
			destinationLocation.setLatitude((double) destinationGeoPoint
					.getLatitudeE6() / 1E6);
			destinationLocation.setLongitude((double) destinationGeoPoint
					.getLongitudeE6() / 1E6);

			String[] gpsLocations = new String[4];
			gpsLocations[0] = Double.toString(pickupLocation.getLatitude());
			gpsLocations[1] = Double.toString(pickupLocation.getLongitude());
			gpsLocations[2] = Double.toString(destinationLocation
					.getLatitude());
			gpsLocations[3] = Double
					.toString(destinationLocation.getLongitude());
			// The four strings are from-latitude, from-longitude, to-latitude, to-longitude, the
			// order TripDetailAsync parses them in.
			new TripDetailAsync().execute(gpsLocations);
		}
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// create a criteria object to retrieve provider
		Criteria criteria = new Criteria();

		// set accuracy to fine
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		// don't require altitude
		criteria.setAltitudeRequired(false);

		// don't require bearing
		criteria.setBearingRequired(false);

		criteria.setCostAllowed(true);

		// set power requirement to medium
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

		// Only an enabled provider meeting the fine-accuracy criteria is returned.
		String provider = locationManager.getBestProvider(criteria, true);

		// With every provider off there is none: the screen opens without a fix, and
		// showCurrentPosition asks any provider, saying "No location found" when none answers.
		if (provider != null) {
			location = locationManager.getLastKnownLocation(provider);

			// Updates arrive no more often than every 30 seconds and 25 metres of movement.
			locationManager.requestLocationUpdates(provider, 30000, 25,
					locationListener);
		}

		// Called even when location is null, which starts the fallback search in
		// showCurrentPosition.
		showCurrentPosition(location);

		notifyIntent = new Intent(this, TripActivity.class);
		// This first notify also sets notificationManager, which the later cancel calls in this
		// class depend on.
		notify("Trip Initiated");

		/*** Instantiate MapFragment ***/
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The map starts with the pickup and destination pins; cabInfoHandler replaces this
		// fragment on each cab update.
		MapFragment df = MapFragment.newInstance(0);

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.map, df);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();

		// The receiver is created last, after trip and REQUEST_ID are set, and runs on its own
		// thread until close; onDestroy and goToPayment stop it.
		receiver = new HttpReceiver(dispatchAddress, REQUEST_ID, trip);
		new Thread((HttpReceiver) receiver).start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mChronometer.start();
	}

	@Override
	protected void onPause() {
		// Writes the trip back so onCreate can read it again if the activity is recreated; the
		// chronometer only runs while the screen is in front.
		NexTaxiActionParams.TRIP_CURRENT = trip;
		super.onPause();

		mChronometer.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the listener registered in onCreate and getCellLocation, and stops the receiver
		// thread so it no longer posts to this activity.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);

		if (receiver != null) {
			receiver.close();
		}
	}

	/**
	 * Closes the receiver and drops the reference, so a later call or onDestroy does nothing
	 * further; a closed HttpReceiver cannot be run again.
	 */
	public void resetReciever() {
		if (receiver != null) {
			Log.i(NexTaxiFragment.TAG, "stopping receiver");
			receiver.close();
			receiver = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_complete, 1, R.string.menu_complete)
				.setIcon(R.drawable.ic_action_complete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button acts as cancel: allowed only before the cab is loaded, otherwise the
			// rider is told to complete the trip.
			case android.R.id.home:
				if (NexTaxiActionParams.cabStatus == NexTaxiActionParams.CAB_UNASSIGNED
						|| NexTaxiActionParams.cabStatus == NexTaxiActionParams.CAB_ASSIGNED) {
					AlertDialog errorBuilder = new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.stat_sys_warning)
							.setMessage(
									"Cancelling this ride will result in negative karma!\n"
											+ "Are you sure you want to cancel?")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The cancel body is the CANCEL progress XML with
											// double quotes swapped for single ones, PUT by
											// SubmitAsync to the /progress path; xmlData and
											// xmlURL are fields because the task reads them from
											// there.
											xmlData = writeXml("CANCEL");
											xmlData = xmlData.replace("\"",
													"'");
											xmlURL = dispatchAddress
													+ "/progress";
											new SubmitAsync().execute();
										}// onClick
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// do nothing
										}
									}).show();
					// Dims what lies behind the dialog to 80 percent.
					errorBuilder.getWindow().getAttributes().dimAmount = 0.8F;
					errorBuilder.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				} else {
					AlertDialog errorBuilder = new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.stat_sys_warning)
							.setMessage("You are currently on a trip. Please complete it.")
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// do nothing
										}
									}).show();
					errorBuilder.getWindow().getAttributes().dimAmount = 0.8F;
					errorBuilder.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				}
				break;

			case R.id.menu_complete:
				// Completing is only allowed once the cab has reached payment or completion.
				if (NexTaxiActionParams.cabStatus == NexTaxiActionParams.CAB_PAYMENT
						|| NexTaxiActionParams.cabStatus == NexTaxiActionParams.CAB_COMPLETE) {
					notificationManager.cancel(NOTIFY);
					goToPayment();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts or replaces the single trip notification; tapping it returns to the existing
	 * TripActivity through FLAG_ACTIVITY_SINGLE_TOP, and FLAG_CANCEL_CURRENT drops any earlier
	 * PendingIntent for it.
	 */
	void notify(String notificationText) {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notif = new Notification(R.drawable.ic_launcher,
				notificationText, System.currentTimeMillis());

		notif.setLatestEventInfo(this, NexTaxiFragment.TAG, notificationText,
				contentIntent);
		// DEFAULT_ALL uses the default sound, vibration and lights for each status notification.
		notif.defaults = Notification.DEFAULT_ALL;
		notificationManager.notify(NOTIFY, notif);
	}

	// Highest level implementation of seeing our current location

	public final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {

			// Called when a new location is found by the location provider.
			showCurrentPosition(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		// A disabled provider is treated like a missing fix, which starts the fallback search
		// again.
		@Override
		public void onProviderDisabled(String provider) {
			showCurrentPosition(null);
		}
	};

	/**
	 * Last position in microdegrees, set by showCurrentPosition.
	 */
	public double lng;
	public double lat;

	// Handler that retrieves the cab state and returns status
	Handler mHandler = new Handler() {
		// Runs on the main thread, because the Handler is created with the activity; msg.obj is
		// the status string posted by cabStatus.
		@Override
		public void handleMessage(Message msg) {
			String notificationText = (String) msg.obj;
			// Cab assigned
			if (notificationText.toUpperCase().equals("ASSIGNED")) {
				taxiAvailable = true;
				trip_current_status.setText("Cab Dispatched");
				// The chronometer text must parse as an integer, or parseInt throws; the value is
				// kept for the completion screen.
				timeAssigned = Integer.parseInt(mChronometer.getText()
						.toString());
				NexTaxiActionParams.cabStatus = NexTaxiActionParams.CAB_ASSIGNED;
			} 
			// Cab Loaded
			else if (notificationText.toUpperCase().equals("LOADED")) {
				taxiAvailable = true;
				trip_current_status.setText("Cab Loaded");
				timeLoaded = Integer.parseInt(mChronometer.getText()
						.toString());
				// Once loaded there is no pickup ETA to show, and the pager moves to the trip info
				// page so the remaining distance is visible.
				eta.setText("");
				NexTaxiActionParams.cabStatus = NexTaxiActionParams.CAB_LOADED;
				switch (infoViewPager.getCurrentItem()) {
					case 0:
						infoViewPager.setCurrentItem(1);
						break;
					case 1:
						break;
				}
			} 
			// Cab Arrived
			else if (notificationText.toUpperCase().equals("PAYMENT")) {
				taxiAvailable = true;
				trip_current_status.setText("Cab Arrived");
				timeArrived = Integer.parseInt(mChronometer.getText()
						.toString());
				NexTaxiActionParams.cabStatus = NexTaxiActionParams.CAB_PAYMENT;
				// Arrival waits for the rider: only pressing OK marks the trip complete, clears
				// the notification and moves on to payment.
				AlertDialog arrivedBuilder = new AlertDialog.Builder(
						TripActivity.this)
						.setIcon(android.R.drawable.ic_menu_myplaces)
						.setTitle("You have arrived!")
						.setMessage(
								"Please press ok to continue to the payment service")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										trip_current_status
												.setText("Trip Complete");
										NexTaxiActionParams.cabStatus = NexTaxiActionParams.CAB_COMPLETE;
										notificationManager
												.cancel(NOTIFY);
										goToPayment();
									}
								}).show();
				arrivedBuilder.getWindow().getAttributes().dimAmount = 0.8F;
				arrivedBuilder.getWindow()
						.addFlags(
								WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			} 
			// Cab Completed
			else if (notificationText.toUpperCase().equals("COMPLETE")) {
				// A COMPLETE update skips the arrival dialog and goes straight to payment.
				taxiAvailable = true;
				trip_current_status.setText("Trip Complete");
				NexTaxiActionParams.cabStatus = NexTaxiActionParams.CAB_COMPLETE;
				goToPayment();
			}
		}// close on handleMessage
	};

	/**
	 * Runs on the main thread for each vehicle update. It replaces the map fragment so the pins
	 * use the newest cab position, starts an ETA request to the cab's next target, and refreshes
	 * the estimates and cab details. Both handlers share the main looper and cabStatus posts
	 * before parseCabInfo, so the status from the same update is already applied when this runs.
	 */
	Handler cabInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handle map scenarios
			FragmentManager fragmentManager = getSupportFragmentManager();
			MapFragment df = MapFragment.newInstance(0);

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.map, df);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// commitAllowingStateLoss lets the swap happen even after the activity state has been
			// saved, for example while paused, where commit would throw.
			ft.commitAllowingStateLoss();

			switch (NexTaxiActionParams.cabStatus) {
				// Assigned: the ETA runs from the cab to pickup. Loaded: from the cab to
				// destination, skipped for fast cab trips or a missing destination.
				case NexTaxiActionParams.CAB_ASSIGNED: {
					if (pickupLocation != null) {
						String[] gpsAssignedLocations = new String[4];
						gpsAssignedLocations[0] = Double
								.toString(cabLocation.getLatitude());
						gpsAssignedLocations[1] = Double
								.toString(cabLocation.getLongitude());
						gpsAssignedLocations[2] = Double
								.toString(pickupLocation.getLatitude());
						gpsAssignedLocations[3] = Double
								.toString(pickupLocation.getLongitude());
						new EtaAsync().execute(gpsAssignedLocations);
					}

					TripActivity.this.notify("Cab Assigned");
					break;
				}
				case NexTaxiActionParams.CAB_LOADED:
					if (!trip.isFastcabTrip() && destinationLocation != null) {
						String[] gpsLoadedLocations = new String[4];
						gpsLoadedLocations[0] = Double
								.toString(cabLocation.getLatitude());
						gpsLoadedLocations[1] = Double
								.toString(cabLocation.getLongitude());
						gpsLoadedLocations[2] = Double
								.toString(destinationLocation.getLatitude());
						gpsLoadedLocations[3] = Double
								.toString(destinationLocation.getLongitude());
						new EtaAsync().execute(gpsLoadedLocations);
					}
					TripActivity.this.notify("Cab Loaded");
					break;
			}

			// Handle Cab info scenarios
			showEstimates();

			// These and the showEstimates call run before the new ETA request finishes, so they
			// show the earlier estimates; EtaAsync calls showEstimates again when its result
			// arrives.
			fleet_name.setText(fleetName);
			vehicle_number.setText(vehicleNumber);
			driver_name.setText(driverName);
		}
	};

	/** Shows the ETA once assigned, or the distance left and arrival time once loaded. */
	private void showEstimates() {
		// For assigned, estimatedDuration is cast to int before formatting, dropping any fraction;
		// any other status leaves the views as they are.
		switch (NexTaxiActionParams.cabStatus) {
			case NexTaxiActionParams.CAB_ASSIGNED: {
				eta.setText(NexTaxiFragment
						.formatToHHMMSS((int) estimatedDuration));
				break;
			}
			case NexTaxiActionParams.CAB_LOADED:
				if (trip.isFastcabTrip()) {
					remaining_distance.setText("");
					estimated_arrival.setText("");
				} else {
					if (metric) {
						remaining_distance
								.setText(NexTaxiFragment.distanceFormat
										.format(estimatedRemainingDistance)
										+ " km");
					} else {
						remaining_distance
								.setText(NexTaxiFragment.distanceFormat
										.format(NexTaxiFragment
												.convertToMiles(estimatedRemainingDistance))
										+ " miles");
					}
					estimated_arrival.setText(NexTaxiFragment
							.formatToHHMMSS((int) estimatedDuration));
				}
				break;
		}
	}

	/**
	 * Converts a fix to microdegrees, so 40.7128 becomes 40712800. A null fix calls
	 * getCellLocation, up to 10 times; each try can call back here, so the retries are nested
	 * calls, and after the tenth a toast reports no location.
	 */
	protected void showCurrentPosition(Location location) {

		if (location != null) {
			lat = location.getLatitude() * 1e6;
			lng = location.getLongitude() * 1e6;
			currentGeoPoint = new GeoPoint((int) lat, (int) lng);

		} else {
			if (tryAgain == 10) {
				Toast.makeText(this, "No location found",
						Toast.LENGTH_SHORT).show();
			} else {
				tryAgain++;
				getCellLocation();
			}
		}
	}

	/**
	 * Falls back to any enabled provider with no accuracy requirement, asks it for updates at most
	 * every 10 seconds and 5 metres, and takes its last known fix; with no provider the current
	 * location field is passed on unchanged.
	 */
	public void getCellLocation() {

		// create a criteria object
		Criteria criteria = new Criteria();
		// no accuracy requirement
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);

		// get provider based on criteria
		String provider = locationManager.getBestProvider(criteria, true);

		// set provider, listener, timer, and delta for location update
		if (provider != null) {
			locationManager.requestLocationUpdates(provider, 10000, 5,
					locationListener);

			location = locationManager.getLastKnownLocation(provider);
		}

		showCurrentPosition(location);
	}

	/**
	 * Builds the progress message sent to dispatch: request id, timestamp, device details, and a
	 * progress-disposition whose code attribute is the operation. Serializer errors are rethrown
	 * unchecked.
	 */
	private String writeXml(String operation) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "service-progress");
			{
				serializer.startTag("", "progress-id");
				serializer.text(REQUEST_ID);
				serializer.endTag("", "progress-id");

				serializer.startTag("", "progress-timestamp");
				serializer.text(NexTaxiFragment.getTimestamp());
				serializer.endTag("", "progress-timestamp");

				serializer.startTag("", "device");
				{
					serializer.startTag("", "device-type");
					serializer.text(NexTaxiFragment.getDeviceType());
					serializer.endTag("", "device-type");

					serializer.startTag("", "device-id");
					serializer.text(NexTaxiFragment.DEVICE_ID);
					serializer.endTag("", "device-id");

					serializer.startTag("", "carrier-type");
					serializer.text(NexTaxiFragment.CARRIER_TYPE);
					serializer.endTag("", "carrier-type");
				}
				serializer.endTag("", "device");

				// inner tags
				serializer.startTag("", "progress-disposition");
				serializer.attribute("", "code", operation);
				serializer.endTag("", "progress-disposition");
			}
			serializer.endTag("", "service-progress");

			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the completed trip from the current trip plus the cab details and elapsed time,
	 * copies the fare and toll that cabStatus set from the PAYMENT update, and passes it and the
	 * milestone times through NexTaxiActionParams. The receiver is stopped so no further updates
	 * arrive while the completion screen is open.
	 */
	private void goToPayment() {
		// Like the milestone readings, the chronometer text must parse as an integer.
		int endTime = Integer.parseInt(mChronometer.getText().toString());
		elapsedTime = NexTaxiFragment.formatToHHMMSS(endTime);
		Trip completedTrip = new Trip(trip.getDateTime(),
				trip.getPickupAddress(), trip.getDestinationAddress(),
				trip.getOptions(), trip.getNotes(), trip.isFastcabTrip(),
				fleetName, vehicleNumber, driverName, elapsedTime,
				estimatedDistance, new BigDecimal(0), 0, 0);
		completedTrip.setFare(trip.getFare());
		completedTrip.setToll(trip.getToll());
		NexTaxiActionParams.timeAssigned = timeAssigned;
		NexTaxiActionParams.timeLoaded = timeLoaded;
		NexTaxiActionParams.timeArrived = timeArrived;
		// Move to the TripComplete activity
		NexTaxiActionParams.TRIP_COMPLETED = completedTrip;
		Intent intentTrip = new Intent(TripActivity.this,
				TripCompleteActivity.class);
		startActivityForResult(intentTrip, ResultCodes.REQUEST_FROM_TRIP);
		resetReciever();
	}

	/**
	 * Geocodes an address string, asking for up to two matches and using the first; returns null
	 * when there are none, or when the lookup fails with IOException, which also shows a toast.
	 */
	private GeoPoint getPoints(String sourceLocation) {
		GeoPoint p1 = null;
		Geocoder coder = new Geocoder(this, Locale.getDefault());

		if (coder != null) {
			try {
				List<Address> address = coder.getFromLocationName(
						sourceLocation, 2);
				if (address.size() > 0) {
					p1 = new GeoPoint(
							(int) (address.get(0).getLatitude() * 1E6),
							(int) (address.get(0).getLongitude() * 1E6));
				}
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this.getBaseContext(),
						"Address not found.\nPlease enter a location again",
						Toast.LENGTH_SHORT).show();
			}
		}
		return p1;
	}

	/**
	 * Degrees to microdegrees, truncated toward zero by the int cast.
	 */
	private static GeoPoint getCabPoints(double cabLatitude, double cabLongitude) {
		return new GeoPoint((int) (cabLatitude * 1E6), (int) (cabLongitude * 1E6));
	}

	/*** Handle Interrupts ***/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so this screen is left only through cancel or the payment flow.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// do nothing
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Only the completion screen's TRIP_COMPLETE result closes this screen; any other result
		// keeps the trip open.
		if (requestCode == ResultCodes.REQUEST_FROM_TRIP) {
			if (resultCode == ResultCodes.TRIP_COMPLETE) {
				finish();
			}
		}
	}

	/**
	 * Supplies the cab info page at position 0 and trip info at 1; any other position yields null,
	 * which the count of two keeps out of reach.
	 */
	class PagerAdapter extends FragmentPagerAdapter implements
			ViewPagerIndicator.PageInfoProvider {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			NexTaxiFragment fragment;
			switch (pos) {
				case 0:
					fragment = CabInfoFragment.newInstance(pos);
					break;
				case 1:
					fragment = TripInfoFragment.newInstance(pos);
					break;
				default:
					fragment = null;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public String getTitle(int position) {
			return titles[position];
		}
	}

	/**
	 * Moves the pager one page with haptic feedback, clamped to 0 through count minus 1; on the
	 * last page next leaves it there.
	 */
	class OnIndicatorClickListener implements
			ViewPagerIndicator.OnClickListener {

		public void onPreviousClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			infoViewPager.setCurrentItem(Math.max(0,
					infoIndicator.getCurrentPosition() - 1));
		}

		public void onNextClicked(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			infoViewPager.setCurrentItem(Math.min(
					infoPagerAdapter.getCount() - 1,
					infoIndicator.getCurrentPosition() + 1));
		}

		public void onCurrentClicked(View v) {
		}
	}

	/**
	 * Sends the cancel request off the main thread. Any HTTP status counts as sent: a non-null
	 * response, even an error code, clears the trip details and finishes, while null, from an
	 * exception reading the status, shows the cancel error.
	 */
	class SubmitAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {

			// Writes xmlData to xmlURL as text/xml with PUT, using the activity's connection and
			// outputWriter fields.
			try {
				Log.i(NexTaxiFragment.TAG, "trying connection");
				url = new URL(xmlURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-type", "text/xml");
				outputWriter = new OutputStreamWriter(
						connection.getOutputStream(), "UTF-8");
				outputWriter.write(xmlData);
				outputWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(NexTaxiFragment.TAG, " connection finished");
			String response = null;
			try {
				// Reading the response code completes the request; the result is the status code
				// plus message, such as 200 OK.
				response = connection.getResponseCode() + " "
						+ connection.getResponseMessage();
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			}
			connection.disconnect();
			return response;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC progress", progress[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			if (response == null) {
				Toast.makeText(TripActivity.this, R.string.cancel_error,
						Toast.LENGTH_LONG).show();
				return;
			}
			NexTaxiFragment.clearTripDetails();
			notificationManager.cancel(NOTIFY);
			finish();
		}
	}

	private HttpURLConnection connection;
	public OutputStreamWriter outputWriter;

	/*** Fragment for the Cab Info View ***/
	public static class CabInfoFragment extends NexTaxiFragment {
		int mNum;
		private View view;

		static CabInfoFragment newInstance(int num) {
			CabInfoFragment f = new CabInfoFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/*** Handle On Create View ***/
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {

			// Retrieve and inflate cab info fragment
			view = inflater.inflate(R.layout.cab_info_fragment, container,
					false);

			// populate the views

			fleet_name = (TextView) view.findViewById(R.id.fleet_name);
			// These static fields are what cabInfoHandler and mHandler write to; each new fragment
			// view replaces the references.
			vehicle_number = (TextView) view.findViewById(R.id.vehicle_number);
			driver_name = (TextView) view.findViewById(R.id.driver_name);
			eta = (TextView) view.findViewById(R.id.eta);

			return view;
		}
	}

	/*** Fragment for the Trip Info View ***/
	public static class TripInfoFragment extends NexTaxiFragment {
		int mNum;
		private View view;

		static TripInfoFragment newInstance(int num) {
			TripInfoFragment f = new TripInfoFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/*** Handle On Create View ***/
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {

			// Retrieve and inflate trip info fragment
			view = inflater.inflate(R.layout.trip_info_fragment, container,
					false);

			// populate the views with locations from trip received

			estimated_distance = (TextView) view
					.findViewById(R.id.estimated_distance);
			remaining_distance = (TextView) view
					.findViewById(R.id.remaining_distance);
			estimated_arrival = (TextView) view
					.findViewById(R.id.estimated_arrival);

			// Fast cab trips leave both distance views blank. Otherwise both start at the full
			// route distance, and showEstimates replaces the remaining one once the cab is loaded.
			if (!trip.isFastcabTrip()) {
				if (metric) {
					estimated_distance
							.setText(NexTaxiFragment.distanceFormat
									.format(estimatedDistance) + " km");
				} else {
					estimated_distance.setText(NexTaxiFragment.distanceFormat
							.format(NexTaxiFragment
									.convertToMiles(estimatedDistance))
							+ " miles");
				}
				if (metric) {
					remaining_distance
							.setText(NexTaxiFragment.distanceFormat
									.format(estimatedDistance) + " km");
				} else {
					remaining_distance.setText(NexTaxiFragment.distanceFormat
							.format(NexTaxiFragment
									.convertToMiles(estimatedDistance))
							+ " miles");
				}
			}

			return view;
		}
	}

	/*** Fragment to display Google Maps ***/
	public static class MapFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);

			TripActivity mapActivity = (TripActivity) this.getActivity();
			// Reuses the activity's MapView rather than inflating a new one: overlays and child
			// views are cleared, the map is centered on currentGeoPoint at zoom 14, and fresh
			// overlays for the trip pins and the device position are added.
			mMapViewContainer = mapActivity.mMapViewContainer;
			mMapView = mapActivity.mMapView;

			if (mMapView != null) {
				mMapView.removeAllViews();
				mMapView.getOverlays().clear();

				mMapView.setBuiltInZoomControls(true);
				mMapView.setSatellite(false);

				mMapController = mMapView.getController();
				mMapController.animateTo(currentGeoPoint);
				mMapController.setZoom(14);

				sites = new SitesOverlay();
				mMapView.getOverlays().removeAll(sites.items);
				mMapView.getOverlays().add(sites);

				myLocation = new MyLocationOverlay(getActivity(), mMapView);
				mMapView.getOverlays().add(myLocation);

				locationAdded = true;

				mMapView.invalidate();
			}

			return mMapViewContainer;
		}

		/**
		 * Detaches the shared container from its parent, since a view can have only one parent and
		 * the next MapFragment returns the same container.
		 */
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			ViewGroup parentViewGroup = (ViewGroup) mMapViewContainer
					.getParent();
			if (parentViewGroup != null) {
				parentViewGroup.removeView(mMapViewContainer);
			}
		}

		public static MapFragment newInstance(int index) {
			MapFragment f = new MapFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("index", index);
			f.setArguments(args);

			return f;
		}

		private MapView mMapView;
		private MapController mMapController;
		private SitesOverlay sites = null;
		private MyLocationOverlay myLocation = null;
		private View mMapViewContainer;

		/**
		 * An overlay item carrying its own marker drawable, so each pin can look different under
		 * one overlay that has no default marker; with isPin false the constructor's marker is
		 * used.
		 */
		class CustomItem extends OverlayItem {
			Drawable marker = null;
			boolean isPin = false;
			Drawable pin = null;

			CustomItem(GeoPoint pt, String name, String snippet,
					Drawable marker, Drawable heart) {
				super(pt, name, snippet);
				this.marker = marker;
			}

			@Override
			public Drawable getMarker(int stateBitset) {
				// this code must call setState(), then return the corrected
				// Drawable

				Drawable pin = isPin ? this.pin : marker;

				setState(pin, stateBitset);
				return (pin);
			}
		}

		/**
		 * Holds the trip pins: pickup always, destination unless fast cab, taxi only when
		 * taxiAvailable. ItemizedOverlay reads items through createItem and size, and populate
		 * must be called after each change so it reloads them.
		 */
		private class SitesOverlay extends ItemizedOverlay<CustomItem> {
			private List<CustomItem> items = new ArrayList<CustomItem>();
			private Drawable markerLocations;
			private Drawable markerTaxi;
			Context context;

			public SitesOverlay() {
				// No default marker; each CustomItem supplies its own.
				super(null);
				markerLocations = getMarker(R.drawable.pin_select);
				markerTaxi = getMarker(R.drawable.taxi);

				addOverlay(new CustomItem(pickupGeoPoint, "Pickup",
						pickupAddressString, getMarker(R.drawable.pin_start),
						markerLocations));

				if (!trip.isFastcabTrip()) {
					addOverlay(new CustomItem(destinationGeoPoint,
							"Destination", destinationAddressString,
							getMarker(R.drawable.pin_end), markerLocations));
				}

				// test for no cab
				if (taxiAvailable) {
					// The cab point comes from cabLocation, converted to microdegrees.
					addOverlay(new CustomItem(getCabPoints(
							cabLocation.getLatitude(),
							cabLocation.getLongitude()), "Taxi", "cab",
							getMarker(R.drawable.taxi), markerTaxi));
				}

				populate();
			}

			SitesOverlay(Drawable defaultMarker, Context context) {
				super(boundCenterBottom(defaultMarker));

				this.context = context;

				populate();
			}

			/**
			 * Passes false for both the shadow and the normal pass, so the markers are drawn twice
			 * without shadows.
			 */
			@Override
			public void draw(android.graphics.Canvas canvas, MapView mapView,
					boolean shadow) {
				super.draw(canvas, mapView, false);
			}

			@Override
			protected CustomItem createItem(int i) {
				return (items.get(i));
			}

			public void addOverlay(CustomItem overlay) {
				items.add(overlay);
				populate();
			}

			/**
			 * Tapping a pin shows its snippet: the address for pickup and destination, cab for the
			 * taxi.
			 */
			protected boolean onTap(int i) {
				Toast.makeText(getActivity(), items.get(i).getSnippet(),
						Toast.LENGTH_SHORT).show();
				return (true);
			}

			/**
			 * Sizes the drawable to its intrinsic bounds, then boundCenter centers it on the pin's
			 * point.
			 */
			private Drawable getMarker(int resource) {
				Drawable marker = getResources().getDrawable(resource);

				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				boundCenter(marker);

				return (marker);
			}

			public int size() {
				return (items.size());
			}
		}
	}

	/**
	 * Asks the directions service for the pickup-to-destination route and returns distance in km
	 * and duration as one comma string, or null on any failure. onPostExecute stores them as
	 * estimatedDistance and estimatedDuration and fills the distance view if it exists; a null
	 * result throws on split and is caught, leaving the estimates as they were.
	 */
	class TripDetailAsync extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... aurl) {
			try {
				Log.i(NexTaxiFragment.TAG, "trying connection to El Goog");
				double fromLatitude = Double.parseDouble(aurl[0]);
				double fromLongitude = Double.parseDouble(aurl[1]);
				double toLatitude = Double.parseDouble(aurl[2]);
				double toLongitude = Double.parseDouble(aurl[3]);

				// Builds a directions XML query from the four coordinates in metric units.
				String addressString = "http://maps.googleapis.com/maps/api/directions/xml?"
						+ "origin="
						+ Double.toString(fromLatitude)
						+ ","
						+ Double.toString(fromLongitude)
						+ "&destination="
						+ Double.toString(toLatitude)
						+ ","
						+ Double.toString(toLongitude)
						+ "&units=metric&sensor=false";
				url = new URL(addressString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();

				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(connection.getInputStream());
				connection.disconnect();

				String strDistanceNode = "distance";
				NodeList nodeListDistance = document
						.getElementsByTagName(strDistanceNode);
				// Takes the last distance element; in the directions XML the per-step distances
				// come first and the leg total comes last.
				Element elementDistance = (Element) nodeListDistance.item(
						nodeListDistance.getLength() - 1);
				String strDistanceValue = XmlUtils.getValue(elementDistance,
						"value");
				// The value is in metres, so dividing by 1000 gives km: 5230 becomes 5.23.
				double resultDistance = Double.parseDouble(strDistanceValue) / 1000;

				String strDurationNode = "duration";
				NodeList nodeListDuration = document
						.getElementsByTagName(strDurationNode);
				Element elementDuration = (Element) nodeListDuration.item(
						nodeListDuration.getLength() - 1);
				String strDurationValue = XmlUtils.getValue(elementDuration,
						"value");
				// Duration is the leg total in seconds, also taken from the last duration element.
				double resultDuration = Double.parseDouble(strDurationValue);

				return Double.toString(resultDistance) + ","
						+ Double.toString(resultDuration);
			} catch (Exception e) {
				e.printStackTrace();
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String gMapString) {
			try {
				String[] etaStringParsed = gMapString.split(",");
				estimatedDistance = Double.parseDouble(etaStringParsed[0]);
				estimatedDuration = Double.parseDouble(etaStringParsed[1]);

				if (estimated_distance != null) {
					if (metric) {
						estimated_distance.setText(NexTaxiFragment.distanceFormat
								.format(estimatedDistance) + " km");
					} else {
						estimated_distance
								.setText(NexTaxiFragment.distanceFormat
										.format(NexTaxiFragment
												.convertToMiles(estimatedDistance))
										+ " miles");
					}
				}// close estimated_distance null check
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}// close on post execute
	}

	/**
	 * Same directions lookup as TripDetailAsync, but run from the cab position to its next target;
	 * the result goes to estimatedRemainingDistance and estimatedDuration and is shown through
	 * showEstimates.
	 */
	class EtaAsync extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... aurl) {
			try {
				Log.i(NexTaxiFragment.TAG, "trying connection to El Goog");
				double fromLatitude = Double.parseDouble(aurl[0]);
				double fromLongitude = Double.parseDouble(aurl[1]);
				double toLatitude = Double.parseDouble(aurl[2]);
				double toLongitude = Double.parseDouble(aurl[3]);

				String addressString = "http://maps.googleapis.com/maps/api/directions/xml?"
						+ "origin="
						+ Double.toString(fromLatitude)
						+ ","
						+ Double.toString(fromLongitude)
						+ "&destination="
						+ Double.toString(toLatitude)
						+ ","
						+ Double.toString(toLongitude)
						+ "&units=metric&sensor=false";
				url = new URL(addressString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();

				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(connection.getInputStream());
				connection.disconnect();

				String strDistanceNode = "distance";
				NodeList nodeListDistance = document
						.getElementsByTagName(strDistanceNode);
				Element elementDistance = (Element) nodeListDistance.item(
						nodeListDistance.getLength() - 1);
				String strDistanceValue = XmlUtils.getValue(elementDistance,
						"value");
				double resultDistance = Double.parseDouble(strDistanceValue) / 1000;

				String strDurationNode = "duration";
				NodeList nodeListDuration = document
						.getElementsByTagName(strDurationNode);
				Element elementDuration = (Element) nodeListDuration.item(
						nodeListDuration.getLength() - 1);
				String strDurationValue = XmlUtils.getValue(elementDuration,
						"value");
				double resultDuration = Double.parseDouble(strDurationValue);

				return Double.toString(resultDistance) + ","
						+ Double.toString(resultDuration);
			} catch (Exception e) {
				e.printStackTrace();
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String gMapString) {
			Log.i(NexTaxiFragment.TAG, " connection finished");
			try {
				String[] etaStringParsed = gMapString.split(",");
				estimatedRemainingDistance = Double
						.parseDouble(etaStringParsed[0]);
				estimatedDuration = Double.parseDouble(etaStringParsed[1]);

				showEstimates();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}// close on post execute
	}

	/**
	 * Long-polls the dispatch server for updates on one request. run loops until close: each GET
	 * to baseUrl/requestId/updates either returns no content, which just starts the next poll, or
	 * a payload that is parsed for status and vehicle details. An IOException, including a
	 * timeout, waits up to 30 seconds before retrying, and close wakes that wait.
	 */
	public class HttpReceiver implements Runnable, Receiver {
		private final String baseUrl;
		private final String requestId;
		private final Trip trip;
		private Message message;
		/**
		 * The pause after a failed poll; close cancels it early.
		 */
		private final DelayHelper retryTimeout = new DelayHelper(30000);

		/**
		 * volatile so the flag set by close on the main thread is seen by the polling thread.
		 */
		private volatile boolean closing;

		public HttpReceiver(String baseUrl, String requestId, Trip trip) {
			if (baseUrl == null || requestId == null || trip == null)
				throw new NullPointerException();

			this.baseUrl = baseUrl;
			this.requestId = requestId;
			this.trip = trip;
		}

		public void run() {
			// A closed instance cannot run again; a new HttpReceiver is needed instead.
			if (closing)
				throw new IllegalStateException("Instances must not be reused");

			Log.i(NexTaxiFragment.TAG, "receiver started on thread " + Thread.currentThread()
					+ " for " + this);
			Log.e(NexTaxiFragment.TAG, "receiver started");

			final int CONNECT_TIMEOUT = 15 * 1000;
			// A poll may stay open for up to 90 seconds waiting for an update; a longer wait
			// throws SocketTimeoutException, an IOException, and goes to the retry pause.
			final int READ_TIMEOUT = 90 * 1000;
			final int BUFFER_LENGTH = 512;
			final int ONE_SECOND = 1000;

			byte[] buf = new byte[BUFFER_LENGTH];
			while (!closing) {
				try {
					URL url = new URL(baseUrl + "/" + requestId + "/updates");
					Log.e(NexTaxiFragment.TAG, "waiting on message from " + url);

					Log.e(NexTaxiFragment.TAG, "opening connection");
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					con.setConnectTimeout(CONNECT_TIMEOUT);
					con.setReadTimeout(READ_TIMEOUT);

					Log.e(NexTaxiFragment.TAG, "reading response");
					int responseCode = con.getResponseCode();
					// Status 300 or above is only logged here; getInputStream then throws for
					// error statuses, which leads to the retry pause.
					if (responseCode >= 300)
						Log.e(NexTaxiFragment.TAG, "message receive failed: " + responseCode
								+ " " + con.getResponseMessage());
					// 204 means nothing to report and the loop polls again at once; the closing
					// check stops a payload from being handled after close.
					if (responseCode == HttpURLConnection.HTTP_NO_CONTENT)
						Log.e(NexTaxiFragment.TAG, "no message received");
					else if (!closing) {
						InputStream in = con.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Reads the whole body into memory 512 bytes at a time, then decodes it as
						// UTF-8.
						for (int read; (read = in.read(buf)) > -1;)
							out.write(buf, 0, read);
						in.close();
						String payload = out.toString("UTF-8");
						// Status goes first: both methods post to handlers on the same main
						// looper, so the status change is handled before the cab info from the
						// same payload.
						cabStatus(payload);
						parseCabInfo(payload);
					}
					con.disconnect();
				} catch (IOException e) {
					Log.i(NexTaxiFragment.TAG, "IOException in HttpReceiver", e);
					e.printStackTrace();
					retryTimeout.delay();
				}
			}

			Log.i(NexTaxiFragment.TAG, "receiver stopped on thread " + Thread.currentThread()
					+ " for " + this);
			Log.e(NexTaxiFragment.TAG, "receiver stopped");
		}// close run

		/**
		 * Takes the code attribute of the last update-disposition element, compared
		 * case-insensitively, and posts the matching status to mHandler. An unknown or missing
		 * code posts nothing, and PAYMENT is posted only after the fare details parse.
		 */
		private void cabStatus(String payload) {
			Document dom = XmlUtils.parseXmlString(payload);
			dom.getDocumentElement().normalize();

			NodeList nodeListServiceUpdate = dom
					.getElementsByTagName("update-disposition");
			String statusString = "";
			for (int currentNode = 0; currentNode < nodeListServiceUpdate
					.getLength(); currentNode++) {
				Element element = (Element) nodeListServiceUpdate
						.item(currentNode);
				statusString = element.getAttribute("code");
			}

			if (statusString.toUpperCase().equals("ASSIGNED")) {
				message = new Message();
				message.obj = "ASSIGNED";
				mHandler.sendMessage(message);
			} else if (statusString.toUpperCase().equals("LOADED")) {
				Message msg = new Message();
				msg.obj = "LOADED";
				mHandler.sendMessage(msg);
			} else if (statusString.toUpperCase().equals("PAYMENT")) {
				// Parse XML to get fare information
				Document fareDom = XmlUtils.parseXmlString(payload);
				NodeList nodeListFareUpdate = fareDom
						.getElementsByTagName("service-update");
				// The last service-update's fare text holds fare, toll, surcharge and tip in
				// cents, joined by ^; anything but exactly four parts posts no PAYMENT message.
				String fare = "";
				for (int currentNode = 0; currentNode < nodeListFareUpdate
						.getLength(); currentNode++) {
					Element element = (Element) nodeListFareUpdate
							.item(currentNode);
					fare = XmlUtils.getValue(element, "fare");
				}
				// if this fare information, send signal to update Trip
				// object
				String[] fareParsed = fare.split("\\^");

				if (fareParsed != null && fareParsed.length == 4) {
					String fareText = fareParsed[0];
					String tollText = fareParsed[1];
					String surchargeText = fareParsed[2];
					String tipText = fareParsed[3];
					// convert cents to dollars on trip object
					// trip received has fare, toll, surcharge value in it
					BigDecimal fareValue = new BigDecimal(fareText);
					// Cents to dollars at two decimals, rounding half to even: 1250 becomes 12.50,
					// 1250.5 becomes 12.50 and 1251.5 becomes 12.52.
					fareValue = fareValue.divide(new BigDecimal(100), 2,
							BigDecimal.ROUND_HALF_EVEN);
					trip.setFare(fareValue);
					BigDecimal tollValue = new BigDecimal(tollText);
					tollValue = tollValue.divide(new BigDecimal(100), 2,
							BigDecimal.ROUND_HALF_EVEN);
					trip.setToll(tollValue);
					BigDecimal surchargeValue = new BigDecimal(surchargeText);
					surchargeValue = surchargeValue.divide(new BigDecimal(
							100), 2, BigDecimal.ROUND_HALF_EVEN);
					trip.setSurcharge(surchargeValue);
					BigDecimal tipValue = new BigDecimal(tipText);
					tipValue = tipValue.divide(new BigDecimal(100), 2,
							BigDecimal.ROUND_HALF_EVEN);
					trip.setTip(tipValue);
					Message msg = new Message();
					msg.obj = "PAYMENT";
					mHandler.sendMessage(msg);
				}
			} else if (statusString.toUpperCase().equals("COMPLETE")) {
				Message msg = new Message();
				msg.obj = "COMPLETE";
				mHandler.sendMessage(msg);
			} 

		}

		/**
		 * For each vehicle element, fleet name, vehicle number and driver name are taken only
		 * while still empty, so the first values stick, while the cab position is refreshed every
		 * time. A position that does not parse skips the element without a message; otherwise
		 * cabInfoHandler is told to redraw.
		 */
		private void parseCabInfo(String payload) {
			Document dom = XmlUtils.parseXmlString(payload);
			NodeList nodeListVehicle = dom
					.getElementsByTagName("vehicle");

			for (int currentNode = 0; currentNode < nodeListVehicle
					.getLength(); currentNode++) {
				Element element = (Element) nodeListVehicle
						.item(currentNode);
				if (fleetName == null || fleetName.equals("")) {
					fleetName = XmlUtils.getValue(element, "fleet-name");
				}
				if (vehicleNumber == null || vehicleNumber.equals("")) {
					vehicleNumber = XmlUtils.getValue(element, "vehicle-no");
				}
				if (driverName == null || driverName.equals("")) {
					driverName = XmlUtils.getValue(element, "driver-name");
				}
				cabLongitude = XmlUtils.getValue(element, "longitude");
				cabLatitude = XmlUtils.getValue(element, "latitude");

				try {
					cabLocation.setLatitude(Double.parseDouble(cabLatitude));
					cabLocation.setLongitude(Double.parseDouble(cabLongitude));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}

				Message msg = new Message();
				msg.obj = NexTaxiActionParams.cabStatus;
				cabInfoHandler.sendMessage(msg);
			}
		}

		/**
		 * Sets the flag the loop checks and wakes a pending retry pause; a poll already in
		 * progress finishes or times out first.
		 */
		@Override
		public void close() {
			Log.i(NexTaxiFragment.TAG, "close requested for " + this);
			closing = true;
			retryTimeout.cancel();
		}

		/**
		 * A cancellable sleep: delay waits on this object for up to the timeout and cancel
		 * notifies it to return early; an interrupt also ends the wait.
		 */
		public class DelayHelper {
			private long timeout;

			public DelayHelper(long timeout) {
				this.timeout = timeout;
			}

			public void delay() {
				synchronized (this) {
					try {
						wait(timeout);
					} catch (InterruptedException e) {
						// return early
					}
				}
			}

			public void cancel() {
				synchronized (this) {
					notify();
				}
			}
		}

	}
}
