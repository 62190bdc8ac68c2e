package org.telbelor.greenpower;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerPreferenceActivityTest {

    @Test
    public void everySettingsScreenOpensWithItsSettings() throws Exception {
        new AppHost(50, false);
        for (String key : new String[] { "KEY_OTHER_SETTINGS", "KEY_WIFI_SETTINGS", "KEY_MOBILE_DATA_SETTINGS",
                "KEY_BT_SETTINGS", "KEY_GPS_SETTINGS", "KEY_APPS_SETTINGS", "KEY_SYNC_SETTINGS", "KEY_TRAFFIC_SETTINGS",
                "KEY_DAY_SETTINGS", "KEY_NIGHT_SETTINGS", "KEY_NIGHT_SCHEDULE_SETTINGS", "KEY_WIFI_ADVANCED_SETTINGS",
                "KEY_WIFI_LOCATION_BASED_SETTINGS", "KEY_APPS_WHITELIST_SETTINGS", "KEY_APPS_BLACKLIST_SETTINGS",
                "KEY_GPS_WHITELIST_SETTINGS", "KEY_NOTIF_SETTINGS", "KEY_ADVANCED_SETTINGS", "KEY_MAIN_SCREEN" }) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GreenPowerPreferenceActivity.class).putExtra(key, true);
            PreferenceActivity activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class, intent).setup().get();
            assertNotNull(key, activity.getPreferenceScreen().getPreference(0));
        }
    }
}
