/*
 * Declares the location-refresh operations the app calls: compatibility checks with and without an
 * error dialog, starting and stopping a refresh, the pending flag, update delivery, teardown and
 * the last known Location.
 */
package org.telbelor.greenpower.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

public interface LocationAdapter {

	public boolean checkCompatibility(Activity activity);

	public boolean checkCompatbility();

	public abstract void stopRefreshLocation();

	public abstract boolean isRefreshPending();

	public abstract void onDestroy();

	public abstract void startRefreshLocation();

	public abstract void onLocationUpdated(Intent intent);
	
	public Location getLastLocation();
	
}
