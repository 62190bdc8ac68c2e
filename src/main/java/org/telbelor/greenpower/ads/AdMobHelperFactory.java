/*
 * Chooses the ad helper at runtime. It starts from the result of AdMobHelperMock.getInstance() and
 * replaces it with AdMobHelperImpl.getInstance(location) when that class and static method are
 * found by reflection. A failure in lookup, invocation or the cast is logged as a warning, and the
 * earlier value is returned.
 */
package org.telbelor.greenpower.ads;

import android.location.Location;
import android.util.Log;

import java.lang.reflect.Method;

import o.LogHook;

public class AdMobHelperFactory
{
    private String mTag = getClass().getSimpleName();

    public static AdMobHelper getAdMobHelper(Location location)
    {
        String tag = "AdMobHelperFactory";
        String msg = "getAdMobHelper()";
        // Levels 2 and 5 equal Android's Log.VERBOSE and Log.WARN, matching the Log.v and Log.w
        // calls beside them.
        if (LogHook.isEnabled)
        {
            LogHook.log(2, tag, msg, null);
            Log.v(tag, msg);
        }
        
        AdMobHelper instance = AdMobHelperMock.getInstance();
        
        // Load the real implementation by reflection when it is present in the build
        try
        {
            Class<?> clazz = Class.forName("org.telbelor.greenpower.ads.AdMobHelperImpl");
            Method method = clazz.getDeclaredMethod("getInstance", Location.class);
            // The null receiver works because getInstance is static.
            instance = (AdMobHelper)method.invoke(null, location);
            
        }
        catch (Exception e)
        {
            msg = "getAdMobHelper() exception: " + e.getMessage();
            if (LogHook.isEnabled)
            {
                LogHook.log(5, tag, msg, null);
                Log.w(tag, msg);
            }
        }
        
        return instance;
    }
}
