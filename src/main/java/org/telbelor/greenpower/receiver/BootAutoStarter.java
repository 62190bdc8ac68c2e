/*
 * Starts GreenPowerService on whatever broadcast reaches it, but only when the stored boot-startup
 * preference is on. The service gets ACTION_STARTED_AT_BOOT as its action, so it can tell this
 * start apart from others.
 */
package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class BootAutoStarter extends BroadcastReceiver {

    private String mTag = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(mTag, "onReceive()");

        PreferencesAdapterSingleton preferences = PreferencesAdapterSingleton.getInstance(context);

        // With the preference off, the broadcast is logged and otherwise ignored.
        if (preferences.isBootStartup()) {
            Log.v(mTag, "start service");

            Intent svc = new Intent(context, GreenPowerService.class);
            svc.setAction(GreenPowerService.ACTION_STARTED_AT_BOOT);
            context.startService(svc);
        }
    }
}
