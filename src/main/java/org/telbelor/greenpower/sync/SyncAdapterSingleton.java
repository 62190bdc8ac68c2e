package org.telbelor.greenpower.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PowerAdapterSingleton;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

/**
 * Singleton for starting and cancelling account syncs.
 * <p>
 * Sets the system autosync state according to the user preferences and the power plugged state.
 * 
 */
public class SyncAdapterSingleton {
    private static SyncAdapterSingleton mInstance;
    
    private AccountManager mAccountManager;
    
    private String mTag;
    private long mLastAutosyncTime;
    private PreferencesAdapterSingleton mPrefs;
    private PowerAdapterSingleton mPowerAdapter;
    

	private SyncAdapterSingleton(Context context) {
        mTag = getClass().getSimpleName();
		mPrefs = PreferencesAdapterSingleton.getInstance(context);
		mPowerAdapter = PowerAdapterSingleton.getInstance(context);
		mAccountManager = AccountManager.get(context);
	}
	
	public static SyncAdapterSingleton getInstance(Context context) {
		// Not synchronized; the first caller's application context is kept for the life of the
		// process.
		if (mInstance == null) {
			mInstance = new SyncAdapterSingleton(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
	 * executes sync and sets autosync according to user preferences.
	 */
	public void forceSync() {
		Log.d(mTag, "forceSync()");
		
		// Charging overrides the avoid-autosync preference: while plugged in with sync-if-charging
		// set, master autosync is turned on, never off.
		boolean chargingSync = mPrefs.isSyncIfCharging() && mPowerAdapter.isPowerConnected();

		// disable autosync if user set this option and autosync is not intended.
		if (mPrefs.isSyncAvoidAutosync() && ContentResolver.getMasterSyncAutomatically() && !chargingSync) {
            ContentResolver.setMasterSyncAutomatically(false);
        }
		// enable autosync under the following conditions
        else if (chargingSync || (!mPrefs.isSyncAvoidAutosync() && !ContentResolver.getMasterSyncAutomatically()) ) {
            ContentResolver.setMasterSyncAutomatically(true);
        }
        
        // only sync if some time elapsed since last sync
        if (System.currentTimeMillis() - mLastAutosyncTime > mPrefs.getSyncMinPeriodMilli()) {
            Log.d(mTag, "syncing");

            Bundle extras = new Bundle();
            // Marking the request manual makes the system run it even while master autosync is
            // off.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            
            // for each sync adapter type
            for (SyncAdapterType syncType : ContentResolver.getSyncAdapterTypes()) {
                // for each account 
                for (Account acct : mAccountManager.getAccountsByType(syncType.accountType)) {
                    try {
                        // Only accounts whose own per-authority autosync is on get a request, so
                        // accounts the user turned off stay untouched.
                        if (ContentResolver.getSyncAutomatically(acct, syncType.authority)) {
                            ContentResolver.requestSync(acct, syncType.authority, extras);
                        }
                    }
                    catch (Exception ex) {
                        Log.w(mTag, "Account sync couldnt be started: " + ex.getMessage());
                    }
                }
            }             

            // Set only after a sync pass, so skipped calls do not push the next allowed sync
            // further out.
            mLastAutosyncTime = System.currentTimeMillis();
        }
        else {
            Log.d(mTag, "Syncing was run already recently. Skipped");
        }
	}
	
	/**
	 * cancels any pending and currently running synch tasks.
	 */
	public void cancelSync() {
		Log.d(mTag, "cancelSync()");
		try {
		    // Null account and authority cancel syncs for every account and authority.
		    ContentResolver.cancelSync(null, null);
		    
		    // Same autosync check as in forceSync, so cancelling never turns autosync on.
		    boolean chargingSync = mPrefs.isSyncIfCharging() && mPowerAdapter.isPowerConnected();
		    // disable autosync if user set this option and autosync is not intended.
		    if (mPrefs.isSyncAvoidAutosync() && ContentResolver.getMasterSyncAutomatically() && !chargingSync) {
		        ContentResolver.setMasterSyncAutomatically(false);
		    }

		}
        catch (Exception ex) {
            Log.w(mTag, "Sync couldnt be canceled: " + ex.getMessage());
        }

	}

}
