package org.telbelor.greenpower.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.bluetooth.BluetoothManager;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;

/**
 * Register and unregister the set of broadcast receiver required by the service.<br/>
 * Permanent, pausable and screen-on intents are registered and unregistered separately.
 */
public class BroadcastReceiverAdapter {
    
    static final IntentFilter pausableCommonFilter = new IntentFilter();
    static final IntentFilter pausableCommon2Filter = new IntentFilter();
    static final IntentFilter permanentFreeFilter = new IntentFilter();
    static final IntentFilter permanentCommonFilter = new IntentFilter();
    static final IntentFilter screenOnOnlyFilter = new IntentFilter();
    static final IntentFilter permanentAppsFilter = new IntentFilter();
    static final IntentFilter permanentBTFilter = new IntentFilter();
    
    static {
        
        // Network, screen and unlock events
        pausableCommonFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        pausableCommonFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        pausableCommonFilter.addAction("android.intent.action.SCREEN_OFF");
        pausableCommonFilter.addAction("android.intent.action.AIRPLANE_MODE");
        pausableCommonFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        pausableCommonFilter.addAction("android.intent.action.USER_PRESENT");
        pausableCommonFilter.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
        pausableCommonFilter.addAction("com.teslacoilsw.widgetlocker.intent.HIDDEN");
        pausableCommonFilter.addAction("com.nanoha.UNLOCKED");
        pausableCommonFilter.addAction("com.jiubang.goscreenlock.unlock");
        
        pausableCommon2Filter.addAction("android.intent.action.PHONE_STATE");
        
        // Battery events are registered through a separate receiver (ScreenOn intents)
        // so they can be registered and unregistered on their own.
        screenOnOnlyFilter.addAction("android.intent.action.BATTERY_CHANGED");
    
        // only registered if the pro version check is required
        permanentFreeFilter.addAction("org.telbelor.greenpower.intent.ACTION_PREMIUM_STARTING");
        
        // Power connected / disconnected
        permanentCommonFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        permanentCommonFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
    
        // Let's handle API commands using the common intent handler
        permanentCommonFilter.addAction("org.telbelor.greenpower.api.action.ACTION_API_PAUSE");
        permanentCommonFilter.addAction("org.telbelor.greenpower.api.action.ACTION_API_RESUME");

        permanentCommonFilter.addAction(Intent.ACTION_SCREEN_ON);
        
        // Ringer mode changes
        permanentCommonFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        
        permanentCommonFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        
        permanentAppsFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        permanentAppsFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        permanentAppsFilter.addDataScheme("package");
        
        // Bluetooth adapter and device connection events
        permanentBTFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        permanentBTFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        permanentBTFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        permanentBTFilter.addAction(BluetoothDevice.ACTION_FOUND);
        permanentBTFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        permanentBTFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private String mTag = getClass().getSimpleName();
    private Context mContext;
    private ConfigurationSingleton mConf;

    // separate receivers for the "permanent", "when screen is on" and "pausable" registrations
    private BroadcastReceiver mPermanentReceiver = new GPBroadcastReceiver();
    private BroadcastReceiver mScreenOnReceiver = new GPBroadcastReceiver();
    private BroadcastReceiver mPausableReceiver = new GPBroadcastReceiver();
    private BroadcastReceiver mPausable2Receiver = new GPBroadcastReceiver();

    public BroadcastReceiverAdapter(Context context) {
        this.mContext = context;
        mConf = ConfigurationSingleton.getInstance(context);
    }

    public void registerAll() {
        registerPausable();
        registerPermanent();
        registerScreenOn();
    }

    public void registerPausable() {
        Log.i(mTag, "registerPausable()");
        try {
            mContext.registerReceiver(mPausableReceiver, pausableCommonFilter);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        try {
            mContext.registerReceiver(mPausable2Receiver,
                    pausableCommon2Filter);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        Log.i(mTag, "registerPausable() done");
    }

    public void registerScreenOn() {
        Log.i(mTag, "registerScreenOn()");
        try {
            mContext.registerReceiver(mScreenOnReceiver, screenOnOnlyFilter);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        Log.i(mTag, "registerScreenOn() done");
    }

    public void registerPermanent() {
        Log.i(mTag, "registerPermanent()");
        try {
            mContext.registerReceiver(mPermanentReceiver,
                    permanentCommonFilter);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        try {
            mContext.registerReceiver(mPermanentReceiver,
                    permanentAppsFilter);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        if (BluetoothManager.isBluetoothSupported()) {
            try {
                mContext.registerReceiver(mPermanentReceiver, permanentBTFilter);
            } catch (Exception e) {
                Log.w(mTag, "exception: " + e,e);
            }
        }
        if (mConf.hasFeature(ConfigurationSingleton.Feature.CHECK_PRO_PRESENT)) {
            try {
                mContext.registerReceiver(mPermanentReceiver, permanentFreeFilter);
            } catch (Exception e) {
                Log.w(mTag, "exception: " + e,e);
            }
        }
        
        Log.i(mTag, "registerPermanent() done");
    }

    public void unregisterAll() {
        Log.i(mTag, "unregisterAll()");
        unregisterPausable();
        unregisterPermanent();
        unregisterScreenOn();
        Log.i(mTag, "unregisterAll() done");
    }

    public void unregisterPausable() {
        Log.i(mTag, "unregisterPausable()");
        try {
            mContext.unregisterReceiver(mPausableReceiver);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        try {
            mContext.unregisterReceiver(mPausable2Receiver);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        Log.i(mTag, "unregisterPausable() done");
    }

    public void unregisterPermanent() {
        Log.i(mTag, "unregisterPermanent()");
        try {
            mContext.unregisterReceiver(mPermanentReceiver);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        Log.i(mTag, "unregisterPermanent() done");
    }

    public void unregisterScreenOn() {
        Log.i(mTag, "unregisterScreenOn()");
        try {
            mContext.unregisterReceiver(mScreenOnReceiver);
        } catch (Exception e) {
            Log.w(mTag, "exception: " + e,e);
        }
        Log.i(mTag, "unregisterScreenOn() done");
    }
}
