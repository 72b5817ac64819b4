package com.tallemex.nextaxi.android;

import java.math.BigDecimal;
import java.util.Calendar;

// Trip class for dispatch trips; includes details like date/time, addresses, options, notes, 
// the status of the trip (picked up or not, dropped off or not), various payment information and voucher information
public class Trip {
	
	/**
	 * Mutable trip record. The 5-argument constructor leaves ratings, mileage and fare fields at
	 * 0, null or false.
	 */
	private String name; // name of trip
	private String dateTime; // date/time of trip
	private UsAddress pickupAddress; // pickup address at the beginning of a trip
	private String pickupLandmark; // pickup landmark
	private UsAddress destinationAddress; // destination address at the beginning of a trip
	private String destinationLandmark; // destination landmark
	private String options; // any options for a trip 
	private String notes; // notes about the trip
	private boolean pickedUp; // status of whether or not the driver has picked up the passenger
	private boolean droppedOff; // status of whether or not the driver has dropped off the passenger at the destination location
	private UsAddress currentTripAddress; // current address of the trip
	private BigDecimal fare; // fare for the trip
	private BigDecimal tip; // tip for the trip
	private BigDecimal surcharge; // surcharge for the trip
	private BigDecimal toll; // toll for the trip
	private BigDecimal totalFare; // total fare for the trip
	/**
	 * A Boolean that stays null until setVoucherUsed is called; unboxing getVoucherUsed() to
	 * boolean before then throws NullPointerException.
	 */
	private Boolean voucherUsed; // whether or not a voucher was used
	private String voucherNo; // voucher number, if a voucher was used
	private String travelTime; // the total travel time for the trip
	private double mileage; // total mileage of the trip
	private float cabRating; // rating of the cab/car
	private float driverRating; // rating of the driver
	private String requestID; // request id for the trip
	private long completedTime; // the time at which the trip was completed
	private boolean fastcabTrip; // whether or not the trip was fastcab or not
	
	private String fleetName;
	private String vehicleNumber;
	private String driverName;
	
	// constructor for a trip given input values
	public Trip(String dateTime, UsAddress pickupAddress, UsAddress destinationAddress, String options, String notes) {
		// Fields not set here stay null, 0 or false; the money getters turn null into
		// BigDecimal.ZERO.
		this.dateTime = dateTime; // input date/time of trip
		this.pickupAddress = pickupAddress; // input pickup address
		this.destinationAddress = destinationAddress; // input destination address
		this.options = options; // input options of the trip
		this.notes = notes; // inputs notes for the trip
	}
	
	// constructor for a complete trip given input values
	public Trip(String dateTime, UsAddress pickupAddress, UsAddress destinationAddress, String options, String notes,
			boolean fastcabTrip, String fleetName, String vehicleNumber, String driverName, String travelTime,
			double mileage, BigDecimal totalFare, float cabRating, float driverRating) {
		this.dateTime = dateTime; 
		this.pickupAddress = pickupAddress; 
		this.destinationAddress = destinationAddress;
		this.options = options; 
		this.notes = notes;
		
		this.fastcabTrip = fastcabTrip;
		this.fleetName = fleetName;
		this.vehicleNumber = vehicleNumber;
		this.driverName = driverName;
		this.travelTime = travelTime;
		this.mileage = mileage;
		this.totalFare = totalFare;
		this.cabRating = cabRating;
		this.driverRating = driverRating;
	}
	
	// getters and setters for the trip details
	public UsAddress getPickupAddress() {
		return pickupAddress;
	}
	
	public void setPickupAddress(UsAddress pickupAddress) { 
		this.pickupAddress = pickupAddress; 
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDateTime() {
		return dateTime;
	}
	
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	
	public String getPickupLandmark() {
		return pickupLandmark;
	}
	
	public void setPickupLandmark(String pickupLandmark) {
		this.pickupLandmark = pickupLandmark;
	}
	
	public UsAddress getDestinationAddress() {
		return destinationAddress;
	}
	
	public void setDestinationAddress(UsAddress destinationAddress) {
		this.destinationAddress = destinationAddress;
	}
	
	public String getDestinationLandmark() {
		return destinationLandmark;
	}
	
	public void setDestinationLandmark(String destinationLandmark) {
		this.destinationLandmark = destinationLandmark;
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
	
	public UsAddress getCurrentTripAddress() {
		return currentTripAddress;
	}
	
	public void setCurrentTripAddress(UsAddress currentTripAddress) {
		this.currentTripAddress = currentTripAddress;
	}
	
	public boolean getPickedUp() {
		return pickedUp;
	}
	
	public void setPickedUp(boolean pickedUp) {
		this.pickedUp = pickedUp;
	}
	
	public boolean getDroppedOff() {
		return droppedOff;
	}
	
	public void setDroppedOff(boolean droppedOff) {
		this.droppedOff = droppedOff;
	}
	
	public BigDecimal getFare() {
		// A null amount reads as BigDecimal.ZERO, so callers can do arithmetic without null
		// checks.
		return (fare != null)? fare : BigDecimal.ZERO;
	}
	
	public void setFare(BigDecimal fare) {
		this.fare = fare;
	}
	
	public BigDecimal getToll() {
		return (toll != null)? toll : BigDecimal.ZERO;
	}
	
	public void setToll(BigDecimal toll) {
		this.toll = toll;
	}
	
	public BigDecimal getSurcharge() {
		return (surcharge != null)? surcharge : BigDecimal.ZERO;
	}
	
	public void setSurcharge(BigDecimal surcharge) {
		this.surcharge = surcharge;
	}
	
	public BigDecimal getTip() {
		return (tip != null)? tip : BigDecimal.ZERO;
	}
	
	public void setTip(BigDecimal tip) {
		this.tip = tip;
	}
	
	public BigDecimal getTotalFare() {
		return (totalFare != null)? totalFare : BigDecimal.ZERO;
	}
	
	public void setTotalFare(BigDecimal totalFare) {
		this.totalFare = totalFare;
	}
	
	public void setVoucherUsed(Boolean voucherUsed) {
		this.voucherUsed = voucherUsed;
	}
	
	public Boolean getVoucherUsed() {
		return this.voucherUsed;
	}
	
	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
	
	public String getVoucherNo() {
		return this.voucherNo;
	}
	
	public void setTravelTime(String travelTime) {
		this.travelTime = travelTime;
	}
	
	public String getTravelTime() {
		return this.travelTime;
	}
	
	public void setMileage(double mileage) {
		this.mileage = mileage;
	}
	
	public double getMileage() {
		return this.mileage;
	}
	
	public float getCabRating() {
		return cabRating;
	}

	public void setCabRating(float cabRating) {
		this.cabRating = cabRating;
	}

	public float getDriverRating() {
		return driverRating;
	}

	public void setDriverRating(float driverRating) {
		this.driverRating = driverRating;
	}

	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public long getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(long completedTime) {
		this.completedTime = completedTime;
	}

	public boolean isFastcabTrip() {
		return fastcabTrip;
	}

	public void setFastcabTrip(boolean fastcabTrip) {
		this.fastcabTrip = fastcabTrip;
	}

	public String getFleetName() {
		return fleetName;
	}

	public void setFleetName(String fleetName) {
		this.fleetName = fleetName;
	}

	public String getVehicleNumber() {
		return vehicleNumber;
	}

	public void setVehicleNumber(String vehicleNumber) {
		this.vehicleNumber = vehicleNumber;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	// returns a time stamp (month/date/hour/min string) for the current system time 
	private String timeStamp() {
		// Uses the device's default time zone and locale calendar.
		Calendar currentDate = Calendar.getInstance();
		// Calendar.MONTH starts at 0, so 1 is added for January = 1.
		String currentDateString = Integer.toString(currentDate.get(Calendar.MONTH) + 1);  
		currentDateString = currentDateString + Integer.toString(currentDate.get(Calendar.DATE));
		currentDateString = currentDateString + Integer.toString(currentDate.get(Calendar.HOUR_OF_DAY));
		// No padding or separators: March 5 at 14:07 gives "35147". Different times can give the
		// same string, for example Jan 12 and Nov 2 at the same hour and minute.
		currentDateString = currentDateString + Integer.toString(currentDate.get(Calendar.MINUTE));
		return currentDateString;
	}
	
	// converts a trip into a favorite with a generated name
	public Favorite convertToFavorite(Trip trip) {
		// The data comes from the trip argument, not from this object.
		String name = "Saved Trip - " + timeStamp(); // give the Favorite name a generic value of 'Saved Trip - ' and a timestamp
		UsAddress pickupAddress = trip.getPickupAddress(); // convert pick up address
		UsAddress destinationAddress = trip.getDestinationAddress(); // convert destination address
		String options = trip.getOptions(); // convert options
		String notes = trip.getNotes(); // convert notes
		Favorite newFavorite = new Favorite(name, pickupAddress, destinationAddress, options, notes); // create/return
		// a new Favorite with the name given in this method and all the information within the given Trip
		return newFavorite;
	}
	
	// converts a trip into a favorite with the given name
	public Favorite convertToFavorite(Trip trip, String favoriteName) {
		// The data comes from the trip argument, not from this object.
		UsAddress pickupAddress = trip.getPickupAddress(); // convert pick up address
		UsAddress destinationAddress = trip.getDestinationAddress(); // convert destination address
		String options = trip.getOptions(); // convert options
		String notes = trip.getNotes(); // convert notes
		Favorite newFavorite = new Favorite(favoriteName, pickupAddress, destinationAddress, options, notes); // create/return
		// a new Favorite with the given name and all the information within the given Trip
		return newFavorite;
	}
	
	// formats Trip data components into a recognizable string for saving
	// each field is separated by special characters
	public String formatForSave(Trip completedTrip) {
		String returnTrip = completedTrip.getDateTime(); // add date/time
		// Fields are joined with '^', and this order is the saved layout. The pickup address must
		// be non-null or this throws NullPointerException.
		returnTrip += "^" + completedTrip.getPickupAddress().formatToSave(completedTrip.getPickupAddress()); // add pickup address
		// For a fastcab trip the destination field stays empty and the destination address is
		// never read, so it may be null.
		if (completedTrip.isFastcabTrip()) { // if is a fastcab trip, don't add destination address
			returnTrip += "^";
		} else { // otherwise, add the destination address
			returnTrip += "^" + completedTrip.getDestinationAddress().formatToSave(completedTrip.getDestinationAddress()); // add
			// destination address
		}
		// Each text field from options onward ends with a single backslash before the next '^'. A
		// null value is written as the text "null".
		returnTrip += "^" + completedTrip.getOptions() + "\\"; // add options
		returnTrip += "^" + completedTrip.getNotes() + "\\"; // add notes
		returnTrip += "^" + completedTrip.getFleetName() + "\\"; // add fleet name
		returnTrip += "^" + completedTrip.getVehicleNumber() + "\\"; // add vehicle number
		returnTrip += "^" + completedTrip.getDriverName() + "\\"; // add driver name
		returnTrip += "^" + completedTrip.getTravelTime() + "\\"; // add travel time
		returnTrip += "^" + Double.toString(completedTrip.getMileage()) + "\\"; // add mileage
		// Converted through a double, so a total with many digits can lose precision. A null total
		// is written as "0.0".
		returnTrip += "^" + Double.toString(completedTrip.getTotalFare().doubleValue()) + "\\"; // add total fare
		returnTrip += "^" + Float.toString(completedTrip.getCabRating()) + "\\"; // add cab rating
		returnTrip += "^" + Float.toString(completedTrip.getDriverRating()) + "\\"; // add driver rating
		return returnTrip; // return formatted results
	}
	
} // end Trip class
