/*
 * Stand-ins for the app's four outside servers: the entry point that starts them all on the address
 * that the hosts file gives their names, 127.0.0.1 in stubs/hosts (dispatch on 8088; Google
 * Directions over http on 80; Google Places and the card gateway over https on 443), plus the small
 * HTTP helpers they share. Not part of the app.
 */
package com.tallemex.nextaxi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
	/** Resolved through the hosts file (-Djdk.net.hosts.file), like the names the app calls. */
	public static final String HOST = "dispatch.example";
	public static final int DISPATCH_PORT = 8088;
	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;

	private static boolean started;

	private StandIns() {
	}

	/**
	 * Starts every stand-in once per class loader; later calls do nothing. A port that is already
	 * in use is taken to be held by the same stand-in started from another class loader of this
	 * JVM, and is skipped. Any other failure (no keystore, no permission for ports below 1024)
	 * is thrown.
	 */
	public static synchronized void start() {
		if (started)
			return;
		try {
			SSLContext ssl = sslContext();
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "nextaxi-standin");
				t.setDaemon(true);
				return t;
			});

			HttpServer dispatch = bind(HttpServer.create(), DISPATCH_PORT);
			if (dispatch != null) {
				dispatch.createContext("/central/service", DispatchStandIn::handle);
				dispatch.setExecutor(pool);
				dispatch.start();
			}

			HttpServer http = bind(HttpServer.create(), HTTP_PORT);
			if (http != null) {
				http.createContext("/", StandIns::route);
				http.setExecutor(pool);
				http.start();
			}

			HttpsServer https = bind(HttpsServer.create(), HTTPS_PORT);
			if (https != null) {
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", StandIns::route);
				https.setExecutor(pool);
				https.start();
			}
			started = true;
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new IllegalStateException("stand-ins could not start: " + e, e);
		}
	}

	private static <S extends HttpServer> S bind(S server, int port) throws IOException {
		try {
			server.bind(new InetSocketAddress(HOST, port), 0);
			return server;
		} catch (BindException e) {
			String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
			if (!msg.contains("in use"))
				throw new BindException("port " + port + ": " + e.getMessage());
			System.err.println("stand-ins: " + HOST + ":" + port
					+ " already in use; taking it as the stand-in already running in this JVM");
			return null;
		}
	}

	/** The key comes from the keystore the test JVM trusts (the build makes it with keytool). */
	private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
		String file = System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks");
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "nextaxi").toCharArray();
		if (!new File(file).isFile())
			throw new IOException("no keystore at " + file + " (the build makes it with keytool)");
		KeyStore ks = KeyStore.getInstance(new File(file), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Ports 80 and 443 share one router: Google's paths and the gateway's paths. */
	static void route(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String lower = path.toLowerCase(Locale.ROOT);
			if (path.startsWith("/maps/api/place/search/xml"))
				PlacesStandIn.handle(ex);
			else if (path.startsWith("/maps/api/directions/xml"))
				DirectionsStandIn.handle(ex);
			else if (lower.contains("/transact.asmx/") || lower.contains("/trxdetail.asmx/"))
				GatewayStandIn.handle(ex);
			else
				send(ex, 404, "text/plain", "no stand-in for " + path + "\n");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e + "\n");
		}
	}

	// ---- helpers shared by the stand-ins ----

	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	/** Decodes "a=1&b=2" (query string or form body) in order; a repeated name keeps the last. */
	static Map<String, String> form(String raw) {
		Map<String, String> out = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty())
			return out;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return out;
	}

	static String body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** 200 or 204 with no body. */
	static void sendEmpty(HttpExchange ex, int code) throws IOException {
		ex.sendResponseHeaders(code, -1);
		ex.close();
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String coord(double d) {
		return String.format(Locale.US, "%.6f", d);
	}
}
