/*
 * Switches the ringer to silent or vibrate through the system AudioManager, and keeps a ringer
 * mode in an AudioPersistenceStore: storeDayAudioMode saves the current mode there and
 * restoreDayAudioMode reads it back and applies it.
 */
package org.telbelor.greenpower.audio;

import android.content.Context;
import android.media.AudioManager;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.persistence.AudioPersistenceStore;

public class AudioAdapter {
	
	private String mTag;
	private AudioPersistenceStore mPStore;
	private AudioManager mAudioManager;
	
	public AudioAdapter(Context context) {
		mTag = getClass().getSimpleName();
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mPStore = new AudioPersistenceStore(context);
	}
	
	/**
	 * Calls setRingerMode only when the ringer is not already in the requested mode, so a repeated
	 * call leaves it unchanged.
	 */
	private void setSilentOrVibrate(int mode) {
		if (mAudioManager.getRingerMode() != mode) {
			mAudioManager.setRingerMode(mode);
		}
	}

	public void setVibrate() {
		Log.v(mTag, "setVibrate()");
		setSilentOrVibrate(AudioManager.RINGER_MODE_VIBRATE);
	}

	public void setSilent() {
		Log.v(mTag, "setSilent()");
		setSilentOrVibrate(AudioManager.RINGER_MODE_SILENT);
	}

	public void storeDayAudioMode() {
		int mode = mAudioManager.getRingerMode();
		mPStore.setDayAudioMode(mode);
		Log.v(mTag, "storeDayAudioMode: " + mode);
	}

	/**
	 * Applies the stored mode without the equality check that setSilentOrVibrate uses.
	 */
	public void restoreDayAudioMode() {
		int mode = mPStore.getDayAudioMode();
		Log.v(mTag, "restoreDayAudioMode: " + mode);
		mAudioManager.setRingerMode(mode);
	}
}
