/*
 * Maps a notif id to a ready Notif whose text is the matching localized string. The description is
 * empty, and the level is MINOR unless set otherwise. The dialog id is always 1000 plus the notif
 * id; for example, 105 gives 1105.
 */
package org.telbelor.greenpower.notif;

import android.content.Context;

import org.telbelor.greenpower2.R;

public class NotifFactory {

	/**
	 * Strings are read from the given context on each call, so the result follows that context's
	 * current locale.
	 */
	public static Notif createNotif(Context context, int notifId) {
		
		Notif notif = null;
		
		// Ids without a case, such as 111, fall to default and return null, so callers must handle
		// a missing Notif.
		switch (notifId) {
		case Notif.WIFI_MANUALLY_DISABLED:
			notif = new Notif(Notif.WIFI_MANUALLY_DISABLED, 
					context.getString(R.string.notif_wifi_manually_disabled_title), 
					"", 
					1100);
			break;
		case Notif.APN_NOT_MANAGED:
			notif = new Notif(Notif.APN_NOT_MANAGED,
				context.getString(R.string.notif_apn_not_managed_title),
				"",
				1101);
			break;
		case Notif.MOBILE_DATA_MANUALLY_DISABLED:
			notif = new Notif(Notif.MOBILE_DATA_MANUALLY_DISABLED,
					context.getString(R.string.notif_mobile_data_manually_disabled_title),
					"",
					1110);
			break;
		case Notif.WIFI_NOT_MANAGED:
			notif = new Notif(Notif.WIFI_NOT_MANAGED,
					context.getString(R.string.notif_wifi_not_managed_title),
					"",
					1102);
			break;
		case Notif.AIRPLANE_MODE_ON:
			notif = new Notif(Notif.AIRPLANE_MODE_ON,
				context.getString(R.string.notif_airplane_mode_on_title),
				"",
				1105);
			break;
		// Only PAUSED and LICENSE_NOT_VALID are created with MAJOR level.
		case Notif.PAUSED:
			notif = new Notif(
					Notif.PAUSED,
					context.getString(R.string.notif_paused_title),
					"",
					1109,
					Notif.Level.MAJOR);
			break;
		/* Others */
		case Notif.LICENSE_NOT_VALID:
			notif = new Notif(
					Notif.LICENSE_NOT_VALID,
					context.getString(R.string.notif_license_not_valid_title),
					"",
					1107,
					Notif.Level.MAJOR);
			break;
		/* Enabled / disabled */
		case Notif.WIFI_MANUALLY_ENABLED:
			notif = new Notif(Notif.WIFI_MANUALLY_ENABLED,
					context.getString(R.string.notif_wifi_manually_enabled_title),
					"",
					1113);
			break;
		case Notif.MOBILE_DATA_MANUALLY_ENABLED:
			notif = new Notif(Notif.MOBILE_DATA_MANUALLY_ENABLED,
					context.getString(R.string.notif_mobile_data_manually_enabled_title),
					"",
					1112);
			break;
		default:
			break;
		}
		
		return notif;
	}

}
