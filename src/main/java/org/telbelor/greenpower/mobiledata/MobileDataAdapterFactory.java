/*
 * Picks the MobileDataAdapter for the toggle method saved in preferences: the APN adapter when
 * that method is APN, otherwise a system-API adapter chosen by platform level.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.os.Build;

import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class MobileDataAdapterFactory {
    public static MobileDataAdapter getMobileDataAdapter(final Context context) {
        final PreferencesAdapterSingleton.MobileDataToggleMethod method = PreferencesAdapterSingleton
                .getInstance(context).getMobileDataToggleMethod();
        if (PreferencesAdapterSingleton.MobileDataToggleMethod.APN.equals(method)) {
            return new MobileDataAdapterAPN(context);
        } else {
            // Levels are checked from newest down: Lollipop and later get the root service-call
            // adapter, Gingerbread up to Lollipop the reflection adapter, and anything older the
            // ITelephony adapter.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? new MobileDataAdapterInternalAPILollipop(context)
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) ? new MobileDataAdapterInternalAPINew(context)
                    : new MobileDataAdapterInternalAPI(context);
        }

    }

}
