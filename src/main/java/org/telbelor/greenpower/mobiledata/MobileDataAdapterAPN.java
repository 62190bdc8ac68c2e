/*
 * Switches mobile data by having an APNAdapter enable or disable the APNs it reports as active,
 * and derives the on/off answer from those APNs rather than from the connection. Pending flags,
 * manual overrides and connection state come from MobileDataAdapterAbs. Mobile data counts as
 * supported only when the active list is non-empty. On destroy, cleanupAPN is called if the APNs
 * read as disabled, and then the persisted store is cleared.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;

import java.util.Collection;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

/**
 * Implementation of GreenPower mobile data toggling functionality using {@link APNAdapter}.
 */
public class MobileDataAdapterAPN
extends MobileDataAdapterAbs
implements MobileDataAdapter {

	private APNAdapter mAPNAdapter;

	/** Log tag. */
	protected String mTag = getClass().getSimpleName();

	public MobileDataAdapterAPN(Context context) {
		super(context);
		Log.i(mTag, "MobileDataAdapterAPN");
		mAPNAdapter = new APNAdapter(context);
	}

	@Override
	public boolean isGingerbread() {
		return true;
	}

	@Override
	public void enableMobileData() {
		Log.i(mTag, "enableMobileData()");
		if (!isMobileDataSupported()) {
			Log.i(mTag, "APN not supported");
		}
		else {
			// The pending flag is set before the APN call and stays set even if that call throws.
			// updateState clears it on CONNECTED, DISCONNECTED or UNKNOWN.
			setMobileDataEnabledPending(true);
			try {
				mAPNAdapter.enableManyAPN(mAPNAdapter.getActiveAPNs());
			}
			catch (Exception ex) {
				Log.e(mTag, "Exception in enableActiveAPN: ", ex);
			}
		}
	}

	@Override
	public void disableMobileData() {
		Log.i(mTag, "disableMobileData()");
		if (!isMobileDataSupported()) {
			Log.i(mTag, "APN not supported");
		}
		else {
			setMobileDataDisabledPending(true);
			try {
				mAPNAdapter.disableManyAPN(mAPNAdapter.getActiveAPNs());
			}
			catch (Exception ex) {
				Log.e(mTag, "Exception in disableActiveAPN: ", ex);
			}
		}
	}

	public boolean isMobileDataEnabling() {
		return false;
	}

	@Override
	public boolean isMobileDataEnabled() {
		// True only when every active APN reports enabled; an empty list yields true.
		boolean enabled = true;
		for (APN apn : mAPNAdapter.getActiveAPNs()) {
			enabled &= APNAdapter.isEnabled(apn);
		}
		Log.i(mTag, "isMobileDataEnabled(): " + enabled + ", state=" + getState());
		return enabled;
	}

	@Override
	public boolean isMobileDataSupported() {
		return mAPNAdapter.getActiveAPNs() != null && !mAPNAdapter.getActiveAPNs().isEmpty();
	}

	@Override
	public boolean isMobileDataDisabled() {
		return !isMobileDataEnabled();
	}

	@Override
	public String toString() {
		String result = "";
		Collection<APN> apns = mAPNAdapter.getActiveAPNs();
		if (apns == null || apns.isEmpty()) {
			result = "APNs: empty";
		}
		else {
			result = "APNs: ";
			for (APN apn : mAPNAdapter.getActiveAPNs()) {
				result += "[" + apn + "]";
			}
		}
		return result.replaceAll("\n", " ");
	}

	@Override
	public void onDestroy(PreferencesAdapterSingleton.ExitPauseAction action) {
		// If the APNs were left disabled then restore them.
		if (!isMobileDataEnabled()) {
			mAPNAdapter.cleanupAPN();
		}
		// The exit action is not used; the no-argument base onDestroy clears the persisted flags.
		super.onDestroy();
	}

}
