/*
 * Runs a ride-request screen that shows a running chronometer and talks to a dispatch service and
 * a place-search service over HTTP. onCreate wires two buttons and asks the C2DM service to
 * register the device; onDestroy asks it to unregister. register() serializes a service-request
 * XML with a fresh random request id, stores it in xmlData and the static REQUEST_ID, then
 * xmlString() hands it to SubmitAsync, which PUTs it in the background. The static getInfo() reads
 * updates for REQUEST_ID and feeds the body to cabStatus and parseCabInfo, so it only targets a
 * real request after register() has run. Both AsyncTasks reuse the url and connection fields
 * instead of locals.
 */
package com.tallemex.nextaxi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tallemex.nextaxi.android.NexTaxiActionParams;
import com.tallemex.nextaxi.android.NexTaxiFragment;
import com.tallemex.nextaxi.android.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ConnectionActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Counts from the base set in onCreate; it runs only between onResume and onPause.
	 */
	Chronometer mChronometer;
    private Button places, skip;
	private HttpURLConnection connection;
	private OutputStreamWriter outputWriter;
	private URL url;
	private DocumentBuilderFactory documentBuilderFactory;
	/**
	 * Filled by register(), then rewritten by xmlString() before SubmitAsync sends it, so it must
	 * be non-null before xmlString() runs.
	 */
	private String xmlData;
	public TextView textView;
	/**
	 * Holds every lap reading taken with the skip button, one per line.
	 */
	String time = "";
	/**
	 * DEVICE_ID and TAG are set in onCreate and REQUEST_ID in register(); the static getInfo()
	 * reads them without an instance, so it relies on those having run.
	 */
	public static String DEVICE_ID,REQUEST_ID,TAG;
	public Context context;
	public static final String AUTH = "auth_id";
	private static final int ONE_SECOND = 1000;
	/**
	 * Timeouts in milliseconds for getInfo(): up to 15 s to connect and up to 90 s for the
	 * response to arrive.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 90000;
	
	/**
	 * Chunk size for copying the getInfo() response, so a 1300-byte body is read in at least three
	 * calls of up to 512 bytes.
	 */
	private static final int BUFFER_LENGTH = 512;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection);
        context = this;
        TAG = getString(R.string.app_name);
        DEVICE_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        textView = (TextView)findViewById(R.id.textView1);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        // Setting the base to the current elapsed time makes the display start from zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
    	skip = (Button) findViewById(R.id.skip);
    	skip.setOnClickListener(this);
    	places = (Button) findViewById(R.id.places);
    	places.setOnClickListener(this);
    	
    	// Register this device with C2DM
		Log.w("C2DM", "start registration process");
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The broadcast PendingIntent tells the C2DM service which app is asking; its empty Intent
		// carries no data of its own.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "push-sender@mail.example");
		// Only starts registration; no registration id comes back from this call.
		startService(registrationIntent);
    }
	
	protected void onResume() {
		super.onResume();
		mChronometer.start();
	}
	
	protected void onPause() {
		super.onPause();
		mChronometer.stop();
	}
    
    public void onDestroy() {
        super.onDestroy();
 
        // When the activity is terminated, unregister this device from
        //   receiving future C2DM push messages.
    	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
    	// Uses the same PendingIntent form as registration so the service can tell which app to
    	// unregister.
    	unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
    	startService(unregIntent);
    }

	@Override
	public void onClick(View v) {
		// FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when haptic feedback is
		// turned off in system settings.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		switch (v.getId()) {
		case R.id.skip:
			// Appends the chronometer's current text on a new line, so after laps at 00:05 and
			// 00:12 the view shows both readings in order.
			time = time + "\n" + mChronometer.getText().toString(); 
			textView.setText(time); 
			break;
		
		case R.id.places:
			// A new task is created per tap because an AsyncTask instance can execute only once.
			new TripDetailAsync().execute(); 
			break;

		default:
			break;
		}
	}
	
	/**
	 * Fetches a place search as XML and reduces it to a "name,vicinity" string; onPostExecute
	 * receives it but does nothing with it.
	 */
	class TripDetailAsync extends AsyncTask<String, String, String> {

		protected String doInBackground(String... params) {
			try {
				Log.i(NexTaxiFragment.TAG, "trying connection to El Goog");
				
				String placesAddressString = "https://maps.googleapis.com/maps/api/place/search/xml?location=-33.8670522,151.1957362&radius=500&types=food&name=harbour&sensor=false&key=YOUR_API_KEY";
				
				url = new URL(placesAddressString);
				// The cast relies on the https scheme; any failure here lands in the catch below.
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.setDoInput(true);
				connection.connect();
				
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				// Parses straight from the response stream; if the server answers with an error
				// status, getInputStream throws and the catch runs.
				Document document = documentBuilder.parse(connection.getInputStream());
				
				NodeList nodeName = document.getElementsByTagName("result");
				// Takes the last <result> element, index length-1.
				String nameString = XmlUtils.getValue((Element)nodeName.item(nodeName.getLength()-1), "name");
				
				// Queries the same element list again, so name and vicinity both come from the
				// same last result.
				NodeList nodeVicinity = document.getElementsByTagName("result");
				String vicinityString = XmlUtils.getValue((Element)nodeVicinity.item(nodeVicinity.getLength()-1), "vicinity");
				connection.disconnect();
			
				// On success returns, for example, "Harbour Cafe,12 Pier St"; any exception
				// instead leads to a null result.
				return nameString+","+vicinityString;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception, since the success path has already disconnected and
			// returned.
			if (connection != null)
				connection.disconnect();
	          return null;
		}

		protected void onPostExecute(String placeData) {
		}
	}
	
	/**
	 * Replaces every double quote in the whole document, including the XML declaration, so
	 * version="1.0" becomes version='1.0', then starts the upload.
	 */
	private void xmlString() {
		xmlData = xmlData.replace("\"", "'");
		new SubmitAsync().execute();
	}
	
	class SubmitAsync extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Opens a PUT to the dispatch service, writes xmlData as the body, then reads the status
		 * line; returns null if sending fails.
		 */
		protected String doInBackground(String... param) {
			try {
				Log.i(TAG, "trying connection");
				
				String dispatchAddressString = "http://dispatch.example:8088/central/service";
				
				// make PUT URL
				url = new URL(dispatchAddressString);
				// make PUT connection, push XML as body
				connection = (HttpURLConnection) url.openConnection();
				// Output must be enabled before getOutputStream can be used for the body.
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-type", "text/xml");

				outputWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				outputWriter.write(xmlData);
				// Flushing pushes the buffered characters into the connection before the status is
				// requested.
				outputWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
				if (connection != null)
					connection.disconnect();
				return null;
			}
			Log.i(TAG, " connection finished");
			String response = null;
			try {
				// Reading the response code completes the request; the result looks like "200 OK".
				// If this throws, response stays null and onPostExecute shows the retry toast.
				response = connection.getResponseCode() + " " + connection.getResponseMessage();
				System.out.println(response);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// END PUT XML
			connection.disconnect();
			return response;
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC progress", progress[0]);
		}

		protected void onPostExecute(final String result) {
			// Only a null result is reported; any status line, including an error such as "500
			// Internal Server Error", passes silently.
			if (result == null)
				Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Makes one blocking GET for updates on the current request and passes any body to the two
	 * parsers; since it does network I/O, it must not run on the main thread.
	 */
	public static void getInfo() {
		String dispatchAddressString = "http://dispatch.example:8088/central/service";
		byte[] buf = new byte[BUFFER_LENGTH];
		Log.e(NexTaxiFragment.TAG, "receiver started");
		
		HttpURLConnection con = null;
		try {
			// Builds <service>/<REQUEST_ID>/updates; if register() has not run, REQUEST_ID is null
			// and the path contains "null".
			URL url = new URL(dispatchAddressString + "/" + REQUEST_ID + "/updates");
			
			Log.e(NexTaxiFragment.TAG, "waiting on message from " + url);
			Log.e(NexTaxiFragment.TAG, "opening connection");
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(CONNECT_TIMEOUT); 
			con.setReadTimeout(READ_TIMEOUT);
			
			Log.e(NexTaxiFragment.TAG, "reading response");
			// Sends the request and waits for the status, bounded by the two timeouts.
			int response = con.getResponseCode();

			// Failing statuses are logged, but handling continues with the checks below.
			if (response >= 300)
				Log.e(NexTaxiFragment.TAG, "message receive failed: " + response + " " + con.getResponseMessage());

			// 204 means there is no update; any other status reads the body, and for error
			// statuses getInputStream throws an IOException caught below.
			if (response != HttpURLConnection.HTTP_NO_CONTENT) {
				InputStream in = con.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				// Copies until read returns -1 at end of stream, writing only the bytes actually
				// read each time.
				for (int read; (read = in.read(buf)) > -1;)
					out.write(buf, 0, read);
				in.close();

				String payload = out.toString("UTF-8");
				cabStatus(payload);
				parseCabInfo(payload);
			}else
				Log.e(NexTaxiFragment.TAG, "no message received");
		} catch (IOException e) {
			Log.i(NexTaxiFragment.TAG, "IOException in HttpReceiver", e);
			e.printStackTrace();
		}
		// Runs after both success and IOException, since the catch does not return.
		if (con != null)
			con.disconnect();
		Log.e(NexTaxiFragment.TAG, "receiver stopped");
	}
	
	/**
	 * Reads the code attribute of <update-disposition> and, for PAYMENT, splits the <fare> value
	 * into four amounts.
	 */
	private static void cabStatus(String payload) {
		Document document = XmlUtils.parseXmlString(payload);
		document.getDocumentElement().normalize();
		
		NodeList nodeStatusList = document.getElementsByTagName("update-disposition");
		String cabStatus = "";
		// When several elements exist, the last one's code wins; with none, cabStatus stays empty
		// and matches no branch.
		for (int i = 0; i < nodeStatusList.getLength(); i++) {
			Element element = (Element)nodeStatusList.item(i);
			cabStatus = element.getAttribute("code");
		}
		
		// Upper-casing makes the match case-insensitive, so "assigned" also selects this branch.
		if (cabStatus.toUpperCase().equals("ASSIGNED")) {
			Message msg = new Message();
			msg.obj = "ASSIGNED";
		} else if (cabStatus.toUpperCase().equals("LOADED")) {
			Message msg = new Message();
			msg.obj = "LOADED";
		} else if (cabStatus.toUpperCase().equals("PAYMENT")) {
			// Re-parses the payload to find the <service-update> elements; the last one's <fare>
			// text is kept.
			Document docFare = XmlUtils.parseXmlString(payload);
			NodeList nodeFare = docFare.getElementsByTagName("service-update");
			String fare = "";
			for (int i = 0; i < nodeFare.getLength(); i++) {
				Element element = (Element)nodeFare.item(i);
				fare = XmlUtils.getValue(element, "fare");
			}
			// fare, toll, surcharge and tip are separated by '^'
			String[] result = fare.split("\\^");
			// Any other number of parts skips the conversion entirely.
			if (result != null && result.length == 4) {
				String ffare = result[0];
				String ftoll = result[1];
				String fsurcharge = result[2];
				String ftip = result[3];
				
				BigDecimal fareValue = new BigDecimal(ffare);
				// Converts cents to currency units with two decimals and half-even rounding:
				// "1250" gives 12.50 and "1255.5" gives 12.56. A non-numeric part throws
				// NumberFormatException, which nothing here catches.
				fareValue = fareValue.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN);
				BigDecimal tollValue = new BigDecimal(ftoll);
				tollValue = tollValue.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN);
				BigDecimal surchargeValue = new BigDecimal(fsurcharge);
				surchargeValue = surchargeValue.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN);
				BigDecimal tipValue = new BigDecimal(ftip);
				tipValue = tipValue.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_EVEN);
				
				Message msg = new Message();
				msg.obj = "PAYMENT";
			}
		} else if (cabStatus.toUpperCase().equals("COMPLETE")) {
			Message msg = new Message();
			msg.obj = "COMPLETE";
		}
	}

	/**
	 * Parses the payload again and creates one Message per <vehicle> element, each carrying
	 * NexTaxiActionParams.cabStatus.
	 */
	private static void parseCabInfo(String payload) {
		Document document = XmlUtils.parseXmlString(payload);
		
		NodeList nodeVehicle = document.getElementsByTagName("vehicle");
		for (int i = 0; i < nodeVehicle.getLength(); i++) {
			Message msg = new Message();
			msg.obj = NexTaxiActionParams.cabStatus;
		}
	}
	
	/**
	 * Serializes the service-request document field by field and then starts the upload through
	 * xmlString(); each call creates a new request.
	 */
	public void register(View view) {
		XmlSerializer xml = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xml.setOutput(writer);
			xml.startDocument("UTF-8", true);
			xml.startTag("", "service-request");

			// -- START -- REQUEST-ID
			xml.startTag("", "request-id");
			// A fresh UUID per call, stored both here and in NexTaxiActionParams, so later
			// getInfo() calls target this request.
			REQUEST_ID = UUID.randomUUID().toString();
			NexTaxiActionParams.REQUEST_ID = REQUEST_ID;
			xml.text(REQUEST_ID);
			xml.endTag("", "request-id");
			// -- END -- REQUEST-ID

			// -- START -- REQUEST-TIMESTAMP
			xml.startTag("", "request-timestamp");
			xml.text(NexTaxiFragment.getTimestamp());
			xml.endTag("", "request-timestamp");
			// -- END -- REQUEST-TIMESTAMP

			// -- START -- REQUEST-LATITUDE
			xml.startTag("", "request-latitude");
			xml.text("65.777"); //demo
			xml.endTag("", "request-latitude");
			// -- END -- REQUEST-LATITUDE

			// -- START -- REQUEST-LONGITUDE
			xml.startTag("", "request-longitude");
			xml.text("-43.324"); //demo
			xml.endTag("", "request-longitude");
			// -- END -- REQUEST-LONGITUDE

			// -- START -- CUSTOMER
			xml.startTag("", "customer"); 
			//-- START -- ACCOUNT-NO
			xml.startTag("", "account-no");
			xml.text("demo"); //demo
			xml.endTag("", "account-no");
			// -- END -- ACCOUNT-NO
			
			// -- START -- <name>
			xml.startTag("", "name");
			xml.text("alex"); //demo
			xml.endTag("", "name");
			// -- END -- <name>
			
			// -- START -- <phone>
			xml.startTag("", "phone");
			xml.text("411"); //demo
			xml.endTag("", "phone");
			// -- END -- <phone>
			xml.endTag("", "customer");
			// -- END -- CUSTOMER

			// -- START -- DEVICE
			xml.startTag("", "device");
			//-- START -- DEVICE-TYPE
			xml.startTag("", "device-type");
			xml.text("android");
			xml.endTag("", "device-type");
			// -- END -- DEVICE-TYPE

			// -- START -- DEVICE-ID
			xml.startTag("", "device-id");
			xml.text(DEVICE_ID);
			xml.endTag("", "device-id");
			// -- END -- DEVICE-ID
			
			xml.endTag("", "device");
			// -- END -- DEVICE

			// -- START -- ORIGIN
			xml.startTag("", "origin");
			// -- START -- US-ADDRESS
			xml.startTag("", "us-address"); 
			//-- START -- LANDMARK-NAME
			xml.startTag("", "landmark-name");
			// Empty text still produces the element, so the server always sees the full address
			// structure.
			xml.text("");
			xml.endTag("", "landmark-name");
			// -- END -- LANDMARK-NAME

			//-- START -- STREET-NUMBER
			xml.startTag("", "street-number");
			xml.text("123"); //demo
			xml.endTag("", "street-number");
			// -- END -- STREET-NUMBER

			//-- START -- STREET-NAME
			xml.startTag("", "street-name");
			xml.text("s"); //demo
			xml.endTag("", "street-name");
			// -- END -- STREET-NAME
			
			//-- START -- SUITE-NUMBER
			xml.startTag("", "suite-number");
			xml.text("");
			xml.endTag("", "suite-number");
			// -- END -- SUITE-NUMBER

			//-- START -- CITY-NAME
			xml.startTag("", "city-name");
			xml.text("mark"); //demo
			xml.endTag("", "city-name");
			// -- END -- CITY-NAME

			//-- START -- STATE-CODE
			xml.startTag("", "state-code");
			xml.text("ON"); //demo
			xml.endTag("", "state-code");
			// -- END -- STATE-CODE

			//-- START -- ZIP-CODE
			xml.startTag("", "zip-code");
			xml.text("55555"); //demo
			xml.endTag("", "zip-code");
			// -- END -- ZIP-CODE
			
			xml.endTag("", "us-address");
			// -- END -- US-ADDRESS
			
			xml.endTag("", "origin");
			// -- END -- ORIGIN

			// -- START -- DESTINATION
			xml.startTag("", "destination");
			// -- START -- US-ADDRESS
			xml.startTag("", "us-address"); 
			//-- START -- LANDMARK-NAME
			xml.startTag("", "landmark-name");
			xml.text("");
			xml.endTag("", "landmark-name");
			// -- END -- LANDMARK-NAME

			//-- START -- STREET-NUMBER
			xml.startTag("", "street-number");
			xml.text(""); //demo
			xml.endTag("", "street-number");
			// -- END -- STREET-NUMBER

			//-- START -- STREET-NAME
			xml.startTag("", "street-name");
			xml.text(""); //demo
			xml.endTag("", "street-name");
			// -- END -- STREET-NAME
			
			//-- START -- SUITE-NUMBER
			xml.startTag("", "suite-number");
			xml.text("");
			xml.endTag("", "suite-number");
			// -- END -- SUITE-NUMBER

			//-- START -- CITY-NAME
			xml.startTag("", "city-name");
			xml.text(""); //demo
			xml.endTag("", "city-name");
			// -- END -- CITY-NAME

			//-- START -- STATE-CODE
			xml.startTag("", "state-code");
			xml.text(""); //demo
			xml.endTag("", "state-code");
			// -- END -- STATE-CODE

			//-- START -- ZIP-CODE
			xml.startTag("", "zip-code");
			xml.text(""); //demo
			xml.endTag("", "zip-code");
			// -- END -- ZIP-CODE
			
			xml.endTag("", "us-address");
			// -- END -- US-ADDRESS
			
			xml.endTag("", "destination");
			// -- END -- DESTINATION

			// -- START -- SERVICE-OPTIONS 
			xml.startTag("", "service-options");
			//-- START -- SERVICE-OPTION
			xml.startTag("", "service-option");
			// Each option is sent as a code attribute with an empty body.
			xml.attribute("", "code", "CABOPTION"); //demo
			xml.text("");
			xml.endTag("", "service-option");
			xml.startTag("", "service-option");
			xml.attribute("", "code", "DRIVERMESSAGE"); //demo
			xml.text("");
			xml.endTag("", "service-option");
			// -- END -- SERVICE-OPTION
			xml.endTag("", "service-options");
			// -- END -- SERVICE-OPTIONS

			xml.endTag("", "service-request");
			// Ending the document flushes the serializer, so writer holds the complete XML after
			// this line.
			xml.endDocument();

			xmlData = writer.toString();
			// The upload starts only once serialization has fully finished.
			xmlString(); 
		} catch (Exception e) {
			// Any serialization failure is rethrown unchecked and ends the click handling with a
			// crash.
			throw new RuntimeException(e);
		}
	}

	public void showRegistrationId(View view) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Shows the value stored under AUTH, or "n/a" when nothing has been stored yet.
		String regId = prefs.getString(AUTH, "n/a");
		Toast.makeText(this, regId, Toast.LENGTH_LONG).show();
		Log.d("C2DM RegId", regId);
	}
	
}
