/*
 * Stores whether the service is paused and a long time value for the last intent. Both are kept in
 * a private preferences file, and they read as false and 0 until first set.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;

import org.telbelor.greenpower.Log;

public class ServiceLifeCyclePersistenceStore extends PersistenceStore {

	private String mTag = this.getClass().getSimpleName();
	
	private static final String STORE_SHARED_PREFS_NAME = "service_store";
	private static final String KEY_STORE_SERVICE_PAUSED = "KEY_STORE_SERVICE_PAUSED";
	private static final String KEY_STORE_LAST_INTENT_TIME = "KEY_STORE_LAST_INTENT_TIME";
	
	public ServiceLifeCyclePersistenceStore(Context ctx) {
		super(ctx, STORE_SHARED_PREFS_NAME);
	}
	
	/**
	 * Never having paused reads as false, so a fresh or cleared store counts as running.
	 */
	public boolean isServicePaused() {
		boolean paused = getBool(KEY_STORE_SERVICE_PAUSED, false);
		return paused;
	}

	public void setServicePaused(boolean paused) {
		Log.v(mTag, "setServicePaused: " + paused);
		setBool(KEY_STORE_SERVICE_PAUSED, paused);
	}

	public void setLastIntentTime(long now) {
		setLong(KEY_STORE_LAST_INTENT_TIME, now);
	}

	public long getLastIntentTime() {
		// 0 is returned when nothing is stored. Callers cannot tell that apart from a stored 0.
		return getLong(KEY_STORE_LAST_INTENT_TIME, 0);
	}
}
