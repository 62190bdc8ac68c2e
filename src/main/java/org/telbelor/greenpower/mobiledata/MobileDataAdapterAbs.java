/*
 * Holds the bookkeeping shared by mobile data adapters. It reads the connection state from
 * ConnectivityManager, keeps pending and manual-override flags in a MobileDataPersistenceStore,
 * and holds two delayed flags in memory. updateState clears these flags as the mobile connection
 * settles, and clearing a manual override also removes its notification. The store is wiped on
 * construction and in onDestroy, so each adapter starts and ends with it empty.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.notif.Notif;
import org.telbelor.greenpower.notif.NotifAdapterSingleton;
import org.telbelor.greenpower.persistence.MobileDataPersistenceStore;

/**
 * Generic implementation for the {@link MobileDataAdapter} interface.
 */
public abstract class MobileDataAdapterAbs {
	
	/** Log tag. */
	protected String mTag = getClass().getSimpleName();
	
	protected ConnectivityManager mConnectivityMgr;
	protected MobileDataPersistenceStore mPStore;
	private NotifAdapterSingleton mNotifAdapter;
	/**
	 * Kept only in fields, unlike the pending and manual flags, so they start false with each new
	 * adapter.
	 */
	private boolean mDisableDelayed;
	private boolean mEnableDelayed;
	
	protected MobileDataAdapterAbs(Context context) {
		mConnectivityMgr = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mPStore = new MobileDataPersistenceStore(context);
		// Drops any pending and manual flags already stored before this adapter starts using them.
		mPStore.clearStore();
		mNotifAdapter = NotifAdapterSingleton.getInstance(context);
	}
	
	public boolean isMobileDataConnected() {
		Log.i(mTag, "isMobileDataConnected() state:" + getState());
		return getState() == NetworkInfo.State.CONNECTED;
	}
	
	public boolean isMobileDataDisconnecting() {
		return getState() == NetworkInfo.State.DISCONNECTING;
	}
	
	public boolean isMobileDataConnecting() {
		return getState() == NetworkInfo.State.CONNECTING;
	}
	
	public boolean isMobileDataDisconnected() {
		return getState() == NetworkInfo.State.DISCONNECTED;
	}
	
	public boolean isGingerbread() {
		return false;
	}
	
	protected NetworkInfo.State getState() {
		// Falls back to UNKNOWN when there is no ConnectivityManager, no mobile NetworkInfo, or
		// the lookup throws. In those cases the connected, connecting, disconnecting and
		// disconnected checks all return false.
		NetworkInfo.State result = NetworkInfo.State.UNKNOWN;
		try {
			if (mConnectivityMgr != null) {
				NetworkInfo info =
					mConnectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null) {
					result = info.getState();
				}
			}
		}
		catch (Exception e) {
			Log.v(mTag, "Exception: " + e.getMessage());
		}
		return result;
	}
	
	protected void setMobileDataDisabledPending(boolean mobileDataDisabledPending) {
		mPStore.setMobileDataDisabledPending(mobileDataDisabledPending);
	}
	
	protected void setMobileDataEnabledPending(boolean mobileDataEnabledPending) {
		mPStore.setMobileDataEnabledPending(mobileDataEnabledPending);
	}
	
	public boolean isMobileDataDisabledPending() {
		return mPStore.isMobileDataDisabledPending();
	}
	
	public boolean isMobileDataEnabledPending() {
		return mPStore.isMobileDataEnabledPending();
	}
	
	public void setDisableDelayed(boolean disableDelayed) {
		Log.i(mTag, "setDisableDelayed(" + disableDelayed + ")");
		mDisableDelayed = disableDelayed;
	}
	
	public boolean isDisableDelayed() {
		return mDisableDelayed;
	}
	
	public void setEnableDelayed(boolean enableDelayed) {
		Log.i(mTag, "setEnableDelayed(" + enableDelayed + ")");
		mEnableDelayed = enableDelayed;
	}
	
	public boolean isEnableDelayed() {
		return mEnableDelayed;
	}
	
	@Override
	public String toString() {
		return "state = " + getState();
	}
	
	/**
	 * Stores whether mobile data was manually disabled.
	 * 
	 * @param mobileDataManuallyDisabled
	 */
	public void setMobileDataManuallyDisabled(boolean mobileDataManuallyDisabled) {
		Log.v(mTag, "setMobileDataManuallyDisabled(" + mobileDataManuallyDisabled + ")");
		mPStore.setMobileDataManuallyDisabled(mobileDataManuallyDisabled);
		
		// if turned off then remove the notif
		if (!mobileDataManuallyDisabled) {
			mNotifAdapter.removeNotif(Notif.MOBILE_DATA_MANUALLY_DISABLED);
		}
	}
	
	/**
	 * Stores whether mobile data was manually enabled.
	 * 
	 * @param mobileDataManuallyEnabled
	 * 
	 * @see #setMobileDataManuallyDisabled(boolean)
	 */
	public void setMobileDataManuallyEnabled(boolean mobileDataManuallyEnabled) {
		Log.v(mTag, "setMobileDataManuallyEnabled(" + mobileDataManuallyEnabled + ")");
		mPStore.setMobileDataManuallyEnabled(mobileDataManuallyEnabled);
		
		// if turned off then remove the notif
		if (!mobileDataManuallyEnabled) {
			mNotifAdapter.removeNotif(Notif.MOBILE_DATA_MANUALLY_ENABLED);
		}
	}
	
	public boolean isMobileDataManuallyDisabled() {
		return mPStore.isMobileDataManuallyDisabled();
	}
	
	public boolean isMobileDataManuallyEnabled() {
		return mPStore.isMobileDataManuallyEnabled();
	}
	
	public boolean isMobileDataManuallyOverridden() {
		return isMobileDataManuallyDisabled() || isMobileDataManuallyEnabled();
	}
	
	public void onDestroy() {
		mPStore.clearStore();
	}

	/**
	 * Updates internal persistent state variables when connection state changes.
	 * 
	 * @param newState
	 */
	public void updateState(final NetworkInfo.State newState) {
		// Each settled state clears both pending flags and the delayed flag for the direction it
		// completes: DISCONNECTED clears disable-delayed and CONNECTED clears enable-delayed.
		switch (newState) {
		case DISCONNECTED: // newState
			setMobileDataDisabledPending(false);
			setMobileDataEnabledPending(false);
			setDisableDelayed(false);
			// if mobile data was manually enabled and now it is disconnected
			// then clear all manual overrides
			if (mPStore.isMobileDataManuallyEnabled()) {
				setMobileDataManuallyDisabled(false);
				setMobileDataManuallyEnabled(false);
			}
			break;
		case CONNECTED: // newState
			setMobileDataDisabledPending(false);
			setMobileDataEnabledPending(false);
			setEnableDelayed(false);
			// if mobile data was manually disabled and now it is connected
			// then clear all manual overrides
			if (mPStore.isMobileDataManuallyDisabled()) {
				setMobileDataManuallyDisabled(false);
				setMobileDataManuallyEnabled(false);
			}
			break;
		case UNKNOWN: // newState
			// UNKNOWN resets all six flags, and passing false to the two manual setters also
			// removes both notifications.
			setMobileDataManuallyEnabled(false);
			setMobileDataManuallyDisabled(false);
			setMobileDataDisabledPending(false);
			setMobileDataEnabledPending(false);
			setEnableDelayed(false);
			setDisableDelayed(false);
			break;
		default: // CONNECTING / DISCONNECTING / SUSPENDED
			break;
		}
	}
}
