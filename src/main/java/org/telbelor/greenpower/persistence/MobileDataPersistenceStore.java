/*
 * Keeps four separate mobile-data flags, manually disabled, manually enabled, disabled pending and
 * enabled pending, in a private preferences file. Every getter returns false until its key has
 * been written. Every setter writes only its own key, so several flags can be true at once unless
 * callers clear the others.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;

public class MobileDataPersistenceStore extends PersistenceStore {

	private static final String STORE_SHARED_PREFS_NAME = "mobiledata_store";

	private static final String KEY_STORE_DATA_MANUALLY_DISABLED = "KEY_STORE_DATA_MANUALLY_DISABLED";
	private static final String KEY_STORE_DATA_MANUALLY_ENABLED = "KEY_STORE_DATA_MANUALLY_ENABLED";
	private static final String KEY_STORE_DATA_DISABLED_PENDING = "KEY_STORE_DATA_DISABLED_PENDING";
	private static final String KEY_STORE_DATA_ENABLED_PENDING = "KEY_STORE_DATA_ENABLED_PENDING";

	public MobileDataPersistenceStore(Context ctx) {
		super(ctx, STORE_SHARED_PREFS_NAME);
	}

	/**
	 * False by default means an empty or cleared store reads as no manual change and nothing
	 * pending.
	 */
	public boolean isMobileDataManuallyDisabled() {
		return getBool(KEY_STORE_DATA_MANUALLY_DISABLED, false);
	}

	public boolean isMobileDataManuallyEnabled() {
		return getBool(KEY_STORE_DATA_MANUALLY_ENABLED, false);
	}

	public boolean isMobileDataEnabledPending() {
		return getBool(KEY_STORE_DATA_ENABLED_PENDING, false);
	}

	public boolean isMobileDataDisabledPending() {
		return getBool(KEY_STORE_DATA_DISABLED_PENDING, false);
	}

	public void setMobileDataManuallyDisabled(boolean value) {
		setBool(KEY_STORE_DATA_MANUALLY_DISABLED, value);
	}

	public void setMobileDataManuallyEnabled(boolean value) {
		setBool(KEY_STORE_DATA_MANUALLY_ENABLED, value);
	}

	/**
	 * The write is committed at once, so a value set here can be read back straight after by
	 * another store instance on the same file.
	 */
	public void setMobileDataDisabledPending(boolean value) {
		setBool(KEY_STORE_DATA_DISABLED_PENDING, value);
	}

	public void setMobileDataEnabledPending(boolean value) {
		setBool(KEY_STORE_DATA_ENABLED_PENDING, value);
	}
}
