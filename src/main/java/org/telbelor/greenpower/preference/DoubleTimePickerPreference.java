/*
 * Dialog preference that edits a day time and a night time, each with a checkbox meaning "use the
 * common schedule's time". On opening, it inflates the layout and reads the common schedule from
 * PreferencesAdapterSingleton. It then fills each picker from the persisted schedule; a checked
 * box disables its picker and shows the common time. On a positive close it builds a Schedule from
 * the pickers and boxes and persists its string. It then starts GreenPowerService with the
 * preference key as the action.
 */
package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.HourMinute;
import org.telbelor.greenpower.InvalidTimeException;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.Schedule;
import org.telbelor.greenpower.UsingDefaultScheduleException;
import org.telbelor.greenpower2.R;

/**
 * A compound preference that provides two TimePicker separated by a CheckBox for use-default
 */

public class DoubleTimePickerPreference extends DialogPreference {

	/**
	 * Two hour:minute pairs split by a comma, for example "7:00,22:30"; setDefaultValue ignores
	 * strings that do not match.
	 */
	private static final String VALIDATION_EXPRESSION = "[0-2]*[0-9]:[0-5]*[0-9],[0-2]*[0-9]:[0-5]*[0-9]"; 

	private TimePicker mTp1, mTp2;
	private CheckBox mCb1, mCb2;
	private String mDefaultValue;
	private String mTag = this.getClass().getSimpleName();
	/**
	 * When false, both checkboxes are hidden and get no listener. Their checked state is still set
	 * from the stored schedule and read on close.
	 */
	private boolean mShowDefaultBox = true;
	private PreferencesAdapterSingleton mPrefs;

	public DoubleTimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(true);
		// Without attributes the boxes stay visible; the attribute also falls back to true when it
		// is absent.
		if (attrs != null)
			mShowDefaultBox = attrs.getAttributeBooleanValue("http://batterysaverapp.com/schemas", "showDefaultBox", true);
		mPrefs = PreferencesAdapterSingleton.getInstance(context);
	}

	@Override
	protected View onCreateDialogView() {
		Log.d(mTag, "onCreateDialogView");
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_doubletimepicker, null);
	
		// Any failure here is logged and the view is still returned, so the dialog can open with
		// pickers only partly set up.
		try {
			Schedule mCommonSchedule = mPrefs.getCommonSchedule();
	
			mTp1 = (TimePicker) v.findViewById(R.id.dialog_doubletimepicker_tp1);
			mTp1.setIs24HourView(true);
			mTp2 = (TimePicker) v.findViewById(R.id.dialog_doubletimepicker_tp2);
			mTp2.setIs24HourView(true);
			mCb1 = (CheckBox) v.findViewById(R.id.dialog_doubletimepicker_cb1);
			mCb2 = (CheckBox) v.findViewById(R.id.dialog_doubletimepicker_cb2);
			if (mShowDefaultBox) {
				// Each listener holds the common day or night time, so checking the box brings
				// that time back into the picker.
				mCb1.setOnCheckedChangeListener(new MyCheckBoxChangedListener(mTp1, mCommonSchedule.getDay()));
				mCb2.setOnCheckedChangeListener(new MyCheckBoxChangedListener(mTp2, mCommonSchedule.getNight()));
			} else {
				mCb1.setVisibility(View.GONE);
				mCb2.setVisibility(View.GONE);
			}
			// if preference has default value use it otherwise use global value
			Schedule mySchedule = new Schedule(getPersistedString(mDefaultValue));
			// The picker is set first, then the box is checked to match whether the stored time
			// uses the default.
			setTPTime(mTp1, mySchedule.getDay(), mCommonSchedule.getDay()); 
			mCb1.setChecked(mySchedule.getDay().usesDefault());
			setTPTime(mTp2, mySchedule.getNight(), mCommonSchedule.getNight());
			mCb2.setChecked(mySchedule.getNight().usesDefault());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}

		return v;
	}
	
	/**
	 * When hm uses the default, the picker is disabled and shows the common time; otherwise it is
	 * enabled and shows hm. If reading the hour or minute throws UsingDefaultScheduleException,
	 * the picker keeps whatever it showed before.
	 */
	private void setTPTime(TimePicker tp, HourMinute hm, HourMinute hmDefault) {
		try {
			if (hm.usesDefault()) {
				tp.setEnabled(false);
				tp.setCurrentHour(hmDefault.getHour());
				tp.setCurrentMinute(hmDefault.getMinute());
			} else {
				tp.setEnabled(true);
				tp.setCurrentHour(hm.getHour());
				tp.setCurrentMinute(hm.getMinute());
			}
		} catch (UsingDefaultScheduleException ex) {
			Log.e(mTag, "Exception: " + ex.getMessage());
		}
	}



	/**
	 * The superclass gets any value, but mDefaultValue changes only for a String that matches
	 * VALIDATION_EXPRESSION. Otherwise it keeps its earlier value, which starts as null.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof String) {
			if (((String)defaultValue).matches(VALIDATION_EXPRESSION)) {
				mDefaultValue = (String)defaultValue;
			}
		}
	}


	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult && isPersistent()) {
			// This constant's value is what gets persisted if building the schedule below throws
			// InvalidTimeException.
			String dayNightStr = PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT;
			try {
				// A checked box stores HourMinute.DEFAULT, so the saved schedule records "use
				// common" rather than the common time shown in the disabled picker.
				HourMinute day = HourMinute.DEFAULT;
				if (! mCb1.isChecked()) {
					day = new HourMinute(mTp1.getCurrentHour(), mTp1.getCurrentMinute());
				}
				HourMinute night = HourMinute.DEFAULT;
				if (! mCb2.isChecked()) {
					night = new HourMinute(mTp2.getCurrentHour(), mTp2.getCurrentMinute());
				}
				Schedule dayNight = new Schedule(day, night);
				dayNightStr = dayNight.toString();
				Log.v(mTag, "closing dialog. timeStr= " + dayNightStr);
			} catch (InvalidTimeException ex) {
				Log.w(mTag, "Exception closing dialog: " + ex.getMessage());
			}
			// This runs even after an exception, so a positive close always writes a value and
			// starts the service.
			persistString(dayNightStr);
			// ensure scheduling service starts immediately after changing start or end times
			Intent svc = new Intent(getContext(), GreenPowerService.class).setAction(getKey());
			getContext().startService(svc);
		} 
	}

	/**
	 * Checking disables the picker and resets it to the common time. Unchecking only enables it
	 * again, so editing starts from the common time shown.
	 */
	private class MyCheckBoxChangedListener implements CompoundButton.OnCheckedChangeListener {

		private TimePicker mTP;
		private HourMinute mHMDefault;
		
		public MyCheckBoxChangedListener(TimePicker tp, HourMinute hmDefault) {
			mTP = tp;
			mHMDefault = hmDefault;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				if (isChecked) {
					mTP.setEnabled(false);
					mTP.setCurrentHour(mHMDefault.getHour());
					mTP.setCurrentMinute(mHMDefault.getMinute());
				} else {
					mTP.setEnabled(true);
				}
			} catch (UsingDefaultScheduleException ex) {
				Log.w(mTag, "Exception onCheckedChanged: " + ex.getMessage());
			}
		}
		
	}


}
