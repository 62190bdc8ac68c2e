/*
 * Saves Bluetooth state in its own preferences file. This covers three device counts (paired, any
 * and connected) and two flags (whether Bluetooth setup has run, and whether it was switched on by
 * a call). Each value has a setter and a getter that pair on one key. Counts read as 0 and flags
 * as false until they are first written. Most accessors log the value they read or write.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;

import org.telbelor.greenpower.Log;

public class BluetoothPersistenceStore extends PersistenceStore {

	private String mTag = this.getClass().getSimpleName();
	
	private static final String STORE_SHARED_PREFS_NAME = "bluetooth_pstore";

	/**
	 * Each key names one value inside this file, so the same key strings in another store's file
	 * do not clash with these.
	 */
	private static final String KEY_STORE_BT_PAIRED_NB = "KEY_STORE_BT_PAIRED_NB";
	private static final String KEY_STORE_BT_ANY_NB = "KEY_STORE_BT_ANY_NB";
	private static final String KEY_STORE_BT_INIT_DONE = "KEY_STORE_BT_INIT_DONE";
	private static final String KEY_STORE_BT_ENABLED_BY_CALL = "KEY_STORE_BT_ENABLED_BY_CALL";
	private static final String KEY_STORE_BT_CONNECTED_NB = "KEY_STORE_BT_CONNECTED_NB";
	
	public BluetoothPersistenceStore(Context ctx) {
		super(ctx, STORE_SHARED_PREFS_NAME);
	}
	
	public void setFoundPairedDevices(int devices) {
		setInt(KEY_STORE_BT_PAIRED_NB, devices);
	}

	public void setFoundAnyDevices(int devices) {
		setInt(KEY_STORE_BT_ANY_NB, devices);
	}

	public void setFoundConnectedDevices(int devices) {
		setInt(KEY_STORE_BT_CONNECTED_NB, devices);
	}

	/**
	 * Takes a boxed Boolean that is unboxed when stored, so only true or false reach the file.
	 */
	public void setBTInitDone(Boolean isDone) {
		setBool(KEY_STORE_BT_INIT_DONE, isDone);
		Log.v(mTag, "setBTInitDone(" + isDone + ")");
	}
	
	public int getFoundAnyDevices() {
		int res = getInt(KEY_STORE_BT_ANY_NB, 0);
		Log.v(mTag, "getFoundAnyDevices: " + res);
		return res;
	}

	public int getFoundPairedDevices() {
		int res = getInt(KEY_STORE_BT_PAIRED_NB, 0);
		Log.v(mTag, "getFoundPairedDevices: " + res);
		return res;
	}
	
	public int getFoundConnectedDevices() {
		int res = getInt(KEY_STORE_BT_CONNECTED_NB , 0);
		Log.v(mTag, "getFoundConnectedDevices: " + res);
		return res;
	}

	/**
	 * Returns a boxed Boolean made from the stored primitive, so it is never null here.
	 */
	public Boolean isBTInitDone() {
		Boolean res = getBool(KEY_STORE_BT_INIT_DONE, false);
		Log.v(mTag, "isBTInitDone: " + res);
		return res;
	}
	
	public void setEnabledByCall(boolean enabledByCall) {
		setBool(KEY_STORE_BT_ENABLED_BY_CALL, enabledByCall);
		Log.v(mTag, "setEnabledByCall(" + enabledByCall + ")");
	}

	public Boolean isEnabledByCall() {
		Boolean res = getBool(KEY_STORE_BT_ENABLED_BY_CALL, false);
		Log.v(mTag, "isEnabledByCall: " + res);
		return res;
	}
}
