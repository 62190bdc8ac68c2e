/*
 * Drives BluetoothManager against Robolectric's shadow Bluetooth adapter. It covers the one-time
 * restart, enabling while the adapter is turning off, and the counters for found and connected
 * devices. The adapter's state is set and read directly to see what the manager did to the radio.
 */
package org.telbelor.greenpower.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    /**
     * The shadowed default adapter, shared with the manager under test.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void firstManagedStartRestartsBluetoothOnceAndForgetsConnections() {
        mAdapter.enable();
        BluetoothManager manager = new BluetoothManager(RuntimeEnvironment.getApplication());
        manager.addConnectedDevice();
        // With the adapter on, the first call switches it off, forgets the connected device and
        // flags that the adapter must be turned on again.
        manager.restartIfNotDone();
        assertFalse(mAdapter.isEnabled());
        assertFalse(manager.hasConnectedDevices());
        assertTrue(manager.isMustEnable());
        // Reporting STATE_ON, as the adapter's state broadcast would, clears that flag.
        manager.handleBTStateChanged(BluetoothAdapter.STATE_ON);
        assertFalse(manager.isMustEnable());

        mAdapter.enable();
        // A second call leaves the enabled adapter alone, so the restart happens once per manager.
        manager.restartIfNotDone();
        assertTrue(mAdapter.isEnabled());
    }

    @Test
    public void enablingWhileTurningOffWaitsForOff() {
        BluetoothManager manager = new BluetoothManager(RuntimeEnvironment.getApplication());
        // While the adapter is turning off, enable(true) only records that it must enable later
        // and that a call asked for this; disable clears both flags.
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        manager.enable(true);
        assertTrue(manager.isMustEnable());
        assertTrue(manager.isEnabledByCall());
        manager.disable();
        assertFalse(manager.isMustEnable());
        assertFalse(manager.isEnabledByCall());
    }

    @Test
    public void countsDevicesFoundAndConnected() {
        BluetoothManager manager = new BluetoothManager(RuntimeEnvironment.getApplication());
        manager.addFoundPairedDevice();
        manager.addFoundAnyDevice();
        assertTrue(manager.hasFoundPairedDevices() && manager.hasFoundAnyDevices());
        manager.clearFoundPairedDevices();
        manager.clearFoundAnyDevices();
        assertFalse(manager.hasFoundPairedDevices() || manager.hasFoundAnyDevices());

        // Removing with none connected must not push the count below zero, or the add that follows
        // would not make hasConnectedDevices true.
        manager.removeConnectedDevice();
        manager.addConnectedDevice();
        assertTrue(manager.hasConnectedDevices());
        manager.removeConnectedDevice();
        assertFalse(manager.hasConnectedDevices());
        manager.addConnectedDevice();
        // STATE_OFF forgets connections even while one is still counted.
        manager.handleBTStateChanged(BluetoothAdapter.STATE_OFF);
        assertFalse(manager.hasConnectedDevices());
    }
}
