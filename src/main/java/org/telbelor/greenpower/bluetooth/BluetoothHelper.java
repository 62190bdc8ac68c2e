/*
 * Reads the Bluetooth extras of a system broadcast: a missing state extra comes back as
 * BluetoothAdapter.ERROR, and a missing device comes back as null.
 */
package org.telbelor.greenpower.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/**
 * Reads the Bluetooth extras of the system broadcasts.
 */
public class BluetoothHelper {

	public static int getBluetoothState(Intent intent) {
		return intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	}

	public static BluetoothDevice getBluetoothDevice(Intent intent) {
		return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	}
}
