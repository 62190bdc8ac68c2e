package org.telbelor.greenpower.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;

/**
 * Receiver class for all Android-OS alarms.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Receives only the actions that AlarmAdapterSingleton registers.
	 */
	private String mTag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Extract alarm action & type
		String action = intent.getAction();
		String alarmType = intent.getStringExtra(AlarmAdapterSingleton.EXTRA_ALARM_TYPE);
		Log.d(mTag, "onReceive() alarm action=" + action + ", type=" + alarmType);
		// Broadcasts without the type extra are not from setAlarm and are dropped before parsing.
		if ((action == null) || (alarmType == null)) {
			Log.w(mTag, "onReceive() ignoring alarm without action or type");
			return;
		}
		AlarmAdapterSingleton.AlarmType type;
		try {
			// Parses the extra written by setAlarm; a name that is no longer in the enum is
			// ignored.
			type = AlarmAdapterSingleton.AlarmType.valueOf(alarmType);
		} catch (IllegalArgumentException e) {
			Log.w(mTag, "onReceive() ignoring unknown alarm type: " + alarmType);
			return;
		}
		// Creates a fresh singleton if none exists; its map is then empty, so the alarm is treated
		// as not pending.
		AlarmAdapterSingleton alarmAdapterSingleton = AlarmAdapterSingleton.getInstance(context);
		// Only handle alarms that have been set and are still pending
		if (!alarmAdapterSingleton.isPending(action, type)) {
			Log.w(mTag, "onReceive() ignoring alarm that is not pending: " + action + ", " + alarmType);
			return;
		}
		// Cancel the alarm, as it has just expired, i.e. indicated the correct date/time
		alarmAdapterSingleton.cancelAlarm(type);
		// Forward the alarm action to the service
		Intent svc = new Intent(context, GreenPowerService.class).setAction(action);
		context.startService(svc); 
	}

}
