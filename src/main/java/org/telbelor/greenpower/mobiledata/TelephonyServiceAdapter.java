package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

import org.telbelor.greenpower.Log;

/**
 * Reaches the phone's internal ITelephony binder through TelephonyManager's hidden getITelephony.
 */
public class TelephonyServiceAdapter {

	private String mTag = this.getClass().getSimpleName();

	/**
	 * Returns null when the phone has no telephony service or the method cannot be called.
	 */
	public ITelephony getTelephonyService(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
			// The method is not public, so it must be made accessible before it can be invoked.
			getITelephony.setAccessible(true);
			return (ITelephony) getITelephony.invoke(telephonyManager);
		} catch (Exception ex) {
			Log.w(mTag, "getTelephonyService exception: " + ex);
			return null;
		}
	}
}
