/*
 * Switches Wi-Fi on and off through WifiManager and answers questions about its state and signal,
 * and about the hotspot and USB tethering. The last two use reflection on methods not in the
 * public API. Before asking for a change, enableWifi and disableWifi record a pending action and
 * clear the manual-override flags in WifiPersistenceStore. updatePendingAndManual, fed with the
 * state that follows, clears the pending action again and drops a manual flag the new state
 * contradicts. These flags sit in the store rather than in fields, and onDestroy wipes it;
 * mEnableDelayed lives only in memory.
 */
package org.telbelor.greenpower;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

import org.telbelor.greenpower.persistence.WifiPersistenceStore;

public class WifiAdapter {

  /**
   * Only stored and returned by its setter and getter; nothing else in this class reads it.
   */
  private boolean mEnableDelayed;
  private String mTag = this.getClass().getSimpleName();

  private WifiManager mWifiMgr;
  private ContentResolver mContentResolver;
  
  /**
   * Hotspot state codes. The two positive defaults are replaced in the constructor by
   * WifiManager's own fields when reflection finds them. They are static, so every instance shares
   * the values read last.
   */
  private static int WIFI_AP_STATE_UNKNOWN = -1;
  private static int WIFI_AP_STATE_ENABLING = 2;
  private static int WIFI_AP_STATE_ENABLED = 3;

  /**
   * Names indexed by hotspot state code, used for logging only; a code outside 0 to 4 throws
   * there, and the caller falls back to the raw number.
   */
  private final String WIFI_STATE_TEXTSTATE[] = { "DISABLING", "DISABLED",
          "ENABLING", "ENABLED", "FAILED" };

  private WifiPersistenceStore mPStore;

  private ConnectivityManager mCM;

  /**
   * Stored as its name string in the persistence store, so renaming a constant makes old stored
   * values read back as NONE.
   */
  public enum PendingAction {
    ENABLED_PENDING,
    DISABLED_PENDING,
    NONE
  }

  public enum WifiSetting {
    ON,
    OFF,
    UNDEFINED
  }

  public WifiAdapter(Context context) {

    mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    mContentResolver = context.getApplicationContext().getContentResolver();
    
    mPStore = new WifiPersistenceStore(context);
        
    try  {
      // A failure here leaves mCM null, which later makes isUSBTetheringEnabled catch the error
      // and report false.
      mCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    catch (Exception e) {
      Log.e(mTag,"Exception retrieving ConnectivityManager: " + e.getMessage());
    }
    try {
      // Reads hidden fields by name. If either lookup fails the defaults stay, and ENABLED may
      // already have been overwritten when ENABLING fails.
      WIFI_AP_STATE_ENABLED = Class.forName("android.net.wifi.WifiManager")
              .getField("WIFI_AP_STATE_ENABLED").getInt(null);
      WIFI_AP_STATE_ENABLING = Class.forName("android.net.wifi.WifiManager")
              .getField("WIFI_AP_STATE_ENABLING").getInt(null);
    } catch (Exception e) {
      Log.e(mTag, "Exception: " + e.getMessage());
    }
    Log.v(mTag, "WIFI_AP_STATE_ENABLED: " + WIFI_AP_STATE_ENABLED
            + ", WIFI_AP_STATE_ENABLING: " + WIFI_AP_STATE_ENABLING);

  } // end of constructor

  /**
   * True only when Wi-Fi is enabled and the supplicant has completed association; a missing
   * WifiManager or connection info gives false.
   */
  public boolean isWifiConnected() {
    boolean result = false;

    boolean enabled = isWifiEnabled();
    Log.v(mTag, "isWifiConnected enabled: " + enabled);
    if (!enabled) {
      result = false;
    }
    else {
      if (mWifiMgr != null) {
        WifiInfo info = mWifiMgr.getConnectionInfo();
        if (info != null) {
          SupplicantState supplicantState = info.getSupplicantState();
          if (supplicantState == SupplicantState.COMPLETED) {
            result = true;
          }
          else {
            result = false;
          }

          Log.v(mTag, "isWifiConnected supplicantState: " + supplicantState);
        }
      }
    }
    Log.v(mTag, "isWifiConnected returns " + result);
    return result;
  }

  public boolean enableWifi() {
    boolean result = true;
    // Clearing both manual flags first means a programmatic switch ends any user override in
    // either direction.
    mPStore.setWifiManuallyEnabled(false);
    mPStore.setWifiManuallyDisabled(false);
    Log.v(mTag, "enableWifi begins. isWifiEnabling=" + isWifiStateEnabling()
            + ", isWifiDisabling=" + isWifiStateDisabling());
    // without a WifiManager there is nothing to do
    if (mWifiMgr != null) {

      // Skips the request and returns false when Wi-Fi is already on or on the way. Otherwise it
      // marks ENABLED_PENDING before the call, so the pending state shows during the switch until
      // updatePendingAndManual sees a settled state.
      if (!isWifiEnabled() && !isWifiStateEnabling()) {
        setWifiPendingAction(PendingAction.ENABLED_PENDING);
        try {
          result = mWifiMgr.setWifiEnabled(true);
          Log.v(mTag, "Wifi enabling success=" + result);
        }
        catch (Exception e) {
          Log.w(mTag, "Exception turning on WiFi: " + e);
        }
      }
      else {
        Log.v(mTag, "Wifi enabling skipped");
        result = false;
      }
    }
    Log.v(mTag, "enableWifi ends");
    return result;
  }

  public boolean disableWifi() {
    boolean result = true;

    Log.v(mTag, "disableWifi begins. isWifiStateEnabling="
            + isWifiStateEnabling() + ", isWifiStateDisabling="
            + isWifiStateDisabling());

    mPStore.setWifiManuallyEnabled(false);
    mPStore.setWifiManuallyDisabled(false);
    
    if (mWifiMgr != null) {
      // Acts in both ENABLED and ENABLING, so a switch-on still in progress is reversed;
      // DISABLED_PENDING is recorded before the call for the same reason as in enableWifi.
      if (isWifiEnabledOrEnabling()) {
        setWifiPendingAction(PendingAction.DISABLED_PENDING);
        try {
          result = mWifiMgr.setWifiEnabled(false);
        }
        catch (Exception e) {
          Log.w(mTag, "Exception turning off WiFi: " + e);
        }
        Log.v(mTag, "Wifi disabling success=" + result);
      }
      else {
        Log.v(mTag, "Wifi disabling skipped");
        result = false;
      }
    }
    Log.v(mTag, "disableWifi ends");
    return result;
  }

  public boolean isWifiEnabled() {
    boolean result = false;
    if (mWifiMgr != null) {
      result = mWifiMgr.isWifiEnabled();
    }
    return result;
  }

  public String getWifiStateStr() {
    return getWifiStateStr(mWifiMgr.getWifiState());
  }

  public boolean isWifiStateEnabling() {
    return WifiManager.WIFI_STATE_ENABLING == mWifiMgr.getWifiState();
  }

  public boolean isWifiStateDisabling() {
    return mWifiMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLING;
  }

  public boolean isWifiEnabledOrEnabling() {
    int state = mWifiMgr.getWifiState();
    return WifiManager.WIFI_STATE_ENABLED == state || WifiManager.WIFI_STATE_ENABLING == state;
  }

  /**
   * Parses the stored name with valueOf; null, empty or unrecognised strings all give NONE.
   */
  private PendingAction getPendingAction() {
    String pendingActionStr = mPStore.getPendingActionStr();
    PendingAction pendingAction = PendingAction.NONE;
    if (pendingActionStr != null) {
      try {
        if (! "".equals(pendingActionStr)) {
          pendingAction = PendingAction.valueOf(pendingActionStr);
        }
        else {
          pendingAction = PendingAction.NONE;
        }
      }
      catch (Exception e) {
        // unknown value: keep NONE
      }
    }
    Log.v(mTag, "getPendingAction: " + pendingAction);
    return pendingAction;
  }

  public boolean isWifiEnabledPending() {
    return PendingAction.ENABLED_PENDING == getPendingAction();
  }

  public boolean isWifiDisabledPending() {
    return PendingAction.DISABLED_PENDING == getPendingAction();
  }

  private void setWifiPendingAction(PendingAction pendingAction) {
    Log.v(mTag, "setWifiPendingAction(" + pendingAction + ")");
    mPStore.setPendingActionStr(pendingAction.toString());
  }

  /**
   * A settled state ends any pending action. On DISABLED a manual enable is dropped, since Wi-Fi
   * is now off, and on ENABLED a manual disable is dropped; a manual flag that matches the new
   * state stays. UNKNOWN clears everything, while ENABLING, DISABLING or other codes change
   * nothing.
   */
  public void updatePendingAndManual(int wifiState) {
    switch (wifiState) {    
    case (WifiManager.WIFI_STATE_DISABLED):
      setWifiPendingAction(PendingAction.NONE);
      if (mPStore.isWifiManuallyEnabled()) {
        mPStore.setWifiManuallyDisabled(false);
        mPStore.setWifiManuallyEnabled(false); 
      }
      break;

    case (WifiManager.WIFI_STATE_ENABLED):
      setWifiPendingAction(PendingAction.NONE);
      if (mPStore.isWifiManuallyDisabled()) {
        mPStore.setWifiManuallyDisabled(false);
        mPStore.setWifiManuallyEnabled(false); 
      }
      break;

    case (WifiManager.WIFI_STATE_UNKNOWN):
      setWifiPendingAction(PendingAction.NONE);
      mPStore.setWifiManuallyEnabled(false);
      mPStore.setWifiManuallyDisabled(false);
      break;
            
    default:

    }
  }

  /**
   * Gives the constant's name for the five known states and the bare number otherwise, so 7 gives
   * "7".
   */
  public static String getWifiStateStr(int wifiState) {
    String debugStr = "";
    //TODO: change to enum
    switch (wifiState) {
    case WifiManager.WIFI_STATE_DISABLING:
      debugStr = "WIFI_STATE_DISABLING";
      break;
    case WifiManager.WIFI_STATE_DISABLED:
      debugStr = "WIFI_STATE_DISABLED";
      break;
    case WifiManager.WIFI_STATE_ENABLING:
      debugStr = "WIFI_STATE_ENABLING";
      break;
    case WifiManager.WIFI_STATE_ENABLED:
      debugStr = "WIFI_STATE_ENABLED";
      break;
    case WifiManager.WIFI_STATE_UNKNOWN:
      debugStr = "WIFI_STATE_UNKNOWN";
      break;
    default:
      debugStr = "" + wifiState;
      break;
    }
    return debugStr;
  }

  public int getSignalPercent() {
    int percent = 100;

    try  {

      WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
      // calculateSignalLevel with 20 levels returns 0 to 19, so (level + 1) * 5 lies between 5 and
      // 100; level 9 gives 50. If anything throws, 100 is returned.
      percent = (WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 20) + 1) * 5; //return a number between 0 and 100
      Log.d(mTag, "getSignalPercent(): rssi:" + wifiInfo.getRssi() + ", percent:" + percent);

    }
    catch (Exception e) {
      Log.e(mTag, "getSignalPercent exception: " + e.getMessage());
    }
    return percent;
  }

  public boolean isHotSpotActive() {

    boolean result = false;

    Log.v(mTag, "isHotSpotActive begins");
    try {
      // A failed reflective lookup leaves the state at -1, which matches neither code, so the
      // answer is false.
      int wifiAPstate = getWifiAPState();
      result = wifiAPstate == WIFI_AP_STATE_ENABLED
              || wifiAPstate == WIFI_AP_STATE_ENABLING;

    }
    catch (Exception e) {
      Log.e(mTag, "isHotSpotActive: " + e.getMessage());
    }
    Log.v(mTag, "isHotSpotActive ends: " + result);
    return result;
  }

  public boolean isUSBTetheringEnabled() {

    boolean result = false;
    try {
      // Calls getTetheredIfaces by reflection and treats a non-empty list with a non-null first
      // name as tethering on; any failure gives false.
      Method method = mCM.getClass().getMethod("getTetheredIfaces");
      String[] available = (String[]) method.invoke(mCM);
      result = available != null && available.length > 0
              && available[0] != null;
    }
    catch (Exception e) {
      Log.w(mTag, "Exception: " + e.getMessage(), e);
    }

    Log.v(mTag, "isUSBTetheringEnabled: " + result);
    return result;
  }


  private int getWifiAPState() {
    int state = WIFI_AP_STATE_UNKNOWN;

    try {
      // The boxed result is unboxed to int; a missing method or a failed call leaves
      // WIFI_AP_STATE_UNKNOWN.
      Method getWifiApStateMethod = mWifiMgr.getClass().getMethod(
              "getWifiApState");
      state = (Integer) getWifiApStateMethod.invoke(mWifiMgr);
    }
    catch (Exception e) {
      Log.e(mTag, "Exception: " + e.getMessage(), e);
    }
    try {
      Log.v(mTag, "getWifiAPState ends state= "
              + (state == WIFI_AP_STATE_UNKNOWN ? "UNKNOWN"
              : WIFI_STATE_TEXTSTATE[state]));
    }
    catch (Exception e) {
      Log.v(mTag, "getWifiAPState ends state= " + state);
    }
    return state;
  }
  
  public void onDestroy( PreferencesAdapterSingleton.ExitPauseAction exitPauseAction) {
    Log.v(mTag, "onDestroy begins");
    // ON turns Wi-Fi on if it is off, OFF turns it off if it is on, and other actions leave it
    // alone. clearStore then wipes the pending action either call just wrote, along with the
    // manual flags.
    if (PreferencesAdapterSingleton.ExitPauseAction.ON.equals(exitPauseAction)) {
      if (!isWifiEnabled()) {
        enableWifi();
      }
    } else
    if (PreferencesAdapterSingleton.ExitPauseAction.OFF.equals(exitPauseAction)) {
      if (isWifiEnabled()) {
        disableWifi();
      }
    }
    
    //on exit reset pending actions
    mPStore.clearStore();    
    Log.v(mTag, "onDestroy ends");
  }
  
  /**
   * @return WifiInfo obj containing connection informations, null in case of failure
   */
  public WifiInfo getWifiInfo() {
    // Any exception is swallowed and null is returned, so callers must test the result.
    WifiInfo info = null;
    try
    {
      info = mWifiMgr.getConnectionInfo();
    }
    catch (Exception e)
    {
      ;
    }
    return info;
  }

  public void setEnableDelayed(boolean enableDelayed) {
    Log.i(mTag, "setEnableDelayed(" + enableDelayed + ")");
    mEnableDelayed = enableDelayed;
  }

  public boolean isEnableDelayed() {
    return mEnableDelayed;
  }
  
  public boolean isWifiManuallyDisabled() {
    return mPStore.isWifiManuallyDisabled();
  }
  
  public boolean isWifiManuallyEnabled() {
    return mPStore.isWifiManuallyEnabled();
  }
  
  public void setWifiManuallyDisabled(boolean wifiManuallyDisabled) {
    Log.i(mTag, "setWifiManuallyDisabled(" + wifiManuallyDisabled + ")");
    mPStore.setWifiManuallyDisabled(wifiManuallyDisabled);
  }
  
  public void setWifiManuallyEnabled (boolean wifiManuallyEnabled) {
    Log.i(mTag, "setWifiManuallyEnabled(" + wifiManuallyEnabled + ")");
    mPStore.setWifiManuallyEnabled(wifiManuallyEnabled);
  }

  /**
   * True while the store records that the user forced Wi-Fi either way.
   */
  public boolean isWifiManuallyOverridden() {
    return isWifiManuallyEnabled() || isWifiManuallyDisabled();
  }

} // end of class
