/*
 * Robolectric tests that drive GreenPowerService through AppHost. Each test sets the system state
 * with shadows and preferences, then sends a broadcast or a service start. host.run hands the
 * resulting starts to the service and waits until its queue thread is idle. fireAlarm moves the
 * clock to a scheduled alarm, found by its action, and fires it, which steps through the timed
 * parts of the service. startedService, waitOutPendingMobileData, tickOnPage and nextChecks are
 * shared steps that several tests build on.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.telbelor.greenpower.apps.AppsAdapterSingleton;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;
import org.telbelor.greenpower.widget.GPAppWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void bootWhilePausedResumesAndTurnsWifiAndSyncOffAfterScreenOff() throws Exception {
        // Paused before the boot, so the test shows that a boot clears the pause.
        new ServiceLifeCyclePersistenceStore(mContext).setServicePaused(true);
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_SYNC_FORCE", true).commit();
        // Master sync is turned on so that turning it off can be seen.
        ContentResolver.setMasterSyncAutomatically(true);
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Built after the system state is set; battery at 80 % and unplugged.
        AppHost host = new AppHost(80, false);
        host.switchOffTrafficAndHotspotChecks();

        // A broadcast, not a service start: host.run then hands to the service any start that the
        // app's receivers make for it.
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run();
        // The service makes its first pass only after 5 s, so runFirstPass moves the clock past
        // that before running it.
        host.runFirstPass();
        assertFalse(new ServiceLifeCyclePersistenceStore(mContext).isServicePaused());

        // The power manager is made to report the screen off, to match the broadcast that follows.
        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        // Wi-Fi is still on right after the screen goes off: the turn-off waits for the delay
        // alarm.
        assertTrue(wifi.isWifiEnabled());
        // fireAlarm moves the clock to the alarm's trigger time, never backwards, then fires it.
        host.fireAlarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
        waitOutPendingMobileData(host);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }

    /** Mobile data that the service turned on never connects here: the turn-off waits twice for it. */
    private void waitOutPendingMobileData(AppHost host) throws Exception {
        // fireAlarm throws AssertionError when no alarm with the action is set, so the second call
        // also checks that the first check set the alarm again.
        host.fireAlarm("ACTION_ALARM_CHECK_TRAFFIC");
        host.fireAlarm("ACTION_ALARM_CHECK_TRAFFIC");
    }

    /**
     * Battery at 60 %, on AC when plugged is true. The service is started with the action used
     * when the activity starts it, and then makes its first pass.
     */
    private AppHost startedService(boolean plugged) throws Exception {
        AppHost host = new AppHost(60, plugged);
        host.switchOffTrafficAndHotspotChecks();
        mContext.startService(new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_STARTED_BY_ACTIVITY));
        host.run();
        host.runFirstPass();
        return host;
    }

    @Test
    public void scheduledTurnOnStartsASyncOverConnectedWifi() throws Exception {
        // Sync is forced while Wi-Fi is not managed, so Wi-Fi stays on and can carry the sync.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_SYNC_FORCE", true)
                .putBoolean("KEY_MANAGE_WIFI", false).commit();
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Supplicant state COMPLETED makes the shadowed connection count as connected.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(connected);
        AppHost host = startedService(false);
        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        host.fireAlarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
        waitOutPendingMobileData(host);

        // These fireAlarm calls are the test's assertions: each one fails unless its alarm is set,
        // so the turn-on alarm must exist and must then lead to a sync-start alarm.
        host.fireAlarm("ACTION_ALARM_TO_TURN_ON_WIRELESS");
        // the sync starts after its delay
        host.fireAlarm("ACTION_ALARM_SYNC_START");
    }

    @Test
    public void widgetPressPausesThenResumes() throws Exception {
        AppHost host = startedService(false);
        ServiceLifeCyclePersistenceStore store = new ServiceLifeCyclePersistenceStore(mContext);
        // The same intent is sent twice: the first press pauses the service, the second resumes
        // it.
        Intent press = new Intent(mContext, GreenPowerService.class).setAction(GPAppWidgetProvider.ACTION_WIDGET_PRESSED);
        mContext.startService(press);
        host.run();
        assertTrue(store.isServicePaused());
        mContext.startService(press);
        host.run();
        assertFalse(store.isServicePaused());
    }

    @Test
    public void callOffHookTurnsWifiOffUnlessDataIsKeptOnCalls() throws Exception {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AppHost host = startedService(false);
        // The call state is set before the broadcasts, so both broadcasts see an off-hook call.
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        // With data kept on calls, Wi-Fi stays on through the call.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_KEEP_DATA_ON_CALL", true).commit();
        mContext.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        host.run();
        assertTrue(wifi.isWifiEnabled());

        // The same broadcast again, now with the setting off, so only the preference differs
        // between the two runs.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_KEEP_DATA_ON_CALL", false).commit();
        mContext.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        host.run();
        // Mobile data that the service turned on never connects here, so both traffic checks are
        // fired before Wi-Fi is checked.
        waitOutPendingMobileData(host);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void chargingTurnsManagedBluetoothOn() throws Exception {
        // Bluetooth management is turned on before the service starts, so the service reads the
        // setting from the start.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_MANAGE_BLUETOOTH", true).commit();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        AppHost host = startedService(true);
        // Bluetooth is still off after the first pass, even with the charger already plugged in;
        // only the POWER_CONNECTED broadcast turns it on.
        assertFalse(bluetooth.isEnabled());
        mContext.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.run();
        assertTrue(bluetooth.isEnabled());
    }

    @Test
    public void pauseThatStartsTheServiceHoldsPastItsFirstPass() throws Exception {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AppHost host = new AppHost(60, false);
        host.switchOffTrafficAndHotspotChecks();
        // A pause with DATA_OFF is the start that creates the service; no activity start comes
        // first.
        mContext.startService(new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_API_PAUSE)
                .putExtra(GreenPowerService.EXTRA_DATA_CHANGE, "DATA_OFF"));
        host.run();
        host.runFirstPass();
        // The pause still holds after the first pass, and Wi-Fi has been turned off.
        assertTrue(new ServiceLifeCyclePersistenceStore(mContext).isServicePaused());
        assertFalse(wifi.isWifiEnabled());
    }

    private void putInFront(String packageName) {
        // One daily usage record, active from 5 s before now until now, makes the package the app
        // most recently used.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(now - 5000).setLastTimeStamp(now)
                        .setLastTimeUsed(now).build());
    }

    /**
     * A package with the label "Maps", the name that appears in the list preference keys of these
     * tests.
     */
    private void installMaps() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.processName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(mContext.getPackageManager()).installPackage(maps);
    }

    @Test
    public void runningWhitelistAppKeepsWifiOnAfterScreenOff() throws Exception {
        installMaps();
        putInFront("com.example.maps");
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_ENABLE_APPS", true)
                .putBoolean("KEY_APP_PREFIX_Maps", true).commit();
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AppHost host = startedService(false);
        // The apps checker runs on another thread; this polls for up to 100 × 20 ms = 2 s,
        // stopping as soon as the whitelist is active.
        for (int i = 0; i < 100 && !AppsAdapterSingleton.getInstance(mContext).isWhitelistAppsActive(); i++) {
            Thread.sleep(20);
        }
        // Hands the service the starts that the checker sent.
        host.run();

        shadowOf((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        mContext.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.run();
        host.fireAlarm("ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED");
        // A whitelisted app in front keeps Wi-Fi on even after the delay alarm.
        assertTrue(wifi.isWifiEnabled());
    }

    /** Ticks the app on its list page and leaves the page, as a user does. */
    private void tickOnPage(AppHost host, String screen, String key) throws Exception {
        // setup() goes through the page's resume; pause() below leaves the page, and host.run
        // hands over any start that this causes.
        ActivityController<GreenPowerPreferenceActivity> page = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
                new Intent().putExtra(screen, true)).setup();
        ((CheckBoxPreference) page.get().findPreference(key)).setChecked(true);
        page.pause();
        host.run();
    }

    /** Moves the clock past a check period, lets the checker thread wake up and runs what it sends. */
    private void nextChecks(AppHost host, boolean whitelistActive, boolean blacklistActive) throws Exception {
        AppsAdapterSingleton apps = AppsAdapterSingleton.getInstance(mContext);
        // Moves the clock 2 s; the test that calls this sets the check period to "1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Polls for up to 150 × 20 ms = 3 s until both flags match. The assertion after host.run
        // reports a timeout.
        for (int i = 0; i < 150 && (apps.isWhitelistAppsActive() != whitelistActive
                || apps.isBlacklistAppsActive() != blacklistActive); i++) {
            Thread.sleep(20);
        }
        host.run();
        assertTrue(apps.isWhitelistAppsActive() == whitelistActive && apps.isBlacklistAppsActive() == blacklistActive);
    }

    @Test
    public void appListedAfterTheStartIsMonitoredAndMovingItToTheBlacklistCounts() throws Exception {
        installMaps();
        putInFront("com.example.maps");
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_ENABLE_APPS", true)
                .putString("KEY_APPS_CHECK_PERIOD", "1").commit();
        // no listed app yet: the service schedules a stop while no checker runs
        AppHost host = startedService(false);
        // The app is ticked only after the service has started, so the service must pick up the
        // list change while it runs.
        tickOnPage(host, "KEY_APPS_WHITELIST_SETTINGS", "KEY_APP_PREFIX_Maps");
        nextChecks(host, true, false);
        // The notes package is neither installed nor listed. Its record has the latest use, so no
        // listed app is in front and both flags go inactive.
        putInFront("com.example.notes");
        nextChecks(host, false, false);

        putInFront("com.example.maps");
        // Maps is back in front and is ticked on the blacklist, so only the blacklist becomes
        // active.
        tickOnPage(host, "KEY_APPS_BLACKLIST_SETTINGS", "KEY_BLACK_APP_PREFIXMaps");
        nextChecks(host, false, true);
        // Ticking the app on the blacklist also removed it from the whitelist, which is now empty.
        assertFalse(PreferencesAdapterSingleton.getInstance(mContext).hasWhitelistApps());
    }
}
