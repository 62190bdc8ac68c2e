/*
 * Keeps the ringer mode to use during the day in its own private preferences file. Until a mode
 * has been saved, the getter returns AudioManager.RINGER_MODE_NORMAL.
 */
package org.telbelor.greenpower.persistence;

import android.content.Context;
import android.media.AudioManager;

import org.telbelor.greenpower.Log;

public class AudioPersistenceStore extends PersistenceStore {

	private String mTag = this.getClass().getSimpleName();
	
	private static final String STORE_SHARED_PREFS_NAME = "audio_store";
	private static final String KEY_STORE_DAY_AUDIO_MODE = "KEY_STORE_DAY_AUDIO_MODE";
	
	public AudioPersistenceStore(Context ctx) {
		super(ctx, STORE_SHARED_PREFS_NAME);
	}
	
	public int getDayAudioMode() {
		// The default applies only while the key has never been written; a stored mode is returned
		// as is, with no check that it is a valid ringer mode.
		int mode = this.getInt(KEY_STORE_DAY_AUDIO_MODE, AudioManager.RINGER_MODE_NORMAL);
		Log.v(mTag, "getDayAudioMode: " + mode);
		return mode;
	}

	public void setDayAudioMode(int mode) {
		this.setInt(KEY_STORE_DAY_AUDIO_MODE, mode);
	}

}
