/*
 * Stand-in for the Google Maps v1 add-on (not served by any registry): MapView, the map widget. It
 * keeps a centre, a zoom level and a list of Overlays, and draws those overlays over a plain grid
 * (no tiles, no network, no API key check; android:apiKey in a layout is ignored). Touches go to
 * the overlays, top one first; a tap that no overlay takes (down and up within the touch slop)
 * reaches each overlay's onTap(GeoPoint, MapView) until one takes it; the map does not pan. It
 * works inside any Activity, not only a MapActivity.
 *
 * Pixels follow a spherical Mercator scale: the whole world is 256 * 2^zoom pixels wide, and the
 * map's centre is drawn at the middle of the view.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int TILE = 256;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private final Paint gridPaint = new Paint();

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;

	// The gesture under way.
	private final int touchSlop;
	private float downX, downY;
	private boolean gestureTaken; // an overlay took one of its events

	/**
	 * The add-on's MapView throws unless it is created inside a MapActivity, but this stub does
	 * not.
	 */
	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gridPaint.setColor(Color.rgb(0xD0, 0xCC, 0xC4));
		gridPaint.setStrokeWidth(1f);
	}

	public MapController getController() {
		return controller;
	}

	/** The overlays, drawn first to last; the list may be changed freely. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	/** Does nothing: the stand-in draws no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Does nothing: there are no tiles of either kind. */
	public void setSatellite(boolean on) {
	}

	void moveTo(GeoPoint point) {
		if (point == null)
			return;
		center = point;
		invalidate();
	}

	int zoomTo(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoom;
	}

	// --- Mercator arithmetic, in world pixels at the current zoom -------------------------------

	private double worldSize() {
		return TILE * Math.pow(2, zoom);
	}

	private double worldX(int lonE6) {
		return (lonE6 / 1E6 / 360.0 + 0.5) * worldSize();
	}

	private double worldY(int latE6) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1E6));
		double rad = Math.toRadians(lat);
		double merc = Math.log(Math.tan(Math.PI / 4 + rad / 2));
		return (0.5 - merc / (2 * Math.PI)) * worldSize();
	}

	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double size = worldSize();
			double dx = worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6());
			// Take the short way round the date line.
			if (dx > size / 2)
				dx -= size;
			else if (dx < -size / 2)
				dx += size;
			double dy = worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6());
			out.x = (int) Math.round(dx + getWidth() / 2.0);
			out.y = (int) Math.round(dy + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
			double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
			double lon = (wx / size - 0.5) * 360.0;
			lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
			wy = Math.max(0, Math.min(size, wy));
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}

	// --- Drawing ---------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawGrid(canvas);
		long when = getDrawingTime();
		boolean again = false;
		List<Overlay> layers = new ArrayList<Overlay>(overlays);
		for (Overlay o : layers)
			again |= o.draw(canvas, this, true, when);
		for (Overlay o : layers)
			again |= o.draw(canvas, this, false, when);
		if (again)
			postInvalidate();
	}

	private void drawGrid(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE4));
		double left = worldX(center.getLongitudeE6()) - w / 2.0;
		double top = worldY(center.getLatitudeE6()) - h / 2.0;
		double x = -(((left % TILE) + TILE) % TILE);
		for (; x < w; x += TILE)
			canvas.drawLine((float) x, 0, (float) x, h, gridPaint);
		double y = -(((top % TILE) + TILE) % TILE);
		for (; y < h; y += TILE)
			canvas.drawLine(0, (float) y, w, (float) y, gridPaint);
	}

	// --- Touch -----------------------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
			gestureTaken = false;
		}

		List<Overlay> layers = new ArrayList<Overlay>(overlays);
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.get(i).onTouchEvent(event, this)) {
				gestureTaken = true;
				return true;
			}
		}

		if (action == MotionEvent.ACTION_UP && !gestureTaken
				&& Math.hypot(x - downX, y - downY) <= touchSlop) {
			GeoPoint tapped = projection.fromPixels(Math.round(x), Math.round(y));
			for (int i = layers.size() - 1; i >= 0; i--) {
				if (layers.get(i).onTap(tapped, this))
					break;
			}
			invalidate();
		}
		// Every event is consumed, even a drag, yet the map never pans; the add-on's MapView
		// scrolls with the finger.
		return true;
	}
}
