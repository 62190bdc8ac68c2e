/*
 * Checks that a stored common night schedule whose first part is not a time is read back as the
 * default, in the returned Schedule and in the stored preference.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Test
    public void storedScheduleThatIsNoTimeFallsBackToTheDefault() throws Exception {
        // Built only for what constructing it sets up; the instance is never used.
        new AppHost(50, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("KEY_NIGHT_SCHEDULE_COMMON", "x,23:30").commit();
        Schedule schedule = PreferencesAdapterSingleton.getInstance(RuntimeEnvironment.getApplication()).getCommonSchedule();
        assertEquals("08:00,22:00", schedule.toString());
        // The second assertion shows that reading the schedule also writes the default over the
        // bad stored value.
        assertEquals("08:00,22:00", prefs.getString("KEY_NIGHT_SCHEDULE_COMMON", null));
    }
}
