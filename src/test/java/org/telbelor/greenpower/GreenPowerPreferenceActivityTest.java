/*
 * Robolectric tests of the settings activity. A boolean extra named after a screen key picks the
 * sub-screen the activity opens. The tests open every sub-screen, back up, restore and reset the
 * settings through their dialogs, let the service apply a manual day brightness, and check that
 * the mobile-data page clears APN management on a phone without root. Dialog buttons go through
 * click(), which idles the main looper so that work posted by the click has run before anything is
 * asserted. Each test starts with an AppHost, so no singleton from an earlier test is reused.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.preference.PreferenceActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerPreferenceActivityTest {

    @Test
    public void everySettingsScreenOpensWithItsSettings() throws Exception {
        new AppHost(50, false);
        // Every key becomes a separate activity built with that key as its only extra.
        for (String key : new String[] { "KEY_OTHER_SETTINGS", "KEY_WIFI_SETTINGS", "KEY_MOBILE_DATA_SETTINGS",
                "KEY_BT_SETTINGS", "KEY_GPS_SETTINGS", "KEY_APPS_SETTINGS", "KEY_SYNC_SETTINGS", "KEY_TRAFFIC_SETTINGS",
                "KEY_DAY_SETTINGS", "KEY_NIGHT_SETTINGS", "KEY_NIGHT_SCHEDULE_SETTINGS", "KEY_WIFI_ADVANCED_SETTINGS",
                "KEY_WIFI_LOCATION_BASED_SETTINGS", "KEY_APPS_WHITELIST_SETTINGS", "KEY_APPS_BLACKLIST_SETTINGS",
                "KEY_GPS_WHITELIST_SETTINGS", "KEY_NOTIF_SETTINGS", "KEY_ADVANCED_SETTINGS", "KEY_MAIN_SCREEN" }) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GreenPowerPreferenceActivity.class).putExtra(key, true);
            PreferenceActivity activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class, intent).setup().get();
            // The key is the failure message; an empty screen makes getPreference(0) fail instead
            // of returning.
            assertNotNull(key, activity.getPreferenceScreen().getPreference(0));
        }
        // this phone has Wi-Fi: the main screen lets its management be set
        PreferenceActivity main = Robolectric.buildActivity(GreenPowerPreferenceActivity.class).setup().get();
        assertTrue(main.findPreference("KEY_MANAGE_WIFI").isEnabled());
    }

    private static void click(Dialog dialog, int button) {
        // Idling after the click runs whatever the click posted to the main thread, such as
        // closing the dialog or showing an alert.
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreBackedUpRestoredAndReset() throws Exception {
        new AppHost(50, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // One string and one boolean value, so that a restore is checked for both types.
        prefs.edit().putString("KEY_WIRELESS_OFF_DURATION", "30").putBoolean("KEY_SYNC_FORCE", true).commit();
        GreenPowerPreferenceActivity activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
                new Intent().putExtra("KEY_DAY_SETTINGS", true)).setup().get();
        // no backup yet: nothing to restore, and nothing is lost
        activity.showDialog(15);
        // Lets the work posted while the restore dialog opens finish before its OK button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_restore_settings_button_ok);
        // The value is still "30": a restore with no backup left the settings as they were.
        assertEquals("30", prefs.getString("KEY_WIRELESS_OFF_DURATION", null));

        // A fresh activity for each phase, so nothing from the earlier dialog carries over.
        activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
                new Intent().putExtra("KEY_DAY_SETTINGS", true)).setup().get();
        activity.showDialog(14);
        Dialog backup = ShadowDialog.getLatestDialog();
        // a file stands where the settings folder goes: the backup fails, says so, and can be retried
        File folder = new File(ConfigurationSingleton.SD_SETTINGS_FOLDER_FULL_NAME);
        // The parent is created and any old empty folder is removed. createNewFile returns true
        // only when it made the file, so the assertion proves a plain file now blocks the folder.
        folder.getParentFile().mkdirs();
        folder.delete();
        assertTrue(folder.createNewFile());
        click(backup, R.id.dialog_backup_settings_button_ok);
        // A failed backup leaves its dialog open, so the same OK button can be clicked again.
        assertTrue(backup.isShowing());
        // The failure is reported in a separate alert dialog, the latest one shown.
        assertEquals(activity.getString(R.string.dialog_backup_settings_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Removing the file lets the retry create the folder.
        assertTrue(folder.delete());
        click(backup, R.id.dialog_backup_settings_button_ok);
        // A successful backup closes its dialog.
        assertFalse(backup.isShowing());
        // Both values are changed after the backup; the restore must bring back "30" and true.
        prefs.edit().putString("KEY_WIRELESS_OFF_DURATION", "60").putBoolean("KEY_SYNC_FORCE", false).commit();
        activity.showDialog(15);
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_restore_settings_button_ok);
        assertEquals("30", prefs.getString("KEY_WIRELESS_OFF_DURATION", null));
        assertTrue(prefs.getBoolean("KEY_SYNC_FORCE", false));

        activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
                new Intent().putExtra("KEY_DAY_SETTINGS", true)).setup().get();
        activity.showDialog(13);
        // A reset removes the key entirely rather than writing false, so contains() is false
        // afterwards.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_reset_settings_button_ok);
        assertFalse(prefs.contains("KEY_SYNC_FORCE"));
    }

    @Test
    public void manualDayBrightnessIsAppliedByTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(50, false);
        // 30 % for the day and 20 on the screen beforehand, so any value that differs from 20 was
        // written by the service.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL", 30).commit();
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
        GreenPowerPreferenceActivity activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
                new Intent().putExtra("KEY_DAY_SETTINGS", true)).setup().get();

        ((ListPreference) activity.findPreference("KEY_DAY_DISPLAY_BRIGHTNESS_MODE")).setValue("MANUAL");
        // Hands the service the starts caused by the mode change. 30 % of 255 is 76.5, so the 77
        // checked below means the value was rounded up, not truncated.
        host.run();
        // 30 % of the setting's 0 to 255
        assertEquals(77, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void mobileDataPageOnPhoneWithoutRootUnticksManageMobileData() throws Exception {
        new AppHost(50, false);
        // APN management is turned on first; opening the page must turn it off, because
        // Robolectric has no root.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("KEY_MANAGE_APN", true).commit();
        GreenPowerPreferenceActivity activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class,
                new Intent().putExtra("KEY_MOBILE_DATA_SETTINGS", true)).setup().get();
        // Lets work posted while the page opens finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the stored setting and the ticked state of the checkbox on the page must be
        // cleared.
        assertFalse(PreferencesAdapterSingleton.getInstance(activity).isManageAPN());
        assertFalse(((CheckBoxPreference) activity.findPreference("KEY_MANAGE_APN")).isChecked());
    }
}
