/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): MapController, which moves
 * and zooms its MapView. Changes apply at once (there is no animation) and redraw the view.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point; a null point leaves the map where it is. */
	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** Same as setCenter: the stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		// The add-on's animateTo scrolls the map smoothly to the point, but this stub jumps there
		// at once.
		mapView.moveTo(point);
	}

	/** Sets the zoom level, kept within 1..21, and returns the level now in use. */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}
}
