/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): Projection, the mapping
 * between GeoPoints and pixel positions inside a MapView (see MapView for the arithmetic).
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Unlike the Maps add-on's Projection, which also declares metersToEquatorPixels, this interface
 * declares only the two conversions.
 */
public interface Projection {

	/** Pixel position of the point inside the view; fills and returns out (a new Point if null). */
	Point toPixels(GeoPoint in, Point out);

	/** The GeoPoint shown at the given pixel position inside the view. */
	GeoPoint fromPixels(int x, int y);
}
