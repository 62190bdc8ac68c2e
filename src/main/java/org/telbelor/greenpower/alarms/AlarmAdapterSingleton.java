/*
 * Keeps one process-wide instance that schedules wake-up alarms through the system AlarmManager
 * and records each pending alarm in a map keyed by its AlarmType. setAlarm first cancels any alarm
 * of the same type, so at most one alarm per type is pending; cancelAlarm and cancelAllAlarms
 * remove alarms from both the system and the map. registerAlarmReceiver must run before alarms can
 * be delivered: AlarmReceiver then checks isPending, cancels the fired type and forwards its
 * action to GreenPowerService. onDestroy cancels everything, unregisters the receiver and drops
 * the instance, so the next getInstance builds a new one.
 */
package org.telbelor.greenpower.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.helpers.DebugHelper;

/**
 * Singleton that encapsulates access to a Android-OS's alarm features.
 */
public class AlarmAdapterSingleton {

	/* Singleton instance */
	private static AlarmAdapterSingleton mInstance;

	private String mTag = getClass().getSimpleName();

	/**
	 * Fetched once from the first context; all scheduling and cancelling goes through it.
	 */
	private AlarmManager mAlarmManager;

	/* Alarm receiver */
	private AlarmReceiver mAlarmsReceiver;

	/* Map that holds all pending alarms */
	private HashMap<AlarmType, AlarmVO> mAlarmsMap;

	/**
	 * Context from the call that created the instance; contexts passed to later getInstance calls
	 * are ignored until onDestroy clears the instance.
	 */
	private Context mContext;

	/* Alarm Types */
	public enum AlarmType {
		/**
		 * Used as map keys: each type has at most one pending alarm, so a second setAlarm with the
		 * same type replaces the first even when the actions differ.
		 */
		ALARM_REGULAR, ALARM_SCREEN_UNLOCK, ALARM_WIFI_CONNECTION_TIMEOUT, ALARM_WIFI_ENABLE_DELAYED, 
		ALARM_DAY_NIGHT_CHANGE, ALARM_BLUETOOTH_CHECK, ALARM_CHECK_MOBILE_DATA_CONNECTED, 
    ALARM_SYNC_START, ACTION_ALARM_END_MOTION_SENSOR, ALARM_LOCATION_UPDATE_EXPIRED, 
    ALARM_HEARTBEAT
	}

	/* Alarm actions */
	public static final String ACTION_ALARM_LOCATION_UPDATE_EXPIRED = "ACTION_ALARM_LOCATION_UPDATE_EXPIRED";
  public static final String ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED = "ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED";
	public static final String ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED = "ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED";
	public static final String ACTION_ALARM_CHANGE_DAY_NIGHT = "ACTION_ALARM_CHANGE_DAY_NIGHT";
	public static final String ACTION_ALARM_TO_TURN_ON_WIRELESS = "ACTION_ALARM_TO_TURN_ON_WIRELESS";
	public static final String ACTION_ALARM_TO_TURN_OFF_WIRELESS = "ACTION_ALARM_TO_TURN_OFF_WIRELESS";
	public static final String ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT = "ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT";
	public static final String ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT = "ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT";
	public static final String ACTION_ALARM_BT_CHECK = "ACTION_ALARM_BT_CHECK";
	public static final String ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED = "ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED";
	public static final String ACTION_ALARM_SYNC_START = "ACTION_ALARM_SYNC_START";
  public static final String ACTION_ALARM_CHECK_TRAFFIC = "ACTION_ALARM_CHECK_TRAFFIC";
  public static final String ACTION_ALARM_HEARTBEAT = "ACTION_ALARM_HEARTBEAT";

	/* Extras */
	protected static final String EXTRA_ALARM_TYPE = "EXTRA_ALARM_TYPE";

	/* Intent filter*/
	final static IntentFilter filter = new IntentFilter();

	/**
	 * Private constructor.
	 */
	private AlarmAdapterSingleton(Context context) {
		mContext = context;
		// Get alarm manager to set alarm
		mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mAlarmsMap = new HashMap<AlarmType, AlarmVO>();
	}

	/**
	 * Get the singleton instance.
	 */
	public static AlarmAdapterSingleton getInstance(Context context) {
		// Created on first use; after onDestroy nulls the field, the next call builds a fresh
		// instance with that caller's context.
		if (mInstance == null) {
			mInstance = new AlarmAdapterSingleton(context);
		}
		return mInstance;
	}

	/**
	 * Register receiver for alarms.
	 */
	public void registerAlarmReceiver() {
		try {
			Log.i(mTag, "registerAlarmReceiver()");
			mAlarmsReceiver = new AlarmReceiver();
			// The filter is static, so every instance shares it; an action not added here is never
			// delivered to the dynamically registered receiver.
			filter.addAction(ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED);
			filter.addAction(ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED);
			filter.addAction(ACTION_ALARM_CHANGE_DAY_NIGHT);
			filter.addAction(ACTION_ALARM_TO_TURN_ON_WIRELESS);
			filter.addAction(ACTION_ALARM_TO_TURN_OFF_WIRELESS);
			filter.addAction(ACTION_ALARM_CHECK_TRAFFIC);
			filter.addAction(ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT);
			filter.addAction(ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT);
			filter.addAction(ACTION_ALARM_BT_CHECK);
			filter.addAction(ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED);
			filter.addAction(ACTION_ALARM_LOCATION_UPDATE_EXPIRED);
			filter.addAction(ACTION_ALARM_SYNC_START);
      filter.addAction(ACTION_ALARM_HEARTBEAT);
			// Until this succeeds no alarm reaches AlarmReceiver; a failure is only logged.
			mContext.registerReceiver(mAlarmsReceiver, filter);
		} catch (Exception e) {
			Log.e(mTag, "registerAlarmReceiver exception:" + e);
		}
	}

	/**
	 * Unregister alarm receiver.
	 */
	public void unRegisterAlarmReceiver() {
		try {
			// Unregistering a receiver that was never registered or was already removed throws;
			// that case is logged and ignored.
			mContext.unregisterReceiver(mAlarmsReceiver);
		} catch (Exception e) {
			Log.w(mTag, "unRegisterAlarmReceiver exception:" + e);
		}
	}

	/**
	 * Kill method.
	 */
	public void onDestroy() {
		// Cancel all alarms 
		cancelAllAlarms();
		// Unregister receiver
		unRegisterAlarmReceiver();
		// Nullify the singleton pointer to enable a fresh restart
		mInstance = null;
	}

	/**
	 * Set an alarm.
	 */
	public void setAlarm(long expireTime, AlarmType alarmType, String action) {
		// expireTime is wall-clock milliseconds since the epoch, as RTC_WAKEUP below expects, and
		// the device is woken when it passes.
		Log.i(mTag, "setAlarm() type: " + alarmType + ", expireTime: " + DebugHelper.printTime(expireTime));
		// Cancel existing alarm with the same type
		cancelAlarm(alarmType);
		Intent intent = new Intent(action);
		// Pinning the package limits the broadcast to receivers in this app.
		intent.setPackage(mContext.getPackageName());
		// FLAG_RECEIVER_FOREGROUND raises the broadcast's priority and exists only from API 16,
		// hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		}
		// Add alarm type - the alarm receiver can retrieve the type from the intent
		intent.putExtra(EXTRA_ALARM_TYPE, alarmType.toString());
		// Create alarm intent
		PendingIntent pendingAlarm = PendingIntent.getBroadcast(mContext, 1, intent, 0);
		// Set alarm
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, expireTime, pendingAlarm);
		// Create VO for alarm
		AlarmVO alarm = new AlarmVO(pendingAlarm, action, alarmType, System.currentTimeMillis(), expireTime);
		// Add alarm to map of pending alarms
		mAlarmsMap.put(alarmType, alarm);
		// Dumped after the map update so the log shows the new alarm.
		dumpAlarms();
	}

	/**
	 * Print all alarms in pending map.
	 */
	private void dumpAlarms() {
		try {
			// String building is skipped when logging is off, and any exception during the dump is
			// swallowed so logging cannot disturb scheduling.
			if (Log.isLoggingEnabled()) {
				Log.i(mTag, "dumpAlarms()");
				for (Map.Entry<AlarmType, AlarmVO> entry : mAlarmsMap.entrySet()) {
					AlarmVO alarm = entry.getValue();
					Log.i(mTag, "Alarm: " + alarm.toString());
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Cancel alarm with given type.
	 */
	public void cancelAlarm(AlarmType alarmType) {
		Log.i(mTag, "cancelAlarm(): " + alarmType);
		try {
			// A null type does nothing.
			if (alarmType != null) {
				// Only alarms recorded in the map can be cancelled; a type without an entry is a
				// silent no-op, which is the normal case when setAlarm schedules a type for the
				// first time.
				if ((mAlarmManager != null) && (mAlarmsMap.containsKey(alarmType)) && 	(mAlarmsMap.get(alarmType) != null)) {
					// Cancel the Android alarm
					mAlarmManager.cancel(mAlarmsMap.get(alarmType).getPendingIntent());
					// Remove alarm from map of pending alarms
					mAlarmsMap.remove(alarmType);
					dumpAlarms();
				}
			}
		} catch (Exception e) {
			Log.w(mTag, "cancelAlarm() exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Cancel all alarms.
	 */
	public void cancelAllAlarms() {
		Log.i(mTag, "cancelAllAlarms()");
		// Each cancel has its own try, so one failing entry does not stop the rest.
		for (Map.Entry<AlarmType, AlarmVO> entry : mAlarmsMap.entrySet()) {
			try {
				AlarmVO alarm = entry.getValue();
				mAlarmManager.cancel(alarm.getPendingIntent());
			} catch (Exception e) {
				Log.w(mTag, "cancelAllAlarms() exception: " + e.getMessage(), e);
			}
		}
		// Cleared after the loop rather than removed inside it, because removing entries while
		// iterating entrySet would break the iteration.
		mAlarmsMap.clear();
		dumpAlarms();
	}


	/**
	 *  Check if there is a pending alarm.
	 */
	public boolean isPending(String pAction, AlarmType pAlarmType) {
		boolean isPending = false;

		dumpAlarms();
		try {
			// Pending means an entry exists for the type and its stored action equals pAction; for
			// example, after setAlarm(t, ALARM_HEARTBEAT, ACTION_ALARM_HEARTBEAT) this returns
			// true for ACTION_ALARM_HEARTBEAT but false for ACTION_ALARM_SYNC_START, and a null
			// pAction with an existing entry throws, is caught and returns false.
			AlarmVO alarm = mAlarmsMap.get(pAlarmType);
			if ((alarm != null) && (pAction.equals(alarm.getAction())))
				isPending = true;
		}
		catch (Exception e) {
			Log.w(mTag, "isPending() exception: " + e.getMessage());
		}
		Log.v(mTag, "isPending() returns: " + isPending);
		return isPending;
	}

}
