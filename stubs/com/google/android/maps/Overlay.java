/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): Overlay, a layer drawn over
 * a MapView that can also take its touches and taps. Every default does nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public Overlay() {
	}

	/** Draws the layer; MapView calls it once with shadow true, then once with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * The form MapView calls. It draws through draw(Canvas, MapView, boolean) and returns whether
	 * the layer wants to be drawn again at once (never, here).
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** A tap on the map at the given point; true when the layer handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Every touch event on the map, top layer first; true stops the event here. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
