package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telbelor.greenpower2.R;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTheMainScreenAndResumeRefreshesTheNotification() throws Exception {
        AppHost host = new AppHost(42, false);
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        GreenPowerActivity activity = (GreenPowerActivity) Robolectric.buildActivity(GreenPowerActivity.class, launch)
                .setup().get();
        assertEquals("Day", ((TextView) activity.findViewById(R.id.text_mode)).getText().toString());
        assertEquals("42%", ((TextView) activity.findViewById(R.id.text_battery_level)).getText().toString());

        List<String> starts = new ArrayList<String>();
        for (Intent start : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            starts.add(start.getAction());
        }
        host.run();
        assertTrue(starts.toString(), starts.contains(GreenPowerService.ACTION_NOTIFICATION_UPDATE));
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("42% - GreenPower", shadowOf(notifications).getAllNotifications().get(0).extras
                .getString(android.app.Notification.EXTRA_TITLE));
    }
}
