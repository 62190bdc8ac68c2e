/*
 * Wraps the system TelephonyManager to report the current call state, raw or as off-hook and idle
 * tests.
 */
package org.telbelor.greenpower.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyAdapter {

	private TelephonyManager mTelephonyMgr;

	public TelephonyAdapter(Context context) {
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Each call reads the state afresh, so both tests return false while the phone is ringing.
	 */
	public boolean isOffHook() {
		return mTelephonyMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
	}
	public boolean isIdle() {
		return mTelephonyMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}
	public int getCallState() {
		return mTelephonyMgr.getCallState();
	}
		
}
