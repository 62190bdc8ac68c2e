/*
 * Turns location on or off by choosing a mechanism from the running API level. From API 23 and
 * from API 17 it delegates to separate SystemSettingsAdapter methods. Below 17 it only sends a
 * broadcast with one of the two action strings, and whatever receives that broadcast makes the
 * change. enableGPS and disableGPS differ only in the flag or action they pass.
 */
package org.telbelor.greenpower.gps;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.SystemSettingsAdapter;

public class GPSAdapter {
	public static final String ACTION_GPS_OFF = "org.telbelor.greenpower.gps.intent.ACTION_GPS_OFF";
	public static final String ACTION_GPS_ON = "org.telbelor.greenpower.gps.intent.ACTION_GPS_ON";
	private String mTag = this.getClass().getSimpleName();
	private Context mContext;
	private SystemSettingsAdapter mSystemSettings;

	public GPSAdapter(Context context) {
		mContext = context;
		mSystemSettings = new SystemSettingsAdapter(context);
	}

	public void enableGPS() {
		// The checks run newest first, so a device on API 23 or later never reaches the API 17
		// branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	// API 23
			mSystemSettings.setGPSMode_SDK23(true);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17
			mSystemSettings.setGPSMode_SDK17(true);
		} else {
			Log.e(mTag, "sending broadcast to enable GPS");
			Intent enableGPS = new Intent(ACTION_GPS_ON);
			mContext.sendBroadcast(enableGPS);
		}
	}

	public void disableGPS() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	// API 23
			mSystemSettings.setGPSMode_SDK23(false);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17
			mSystemSettings.setGPSMode_SDK17(false);
		} else {
			Log.e(mTag, "sending broadcast to disable GPS");
			Intent disableGPS = new Intent(ACTION_GPS_OFF);
			mContext.sendBroadcast(disableGPS);
		}
	}
}
