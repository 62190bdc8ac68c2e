/*
 * Static helpers that read integer extras from battery and Wi-Fi broadcast intents.
 */
package org.telbelor.greenpower.helpers;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

public class IntentHelper {
    public static int getBatteryPlugged(Intent intent) {
        return intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED);
    }

    public static int getWifiState(Intent intent) {
        return intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
    }

    /**
     * Unlike the other two, this reads the extra directly with a default of 0. An intent with no
     * extras therefore returns 0 instead of failing on a null Bundle.
     */
    public static int getBatteryLevel(Intent intent) {
        return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }
}
