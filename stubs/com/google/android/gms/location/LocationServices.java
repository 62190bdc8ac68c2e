/*
 * Stand-in for Google Play services' fused location (not served by Maven Central): it hands on to
 * the platform's LocationManager and its network provider.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			return manager(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
			// Only the request's fastest interval reaches the platform as minimum time, with zero
			// minimum distance; its priority and interval are ignored, unlike the fused provider.
			manager(client).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getFastestInterval(), 0,
					callbackIntent);
		}

		public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
			manager(client).removeUpdates(callbackIntent);
		}
	}
}
