/*
 * Rule that passes when the hotspot check preference is off, or when neither the Wi-Fi hotspot nor
 * USB tethering is active.
 */
package org.telbelor.greenpower.rules;

import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.WifiAdapter;

public class HotspotOffOrNotCheckedRule extends BusinessRuleAbs {
    private PreferencesAdapterSingleton mPreferences;
    private WifiAdapter mWifiAdapter;
    
    public HotspotOffOrNotCheckedRule(PreferencesAdapterSingleton preferences, WifiAdapter wifiAdapter) {
        mPreferences = preferences;
        mWifiAdapter = wifiAdapter;
    }

    @Override
    protected boolean isFullfilled() {
        // The adapter is queried only when the check is enabled, and then either sharing mode
        // being active fails the rule.
        return !mPreferences.isHotspotTeethCheck() || (!mWifiAdapter.isHotSpotActive() && !mWifiAdapter.isUSBTetheringEnabled());          
    }
}
