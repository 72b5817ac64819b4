/*
 * Charges a stored card for the just-completed trip and reports the result to the dispatch server.
 * onCreate loads the saved cards from preferences into paymentMethod and titles, then shows one
 * card per page in a ViewPager with an arrow indicator. The pay button asks for the pin and, on a
 * match, sendPayment runs the sale on a worker thread and posts the outcome back to the UI thread.
 * On approval, the fields xmlData and xmlURL are filled first and then SubmitAsync PUTs the
 * progress XML and opens the rating screen. Both fields must be set before SubmitAsync runs.
 */
package com.tallemex.nextaxi.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Xml;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tallemex.nextaxi.R;
import com.tallemex.nextaxi.android.encryption.Encryption;
import com.tallemex.nextaxi.android.redfin.Response;
import com.tallemex.nextaxi.android.redfin.SmartPayments;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlSerializer;

public class TripPaymentActivity extends NexTaxiActivity implements View.OnClickListener
{
  /**
   * One entry per stored card, holding its type. It is filled in onCreate before the adapter is
   * created, because PagerAdapter takes its page count and titles from this array.
   */
  public static String[] titles;
  /**
   * Copied from NexTaxiActionParams in onCreate. It becomes the progress-id in the XML, and its
   * last four characters form the invoice number.
   */
  private static String REQUEST_ID = "";
  private String dispatchAddress;
  private SharedPreferences settings;
  private SharedPreferences paymentsPref;
  /**
   * Built by writeXml on the UI thread and read by SubmitAsync.doInBackground, so it must be
   * assigned before the task is executed.
   */
  private String xmlData;
  /**
   * The dispatch address plus "/progress", set together with xmlData just before SubmitAsync runs.
   */
  private String xmlURL;
  /**
   * Raw stored card list: records are separated by '|', and each record holds type, number, CVN
   * and expiry separated by ','.
   */
  private String paymentsRecord;
  public Trip currentTrip;
  
  TextView cardInfo;
  ViewPager mViewPager;
  ViewPagerIndicator mIndicator;
  PagerAdapter mPagerAdapter;
  
  /**
   * The pin read once in onCreate; verifyCode compares what the user types against this exact
   * value.
   */
  private String pinString;
  
  /**
   * Indexed by pager and indicator position, so position i always shows and charges card i.
   */
  private Payment[] paymentMethod;

  private Button payButton;
  
  /** Called when the activity is first created. */
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.trip_payment);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("In-App Payment");
    
    // Two preference files are used: NexTaxiPersistent holds the dispatch address, pin and user
    // name, while NexTaxiData holds the card records read by loadPayments.
    settings = getSharedPreferences("NexTaxiPersistent", 0);
    paymentsPref = getSharedPreferences("NexTaxiData", 0);
    
    REQUEST_ID = NexTaxiActionParams.REQUEST_ID;    
    // The fallback value is used only when no dispatch address has been stored.
    dispatchAddress = settings.getString("DispatchAddress", "http://dispatch.example:8088/central/service");
    Log.i(TAG, "pointing to: "+dispatchAddress);
    
    pinString = settings.getString("Pin","");
    
    currentTrip = NexTaxiActionParams.TRIP_COMPLETED;
        
    // Must run before titles is built and before the adapter is set, since both are sized from
    // paymentMethod.
    loadPayments();
    
    
    titles = new String[paymentMethod.length];
    for(int i = 0;i < paymentMethod.length;i++){
    	titles[i] = paymentMethod[i].getType();
    }
    
    payButton = (Button)findViewById(R.id.pay_now);
    payButton.setOnClickListener(this);
    
    cardInfo = (TextView)findViewById(R.id.card_info);
    
    // The adapter reads titles, so it is created only after the loop above has filled that array.
    mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
    mViewPager=(ViewPager)findViewById(R.id.pager);
    mViewPager.setAdapter(mPagerAdapter);
    mViewPager.setCurrentItem(0);
    mViewPager.setOnPageChangeListener(new OnPageChangeListener());
    // A negative margin pulls the pages together, so the edges of neighbouring cards show beside
    // the current one.
    mViewPager.setPageMargin(-75);
    mViewPager.setHorizontalFadingEdgeEnabled(true);
    
    
    

    mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
    // The indicator starts at position 0 with one slot per card and uses the adapter, a
    // PageInfoProvider, for titles.
    mIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);
    

    Resources res = getResources();
    
    Drawable prev = res.getDrawable(R.drawable.indicator_left_arrow);
    
    Drawable next = res.getDrawable(R.drawable.indicator_right_arrow);
   
    mIndicator.setFocusedTextColor(new int[] {255, 160, 10});
    
    mIndicator.setArrows(prev, next);
    mIndicator.setOnClickListener(new OnIndicatorClickListener());
    
    // Sets the label for the first card, because onPageSelected fires only when the page changes.
    // It shows the card type on one line and the masked number from hideNumber on the next.
    cardInfo.setText(paymentMethod[mIndicator.getCurrentPosition()].getType()+"\n"+NexTaxiFragment.hideNumber(paymentMethod[mIndicator.getCurrentPosition()]));
    
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // A help item that is always shown in the action bar rather than the overflow menu.
    menu.add(0, R.id.menu_help, 1, R.string.menu_help).setIcon(R.drawable.ic_action_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // The up arrow simply closes this screen; control then still falls through to the superclass
      // handler.
      case android.R.id.home:
        finish();
      break;
      default:
    }
    return super.onOptionsItemSelected(item);
  }
  
  
  /**
   * Fills paymentMethod in record order. The counter i advances even when a record is skipped, so
   * the array index always matches the record's position in the stored string. For example, "A|B"
   * gives two slots, 0 and 1.
   */
  private void loadPayments(){
	  
	  paymentsRecord = paymentsPref.getString("Payments", null);
  	if(paymentsRecord != null){
  		// split takes a regular expression, so the pipe is escaped; an unescaped '|' would match
  		// the empty string and split between every character.
  		String[] payments = paymentsRecord.split("\\|");
  		int i = 0;
  		if(payments != null && payments.length > 0 && !payments.equals("")){
  			paymentMethod = new Payment[payments.length];
  			for(String e : payments){
  				String[] payment = e.split(",");
  				if(payment != null && payment.length > 0){
  					String type = payment[0];
  					// The stored number is encrypted; sendPayment decrypts it with the pin as the
  					// key.
  					String numberString = payment[1];
  					String cvnString = payment[2]; 
  					String expiryString = payment[3];
  					paymentMethod[i] = new Payment(type,numberString,cvnString,expiryString);
  				}
  				i++;
  			}
  		}
  	}
  }
  
  /**
   * Builds a service-progress document holding the request id, a timestamp, a device block with
   * type, id and carrier, and a progress-disposition element whose code, type and fare attributes
   * come from the arguments. Any serializer error is rethrown unchecked, so callers get either a
   * full document or an exception.
   */
  private String writeXml(String code, String type, String fare)
  {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try
    {
      serializer.setOutput(writer);
      // The serializer writes the declaration with double quotes; callers then replace all double
      // quotes with single ones.
      serializer.startDocument("UTF-8", true);
      serializer.startTag("", "service-progress");
      serializer.startTag("", "progress-id");
      serializer.text(REQUEST_ID);
      serializer.endTag("", "progress-id");
      serializer.startTag("", "progress-timestamp");
      serializer.text(NexTaxiFragment.getTimestamp());
      serializer.endTag("", "progress-timestamp");
      serializer.startTag("", "device");
      serializer.startTag("", "device-type");
      serializer.text(NexTaxiFragment.getDeviceType());
      serializer.endTag("", "device-type");
      serializer.startTag("", "device-id");
      serializer.text(NexTaxiFragment.DEVICE_ID);
      serializer.endTag("", "device-id");
      serializer.startTag("", "carrier-type");
      serializer.text(NexTaxiFragment.CARRIER_TYPE);
      serializer.endTag("", "carrier-type");
      serializer.endTag("", "device");
      serializer.startTag("", "progress-disposition");
      serializer.attribute("", "code", code);   
      serializer.attribute("", "type", type);   
      serializer.attribute("", "fare", fare);   
      serializer.endTag("", "progress-disposition");
      serializer.endTag("", "service-progress");
      serializer.endDocument();
      return writer.toString();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Shown whenever the network check, the sale or the dispatch PUT fails. Its OK button only
   * dismisses the alert, leaving the user on this screen.
   */
  private void connectionError(){
  	//If no network available
  	new AlertDialog.Builder(TripPaymentActivity.this)
  	.setIcon(android.R.drawable.stat_notify_error)
  	.setTitle("Error")
  	.setMessage("You need Internet connection to continue")
  	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
  	public void onClick(DialogInterface dialog, int whichButton) {
  	}}).show();
  }
  
  
  /**
   * Shows the progress dialog and picks the card at the indicator's current position while still
   * on the UI thread. The gateway call then runs on a new thread, since Android forbids network
   * work on the main thread. Every result and dialog goes back through runOnUiThread.
   */
  private void sendPayment(){
	  showDialog(3);
	  
	  Payment selectedPayment = paymentMethod[mIndicator.getCurrentPosition()];
	  
	  SmartPayments sp = new SmartPayments("https://secure.redfinnet.com/smartpayments/transact.asmx");
	  sp.setVerbose(true);
	  System.out.println(sp.getUrl());
	  new Thread(new Runnable() { public void run() {
	  try{
		  	// The pin is read again here and used as the decryption key. If decryption throws, the
		  	// error is only printed and decryptedNumber stays empty.
		  	String pinString = settings.getString("Pin","");
		  	String decryptedNumber = "";
	      	String cardName = settings.getString("UserName","");
	      	try{
	      		decryptedNumber = Encryption.decrypt(pinString, selectedPayment.getNumber());
	      	}
	      	catch(Exception e){
	      		e.printStackTrace();
	      	}
		  	
		  	System.out.println("-----------------------------------------------------------");
		      System.out.println("process a credit card Sale transaction");
		      System.out.println("-----------------------------------------------------------");
		      
		      
		      
		      String invNum = "UNIV";
		      // Uses the last four characters of REQUEST_ID: "R123456" gives "UNIV3456". An id
		      // shorter than four characters throws here, and the outer catch then reports a
		      // connection error.
		      invNum += REQUEST_ID.substring((REQUEST_ID.length()-4), REQUEST_ID.length());
		      Log.i(NexTaxiFragment.TAG, "invoice: "+invNum);
		      
		      BigDecimal totalFare = currentTrip.getTotalFare(); 
		      // Rounds to cents with banker's rounding: 12.345 becomes 12.34 and 12.355 becomes
		      // 12.36.
		      totalFare = totalFare.setScale(2, RoundingMode.HALF_EVEN);
		      // A Sale transaction. It sends the decrypted number, the card's expiry, the stored
		      // user name as cardholder, the rounded total, the invoice and the CVN; the empty
		      // strings fill unused fields.
		      Response resp = sp.processCreditCard("YOUR_GATEWAY_USERNAME", "YOUR_GATEWAY_PASSWORD", "Sale", decryptedNumber,
		      selectedPayment.getExpiry(), "", cardName, totalFare.toString(), invNum, "", "", "", selectedPayment.getCVN(), "EntryMode - CardNum source: Manual");
		      // Everything below touches views or dialogs, so it is posted back to the main
		      // thread.
		      runOnUiThread(new Runnable() { public void run() {
	
			
			  
			  
		      System.out.println(resp.toString());
		      Log.i(NexTaxiFragment.TAG, "response: "+resp.toString());   
		      

		      // Final so the dialog button listeners below can capture it. It carries the fare
		      // breakdown rather than the charged total.
		      final String fare = sendFareString(currentTrip);
		      
		      removeDialog(3);
		      
		      // A nonzero result means the sale was not approved. Only the exact message
		      // "Duplicate Transaction" gets the DUPLICATE title; every other refusal is shown as
		      // DECLINED.
		      String title;
		// If declined 
		      if(resp.getResult()!=0)
		      {
		    	  //check for duplicate
		    	  if (resp.getRespMSG().equals("Duplicate Transaction")){
		    		  	title = "DUPLICATE!";
		    		  	System.out.println("-------- DUPLICATE "+resp.getResult()+" --------");
		    		  	Log.i(NexTaxiFragment.TAG, "-------- DUPLICATE "+resp.getResult()+" --------");
		    	  }
		    	  else{
		    		  	title = "DECLINED!";
		    		  	System.out.println("-------- DECLINED "+resp.getResult()+" --------");
		    		  	Log.i(NexTaxiFragment.TAG, "-------- DECLINED "+resp.getResult()+" --------");
		    	  }
		      // "Yes" only dismisses the alert, so the user can press pay again and repeat the
		      // whole pin-and-charge flow.
		      new AlertDialog.Builder(TripPaymentActivity.this).setTitle(title)
		    	.setMessage("Would you like to try again?")
		    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    		}
		    	}).setNegativeButton("No", new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton) {//TODO: Send declined payment XML to dispatch
		    			if (isNetworkAvailable())
		      			{
		      				xmlData = writeXml("PAYMENT", "declined", fare);
		      				xmlData = xmlData.replace("\"", "'");
		      				finish();
		      			}
		      			else
		      			{
		      				connectionError();
		      			}
		    		}
		    	}).show();
		      }
		// If approved
		      else{
		    	  System.out.println("-------- APPROVED --------");
		    	  Log.i(NexTaxiFragment.TAG, "-------- APPROVED --------");
		    	  // After approval, the dispatch report is sent only when the user taps OK and a
		    	  // network is available; otherwise the error alert appears and nothing is sent.
		    	  new AlertDialog.Builder(TripPaymentActivity.this).setTitle("Payment Accepted!")
			    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		@Override
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			if (isNetworkAvailable())
			      			{
			    				xmlData = writeXml("PAYMENT", "approved", fare);
			    				xmlData = xmlData.replace("\"", "'");
			    				xmlURL = dispatchAddress + "/progress";
			    				// The result is set before the upload so that the caller receives
			    				// PAYMENT_COMPLETE when onPostExecute finishes this activity.
			    				setResult(ResultCodes.PAYMENT_COMPLETE);
			      				new SubmitAsync().execute();
			      			}
			      			else
			      			{
			      				connectionError();
			      			}
			    		}
			    	}).show();
		      }
		      
		      }});
	  }
	  catch(Exception e){
		  // Any failure on the worker thread, whether from the gateway, the substring or
		  // elsewhere, is reported to the user as a connection error on the UI thread.
		  Log.e(NexTaxiFragment.TAG, e.toString());
		  e.printStackTrace();
		  runOnUiThread(new Runnable() { public void run() { connectionError(); } });
	  }
	  }}).start();
	  
  }
  
  // If user presses the pay button, show the pin authentication alert and call sendPayment method if code verifies
  @Override
  public void onClick(View v) {
	// Runs for every click, before the switch checks which view was pressed.
	v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
		      HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	  
	  switch(v.getId()){
	  case R.id.pay_now:
			final EditText input = new EditText(this);
			// Masks the pin as it is typed.
			input.setTransformationMethod(new PasswordTransformationMethod());
			new AlertDialog.Builder(this)
			.setTitle("Authentication Required")
			.setMessage("Please enter your pin")
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				 
				// A wrong pin shows a toast inside verifyCode and closes the dialog without
				// charging the card.
				if(verifyCode(input.getText().toString())){
					sendPayment();
				}
				 
			}
			}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			  
			}
			}).show();
			 
		break;
	 
	  }
	}
  
  /**
   * Shows the progress dialog under the tag "dialog", which SubmitAsync.onPostExecute later
   * dismisses with removeDialog("dialog") on failure.
   */
  void showDialog(){
  	DialogFragment newFragment = MyDialogFragment.newInstance();
  	newFragment.show(getSupportFragmentManager(), "dialog");
  	
  }
  
  /**
   * Joins fare, toll, surcharges and tip as cent strings with '^' between them. Each value is
   * scaled to two decimals and its point is removed. For example, fare 12.5, toll 0, surcharge
   * 1.25 and tip 0 give "1250^000^125^0".
   */
  private String sendFareString(Trip trip){
		BigDecimal fare = trip.getFare();
		String fareString = fare.setScale(2, RoundingMode.HALF_EVEN).toString().replace(".", "");
		
		BigDecimal surcharges = trip.getSurcharge();
		surcharges = surcharges.setScale(2, RoundingMode.HALF_EVEN);
		String surchargesString = "0";
		if(surcharges != null){
			surchargesString = surcharges.toString().replace(".", "");
		}
		
		BigDecimal toll = trip.getToll();
		toll = toll.setScale(2, RoundingMode.HALF_EVEN);
		String tollString = "0";
		if(toll != null){
			tollString = toll.toString().replace(".", "");
		}
		
		BigDecimal tip = trip.getTip();
		tip = tip.setScale(2, RoundingMode.HALF_EVEN);
		String tipString = "0";
		if(tip != null){
			tipString = tip.toString().replace(".", "");
			// Only a zero tip collapses to "0"; a zero toll or surcharge stays "000".
			if(tipString.equals("000")){ //No Tip
				tipString = "0";
			}
		}
		
		return fareString+"^"+tollString+"^"+surchargesString+"^"+tipString;
	}
  
 /**
  * Finds the dialog fragment by its tag and dismisses it; it does nothing if no fragment with that
  * tag is showing.
  */
 public void removeDialog(String dialogName)
  {
    DialogFragment dialogFragment = (DialogFragment)	getSupportFragmentManager().findFragmentByTag(dialogName);
    if (dialogFragment != null)
    {
      dialogFragment.dismiss();
    }
  }
 
// Method for authenticating the user.
 	private boolean verifyCode(String code) {
 		// Exact, case-sensitive comparison with the pin loaded in onCreate.
 		boolean valid = true;
 		  
 		String adminPasswordTxt = code;
 		  
 		if(!adminPasswordTxt.equals(pinString)){
 		  	Toast.makeText(this, "Wrong password", Toast.LENGTH_LONG).show();
 		  	valid = false;
 		}
 		return valid;
 		  
 	}
  
/**
 * Each fragment is shown under a tag equal to its name, so removeDialog(name) can find it later;
 * any other name shows nothing.
 */
void showDialog(String dialogName)
{
  if (dialogName.equals("processing_payment"))
  {
    DialogFragment newFragment = PaymentProcessingDialogFragment.newInstance();
    newFragment.show(getSupportFragmentManager(), "processing_payment");
  }
  else if (dialogName.equals("sending_payment"))
  {
    DialogFragment newFragment = PaymentSendingDialogFragment.newInstance();
    newFragment.show(getSupportFragmentManager(), "sending_payment");
  }
}
  
  /**
   * Keeps the indicator and the card label in step with swipes. Arrow clicks also end up here,
   * because they move the pager.
   */
  class OnPageChangeListener implements ViewPager.OnPageChangeListener {
	    @Override
	    public void onPageScrollStateChanged(int state) {
	      // didn't implement
	    }
	    @Override
	    public void onPageScrolled(
	        int position, float positionOffset, int positionOffsetPixels) {
	      // didn't implement
	    }
	    @Override
	    public void onPageSelected(int position) {
	      mIndicator.onPageSelected(position);
	      cardInfo.setText(paymentMethod[position].getType()+"\n"+NexTaxiFragment.hideNumber(paymentMethod[position]));
	    }
	  }
  
  /**
   * The arrows move the pager by one page, clamped to the valid range. For example, with three
   * cards at position 2, next gives min(2, 3) = 2 and stays put.
   */
  class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener
  {
    @Override
    public void onCurrentClicked(View v) {
      // Didn't implement
    }
    @Override
    public void onNextClicked(View v)
    {
    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
		      HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1, mIndicator.getCurrentPosition() + 1));
    }
    @Override
    public void onPreviousClicked(View v)
    {
    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
		      HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      mViewPager.setCurrentItem(Math.max(0, mIndicator.getCurrentPosition() - 1));
    }
  }
  
  /**
   * Supplies one fragment per stored card. Its count and titles come from titles, and each page's
   * layout is chosen by the card type.
   */
  class PagerAdapter extends FragmentPagerAdapter
  implements ViewPagerIndicator.PageInfoProvider
	{
	  public PagerAdapter(FragmentManager fm)
	  {
	    super(fm);
	  }
	
	  @Override
	  public Fragment getItem(int pos)
	  {
		// The type is compared with string resources; a type that matches none of them falls
		// through to return null.
		String cardType = paymentMethod[pos].getType();
		//Pick the card fragment matching the stored payment type.
	    if(cardType.equals(getApplication().getString(R.string.amex))){
	    	return AmericanExpressFragment.newInstance( pos);
	    }
	    else if(cardType.equals(getApplication().getString(R.string.gac_credit))){
	    	return GACcardFragment.newInstance(pos);
	    }
	    else if(cardType.equals(getApplication().getString(R.string.mastercard))){
	    	return MastercardFragment.newInstance(pos);
	    }
	    else if(cardType.equals(getApplication().getString(R.string.visa))){
	    	return VisaFragment.newInstance(pos);
	    }
	    
	    return null;
	  }
	
	  @Override
	  public int getCount()
	  {
	    return titles.length;
	  }
	
	  @Override
	  public String getTitle(int pos)
	  {
	    return titles[pos];
	  }
	}

	/**
	 * Page fragment that inflates the Visa card layout.
	 */
	public static class VisaFragment extends NexTaxiFragment {
	
	    int mNum;
	    private View view;
	
	    /**
	     * Create a new instance, providing "num" as an argument.
	     */
	    static VisaFragment newInstance(int num) {
	      // The position goes into the arguments bundle because the framework keeps arguments when
	      // it recreates a fragment.
	      VisaFragment f = new VisaFragment();
	      Bundle args = new Bundle();
	      args.putInt("num", num);
	      f.setArguments(args);
	      return f;
	    }
	
	
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	
	    } 
	
	    @Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.visa, container, false);  
	      return view;
	    }
	       
	}

	/**
	 * Page fragment that inflates the American Express card layout.
	 */
	public static class AmericanExpressFragment extends NexTaxiFragment {
		
	    int mNum;
	    
	    private View view;
	    
	    

	    /**
	     * Create a new instance, providing "num" as an argument.
	     */
	    static AmericanExpressFragment newInstance(int num) {
	      AmericanExpressFragment f = new AmericanExpressFragment();
	      Bundle args = new Bundle();
	      args.putInt("num", num);
	      f.setArguments(args);
	      return f;
	    }
	   
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	
	    } 
	
	    @Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.amex, container, false);  
	      return view;
	    }
	       
	}

	/**
	 * Page fragment that inflates the layout for the card type matched by the gac_credit string.
	 */
	public static class GACcardFragment extends NexTaxiFragment {
		
	    int mNum;
	    private View view;
	
	    /**
	     * Create a new instance, providing "num" as an argument.
	     */
	    static GACcardFragment newInstance(int num) {
	      GACcardFragment f = new GACcardFragment();
	      Bundle args = new Bundle();
	      args.putInt("num", num);
	      f.setArguments(args);
	      return f;
	    }
	
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    } 
	
	    @Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.gac, container, false);  
	      return view;
	    }
	
	}
	
	/**
	 * Page fragment that inflates the Mastercard layout, created through newInstance with its
	 * position as an argument.
	 */
	public static class MastercardFragment extends NexTaxiFragment {

	    int mNum;
	    
	    private View view;
	    
	    
	    static MastercardFragment newInstance(int num) {
	      MastercardFragment f = new MastercardFragment();
	      Bundle args = new Bundle();
	      args.putInt("num", num);
	      f.setArguments(args);
	      return f;
	    }
	    
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    } 
	
	    @Override 
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        // Inflate the layout for this fragment
	        view = inflater.inflate(R.layout.mastercard, container, false);  
	      return view;
	    }
	}
  
  /**
   * Indeterminate spinner that neither the back key nor a touch outside it can cancel, so it stays
   * up until it is dismissed in code.
   */
  public static class PaymentProcessingDialogFragment extends DialogFragment
  {
    static PaymentProcessingDialogFragment newInstance()
    {
      return new PaymentProcessingDialogFragment();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setTitle("Processing Payment");
      dialog.setMessage("Please wait...");
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
    }
  }
  
   /**
    * The same kind of spinner, but with no cancel flags set, so the user can dismiss it.
    */
   static public class PaymentSendingDialogFragment extends DialogFragment
  {
    static PaymentSendingDialogFragment newInstance()
    {
      return new PaymentSendingDialogFragment();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setTitle("Sending Payment");
      dialog.setMessage("Please wait...");
      dialog.setIndeterminate(true);
      return dialog;
    }
  }
  
  /**
   * The spinner shown by showDialog() during the dispatch upload. Back cannot cancel it, but a
   * touch outside it is not blocked.
   */
  public static class MyDialogFragment extends DialogFragment
  {
    static MyDialogFragment newInstance()
    {
      return new MyDialogFragment();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setTitle("Processing Payment");
      dialog.setMessage("Please wait...");
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
      return dialog;
    }
  }
  
  /**
   * PUTs xmlData to xmlURL off the main thread. The result is "code message" when a response code
   * is read, or null on any failure. onPostExecute then shows the error alert for null, or moves
   * on to the rating screen.
   */
  class SubmitAsync  extends AsyncTask<String, String, String>
  {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      // Do pre execute stuff on ctrl (UI) thread
      showDialog();
    }
    
    @Override
    protected String doInBackground(String... urls)
    {
      try
      {
        Log.i(NexTaxiFragment.TAG, "trying connection");
        url = new URL (xmlURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        // The XML is sent as the UTF-8 request body with a text/xml content type.
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-type", "text/xml");
        outputWriter=new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        outputWriter.write(xmlData);
        outputWriter.flush();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Returning null sends onPostExecute down its error path.
        if (connection != null)
          connection.disconnect();
        return null;
      }
      Log.i(NexTaxiFragment.TAG, " connection finished");
      String response = null;
      try
      {
        // RESPONSE: "200 OK" if connections works
        response = connection.getResponseCode()+" "+connection.getResponseMessage();
        System.out.println(response);
      } catch (IOException e)
      {
        e.printStackTrace();
      }
      
      connection.disconnect();
      
      return response;
    }   
    
    @Override
    protected void onPostExecute(final String a_resp)
    {
    	// The spinner is dismissed only on this path; on success the activity finishes instead.
    	if (a_resp == null)
    	{
    		removeDialog("dialog");
    		connectionError();
    		return;
    	}
    	// Any non-null response, whatever its status code, opens the rating screen, and this
    	// activity then finishes.
    	Intent intentPayDriver = new Intent (TripPaymentActivity.this.getApplication().getBaseContext(), TripRateActivity.class);
    	TripPaymentActivity.this.startActivityForResult(intentPayDriver, ResultCodes.REQUEST_RATE);
        finish();
    }
  } 
  
}
