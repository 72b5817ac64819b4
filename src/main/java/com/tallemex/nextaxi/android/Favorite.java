/*
 * Holds one saved trip: a name, a pickup address, an optional destination address, and free-text
 * options and notes. formatForSave turns a favorite into one '^'-separated line, and each address
 * is serialized by its own UsAddress.formatToSave.
 */
package com.tallemex.nextaxi.android;

public class Favorite {
	
	private String name;
    private UsAddress pickupAddress;
    private UsAddress destinationAddress;
    private String options;
    private String notes;
		
	public Favorite(String name, UsAddress pickupAddress,
			UsAddress destinationAddress,
			String options,
			String notes) {
		this.name = name;
		this.pickupAddress = pickupAddress;
		this.destinationAddress = destinationAddress;
		this.options = options;
		this.notes = notes;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
	
	// Serializes the favorite into a '^'-separated string for saving
	public String formatForSave(Favorite favorite) {
		
		String returnFavorite = favorite.getName();
		// The pickup address must be non-null, because its formatToSave is called unconditionally.
		returnFavorite += ("^" + favorite.getPickupAddress().formatToSave(favorite.getPickupAddress()));
		// A missing destination still writes a '^' with nothing after it, so the field count stays
		// fixed. For example, "Home" with no destination gives
		// "Home^<pickup>^^<options>\^<notes>\".
		if (favorite.getDestinationAddress() == null) {
			returnFavorite += "^";
		} else {
			returnFavorite += ("^" + favorite.getDestinationAddress().formatToSave(favorite.getDestinationAddress()));
		}
		// The Java literal "\\" is a single backslash, appended after both options and notes. A
		// null options or notes value is appended as the text "null".
		returnFavorite += ("^" + favorite.getOptions() + "\\");
		returnFavorite += ("^" + favorite.getNotes() + "\\");		
		
		return returnFavorite;
		
	}
	

}
