/*
 * Stand-in for Google Play services' location request (not served by Maven Central).
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long mFastestInterval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	/**
	 * Ignored here; Play services stores it.
	 */
	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}
}
