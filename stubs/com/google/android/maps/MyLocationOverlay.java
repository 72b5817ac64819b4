/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): MyLocationOverlay, a layer
 * for the device's own position. The app only builds it and adds it to a map without enabling it,
 * so, like a layer that was never enabled, it draws nothing and takes no touches.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	/**
	 * Both arguments are ignored; the add-on's overlay uses them to track and draw the device's
	 * position.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}
}
