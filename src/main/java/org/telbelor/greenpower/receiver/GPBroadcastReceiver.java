/*
 * Relays each broadcast that has an action to GreenPowerService, starting it with an intent that
 * carries the same action and extras. The only filtering is a one-time check that drops the first
 * Wi-Fi state change when a sticky one exists.
 */
package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.telbelor.greenpower.GreenPowerService;

public class GPBroadcastReceiver extends BroadcastReceiver {

    /**
     * Kept per instance and set after the first Wi-Fi state intent whether or not that intent was
     * dropped, so the check runs once per receiver object.
     */
    boolean mFirstConnectivityIntentHandled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Intent svc = new Intent(context, GreenPowerService.class)
                        .setAction(action);
                Bundle extras = intent.getExtras();
                if (extras != null)
                    svc.putExtras(extras);

                boolean ignoreIntent = false;

                // The first WIFI_STATE_CHANGED received is ignored when a sticky
                // event for that action exists (registerReceiver with a null
                // receiver returns the sticky intent)
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                        && !mFirstConnectivityIntentHandled) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    // A null receiver registers nothing and just returns the current sticky
                    // intent. For example, when the pausable filter is registered while a Wi-Fi
                    // state is stored, Android delivers that stored intent at once; it is dropped
                    // here and the next real change is forwarded.
                    Intent stickyIntent = context.registerReceiver(null, filter);
                    if (stickyIntent != null)
                        ignoreIntent = true;
                    mFirstConnectivityIntentHandled = true;
                }

                if (!ignoreIntent)
                    context.startService(svc);
            }
        }
    }
}
