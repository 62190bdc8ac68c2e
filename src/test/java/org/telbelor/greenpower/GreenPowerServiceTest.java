package org.telbelor.greenpower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void bootWhilePausedResumesAndTurnsWifiOffAfterScreenOff() throws Exception {
        new ServiceLifeCyclePersistenceStore(mContext).setServicePaused(true);
        // No traffic to wait for; and Robolectric has no tethering service, so the hotspot check stays off
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_CHECK_TRAFFIC", false)
                .putBoolean("KEY_WIFI_HOTSPOT_CHECK", false).commit();
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AppHost host = new AppHost(80, false);

        mContext.startService(new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_STARTED_AT_BOOT));
        host.run();
        assertFalse(new ServiceLifeCyclePersistenceStore(mContext).isServicePaused());

        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        assertTrue(wifi.isWifiEnabled());
        host.fireAlarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
        assertFalse(wifi.isWifiEnabled());
    }
}
