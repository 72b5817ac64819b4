/*
 * Keeps the six parts of a US address with the stored form's separator characters stripped out. It
 * renders an address either as the '|'-separated stored record or as a comma-joined display line.
 * Cleaning in the constructor keeps the stored form readable, since no field can then hold a field
 * or record separator. formatToSave and toString work on the address passed in, not on this
 * instance's fields.
 */
package com.tallemex.nextaxi.android;

/**
 * A US street address with an optional landmark (a place name) and unit.
 */
public class UsAddress {
	private String landmark; // place name, such as a POI's name
	private String street; // street number and name
	private String unit; // suite or apartment
	private String city;
	private String state; // two-letter state code
	private String zipCode;

	/**
	 * Null fields become "", and so do fields of blanks only. The separators of the stored form
	 * ('|', '^', '%' and '\', and '#' in street and unit) are dropped from the text.
	 */
	public UsAddress(String landmark, String street, String unit, String city, String state,
			String zipCode) {
		this.landmark = clean(landmark);
		this.street = clean(street).replace("#", "");
		this.unit = clean(unit).replace("#", "");
		this.city = clean(city);
		this.state = clean(state);
		this.zipCode = clean(zipCode);
	}

	/**
	 * Separators are removed before the blank test, so a field of only separators and spaces, such
	 * as "| ", also comes out as "". Text that is not blank keeps its own leading and trailing
	 * spaces.
	 */
	private static String clean(String text) {
		if (text == null)
			return "";
		text = text.replace("|", "").replace("^", "").replace("%", "")
				.replace("\\", "");
		if (text.trim().equals(""))
			return "";
		return text;
	}

	public String getLandmark() {
		return landmark;
	}

	public String getStreet() {
		return street;
	}

	public String getUnit() {
		return unit;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	/**
	 * The stored form "landmark|street#unit|city|state|zip", read back by stringToAddress; "#unit"
	 * only when there is a unit. stringToAddress takes an empty landmark for an empty record and
	 * needs a zip, so an empty landmark or zip is stored as a single blank, which the constructor
	 * turns back into "". The stored form of a read-back address is the text it was read from.
	 */
	public String formatToSave(UsAddress address) {
		String saved = stored(address.getLandmark());
		saved += "|" + address.getStreet();
		if (!address.getUnit().equals(""))
			saved += "#" + address.getUnit();
		saved += "|" + address.getCity();
		saved += "|" + address.getState();
		saved += "|" + stored(address.getZipCode());
		return saved;
	}

	/**
	 * Only the exact "" is swapped. clean has already made blank-only fields "", so a field that
	 * reaches here is either "" or has visible text.
	 */
	private static String stored(String field) {
		if (field.equals(""))
			return " ";
		return field;
	}

	/**
	 * One line for display and for geocoding, such as "City Hall, 121 N LaSalle St #4, Chicago,
	 * IL 60602". Empty parts are left out.
	 */
	public String toString(UsAddress address) {
		String streetLine = address.getStreet();
		if (!address.getUnit().equals(""))
			streetLine = (streetLine + " #" + address.getUnit()).trim();
		// A state with no zip gives the state alone; with neither it gives "", and the loop leaves
		// that part out.
		String stateLine = (address.getState() + " " + address.getZipCode()).trim();

		String[] parts = { address.getLandmark(), streetLine, address.getCity(), stateLine };
		String text = "";
		// ", " goes in only between two non-empty parts, so the line never starts, ends or doubles
		// with a comma; an address with every field empty gives "".
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].equals("")) {
				if (!text.equals(""))
					text += ", ";
				text += parts[i];
			}
		}
		return text;
	}
}
