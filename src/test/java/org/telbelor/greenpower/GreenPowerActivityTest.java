package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telbelor.greenpower2.R;

@RunWith(RobolectricTestRunner.class)
public class GreenPowerActivityTest {

    @Test
    public void launcherOpensTheMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.telbelor.greenpower2");
        GreenPowerActivity activity = (GreenPowerActivity) Robolectric.buildActivity(GreenPowerActivity.class, launch)
                .setup().get();
        assertEquals("Day", ((TextView) activity.findViewById(R.id.text_mode)).getText().toString());
    }
}
