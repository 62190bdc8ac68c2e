/*
 * Base class for the typed stores. It opens a SharedPreferences file whose name each subclass
 * passes in, then offers protected int, long, boolean and String getters and setters on it. Every
 * setter opens an editor, puts one value and commits it at once. clearStore removes every key in
 * that file.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import org.telbelor.greenpower.Log;

public abstract class PersistenceStore {

	private String mTag = this.getClass().getSimpleName();
	
	private SharedPreferences mStoreSharedPrefs;
	
	/**
	 * MODE_PRIVATE keeps the file readable only by this app. Stores built with the same name share
	 * one file.
	 */
	protected PersistenceStore(Context ctx, String sharedPrefsName) {
		mStoreSharedPrefs = ctx.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
	}
	protected int getInt(String key, int defaultValue) {
		int val = mStoreSharedPrefs.getInt(key, defaultValue);
		return val;
	}

	protected void setInt(String key, int value) {
		// commit writes synchronously before returning, so a getter called right after sees the
		// new value.
		mStoreSharedPrefs.edit().putInt(key, value).commit();
	}
	
	protected void setLong(String key, long value) {
		mStoreSharedPrefs.edit().putLong(key, value).commit();
	}
	
	protected long getLong(String key, long defaultValue) {
		long val = mStoreSharedPrefs.getLong(key, defaultValue);
		return val;
	}

	protected boolean getBool(String key, Boolean defaultVal) {
		return mStoreSharedPrefs.getBoolean(key, defaultVal);
	}
	
	protected void setBool(String key, Boolean value) {
		mStoreSharedPrefs.edit().putBoolean(key, value).commit();
	}

	protected String getString(String key, String defaultVal) {
		return mStoreSharedPrefs.getString(key, defaultVal);
	}

	protected void setString(String key, String value) {
		mStoreSharedPrefs.edit().putString(key, value).commit();
	}
	
	/**
	 * Only this subclass's file is cleared; the other stores keep their values.
	 */
	public void clearStore() {
		Log.v(mTag, "clearStore: " + getClass().getSimpleName());
		mStoreSharedPrefs.edit().clear().commit();
	}

}
