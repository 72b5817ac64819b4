/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): OverlayItem, one point of an
 * ItemizedOverlay with a title and a snippet. It has no marker of its own unless a subclass gives
 * one through getMarker; the overlay's default marker is used then.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.mPoint = point;
		this.mTitle = title;
		this.mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The marker drawn for this item in the given state, or null to use the overlay's default. */
	public Drawable getMarker(int stateBitset) {
		// This always gives null, whereas the add-on returns the marker given through setMarker,
		// which this stub lacks.
		return null;
	}

	/**
	 * Puts the drawable into its plain state: ItemizedOverlay only ever asks for state 0 (not
	 * pressed, selected or focused).
	 */
	public static void setState(Drawable drawable, int stateBitset) {
		if (drawable != null)
			drawable.setState(new int[0]);
	}
}
