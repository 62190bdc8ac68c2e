/*
 * Rule that passes unless the apps feature is configured, the apps preference is enabled and a
 * blacklisted app is reported active.
 */
package org.telbelor.greenpower.rules;

import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.apps.AppsAdapterSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;

public class NoBlacklistAppRunningRule extends BusinessRuleAbs {
    private ConfigurationSingleton mConf;
    private PreferencesAdapterSingleton mPreferences;
    private AppsAdapterSingleton  mAppsAdapter;
    
    public NoBlacklistAppRunningRule(ConfigurationSingleton conf, PreferencesAdapterSingleton preferences, AppsAdapterSingleton appsAdapterSingleton) {
        mConf = conf;
        mPreferences = preferences;
        mAppsAdapter = appsAdapterSingleton;
    }

    @Override
    protected boolean isFullfilled() {
        // Conditions short-circuit left to right, so a null apps adapter counts as fulfilled and
        // is consulted only once the feature and the preference are both on.
        return !mConf.hasFeature(ConfigurationSingleton.Feature.APPS)
                || !mPreferences.isEnableApps()
                || mAppsAdapter == null
                || !mAppsAdapter.isBlacklistAppsActive();        
    }    
}
