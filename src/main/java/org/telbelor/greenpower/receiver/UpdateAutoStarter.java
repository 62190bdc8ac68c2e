/*
 * Restarts GreenPowerService after this app's package is replaced, but only if
 * ServiceLifeCyclePersistenceStore records an intent within the last hour. Other actions and other
 * packages' replacements are ignored.
 */
package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;

public class UpdateAutoStarter extends BroadcastReceiver {

    private String mTag = getClass().getSimpleName();

    // max time since last intent before we suppress automatic restart
    private static final long MAX_TIME_SINCE_LAST_INTENT = 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            String action = intent.getAction();
            Log.v(mTag, "action=" + action);

            // getData() returns null for an intent without data; the resulting exception is caught
            // below and only logged, like any other failure in this method.
            String dataStr = intent.getData().toString();
            Log.v(mTag, "data=" + dataStr);

            String applicationName = context.getPackageName();
            Log.v(mTag, "applicationName=" + applicationName);

            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    && dataStr.contains(applicationName)) {

                long lastIntentTime = (new ServiceLifeCyclePersistenceStore(context))
                        .getLastIntentTime();

                // Example: a last intent 20 minutes ago gives elapsed 1,200,000 ms, below the
                // limit, so the service starts; 2 hours ago gives 7,200,000 ms and no restart. A
                // clock set back makes elapsed negative, which also passes.
                long elapsed = System.currentTimeMillis() - lastIntentTime;

                Log.v(mTag, "elapsed=" + (double) elapsed / 1000.0 + "s");

                if (elapsed < MAX_TIME_SINCE_LAST_INTENT) {

                    Log.v(mTag, "Starting service");

                    Intent svc = new Intent(context, GreenPowerService.class);
                    svc.setAction(GreenPowerService.ACTION_STARTED_AT_UPGRADE);
                    context.startService(svc);
                }
            }

        }

        catch (Exception e) {
            Log.w(mTag, "Exception: " + e.getMessage());
        }

    }
}
