/*
 * Holds the connection settings that the request-building subclass reads on each call: an endpoint
 * address, a timeout and a verbose flag. It also offers URL encoding helpers that accept null.
 * Every method is synchronized on the instance, so a setter call waits while a subclass request
 * holds the same lock.
 */
package com.tallemex.nextaxi.android.redfin;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class Base {
	protected boolean verbose = false;
	protected int timeout = 30;
	protected String url = "https://www.tpisoft.com/SmartPayments/Transact.asmx";

	public Base() {
		super();
	}

	public synchronized String getUrl() {
		return url;
	}

	public synchronized void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public synchronized boolean getVerbose() {
		return this.verbose;
	}

	public synchronized void setUrl(String url) {
		this.url = url;
	}

	public synchronized int getTimeout() {
		return timeout;
	}

	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public synchronized String urlDecode(String s) {
		return s == null ? "" : URLDecoder.decode(s);
	}

	/**
	 * A null becomes an empty string, so an omitted field is still sent as "Name=" with an empty
	 * value.
	 */
	public synchronized String urlEncode(String s) {
		return s == null ? "" : URLEncoder.encode(s);
	}
}
