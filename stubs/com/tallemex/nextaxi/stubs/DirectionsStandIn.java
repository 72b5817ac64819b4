/*
 * Stand-in for Google Directions (XML output): a working replacement that routes in a straight
 * line. Served by StandIns over http on 127.0.0.1:80 as
 *   GET /maps/api/directions/xml?origin=lat,lng&destination=lat,lng
 * It answers one route with one leg whose <distance><value> is the great-circle distance in metres
 * and whose <duration><value> is the seconds that distance takes at CITY_SPEED_KMH. The app reads
 * the last <distance> and <duration> of the document, which are the leg's.
 */
package com.tallemex.nextaxi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public final class DirectionsStandIn {
	/** The stated city speed: 30 km/h, door to door. */
	public static final double CITY_SPEED_KMH = 30.0;
	/** Mean Earth radius in metres. */
	public static final double EARTH_RADIUS_M = 6371008.8;

	private DirectionsStandIn() {
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIns.query(ex);
		double[] from = latLng(q.get("origin"));
		double[] to = latLng(q.get("destination"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
		// Only "lat,lng" pairs are accepted, so an address or place name gets NOT_FOUND here,
		// whereas Google Directions geocodes such an origin or destination.
		if (from == null || to == null) {
			sb.append(" <status>NOT_FOUND</status>\n</DirectionsResponse>\n");
			StandIns.send(ex, 200, "application/xml", sb.toString());
			return;
		}
		long metres = Math.round(metres(from[0], from[1], to[0], to[1]));
		long seconds = seconds(metres);
		// The leg carries only the numeric <value> of duration and distance; Google's answer also
		// gives each a <text> form, lists the leg's <step> elements and gives the route a
		// <summary> and an <overview_polyline>.
		sb.append(" <status>OK</status>\n <route>\n  <leg>\n")
				.append("   <duration>\n    <value>").append(seconds).append("</value>\n   </duration>\n")
				.append("   <distance>\n    <value>").append(metres).append("</value>\n   </distance>\n")
				.append("  </leg>\n </route>\n</DirectionsResponse>\n");
		StandIns.send(ex, 200, "application/xml", sb.toString());
	}

	/** Great-circle (haversine) distance in metres. */
	public static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Seconds to cover the distance at CITY_SPEED_KMH. */
	public static long seconds(double metres) {
		return Math.round(metres / (CITY_SPEED_KMH * 1000 / 3600));
	}

	/** "lat,lng" to {lat, lng}, or null when it is not two numbers in range. */
	static double[] latLng(String s) {
		if (s == null)
			return null;
		String[] f = s.split(",");
		if (f.length != 2)
			return null;
		try {
			double lat = Double.parseDouble(f[0].trim()), lng = Double.parseDouble(f[1].trim());
			if (Math.abs(lat) > 90 || Math.abs(lng) > 180)
				return null;
			return new double[] {lat, lng};
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
