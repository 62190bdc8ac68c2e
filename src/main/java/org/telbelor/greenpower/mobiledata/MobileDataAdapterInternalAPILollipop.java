/*
 * Toggles mobile data on Lollipop and later by running "service call phone <code>" shell commands
 * through RootAdapter. Each code is the binder transaction number of an ITelephony method, found
 * by reflection when the object is built. On the first Lollipop release it calls setDataEnabled
 * with an i32 argument; from the next release on it calls enableDataConnectivity or
 * disableDataConnectivity with no argument. The enabled state comes from getDataEnabled over the
 * same path and is parsed from the command output. isMobileDataSupported instead asks
 * ConnectivityManager whether a mobile network exists.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.lang.reflect.Field;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.root.RootAdapter;

public class MobileDataAdapterInternalAPILollipop extends MobileDataAdapterAbs implements MobileDataAdapter {

    protected String mTag = this.getClass().getSimpleName();

    /**
     * Transaction codes are read once in the constructor; each stays -1 when its TRANSACTION_
     * field was not found.
     */
    private final int mServiceCodeSetDataEnabled;
    private final int mServiceCodeGetDataEnabled;
    private final int mServiceCodeEnableDataConnectivity;

    private final int mServiceCodeDisableDataConnectivity;
    private final String mServiceName;
    /**
     * Set for Lollipop MR1 and later, and selects setInternalMobileData_5_1 over
     * setInternalMobileData_5_0.
     */
    private final boolean isAndroid_5_1;

    public MobileDataAdapterInternalAPILollipop(Context context) {
        super(context);
        Log.i(mTag, "MobileDataAdapterInternalAPILollipop constructor");
        isAndroid_5_1 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
        final String interfaceName = "com.android.internal.telephony.ITelephony";
        mServiceCodeSetDataEnabled = getServiceMethodCode(interfaceName, "setDataEnabled");
        mServiceCodeGetDataEnabled = getServiceMethodCode(interfaceName, "getDataEnabled");
        mServiceCodeEnableDataConnectivity = getServiceMethodCode(interfaceName, "enableDataConnectivity");
        mServiceCodeDisableDataConnectivity = getServiceMethodCode(interfaceName, "disableDataConnectivity");
        Log.e(mTag, "mServiceCodeSetDataEnabled: " + mServiceCodeSetDataEnabled);
        Log.e(mTag, "mServiceCodeGetDataEnabled: " + mServiceCodeGetDataEnabled);
        Log.e(mTag, "mServiceCodeEnableDataConnectivity: " + mServiceCodeEnableDataConnectivity);
        Log.e(mTag, "mServiceCodeDisableDataConnectivity: " + mServiceCodeDisableDataConnectivity);
        mServiceName = this.getServiceName(interfaceName);
    }

    // Looks up the binder transaction code of the given interface method via its stub's TRANSACTION_ field.
    private int getServiceMethodCode(String interfaceName, String methodName) {
        // -1 is returned when no matching field exists or reflection throws.
        int result = -1;
        try {
            final Class<?> classToInvestigate = Class.forName(interfaceName);
            Class[] innerClasses = classToInvestigate.getDeclaredClasses();

            String fieldName = null;

            if (innerClasses != null) {
                // Scans every nested class of the interface, where the AIDL-generated Stub keeps
                // its TRANSACTION_ constants, and stops at the first exact name match, e.g.
                // TRANSACTION_getDataEnabled for getDataEnabled.
                for (Class c : innerClasses) {

                    Field[] aClassFields = c.getDeclaredFields();
                    if (aClassFields != null) {
                        for (Field f : aClassFields) {
                            fieldName = f.getName();
                            if ((fieldName != null) && (fieldName.startsWith("TRANSACTION_"))) {
                                if (fieldName.equals("TRANSACTION_" + methodName)) {
                                    f.setAccessible(true);
                                    // The constant is static, so the object passed to getInt is
                                    // not used.
                                    result = f.getInt(f);
                                    break;
                                }
                            }
                        }
                    }
                    // Leaves the outer loop as well once a code is found.
                    if (result != -1) break;
                }
            }
        } catch (Exception ex) {
            Log.w(mTag, "getServiceMethodCode (" + methodName + ") exception: " + ex.getMessage(), ex);
        }
        Log.v(mTag, "getServiceMethodCode (" + methodName + ") returns: " + result);
        return result;
    }

    /**
     * Always returns the telephony service name "phone"; the interface name is not used.
     */
    private String getServiceName(String interfaceName) {
        return "phone";
    }

    private Boolean getInternalMobileData() {
        final StringBuilder command = new StringBuilder();
        boolean result = false;
        try {
            // With a getDataEnabled code of N, this runs "service call phone N".
            command.append("service call ").append(mServiceName).append(" ").append(this.mServiceCodeGetDataEnabled);
            final String response = RootAdapter.runAsRoot(command.toString());
            if (response != null) {
                // Any "1" in the reply counts as enabled; a null reply or an exception leaves
                // false, so this never returns null.
                result = response.contains("1");
            } else {
                result = false;
            }
        } catch (Exception e) {
            Log.w(mTag, "Exception: " + e.getMessage(), e);
        }
        Log.v(mTag, "getInternalMobileData returns: " + result);
        return result;
    }

    private void setInternalMobileData_5_0(boolean toBeEnabled) {
        Log.v(mTag, "setInternalMobileData_5_0(" + toBeEnabled + ")");
        final StringBuilder command = new StringBuilder();

        final int enable = toBeEnabled ? 1 : 0;
        try {
            // Enabling with a setDataEnabled code of N runs "service call phone N i32 1";
            // disabling sends "i32 0".
            command.append("service call ").append(mServiceName).append(" ").append(this.mServiceCodeSetDataEnabled)
                    .append(" i32 ").append(enable);
            RootAdapter.runAsRoot(command.toString());
        } catch (Exception e) {
            Log.w(mTag, "Exception: " + e.getMessage(), e);
        }
    }

    private void setInternalMobileData_5_1(boolean toBeEnabled) {
        Log.v(mTag, "setInternalMobileData_5_1(" + toBeEnabled + ")");
        final StringBuilder command = new StringBuilder();

        try {
            // No argument is sent, because the chosen transaction itself carries the on or off
            // meaning.
            final int serviceCodeAction = (toBeEnabled) ? this.mServiceCodeEnableDataConnectivity
                    : this.mServiceCodeDisableDataConnectivity;
            command.append("service call ").append(mServiceName).append(" ").append(serviceCodeAction);
            RootAdapter.runAsRoot(command.toString());
        } catch (Exception e) {
            Log.w(mTag, "Exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void enableMobileData() {
        this.setDisableDelayed(false);
        // Calls the service only when getDataEnabled does not already report enabled.
        if (!this.isMobileDataEnabled()) {
            this.setMobileDataEnabledPending(true);
            try {
                if (isAndroid_5_1) {
                    setInternalMobileData_5_1(true);
                } else {
                    setInternalMobileData_5_0(true);
                }
            } catch (Exception e) {
                Log.w(mTag, "Exception in enableMobileData: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void disableMobileData() {
        setDisableDelayed(false);
        // The disable command is sent even when data is already off.
        setMobileDataDisabledPending(true);
        try {
            if (isAndroid_5_1) {
                setInternalMobileData_5_1(false);
            } else {
                setInternalMobileData_5_0(false);
            }
        } catch (Exception e) {
            Log.w(mTag, "Exception in disableMobileData: " + e.getMessage(), e);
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
            // Unlike ON, OFF disables without first checking the current state.
            disableMobileData();
        }

        super.onDestroy();
    }

    @Override
    public boolean isMobileDataSupported() {
        boolean result = false;
        try {
            // Without a ConnectivityManager the device counts as unsupported; exceptions also give
            // false.
            if (this.mConnectivityMgr != null) {
                // A null NetworkInfo means the device has no mobile network.
                NetworkInfo ni = this.mConnectivityMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (ni != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            Log.w(mTag, "Exception: " + e.getMessage());
        }
        Log.v(mTag, "isMobileDataSupported: " + result);
        return result;
    }

    @Override
    public boolean isMobileDataEnabled() {
        // Each call runs a fresh root command through getInternalMobileData.
        return Boolean.TRUE.equals(this.getInternalMobileData());
    }

    @Override
    public boolean isMobileDataDisabled() {
        // Because getInternalMobileData never returns null, this is always the opposite of
        // isMobileDataEnabled.
        return Boolean.FALSE.equals(this.getInternalMobileData());
    }
}
