/*
 * Stand-in for Google Play services' availability check: the stand-in fused location of
 * LocationServices is always there, so it reports itself available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// This stub always gives SUCCESS. The real check can report missing services.
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
