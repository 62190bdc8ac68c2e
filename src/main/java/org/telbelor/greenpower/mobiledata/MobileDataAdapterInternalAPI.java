/*
 * Toggles mobile data through the telephony service's enableDataConnectivity and
 * disableDataConnectivity calls, passing the app's package name. The enabled state comes from the
 * connection checks of MobileDataAdapterAbs rather than from a stored setting. The constructor
 * fetches the service once and runs APN cleanup. Each toggle first clears the delayed-disable flag
 * and marks the change as pending in the base class, then calls the service.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class MobileDataAdapterInternalAPI extends MobileDataAdapterAbs implements MobileDataAdapter {

    protected String mTag = this.getClass().getSimpleName();
    protected TelephonyManager mTelephonyMgr;
    /**
     * Null when TelephonyServiceAdapter cannot supply the service; isMobileDataSupported reports
     * exactly that.
     */
    private ITelephony mTelephoneService;
    private Context mContext;

    public MobileDataAdapterInternalAPI(Context context) {
        super(context);
        mContext = context;
        Log.i(mTag, "MobileDataAdapterInternalAPI");
        mTelephoneService = new TelephonyServiceAdapter().getTelephonyService(context);
        // APN cleanup failures are only logged, so the adapter is still built.
        try {
            APNAdapter apnAdapter = new APNAdapter(context);
            apnAdapter.cleanupAPN();
        } catch (Exception e) {
            Log.w(mTag, "cleanupAPN exception:" + e.getMessage());
        }
    }

    @Override
    public void enableMobileData() {
        Log.i(mTag, "enableMobileData()");
        setDisableDelayed(false);
        // Only enabling is guarded by a state check; disabling always calls the service.
        if (!this.isMobileDataEnabled()) {
            setMobileDataEnabledPending(true);
            try {
                Log.v(mTag, "enableDataConnectivity()");
                // Failures from the service call are logged and swallowed, so callers see no
                // error.
                mTelephoneService.enableDataConnectivity(mContext.getPackageName());
            } catch (Exception e) {
                Log.e(mTag, "Exception in enableMobileData: ", e);
                Log.e(mTag, "Exception: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void disableMobileData() {
        Log.i(mTag, "disableMobileData()");
        setDisableDelayed(false);
        setMobileDataDisabledPending(true);
        try {
            Log.v(mTag, "disableDataConnectivity()");
            mTelephoneService.disableDataConnectivity(mContext.getPackageName());
        } catch (Exception e) {
            Log.e(mTag, "Exception in disableMobileData: ", e);
            Log.e(mTag, "Exception: " + e.getMessage(), e);
        }
    }

    public boolean isMobileDataEnabledOrEnabling() {
        // True while connected or while the connection is still in the CONNECTING state.
        final boolean result = isMobileDataEnabled() || isMobileDataEnabling();
        Log.i(mTag, "isMobileDataEnabledOrEnabling(): " + result);
        return result;
    }

    public boolean isMobileDataEnabling() {
        return this.getState() == NetworkInfo.State.CONNECTING;
    }

    @Override
    public void onDestroy(PreferencesAdapterSingleton.ExitPauseAction okExitAction) {
        // ON leaves data on and OFF leaves it off, each acting only when the state differs; any
        // other action leaves data as it is, and the base onDestroy runs in every case.
        if (PreferencesAdapterSingleton.ExitPauseAction.ON.equals(okExitAction)) {
            if (!isMobileDataEnabled()) {
                enableMobileData();
            }
        } else if (PreferencesAdapterSingleton.ExitPauseAction.OFF.equals(okExitAction)) {
            if (isMobileDataEnabled()) {
                disableMobileData();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean isMobileDataSupported() {
        return (mTelephoneService != null);
    }

    @Override
    public boolean isMobileDataEnabled() {
        return this.isMobileDataConnected();
    }

    @Override
    public boolean isMobileDataDisabled() {
        return this.isMobileDataDisconnected();
    }


}
