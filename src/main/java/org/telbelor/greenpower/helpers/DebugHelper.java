/*
 * Builds diagnostic text and log output: formatted times and durations, device build and telephony
 * fields, rows of the System and Secure settings tables (plus Global from API 17), and the
 * contents of an intent. Apart from the constructor, all work is gated on Log.isLoggingEnabled().
 * When logging is off, every call returns an empty string or does nothing, so nothing is queried
 * or formatted. dumpSettings joins the private helpers in a fixed order of sections. The
 * constructor fetches the TelephonyManager that getTelephonySettings reads.
 */
package org.telbelor.greenpower.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;

import org.telbelor.greenpower.Log;

public class DebugHelper {
	private String mTag = this.getClass().getSimpleName();
	private Context mContext;
	private TelephonyManager mTelephonyManager;

	public DebugHelper(Context context) {
		mContext = context;
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Formats in the device's default time zone, unlike printDuration, as day/month and 24-hour
	 * time with no year.
	 */
	public static String printTime(long milli) {
		String result = "";
		if (Log.isLoggingEnabled()) {
			GregorianCalendar cal = new GregorianCalendar();

			cal.setTime(new Date(milli));

			SimpleDateFormat formatter = null;

			formatter = new SimpleDateFormat("dd/MM HH:mm:ss");
			result = formatter.format(cal.getTime());
		}

		return result;
	}

	/**
	 * Formats the value as hours, minutes and seconds in UTC, so no zone offset shifts it: 90000
	 * ms gives "00:01:30", 3900000 ms (65 minutes) gives "01:05:00".
	 */
	public static String printDuration(long milli) {
		String result = "";
		if (Log.isLoggingEnabled()) {
			GregorianCalendar cal = new GregorianCalendar();

			cal.setTime(new Date(milli));

			SimpleDateFormat formatter = null;

			// Only the hour of day is printed, so a duration of 24 hours or more wraps: 90000000
			// ms (25 hours) gives "01:00:00".
			formatter = new SimpleDateFormat("HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = formatter.format(cal.getTime());
		}

		return result;
	}

	/**
	 * Each line is key=value ending in a newline, so the result can be appended straight after a
	 * section header.
	 */
	private String getBuildInfo() {
		String result = "";
		if (Log.isLoggingEnabled()) {
			result += "BOARD=" + Build.BOARD + "\n";
			result += "BRAND=" + Build.BRAND + "\n";
			result += "DEVICE=" + Build.DEVICE + "\n";
			result += "MANUFACTURER=" + Build.MANUFACTURER + "\n";
			result += "MODEL=" + Build.MODEL + "\n";
			result += "PRODUCT=" + Build.PRODUCT + "\n";
			result += "VERSION.CODENAME=" + Build.VERSION.CODENAME + "\n";
			result += "VERSION.RELEASE=" + Build.VERSION.RELEASE + "\n";
			result += "VERSION.SDK_INT=" + Build.VERSION.SDK_INT + "\n";
		}

		return result;
	}

	private String getTelephonySettings() {
		String result = "";
		if (Log.isLoggingEnabled()) {
			result += "getNetworkCountryIso=" + mTelephonyManager.getNetworkCountryIso() + "\n";
			result += "getNetworkOperator=" + mTelephonyManager.getNetworkOperator() + "\n";
			result += "getNetworkOperatorName=" + mTelephonyManager.getNetworkOperatorName() + "\n";
			// Network and phone types are printed as their raw integer constants, not as names.
			result += "getNetworkType=" + mTelephonyManager.getNetworkType() + "\n";
			result += "getPhoneType=" + mTelephonyManager.getPhoneType() + "\n";
			result += "getSimCountryIso=" + mTelephonyManager.getSimCountryIso() + "\n";
			result += "getSimOperator=" + mTelephonyManager.getSimOperator() + "\n";
			result += "getSimOperatorName=" + mTelephonyManager.getSimOperatorName() + "\n";
		}
		return result;
	}

	/**
	 * Same as dumpSettings with both sections requested.
	 */
	public String dumpAllSettings() {
		return dumpSettings(true, true);
	}

	/**
	 * Settings.Global exists only from API 17; the lint warning is silenced because the runtime
	 * version check below guards that use.
	 */
	@SuppressLint("NewApi")
	public String dumpSettings(boolean dumpAPN, boolean dumpSettings)
	{
		String result = "";

		if (Log.isLoggingEnabled()) {
			Log.d(mTag, "dumpAllSettings()");

			result += "*** System settings report ***\n";

			// Build info
			result += "Device Build-----------------------\n";
			result += getBuildInfo();

			// Telephony settings
			result += "Telephony Settings -----------------------\n";
			result += getTelephonySettings();

			// System, Secure and Global settings (if supported)
			if (dumpSettings) {
				result += "System settings (" + Settings.System.CONTENT_URI + ") -----------------------\n";
				result += dumpContentUri(Settings.System.CONTENT_URI) + "\n\n";

				result += "Secure settings (" + Settings.Secure.CONTENT_URI + ") -----------------------\n";
				result += dumpContentUri(Settings.Secure.CONTENT_URI) + "\n\n";

				result += "Build: " + Build.VERSION.SDK_INT + "\n";
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {	// API 17

					result += "Global settings (" + Settings.Global.CONTENT_URI + ") -----------------------\n";
					result += dumpContentUri(Settings.Global.CONTENT_URI) + "\n\n";
				}

				result += "***************************\n\n";
			}

			// APN header (if needed)
			if (dumpAPN) {
				result += "All APN -----------------------\n";
			}
		}

		return result;
	}

	/**
	 * Queries the table for the _id, name and value columns and appends one "name = value" line
	 * per row. Indices 1 and 2 follow that projection order. A null cursor or an empty table
	 * yields an empty string. If an exception is thrown, it is logged and the rows collected so
	 * far are returned.
	 */
	private String dumpContentUri(Uri uri) {
		String result = "";
		if (Log.isLoggingEnabled()) {
			Cursor cursor = null;

			try {
				cursor = mContext.getContentResolver().query(uri, new String[] { "_id", "name", "value" }, null,
						null, null);

				if (null != cursor && cursor.moveToFirst()) {
					String name, value;
					do {
						name = cursor.getString(1);
						value = cursor.getString(2);
						result += name + " = " + value + "\n";
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				Log.e(mTag, "Exception: " + e.getMessage(), e);
			} finally {
				// Running in finally, the close happens on both the normal path and the exception
				// path.
				if (cursor != null)
					cursor.close();
			}
		}

		return result;
	}

	/**
	 * Logs one verbose line per extra, then the categories, component, data string and flags. It
	 * uses a fixed tag because a static method cannot reach mTag. If reading a single extra
	 * throws, only its key is logged and the loop goes on. Any other exception inside the try ends
	 * the dump silently.
	 */
	public static void dumpExtras(Intent intent) {
		if (Log.isLoggingEnabled()) {
			final String TAG = "GPDebug";
			Log.d(TAG, "Dumping extras");
			final Bundle b = intent.getExtras();
			try {
				if (b != null) {
					for (final String key : b.keySet()) {
						try {
							Object value = b.get(key);
							Log.v(TAG, "KEY=" + key + ", VALUE=" + value);
						} catch (Exception e) {
							Log.v(TAG, "" + key);
						}
					}
				}
				final Set<String> categories = intent.getCategories();
				if (categories != null) {
					for (final String category : categories) {
						try {
							Log.v(TAG, "CAT=" + category);
						} catch (Exception e) {

						}
					}
				}
				// The component is null for an implicit intent, so flattenToString is called only
				// when one is set.
				Log.v(TAG, "COM=" + (intent.getComponent() == null ? null : intent.getComponent().flattenToString()));
				Log.v(TAG, "DAT=" + intent.getDataString());
				Log.v(TAG, "FLG=" + intent.getFlags());
			} catch (Exception e) {

			}
		}
	}
}
