/*
 * Integer request and result codes shared by the app's screens, kept as constants so the sender
 * and receiver of a result agree on one value. Request codes fall into bands of tens: 11 to 16, 21
 * to 27, 41 to 44, plus 50 and 55.
 */
package com.tallemex.nextaxi.android;

public class ResultCodes {

	public final static int REQUEST_FAST_CAB = 11;
	public final static int REQUEST_NEW_TRIP = 12;
	public final static int REQUEST_TAKE_ME_BACK = 13;
	public final static int REQUEST_FROM_TRIP = 14;
	public final static int REQUEST_PAY_NOW = 15;
	public final static int REQUEST_RATE = 16;

	public final static int REQUEST_CAB_OPTIONS = 21;
	public final static int REQUEST_CAB_NOTES = 22;
	public final static int REQUEST_ADDRESS_ADD = 23;
	public final static int REQUEST_ADDRESS_ADD_MAP = 24;
	public final static int REQUEST_FROM_ADDRESS = 24;
	public final static int REQUEST_TO_ADDRESS = 25;
	public final static int REQUEST_NEW_FAVORITE = 26;
	public final static int REQUEST_EDIT_FAVORITE = 27;

	public final static int REQUEST_NEW_PREBOOK = 41;
	public final static int REQUEST_EDIT_PREBOOK = 42;
	public final static int REQUEST_EDIT_ADDRESS = 43;
	public final static int REQUEST_DATE_TIME = 44;

	/**
	 * Completion codes sit above 100, apart from every request code.
	 */
	public final static int TRIP_COMPLETE = 102;
	public final static int PAYMENT_COMPLETE = 103;
	public final static int RATE_COMPLETE = 104;

	public final static int REQUEST_MAP = 50;
	
	public final static int REQUEST_POI_MAP = 55;

}
