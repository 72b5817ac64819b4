/*
 * Stand-in for Google Places (place search, XML output): a working replacement over a small data
 * file. Served by StandIns over https on 127.0.0.1:443 as
 *   GET /maps/api/place/search/xml?location=lat,lng&radius=metres&name=term
 * It answers the places of stubs/places.txt whose name holds the term (case-insensitive; no term
 * matches all) and which lie within the radius of the location, one <result> each with name,
 * vicinity and exactly one geometry/location (lat, lng), so the n-th <location> belongs to the
 * n-th <result> as the app's code pairs them. Other parameters (types, sensor, key) are ignored.
 */
package com.tallemex.nextaxi.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlacesStandIn {
	/** The data file: one place a line, "name|vicinity|lat|lng"; '#' starts a comment line. */
	public static final String DATA_FILE = "stubs/places.txt";
	/** Used when the query has no radius (the largest radius Places allows). */
	public static final double DEFAULT_RADIUS_M = 50000;

	private static List<String[]> places;

	private PlacesStandIn() {
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandIns.query(ex);
		double[] at = DirectionsStandIn.latLng(q.get("location"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceSearchResponse>\n");
		if (at == null) {
			sb.append(" <status>INVALID_REQUEST</status>\n</PlaceSearchResponse>\n");
			StandIns.send(ex, 200, "application/xml", sb.toString());
			return;
		}
		double radius = DEFAULT_RADIUS_M;
		try {
			if (q.get("radius") != null)
				radius = Double.parseDouble(q.get("radius"));
		} catch (NumberFormatException e) {
			// keep the default
		}
		String term = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);

		List<String[]> all;
		try {
			all = places();
		} catch (IOException | RuntimeException e) {
			StandIns.send(ex, 500, "text/plain", "places data: " + e + "\n");
			return;
		}
		StringBuilder results = new StringBuilder();
		// Matches come in data-file order and all in one answer, whereas Places orders results by
		// prominence and pages them twenty at a time with a next_page_token.
		for (String[] p : all) {
			double lat = Double.parseDouble(p[2]), lng = Double.parseDouble(p[3]);
			if (!p[0].toLowerCase(Locale.ROOT).contains(term)
					|| DirectionsStandIn.metres(at[0], at[1], lat, lng) > radius)
				continue;
			// Each result carries only name, vicinity, one fixed type and a location; Places also
			// sends fields such as icon, id and reference.
			results.append(" <result>\n")
					.append("  <name>").append(StandIns.esc(p[0])).append("</name>\n")
					.append("  <vicinity>").append(StandIns.esc(p[1])).append("</vicinity>\n")
					.append("  <type>establishment</type>\n")
					.append("  <geometry>\n   <location>\n")
					.append("    <lat>").append(p[2]).append("</lat>\n")
					.append("    <lng>").append(p[3]).append("</lng>\n")
					.append("   </location>\n  </geometry>\n")
					.append(" </result>\n");
		}
		sb.append(" <status>").append(results.length() == 0 ? "ZERO_RESULTS" : "OK").append("</status>\n");
		sb.append(results).append("</PlaceSearchResponse>\n");
		StandIns.send(ex, 200, "application/xml", sb.toString());
	}

	/** Reads stubs/places.txt from the working directory (the project's). */
	static synchronized List<String[]> places() throws IOException {
		if (places != null)
			return places;
		List<String> lines = Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8);
		List<String[]> out = new ArrayList<>();
		for (String line : lines) {
			if (line.isBlank() || line.trim().startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			if (f.length != 4)
				throw new IOException("bad line in " + DATA_FILE + ": " + line);
			for (int i = 0; i < 4; i++)
				f[i] = f[i].trim();
			Double.parseDouble(f[2]);
			Double.parseDouble(f[3]);
			out.add(f);
		}
		places = out;
		return places;
	}
}
