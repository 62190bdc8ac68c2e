package org.telbelor.greenpower.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.persistence.BluetoothPersistenceStore;

/**
 * Switches the Bluetooth adapter for the service and counts the devices found by a discovery and
 * the connected ones; the counts and flags live in BluetoothPersistenceStore, so they survive a
 * restart of the service.
 */
public class BluetoothManager {

	private String mTag = this.getClass().getSimpleName();
	private Context mContext;
	private BluetoothAdapter mAdapter;
	private BluetoothPersistenceStore mStore;
	/**
	 * These two flags are kept only in memory, unlike the counts in the store, so they are false
	 * again after the service restarts.
	 */
	private boolean mMustEnable = false;
	private boolean mDiscoveryPending = false;

	public BluetoothManager(Context context) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mStore = new BluetoothPersistenceStore(context);
	}

	public static boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public void onDestroy() {
		cancelDiscovery();
	}

	public boolean isEnabled() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	public boolean isEnabledOrEnabling() {
		return mAdapter != null
				&& (mAdapter.getState() == BluetoothAdapter.STATE_ON || mAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON);
	}

	public void enable() {
		enable(false);
	}

	/**
	 * While the adapter is still turning off, it is enabled again once it is off (isMustEnable).
	 */
	public void enable(boolean enabledByCall) {
		if (mAdapter == null) {
			return;
		}
		Log.i(mTag, "enable(byCall=" + enabledByCall + ")");
		// The flag is stored before the state check, so it holds even when the enable is deferred.
		mStore.setEnabledByCall(enabledByCall);
		// An enable sent while the adapter is turning off would be lost, so it is only flagged
		// here.
		if (mAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
			mMustEnable = true;
		} else {
			mMustEnable = false;
			mAdapter.enable();
		}
	}

	public void disable() {
		if (mAdapter == null) {
			return;
		}
		Log.i(mTag, "disable()");
		// Cleared so that a deferred enable cannot undo this disable.
		mMustEnable = false;
		mStore.setEnabledByCall(false);
		cancelDiscovery();
		mAdapter.disable();
	}

	public boolean isEnabledByCall() {
		return mStore.isEnabledByCall();
	}

	public boolean isMustEnable() {
		return mMustEnable;
	}

	/**
	 * The first time Bluetooth is managed, the connected devices are unknown: it is turned off and
	 * on again so that every connection is seen from the start.
	 */
	public void restartIfNotDone() {
		if (mAdapter != null && !mStore.isBTInitDone()) {
			Log.i(mTag, "restartIfNotDone: restarting Bluetooth");
			// Marked done before the restart, so a later call never restarts Bluetooth a second
			// time.
			mStore.setBTInitDone(true);
			mStore.setFoundConnectedDevices(0);
			mAdapter.disable();
			mMustEnable = true;
		}
	}

	public void handleBTStateChanged(int state) {
		if (state == BluetoothAdapter.STATE_OFF) {
			mDiscoveryPending = false;
			// Switching off drops every connection, so the connected count starts again at 0.
			mStore.setFoundConnectedDevices(0);
		} else if (state == BluetoothAdapter.STATE_ON) {
			// Reaching STATE_ON ends any deferred enable.
			mMustEnable = false;
		}
	}

	public void startDiscovery() {
		if (mAdapter != null) {
			// startDiscovery returns false when the discovery did not start, so the flag is true
			// only for a started one.
			mDiscoveryPending = mAdapter.startDiscovery();
		}
	}

	public void cancelDiscovery() {
		// Cleared before the adapter check, so it is false even when there is no adapter.
		mDiscoveryPending = false;
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
		}
	}

	public boolean isDiscoveryPending() {
		return mDiscoveryPending;
	}

	/**
	 * Asks the headset and audio profiles to connect each paired device; their connect method is
	 * not public, so it is called by reflection.
	 */
	public void connectPairedDevice() {
		if (mAdapter == null || !mAdapter.isEnabled()) {
			return;
		}
		BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				// Called once for each of the two profiles, so every bonded device can get two
				// connect calls.
				for (BluetoothDevice device : mAdapter.getBondedDevices()) {
					try {
						proxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(proxy, device);
					} catch (Exception ex) {
						// A failure for one device is only logged; the remaining devices are still
						// tried.
						Log.w(mTag, "connectPairedDevice: " + ex);
					}
				}
				mAdapter.closeProfileProxy(profile, proxy);
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		};
		mAdapter.getProfileProxy(mContext, listener, BluetoothProfile.HEADSET);
		mAdapter.getProfileProxy(mContext, listener, BluetoothProfile.A2DP);
	}

	public void clearFoundPairedDevices() {
		mStore.setFoundPairedDevices(0);
	}

	public void clearFoundAnyDevices() {
		mStore.setFoundAnyDevices(0);
	}

	public void addFoundPairedDevice() {
		// Every found event adds one; a device reported twice is counted twice.
		mStore.setFoundPairedDevices(mStore.getFoundPairedDevices() + 1);
	}

	public void addFoundAnyDevice() {
		mStore.setFoundAnyDevices(mStore.getFoundAnyDevices() + 1);
	}

	public boolean hasFoundPairedDevices() {
		return mStore.getFoundPairedDevices() > 0;
	}

	public boolean hasFoundAnyDevices() {
		return mStore.getFoundAnyDevices() > 0;
	}

	public void addConnectedDevice() {
		mStore.setFoundConnectedDevices(mStore.getFoundConnectedDevices() + 1);
	}

	public void removeConnectedDevice() {
		// Clamped at 0, because a disconnect can arrive after STATE_OFF has already reset the
		// count.
		mStore.setFoundConnectedDevices(Math.max(0, mStore.getFoundConnectedDevices() - 1));
	}

	public boolean hasConnectedDevices() {
		return mStore.getFoundConnectedDevices() > 0;
	}

	@Override
	public String toString() {
		return "BluetoothManager [enabled=" + isEnabled() + ", mustEnable=" + mMustEnable
				+ ", discoveryPending=" + mDiscoveryPending + ", byCall=" + mStore.isEnabledByCall()
				+ ", paired=" + mStore.getFoundPairedDevices() + ", any=" + mStore.getFoundAnyDevices()
				+ ", connected=" + mStore.getFoundConnectedDevices() + "]";
	}
}
