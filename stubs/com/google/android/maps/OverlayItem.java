/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): OverlayItem, one point of an
 * ItemizedOverlay with a title and a snippet. It has no marker of its own unless a subclass gives
 * one through getMarker; the overlay's default marker is used then.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	// State bits handed to getMarker; ItemizedOverlay only ever asks for the plain state (0).
	private static final int PRESSED = 1;
	private static final int SELECTED = 2;
	private static final int FOCUSED = 4;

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
		return null;
	}

	/** Puts the drawable into the drawable states named by the bits (pressed, selected, focused). */
	public static void setState(Drawable drawable, int stateBitset) {
		if (drawable == null)
			return;
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & PRESSED) != 0)
			states[n++] = android.R.attr.state_pressed;
		if ((stateBitset & SELECTED) != 0)
			states[n++] = android.R.attr.state_selected;
		if ((stateBitset & FOCUSED) != 0)
			states[n++] = android.R.attr.state_focused;
		int[] set = new int[n];
		System.arraycopy(states, 0, set, 0, n);
		drawable.setState(set);
	}
}
