/*
 * Wraps one gateway reply. The parsing constructor takes the raw XML text and pulls each known
 * tag's text out with Util.retriveFromXMLTag into its own field. It keeps the whole text for
 * toString. Callers read the outcome through getResult, where the client program treats 0 as
 * approval, and chain follow-up requests through getPNRef. Only result, respMSG, message, authCode
 * and PNRef have setters, so the other fields keep their parsed values.
 */
package com.tallemex.nextaxi.android.redfin;

public class Response
{
    /**
     * The unparsed reply is kept verbatim and returned by toString, so printing a Response shows
     * the full XML rather than the separate fields.
     */
    private String theResponseXmlStr;
    
    /**
     * Stays -1 only after the no-argument constructor; the parsing constructor either overwrites
     * it or throws.
     */
    private int result = -1;
    private String respMSG;
    private String message;
    private String message1;
    private String message2;
    private String authCode;   
    private String PNRef; 
    private String hostCode;
    private String hostURL;
    private String receiptURL;
    private String getAVSResult;
    private String getAVSResultTXT;
    private String getStreetMatchTXT;
    private String getZipMatchTXT;
    private String getCVResult;
    private String getCVResultTXT;
    private String getGetOrigResult;
    private String getCommercialCard;
    private String workingKey;
    private String keyPointer;
    private String invNum;
    private String cardType;
    private String extData;
    
    /**
     * Builds an empty instance whose string fields all start null, for callers that fill it
     * through the setters.
     */
    public  Response(){}
    
    public  Response( String responseXmlStr )
    {     
        theResponseXmlStr = responseXmlStr;
        
        // Result is the only tag converted to a number. If the extracted text is null or not a
        // decimal integer, Integer.parseInt throws NumberFormatException and no Response is built;
        // in the client program that exception ends up in its catch block.
        String resultStr = Util.retriveFromXMLTag (responseXmlStr, "Result");
        result = Integer.parseInt(resultStr);
       
                
        // The remaining tags are stored as strings with no conversion. Each lookup runs
        // independently on the same text, so their order does not matter and a missing tag affects
        // only its own field.
        respMSG = Util.retriveFromXMLTag (responseXmlStr, "RespMSG");
        message = Util.retriveFromXMLTag (responseXmlStr, "Message");        
        message1 = Util.retriveFromXMLTag (responseXmlStr, "Message1");
        message2 = Util.retriveFromXMLTag (responseXmlStr, "Message2");
        authCode = Util.retriveFromXMLTag (responseXmlStr, "AuthCode");       
        PNRef = Util.retriveFromXMLTag (responseXmlStr, "PNRef");
        hostCode = Util.retriveFromXMLTag (responseXmlStr, "HostCode");
        hostURL = Util.retriveFromXMLTag (responseXmlStr, "HostURL");
        receiptURL = Util.retriveFromXMLTag (responseXmlStr, "ReceiptURL");
        getAVSResult = Util.retriveFromXMLTag (responseXmlStr, "GetAVSResult");
        getAVSResultTXT = Util.retriveFromXMLTag (responseXmlStr, "GetAVSResultTXT");
        getStreetMatchTXT = Util.retriveFromXMLTag (responseXmlStr, "GetStreetMatchTXT");
        getZipMatchTXT = Util.retriveFromXMLTag (responseXmlStr, "GetZipMatchTXT");
        getCVResult = Util.retriveFromXMLTag (responseXmlStr, "GetCVResult");
        getCVResultTXT = Util.retriveFromXMLTag (responseXmlStr, "GetCVResultTXT");
        getGetOrigResult = Util.retriveFromXMLTag (responseXmlStr, "GetGetOrigResult");
        getCommercialCard = Util.retriveFromXMLTag (responseXmlStr, "GetCommercialCard");
        workingKey = Util.retriveFromXMLTag (responseXmlStr, "WorkingKey");
        keyPointer = Util.retriveFromXMLTag (responseXmlStr, "KeyPointer");
        invNum = Util.retriveFromXMLTag (responseXmlStr, "InvNum");
        cardType = Util.retriveFromXMLTag (responseXmlStr, "CardType");
        extData = Util.retriveFromXMLTag (responseXmlStr, "ExtData"); 
    }       

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getRespMSG() {
		return respMSG;
	}

	public void setRespMSG(String respMSG) {
		this.respMSG = respMSG;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage1() {
		return message1;
	}
	
	public String getMessage2() {
		return message2;
	}	

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getPNRef() {
		return PNRef;
	}

	public void setPNRef(String PNREf) {
		this.PNRef = PNREf;
	}

	public String getHostCode() {
		return hostCode;
	}

	public String getHostURL() {
		return hostURL;
	}

	public String getReceiptURL() {
		return receiptURL;
	}

	public String getGetAVSResult() {
		return getAVSResult;
	}

	public String getGetAVSResultTXT() {
		return getAVSResultTXT;
	}	

	public String getGetStreetMatchTXT() {
		return getStreetMatchTXT;
	}

	public String getGetZipMatchTXT() {
		return getZipMatchTXT;
	}	

	public String getGetCVResult() {
		return getCVResult;
	}	

	public String getGetCVResultTXT() {
		return getCVResultTXT;
	}

	public String getGetGetOrigResult() {
		return getGetOrigResult;
	}	

	public String getGetCommercialCard() {
		return getCommercialCard;
	}	
	
	public String getWorkingKey() {
		return workingKey;
	}	

	public String getKeyPointer() {
		return keyPointer;
	}

	public String getExtData() {
		return extData;
	}
	
	public String getInvNum() {
		return invNum;
	}		
	
	public String getCardType() {
		return cardType;
	}	
	
	@Override
	public String toString (){
	    return theResponseXmlStr;
	}
}
