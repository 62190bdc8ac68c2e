/*
 * Builds the intent filters once, in a static block shared by every instance, and registers them
 * against the given context in three separately switchable groups. Pausable covers network,
 * screen-off, unlock and phone-state events. Permanent covers power, API commands, screen-on,
 * ringer, media, package and optional Bluetooth and pro-check events. Screen-on-only covers
 * battery. Each group has its own GPBroadcastReceiver objects, which forward what they receive to
 * GreenPowerService, so dropping one group leaves the others running. Every register and
 * unregister call sits in its own try block that only logs a warning, so one failing call does not
 * stop the steps after it.
 */
package org.telbelor.greenpower.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.bluetooth.BluetoothManager;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;

/**
 * Register and unregister the set of broadcast receiver required by the service.<br/>
 * Permanent, pausable and screen-on intents are registered and unregistered separately.
 */
public class BroadcastReceiverAdapter {
    
    /**
     * Static and filled once by the class initializer; every adapter registers these same filter
     * objects.
     */
    static final IntentFilter pausableCommonFilter = new IntentFilter();
    /**
     * Holds only the phone-state action so it can go to its own receiver object, registered and
     * unregistered together with the first pausable filter but in a separate try block.
     */
    static final IntentFilter pausableCommon2Filter = new IntentFilter();
    static final IntentFilter permanentFreeFilter = new IntentFilter();
    static final IntentFilter permanentCommonFilter = new IntentFilter();
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering this filter delivers the
     * current battery state to the receiver straight away, not just later changes.
     */
    static final IntentFilter screenOnOnlyFilter = new IntentFilter();
    static final IntentFilter permanentAppsFilter = new IntentFilter();
    static final IntentFilter permanentBTFilter = new IntentFilter();
    
    static {
        
        // Network, screen and unlock events
        pausableCommonFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        pausableCommonFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        pausableCommonFilter.addAction(Intent.ACTION_SCREEN_OFF);
        pausableCommonFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        pausableCommonFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        pausableCommonFilter.addAction(Intent.ACTION_USER_PRESENT);
        pausableCommonFilter.addAction(GreenPowerService.ACTION_WIDGET_LOCKER_UNLOCK);
        pausableCommonFilter.addAction(GreenPowerService.ACTION_WIDGET_LOCKER_HIDDEN);
        pausableCommonFilter.addAction(GreenPowerService.ACTION_RIPPLE_LOCK_UNLOCKED);
        pausableCommonFilter.addAction(GreenPowerService.ACTION_GO_LOCKER_UNLOCKED);
        
        pausableCommon2Filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        
        // Battery events are registered through a separate receiver (ScreenOn intents)
        // so they can be registered and unregistered on their own.
        screenOnOnlyFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    
        // only registered if the pro version check is required
        permanentFreeFilter.addAction(GreenPowerService.ACTION_PREMIUM_STARTING);
        
        // Power connected / disconnected
        permanentCommonFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        permanentCommonFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    
        // Let's handle API commands using the common intent handler
        permanentCommonFilter.addAction(GreenPowerService.ACTION_API_PAUSE);
        permanentCommonFilter.addAction(GreenPowerService.ACTION_API_RESUME);

        permanentCommonFilter.addAction(Intent.ACTION_SCREEN_ON);
        
        // Ringer mode changes
        permanentCommonFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        
        permanentCommonFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        
        // Package events carry a package: data URI, and a filter that declares a data scheme only
        // matches intents with data of that scheme. Keeping them in their own filter stops the
        // scheme from blocking the data-less actions of the common filter.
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
    /**
     * Read once at construction; registerPermanent asks it whether the pro-check filter is needed.
     */
    private ConfigurationSingleton mConf;

    // separate receivers for the "permanent", "when screen is on" and "pausable" registrations
    private BroadcastReceiver mPermanentReceiver = new GPBroadcastReceiver();
    /**
     * The permanent receiver is registered with up to four filters, while the pausable and
     * screen-on groups get dedicated objects. Android removes every filter of a receiver object in
     * one unregisterReceiver call, so groups that must be toggled separately cannot share an
     * object.
     */
    private BroadcastReceiver mScreenOnReceiver = new GPBroadcastReceiver();
    private BroadcastReceiver mPausableReceiver = new GPBroadcastReceiver();
    private BroadcastReceiver mPausable2Receiver = new GPBroadcastReceiver();

    public BroadcastReceiverAdapter(Context context) {
        this.mContext = context;
        mConf = ConfigurationSingleton.getInstance(context);
    }

    /**
     * Registers the groups in the order pausable, permanent, screen-on; nothing here tracks which
     * groups are already registered, so callers decide when each group is active.
     */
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
            // The same receiver object is registered once per filter; each call adds another
            // filter to it rather than replacing the earlier one.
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
        // Bluetooth actions are added only when BluetoothManager reports support, and the
        // pro-check action only when the configuration has the CHECK_PRO_PRESENT feature;
        // otherwise those events are never delivered.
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

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered. The try blocks below log it, so this also runs through after a partial
     * registration.
     */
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
            // One call drops every filter bound to the permanent receiver, including the optional
            // Bluetooth and pro-check ones.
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
