package org.telbelor.greenpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.concurrent.BlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the system's part around the app under Robolectric: hands every service start that the
 * app makes to the one running GreenPowerService, fires its alarms, and waits until the service's
 * own queue thread is done.
 */
public final class AppHost {

	/**
	 * Names are relative to org.telbelor.greenpower. Class.forName fails the test if a listed
	 * class is missing.
	 */
	private static final String[] SINGLETONS = { "configuration.ConfigurationSingleton", "PreferencesAdapterSingleton",
			"PowerAdapterSingleton", "alarms.AlarmAdapterSingleton", "notif.NotifAdapterSingleton",
			"apps.AppsAdapterSingleton", "sync.SyncAdapterSingleton", "location.LocationAdapterNewSingleton" };

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ServiceController<GreenPowerService> mService;
	private int mStartId;

	/**
	 * Each Robolectric test has a new application: the singletons of an earlier one are dropped. The
	 * battery state is the sticky broadcast that a phone keeps.
	 */
	public AppHost(int batteryLevel, boolean plugged) throws Exception {
		// A scale of 100 makes the level a percentage; for example, 42 shows as 42%.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
		for (String name : SINGLETONS) {
			for (Field field : Class.forName("org.telbelor.greenpower." + name).getDeclaredFields()) {
				// Only a static field named mInstance is cleared; classes without one are left as
				// they are.
				if (Modifier.isStatic(field.getModifiers()) && field.getName().equals("mInstance")) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/**
	 * No traffic to wait for; and Robolectric has no tethering service, so the hotspot check, which
	 * would block there, stays off.
	 */
	public void switchOffTrafficAndHotspotChecks() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("KEY_CHECK_TRAFFIC", false)
				.putBoolean("KEY_WIFI_HOTSPOT_CHECK", false).commit();
	}

	/** Hands the pending service starts to the service, creating it on the first one. */
	public void run() throws Exception {
		ShadowApplication app = shadowOf(mApp);
		// Stops after three idle rounds in a row, or after 1000 rounds, so a service that keeps
		// restarting itself cannot hang the test.
		for (int round = 0, quiet = 0; quiet < 3 && round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent start = app.getNextStartedService();
			// Starts aimed at any other service are taken off the queue and dropped.
			if (start != null && GreenPowerService.class.getName().equals(start.getComponent().getClassName())) {
				if (mService == null) {
					// The service is created once, with the first start intent; later starts reuse
					// it, as the system does.
					mService = Robolectric.buildService(GreenPowerService.class, start).create();
				}
				// Start ids go up from 1 with each start.
				mService.get().onStartCommand(start, 0, ++mStartId);
				quiet = 0;
			} else if (start == null && queueIdle()) {
				quiet++;
			} else {
				// The queue thread is still working, so this round waits and does not count as
				// idle.
				Thread.sleep(10);
			}
		}
	}

	/** Moves the clock past the 5 s after which a new service makes its first pass, and runs it. */
	public void runFirstPass() throws Exception {
		// 6 s is safely past the 5 s delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		run();
	}

	/** Moves the clock to the alarm set for this action, fires it and runs what it starts. */
	public void fireAlarm(String action) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				// The clock never moves backward when the alarm time has already passed.
				SystemClock.setCurrentTimeMillis(Math.max(alarm.triggerAtTime, System.currentTimeMillis()));
				alarms.fireAlarm(alarm);
				run();
				return;
			}
		}
		throw new AssertionError("No alarm set for " + action);
	}

	private boolean queueIdle() throws Exception {
		// With no service there is nothing queued.
		if (mService == null) {
			return true;
		}
		BlockingQueue<?> queue = (BlockingQueue<?>) read("mIntentQueue");
		Thread consumer = (Thread) read("mQueueConsumerThread");
		// idle only while the consumer waits in take(), not while it handles an intent
		boolean waitsForIntent = false;
		// A snapshot of the consumer's stack; a consume frame means it is handling an intent.
		for (StackTraceElement frame : consumer.getStackTrace()) {
			if (frame.getMethodName().equals("consume")) {
				return false;
			}
			waitsForIntent |= frame.getMethodName().equals("take");
		}
		// Both conditions are needed: a thread that has left take() but not yet reached consume is
		// not idle.
		return waitsForIntent && queue.isEmpty();
	}

	private Object read(String name) throws Exception {
		Field field = GreenPowerService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(mService.get());
	}
}
