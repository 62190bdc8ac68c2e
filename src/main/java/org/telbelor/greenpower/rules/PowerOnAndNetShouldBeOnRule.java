/*
 * Rule that holds when the wireless-on-with-power preference is set and power is connected, except
 * at night when the night-all-off preference is set.
 */
package org.telbelor.greenpower.rules;

import org.telbelor.greenpower.PowerAdapterSingleton;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class PowerOnAndNetShouldBeOnRule extends BusinessRuleAbs {
    private PreferencesAdapterSingleton mPreferences;
    private PowerAdapterSingleton mPowerAdapter;
    
    public PowerOnAndNetShouldBeOnRule(PreferencesAdapterSingleton preferences, PowerAdapterSingleton powerAdapterSingleton) {
        mPreferences = preferences;
        mPowerAdapter = powerAdapterSingleton;
    }

    @Override
    protected boolean isFullfilled() {
        boolean result = (mPreferences.isWirelessOnIfPowerOnDayNight() 
                && mPowerAdapter.isPowerConnected());
        
        // By day the night-all-off preference is ignored, and at night it can only turn a true
        // result false.
        if (!mPreferences.isDay())
            result &= !mPreferences.isNightAllOff();
        
        return result;        
    }

}
