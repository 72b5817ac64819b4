/*
 * Lets the user pick an address on a map and hands it back to the caller through
 * NexTaxiActionParams.MAP_ADDRESS. onCreate geocodes the incoming MAP_ADDRESS with showPosition,
 * which sets geoPoint, and then builds SitesOverlay around that point as a single draggable pin.
 * Dropping the pin reverse-geocodes the new spot in getAddress, which moves geoPoint. When the
 * result looks like a full street address, it also updates addressSelectedString and the label.
 * Save copies addressSelectedString into MAP_ADDRESS and finishes, while locate_me only recentres
 * the view on the last known location without moving the pin.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.tallemex.nextaxi.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class MapPopupActivity extends SherlockMapActivity implements
		View.OnClickListener {

	private Button save, back, locateButton;
	private MapView mapView = null;
	private MapController mc;
	/**
	 * Pin position in microdegrees. It is set by showPosition and by every drop through
	 * getAddress, and both overlays read it when they place the marker.
	 */
	protected GeoPoint geoPoint;
	private GeoPoint currentGeoPoint;
	private double currentLat, currentLng;
	/**
	 * Chosen once in onCreate from the enabled providers, with no accuracy requirement. When it is
	 * null, locate_me reuses whatever currentLocation already held, which may be null.
	 */
	private String secondaryProvider;
	private Location currentLocation;
	private Criteria secondaryCriteria;
	private LocationManager locationManager;
	private Drawable marker;
	private TextView addressSelected;
	private int tryAgain;
	/**
	 * Text handed back on save. It stays empty until a geocode succeeds, so saving before then
	 * writes an empty MAP_ADDRESS.
	 */
	private String addressSelectedString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The overlay window feature has to be requested before setContentView adds content, so
		// this comes first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_popup);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_black));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tryAgain = 0;
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		locateButton = (Button) findViewById(R.id.locate_me);
		locateButton.setOnClickListener(this);
		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);

		addressSelected = (TextView) findViewById(R.id.address);

		mapView = (MapView) findViewById(R.id.mapView);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		secondaryCriteria = new Criteria();
		secondaryCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
		secondaryProvider = locationManager.getBestProvider(secondaryCriteria,
				true);
		// This must run before the pin is built, because SitesOverlay places its item at geoPoint.
		// It may also finish the activity when geocoding keeps failing, leaving no point to show.
		showPosition(NexTaxiActionParams.MAP_ADDRESS);
		// geoPoint is still null here only when showPosition already finished the activity, so
		// setup stops instead of building a pin with no point.
		if (geoPoint == null)
			return;
		// An addressType of 1 gives the start pin and 2 gives the end pin. Any other value,
		// including the default 0, gives the generic pin.
		if (NexTaxiActionParams.addressType == NexTaxiActionParams.PICKUP_ADDRESS_TYPE)
			marker = getResources().getDrawable(R.drawable.pin_start); 
		else if (NexTaxiActionParams.addressType == NexTaxiActionParams.DESTINATION_ADDRESS_TYPE)
			marker = getResources().getDrawable(R.drawable.pin_end);
		else
			marker = getResources().getDrawable(R.drawable.pin_select);
		// Bounds are set before the drawable goes to SitesOverlay, because ItemizedOverlay draws
		// and hit-tests with them.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());

		// Zoom 17 here replaces the 16 that showPosition set.
		mapView.getController().setCenter(geoPoint);
		mapView.getController().setZoom(17);
		// The SitesOverlay constructor clears the overlay list, which drops the MapOverlay added
		// by showPosition and leaves this pin as the only overlay.
		mapView.getOverlays().add(new SitesOverlay(marker));
		mapView.invalidate();
		mapView.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(
				0,
				R.id.menu_help,
				0,
				R.string.menu_help)
				.setIcon(R.drawable.ic_action_help)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Home finishes without setting a result, and every item, the help item included, is still
		// passed on to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}



	/**
	 * Forward-geocodes the text, asks for up to five matches, uses only the first and stores it in
	 * microdegrees: a latitude of 40.5 becomes 40500000. Because geoPoint is a field, a point from
	 * an earlier call is kept if this lookup returns nothing.
	 */
	protected void showPosition(String address) {
		mc = mapView.getController();
		Geocoder coder = new Geocoder(this, Locale.getDefault());
		List<Address> addr;
		try {
			addr = coder.getFromLocationName(address, 5);

			if (addr.size() > 0)
				geoPoint = new GeoPoint(
						(int) (addr.get(0).getLatitude() * 1E6), (int) (addr
								.get(0).getLongitude() * 1E6));

			if (geoPoint != null) {
				addressSelectedString = address;
				addressSelected.setText(address);
				mc.animateTo(geoPoint);
				mc.setZoom(16);
				// Clearing the list first keeps only one copy of the MapOverlay when the method
				// runs again.
				MapOverlay mapOverlay = new MapOverlay();
				List<Overlay> listOfOverlays = mapView.getOverlays();
				listOfOverlays.clear();
				listOfOverlays.add(mapOverlay);
			} else {
				// tryAgain counts retries and is never reset, so there are at most six lookups in
				// total. An IOException stops the retries and finishes the activity.
				if (tryAgain == 5) {
					Toast.makeText(this, "No address found. Please try again.",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					tryAgain++;
					showPosition(address);
				}
			}
			mapView.invalidate();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "No address found. Please try again.",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private boolean getAddress(GeoPoint pt) {
		Geocoder geoCoder = new Geocoder(getBaseContext(), Locale.getDefault());

		List<Address> addresses;
		try {
			addresses = geoCoder.getFromLocation(pt.getLatitudeE6() / 1e6,
					pt.getLongitudeE6() / 1e6, 1);
			// The pin moves to pt even when no usable address is found. Only an IOException leaves
			// geoPoint where it was.
			geoPoint = pt;
			if (addresses.size() > 0) {
				String addr = addresses.get(0).getAddressLine(0);
				if (NexTaxiFragment.containtsNumeric(addr)) {
					// found the address
					String cityPlusState = addresses.get(0).getAddressLine(1);
					if (cityPlusState != null) {
						String[] cp = cityPlusState.split(",");
						if (cp.length == 2) {
							addressSelectedString =  addr + ", " + cityPlusState;
							addressSelected.setText(addressSelectedString);
							return true;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Does nothing for a null location. It recentres at zoom 12, wider than the pin view, and
	 * leaves geoPoint and the pin where they are.
	 */
	protected void showCurrentPosition(Location location) {
		if (location != null) {
			currentLat = location.getLatitude() * 1E6;
			currentLng = location.getLongitude() * 1E6;
			currentGeoPoint = new GeoPoint((int) currentLat, (int) currentLng);
			mapView.getController().setCenter(currentGeoPoint);
			mapView.getController().setZoom(12);
			mapView.invalidate();
			mapView.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		// Every click gives feedback before dispatch, even when the user has turned haptics off
		// globally.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (v.getId()) {
		case R.id.locate_me:
			if (secondaryProvider != null)
				currentLocation = locationManager
						.getLastKnownLocation(secondaryProvider);
			showCurrentPosition(currentLocation);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.save:
			// send address and finish activity
			NexTaxiActionParams.MAP_ADDRESS = addressSelectedString;
			// Only the result code goes back to the caller, and the address travels through the
			// static field set just above.
			setResult(ResultCodes.REQUEST_MAP);
			finish();
			break;
		}
	}

	/**
	 * Projects geoPoint to screen pixels on each draw and paints the pin_start bitmap 16 pixels
	 * left of and 64 pixels above that point, decoding the bitmap again every time.
	 */
	class MapOverlay extends com.google.android.maps.Overlay {
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			// ---translate the GeoPoint to screen pixels---
			Point screenPts = new Point();
			mapView.getProjection().toPixels(geoPoint, screenPts);

			// ---add the marker---
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.pin_start);
			canvas.drawBitmap(bmp, screenPts.x - 16, screenPts.y - 64, null);
			return true;
		}
	}
	/**
	 * Holds one draggable item. During a drag the item is taken out of items and a separate
	 * ImageView follows the finger, and on release the item is rebuilt at the drop point.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		private OverlayItem inDrag = null;
		private ImageView dragImage = null;
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;

		public SitesOverlay(Drawable marker) {
			super(marker);
			this.marker = marker;
			final String name = "Current Location";

			mapView.getOverlays().clear();
			dragImage = (ImageView) findViewById(R.id.drag);
			// Half the width and the full height, so setDragImagePosition puts the image's bottom
			// centre on the point, which matches the boundCenterBottom anchor of the marker.
			xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
			yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
			items.add(new OverlayItem(geoPoint, name, name));
			// ItemizedOverlay reads items only through size and createItem after populate, so
			// populate has to follow every change to items.
			populate();
			dragImage.setVisibility(View.GONE);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Shadows are never drawn. Resetting the bounds to bottom-centre after drawing fixes
			// the anchor for later draws and hit tests.
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}

		@Override
		public int size() {
			return (items.size());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			boolean result = false;

			if (action == MotionEvent.ACTION_DOWN) {
				for (OverlayItem item : items) {

					Point p = new Point(0, 0);
					MapPopupActivity.this.mapView.getProjection().toPixels(item.getPoint(), p);
					// hitTest gets the touch position relative to the item's projected pixel,
					// which is the marker's anchor.
					if (hitTest(item, marker, x - p.x, y - p.y)) {
						result = true;
						inDrag = item;
						// Taking the item out hides the pin while the drag image stands in for it.
						items.remove(inDrag);
						populate();
						// The offsets are zeroed so the first placement puts the image exactly
						// over the pin. They are then set to the finger's distance from the pin so
						// that later moves keep that gap.
						xDragTouchOffset = 0;
						yDragTouchOffset = 0;

						setDragImagePosition(p.x, p.y);
						dragImage.setVisibility(View.VISIBLE);
						xDragTouchOffset = x - p.x;
						yDragTouchOffset = y - p.y;
						break;
					}
				}
			} else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
				setDragImagePosition(x, y);

				result = true;
			} else if (action == MotionEvent.ACTION_UP && inDrag != null) {
				dragImage.setVisibility(View.GONE);

				// Subtracting the touch offset turns the finger position back into the pin anchor
				// before it is converted to a map point.
				GeoPoint pt = MapPopupActivity.this.mapView.getProjection().fromPixels(
						x - xDragTouchOffset, y - yDragTouchOffset);
				// look up the address for the dropped point
				boolean foundAddress = getAddress(pt);
				if (!foundAddress)
					Toast.makeText(getBaseContext(),
							"Please choose a location again", Toast.LENGTH_SHORT)
							.show();

				// The pin is put back at the drop point even when getAddress found nothing usable.
				OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(),
						inDrag.getSnippet());

				items.add(toDrop);
				populate();

				inDrag = null;
				result = true;
			}

			// Events not used for dragging fall through to ItemizedOverlay's own handling.
			return (result || super.onTouchEvent(event, mapView));
		}

		/**
		 * Take a 32-pixel-wide image, which gives xDragImageOffset 16, and a touch 5 pixels right
		 * of a pin at x=100, which gives xDragTouchOffset 5. A move to x=205 then sets a left
		 * margin of 184, which puts the image centre at 200, the pin moved 100 pixels.
		 */
		private void setDragImagePosition(int x, int y) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage
					.getLayoutParams();
			lp.setMargins(
					x - xDragImageOffset - xDragTouchOffset,
					y - yDragImageOffset - yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
		}
	}
}
