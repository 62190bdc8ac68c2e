package org.telbelor.greenpower.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A row that asks for a confirmation in a dialog; when the user confirms, the listener is called
 * with this preference. Nothing is persisted.
 */
public class ConfirmPreference extends DialogPreference {

	private Preference.OnPreferenceChangeListener mConfirmedListener;

	public ConfirmPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Nothing is stored, because the dialog only asks for a yes or no.
		setPersistent(false);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	public void setOnPreferenceConfirmedListener(Preference.OnPreferenceChangeListener listener) {
		mConfirmedListener = listener;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The base class closes the dialog before the listener runs.
		super.onDialogClosed(positiveResult);
		if (positiveResult && mConfirmedListener != null) {
			// The value passed is always Boolean.TRUE, and the listener's return value is ignored.
			// Cancel never calls it.
			mConfirmedListener.onPreferenceChange(this, Boolean.TRUE);
		}
	}
}
