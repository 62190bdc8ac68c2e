package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (not served by Maven Central).
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
