/*
 * Wraps a SystemSettingsAdapter built from the given Context so that callers can switch automatic
 * brightness, store a manual level, and copy the stored setting onto one activity's window. The
 * three public methods catch any exception and only log it, so a failed settings read or write
 * never reaches the caller.
 */
package org.telbelor.greenpower.display;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.SystemSettingsAdapter;

public class DisplayAdapter {

	protected static final String EXTRA_SET_AUTOMATIC_BRIGHTNESS = "EXTRA_SET_AUTOMATIC_BRIGHTNESS";
	protected static final String EXTRA_SET_BRIGHTNESS_LEVEL = "EXTRA_SET_BRIGHTNESS_LEVEL";

	private String mTag = this.getClass().getSimpleName();
	private SystemSettingsAdapter mSettingsAdapter;

	public DisplayAdapter(Context context) {
		mSettingsAdapter = new SystemSettingsAdapter(context);
	}

	public void setAutomaticBrightness(boolean automatic) {
		try {
			Log.i(mTag, "setAutomaticBrightness(" + automatic + ")");
			// The mode is written only when it differs from the current one, so a call that asks
			// for the mode already in place reads the setting but changes nothing.
			if (mSettingsAdapter.isDisplayModeAutomatic() != automatic) {
				mSettingsAdapter.setDisplayModeAutomatic(automatic);
			}
		} catch (Exception e) {
			Log.w(mTag, "setAutomaticBrightness(" + automatic + ") exception: " + e.getMessage());
		}
	}

	public void updateCurrentWindowBrigthness(Activity activity) {
		try {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();

			// The window follows the stored setting, not an argument. In automatic mode the
			// override is cleared so the system value applies. Otherwise the cast to float comes
			// before the division, so a level of 40 gives 0.4 instead of the integer result 0.
			if(mSettingsAdapter.isDisplayModeAutomatic()) {
				// automatic
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			} else  {
				// 0 to 100 transformed into 0 to 1
				lp.screenBrightness = (float) mSettingsAdapter.getDisplayLevel() / 100;
			}

			// The edited params take effect only once they are set back on the window; changing lp
			// alone does not update the screen.
			activity.getWindow().setAttributes(lp);

		} catch (Exception e) {
			Log.w(mTag, "updateCurrentWindowBrigthness exceptio: " + e.getMessage());
		}
	}

	/**
	 * The level is a percent, 0 to 100, the range the window code divides by;
	 * SystemSettingsAdapter turns it into the setting's 0 to 255.
	 */
	public void setBrightnessLevel(int level) {
		try {
			Log.i(mTag, "setBrightnessLevel(" + level + ")");
			mSettingsAdapter.setDisplayLevel(level);
		} catch (Exception e) {
			Log.w(mTag, "setAutomaticBrightness(" + level + ") exception: " + e.getMessage());
		}
	}
}
