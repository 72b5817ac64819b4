/*
 * Plain holder for the text and the image resource ids of one list row, filled through setters and
 * read by the adapters' getView. Every string starts as "" and both images as 0, so fields that
 * were never set show as empty text and no image.
 */
package com.tallemex.nextaxi.android;

/**
 * One row of a list: a title and description between two images (the trip menu, payment
 * cards), or a from, to and date line (recent trips and prebooks). Each adapter reads the part
 * its row shows.
 */
public class ListItem {
	private String title = "";
	private String description = "";
	private int leftImage; // drawable resource id, 0 for none
	private int rightImage; // drawable resource id, 0 for none
	private String fromText = "";
	private String toText = "";
	private String dateText = "";

	/**
	 * Leaves every field at its default; a row is built up through the setters.
	 */
	public ListItem() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLeftImage() {
		return leftImage;
	}

	public void setLeftImage(int leftImage) {
		this.leftImage = leftImage;
	}

	public int getRightImage() {
		return rightImage;
	}

	public void setRightImage(int rightImage) {
		this.rightImage = rightImage;
	}

	public String getFromText() {
		return fromText;
	}

	public void setFromText(String fromText) {
		this.fromText = fromText;
	}

	public String getToText() {
		return toText;
	}

	public void setToText(String toText) {
		this.toText = toText;
	}

	public String getDateText() {
		return dateText;
	}

	public void setDateText(String dateText) {
		this.dateText = dateText;
	}
}
