/*
 * Shows the points of interest left in NexTaxiActionParams.POI_RESULTS as pins on a map, plus a
 * marker for the last known device location, and lets the user pick one to return. onCreate reads
 * the results, centres the map on the location, then builds SitesOverlay, whose constructor turns
 * each Poi and the location into CustomItem markers. Tapping a pin stores its Poi and shows its
 * name and vicinity. Save puts the chosen Poi in NexTaxiActionParams.POI_SELECTED and finishes
 * with ResultCodes.REQUEST_POI_MAP as the result code.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tallemex.nextaxi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PoiMapActivity extends SherlockMapActivity implements
		View.OnClickListener {

	private MapView mapView = null;
	private LocationManager locationManager;
	private Criteria secondaryCriteria;
	private String secondaryProvider;
	private Location currentLocation;
	private double currentLat;
	private double currentLng;
	public MapController mapController;
	private SitesOverlay sites = null;
	private Drawable markerLocations;

	private Vector<Poi> poiResults;
	private Button save;
	private TextView selected_address;
	private Poi selectedPoi;

	private GeoPoint currentGeoPoint;

	private Button locateButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, since Android does not allow window
		// features to be requested once content is set.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_map);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Read before SitesOverlay is built, because its constructor iterates these results.
		poiResults = NexTaxiActionParams.POI_RESULTS;


		locateButton = (Button) findViewById(R.id.locate_me);
		locateButton.setOnClickListener(this);

		save = (Button) findViewById(R.id.save);

		save.setOnClickListener(this);

		selected_address = (TextView) findViewById(R.id.selected_address);



		mapView = (MapView) findViewById(R.id.mapView);

		mapController = mapView.getController();
		// Default zoom, used when no location is known; showCurrentPosition replaces it with 12.
		mapController.setZoom(16);

		// Get the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Find the best provider
		secondaryCriteria = new Criteria();
		// With no accuracy requirement and enabledOnly set to true, any enabled provider is
		// accepted; if there is none, currentLocation stays null and the map is not re-centred.
		secondaryCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		secondaryProvider = locationManager.getBestProvider(secondaryCriteria,
				true);
		if (secondaryProvider != null)
			currentLocation = locationManager
					.getLastKnownLocation(secondaryProvider);
		// Runs before the overlay is created, because the overlay uses currentGeoPoint to decide
		// whether to add the current-location marker.
		showCurrentPosition(currentLocation);

		markerLocations = this.getResources().getDrawable(R.drawable.pin_select);
		markerLocations.setBounds(0, 0,
				markerLocations.getIntrinsicWidth(),
				markerLocations.getIntrinsicHeight());

		sites = new SitesOverlay();
		mapView.getOverlays().add(sites);
		mapView.invalidate();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.add(0, R.id.menu_help, 0, R.string.menu_help)
	           .setIcon(R.drawable.ic_action_help)
	           .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// app icon in action bar clicked; go home
	    	finish();
	    	break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private GeoPoint getGeoPoint(double lat, double lon) {
		// Maps API points are in integer microdegrees; for example, latitude 43.65 becomes
		// 43650000.
		return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
	}

	protected void showCurrentPosition(Location location) {
		if (location != null) {
			// These fields hold microdegree values, and the cast to int below truncates toward
			// zero.
			currentLat = (location.getLatitude() * 1E6);
			currentLng = (location.getLongitude() * 1E6);

			currentGeoPoint = new GeoPoint((int) currentLat, (int) currentLng);
			mapView.getController().setCenter(currentGeoPoint);
			mapView.getController().setZoom(12);
			mapView.invalidate();

			mapView.requestFocus();
		}
	}

	/**
	 * An overlay item that carries its own drawable, so each pin can show a different image.
	 */
	@SuppressWarnings({ "unused", "hiding" })
	class CustomItem extends OverlayItem {

		Drawable marker = null;
		boolean isPin = false;
		Drawable pin = null;

		CustomItem(GeoPoint pt, String title, String snippet, Drawable marker,
				Drawable pin) {
			super(pt, title, snippet);
			this.marker = marker;
		}

		@Override
		public Drawable getMarker(int stateBitset) {
			// Chooses pin when isPin is set and marker otherwise, then applies the requested state
			// bits to the chosen drawable.
			Drawable result = (isPin) ? pin : marker;

			setState(result, stateBitset);
			return (result);
		}
	}

	private class SitesOverlay extends ItemizedOverlay<CustomItem> {
		private List<CustomItem> items = new ArrayList<CustomItem>();
		Context mContext;
		private Drawable markerLocations;

		// ~ Constructors -------------------------------------------------------------------------
		public SitesOverlay() {
			// No default marker is given; each CustomItem supplies its own through getMarker.
			super(null);

			markerLocations = getMarker(R.drawable.pin_select);
			// POI items are added first, in poiResults order, so item index i equals the Poi index
			// that onTap uses.
			for (int i = 0; i < poiResults.size(); i++) {
				addOverlay((new CustomItem(getGeoPoint(poiResults.get(i)
						.getLatitude(), poiResults.get(i).getLongitude()),
						poiResults.get(i).getName(), poiResults.get(i)
								.getName()
								+ "\n"
								+ poiResults.get(i).getVicinity(),
						getMarker(R.drawable.pin_select), markerLocations)));
			}
			
			// The current-location item, if there is one, is added last: a start pin for a pickup
			// address, an end pin for a destination. Other address types get no such marker.
			if (currentGeoPoint != null && NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE){
				addOverlay((new CustomItem(currentGeoPoint, "Current Location",
						"Current Location", getMarker(R.drawable.pin_start),
						markerLocations)));
			}else if (currentGeoPoint != null && NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE){
				addOverlay((new CustomItem(currentGeoPoint, "Current Location",
						"Current Location", getMarker(R.drawable.pin_end),
						markerLocations)));
			}
			// populate makes ItemizedOverlay re-read the item list through size and createItem
			// after changes.
			populate();
		}

		SitesOverlay(Drawable marker, Context ctx) {
			super(boundCenterBottom(marker));
			mContext = ctx;

			// otherwise the overlay isn't draw
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passes false for shadow on every pass, so no marker shadows are drawn.
			super.draw(canvas, mapView, false);
		}

		@Override
		protected CustomItem createItem(int i) {
			return (items.get(i));
		}

		public void addOverlay(CustomItem item) {
			items.add(item);
			populate();
		}

		protected boolean onTap(int i) {
			String address;
			address = items.get(i).getSnippet();				
			// The current-location item is recognised by its snippet and only shows a toast. Any
			// other index maps straight into poiResults, because POI items come first.
			if (!address.equals("Current Location")) {
				selected_address.setText(address);
				selectedPoi = poiResults.get(i);
			}else{
				Toast.makeText(getApplication(), "Current Location",Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		private Drawable getMarker(int resource) {
			Drawable marker = getResources().getDrawable(resource);

			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
			// Centres the drawable's bounds on the map point instead of leaving its top-left
			// corner there.
			boundCenter(marker);

			return (marker);
		}

		public int size() {
			return items.size();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return (false);
	}

	@Override
	public void onClick(View v) {
		// Haptic feedback is forced regardless of the system setting.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (v.getId()) {

		case R.id.locate_me:
			if (secondaryProvider != null)
				currentLocation = locationManager
						.getLastKnownLocation(secondaryProvider);
			showCurrentPosition(currentLocation);
			break;
		case R.id.save:
			// selectedPoi is set only by tapping a POI pin, so saving without a tap is refused.
			if (selectedPoi == null) {
				Toast.makeText(PoiMapActivity.this, "Please select a pin first!",Toast.LENGTH_LONG).show();

			} else {
				NexTaxiActionParams.POI_SELECTED = selectedPoi;
				setResult(ResultCodes.REQUEST_POI_MAP);
				finish();
			}
			break;


		}
	}




}
