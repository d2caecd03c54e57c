/*
 * Groups up to three QualityResource entries, one each for low, medium and high; each stays null
 * until its setter is called.
 */
package com.evvarex.sdk.media.entities;

public class LocalResource {

	private QualityResource low;

	private QualityResource medium;

	private QualityResource high;

	public QualityResource getLow() {
		return low;
	}

	public void setLow(QualityResource low) {
		this.low = low;
	}

	public QualityResource getMedium() {
		return medium;
	}

	public void setMedium(QualityResource medium) {
		this.medium = medium;
	}

	public QualityResource getHigh() {
		return high;
	}

	public void setHigh(QualityResource high) {
		this.high = high;
	}

}
