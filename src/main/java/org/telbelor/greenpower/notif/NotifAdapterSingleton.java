/*
 * Keeps one ongoing status-bar notification in step with a map of active Notif warnings, the
 * paused flag, day or night mode and the battery level. The constructor, addNotif and removeNotif
 * all lead into updateNotification. It picks the icons and text, skips posting when nothing
 * changed, and hands the result to buildNotification. The last posted values are cached in fields,
 * and cancelAll clears that cache. onDestroy drops the shared instance, so the next getInstance
 * starts over.
 */
package org.telbelor.greenpower.notif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PowerAdapterSingleton;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;
import org.telbelor.greenpower2.R;

public class NotifAdapterSingleton {
	private static NotifAdapterSingleton mInstance = null;
	private Context mContext = null;
	private ConfigurationSingleton mConf = null;
	private PreferencesAdapterSingleton mPreferences = null;
	private PowerAdapterSingleton mPowerAdapter = null;
	private NotificationManager mNotificationManager = null;

	public static final int NOTIFICATION_ID = 10000;

	/**
	 * Active warnings keyed by their notif id, so each id appears at most once.
	 */
	private Map<Integer, Notif> mCurrentNotifs = null;
	private String mTag = getClass().getSimpleName();
	private final String mNotifTitle;
	private int ic_notif_warn;
	private int ic_notif_warn_night;
	private int ic_notif_ok_night;
	private int ic_notif_pause;
	private int ic_notif_ok;

	private int ic_notif_warn_bat;
	private int ic_notif_warn_night_bat;
	private int ic_notif_ok_night_bat;
	private int ic_notif_pause_bat;
	private int ic_notif_ok_bat;

	private ServiceLifeCyclePersistenceStore mPStore;
	/**
	 * Together with mContentText and mLastBatteryLeft, holds what the last update computed;
	 * updateNotification compares against these to decide whether to post again.
	 */
	private int mIcon;
	private String mContentText;
	private int mLastBatteryLeft;

	private NotifAdapterSingleton(Context context) {
		mPreferences = PreferencesAdapterSingleton.getInstance(context);
		mConf = ConfigurationSingleton.getInstance(context);
		mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mCurrentNotifs = new HashMap<Integer, Notif>();
		mPStore = new ServiceLifeCyclePersistenceStore(context);
		mPowerAdapter = PowerAdapterSingleton.getInstance(context);

		// icons
		mNotifTitle = mContext.getString(R.string.app_name);
		ic_notif_warn = R.drawable.ic_notif_warn;
		ic_notif_warn_night = R.drawable.ic_notif_warn_night;
		ic_notif_ok_night = R.drawable.ic_notif_ok_night;
		ic_notif_pause = R.drawable.ic_notif_pause;
		ic_notif_ok = R.drawable.ic_notif_ok;
		ic_notif_warn_bat = R.drawable.ic_notif_warn_bat;
		ic_notif_warn_night_bat = R.drawable.ic_notif_warn_night_bat;
		ic_notif_ok_night_bat = R.drawable.ic_notif_ok_night_bat;
		ic_notif_pause_bat = R.drawable.ic_notif_pause_bat;
		ic_notif_ok_bat = R.drawable.ic_notif_ok_bat;

		// Runs last because it reads every field set above, and it posts or cancels the
		// notification as soon as the instance exists.
		updateNotification();
	}

	public static NotifAdapterSingleton getInstance(Context context) {
		if (mInstance == null) {
			// Stores the application context rather than the caller's, since the static instance
			// can outlive the caller.
			mInstance = new NotifAdapterSingleton(context.getApplicationContext());
		}
		return mInstance;
	}

	public void updateNotification() {
		updateNotification(false);
	}

	public void updateNotification(boolean forceUpdate) {
		Log.v(mTag, "updateNotification()");

		// building text
		String txt = "";

		boolean displayBattery = mPreferences.isDisplayNotifBatteryLeft();

		int batteryLeft = mPowerAdapter.getBatteryLevel();

		
		// Icon precedence: paused beats warnings, and warnings beat the plain day or night icon.
		// Each choice has a "_bat" variant, used when the battery-left preference is on.
		int smallIcon;
		int largeIcon = R.drawable.icg_launcher;
		
		// base icon depends on day / night mode
		if (mPreferences.isDay()) {
			if (displayBattery) {
				smallIcon = ic_notif_ok_bat;
			} else {
				smallIcon = ic_notif_ok;
			}
		} else {
			if (displayBattery) {
				smallIcon = ic_notif_ok_night_bat;
			} else {
				smallIcon = ic_notif_ok_night;
			}
		}

		// While paused, the warning texts are not shown at all.
		if (mPStore.isServicePaused()) {
			txt += mContext.getString(R.string.metro_mode_pause);
			if (displayBattery) {
				smallIcon = ic_notif_pause_bat;
			} else {
				smallIcon = ic_notif_pause;
			}
			largeIcon = R.drawable.icg_launcher_paused;
		} else if (mCurrentNotifs != null && !mCurrentNotifs.isEmpty()) {
			// icon is a warning
			largeIcon = R.drawable.icg_launcher_warn;
			// getting max level
			Notif.Level level = Notif.Level.MINOR;
			// Texts are joined with a trailing space in HashMap order; for example, warnings "A"
			// and "B" give "A B " or "B A ".
			for (Notif n : mCurrentNotifs.values()) {
				txt += n.getText() + " ";
				if (n.getLevel() == Notif.Level.MAJOR) {
					level = Notif.Level.MAJOR;
				}
			}
			if (mPreferences.isDay()) {
				if (displayBattery) {
					smallIcon = ic_notif_warn_bat;
				} else {
					smallIcon = ic_notif_warn;
				}
			} else {
				if (displayBattery) {
					smallIcon = ic_notif_warn_night_bat;
				} else {
					smallIcon = ic_notif_warn_night;
				}
			}
		} else {
			// No warnings
			if (mPreferences.isDay()) {
				txt += mContext.getString(R.string.metro_mode_day);
			} else {
				txt += mContext.getString(R.string.metro_mode_night);
			}
		}

		// When the display preference is off, the notification is removed instead, and cancelAll
		// resets the cache so turning the preference back on posts at once.
		if (mPreferences.isDisplayNotification()) {
			// only notify when icon, text or battery level changed, or when forced
			if (smallIcon != mIcon ||
					mContentText == null ||
					!mContentText.equals(txt) ||
					batteryLeft != mLastBatteryLeft ||
					forceUpdate) {
				// A failure while building or posting is logged and swallowed, so callers never
				// see it. The cache below is still updated, so an identical later update will not
				// retry unless forced.
				try {
					mNotificationManager.notify(
							NOTIFICATION_ID,
							buildNotification(smallIcon, largeIcon, 
									// night icon only at night and if service NOT paused
									(!mPreferences.isDay() && !mPStore.isServicePaused()),
									txt, 
									batteryLeft));
				} catch (Exception e) {
					Log.e(mTag, "mNotificationManager.notify exception: " + e, e);
				}
			}
			mIcon = smallIcon;
			mContentText = txt;
			mLastBatteryLeft = batteryLeft;
		} else {
			cancelAll();
		}
	}

	public void refreshLocale() {
		if (mCurrentNotifs != null) {
			// Iterates over a copy of the keys because the loop writes back into the same map.
			// Each warning is rebuilt from its id so its text comes from the current locale's
			// resources, but the notification only changes on the next updateNotification.
			Set<Integer> set = new HashSet<>(mCurrentNotifs.keySet());
			for (Integer notifId : set) {
				mCurrentNotifs.remove(notifId);
				mCurrentNotifs.put(notifId, NotifFactory.createNotif(mContext, notifId));
			}
		}
	}

	public void addNotif(Notif notif) {
		Log.d(mTag, "addNotif(): " + notif.getNotifId());
		// A second Notif with an existing id is ignored and the first instance is kept; the
		// notification is refreshed either way.
		if (!mCurrentNotifs.containsKey(notif.getNotifId())) {
			Log.d(mTag, "adding notif in list");
			mCurrentNotifs.put(notif.getNotifId(), notif);
		} else {
			Log.d(mTag, "notif allready in list");
		}

		updateNotification();
	}

	public void removeNotif(int notifId) {
		Log.d(mTag, "removeNotif(): " + notifId);
		mCurrentNotifs.remove(notifId);
		updateNotification();
	}

	public void cancelAll() {
		// make sure the next update always notifies again
		mIcon = 0;
		// A null mContentText alone forces the next post, so mLastBatteryLeft needs no reset.
		mContentText = null;
		mNotificationManager.cancelAll();
	}

	public Collection<Notif> getAllNotif() {
		// Returns the map's live values view, so later addNotif or removeNotif calls show through
		// it.
		return mCurrentNotifs.values();
	}

	private Notification buildNotification(int smallIcon, int largeIcon, boolean isNightIcon, String contentText, int batLeft) {

		Notification notification = null;

		// intent to get back to the app on click
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(mContext, GreenPowerActivity.class)
		.setAction(GreenPowerService.ACTION_NOTIFICATION_UPDATE), 0);

		// making title take into account the battery level
		String notifTitle = batLeft + "% - " + mNotifTitle;

		// The title carries the battery level; for example, batLeft 57 gives "57% - " followed by
		// the app name.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(mContext);
		// Passes the battery percentage as the drawable level, so a level-list small icon can
		// reflect it.
		mBuilder.setSmallIcon(smallIcon, batLeft);
		mBuilder.setTicker(mNotifTitle);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setContentText(contentText);
		mBuilder.setContentTitle(notifTitle);
		// Ongoing means the user cannot swipe the notification away. Only-alert-once keeps
		// repeated notify calls on the same id silent.
		mBuilder.setOngoing(true);
		mBuilder.setOnlyAlertOnce(true);

		RemoteViews rm = new RemoteViews(mContext.getPackageName(), R.layout.notif_layout);
		rm.setTextViewText(R.id.title, notifTitle);
		rm.setTextViewText(R.id.text, contentText);
		rm.setImageViewResource(R.id.image, largeIcon);

		// The pause and resume buttons exist only with the CUSTOM_NOTIF feature. The pause row and
		// the play icon are shown one at a time, depending on the paused state.
		if (mConf.hasFeature(ConfigurationSingleton.Feature.CUSTOM_NOTIF)) {

			if (mPStore.isServicePaused()) {
				rm.setViewVisibility(R.id.notif_ll_pause, View.GONE);
				rm.setViewVisibility(R.id.notif_icon_play, View.VISIBLE);
			} else {
				rm.setViewVisibility(R.id.notif_ll_pause, View.VISIBLE);
				rm.setViewVisibility(R.id.notif_icon_play, View.GONE);
			}

			// All three service PendingIntents use request code 0 but have different actions, so
			// Android keeps them as separate intents.
			PendingIntent stopServiceForOne = PendingIntent.getService(mContext, 0,
					new Intent(mContext, GreenPowerService.class)
			.setAction(GreenPowerService.ACTION_NOTIF_PAUSE_OFF), 0);
			rm.setOnClickPendingIntent(R.id.notif_icon_pause_off, stopServiceForOne);

			PendingIntent restartServiceForOne = PendingIntent.getService(mContext, 0,
					new Intent(mContext, GreenPowerService.class)
			.setAction(GreenPowerService.ACTION_NOTIF_PAUSE_ON), 0);
			rm.setOnClickPendingIntent(R.id.notif_icon_pause_on, restartServiceForOne);

			PendingIntent resumeService = PendingIntent.getService(mContext, 0,
					new Intent(mContext, GreenPowerService.class)
			.setAction(GreenPowerService.ACTION_NOTIF_RESUME), 0);
			rm.setOnClickPendingIntent(R.id.notif_icon_play, resumeService);
		} else {
			rm.setViewVisibility(R.id.notif_action_ll, View.GONE);
		}
		
		if (isNightIcon) {
			rm.setViewVisibility(R.id.night_icon, View.VISIBLE);
		} else {
			rm.setViewVisibility(R.id.night_icon, View.GONE);
		}

		mBuilder.setContent(rm);
		notification = mBuilder.getNotification();

		return notification;
	}

	/**
	 * Removes the posted notification, forgets every warning and drops the shared instance; the
	 * next getInstance then builds a new instance and posts again immediately.
	 */
	public void onDestroy() {
		cancelAll();
		mCurrentNotifs.clear();
		mInstance = null;
	}

}
