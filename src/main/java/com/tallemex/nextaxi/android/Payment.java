/*
 * Holds one card's type, number, CVN and expiry as strings, and builds the comma-joined line under
 * which that card is saved in preferences.
 */
package com.tallemex.nextaxi.android;

public class Payment {
	private String type, number, cvn, expiry;
	
	public Payment(String type, String number, String cvn, String expiry) {
		this.type = type;
		this.number = number;
		this.cvn = cvn;
		this.expiry = expiry;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getCVN() {
		return cvn;
	}
	
	public void setCVN(String cvn) {
		this.cvn = cvn;
	}
	
	public String getExpiry() {
		return expiry;
	}
	
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}
	
	/**
	 * Reads from the argument, not from this, and yields "type,number,cvn,expiry";
	 * PaymentModifyActivity finds and replaces saved entries by this exact string.
	 */
	public String formatForSave(Payment payment) {
		String returnPayment = payment.getType();
		returnPayment += "," + payment.getNumber();
		returnPayment += "," + payment.getCVN();
		returnPayment += "," + payment.getExpiry();
		
		return returnPayment;
	}
}
