/*
 * Robolectric tests of the main screen. Each test builds an AppHost first, which drops any
 * singletons left from an earlier test and puts the battery level in the sticky broadcast. Only
 * then is the activity built. The tests check the mode and battery text, the notification that a
 * resume makes the service post, the night mode under a schedule that covers the current time, and
 * the text of two dialogs.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.telbelor.greenpower2.R;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTheMainScreenAndResumeRefreshesTheNotification() throws Exception {
        // Battery at 42 % and unplugged; both the screen text and the notification title below
        // come from this level.
        AppHost host = new AppHost(42, false);
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        GreenPowerActivity activity = (GreenPowerActivity) Robolectric.buildActivity(GreenPowerActivity.class, launch)
                .setup().get();
        assertEquals("Day", ((TextView) activity.findViewById(R.id.text_mode)).getText().toString());
        assertEquals("42%", ((TextView) activity.findViewById(R.id.text_battery_level)).getText().toString());

        // The actions are collected before host.run(), because run takes the pending starts off
        // the list that getAllStartedServices reads.
        List<String> starts = new ArrayList<String>();
        for (Intent start : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            starts.add(start.getAction());
        }
        host.run();
        // The list is the failure message, so a failing run shows which actions were started.
        assertTrue(starts.toString(), starts.contains(GreenPowerService.ACTION_NOTIFICATION_UPDATE));
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is "<level>% - GreenPower". get(0) takes the first notification posted after
        // the service handled the update.
        assertEquals("42% - GreenPower", shadowOf(notifications).getAllNotifications().get(0).extras
                .getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void nightScheduleShowsTheNightMode() throws Exception {
        Calendar now = new GregorianCalendar();
        // (hour + 23) % 24 is the hour before now, wrapping at midnight, so 00:15 gives 23:15. The
        // day start below is an hour after now, so 23:15 gives 00:15. The current time therefore
        // always falls inside the night.
        String nightStart = String.format("%02d:%02d", (now.get(Calendar.HOUR_OF_DAY) + 23) % 24, now.get(Calendar.MINUTE));
        String dayStart = String.format("%02d:%02d", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24, now.get(Calendar.MINUTE));
        // The single common schedule is stored as "dayStart,nightStart".
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("KEY_ENABLE_NIGHT", true)
                .putBoolean("KEY_NIGHT_SCHEDULE_IS_UNIQUE", true)
                .putString("KEY_NIGHT_SCHEDULE_COMMON", dayStart + "," + nightStart).commit();
        // Built after the preferences are written; only its side effects are needed: the
        // singletons are dropped and the battery broadcast is set.
        new AppHost(50, false);
        GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        assertEquals("Night", ((TextView) activity.findViewById(R.id.text_mode)).getText().toString());
        String night = ((TextView) activity.findViewById(R.id.text_night)).getText().toString();
        // startsWith, because more text may follow the schedule line and the on/off line.
        assertTrue(night, night.startsWith(nightStart + " - " + dayStart + "\nOn 1min - Off 1h"));
    }

    /**
     * Depth-first search of the view tree for a visible TextView whose text matches exactly; it
     * stops at the first match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test in the condition ends the loop at once for a leaf view, so the casts
        // inside run only on a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rateAndExitDialogsAskTheirQuestions() throws Exception {
        new AppHost(50, false);
        GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
        activity.showDialog(17);
        // The whole decor view is searched, so the title may sit in any TextView of the dialog.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.dialog_please_rate_title)));

        activity.showDialog(2);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) exit.findViewById(R.id.dialog_exit_text)).getText().length() > 0);
        // shows() needs isShown(), so a view that holds the pause text but is hidden still lets
        // this pass.
        assertFalse(shows(exit.getWindow().getDecorView(), activity.getString(R.string.menu_pause_service_on)));
    }
}
