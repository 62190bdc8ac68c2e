/*
 * Exercises the automation plug-in end to end. save opens the edit activity, picks a radio, saves,
 * and returns the bundle from the result intent. fire broadcasts that bundle and lets the AppHost
 * run the resulting work. The main test checks that pausing with data off pauses the service and
 * turns Wi-Fi off, that resuming unpauses, and that pausing with data on leaves Wi-Fi on. A second
 * test checks that the don't-save menu item cancels.
 */
package org.telbelor.greenpower.localeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telbelor.greenpower.AppHost;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.localeplugin.ui.EditActivity;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;
import org.telbelor.greenpower2.R;

@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private Bundle save(int radio) {
        Intent edit = new Intent("com.soldevo.locale.intent.action.EDIT_SETTING");
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        activity.findViewById(radio).performClick();
        shadowOf(activity).clickMenuItem(R.id.soldevo_locale_menu_save);
        // RESULT_OK is asserted so that a failed save stops the test here instead of passing a
        // missing bundle on to fire.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
    }

    private void fire(AppHost host, Bundle bundle) throws Exception {
        // setPackage limits the broadcast to this app's receivers.
        mContext.sendBroadcast(new Intent("com.soldevo.locale.intent.action.FIRE_SETTING")
                .setPackage(mContext.getPackageName()).putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle));
        // Running the host lets the receiver and the service act before the caller asserts.
        host.run();
    }

    @Test
    public void savedSettingsPauseAndResumeTheServiceEachWithItsOwnDataChange() throws Exception {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AppHost host = new AppHost(70, false);
        host.switchOffTrafficAndHotspotChecks();
        mContext.startService(new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_STARTED_BY_ACTIVITY));
        host.run();
        // The store reads the persisted pause flag, so each assertion sees the state the service
        // saved.
        ServiceLifeCyclePersistenceStore store = new ServiceLifeCyclePersistenceStore(mContext);
        fire(host, save(R.id.radio_pause_data_off));
        assertTrue(store.isServicePaused());
        assertFalse(wifi.isWifiEnabled());
        fire(host, save(R.id.radio_resume));
        assertFalse(store.isServicePaused());

        // Wi-Fi is turned back on first, so the last check shows that pausing with data on left it
        // on, rather than it staying off from the first pause.
        wifi.setWifiEnabled(true);
        fire(host, save(R.id.radio_pause_data_on));
        assertTrue(store.isServicePaused());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void cancelledEditReturnsNoSetting() {
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                new Intent("com.soldevo.locale.intent.action.EDIT_SETTING")).setup().get();
        // Choosing don't-save without picking any radio returns a cancelled result.
        shadowOf(activity).clickMenuItem(R.id.soldevo_locale_menu_dontsave);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
