/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): ItemizedOverlay, a layer of
 * OverlayItems, each drawn as a marker at its point. The subclass supplies the items through
 * size() and createItem(int) and calls populate() after each change; a tap that lands on a marker
 * reaches onTap(int index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	/** defaultMarker (may be null) is drawn for items that give no marker of their own. */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable's centre sits on the item's point; returns it. */
	protected static Drawable boundCenter(Drawable balloon) {
		if (balloon == null)
			return null;
		int w = width(balloon);
		int h = height(balloon);
		balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return balloon;
	}

	/** Sets the bounds so that the middle of the drawable's bottom edge sits on the point. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		if (balloon == null)
			return null;
		int w = width(balloon);
		int h = height(balloon);
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	private static int width(Drawable d) {
		int w = d.getIntrinsicWidth();
		return w > 0 ? w : d.getBounds().width();
	}

	private static int height(Drawable d) {
		int h = d.getIntrinsicHeight();
		return h > 0 ? h : d.getBounds().height();
	}

	/** The i-th item, asked for by populate(). */
	protected abstract Item createItem(int i);

	/** How many items populate() asks for. */
	public abstract int size();

	/** Reads the items anew: size() of them, through createItem. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++)
			items.add(createItem(i));
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		if (marker == null) {
			marker = defaultMarker;
			OverlayItem.setState(marker, 0);
		}
		return marker;
	}

	/**
	 * Draws each item's marker with its bounds taken relative to the item's projected point. The
	 * shadow pass draws nothing; items without a point or a marker are skipped.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The add-on's ItemizedOverlay draws a skewed shadow of each marker in this pass, but this
		// stub draws nothing here.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item == null || item.getPoint() == null)
				continue;
			Drawable marker = markerOf(item);
			if (marker == null)
				continue;
			projection.toPixels(item.getPoint(), p);
			int save = canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restoreToCount(save);
		}
	}

	/**
	 * Whether a touch at (hitX, hitY), in pixels from the item's projected point, falls on the
	 * marker: inside its bounds.
	 */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		if (marker == null)
			return false;
		Rect bounds = marker.getBounds();
		return bounds.contains(hitX, hitY);
	}

	/**
	 * Finds the item whose marker lies under the tapped point, the last drawn (topmost) first, and
	 * hands its index to onTap(int). False when no marker is hit.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (p == null)
			return false;
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			if (item == null || item.getPoint() == null)
				continue;
			projection.toPixels(item.getPoint(), at);
			if (hitTest(item, markerOf(item), tap.x - at.x, tap.y - at.y))
				return onTap(i);
		}
		return false;
	}

	/** The item at this index was tapped; true when handled. The default does nothing. */
	protected boolean onTap(int index) {
		return false;
	}
}
