/*
 * Keeps the last recorded battery level in a private preferences file, returning -1 when no level
 * has ever been stored.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;

import org.telbelor.greenpower.Log;

public class PowerPersistenceStore extends PersistenceStore {

	private String mTag = this.getClass().getSimpleName();
	
	private static final String STORE_SHARED_PREFS_NAME = "power_store";
	private static final String KEY_STORE_BATTERY_LEVEL = "KEY_STORE_BATTERY_LEVEL";
	
	public PowerPersistenceStore(Context ctx) {
		super(ctx, STORE_SHARED_PREFS_NAME);
	}
	
	public int getBatteryLevel() {
		// -1 separates a level that was never recorded from a stored level of 0.
		int level = getInt(KEY_STORE_BATTERY_LEVEL, -1);
		Log.v(mTag, "getBatteryLevel: " + level);
		return level;
	}

	public void setBatteryLevel(int level) {
		setInt(KEY_STORE_BATTERY_LEVEL, level);
	}

}
