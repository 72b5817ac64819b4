/*
 * Value holder for one place result. The name and vicinity are fixed at construction, while the
 * position and distance can be set later. distance stays 0 until setDistance is called, so places
 * that were never measured come first when sortPoi sorts by distance.
 */
package com.tallemex.nextaxi.android;

/**
 * A place found by a Places search: its name, vicinity (street and town), position and distance
 * from the user.
 */
public class Poi {
	private String name;
	private String vicinity;
	private double latitude;
	private double longitude;
	private float distance; // metres from the user's location, used to sort results

	public Poi(String name, String vicinity, double latitude, double longitude) {
		this.name = name;
		this.vicinity = vicinity;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public String getVicinity() {
		return vicinity;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
}
