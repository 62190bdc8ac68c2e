/*
 * Rule that passes whenever the screen is off, and with the screen on only if a screen toggle
 * policy other than NONE is chosen.
 */
package org.telbelor.greenpower.rules;

import org.telbelor.greenpower.PowerAdapterSingleton;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class ScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked extends BusinessRuleAbs {
    private PreferencesAdapterSingleton mPreferences;
    private PowerAdapterSingleton mPowerAdapter;
    
    public ScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked(PreferencesAdapterSingleton preferences, PowerAdapterSingleton powerAdapterSingleton) {
        mPreferences = preferences;
        mPowerAdapter = powerAdapterSingleton;
    }

    /**
     * Unlike the screen-on rule, this one ignores day or night and the night-all-off preference.
     */
    @Override
    protected boolean isFullfilled() {
        // screen off -> OK; screen on -> OK only if a screen toggle policy is set
        return !mPowerAdapter.isScreenOn() || mPreferences.screenTogglePolicyDayNight() != PreferencesAdapterSingleton.ScreenTogglePolicy.NONE;
    }
    
}
