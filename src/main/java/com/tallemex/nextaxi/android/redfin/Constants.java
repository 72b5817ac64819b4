/*
 * Names the strings passed as the TransType form field; the client program uses Sale, Auth, Force
 * and Void to build its chain of card requests.
 */
package com.tallemex.nextaxi.android.redfin;

public class Constants {
	public static final String TRANSTYPE_CAPTURE = "Capture";
	public static final String TRANSTYPE_CAPTUREALL = "CaptureAll";
	public static final String TRANSTYPE_SALE = "Sale";
	public static final String TRANSTYPE_AUTH = "Auth";
	public static final String TRANSTYPE_VOID = "Void";
	public static final String TRANSTYPE_FORCE = "Force";
	public static final String TRANSTYPE_RETURN = "Return";
	public static final String TRANSTYPE_REPEATSALE = "RepeatSale";
}
