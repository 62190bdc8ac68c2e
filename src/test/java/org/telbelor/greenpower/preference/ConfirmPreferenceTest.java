/*
 * Checks that ConfirmPreference calls its confirmed listener only when the positive button of its
 * dialog is pressed. A click shows an AlertDialog. The negative button leaves the listener
 * uncalled, and the positive button calls it once with the preference, whose key the listener
 * records.
 */
package org.telbelor.greenpower.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telbelor.greenpower.GreenPowerPreferenceActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfirmPreferenceTest {

    @Test
    public void onlyAConfirmedDialogCallsTheListener() {
        GreenPowerPreferenceActivity activity = Robolectric.buildActivity(GreenPowerPreferenceActivity.class).setup().get();
        // With null attributes, the preference gets its key only through setKey.
        ConfirmPreference preference = new ConfirmPreference(activity, null);
        preference.setKey("00:11:22:33:44:55");
        // The preference is added to the activity's screen before it is clicked.
        activity.getPreferenceScreen().addPreference(preference);
        List<String> confirmed = new ArrayList<String>();
        preference.setOnPreferenceConfirmedListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                confirmed.add(p.getKey());
                // Only the call itself is counted here; the returned false is not checked.
                return false;
            }
        });

        preference.performClick(activity.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the button click posted before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, confirmed.size());
        preference.performClick(activity.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A single entry equal to the preference's key shows exactly one call, made with this
        // preference.
        assertEquals("[00:11:22:33:44:55]", confirmed.toString());
    }
}
