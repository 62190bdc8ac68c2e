package org.telbelor.greenpower.helpers;

import android.content.Intent;
import android.os.BatteryManager;

public class IntentHelper {
    /**
     * Throws if the intent has no extras; a missing key gives 0.
     */
    public static int getBatteryPlugged(Intent intent) {
        return intent.getExtras().getInt("plugged");
    }

    public static int getWifiState(Intent intent) {
        return intent.getExtras().getInt("wifi_state");
    }

    /**
     * A missing level gives 0 rather than an error.
     */
    public static int getBatteryLevel(Intent intent) {
        return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }
}
