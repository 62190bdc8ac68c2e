/*
 * Runs the app under Robolectric for a person to look at, printing results rather than asserting.
 * The launcher test opens the launcher activity, prints the text of the main screen's views and
 * saves a rendering as a PNG. The plug-in test starts the service, saves a pause setting through
 * the plug-in's edit screen, fires it, and prints the paused state before and after. Both tests
 * build an AppHost from the machine's own battery when /sys/class/power_supply has one.
 */
package org.telbelor.greenpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.telbelor.greenpower.localeplugin.bundle.PluginBundleManager;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;
import org.telbelor.greenpower2.R;

/**
 * Starts the app in its host, Robolectric, as the launcher does, and drives the automation plug-in
 * as its host app does. Run: mvn -B test -Dtest=StartApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The Robolectric application, shared by both tests for services, broadcasts, package lookups
     * and resources.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void launcher() throws Exception {
        AppHost host = hostWithThisMachinesBattery();
        // The activity class comes from the package's launch intent rather than being named, so
        // the test follows whatever activity the launcher would open.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launcher activity: " + main.getName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Queued host work and the first pass run after the activity is set up and before its
        // views are read.
        host.run();
        host.runFirstPass();
        // Each id must be a TextView in the launcher layout, or the cast below fails.
        for (int id : new int[] { R.id.text_mode, R.id.text_battery_level, R.id.text_notif_wifi, R.id.text_notif_data,
                R.id.text_notif_bt, R.id.text_notif_gps, R.id.text_notif_apps, R.id.text_notif_sync,
                R.id.text_notif_traffic, R.id.text_day, R.id.text_night }) {
            TextView view = (TextView) activity.findViewById(id);
            // Newlines become " | ", so each view prints on one output line.
            System.out.println(mContext.getResources().getResourceEntryName(id) + ": "
                    + view.getText().toString().replace("\n", " | "));
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 before drawing, so the
        // drawing fills the bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; under Maven this is the
        // project's target folder.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    @Test
    public void plugin() throws Exception {
        AppHost host = hostWithThisMachinesBattery();
        // The service is started with the same action the activity uses, so the setting fired
        // later has a running service to act on.
        mContext.startService(new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_STARTED_BY_ACTIVITY));
        host.run();
        System.out.println("Paused before: " + new ServiceLifeCyclePersistenceStore(mContext).isServicePaused());

        // The edit activity is found by resolving the plug-in edit action within this package, the
        // way a host app finds it.
        Intent edit = new Intent("com.soldevo.locale.intent.action.EDIT_SETTING").setPackage(mContext.getPackageName());
        Class<? extends Activity> editClass = Class.forName(mContext.getPackageManager().resolveActivity(edit, 0).activityInfo.name).asSubclass(Activity.class);
        Activity editActivity = Robolectric.buildActivity(editClass, edit).setup().get();
        editActivity.findViewById(R.id.radio_pause_data_off).performClick();
        // Picking the pause-with-data-off radio and then the save menu item makes the activity set
        // a result intent that carries the setting bundle and a blurb.
        shadowOf(editActivity).clickMenuItem(R.id.soldevo_locale_menu_save);
        Intent result = shadowOf(editActivity).getResultIntent();
        Bundle bundle = result.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
        System.out.println("Plug-in saved: " + bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE) + " (blurb \""
                + result.getStringExtra("com.soldevo.locale.intent.extra.BLURB") + "\")");

        // The saved bundle goes back in the fire broadcast, and the host runs so the service can
        // act before the pause state is read again.
        mContext.sendBroadcast(new Intent("com.soldevo.locale.intent.action.FIRE_SETTING")
                .setPackage(mContext.getPackageName()).putExtra("com.soldevo.locale.intent.extra.BUNDLE", bundle));
        host.run();
        System.out.println("Paused after: " + new ServiceLifeCyclePersistenceStore(mContext).isServicePaused());
    }

    /** The phone's battery is this machine's, where it has one; a machine on mains reads 100 %, plugged. */
    private AppHost hostWithThisMachinesBattery() throws Exception {
        // These defaults stay when the folder is absent or no supply in it has a capacity file.
        int level = 100;
        boolean plugged = true;
        Path supplies = Paths.get("/sys/class/power_supply");
        if (Files.isDirectory(supplies)) {
            try (Stream<Path> list = Files.list(supplies)) {
                // Every supply with a capacity file overwrites both values, so the last one listed
                // wins.
                for (Path supply : (Iterable<Path>) list::iterator) {
                    if (Files.exists(supply.resolve("capacity"))) {
                        // For example, a capacity file holding "87" and a newline trims to 87.
                        level = Integer.parseInt(new String(Files.readAllBytes(supply.resolve("capacity"))).trim());
                        // Any status other than Discharging counts as plugged, such as Charging or
                        // Full.
                        plugged = !new String(Files.readAllBytes(supply.resolve("status"))).trim().equals("Discharging");
                    }
                }
            }
        }
        System.out.println("Battery: " + level + " %, plugged: " + plugged);
        return new AppHost(level, plugged);
    }
}
