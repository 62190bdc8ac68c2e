/*
 * Turns NFC enable and disable requests into app-specific broadcast intents sent through the
 * stored Context. The code only sends them; the actual switching is left to whatever receiver is
 * registered for these actions.
 */
package org.telbelor.greenpower.nfc;

import android.content.Context;
import android.content.Intent;

import org.telbelor.greenpower.Log;

public class NFCAdapter {

	private Context mContext;
	private String mTag = getClass().getSimpleName();

	public static final String ACTION_NFC_ON = "org.telbelor.greenpower.nfc.intent.ACTION_NFC_ON";
	public static final String ACTION_NFC_OFF = "org.telbelor.greenpower.nfc.intent.ACTION_NFC_OFF";

	public NFCAdapter(Context context) {
		this.mContext = context;
	}

	public void enableNFC() {
		Log.e(mTag, "sending broadcast to enable NFC");
		Intent i = new Intent(ACTION_NFC_ON);
		mContext.sendBroadcast(i);
	}
	
	public void disableNFC() {
		Log.e(mTag, "sending broadcast to disable NFC");
		Intent i = new Intent(ACTION_NFC_OFF);
		mContext.sendBroadcast(i);
	}
}
