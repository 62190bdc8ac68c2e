/*
 * Toggles mobile data for the factory's Gingerbread-to-pre-Lollipop range by calling the
 * getMobileDataEnabled and setMobileDataEnabled methods of the base class's ConnectivityManager
 * through reflection. Reading gives three results: true, false, or null when reflection fails.
 * isMobileDataEnabled and isMobileDataDisabled each match only their own value, so after a failed
 * read both report false. Setting reads the current value first and invokes the setter only when
 * it differs. The constructor runs APNAdapter.cleanupAPN first and only logs its failures.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class MobileDataAdapterInternalAPINew extends MobileDataAdapterAbs implements MobileDataAdapter {

    protected String mTag = this.getClass().getSimpleName();

    public MobileDataAdapterInternalAPINew(Context context) {
        super(context);
        Log.i(mTag, "MobileDataAdapterInternalAPINew");
        try {
            APNAdapter apnAdapter = new APNAdapter(context);
            apnAdapter.cleanupAPN();
        } catch (Exception e) {
            Log.w(mTag, "cleanupAPN exception:" + e.getMessage());
        }
    }

    private Boolean getInternalMobileData() {
        Boolean result = null;
        try {
            // Uses the runtime class of the manager, so getDeclaredMethod finds only methods
            // declared on that exact class, not inherited ones.
            Class<?> iConnectivityManagerClass = Class.forName(mConnectivityMgr.getClass().getName());
            Method methodGetMobileDataEnabled = iConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            if (methodGetMobileDataEnabled != null) {
                methodGetMobileDataEnabled.setAccessible(true);
                // A failed lookup or invoke lands in the catch and leaves null.
                result = (Boolean) methodGetMobileDataEnabled.invoke(mConnectivityMgr);
            }
        } catch (Exception e) {
            Log.e(mTag, "getInternalMobileData() exception: " + e.getMessage(), e);
        }
        Log.v(mTag, "getInternalMobileData returns: " + result);
        return result;
    }

    private void setInternalMobileData(boolean toBeEnabled) {
        Log.v(mTag, "setInternalMobileData(" + toBeEnabled + ")");
        try {
            Class<?> iConnectivityManagerClass = Class.forName(mConnectivityMgr.getClass().getName());
            // Reads the current value so the setter runs only on a real change: current true and
            // request false invokes it, current true and request true does nothing, and null skips
            // it.
            Boolean mobileDataEnabled = getInternalMobileData();
            if ((mobileDataEnabled!=null) && (mobileDataEnabled != toBeEnabled)) {
                Method methodSetMobileDataEnabled = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                Log.v(mTag, "methodSetMobileDataEnabled=" + methodSetMobileDataEnabled);
                if (methodSetMobileDataEnabled != null) {
                    methodSetMobileDataEnabled.setAccessible(true);
                    Log.v(mTag, "invoking setMobileDataEnabled begin");
                    methodSetMobileDataEnabled.invoke(mConnectivityMgr, toBeEnabled);
                    Log.v(mTag, "invoking setMobileDataEnabled end");
                }

            }
        } catch (Exception e) {
            Log.e(mTag, "Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void enableMobileData() {
        Log.i(mTag, "enableMobileData()");
        setDisableDelayed(false);
        // A null reading counts as not enabled here, but setInternalMobileData then skips the
        // setter anyway.
        if (!this.isMobileDataEnabled()) {
            setMobileDataEnabledPending(true);
            try {
                Log.v(mTag, "enableMobileData()");
                setInternalMobileData(true);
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
        // The disable is marked pending even when setInternalMobileData does nothing because data
        // is already off.
        setMobileDataDisabledPending(true);
        try {
            Log.v(mTag, "disableMobileData()");
            setInternalMobileData(false);
        } catch (Exception e) {
            Log.e(mTag, "Exception in disableMobileData: ", e);
            Log.e(mTag, "Exception: " + e.getMessage(), e);
        }
    }

    public boolean isMobileDataEnabling() {
        return this.getState() == NetworkInfo.State.CONNECTING;
    }

    @Override
    public void onDestroy(PreferencesAdapterSingleton.ExitPauseAction okExitAction) {
        if (PreferencesAdapterSingleton.ExitPauseAction.ON.equals(okExitAction)) {
            if (!this.isMobileDataEnabled()) {
                enableMobileData();
            }
        } else if (PreferencesAdapterSingleton.ExitPauseAction.OFF.equals(okExitAction)) {
            // OFF disables without checking first; the check inside setInternalMobileData still
            // avoids a redundant setter call.
            disableMobileData();
        }

        super.onDestroy();
    }

    @Override
    public boolean isMobileDataSupported() {
        boolean result = false;
        try {
            // Exceptions give false and are logged only at verbose level.
            if (this.mConnectivityMgr != null) {
                // Null means no mobile network exists.
                NetworkInfo ni = this.mConnectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (ni != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.v(mTag, "Exception: " + e.getMessage());
        }
        Log.v(mTag, "isMobileDataSupported: " + result);
        return result;
    }

    @Override
    public boolean isMobileDataEnabled() {
        return Boolean.TRUE.equals(this.getInternalMobileData());
    }

    @Override
    public boolean isMobileDataDisabled() {
        // Also false when the reading is null, so this is not simply the negation of
        // isMobileDataEnabled.
        return Boolean.FALSE.equals(this.getInternalMobileData());
    }
}
