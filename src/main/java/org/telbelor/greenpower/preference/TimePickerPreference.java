/*
 * Dialog preference holding one 24-hour time stored as "HH:mm". On opening, it builds a TimePicker
 * with its text fields disabled. It loads the persisted or default time and copies what the picker
 * shows into mHour and mMinute. A listener keeps those fields current while the user changes the
 * time. On a positive close it starts GreenPowerService with the preference key as the action and
 * persists the fields as a zero-padded string.
 */
package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;

public class TimePickerPreference extends DialogPreference {

	private TimePicker mTp;
	/**
	 * Accepts strings such as "7:05" or "07:05", one hour and one minute separated by a colon.
	 */
	private static final String VALIDATION_EXPRESSION = "[0-2]*[0-9]:[0-5]*[0-9]";
	private String defaultValue;
	private String mTag = this.getClass().getSimpleName();
	private int mHour = 0;
	private int mMinute = 0;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		setPersistent(true);
	}

	@Override
	protected View onCreateDialogView() {
		mTp = new TimePicker(getContext());
		mTp.setIs24HourView(true);
		mTp.setOnTimeChangedListener(new MyTimeChangedListener());
		// Walk TimePicker views and disable the text views
		disableTextEdit(mTp);
		
		int h,m;
		h = getHour();
		m = getMinute();
		// With no valid persisted or default time, both getters return -1 and the picker keeps its
		// own starting time.
		if( h >= 0 && m >= 0) {
			mTp.setCurrentHour(h);
			mTp.setCurrentMinute(m);
		}
		// The time shown is the one saved if the picker is left unchanged.
		mHour = mTp.getCurrentHour();
		mMinute = mTp.getCurrentMinute();
		return mTp;
	}

	/**
	 * Recursively disables every TextView found under v, searching nested ViewGroups; other views
	 * stay enabled.
	 */
	private void disableTextEdit(ViewGroup v) {
	    int n = v.getChildCount();
	    View child;
	    
	    for (int x = 0; x < n; x++) {
	        child = v.getChildAt(x);
	
	        if (child instanceof TextView) {
	        	child.setEnabled(false);
	        } else if (child instanceof ViewGroup) {
	            disableTextEdit((ViewGroup) child);
	        }
	    }
	}

	/**
	 * Only a String that matches VALIDATION_EXPRESSION becomes the fallback used by getHour and
	 * getMinute.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof String && ((String)defaultValue).matches(VALIDATION_EXPRESSION)) {
			this.defaultValue = (String) defaultValue;
		}
	}

	/**
	 * For a persisted "07:30" this splits on ":" and returns 7, and getMinute returns 30. A null
	 * or non-matching value gives -1.
	 */
	private int getHour() {
		String time = getPersistedString(defaultValue);
		if (time != null && time.matches(VALIDATION_EXPRESSION))
			return Integer.valueOf(time.split(":")[0]);
		else
			return -1;
	}

	private int getMinute() {
		String time = getPersistedString(defaultValue);
		if (time != null && time.matches(VALIDATION_EXPRESSION))
			return Integer.valueOf(time.split(":")[1]);
		else
			return -1;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (positiveResult && isPersistent()) {
			// ensure scheduling service starts immediately
			Intent svc = new Intent(getContext(), GreenPowerService.class).setAction(getKey());
			getContext().startService(svc);

			// mHour and mMinute hold the picker's time, set when the dialog opens and on each change.
			String timeStr = String.format("%02d:%02d", mHour, mMinute);
			Log.v(mTag, "closing dialog. timeStr= " + timeStr);
			persistString(timeStr);
		}
	}

	/**
	 * Copies every picker change into mHour and mMinute, which onDialogClosed persists.
	 */
	private class MyTimeChangedListener implements TimePicker.OnTimeChangedListener {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
		}

    }
	
}
