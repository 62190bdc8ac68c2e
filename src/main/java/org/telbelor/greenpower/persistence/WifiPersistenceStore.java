/*
 * Saves Wi-Fi state: two flags for a manual change and a free-form pending-action string. These
 * live in a private preferences file. The flags read as false and the string as null until they
 * are set.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;

public class WifiPersistenceStore extends PersistenceStore {

	private static final String STORE_SHARED_PREFS_NAME = "wifi_store";

	private static final String KEY_STORE_WIFI_MANUALLY_DISABLED = "KEY_STORE_WIFI_MANUALLY_DISABLED";
	private static final String KEY_STORE_WIFI_MANUALLY_ENABLED = "KEY_STORE_WIFI_MANUALLY_ENABLED";
	private static final String KEY_STORE_WIFI_PENDING_ACTION = "KEY_STORE_WIFI_PENDING_ACTION";

	public WifiPersistenceStore(Context ctx) {
		super(ctx, STORE_SHARED_PREFS_NAME);
	}
	
	public boolean isWifiManuallyDisabled() {
		return getBool(KEY_STORE_WIFI_MANUALLY_DISABLED, false);
	}
	
	public void setWifiManuallyDisabled(boolean value) {
		setBool(KEY_STORE_WIFI_MANUALLY_DISABLED, value);
	}

	public boolean isWifiManuallyEnabled() {
		return getBool(KEY_STORE_WIFI_MANUALLY_ENABLED, false);
	}

	public void setWifiManuallyEnabled(boolean value) {
		setBool(KEY_STORE_WIFI_MANUALLY_ENABLED, value);
	}

	public String getPendingActionStr() {
		// A null default means "no pending action" when the key is missing or has been cleared.
		String actionStr = getString(KEY_STORE_WIFI_PENDING_ACTION, null);
		return actionStr;
	}

	/**
	 * By the SharedPreferences contract, putting a null string removes the key, so the getter then
	 * returns null again.
	 */
	public void setPendingActionStr(String value) {
		setString(KEY_STORE_WIFI_PENDING_ACTION, value);
	}

}
