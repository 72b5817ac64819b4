/*
 * Stand-in for the dispatch server (the server that commands cabs): a plain stand-in, not a
 * dispatcher. Served by StandIns on 127.0.0.1:8088 under /central/service.
 *   PUT  /central/service                     service-request XML: kept under its <request-id>
 *   GET  /central/service/{request-id}/updates  long poll: that request's next update, in the order
 *        ASSIGNED (vehicle), LOADED (vehicle), PAYMENT (fare), COMPLETE; after that, and for an
 *        unknown id, 204 (held for a second, as a long poll would be)
 *   PUT  /central/service/progress            service-progress XML: kept in arrival order
 * The vehicle's position comes from the request's own request-latitude/request-longitude: on
 * ASSIGNED about 700 m north-east of it, on LOADED at it. The fare is whatever setFare last set.
 */
package com.tallemex.nextaxi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DispatchStandIn {
	public static final String BASE = "/central/service";
	public static final String[] UPDATES = {"ASSIGNED", "LOADED", "PAYMENT", "COMPLETE"};
	public static final String FLEET_NAME = "Lakeshore Cab";
	public static final String VEHICLE_NO = "1207";
	public static final String DRIVER_NAME = "Sam Kowalski";
	/** Used when a request carries no readable position: downtown Chicago. */
	public static final double DEFAULT_LAT = 41.878113, DEFAULT_LNG = -87.629798;
	/** Offset of the assigned cab from the pickup, in degrees (about 500 m north, 500 m east). */
	public static final double ASSIGNED_DLAT = 0.0045, ASSIGNED_DLNG = 0.0060;
	/** An empty long poll is held this long before its 204. */
	public static final long IDLE_HOLD_MS = 1000;
	public static final String DEFAULT_FARE = "1250^0^100^0";

	private static final Map<String, String> requests = new LinkedHashMap<>();
	private static final Map<String, Integer> answered = new HashMap<>();
	private static final List<String> progress = new ArrayList<>();
	private static String fare = DEFAULT_FARE;
	private static long pollDelayMs = 0;
	private static int updateCount = 0;

	private DispatchStandIn() {
	}

	// ---- test hooks ----

	/** The raw service-request XML received, by request id, in arrival order. */
	public static synchronized Map<String, String> requests() {
		return new LinkedHashMap<>(requests);
	}

	/** The raw service-progress XML received, in arrival order. */
	public static synchronized List<String> progressReports() {
		return new ArrayList<>(progress);
	}

	/** The PAYMENT update's fare, in cents; answered as "fare^toll^surcharge^tip". */
	public static synchronized void setFare(int fareCents, int tollCents, int surchargeCents, int tipCents) {
		fare = fareCents + "^" + tollCents + "^" + surchargeCents + "^" + tipCents;
	}

	/** Every poll waits this long before it answers (0 by default). */
	public static synchronized void setPollDelay(long ms) {
		pollDelayMs = Math.max(0, ms);
	}

	/** Forgets requests, progress reports and poll positions; fare and delay back to defaults. */
	public static synchronized void reset() {
		requests.clear();
		answered.clear();
		progress.clear();
		fare = DEFAULT_FARE;
		pollDelayMs = 0;
		updateCount = 0;
	}

	// ---- server ----

	static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String rest = ex.getRequestURI().getPath().substring(BASE.length());
			if (rest.endsWith("/"))
				rest = rest.substring(0, rest.length() - 1);
			if (method.equals("PUT") && rest.isEmpty())
				putRequest(ex);
			else if (method.equals("PUT") && rest.equals("/progress"))
				putProgress(ex);
			else if (method.equals("GET") && rest.matches("/[^/]+/updates"))
				poll(ex, rest.substring(1, rest.length() - "/updates".length()));
			else
				StandIns.send(ex, 404, "text/plain", "no such dispatch resource\n");
		} catch (RuntimeException e) {
			StandIns.send(ex, 500, "text/plain", e + "\n");
		}
	}

	private static void putRequest(HttpExchange ex) throws IOException {
		String xml = StandIns.body(ex);
		String id = text(xml, "request-id");
		if (id == null || id.isEmpty()) {
			StandIns.send(ex, 400, "text/plain", "service-request without request-id\n");
			return;
		}
		synchronized (DispatchStandIn.class) {
			requests.put(id, xml);
		}
		StandIns.sendEmpty(ex, 200);
	}

	private static void putProgress(HttpExchange ex) throws IOException {
		String xml = StandIns.body(ex);
		synchronized (DispatchStandIn.class) {
			progress.add(xml);
		}
		StandIns.sendEmpty(ex, 200);
	}

	private static void poll(HttpExchange ex, String id) throws IOException {
		long delay;
		synchronized (DispatchStandIn.class) {
			delay = pollDelayMs;
		}
		sleep(delay);
		String update;
		synchronized (DispatchStandIn.class) {
			update = nextUpdate(id);
		}
		if (update == null) {
			sleep(IDLE_HOLD_MS - delay);
			StandIns.sendEmpty(ex, 204);
		} else {
			StandIns.send(ex, 200, "text/xml", update);
		}
	}

	/** The request's next update, or null when it has none (unknown id, or all four sent). */
	private static String nextUpdate(String id) {
		String request = requests.get(id);
		int n = answered.getOrDefault(id, 0);
		if (request == null || n >= UPDATES.length)
			return null;
		answered.put(id, n + 1);
		String code = UPDATES[n];

		double lat = number(text(request, "request-latitude"), DEFAULT_LAT);
		double lng = number(text(request, "request-longitude"), DEFAULT_LNG);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<service-update>\n");
		sb.append("  <update-id>").append(++updateCount).append("</update-id>\n");
		sb.append("  <update-timestamp>")
				.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
				.append("</update-timestamp>\n");
		sb.append("  <request-id>").append(StandIns.esc(id)).append("</request-id>\n");
		sb.append("  <update-disposition code=\"").append(code).append("\"/>\n");
		if (code.equals("ASSIGNED") || code.equals("LOADED")) {
			boolean assigned = code.equals("ASSIGNED");
			sb.append("  <vehicle>\n");
			sb.append("    <fleet-name>").append(FLEET_NAME).append("</fleet-name>\n");
			sb.append("    <vehicle-no>").append(VEHICLE_NO).append("</vehicle-no>\n");
			sb.append("    <driver-name>").append(DRIVER_NAME).append("</driver-name>\n");
			sb.append("    <latitude>").append(StandIns.coord(assigned ? lat + ASSIGNED_DLAT : lat))
					.append("</latitude>\n");
			sb.append("    <longitude>").append(StandIns.coord(assigned ? lng + ASSIGNED_DLNG : lng))
					.append("</longitude>\n");
			sb.append("  </vehicle>\n");
		}
		if (code.equals("PAYMENT"))
			sb.append("  <fare>").append(fare).append("</fare>\n");
		sb.append("</service-update>\n");
		return sb.toString();
	}

	/** Text of the first <tag>...</tag> in the document (the app sends flat, unprefixed tags). */
	private static String text(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + "\\s*>([^<]*)</" + tag + "\\s*>").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static double number(String s, double fallback) {
		try {
			return s == null ? fallback : Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static void sleep(long ms) {
		if (ms <= 0)
			return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
