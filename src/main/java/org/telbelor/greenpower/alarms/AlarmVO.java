/*
 * Holds one scheduled alarm as stored in AlarmAdapterSingleton's map: the PendingIntent needed to
 * cancel it, the action compared by isPending, its type, and its set and expiry times. No setters
 * exist, so values stay as constructed.
 */
package org.telbelor.greenpower.alarms;

import android.app.PendingIntent;

import org.telbelor.greenpower.helpers.DebugHelper;

/**
 * VO for one alarm.
 */
public class AlarmVO {

	/* Android-OS alarm */
	private PendingIntent mPendingIntent;
	/* Alarm action */
	private String mAction;
	/* Alarm type / ID */
	private AlarmAdapterSingleton.AlarmType mAlarmType;
	/* Alarm set time */
	private long mSetTime;
	/* Alarm expire time */
	private long mExpireTime;

	/**
	 * setTime is System.currentTimeMillis() when scheduled and expireTime the RTC wake-up time,
	 * both in epoch milliseconds.
	 */
	public AlarmVO(PendingIntent pendingIntent, String action, AlarmAdapterSingleton.AlarmType alarmType, long setTime, long expireTime) {
		super();
		mPendingIntent = pendingIntent;
		mAction = action;
		mAlarmType = alarmType;
		mSetTime = setTime;
		mExpireTime = expireTime;
	}

	public PendingIntent getPendingIntent() {
		return mPendingIntent;
	}

	public String getAction() {
		return mAction;
	}

	public AlarmAdapterSingleton.AlarmType getAlarmType() {
		return mAlarmType;
	}

	public long getSetTime() {
		return mSetTime;
	}

	public long getExpireTime() {
		return mExpireTime;
	}

	/**
	 * Feeds dumpAlarms' log lines, with both times formatted by DebugHelper.printTime.
	 */
	@Override
	public String toString() {
		return "action=" + mAction + ", type=" + mAlarmType + ", set=" + DebugHelper.printTime(mSetTime) + ", expire=" +
		DebugHelper.printTime(mExpireTime); 
	}

}
