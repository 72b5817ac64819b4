/*
 * Shows the whole seconds elapsed since a base time, driven by one Handler that reposts a single
 * Runnable. start, stop and the window callbacks only set the started and visible flags and then
 * call updateRunning. updateRunning starts the tick when both flags are true and cancels it
 * otherwise, and running records whether a tick is scheduled. setBase and the constructor write
 * the text at once, so the view shows a value even before it runs.
 */
package com.tallemex.nextaxi;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that shows the whole seconds elapsed since its base, as a plain integer ("0", "1",
 * ... "125"), so callers can read the elapsed time back with Integer.parseInt(getText()).
 *
 * The base is SystemClock.elapsedRealtime() at construction until setBase changes it. The count
 * always runs from the base: stop only stops the display, and the next start shows the full time
 * since the base again. The text is refreshed once a second while started and while it is
 * attached to a window that is not hidden; otherwise it keeps the last value shown.
 */
public class Chronometer extends TextView {

	private long base;
	private boolean started;
	private boolean visible;
	private boolean running;
	/**
	 * new Handler() binds to the Looper of the thread that builds the view, normally the UI
	 * thread, so the tick and setText run there.
	 */
	private final Handler handler = new Handler();

	private final Runnable tick = new Runnable() {
		public void run() {
			if (running) {
				// With base 0 and now 2300 the text becomes "2" and the next tick is posted 700 ms
				// later, at 3000, when it reads "3".
				long now = SystemClock.elapsedRealtime();
				updateText(now);
				// Next tick lands on the next whole second after the base.
				handler.postDelayed(this, 1000 - (now - base) % 1000);
			}
		}
	};

	public Chronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		base = SystemClock.elapsedRealtime();
		// Passing the base itself as now shows "0".
		updateText(base);
	}

	/**
	 * @param base the time counted from, in SystemClock.elapsedRealtime() terms
	 */
	public void setBase(long base) {
		this.base = base;
		updateText(SystemClock.elapsedRealtime());
	}

	public void start() {
		started = true;
		updateRunning();
	}

	public void stop() {
		started = false;
		updateRunning();
	}

	/**
	 * Attached counts as visible until the window reports otherwise. A window that is already
	 * gone when the view is attached reports nothing.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		visible = true;
		updateRunning();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		visible = false;
		updateRunning();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = visibility == VISIBLE;
		updateRunning();
	}

	private void updateText(long now) {
		setText(Long.toString((now - base) / 1000));
	}

	private void updateRunning() {
		// visible starts false, so a start before the view is attached changes nothing until
		// onAttachedToWindow.
		boolean run = started && visible;
		// Acting only on a change keeps a repeated start from posting a second tick loop beside
		// the first.
		if (run != running) {
			running = run;
			if (run)
				tick.run();
			else
				handler.removeCallbacks(tick);
		}
	}
}
