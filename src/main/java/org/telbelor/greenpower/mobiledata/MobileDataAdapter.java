/*
 * Contract for switching mobile data and tracking it. It covers enable and disable requests,
 * checks of the connection state, pending and manual-override flags, delayed-action flags,
 * updateState for connection changes, and onDestroy. MobileDataAdapterAPN implements it,
 * inheriting the shared bookkeeping from MobileDataAdapterAbs.
 */
package org.telbelor.greenpower.mobiledata;

import android.net.NetworkInfo;

import org.telbelor.greenpower.PreferencesAdapterSingleton;

public interface MobileDataAdapter {
	
	boolean isGingerbread();
	
	void enableMobileData();
	void disableMobileData();
	
	boolean isMobileDataSupported();
	boolean isMobileDataEnabled();
	boolean isMobileDataDisabled();
	
	boolean isMobileDataEnabledPending();
	boolean isMobileDataDisabledPending();
	
	void setMobileDataManuallyEnabled(boolean mobileDataManuallyEnabled);
	void setMobileDataManuallyDisabled(boolean mobileDataManuallyDisabled);
	
	boolean isMobileDataManuallyEnabled();
	boolean isMobileDataManuallyDisabled();
	
	boolean isMobileDataManuallyOverridden();

	void updateState(NetworkInfo.State state);
	
	boolean isMobileDataConnected();
	boolean isMobileDataConnecting();
	boolean isMobileDataDisconnecting();

	void setDisableDelayed(boolean disableDelayed);
	boolean isDisableDelayed();
	
	void setEnableDelayed(boolean enableDelayed);
	boolean isEnableDelayed();
	
	void onDestroy(PreferencesAdapterSingleton.ExitPauseAction pauseAction);
}
