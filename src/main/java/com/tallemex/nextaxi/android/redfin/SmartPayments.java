/*
 * Sends payment requests to a web service endpoint. Each request method turns its string arguments
 * into a URL-encoded form body, posts it with Util.sendHttpPost to the base URL plus an operation
 * path, and wraps the reply text in a Response. The endpoint, timeout and verbose flag are the
 * fields inherited from Base and are read at call time, so they must be set before the call they
 * should affect. Every request method is synchronized, so one instance runs one request at a time.
 */
package com.tallemex.nextaxi.android.redfin;

import android.util.Log;

import com.tallemex.nextaxi.android.NexTaxiFragment;

import java.io.IOException;

public class SmartPayments extends Base {
    /**
     * This default endpoint replaces the one Base assigns in its field initializer; setUrl can
     * still change it later.
     */
    public SmartPayments() {
        this.url = "https://secure.redfinnet.com/smartpayments/transact.asmx";
    }

    /**
     * The given URL is the service base without an operation path; each method appends its own,
     * for example "/ProcessCreditCard".
     */
    public SmartPayments(String url) {
        this.url = url;
    }

    /**
     * Handles card transactions of the kind named by TransType. In the client program, follow-up
     * types such as Force and Void leave the card fields empty and pass the earlier reply's PNRef.
     */
    public synchronized Response processCreditCard(
            String UserName, String Password, String TransType, String CardNum
            , String ExpDate, String MagData, String NameOnCard, String Amount
            , String InvNum, String PNRef, String Zip, String Street, String CVNum
            , String ExtData) throws IOException {
        // Fields are appended in a fixed order, and only the first one has no leading '&'. Because
        // urlEncode turns null into an empty value, every key is always present; for example, a
        // null Zip produces "&Zip=".
        StringBuffer sb = new StringBuffer();
        // Only values are encoded and the keys are literal, so an '&' or '=' inside a value cannot
        // split the body into extra fields.
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&TransType=" + this.urlEncode(TransType));
        sb.append("&CardNum=" + this.urlEncode(CardNum));
        sb.append("&ExpDate=" + this.urlEncode(ExpDate));
        sb.append("&MagData=" + this.urlEncode(MagData));
        sb.append("&NameOnCard=" + this.urlEncode(NameOnCard));
        sb.append("&Amount=" + this.urlEncode(Amount));
        sb.append("&InvNum=" + this.urlEncode(InvNum));
        sb.append("&PNRef=" + this.urlEncode(PNRef));
        sb.append("&Zip=" + this.urlEncode(Zip));
        sb.append("&Street=" + this.urlEncode(Street));
        sb.append("&CVNum=" + this.urlEncode(CVNum));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        // post data holds credentials and card data, so only the transaction type is logged
        Log.i(NexTaxiFragment.TAG, "postData: TransType=" + TransType);
        // The operation name is joined to the base URL with a single '/', so a base URL that ends
        // in a slash would produce a double slash in the path.
        String urlString = this.url + "/ProcessCreditCard";
        Log.i(NexTaxiFragment.TAG, "url: " + urlString);
        // An IOException thrown by the post is not caught here. It reaches the caller and no
        // Response is created.
        String responseData = Util.sendHttpPost(urlString, postData, this.timeout, this.verbose);
        // Parsing happens in the Response constructor, so a reply whose Result tag is not an
        // integer surfaces here as a NumberFormatException.
        return new Response(responseData);
    }

    /**
     * Debit card variant. The body layout matches the credit call, except that Pin, RegisterNum,
     * SureChargeAmt and CashBackAmt replace Zip, Street and CVNum. Unlike the credit call, it logs
     * nothing.
     */
    public synchronized Response processDebitCard(
            String UserName, String Password, String TransType, String CardNum
            , String ExpDate, String MagData, String NameOnCard, String Amount
            , String InvNum, String PNRef, String Pin, String RegisterNum
            , String SureChargeAmt, String CashBackAmt, String ExtData) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&TransType=" + this.urlEncode(TransType));
        sb.append("&CardNum=" + this.urlEncode(CardNum));
        sb.append("&ExpDate=" + this.urlEncode(ExpDate));
        sb.append("&MagData=" + this.urlEncode(MagData));
        sb.append("&NameOnCard=" + this.urlEncode(NameOnCard));
        sb.append("&Amount=" + this.urlEncode(Amount));
        sb.append("&InvNum=" + this.urlEncode(InvNum));
        sb.append("&PNRef=" + this.urlEncode(PNRef));
        sb.append("&Pin=" + this.urlEncode(Pin));
        sb.append("&RegisterNum=" + this.urlEncode(RegisterNum));
        sb.append("&SureChargeAmt=" + this.urlEncode(SureChargeAmt));
        sb.append("&CashBackAmt=" + this.urlEncode(CashBackAmt));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        // Posts to the "/ProcessDebitCard" path with the same timeout and verbose settings as the
        // other calls.
        String responseData = Util.sendHttpPost(this.url + "/ProcessDebitCard", postData, this.timeout, this.verbose);
        return new Response(responseData);
    }    

    /**
     * Sends the same fields in the same order as processDebitCard, and only the operation path
     * "/ProcessEBTCard" differs. The two field lists stay identical only if both are edited
     * together.
     */
    public synchronized Response processEBTCard(
            String UserName, String Password, String TransType, String CardNum
            , String ExpDate, String MagData, String NameOnCard, String Amount
            , String InvNum, String PNRef, String Pin, String RegisterNum
            , String SureChargeAmt, String CashBackAmt, String ExtData) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&TransType=" + this.urlEncode(TransType));
        sb.append("&CardNum=" + this.urlEncode(CardNum));
        sb.append("&ExpDate=" + this.urlEncode(ExpDate));
        sb.append("&MagData=" + this.urlEncode(MagData));
        sb.append("&NameOnCard=" + this.urlEncode(NameOnCard));
        sb.append("&Amount=" + this.urlEncode(Amount));
        sb.append("&InvNum=" + this.urlEncode(InvNum));
        sb.append("&PNRef=" + this.urlEncode(PNRef));
        sb.append("&Pin=" + this.urlEncode(Pin));
        sb.append("&RegisterNum=" + this.urlEncode(RegisterNum));
        sb.append("&SureChargeAmt=" + this.urlEncode(SureChargeAmt));
        sb.append("&CashBackAmt=" + this.urlEncode(CashBackAmt));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        String responseData = Util.sendHttpPost(this.url + "/ProcessEBTCard", postData, this.timeout, this.verbose);
        return new Response(responseData);
    }    
    
    /**
     * Gift card variant with a reduced field set: it has no cardholder name, address, CVNum, PIN
     * or extra amounts, only Amount.
     */
    public synchronized Response processGiftCard(
            String UserName, String Password, String TransType, String CardNum
            , String ExpDate, String MagData, String Amount, String InvNum
            , String PNRef, String ExtData) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&TransType=" + this.urlEncode(TransType));
        sb.append("&CardNum=" + this.urlEncode(CardNum));
        sb.append("&ExpDate=" + this.urlEncode(ExpDate));
        sb.append("&MagData=" + this.urlEncode(MagData));
        sb.append("&Amount=" + this.urlEncode(Amount));
        sb.append("&InvNum=" + this.urlEncode(InvNum));
        sb.append("&PNRef=" + this.urlEncode(PNRef));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        String responseData = Util.sendHttpPost(this.url + "/ProcessGiftCard", postData, this.timeout, this.verbose);
        return new Response(responseData);
    }    
    
    /**
     * Check transactions send bank and identity fields in place of card fields. The client program
     * sends MICR empty and fills TransitNum and AccountNum.
     */
    public synchronized Response processCheck(
            String UserName, String Password, String TransType, String CheckNum
            , String TransitNum, String AccountNum, String Amount, String MICR
            , String NameOnCheck, String DL, String SS, String DOB, String StateCode
            , String CheckType, String ExtData) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&TransType=" + this.urlEncode(TransType));
        sb.append("&CheckNum=" + this.urlEncode(CheckNum));
        sb.append("&TransitNum=" + this.urlEncode(TransitNum));
        sb.append("&AccountNum=" + this.urlEncode(AccountNum));
        sb.append("&Amount=" + this.urlEncode(Amount));
        sb.append("&MICR=" + this.urlEncode(MICR));
        sb.append("&NameOnCheck=" + this.urlEncode(NameOnCheck));
        sb.append("&DL=" + this.urlEncode(DL));
        sb.append("&SS=" + this.urlEncode(SS));
        sb.append("&DOB=" + this.urlEncode(DOB));
        sb.append("&StateCode=" + this.urlEncode(StateCode));
        sb.append("&CheckType=" + this.urlEncode(CheckType));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        String responseData = Util.sendHttpPost(this.url + "/ProcessCheck", postData, this.timeout, this.verbose);
        return new Response(responseData);
    }    
    
    /**
     * The smallest request, with only credentials, TransType and ExtData, posted to "/GetInfo".
     * The reply goes through the same Response parsing, so every tag it lacks gets whatever
     * Util.retriveFromXMLTag yields for an absent tag.
     */
    public synchronized Response getInfo(String UserName, String Password, String TransType, String ExtData) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&TransType=" + this.urlEncode(TransType));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        String responseData = Util.sendHttpPost(this.url + "/GetInfo", postData, this.timeout, this.verbose);
        return new Response(responseData);
    }    
    
    /**
     * Attaches signature data to an earlier transaction named by PNRef. Result and AuthCode are
     * sent as strings, and the client program passes them empty.
     */
    public synchronized Response processSignature(
            String UserName, String Password, String SignatureType, String SignatureData
            , String PNRef, String Result, String AuthCode, String ExtData) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + this.urlEncode(UserName));
        sb.append("&Password=" + this.urlEncode(Password));
        sb.append("&SignatureType=" + this.urlEncode(SignatureType));
        sb.append("&SignatureData=" + this.urlEncode(SignatureData));
        sb.append("&PNRef=" + this.urlEncode(PNRef));
        sb.append("&Result=" + this.urlEncode(Result));
        sb.append("&AuthCode=" + this.urlEncode(AuthCode));
        sb.append("&ExtData=" + this.urlEncode(ExtData));
        String postData = sb.toString();
        String responseData = Util.sendHttpPost(this.url + "/ProcessSignature", postData, this.timeout, this.verbose);
        return new Response(responseData);
    }    
}
