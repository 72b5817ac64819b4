package com.tallemex.nextaxi.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.tallemex.nextaxi.stubs.DispatchStandIn;
import com.tallemex.nextaxi.stubs.GatewayStandIn;
import com.tallemex.nextaxi.stubs.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Test helpers: the app's screens driven as a user drives them. */
class Screens {

	/** Starts the stand-ins once, empties them and the app's shared statics. */
	static void fresh() {
		StandIns.start();
		DispatchStandIn.reset();
		GatewayStandIn.reset();
		NexTaxiFragment.clearTripDetails();
		GeocoderInput.reset();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores a user profile as SettingsUserFragment stores it. */
	static void profile(String name, String phone) {
		app().getSharedPreferences("NexTaxiPersistent", 0).edit().putString("UserName", name)
				.putString("UserPhone", phone).commit();
	}

	/** Gives the device a location fix on every provider. */
	static void locate(double latitude, double longitude) {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER }) {
			// Each provider is enabled before its fix is simulated, and the fix carries the
			// current time rather than zero.
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).setProviderEnabled(provider, true);
			shadowOf(locations).simulateLocation(fix);
		}
	}

	/** Turns every location provider off. */
	static void providersOff() {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setProviderEnabled(provider, false);
	}

	/** Drops every provider's last fix. */
	static void noFix() {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setLastKnownLocation(provider, null);
	}

	static <T extends Activity> T start(Class<T> screen) {
		// setup runs create, start, resume and makes the window visible, so views are laid out
		// before the test touches them.
		return Robolectric.buildActivity(screen).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: background work (http) gets real time. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Real waiting is needed because background threads are not advanced by idling the looper;
		// the 15-second budget turns a hang into a failure, and the 20 ms sleep gives those
		// threads time between idles.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Picks an action bar item as the user would. */
	static void menu(SherlockFragmentActivity screen, int id) {
		// A bare ActionMenuItem carries only the id, which is what a handler switching on
		// getItemId reads.
		screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
		idle();
	}

	/** Opens the screen that the given one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the queue, so a second call sees the next
		// one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no screen was started");
		// The class comes from the intent's component, so only explicit intents work; the intent
		// is passed on so its extras reach the new screen.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return opened;
	}

	/** Taps a list row as the user would; a row that is not laid out is made by the adapter. */
	static void tap(ListView list, int position) {
		// Children are counted from the first visible row: position 5 with row 2 shown first is
		// child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** A pin of the map's item overlay, as the app's overlay makes it (createItem). */
	static OverlayItem pin(ItemizedOverlay<?> overlay, int i) {
		try {
			// createItem is protected, so it is reached by reflection; invoke still dispatches to
			// the overlay subclass's override.
			Method item = ItemizedOverlay.class.getDeclaredMethod("createItem", int.class);
			item.setAccessible(true);
			return (OverlayItem) item.invoke(overlay, i);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Dialog dialog() {
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Every text the view shows, one line each. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden or gone view drops its whole subtree; an EditText is a TextView, so typed text
		// is included too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	static String texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}
}
