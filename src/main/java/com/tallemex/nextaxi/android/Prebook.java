/*
 * Holds a prebooked ride, with its pickup time, reminder value, pickup and destination addresses,
 * options and notes, each with an accessor. It can turn a ride into one string for saved
 * preferences.
 */
package com.tallemex.nextaxi.android;

import java.util.Calendar;

public class Prebook {

	private Calendar prebookTime;
	private int reminderTime;
	private UsAddress pickupAddress;
	private UsAddress destinationAddress;
	private String options;
	private String notes;

	public Prebook(Calendar pTime, int rTime, UsAddress pAddress,
			UsAddress dAddress, String reqOptions, String mNotes) {
		this.prebookTime = pTime;
		this.reminderTime = rTime;
		this.pickupAddress = pAddress;
		this.destinationAddress = dAddress;
		this.options = reqOptions;
		this.notes = mNotes;
	}

	public Calendar getPrebookTime() {
		return prebookTime;
	}

	public void setPrebookTime(Calendar prebookTime) {
		this.prebookTime = prebookTime;
	}

	public int getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(int reminderTime) {
		this.reminderTime = reminderTime;
	}

	public UsAddress getPickupAddress() {
		return pickupAddress;
	}

	public void setPickupAddress(UsAddress pickupAddress) {
		this.pickupAddress = pickupAddress;
	}

	public UsAddress getDestinationAddress() {
		return destinationAddress;
	}

	public void setDestinationAddress(UsAddress destinationAddress) {
		this.destinationAddress = destinationAddress;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	// ///////////////////////////////////////////////////////
	// Convert data to save in the saved preferences //
	// ///////////////////////////////////////////////////////

	public String formatForSave(Prebook prebook) {
		// Fields are joined by "^" in this order: time in milliseconds, reminder, pickup,
		// destination, options, notes. Each address uses UsAddress.formatToSave, and options and
		// notes are each followed by a single backslash. The argument is formatted rather than
		// this object, and its time and both addresses must be non-null.
		String returnPrebook = Long
				.toString(prebook.getPrebookTime().getTimeInMillis());
		returnPrebook += "^" + Integer.toString(prebook.getReminderTime());
		returnPrebook += "^"
				+ prebook.getPickupAddress().formatToSave(
						prebook.getPickupAddress());
		returnPrebook += "^"
				+ prebook.getDestinationAddress().formatToSave(
                prebook.getDestinationAddress());
		returnPrebook += "^" + prebook.getOptions() + "\\";
		returnPrebook += "^" + prebook.getNotes() + "\\";
		return returnPrebook;
	}

}
