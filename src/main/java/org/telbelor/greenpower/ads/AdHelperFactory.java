/*
 * Picks the ad provider for a location by loading one fixed class by name and calling its static
 * getInstance(Location) reflectively. If that fails, it logs the error and returns the mock
 * fallback instead.
 */
package org.telbelor.greenpower.ads;

import android.location.Location;

import gPjJeyf8d3.ReflectionHelper;

import org.telbelor.greenpower.Logger;
import org.telbelor.greenpower.configuration.Configuration;

public class AdHelperFactory {

    public static AdHelper getAdHelper(Location location, Configuration config) {
        Logger.info("AdHelperFactory", "getAdHelper()");
        // This is the fallback if reflection fails, and AdHelperMockImpl.getInstance() returns
        // null, so callers must handle a null helper.
        AdHelper result = AdHelperMockImpl.getInstance();
        config.getAdImpl();
        String activityClass = "org.telbelor.greenpower.ads.AdHelperAdmobImpl";
        Logger.info("AdHelperFactory","Provider: " + activityClass);
        // The provider implementation is loaded by reflection through its static getInstance(Location)
        try {
            // The receiver is null because getInstance is static; a missing class, a missing
            // method or a failed cast all land in the catch below.
            result = (AdHelper)ReflectionHelper.invoke(Class.forName(activityClass).getDeclaredMethod("getInstance", Location.class),
                    null, new Object[]{location});
        } catch (Exception ex) {
            Logger.error("AdHelperFactory", "getAdHelper() exception: " + ex.getMessage());
        }
        return result;
    }

    private String mTag = this.getClass().getSimpleName();

    public AdHelperFactory() {};
}
