/*
 * Rule that holds only when the screen is on and a screen toggle policy other than NONE is set,
 * and not at night when night-all-off is chosen.
 */
package org.telbelor.greenpower.rules;

import org.telbelor.greenpower.PowerAdapterSingleton;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class ScreenOnAndNetShouldBeOnRule extends BusinessRuleAbs {
    private PreferencesAdapterSingleton mPreferences;
    private PowerAdapterSingleton mPowerAdapter;
    
    public ScreenOnAndNetShouldBeOnRule(PreferencesAdapterSingleton preferences, PowerAdapterSingleton powerAdapterSingleton) {
        mPreferences = preferences;
        mPowerAdapter = powerAdapterSingleton;   
    }

    @Override
    protected boolean isFullfilled() {
        boolean result = (mPowerAdapter.isScreenOn() 
                && mPreferences.screenTogglePolicyDayNight() != PreferencesAdapterSingleton.ScreenTogglePolicy.NONE);
        
        // Example: screen on and a policy set gives true, but at night with all-off chosen it
        // becomes true AND false, so false.
        if (!mPreferences.isDay())
            result &= !mPreferences.isNightAllOff();
        
        return result;
    }

}
