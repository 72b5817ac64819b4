/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): GeoPoint, an immutable
 * latitude/longitude pair held in integer microdegrees (degrees * 1E6).
 */
package com.google.android.maps;

/**
 * This GeoPoint has no equals or hashCode, unlike the add-on's GeoPoint, which compares points by
 * value.
 */
public class GeoPoint {

	private final int latE6;
	private final int lonE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latE6 = latitudeE6;
		this.lonE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lonE6;
	}
}
