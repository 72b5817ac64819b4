/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): GeoPoint, an immutable
 * latitude/longitude pair held in integer microdegrees (degrees * 1E6).
 */
package com.google.android.maps;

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

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GeoPoint))
			return false;
		GeoPoint g = (GeoPoint) other;
		return g.latE6 == latE6 && g.lonE6 == lonE6;
	}

	@Override
	public int hashCode() {
		return 31 * latE6 + lonE6;
	}

	@Override
	public String toString() {
		return latE6 + "," + lonE6;
	}
}
