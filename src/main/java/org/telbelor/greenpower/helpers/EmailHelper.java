/*
 * Opens a chooser to send a plain-text email through any app that handles ACTION_SEND. It also
 * holds two strings that compare() tests for equality.
 */
package org.telbelor.greenpower.helpers;

import android.content.Context;
import android.content.Intent;

import org.telbelor.greenpower2.R;

public class EmailHelper {

	private Context mContext;
	private String mValue1 = "";
	private String mValue2 = "";

	public EmailHelper(Context context) {
		mContext = context;
	}

	public void sendEmail(String recipient, String subject, String body) {
		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.setType("text/plain");

		// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in one.
		String[] recipients = { recipient };
		msg.putExtra(Intent.EXTRA_EMAIL, recipients);

		msg.putExtra(Intent.EXTRA_TEXT, body);
		msg.putExtra(Intent.EXTRA_SUBJECT, subject);

		mContext.startActivity(Intent.createChooser(msg,
				mContext.getString(R.string.dialog_apn_support_email_choser)));
	}

	public void setValue1(String value1) {
		mValue1 = value1;
	}

	public void setValue2(String value2) {
		mValue2 = value2;
	}

	/**
	 * Both values start empty, so this returns true until either changes. A null mValue1 throws,
	 * and a null mValue2 gives false.
	 */
	public boolean compare() {
		return mValue1.equals(mValue2);
	}
}
