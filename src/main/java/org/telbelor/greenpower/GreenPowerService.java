package org.telbelor.greenpower;

import static org.telbelor.greenpower.helpers.DebugHelper.dumpExtras;
import static org.telbelor.greenpower.notif.NotifFactory.createNotif;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings.Global;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.telbelor.greenpower.PreferencesAdapterSingleton.AudioMode;
import org.telbelor.greenpower.PreferencesAdapterSingleton.DevicesTogglePolicy;
import org.telbelor.greenpower.PreferencesAdapterSingleton.DisplayBrightnessMode;
import org.telbelor.greenpower.PreferencesAdapterSingleton.ExitPauseAction;
import org.telbelor.greenpower.PreferencesAdapterSingleton.ManualPolicy;
import org.telbelor.greenpower.PreferencesAdapterSingleton.ScreenOffPolicy;
import org.telbelor.greenpower.PreferencesAdapterSingleton.ScreenTogglePolicy;
import org.telbelor.greenpower.PreferencesAdapterSingleton.WhiteBlackPriority;
import org.telbelor.greenpower.SystemSettingsAdapter.MobileDataSetting;
import org.telbelor.greenpower.alarms.AlarmAdapterSingleton;
import org.telbelor.greenpower.alarms.AlarmAdapterSingleton.AlarmType;
import org.telbelor.greenpower.apps.AppsAdapterSingleton;
import org.telbelor.greenpower.audio.AudioAdapter;
import org.telbelor.greenpower.billing.BillingAdapterSingleton;
import org.telbelor.greenpower.bluetooth.BluetoothHelper;
import org.telbelor.greenpower.bluetooth.BluetoothManager;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton.Feature;
import org.telbelor.greenpower.configuration.FeaturesAdapter;
import org.telbelor.greenpower.display.DisplayAdapter;
import org.telbelor.greenpower.gps.GPSAdapter;
import org.telbelor.greenpower.helpers.IntentHelper;
import org.telbelor.greenpower.location.LocationAdapter;
import org.telbelor.greenpower.location.LocationAdapterFactory;
import org.telbelor.greenpower.location.WifiLocalizer;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.notif.Notif;
import org.telbelor.greenpower.notif.NotifAdapterSingleton;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;
import org.telbelor.greenpower.receiver.BroadcastReceiverAdapter;
import org.telbelor.greenpower.rules.BusinessRuleAbs;
import org.telbelor.greenpower.rules.BusinessRuleChecker;
import org.telbelor.greenpower.rules.HotspotOffOrNotCheckedRule;
import org.telbelor.greenpower.rules.NoBlacklistAppRunningRule;
import org.telbelor.greenpower.rules.PowerOnAndNetShouldBeOnRule;
import org.telbelor.greenpower.rules.ScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked;
import org.telbelor.greenpower.rules.ScreenOnAndNetShouldBeOnRule;
import org.telbelor.greenpower.sync.SyncAdapterSingleton;
import org.telbelor.greenpower.telephony.TelephonyAdapter;
import org.telbelor.greenpower.widget.GPAppWidgetProvider;

/**
 * Lint's NewApi check is suppressed for the whole class, so calls to newer APIs are guarded only
 * by the runtime Build.VERSION tests in setHeartbeatAlarm, stopHeartbeat, registerContentObservers
 * and handleEventDisableRootFeatures.
 */
@SuppressLint("NewApi")
public class GreenPowerService extends Service {

    public static final String HASH = "XXXXXX";
    /**
     * Worked values: 1000 * 60 * 2 = 120000 ms and 1000 * 60 * 30 = 1800000 ms. Both products are
     * computed in int and widened to long, which is exact at these sizes.
     */
    public static final long DEFAULT_PERIODIC_MOTION_CHECK_MILLI = 1000 * 60 * 2; // 2
    // minutes
    public static final long MAX_PERIODIC_MOTION_CHECK_MILLI = 1000 * 60 * 30; // 30
    // minutes
    public static final int DEFAULT_PERIODIC_MOTION_CHECK_MN = 2;
    /**
     * setHeartbeatAlarm uses this delay, and handleEvent re-arms that alarm on every event. The
     * heartbeat therefore fires only after 600000 ms (10 minutes) pass with no event at all.
     */
    public static final long HEARTBEAT_DELAY_MILLIS = 600000; // 10 min
    /**
     * These are candidate values for EXTRA_CLIENT_APP. handleEventPause reads that extra only to
     * log it, so the value does not change what the pause does.
     */
    public static final String EXTRA_CLIENT_APP_LOCALE = "Locale";
    public static final String EXTRA_CLIENT_APP_WIDGET = "Widget";
    public static final String EXTRA_CLIENT_APP_CERBERUS = "Cerberus";
    /**
     * These are the values of EXTRA_DATA_CHANGE. handleEventPause compares them ignoring case;
     * NO_CHANGE, any other string and a missing extra all leave wifi and mobile data as they are.
     */
    public static final String EXTRA_DATA_CHANGE_NO_CHANGE = "NO_CHANGE";
    public static final String EXTRA_DATA_CHANGE_ON = "DATA_ON";
    public static final String EXTRA_DATA_CHANGE_OFF = "DATA_OFF";
    /**
     * handleEvent treats these four actions exactly like Intent.ACTION_USER_PRESENT and routes all
     * five to handleEventUserPresent, and only while the service is not paused.
     */
    public final static String ACTION_RIPPLE_LOCK_UNLOCKED = "com.nanoha.UNLOCKED";
    public final static String ACTION_GO_LOCKER_UNLOCKED = "com.jiubang.goscreenlock.unlock";
    public final static String ACTION_WIDGET_LOCKER_UNLOCK = "com.teslacoilsw.widgetlocker.intent.UNLOCKED";
    public final static String ACTION_WIDGET_LOCKER_HIDDEN = "com.teslacoilsw.widgetlocker.intent.HIDDEN";
    /**
     * These app launch and stop actions sit in the first dispatch chain of handleEvent, so they
     * are ignored while the service is paused.
     */
    public static final String ACTION_WHITELIST_APP_LAUNCHED = "org.telbelor.greenpower.intent.ACTION_WHITELIST_APP_LAUNCHED";
    public static final String ACTION_WHITELIST_APP_STOPPED = "org.telbelor.greenpower.intent.ACTION_WHITELIST_APP_STOPPED";
    public static final String ACTION_BLACKLIST_APP_LAUNCHED = "org.telbelor.greenpower.intent.ACTION_BLACKLIST_APP_LAUNCHED";
    public static final String ACTION_BLACKLIST_APP_STOPPED = "org.telbelor.greenpower.intent.ACTION_BLACKLIST_APP_STOPPED";
    public static final String ACTION_SET_DISPLAY_BRIGHTNESS_LEVEL = "org.telbelor.greenpower.intent.ACTION_SET_DISPLAY_BRIGHTNESS_LEVEL";
    public static final String ACTION_UPDATE_WINDOW_BRIGHTNESS = "org.telbelor.greenpower.intent.ACTION_UPDATE_WINDOW_BRIGHTNESS";
    /**
     * Both a boot start and an activity start lead to handleEventServiceStartup, which resumes a
     * stored pause and then clears the lifecycle store.
     */
    public static final String ACTION_STARTED_AT_BOOT = "ACTION_STARTED_AT_BOOT";
    public static final String ACTION_STARTED_AT_UPGRADE = "ACTION_STARTED_AT_UPGRADE";
    public static final String ACTION_STARTED_BY_ACTIVITY = "ACTION_STARTED_BY_ACTIVITY";
    /**
     * The menu pause action toggles between pause and resume. The two notification pause actions
     * reuse handleEventPause after writing DATA_ON or DATA_OFF into EXTRA_DATA_CHANGE, and the
     * notification resume action goes to handleEventResume.
     */
    public static final String ACTION_MENU_PAUSE_PRESSED = "ACTION_MENU_PAUSE_PRESSED";
    public static final String ACTION_NOTIF_PAUSE_ON = "ACTION_NOTIFICATION_PAUSE_ON";
    public static final String ACTION_NOTIF_PAUSE_OFF = "ACTION_NOTIFICATION_PAUSE_OFF";
    public static final String ACTION_NOTIF_RESUME = "ACTION_NOTIFICATION_RESUME";
    /**
     * handleEventDisableRootFeatures handles this action. It always clears GPS management, and
     * clears night airplane mode and APN management only on the API levels that it tests.
     */
    public static final String ACTION_DISABLE_ROOT_FEATURES = "org.telbelor.greenpower.intent.ACTION_DISABLE_ROOT_FEATURES";
    public static final String ACTION_DISMISS_UNFREEZE_WINDOW = "ACTION_DISMISS_UNFREEZE_WINDOW";
    public static final String ACTION_WIFI_SETTING_CHANGED = "ACTION_WIFI_ON_CHANGED";
    public static final String ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED = "ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED";
    public static final String ACTION_BLACKLIST_PREFERENCE_ACTIVITY_PAUSED = "ACTION_BLACKLIST_PREFERENCE_ACTIVITY_PAUSED";
    public static final String ACTION_GPS_WHITELIST_PREFERENCE_ACTIVITY_PAUSED = "ACTION_GPS_WHITELIST_PREFERENCE_ACTIVITY_PAUSED";
    /**
     * The content observer built in registerContentObservers sends this action. It reaches
     * handleChangeMobileDataSetting through the same queue as every other event.
     */
    public static final String ACTION_END_OF_SYNC = "ACTION_END_OF_SYNC";
    public static final String ACTION_MOBILE_DATA_SETTING_CHANGED = "ACTION_MOBILE_DATA_SETTING_CHANGED";
    public static final String ACTION_LOCATION_UPDATED_NEW_API = "ACTION_LOCATION_UPDATED_NEW_API";
    public static final String ACTION_REFRESH_SETTINGS = "ACTION_REFRESH_SETTINGS";
    public static final String ACTION_NOTIFICATION_UPDATE = "org.telbelor.greenpower.intent.ACTION_NOTIFICATION_UPDATE";
    public static final String EXTRA_CLIENT_APP = "org.telbelor.greenpower.api.extra.EXTRA_CLIENT_APP";
    public static final String EXTRA_DISPLAY_BRIGHTNESS_LEVEL = "EXTRA_DISPLAY_BRIGHTNESS_LEVEL";
    public static final String EXTRA_DISPLAY_BRIGHTNESS_MODE = "EXTRA_DISPLAY_BRIGHTNESS_MODE";
    public static final String ACTION_PREMIUM_STARTING = "org.telbelor.greenpower.intent.ACTION_PREMIUM_STARTING";
    public static final String EXTRA_DATA_CHANGE = "org.telbelor.greenpower.api.extra.EXTRA_DATA_CHANGE";
    public static final String ACTION_ADD_ALL_FEATURES_APP_OF_THE_DAY = "org.telbelor.greenpower.intent.ACTION_ADD_ALL_FEATURES_APP_OF_THE_DAY";
    /**
     * The API pause and resume actions are in the second dispatch chain, so a resume is accepted
     * while paused and a pause while running.
     */
    public static final String ACTION_API_PAUSE = "org.telbelor.greenpower.api.action.ACTION_API_PAUSE";
    public static final String ACTION_API_RESUME = "org.telbelor.greenpower.api.action.ACTION_API_RESUME";


    public static final String EXTRA_IS_FIRST_INSTALL = "EXTRA_IS_FIRST_INSTALL";
    public static final String ACTION_FEATURE_ADDED = "ACTION_FEATURE_ADDED";
    public static final String EXTRA_FEATURES_ADDED = "EXTRA_FEATURES_ADDED";
    /**
     * No dispatch branch in handleEvent matches this action. Its effect is that onStartCommand
     * runs checkConsumerThreadHealth, and handleEvent then records the intent time and re-arms the
     * next heartbeat.
     */
    public static final String ACTION_HEARTBEAT = "org.telbelor.greenpower.intent.ACTION_HEARTBEAT";
    private static final long MINUTES_IN_MILLI = 60 * 1000;
    private static final long SECONDS_IN_MILLI = 1000;
    /**
     * This 5000 ms value serves as the delay for three things: the unlock-timeout alarm, the
     * recheck while a link is still enabling, and the mobile-data connected check.
     */
    private static final long SCREEN_UNLOCK_TIMEOUT = 5000;
    /**
     * The queue capacity. When 40 intents are waiting, ArrayBlockingQueue.add throws
     * IllegalStateException; onStartCommand catches and logs it, so that intent is dropped.
     * checkConsumerThreadHealth treats more than 40 / 2 = 20 waiting intents as a backlog.
     */
    private static final int INTENT_QUEUE_SIZE = 40;
    /**
     * This is the 20000 ms wait that enableWifiAndSetTimeoutAlarm(true, ...) schedules before it
     * tries to enable wifi with the screen off.
     */
    private static final long WIFI_ENABLE_DELAYED_TIMEOUT = 20 * SECONDS_IN_MILLI;
    /**
     * forceSync(true) waits this 5000 ms through an ALARM_SYNC_START alarm before it runs the
     * sync.
     */
    public static final long SYNC_DELAY_MILLIS = 5 * SECONDS_IN_MILLI;
    private static boolean mLicenseWasAllreadyAllow = false;
    /**
     * These delays are static. onCreate multiplies each by a process-id factor and floors it, and
     * handleEventScreenOff compares TAMPER_CHECK_DELAY with the service uptime.
     */
    private static double LICENSE_CHECK_DELAY = 686952.0;
    private static double TAMPER_CHECK_DELAY = 400722.0;
    private String mTag = getClass().getSimpleName();
    /**
     * handleEventWifiStateChanged keeps this value to log each previous-to-new transition, and
     * stores the new state at the end of each call.
     */
    private int mWifiPreviousState = WifiManager.WIFI_STATE_UNKNOWN;
    private ConfigurationSingleton mConf;
    private ServiceLifeCyclePersistenceStore mPStore;
    private PreferencesAdapterSingleton mPrefs;
    private WifiAdapter mWifiAdapter;
    private NoBlacklistAppRunningRule mNoBlacklistAppRunningRule;
    private MobileDataAdapter mMobileDataAdapter;
    private SystemSettingsAdapter mSettingsAdapter;
    private TelephonyAdapter mTelephonyAdapter;
    private AudioAdapter mAudioAdapter;
    private NotifAdapterSingleton mNotifAdapter;
    private PowerAdapterSingleton mPowerAdapter;
    private ScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked mScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked;
    private ScreenOnAndNetShouldBeOnRule mScreenOnAndNetShouldbeOnRule;
    private PowerOnAndNetShouldBeOnRule mPowerOnAndNetShouldbeOnRule;
    private HotspotOffOrNotCheckedRule mHotspotOffOrNotCheckedRule;
    private GPSAdapter mGPSAdapter;
    private AppsAdapterSingleton mAppsAdapter;
    private SyncAdapterSingleton mSyncAdapter;
    /**
     * stopService sets this flag. Once it is true, pauseService does nothing and handleEventResume
     * no longer registers receivers and observers again.
     */
    private boolean mIsServiceStopped = false;
    /**
     * This flag makes handleEventUserPresent apply its network turn-on at most once per screen-on
     * period under the UNLOCK and UNLOCK_TIMEOUT policies. handleEventScreenOff clears it.
     */
    private boolean mUserPresentHandled = false;
    /**
     * This counter caps the 5-second waits in handleEventCheckTrafficToTurnOffWireless at two for
     * each turn-off attempt. It is shared by the wifi-enabling and mobile-data-enabling waits and
     * is reset when that method reaches its final branch.
     */
    private int mTrafficCheckEnablePendingCount = 0;
    private BroadcastReceiverAdapter mReceiverAdapter;
    /**
     * The off-hook branch sets this flag when it turned managed wireless off for a call. At idle
     * the flag triggers handleEventScreenOnOrUserPresent to bring the links back, and then it is
     * cleared.
     */
    private boolean mDataDisabledByCall = false;
    /**
     * This is the last known call state. The OFFHOOK case reads it to tell a call placed from idle
     * apart from a call answered after ringing.
     */
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    private TrafficAdapter mTrafficAdapter;
    /**
     * This flag is set when wifi would be enabled but location-based wifi finds no known network
     * in range. handleEventLocationUpdated enables wifi once a location falls in range, and
     * disableWifiAndCancelTimeoutCheckAlarm clears it.
     */
    private boolean mWifiShouldBeOnIfInRange = false;
    private WifiLocalizer mWifiLocalizer;
    private LocationAdapter mLocationAdapter;
    private DisplayAdapter mDisplayAdapter;
    /**
     * These fields describe the consumer thread. The index only numbers the thread names, and the
     * time stamp is of the last backlog interrupt, which limits such interrupts to one every 10
     * seconds.
     */
    private int mQueueConsumerThreadIndex;
    private long mQueueConsumerThreadTime;
    private Thread mQueueConsumerThread;
    /**
     * onStartCommand fills this queue from the main thread and the consumer thread drains it. A
     * replacement consumer is built on the same queue, so waiting intents outlive a thread
     * restart.
     */
    private BlockingQueue<Intent> mIntentQueue;
    private LocaleAdapter mLocaleAdapter;
    private AlarmAdapterSingleton mAlarmAdapter;
    /**
     * onBind hands back this plain Binder, which offers no methods of its own.
     */
    private IBinder mBinder;
    /**
     * This handler is bound to the main looper. It runs the startup check 5 seconds after onCreate
     * and shows toasts, which need a looper thread.
     */
    private Handler mHandler;

    private boolean mIsTampered;
    private long mStartTime;

    private int mComputedHash;
    /**
     * 0 is the only value onCreate reports as not tampered. Every other value, the initial -1
     * included, is logged as tampered, and lets handleEventScreenOff set mIsTampered once
     * TAMPER_CHECK_DELAY has passed since mStartTime.
     */
    private int mTamperedCheck = -1;
    /**
     * This collection gathers every observer registered by registerContentObservers, so that
     * unregisterContentObserver can remove each one. Vector is synchronized, and registration and
     * removal happen on different code paths.
     */
    private Collection<ContentObserver> mContentObservers;
    private boolean mDebug = true;
    /**
     * -1 means no reading yet, so the first battery intent always counts as a change and refreshes
     * the notification when the screen is on.
     */
    private int mLastBatteryLevel = -1;
    /**
     * initFeatureBluetooth builds this manager once, and only when the BLUETOOTH feature is
     * present. Every bluetooth handler tests that feature before it touches the field.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * The pending intent is kept so that stopHeartbeat can cancel the same alarm that
     * setHeartbeatAlarm armed.
     */
    private PendingIntent mHeartbeatPIntent;

    private String pointStr = "GPP131.xml";
    private int SIX = 6;

    @Override
    public IBinder onBind(Intent arg0) {
        // A bound client receives a bare Binder, which carries no interface.
        Log.i(mTag, "onBind()");
        return mBinder;
    }

    /**
     * (non-Javadoc)
     * *
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The process id seeds a per-process factor for the two check delays.
        int processId = android.os.Process.myPid();

        // For a non-negative pid, pid % 100 is 0 to 99, so the factor is 1.00 to 1.99. Example:
        // pid 4321 gives 21, and (21 + 100) / 100.0 = 1.21.
        double factor = (processId % 100 + 100)/100.0 ;

        // The scaled value is floored to whole milliseconds. Because the fields are static, each
        // onCreate in the same process scales the value that an earlier onCreate left.
        LICENSE_CHECK_DELAY = Math.floor(LICENSE_CHECK_DELAY * factor);
        TAMPER_CHECK_DELAY = Math.floor(TAMPER_CHECK_DELAY * factor);

        // This is the uptime baseline that handleEventScreenOff compares with TAMPER_CHECK_DELAY.
        mStartTime =  System.currentTimeMillis();
        mHandler = new Handler(getMainLooper());
        // The queue must exist before checkConsumerThreadHealth, so that the consumer thread is
        // bound to this instance.
        mIntentQueue = new ArrayBlockingQueue<Intent>(INTENT_QUEUE_SIZE);
        mBinder = new Binder();

        // Constructs adapters/helpers
        mConf = ConfigurationSingleton.getInstance(this);
        // The preferences must be loaded first, because the app-of-the-day test, the logging
        // setting and nearly every adapter below read them.
        mPrefs = PreferencesAdapterSingleton.getInstance(this);

        // This runs before checkWidget, so the WIDGET feature it adds is already in place when
        // checkWidget tests for it.
        if ( mPrefs.isAppOfTheDay() ){
            addAllFeaturesAppOfTheDay();
        }

        checkWidget();

        mLocaleAdapter = new LocaleAdapter(this);

        // Logging is set from the preference before the first log line of onCreate.
        Log.setLoggingEnabled(mPrefs.isExternalLogging());

        Log.i(mTag, "onCreate()");

        // The consumer is started early. Android delivers onStartCommand only after onCreate
        // returns, so the queue stays empty until all the adapters below exist.
        checkConsumerThreadHealth();

        mAlarmAdapter = AlarmAdapterSingleton.getInstance(this);
        // The alarm receiver is registered before any handler or the delayed startup check sets an
        // alarm.
        mAlarmAdapter.registerAlarmReceiver();
        mDisplayAdapter = new DisplayAdapter(this);
        // The factory picks the implementation. handleChangeManageMobileDataToggleMethod later
        // swaps it for a new one when the toggle-method preference changes.
        mMobileDataAdapter = MobileDataAdapterFactory.getMobileDataAdapter(this);
        mWifiAdapter = new WifiAdapter(this);
        mPStore = new ServiceLifeCyclePersistenceStore(this);
        mNotifAdapter = NotifAdapterSingleton.getInstance(this);
        mTrafficAdapter = new TrafficAdapter(this, mPrefs);
        mAppsAdapter = AppsAdapterSingleton.getInstance(this);
        // The blacklist rule is built once mAppsAdapter exists, because it queries that adapter.
        mNoBlacklistAppRunningRule = new NoBlacklistAppRunningRule(mConf, mPrefs, mAppsAdapter);
        // App monitoring is decided here, using the preferences and apps adapter built above.
        startOrStopMonitoringAppsIfNeeded();
        mSettingsAdapter = new SystemSettingsAdapter(this);
        mAudioAdapter = new AudioAdapter(this);
        mGPSAdapter = new GPSAdapter(this);

        // Location support is optional. A missing or incompatible adapter turns location-based
        // wifi off, so the handlers' preference checks keep location work disabled.
        try {
            mLocationAdapter = LocationAdapterFactory.getLocationAdapter(this);

            if(mLocationAdapter == null || ! mLocationAdapter.checkCompatbility()){
                mPrefs.setLocationBasedWifi(false);
            }

            mWifiLocalizer =  new WifiLocalizer(this);

        } catch (Exception ex) {
            // On an exception onCreate goes on, leaving mLocationAdapter or mWifiLocalizer null if
            // it was not yet assigned. Handlers test mLocationAdapter against null before any
            // location work.
            Log.w(mTag, "exception" + ex.getMessage());
        }

        // Purchased products are fetched only in builds configured with PURCHASE_FEATURES.
        if (mConf.hasFeature(Feature.PURCHASE_FEATURES)) {
            BillingAdapterSingleton.getInstance(this).retrievePurchasedProducts();
        }

        // This collection must exist before registerContentObservers runs at the end of onCreate.
        mContentObservers = new Vector<ContentObserver>();
        mPowerAdapter = PowerAdapterSingleton.getInstance(this);
        mSyncAdapter = SyncAdapterSingleton.getInstance(this);
        Log.d(mTag, mPrefs.toString());
        mTelephonyAdapter = new TelephonyAdapter(this);

        Log.i(mTag, "getVersionAndDate(): " + mConf.getVersionAndDate());

        // Register global handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new GPUncaughtExceptionHandler());

        // CHECK_FREE_PRESENT builds announce themselves with this broadcast.
        // handleEventPremiumStarting is the other side: a CHECK_PRO_PRESENT build that receives
        // the action turns off boot startup and stops itself.
        if (mConf.hasFeature(Feature.CHECK_FREE_PRESENT)) {
            sendBroadcast(new Intent(ACTION_PREMIUM_STARTING));
        }

        // The system power saver is switched off when the preference asks for it.
        if (mPrefs.isSystemPowerSaverDisabled()) {
            mSettingsAdapter.setSystemPowerSaverEnabled(false);
        }
        // APN management is forced off when mobile data cannot be toggled, so no later handler
        // tries to toggle it.
        if (!mMobileDataAdapter.isMobileDataSupported()) {
            mPrefs.setManageAPN(false);
        }
        // Without a wifi system service, both wifi management and the hotspot check are forced
        // off.
        if (getApplicationContext().getSystemService(Context.WIFI_SERVICE) == null) {
            mPrefs.setManageWifi(false);
            mPrefs.setWifiHotspotCheck(false);
        }

        try {
            // A debuggable build forces logging on, over the preference applied above. The
            // override lasts until onStartCommand reapplies the preference.
            mDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

            if (mDebug) {
                Log.setLoggingEnabled(true);
            }
        } catch (Exception ex) {

        }


        // Registers broadcast receiver for well known intents
        mReceiverAdapter = new BroadcastReceiverAdapter(this);
        // Permanent receivers stay registered through pauses, so the second dispatch chain in
        // handleEvent keeps receiving its actions. Screen-on receivers are registered here and
        // dropped again in handleEventScreenOff.
        mReceiverAdapter.registerPermanent();
        mReceiverAdapter.registerScreenOn();
        // The rules are built only after the preference, power and wifi adapters they query exist.
        mHotspotOffOrNotCheckedRule = new HotspotOffOrNotCheckedRule(mPrefs, mWifiAdapter);
        mScreenOnAndNetShouldbeOnRule = new ScreenOnAndNetShouldBeOnRule(mPrefs, mPowerAdapter);
        mPowerOnAndNetShouldbeOnRule = new PowerOnAndNetShouldBeOnRule(mPrefs, mPowerAdapter);
        mScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked = new ScreenOffOrNetShouldBeOnIfScreenOnOrUnlocked(mPrefs,
                mPowerAdapter);

        // The pausable receivers, the observers and the feature alarms start only when the stored
        // state is not paused. Otherwise they wait for handleEventResume.
        if (!mPStore.isServicePaused()) {
            mReceiverAdapter.registerPausable();
            registerContentObservers();
            initFeatureNightmode();
            initFeatureBluetooth();

            // The check runs on the main looper 5000 ms after startup. It tests the pause flag
            // again, because a pause may have been handled in the meantime.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPStore.isServicePaused()) {
                        return;
                    }
                    // With the screen on, airplane mode and the day/night state are applied. With
                    // the screen off, an on-duration alarm is set when a managed link is on,
                    // otherwise an off-duration alarm, so the on/off cycle starts.
                    if (mPowerAdapter.isScreenOn()) {
                        checkAirplaneMode();
                        handleAlarmDayNight();
                    } else {
                        // Screen is off
                        if ((mPrefs.isManageWifi() && mWifiAdapter.isWifiEnabled()) ||
                                (mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataEnabled())) {
                            // Network connection is on.
                            setAlarmRegularWirelessOnDurationExpired(false);
                        } else {
                            // Network connection is off.
                            setAlarmRegularWirelessOffDurationExpired();
                        }
                    }
                }
            }, 5000);

        }

        try {
            // The tamper value is logged only for builds with the TAMPER_CHECK feature, while the
            // readable form below is logged in every build.
            if ((null != mConf) && (mConf.hasFeature(Feature.TAMPER_CHECK))) {
                Log.v(mTag, "tpc=" + mTamperedCheck);
            }

            String tamperedStr = "unknown";
            // 0 is the only case logged as not tampered; every other value takes the default
            // branch.
            switch (mTamperedCheck) {
                case 0:
                    tamperedStr = "not tampered";
                    break;
                default:
                    tamperedStr = "tampered (" + mTamperedCheck + ")";
                    break;
            }

            Log.v(mTag, "tpcstr=" + tamperedStr);
        }catch (Exception ex){

        }

    }

    /**
     * Only the disabling direction is handled here. When WIDGET is absent, the widget provider
     * component is set to disabled by its class name, and a failure is logged without stopping
     * startup.
     */
    private void checkWidget(){

        if ( ! FeaturesAdapter.hasFeature(Feature.WIDGET) ){

            Context context = getApplicationContext();

            String className = "org.telbelor.greenpower.widget.GPAppWidgetProvider";

            ComponentName componentName = new ComponentName(context, className);
            try {
                getPackageManager().setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
            }catch(Exception ex){
                Log.e(mTag, "Exception disabling widget: " + ex.getMessage(), ex);
            }

        }

    }

    /**
     * Monitoring is needed when the apps preference is on and a whitelist or blacklist exists, or
     * when GPS is managed and a GPS whitelist exists. In any other case the stop is only
     * scheduled, not done at once. Example: apps enabled with an empty whitelist and blacklist and
     * GPS unmanaged leads to scheduleStopMonitoringApps.
     */
    private void startOrStopMonitoringAppsIfNeeded() {
        if ((mPrefs.isEnableApps() && (mPrefs.hasWhitelistApps() || mPrefs.hasBlacklistApps()))
                || (mPrefs.isManageGPS() && mPrefs.hasGPSWhitelistApps())) {
            mAppsAdapter.startMonitoringApps();
        } else {
            mAppsAdapter.scheduleStopMonitoringApps();
        }
    }

    /**
     * (non-Javadoc)
     * *
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The logging preference is reapplied on each start, which also undoes the
        // debuggable-build override from onCreate.
        super.onStart(intent, startId);
        Log.setLoggingEnabled(mPrefs.isExternalLogging());

        // A sticky restart can deliver a null intent. getAction then throws, the exception is
        // swallowed, and action stays empty for logging.
        String action = "";
        try {
            action = intent.getAction();
            Log.i(mTag, "onStartCommand(" + action + ")");
        } catch (Exception ex) {

        }

        // The consumer thread is checked before each enqueue, so a thread ended by an exception is
        // replaced before the new intent waits.
        checkConsumerThreadHealth();

        try {

            if (mIntentQueue != null && intent != null) {
                // A null intent is never queued. A full queue makes add throw, the catch below
                // logs it, and that intent is lost.
                mIntentQueue.add(intent);
            }
        } catch (Exception ex) {
            Log.w(mTag, "Exception in enqueing:" + ex.getMessage(), ex);
        }

        Log.v(mTag, "onStartCommand: add=" + action + " new size=" + mIntentQueue.size());

        // START_STICKY asks Android to recreate the service after it is killed, possibly with a
        // null intent, which the code above tolerates.
        return Service.START_STICKY;
    }

    /**
     * A new consumer is started on the same queue when none exists, when the old one has ended, or
     * when it is flagged as interrupted. With a live consumer and more than 20 waiting intents,
     * the consumer is interrupted at most once every 10 seconds; its blocking calls then throw and
     * it ends, so the next call starts a replacement. mQueueConsumerThreadTime starts at 0, so the
     * first backlog interrupts at once. Example: 21 waiting with the last interrupt 12 s ago gives
     * an interrupt, and a second check 3 s later does nothing.
     */
    private synchronized void checkConsumerThreadHealth() {
        if (mIntentQueue == null) {
            mIntentQueue = new ArrayBlockingQueue<Intent>(INTENT_QUEUE_SIZE);
        }
        if (mQueueConsumerThread == null || !mQueueConsumerThread.isAlive() || mQueueConsumerThread.isInterrupted()) {
            Log.w(mTag, "checkConsumerThreadHealth dead " + (mQueueConsumerThread!= null? mQueueConsumerThread.getId():"") + ", starting new one");
            mQueueConsumerThread = new Thread(new QueueConsumer(mIntentQueue), "QueueConsumer" + (mQueueConsumerThreadIndex++));
            mQueueConsumerThread.start();

        } else if (mIntentQueue.size() > (INTENT_QUEUE_SIZE / 2) && ((System.currentTimeMillis() - mQueueConsumerThreadTime) > 10000)) {
            // Queue is filling up: interrupt the consumer so it gets restarted
            Log.w(mTag, "checkConsumerThreadHealth interrupting " + mQueueConsumerThread.getId());
            mQueueConsumerThreadTime = System.currentTimeMillis();
            mQueueConsumerThread.interrupt();

        }
    }

    /**
     * The pause is skipped when already paused or stopped. The flag is stored first, then
     * observers, pausable receivers and every adapter alarm are dropped, and a pending location
     * refresh is stopped. Permanent and screen-on receivers stay, so the second chain of
     * handleEvent still gets events.
     */
    private void pauseService() {
        if (!mPStore.isServicePaused() && !mIsServiceStopped) {

            Log.i(mTag, "pauseService()");
            mPStore.setServicePaused(true);
            unregisterContentObserver();
            mReceiverAdapter.unregisterPausable();
            mAlarmAdapter.cancelAllAlarms();
            if (mLocationAdapter != null && mLocationAdapter.isRefreshPending()) {
                mLocationAdapter.stopRefreshLocation();
            }
        }
    }


    /**
     * The widget is told the pause state through a broadcast. Its intent names only an action, and
     * request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent; send delivers it at once,
     * and a cancelled pending intent is logged.
     */
    private void updateWidget(boolean pause) {

        Log.v(mTag, "updateWidget()");

        Intent intent = new Intent();
        if (pause) {
            intent.setAction(GPAppWidgetProvider.ACTION_WIDGET_SET_TO_PAUSE);
        } else {
            intent.setAction(GPAppWidgetProvider.ACTION_WIDGET_SET_TO_RESUME);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (CanceledException cex) {
            Log.e(mTag, "Exception: " + cex.getMessage(), cex);
        }
    }

    /**
     * This runs once: the flag blocks a repeat. It drops every receiver, observer and adapter
     * alarm but leaves the adapters and the links as they are, unlike onDestroy.
     */
    private void stopService() {
        if (!mIsServiceStopped) {
            Log.i(mTag, "stopService()");
            mIsServiceStopped = true;
            try {
                mReceiverAdapter.unregisterAll();
            } catch (Exception ex) {
                Log.v(mTag, "unregisterReceiver exception: " + ex.getMessage());
            }
            unregisterContentObserver();
            mAlarmAdapter.cancelAllAlarms();
        }
    }

    /**
     * (non-Javadoc)
     * *
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Each teardown step has its own try block, so one failing adapter does not skip the rest.
        // The outer catch covers the steps that have none.
        super.onDestroy();
        Log.i(mTag, "onDestroy()");

        try {
            mNotifAdapter.onDestroy();
            mAlarmAdapter.onDestroy();
            mTrafficAdapter.onDestroy();
            try {
                mReceiverAdapter.unregisterAll();
            } catch (Exception ex) {
                Log.w(mTag, "unregisterReceiver exception: " + ex.getMessage(), ex);
            }
            try {
                unregisterContentObserver();
            } catch (Exception ex) {
                Log.w(mTag, "unregisterContentObserver exception: " + ex.getMessage(), ex);
            }
            try {
                // The exit action applies only to links this service manages; unmanaged wifi or
                // data gets ExitPauseAction.NONE and is left alone.
                mWifiAdapter.onDestroy(mPrefs.isManageWifi() ? mPrefs.getExitAction() : ExitPauseAction.NONE);
            } catch (Exception ex) {
                Log.w(mTag, "onDestroy exception: " + ex.getMessage(), ex);
            }
            try {
                mMobileDataAdapter.onDestroy(mPrefs.isManageAPN() ? mPrefs.getExitAction() : ExitPauseAction.NONE);
            } catch (Exception ex) {
                Log.w(mTag, "onDestroy exception: " + ex.getMessage(), ex);
            }
            try {
                mBluetoothManager.onDestroy();
            } catch (Exception ex) {
                Log.w(mTag, "onDestroy exception: " + ex.getMessage(), ex);
            }

            Log.v(mTag, "destroying mLocationAdapter start : " + mLocationAdapter);
            if (mLocationAdapter != null) {
                Log.v(mTag, "destroying mLocationAdapter calling onDestroy()");
                mLocationAdapter.onDestroy();
            }


            Log.v(mTag, "destroying mLocationAdapter end");

            // The lifecycle store is cleared and the heartbeat cancelled, so no heartbeat restarts
            // the service. Interrupting the consumer makes its take() throw, and the thread ends.
            mPStore.clearStore();
            stopHeartbeat();
            if (mQueueConsumerThread != null) {
                mQueueConsumerThread.interrupt();
            }


        } catch (Exception ex) {
            Log.i(mTag, "Quit:" + ex);
        }
    }

    /**
     * When the task is removed, a one-shot service start is scheduled 10000 ms later.
     * ELAPSED_REALTIME does not wake the device, so a sleeping device runs it at its next wake.
     * Request code 1 keeps it apart from the heartbeat's request code 0.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(mTag, "onTaskRemoved");
        // Restart the service once it has been killed android
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000, restartServicePI);

    }

    /**
     * Only on API 16 and above, a wakeup alarm 10 minutes out sends ACTION_HEARTBEAT to this
     * service. The intent and request code 0 are the same on each call, so getService returns a
     * matching pending intent and set() replaces the earlier alarm; each event pushes the
     * heartbeat back.
     */
    private void setHeartbeatAlarm() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.i(mTag, "setHeartbeatAlarm()");

                Intent restartIntent = new Intent(this, GreenPowerService.class).setAction(ACTION_HEARTBEAT);
                mHeartbeatPIntent = PendingIntent.getService(getApplicationContext(), 0, restartIntent, 0);
                AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBEAT_DELAY_MILLIS, mHeartbeatPIntent);
            }
        } catch (Exception ex) {
            Log.w(mTag, "setHeartbeatAlarm: " + ex.getMessage());
        }
    }

    /**
     * The alarm is cancelled through the stored pending intent. Any exception, including one
     * raised before the first heartbeat was armed, is logged and ignored.
     */
    private void stopHeartbeat() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmService.cancel(mHeartbeatPIntent);
            }
        } catch (Exception ex) {
            Log.w(mTag, "stopHeartbeat: " + ex.getMessage());
        }
    }


    /**
     * One observer watches the mobile-data settings: Secure "mobiledata_on", plus "mobile_data" in
     * Global on API 17 and above or in Secure below it. A change starts this service with
     * ACTION_MOBILE_DATA_SETTING_CHANGED, so it is handled on the queue like any event. Each
     * registration fails alone and is logged, and the observer joins the collection either way.
     */
    private void registerContentObservers() {
        Log.i(mTag, "registerContentObservers");

        ContentObserver cO = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Intent svc = new Intent(GreenPowerService.this, GreenPowerService.class).setAction(ACTION_MOBILE_DATA_SETTING_CHANGED);
                startService(svc);
            }

        };
        try {
            getContentResolver().registerContentObserver(Uri.withAppendedPath(Secure.CONTENT_URI, "mobiledata_on"), false, cO);
        } catch (Exception ex) {
            Log.e(mTag, "Exception: " + ex.getMessage(), ex);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getContentResolver().registerContentObserver(Uri.withAppendedPath(Global.CONTENT_URI, "mobile_data"), false, cO);
            } else {
                getContentResolver().registerContentObserver(Uri.withAppendedPath(Secure.CONTENT_URI, "mobile_data"), false, cO);
            }
        } catch (Exception ex) {
            Log.e(mTag, "Exception: " + ex.getMessage(), ex);
        }

        mContentObservers.add(cO);
    }

    /**
     * Each observer ever collected is unregistered. The collection itself is kept, so a later call
     * walks the same observers again.
     */
    private void unregisterContentObserver() {
        Log.i(mTag, "unregisterContentObserver");
        if (null != mContentObservers) {
            for (ContentObserver cO : mContentObservers) {
                getContentResolver().unregisterContentObserver(cO);
            }
        }
    }

    /**
     * This is the central dispatcher, run on the consumer thread for each queued intent and once
     * for each action. An exception from any handler leaves this method and ends the consumer
     * loop; the intent is lost and the next onStartCommand starts a new consumer.
     */
    public void handleEvent(Intent intent) throws Exception {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // Battery-changed intents skip the per-event log lines; every other action logs itself and
        // the status string.
        if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            Log.d(mTag, "handleEvent() action: " + action);
            Log.v(mTag, getStatusStr());
        }

        // The last-intent time and the heartbeat are updated on every event, paused or not, with a
        // null action included.
        mPStore.setLastIntentTime(System.currentTimeMillis());
        setHeartbeatAlarm();

        // Special operations when the service is running
        if (!mPStore.isServicePaused()) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                handleEventWifiStateChanged(intent);

            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                handleEventWifiSupplicantStateChanged(intent);

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                handleEventScreenOff();

            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleEventConnectivityChanged(intent);

            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                handleEventAirplaneModeChanged();

            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                handleEventPhoneStateChanged();

            } else if (Intent.ACTION_USER_PRESENT.equals(action) ||
                    ACTION_WIDGET_LOCKER_UNLOCK.equals(action) ||
                    ACTION_WIDGET_LOCKER_HIDDEN.equals(action) ||
                    ACTION_RIPPLE_LOCK_UNLOCKED.equals(action) ||
                    ACTION_GO_LOCKER_UNLOCKED.equals(action)

                    ) {
                handleEventUserPresent();

            } else if (AlarmAdapterSingleton.ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT.equals(action)) {
                handleEventWifiEnableDelayed();

            } else if (ACTION_LOCATION_UPDATED_NEW_API.equals(action)) {
                handleEventLocationUpdated(intent);

            } else if (ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED.equals(action)) {
                handleEventWhitelistPreferenceActivityPaused();

            } else if (ACTION_BLACKLIST_PREFERENCE_ACTIVITY_PAUSED.equals(action)) {
                handleEventBlacklistPreferenceActivityPaused();

            } else if (ACTION_GPS_WHITELIST_PREFERENCE_ACTIVITY_PAUSED.equals(action)) {
                handleEventGPSWhitelistPreferenceActivityPaused();

            } else if (ACTION_WHITELIST_APP_LAUNCHED.equals(action)) {
                handleEventWhitelistAppLaunched();

            } else if (ACTION_WHITELIST_APP_STOPPED.equals(action)) {
                handleEventWhitelistAppStopped();

            } else if (ACTION_BLACKLIST_APP_LAUNCHED.equals(action)) {
                handleEventBlacklistAppLaunched();

            } else if (ACTION_BLACKLIST_APP_STOPPED.equals(action)) {
                handleEventBlacklistAppStopped();

            } else if (PreferencesAdapterSingleton.KEY_ENABLE_APPS.equals(action)) {
                handleEventEnableAppsChanged();

            } else if (PreferencesAdapterSingleton.KEY_MANAGE_GPS.equals(action)) {
                handleEventManageGPSChanged();

            } else if (AlarmAdapterSingleton.ACTION_ALARM_SYNC_START.equals(action)) {
                handleEventSyncStart();
            }
        }
        // Operations handled whether or not the service is paused
        if (AlarmAdapterSingleton.ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED.equals(action)) {
            handleEventScreenOffDelayExpired();

        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            handleEventScreenOn();

        } else if (ACTION_PREMIUM_STARTING.equals(action)) {
            handleEventPremiumStarting();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_OFF_WIRELESS.equals(action)) {
            handleEventMustTurnOffWireless();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_CHECK_TRAFFIC.equals(action)) {
            handleEventCheckTrafficToTurnOffWireless();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_ON_WIRELESS.equals(action)) {
            // true allows the forced sync that handleEventMustTurnOnWireless performs when a
            // scheduled turn-on fires.
            handleEventMustTurnOnWireless(true);

        }// Changes from user on the preferences
        else if (PreferencesAdapterSingleton.KEY_MANAGE_APN.equals(action)) {
            handleChangeManageAPN();

        } else if (PreferencesAdapterSingleton.KEY_MANAGE_WIFI.equals(action)) {
            handleChangeManageWifi();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_CHANGE_DAY_NIGHT.equals(action)) {
            handleAlarmDayNight();
        }
        else if (PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_IS_UNIQUE.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_MONDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_TUESDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_WEDNESDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_THURSDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_FRIDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SATURDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SUNDAY.equals(action)
                || PreferencesAdapterSingleton.KEY_ENABLE_NIGHT.equals(action)) {
            handleChangeDayNightSetting();

        } else if (PreferencesAdapterSingleton.KEY_WIRELESS_ON_IF_POWER_ON.equals(action)
                || PreferencesAdapterSingleton.KEY_SCREEN_TOGGLE_POLICY_DAY.equals(action)
                || PreferencesAdapterSingleton.KEY_WIRELESS_ON_IF_POWER_ON_NIGHT.equals(action)
                || PreferencesAdapterSingleton.KEY_SCREEN_TOGGLE_POLICY_NIGHT.equals(action)) {
            handleChangeWirelessOnIfScreenOrPowerOn();

        } else if (PreferencesAdapterSingleton.KEY_NIGHT_ALL_OFF.equals(action)) {
            handleChangeNightAllOff();

        } else if (PreferencesAdapterSingleton.KEY_NIGHT_AIRPLANE.equals(action)) {
            handleChangeNightAirplane();

        } else if (PreferencesAdapterSingleton.KEY_CHECK_TRAFFIC.equals(action)) {
            handleChangeCheckTraffic();

        } else if (PreferencesAdapterSingleton.KEY_DISPLAY_NOTIFICATION.equals(action)
                || PreferencesAdapterSingleton.KEY_NOTIF_WIFI_MGMT.equals(action)
                || PreferencesAdapterSingleton.KEY_NOTIF_APN_MGMT.equals(action)
                || PreferencesAdapterSingleton.KEY_NOTIF_BATTERY_LEFT.equals(action)) {
            handleChangeDisplayNotification();

        } else if (ACTION_MOBILE_DATA_SETTING_CHANGED.equals(action)) {
            handleChangeMobileDataSetting();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED.equals(action)) {
            handleEventScreenUnlockDelayExpired();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT.equals(action)) {
            handleEventWifiConnectionCheckTimeout();

        }// User actions
        else if (ACTION_MENU_PAUSE_PRESSED.equals(action)
                || GPAppWidgetProvider.ACTION_WIDGET_PRESSED.equals(action)) {
            handleEventPausePressed();

        } else if (GPAppWidgetProvider.ACTION_WIDGET_INIT.equals(action)) {
            handleEventInitWidget();

        } else if (PreferencesAdapterSingleton.KEY_LANGUAGE.equals(action)) {
            handleChangeLanguage();

        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            handleBTStateChanged(intent);

        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            handleBTDiscoveryStarted();

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            handleBTDiscoveryFinished();

        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            handleBTDeviceFound(intent);

        } else if (AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK.equals(action)) {
            handleBTCheckAlarm();

        } else if (ACTION_NOTIFICATION_UPDATE.equals(action)) {
            handleNotificationUpdate();

        } else if (PreferencesAdapterSingleton.KEY_MANAGE_BLUETOOTH.equals(action)) {
            handleBTChangeManage();

        } else if (PreferencesAdapterSingleton.KEY_BT_CHECK_PERIOD.equals(action)
                || PreferencesAdapterSingleton.KEY_BT_DEVICES_TOGGLE_POLICY.equals(action)
                || PreferencesAdapterSingleton.KEY_BT_SCREEN_TOGGLE_POLICY.equals(action)
                || PreferencesAdapterSingleton.KEY_BT_ON_IF_POWER_ON.equals(action)
                ) {
            handleBTChangeSettings();

        } else if (PreferencesAdapterSingleton.KEY_BT_AUTO_CONNECT_PAIRED.equals(action)) {
            handleBTAutoConnect();

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            handleBTACLConnected(intent);

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            handleBTACLDisconnected(intent);

        } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            handleEventBatteryChanged(intent);
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            handleEventPowerConnected();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            handleEventPowerDisconnected();
        } else if (PreferencesAdapterSingleton.KEY_MOBILE_DATA_TOGGLE_METHOD.equals(action)) {
            handleChangeManageMobileDataToggleMethod();
        }
        // Display handling
        else if (PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL.equals(action)
                || PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE.equals(action)) {
            handleChangeDisplayBrightness(intent);

        } else if (PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL.equals(action)
                || PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_MODE.equals(action)) {
            handleChangeDisplayBrightness(intent);

        } else if (PreferencesAdapterSingleton.KEY_NIGHT_AUDIO_MODE.equals(action)) {
            handleChangeAudioMode();

        } else if (PreferencesAdapterSingleton.KEY_WIFI_ALLOW_AIRPLANE.equals(action)) {
            handleChangeWifiAllowAirplane();

        } else if (PreferencesAdapterSingleton.KEY_EXTERNAL_LOGGING.equals(action)) {
            handleChangeExternalLogging();

        } else if (AlarmAdapterSingleton.ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED.equals(action)) {
            handleEventCheckMobileDataConnected();

        } else if (ACTION_API_PAUSE.equals(action)) {
            handleEventPause(intent);

        } else if (ACTION_API_RESUME.equals(action)) {
            handleEventResume(intent);
        } else if (ACTION_NOTIF_PAUSE_ON.equals(action)) {
            // putExtra writes onto the incoming intent and returns it, so handleEventPause reads
            // the forced data change from its extras.
            handleEventPause(intent.putExtra(EXTRA_DATA_CHANGE, EXTRA_DATA_CHANGE_ON));

        } else if (ACTION_NOTIF_PAUSE_OFF.equals(action)) {
            handleEventPause(intent.putExtra(EXTRA_DATA_CHANGE, EXTRA_DATA_CHANGE_OFF));

        } else if (ACTION_NOTIF_RESUME.equals(action)) {
            handleEventResume(intent);

        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            handleEventPackageChanged();

        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            handleEventMediaMounted();

        } else if (ACTION_REFRESH_SETTINGS.equals(action)) {
            handleEventRefreshSettings();
        } else if (PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED.equals(action)) {
            handleEventWifiLocationBasedChanged();
        } else if (ACTION_STARTED_AT_BOOT.equals(action)) {
            handleEventServiceStartup();
        } else if (ACTION_STARTED_BY_ACTIVITY.equals(action)) {
            handleEventServiceStartup();
        } else if (ACTION_FEATURE_ADDED.equals(action)) {
            handleEventFeatureAdded(intent);
        } else if (GreenPowerActivity.ACTION_CLOSE_ALL_FREE_SCREENS.equals(action)) {
            Log.i(mTag, "sendBroadcast ACTION_CLOSE_ALL_FREE_SCREENS");
            sendBroadcast(new Intent(GreenPowerActivity.ACTION_CLOSE_ALL_FREE_SCREENS));
        } else if (GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS.equals(action)) {
            Log.i(mTag, "sendBroadcast ACTION_CLOSE_ALL_SCREENS");
            sendBroadcast(new Intent(GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS));
        } else if (GreenPowerPreferenceActivity.ACTION_CLOSE_ALL_PREF_SCREENS.equals(action)) {
            Log.i(mTag, "sendBroadcast ACTION_CLOSE_ALL_PREF_SCREENS");
            sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_CLOSE_ALL_PREF_SCREENS));
        } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            handleEventRingerModeChanged(intent);
        } else if (ACTION_DISABLE_ROOT_FEATURES.equals(action)) {
            handleEventDisableRootFeatures(intent);
        } else if (ACTION_ADD_ALL_FEATURES_APP_OF_THE_DAY.equals(action)) {
            addAllFeaturesAppOfTheDay();
        } else if (AlarmAdapterSingleton.ACTION_ALARM_LOCATION_UPDATE_EXPIRED.equals(action)) {
            handleEventAlarmEndLocationUpdate();
        } else if (PreferencesAdapterSingleton.KEY_APPS_WHITE_BLACK_PRIORITY.equals(action)
                || PreferencesAdapterSingleton.KEY_APPS_CHECK_PERIOD.equals(action)) {
            mAppsAdapter.refreshPrefsCache();
        }
    }

    /**
     * The location refresh window ends when its alarm fires. A missing location adapter makes this
     * do nothing.
     */
    private void handleEventAlarmEndLocationUpdate() {
        if (mLocationAdapter != null) {
            mLocationAdapter.stopRefreshLocation();
        }
    }

    /**
     * The network is turned on unless the blacklist has priority and a blacklist app is active.
     * Example: priority BLACKLIST with a blacklist app running does nothing; priority WHITELIST
     * always turns on. Passing false skips the scheduled-sync step.
     */
    private void handleEventWhitelistAppLaunched() {
        // Turn on for whitelist application
        if ((mPrefs.getWhiteBlackPriority() == WhiteBlackPriority.WHITELIST)
                || !mAppsAdapter.isBlacklistAppsActive()) {
            handleEventMustTurnOnWireless(false);
        }
    }

    /**
     * When a managed link is still on, the traffic-checked turn-off path starts. It still passes
     * every condition in handleEventCheckTrafficToTurnOffWireless, so a fulfilled screen or power
     * rule keeps the link on.
     */
    private void handleEventWhitelistAppStopped() {

        if (mPrefs.isManageWifi() && mWifiAdapter.isWifiEnabled() ||
                mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataEnabled()) {
            // Network connection is on.
            // Turn off for whitelist exit application
            setAlarmRegularCheckTrafficToTurnOffWireless();
        }
    }

    /**
     * This mirrors the whitelist case. The turn-off path starts unless the whitelist has priority
     * and a whitelist app is active, and only when a managed link is on.
     */
    private void handleEventBlacklistAppLaunched() {
        // An blacklist app has been run.
        if ((mPrefs.getWhiteBlackPriority() == WhiteBlackPriority.BLACKLIST)
                || !mAppsAdapter.isWhitelistAppsActive()) {
            if (mPrefs.isManageWifi() && mWifiAdapter.isWifiEnabled() ||
                    mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataEnabled()) {
                // Network connection is on.
                // Stop all wireless connection.
                setAlarmRegularCheckTrafficToTurnOffWireless();
            }
        }
    }

    /**
     * The network turns back on when either managed link is currently off.
     */
    private void handleEventBlacklistAppStopped() {

        if (mPrefs.isManageWifi() && !mWifiAdapter.isWifiEnabled() ||
                mPrefs.isManageAPN() && !mMobileDataAdapter.isMobileDataEnabled()) {
            handleEventMustTurnOnWireless(false);

        }

    }

    /**
     * Only the enabling direction acts here. Monitoring otherwise stops when links disconnect, in
     * handleEventConnectivityChanged.
     */
    private void handleChangeCheckTraffic() {
        if (mPrefs.isCheckTraffic()) {
            mTrafficAdapter.startMonitoringTraffic();
        }
    }

    /**
     * GPS management is always cleared. Night airplane mode is cleared from API 17 and APN
     * management from API 21, matching the version tests below.
     */
    private void handleEventDisableRootFeatures(Intent intent) {
        mPrefs.setManageGPS(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mPrefs.setAirplaneModeAtNight(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPrefs.setManageAPN(false);
        }
    }

    /**
     * During the day the current ringer mode is stored, so restoreDayAudioMode later brings back
     * the user's own choice. Changes made at night are not stored.
     */
    private void handleEventRingerModeChanged(Intent intent) {
        Log.v(mTag, "handleEventRingerModeChanged");
        if (mPrefs.isDay()) {
            mAudioAdapter.storeDayAudioMode();
        }
    }

    /**
     * Handle an event for a feature added
     *
     * @param intent
     */
    private void handleEventFeatureAdded(Intent intent) {
        // Each name must match a Feature constant exactly, because valueOf rejects anything else.
        // Only BLUETOOTH and NIGHT_MODE need set-up here; afterwards the preference screens close
        // and the info screen refreshes, and a missing extra does nothing.
        String[] featuresAdded = intent.getStringArrayExtra(EXTRA_FEATURES_ADDED);
        if (featuresAdded != null) {
            for (String featureStr : featuresAdded) {
                Feature feature = Feature.valueOf(featureStr);
                if (Feature.BLUETOOTH == feature) {
                    initFeatureBluetooth();
                } else if (Feature.NIGHT_MODE == feature) {
                    initFeatureNightmode();
                }
            }

            // close preferences and refresh the info screen
            sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_CLOSE_ALL_PREF_SCREENS));

            sendBroadcast(new Intent(GreenPowerActivity.ACTION_UPDATE_INFOSCREEN));


        }


    }

    /**
     * Night mode set-up consists only of arming the next day/night change alarm, when the feature
     * and the preference allow it.
     */
    private void initFeatureNightmode() {
        setAlarmNightChangeIfFeatureEnabled();
    }

    /**
     * The bluetooth manager is created once. When bluetooth is already on, managed and not paused,
     * it restarts through restartIfNotDone, and the check alarm is armed.
     */
    private void initFeatureBluetooth() {
        if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            if (mBluetoothManager == null) {
                mBluetoothManager = new BluetoothManager(this);
            }
            setAlarmBTCheckIfFeatureEnabled();
            if (!mPStore.isServicePaused() && mPrefs.isManageBluetooth() && mBluetoothManager.isEnabled()) {
                mBluetoothManager.restartIfNotDone();
            }
        }
    }

    /**
     * Airplane mode is applied before wifi and APN, because those handlers read isAirplaneModeOn
     * when deciding whether to enable.
     */
    private void handleChangeNightAllOff() {
        handleChangeNightAirplane();
        handleChangeManageWifi();
        handleChangeManageAPN();
    }

    /**
     * The 5-second sync alarm has fired, so the sync runs now.
     */
    private void handleEventSyncStart() {
        forceSync(false);
    }

    /**
     * By day with a night audio mode set, the stored day mode comes back. Otherwise SILENT or
     * VIBRATE is applied. Example: night with NONE does nothing, and day with NONE does nothing as
     * well.
     */
    private void handleChangeAudioMode() {

        if (mPrefs.isDay() && (mPrefs.getNightAudioMode() != AudioMode.NONE)) {
            mAudioAdapter.restoreDayAudioMode();
        } else if (mPrefs.getNightAudioMode() == AudioMode.SILENT) {
            mAudioAdapter.setSilent();
        } else if (mPrefs.getNightAudioMode() == AudioMode.VIBRATE) {
            mAudioAdapter.setVibrate();
        }

    }


    /**
     * Level and mode come from the intent's extras when it has any, otherwise from the preferences
     * of the current period. An intent without extras leaves action null, so it is applied at
     * once.
     */
    private void handleChangeDisplayBrightness(Intent intent) {
        Log.i(mTag, "handleChangeDisplayBrightness");
        int level;
        DisplayBrightnessMode mode;
        String action = null;

        if (intent != null && intent.getExtras() != null) {
            action = intent.getAction();
            // A missing level extra reads as 0, and a missing mode extra leaves mode null, so
            // neither branch below changes anything.
            level = intent.getExtras().getInt(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_LEVEL);
            mode = (DisplayBrightnessMode) intent.getExtras().get(EXTRA_DISPLAY_BRIGHTNESS_MODE);
        } else {
            if (mPrefs.isDay()) {
                level = mPrefs.getDayDisplayBrightnessLevel();
                mode = mPrefs.getDayDisplayBrightnessMode();
            } else {
                level = mPrefs.getNightDisplayBrightnessLevel();
                mode = mPrefs.getNightDisplayBrightnessMode();
            }
        }

        // Example: a stored level of 0 is sent as 1.
        if (level == 0) // Level 0 is treated as 1
        {
            level = 1;
        }

        Log.v(mTag, "handleChangeDisplayBrightness level=" + level + ", mode=" + mode + ", action=" + action);

        // Apply only when no action is given or the changed setting belongs to the current period
        if ((null == action) ||
                ((mPrefs.isDay() &&
                    (PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL.equals(action)
                            || PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_MODE.equals(action))) ||
                 (!mPrefs.isDay() && (PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL.equals(action)
                 || PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE.equals(action)))
            )
        )

         {

            // Example: at night, a change to a day brightness key is stored but not applied;
            // handleAlarmDayNight applies it at the next day change, because it calls this with
            // null.
            if (mode == DisplayBrightnessMode.AUTOMATIC) {
                mDisplayAdapter.setAutomaticBrightness(true);
            } else if (mode == DisplayBrightnessMode.MANUAL) {
                mDisplayAdapter.setAutomaticBrightness(false);
                mDisplayAdapter.setBrightnessLevel(level);
                // Change it without resuming the activity
                sendBroadcast(new Intent(ACTION_UPDATE_WINDOW_BRIGHTNESS));
            }
        }

    }


    /**
     * A newly enabled location-based wifi starts a location refresh. If wifi is connected right
     * now, that network is recorded at the last location, and the location wifi screen is
     * refreshed.
     */
    private void handleEventWifiLocationBasedChanged() {
        if (mPrefs.isManageWifi()
                && mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI)
                && mPrefs.isLocationBasedWifi()
                && mLocationAdapter != null) {
            mLocationAdapter.startRefreshLocation();
            if (mWifiAdapter.isWifiConnected()) {
                Log.i(mTag, "Wifi connected, register it");
                mWifiLocalizer.registerKnownWifiLocation(mLocationAdapter.getLastLocation(), mWifiAdapter.getWifiInfo());
            }
            sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_UPDATE_LOCATION_WIFI_SCREEN));
        }
    }


    /**
     * A stored pause does not outlast a boot or an explicit start.
     */
    private void handleEventServiceStartup() {
        // A start clears a stored pause: resume first, so that receivers and observers are registered
        if (mPStore.isServicePaused()) {
            handleEventResume(null);
        }
        // Reset the service life cycle store
        mPStore.clearStore();
    }

    /**
     * The activity restarts only when updateLocale reports a change, but the preference screens
     * close either way.
     */
    private void handleChangeLanguage() {
        try {
            if (mLocaleAdapter.updateLocale(this)) {
                restartActivity();
            }
            sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_CLOSE_ALL_PREF_SCREENS));
        } catch (Exception ex) {
            Log.e(mTag, "Exception in refreshActivity: ", ex);
        }
    }

    /**
     * Every setting is reapplied from the stored preferences. handleAlarmDayNight itself reruns
     * the wifi, APN, brightness and audio handlers.
     */
    private void handleEventRefreshSettings() {
        mPrefs.checkWifiScreenOffPolicy_Samsung();
        handleAlarmDayNight();
        handleEventAirplaneModeChanged();
        handleBTChangeManage();
        handleChangeLanguage();
        handleEventWifiLocationBasedChanged();
        handleEventEnableAppsChanged();
        updateInfoScreen();
    }

    /**
     * This alarm is set 5 s after mobile data was enabled. If neither mobile data nor wifi
     * connected, the enable is retried once, directly, with no new alarm; so each enable gets a
     * single retry.
     */
    private void handleEventCheckMobileDataConnected() {
        Log.i(mTag, "handleEventCheckMobileDataConnected");
        if (!mMobileDataAdapter.isMobileDataConnected() && !mWifiAdapter.isWifiConnected()) {
            // Connection failed. Try again.
            mMobileDataAdapter.enableMobileData();
        }
    }

    /**
     * The external logging preference is reapplied.
     */
    private void handleChangeExternalLogging() {
        Log.setLoggingEnabled(mPrefs.isExternalLogging());
    }

    /**
     * The ongoing notification is rebuilt.
     */
    private void handleNotificationUpdate() {
        Log.i(mTag, "handleNotificationUpdate");
        mNotifAdapter.updateNotification();
    }

    /**
     * Only builds with CHECK_PRO_PRESENT react: they turn off boot startup, close the free screens
     * and stop themselves.
     */
    private void handleEventPremiumStarting() {
        Log.v(mTag, "handleEventPremiumStarting ");
        try {

            if (mConf.hasFeature(ConfigurationSingleton.Feature.CHECK_PRO_PRESENT)) {
                // Disable startup and stop this service
                mPrefs.setBootStartup(false);
                sendBroadcast(new Intent(GreenPowerActivity.ACTION_CLOSE_ALL_FREE_SCREENS));
                stopSelf();
            }
        } catch (Exception ex) {
            Log.v(mTag, "Exception = " + ex.getMessage());
        }
    }

    /**
     * Only CONNECTED and DISCONNECTED are acted on, and the network type is found by the
     * substrings "mobile" or "wifi" in the lower-cased type name.
     */
    private void handleEventConnectivityChanged(Intent intent) {
        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        Log.d(mTag, "NetworkInfo = " + networkInfo);
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            sendBroadcast(new Intent(GreenPowerActivity.ACTION_UPDATE_ADS));
            if (mPrefs.isCheckTraffic()) {
                mTrafficAdapter.startMonitoringTraffic();
            }

            // A mobile connection cancels the connected-check alarm set by
            // enableMobileDataAndSetTimeoutAlarm. A wifi connection clears the delayed-enable flag
            // and records the network's location.
            if (networkInfo.getTypeName().toLowerCase().contains("mobile")) {
                mMobileDataAdapter.updateState(networkInfo.getState());
                mAlarmAdapter.cancelAlarm(AlarmType.ALARM_CHECK_MOBILE_DATA_CONNECTED);
            } else if (networkInfo.getTypeName().toLowerCase().contains("wifi")) {
                mWifiAdapter.setEnableDelayed(false);
                if (mConf.hasFeature(Feature.LOCATION_BASED_WIFI)
                        && mPrefs.isLocationBasedWifi()
                        && mLocationAdapter != null) {
                    mWifiLocalizer.registerKnownWifiLocation(mLocationAdapter.getLastLocation(), mWifiAdapter.getWifiInfo());
                }
            }

            if (mPrefs.isManageWifi()
                    && mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI)
                    && mPrefs.isLocationBasedWifi()
                    && mLocationAdapter != null) {
                mLocationAdapter.startRefreshLocation();
            }

            // Start sync
            if (mPrefs.isSyncForce() &&
                    !(mPrefs.isSyncWifiOnly() && networkInfo.getTypeName().toLowerCase().contains("mobile"))) {
                if (mPrefs.isSyncOnSchedule() && !mPowerAdapter.isScreenOn()) {
                    Log.d(mTag, "handleEventConnectivityChanged()");
                    forceSync(false);
                } else if (mPrefs.isSyncOnScreenOn() && mPowerAdapter.isScreenOn()) {
                    if (mPrefs.isSyncOnScreenOnDelay()) {
                        Log.d(mTag, "handleEventConnectivityChanged()");
                        forceSync(true);
                    } else {
                        Log.d(mTag, "handleEventConnectivityChanged()");
                        forceSync(false);
                    }
                }
            }

        } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            // A wifi or data enable deferred while the link was shutting down is carried out here,
            // now the link is down. Traffic monitoring stops when the other link is not up either.
            if (networkInfo.getTypeName().toLowerCase().contains("mobile")) {
                mMobileDataAdapter.updateState(networkInfo.getState());
                if (mMobileDataAdapter.isEnableDelayed()) {
                    enableMobileDataAndSetTimeoutAlarm(mNoBlacklistAppRunningRule);
                }
                if (!mWifiAdapter.isWifiEnabledOrEnabling()) {
                    mTrafficAdapter.stopMonitoringTraffic();
                }
            } else if (networkInfo.getTypeName().toLowerCase().contains("wifi")) {
                if (mWifiAdapter.isEnableDelayed()) {
                    mWifiAdapter.setEnableDelayed(false);
                    // A deferred wifi enable happens only with the screen on, or with the screen
                    // off under the SCHEDULED screen-off policy.
                    if (mPowerAdapter.isScreenOn() || ScreenOffPolicy.SCHEDULED == mPrefs.getWifiScreenOffPolicy()) {
                        enableWifiAndSetTimeoutAlarm(false, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                    }
                }
                if (mMobileDataAdapter.isMobileDataDisabled()) {
                    mTrafficAdapter.stopMonitoringTraffic();
                }
            }
        }
    }

    /**
     * With delay, an ALARM_SYNC_START alarm fires after 5000 ms and comes back through
     * handleEventSyncStart as forceSync(false). That alarm action is in the first chain, so a
     * pause in between drops it.
     */
    private void forceSync(boolean delay) {
        if (delay) {
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + SYNC_DELAY_MILLIS, AlarmType.ALARM_SYNC_START, AlarmAdapterSingleton.ACTION_ALARM_SYNC_START);
        } else {
            mSyncAdapter.forceSync();
        }
    }

    /**
     * The pending flags tell the service's own toggles apart from the user's. When the setting
     * changes with no matching pending request, it counts as manual and the manual policy decides:
     * DISABLE_MANAGE gives up management, ENFORCE reverses the change unless in airplane mode, and
     * KEEP_MANAGE only records the flag.
     */
    private void handleChangeMobileDataSetting() {
        Log.d(mTag, "handleChangeMobileDataSetting() " + getStatusStr());
        ManualPolicy policy = mPrefs.getMobileDataManualPolicy();
        Log.v(mTag, "Mobile data manual policy=" + policy);

        if (MobileDataSetting.OFF == mSettingsAdapter.getMobileDataSetting()) {
            // If the user had manually enabled data and it is now off again, the override is over,
            // and APN management returns.
            if (mMobileDataAdapter.isMobileDataManuallyEnabled()) {
                // The manual state has changed and the state matches.
                mMobileDataAdapter.setMobileDataManuallyEnabled(false);
                mNotifAdapter.removeNotif(Notif.APN_NOT_MANAGED);
                mPrefs.setManageAPN(true);
            } else if (!mMobileDataAdapter.isMobileDataDisabledPending() && mPrefs.isManageAPN()) {
                // The manual state has changed and does not match the state of the pending request.	and mobile data enabled
                mMobileDataAdapter.setMobileDataManuallyDisabled(true);
                if (policy == ManualPolicy.DISABLE_MANAGE) {
                    mNotifAdapter.addNotif(createNotif(this, Notif.MOBILE_DATA_MANUALLY_DISABLED));
                    mPrefs.setManageAPN(false);
                    updateInfoScreen();
                } else if (policy == ManualPolicy.ENFORCE) {
                    if (!mSettingsAdapter.isAirplaneModeOn()) {
                        Log.v(mTag, "Enforce mobile data back on");
                        enableMobileDataAndSetTimeoutAlarm();
                    }
                }
            }
        } else if (MobileDataSetting.ON == mSettingsAdapter.getMobileDataSetting()) {
            if (mMobileDataAdapter.isMobileDataManuallyDisabled()) {
                // The manual state has changed and the state matches.
                mMobileDataAdapter.setMobileDataManuallyDisabled(false);
                mNotifAdapter.removeNotif(Notif.APN_NOT_MANAGED);
                mPrefs.setManageAPN(true);
            } else if (!mMobileDataAdapter.isMobileDataEnabledPending() && mPrefs.isManageAPN()) {
                // Manual mobile data has been enabled.
                mMobileDataAdapter.setMobileDataManuallyEnabled(true);
                // A manual enable cancels a pending scheduled turn-on, which has become pointless.
                if (mAlarmAdapter.isPending(AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_ON_WIRELESS, AlarmType.ALARM_REGULAR)) {
                    mAlarmAdapter.cancelAlarm(AlarmType.ALARM_REGULAR);
                }
                if (policy == ManualPolicy.DISABLE_MANAGE) {
                    mNotifAdapter.addNotif(createNotif(this, Notif.MOBILE_DATA_MANUALLY_ENABLED));
                    mPrefs.setManageAPN(false);
                    updateInfoScreen();
                } else if (policy == ManualPolicy.ENFORCE) {
                    if (!mSettingsAdapter.isAirplaneModeOn()) {
                        Log.v(mTag, "Enforce mobile data back off");
                        disableMobileDataAndCancelCheckConnectedAlarm();
                    }
                }
            }
        }
    }

    /**
     * Only links that are not managed get a "not managed" notification. APN also needs mobile data
     * support, so the notification is removed where data cannot be toggled.
     */
    private void handleChangeDisplayNotification() {
        if (!mPrefs.isManageWifi()) {
            if (mPrefs.isDisplayNotifWifiNotManaged()) {
                mNotifAdapter.addNotif(createNotif(this, Notif.WIFI_NOT_MANAGED));
            } else {
                mNotifAdapter.removeNotif(Notif.WIFI_NOT_MANAGED);
            }
        }
        if (!mPrefs.isManageAPN()) {
            if (mPrefs.isDisplayNotifApnNotManaged() && mMobileDataAdapter.isMobileDataSupported()) {
                mNotifAdapter.addNotif(createNotif(this, Notif.APN_NOT_MANAGED));
            } else {
                mNotifAdapter.removeNotif(Notif.APN_NOT_MANAGED);
            }
        }
        mNotifAdapter.updateNotification();
    }

    /**
     * A change to the schedule reruns the full day/night evaluation.
     */
    private void handleChangeDayNightSetting() {
        handleAlarmDayNight();
    }

    /**
     * This acts only at night with night mode enabled. Under all-off, airplane mode follows its
     * own preference; otherwise airplane mode is turned off.
     */
    private void handleChangeNightAirplane() {
        if (mPrefs.isEnableNight() && mPrefs.isNight()) {
            if (mPrefs.isNightAllOff()) {
                mSettingsAdapter.setAirplaneMode(mPrefs.isAirplaneModeAtNight());
            } else {
                mSettingsAdapter.setAirplaneMode(false);
            }
        }
    }

    /**
     * The cached day flag is cleared first, so every test below uses the current time. Wifi and
     * APN are reapplied only when not manually overridden, and brightness gets null so it always
     * applies the current period's values.
     */
    private void handleAlarmDayNight() {
        Log.d(mTag, "handleAlarmDayNight(). " + getStatusStr());
        mPrefs.clearIsDayCache();
        if (!mWifiAdapter.isWifiManuallyOverridden()) {
            handleChangeManageWifi();
        }
        if (!mMobileDataAdapter.isMobileDataManuallyOverridden()) {
            handleChangeManageAPN();
        }
        handleChangeDisplayBrightness(null);
        handleChangeAudioMode();
        // Airplane mode is switched only when both all-off and airplane-at-night are set: off by
        // day, on at night when night mode is enabled.
        if (mPrefs.isNightAllOff() && mPrefs.isAirplaneModeAtNight()) {
            if (mPrefs.isDay()) {
                mSettingsAdapter.setAirplaneMode(false);
            } else if (mPrefs.isEnableNight()) {
                mSettingsAdapter.setAirplaneMode(true);
            }
        }
        if (mPrefs.isEnableNight()) {
            mAlarmAdapter.setAlarm(mPrefs.getNextNightChangeTime(), AlarmType.ALARM_DAY_NIGHT_CHANGE, AlarmAdapterSingleton.ACTION_ALARM_CHANGE_DAY_NIGHT);
        }
        // At night under all-off the regular alarm is cancelled, so the on/off cycle stops until
        // the next change alarm fires.
        if (mPrefs.isEnableNight() && mPrefs.isNight() && mPrefs.isNightAllOff()) {
            mAlarmAdapter.cancelAlarm(AlarmType.ALARM_REGULAR);
        }
        // The day start turns wireless on and allows a scheduled sync.
        if (mPrefs.isDay()) {
            handleEventMustTurnOnWireless(true);
        }
        updateInfoScreen();
    }

    private void handleChangeManageAPN() {
        Log.d(mTag, "handleChangeManageAPN() begin. " + getStatusStr());
        // The manual flags are cleared first, so a preference change or a day/night switch takes
        // back control from an earlier manual toggle.
        mMobileDataAdapter.setMobileDataManuallyEnabled(false);
        mMobileDataAdapter.setMobileDataManuallyDisabled(false);
        if (mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataDisabled()) {
            // Disabled managed data is enabled when the screen rule or the power rule wants the
            // network on, except in airplane mode. Enabled data with neither rule fulfilled goes
            // down the traffic-checked turn-off path.
            if (BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule) || BusinessRuleChecker.isFulfilled(mPowerOnAndNetShouldbeOnRule)) {
                Log.d(mTag, "APN managed but not enabled: Turn it on");
                if (!mSettingsAdapter.isAirplaneModeOn()) {
                    enableMobileDataAndSetTimeoutAlarm();
                }
            }
        } else if (mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataEnabled()) {
            if (!BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule) && !BusinessRuleChecker.isFulfilled(mPowerOnAndNetShouldbeOnRule)) {

                    setAlarmRegularCheckTrafficToTurnOffWireless();

            }
        }
        // The "APN not managed" notification follows the preference and device support; every
        // other case removes it.
        if (!mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataSupported() && mPrefs.isDisplayNotifApnNotManaged()) {
            mNotifAdapter.addNotif(createNotif(this, Notif.APN_NOT_MANAGED));
        } else {
            mNotifAdapter.removeNotif(Notif.APN_NOT_MANAGED);
        }
        Log.d(mTag, "handleChangeManageAPN() end. " + getStatusStr());
    }

    private void handleChangeWifiAllowAirplane() {
        // Allowing wifi in airplane mode clears the warning. Otherwise the warning appears while
        // airplane mode is on.
        if (mPrefs.isAllowWifiAirplaneMode()) {
            mNotifAdapter.removeNotif(Notif.AIRPLANE_MODE_ON);
        } else if (mSettingsAdapter.isAirplaneModeOn()) {
            mNotifAdapter.addNotif(createNotif(this, Notif.AIRPLANE_MODE_ON));
        }
    }

    /**
     * Applies the wifi management setting to the current wifi state and updates the related notifications.
     */
    private void handleChangeManageWifi() {
        // Unlike handleChangeManageAPN, this does not clear the manual wifi flags.
        Log.d(mTag, "handleChangeManageWifi() " + getStatusStr());
        if (mPrefs.isManageWifi()) {
            if (!mWifiAdapter.isWifiEnabled()) {
                if (BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule) || BusinessRuleChecker.isFulfilled(mPowerOnAndNetShouldbeOnRule)) {
                    Log.d(mTag, "Wifi managed but not enabled: Turn it on");
                    if (!mSettingsAdapter.isAirplaneModeOn() || mPrefs.isAllowWifiAirplaneMode()) {
                        // With location-based wifi and no known network in range of the last
                        // location, the enable is deferred: the flag is set and
                        // handleEventLocationUpdated enables wifi when a known location comes in
                        // range.
                        if (mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI) && mPrefs.isLocationBasedWifi()
                                && mLocationAdapter != null && !mWifiLocalizer.isWifiInRange(mLocationAdapter.getLastLocation())) {
                            mWifiShouldBeOnIfInRange = true;
                        } else {
                            enableWifiAndSetTimeoutAlarm(false, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                        }
                    }
                }
            } else if (mWifiAdapter.isWifiEnabled()) {
                if (!BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule) && !BusinessRuleChecker.isFulfilled(mPowerOnAndNetShouldbeOnRule)) {
                    setAlarmRegularCheckTrafficToTurnOffWireless();
                }
            }
        }
        // With wifi unmanaged on a device that has wifi, the "not managed" notification is shown;
        // otherwise it is removed together with both manual wifi notifications.
        if (!mPrefs.isManageWifi() && (getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null) && mPrefs.isDisplayNotifWifiNotManaged()) {
            mNotifAdapter.addNotif(createNotif(this, Notif.WIFI_NOT_MANAGED));
        } else {
            mNotifAdapter.removeNotif(Notif.WIFI_NOT_MANAGED);
            mNotifAdapter.removeNotif(Notif.WIFI_MANUALLY_DISABLED);
            mNotifAdapter.removeNotif(Notif.WIFI_MANUALLY_ENABLED);
        }
    }

    /**
     * With delay, only a 20 s alarm is set; when it fires, handleEventWifiEnableDelayed calls this
     * again without delay, and the rules passed here are not tested now. Without delay, nothing
     * happens unless every rule is fulfilled.
     */
    private void enableWifiAndSetTimeoutAlarm(boolean delay, BusinessRuleAbs... rules) {
        Log.d(mTag, "enableWifiAndSetTimeoutAlarm() ");

        if (delay) {
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + WIFI_ENABLE_DELAYED_TIMEOUT, AlarmType.ALARM_WIFI_ENABLE_DELAYED,
                    AlarmAdapterSingleton.ACTION_ALARM_WIFI_ENABLE_DELAYED_TIMEOUT);
        } else if (BusinessRuleChecker.isAllFulFilled(rules)) {
            mAlarmAdapter.cancelAlarm(AlarmType.ALARM_WIFI_ENABLE_DELAYED);
            // While wifi is still disabling, the enable is deferred through a flag, and the
            // DISCONNECTED wifi branch of handleEventConnectivityChanged finishes it.
            if (mWifiAdapter.isWifiStateDisabling()) {
                mWifiAdapter.setEnableDelayed(true);
            } else {
                mWifiAdapter.setEnableDelayed(false);
                boolean success = mWifiAdapter.enableWifi();
                // After a successful enable, the optional connection timeout alarm lets
                // handleEventWifiConnectionCheckTimeout turn wifi off again if no network connects
                // in time.
                if (success && mPrefs.isWifiConnectionCheckTimeout()) {
                    mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getWifiConnectionTimeoutDelayMilli(),
                            AlarmType.ALARM_WIFI_CONNECTION_TIMEOUT, AlarmAdapterSingleton.ACTION_ALARM_WIFI_CONNECTION_CHECK_TIMEOUT);
                }
            }
        }
    }

    /**
     * The in-range flag is cleared and both wifi alarms cancelled, so neither a location update
     * nor a delayed enable turns wifi back on.
     */
    private void disableWifiAndCancelTimeoutCheckAlarm() {
        Log.d(mTag, "disableWifiAndCancelTimeoutCheckAlarm() ");
        mWifiShouldBeOnIfInRange = false;
        mWifiAdapter.disableWifi();
        mAlarmAdapter.cancelAlarm(AlarmType.ALARM_WIFI_CONNECTION_TIMEOUT);
        mAlarmAdapter.cancelAlarm(AlarmType.ALARM_WIFI_ENABLE_DELAYED);
    }

    /**
     * Wifi and APN are reapplied, because both depend on the screen and power rules.
     */
    private void handleChangeWirelessOnIfScreenOrPowerOn() {
        handleChangeManageWifi();
        handleChangeManageAPN();
    }

    /**
     * Connecting power can fulfil the power rule, so APN and wifi are reapplied. A forced sync
     * needs the charging option and a usable connection, with mobile data counting only when the
     * sync is not wifi-only.
     */
    private void handleEventPowerConnected() {
        if (!mPStore.isServicePaused()) {
            handleChangeManageAPN();
            handleChangeManageWifi();
            if (mPrefs.isSyncForce() && mPrefs.isSyncIfCharging()
                    && (mWifiAdapter.isWifiConnected() || (!mPrefs.isSyncWifiOnly() && mMobileDataAdapter.isMobileDataConnected()))) {
                Log.v(mTag, "handleEventPowerConnected() forceSync");
                forceSync(mPrefs.isSyncOnScreenOnDelay());
            }
            // Bluetooth is switched on with power connected when the feature and both preferences
            // allow it.
            if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth() && mPrefs.isBluetoothOnIfPowerOn()) {
                if (!mBluetoothManager.isEnabledOrEnabling()) {
                    mBluetoothManager.enable();
                }
            }
            mNotifAdapter.updateNotification();

            if (mPrefs.isManageWifi()
                    && mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI)
                    && mPrefs.isLocationBasedWifi()
                    && mLocationAdapter != null) {
                mLocationAdapter.startRefreshLocation();
            }
        }
    }

    /**
     * After power is removed, APN and wifi are reapplied and may start the turn-off path.
     * Bluetooth goes off at once under the instant-off preference; otherwise it gets the usual
     * check for connected devices.
     */
    private void handleEventPowerDisconnected() {
        if (!mPStore.isServicePaused()) {
            handleChangeManageAPN();
            handleChangeManageWifi();
            if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth() && mBluetoothManager.isEnabledOrEnabling()) {
                if (mPrefs.isBluetoothInstantOffWhenPowerOff()) {
                    mBluetoothManager.disable();
                } else {
                    handleBTCheckAlarm();
                }
            }
            mNotifAdapter.updateNotification();

            if (mPrefs.isManageWifi()
                    && mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI)
                    && mPrefs.isLocationBasedWifi()
                    && mLocationAdapter != null) {
                mLocationAdapter.startRefreshLocation();
            }
        }
    }

    /**
     * Wifi activated by, or deactivated by user
     *
     * @param intent
     */
    private void handleEventWifiStateChanged(Intent intent) {
        // A state change with no matching pending request counts as the user's own toggle.
        // DISABLING and ENABLING apply the manual policy, while DISABLED and ENABLED end an
        // earlier manual override and let the adapter settle its pending and manual flags.
        try {
            int intentWifiState = IntentHelper.getWifiState(intent);

            Log.d(mTag, "Wifi state: " + WifiAdapter.getWifiStateStr(mWifiPreviousState) +
                    " > " + WifiAdapter.getWifiStateStr(intentWifiState));
            if (intentWifiState == WifiManager.WIFI_STATE_DISABLING) {
                // Example under DISABLE_MANAGE: the user turns wifi off, management stops and a
                // notification says so; when wifi later reaches ENABLED with no pending enable,
                // the manually-disabled flag restores management.
                if (mPrefs.isManageWifi() && !mWifiAdapter.isWifiEnabled() && !mWifiAdapter.isWifiDisabledPending()) {
                    mWifiAdapter.setWifiManuallyDisabled(true);

                    // The user may have disabled wifi manually.
                    ManualPolicy policy = mPrefs.getWifiManualPolicy();
                    Log.v(mTag, "Wifi. No pending action. Manual policy=" + policy);

                    if (policy == ManualPolicy.DISABLE_MANAGE) {
                        mNotifAdapter.addNotif(createNotif(this, Notif.WIFI_MANUALLY_DISABLED));
                        mPrefs.setManageWifi(false);
                        updateInfoScreen();
                    } else if (policy == ManualPolicy.KEEP_MANAGE) {
                        // Do nothing
                    } else if (policy == ManualPolicy.ENFORCE) {
                        if (!mSettingsAdapter.isAirplaneModeOn() || mPrefs.isAllowWifiAirplaneMode()) {
                            Log.v(mTag, "Enforce WIFI back on");
                            // ENFORCE turns wifi back on only with the screen on, or with it off
                            // under the SCHEDULED policy, and not in airplane mode unless wifi is
                            // allowed there.
                            if (mPowerAdapter.isScreenOn() || ScreenOffPolicy.SCHEDULED == mPrefs.getWifiScreenOffPolicy()) {
                                enableWifiAndSetTimeoutAlarm(false, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                            }
                        }
                    }
                }
            } else if (intentWifiState == WifiManager.WIFI_STATE_DISABLED) {
                // The mobile-data turn-off that the traffic path deferred happens here, once wifi
                // is fully down, so data goes off after wifi.
                if (mMobileDataAdapter.isDisableDelayed() && mPrefs.isManageAPN()) {
                    disableMobileDataAndCancelCheckConnectedAlarm();
                    mMobileDataAdapter.setDisableDelayed(false);
                }
                if (!mWifiAdapter.isWifiDisabledPending() && mWifiAdapter.isWifiManuallyEnabled()) {
                    mNotifAdapter.removeNotif(Notif.WIFI_MANUALLY_ENABLED);
                    mNotifAdapter.removeNotif(Notif.WIFI_NOT_MANAGED);
                    mPrefs.setManageWifi(true);
                    updateInfoScreen();
                }
                mWifiAdapter.updatePendingAndManual(intentWifiState);
            } else if (intentWifiState == WifiManager.WIFI_STATE_ENABLING) {
                if (mPrefs.isManageWifi() && !mWifiAdapter.isWifiEnabledPending()) {
                    // The user may have enabled wifi manually.
                    ManualPolicy policy = mPrefs.getWifiManualPolicy();
                    Log.v(mTag, "Wifi. No pending action. Manual policy=" + policy);

                    mWifiAdapter.setWifiManuallyEnabled(true);
                    // A manual enable cancels a pending scheduled turn-on, which has become
                    // pointless.
                    if (mAlarmAdapter.isPending(AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_ON_WIRELESS, AlarmType.ALARM_REGULAR)) {
                        mAlarmAdapter.cancelAlarm(AlarmType.ALARM_REGULAR);
                    }

                    if (policy == ManualPolicy.DISABLE_MANAGE) {
                        mNotifAdapter.addNotif(createNotif(this, Notif.WIFI_MANUALLY_ENABLED));
                        mPrefs.setManageWifi(false);
                        updateInfoScreen();
                    } else if (policy == ManualPolicy.KEEP_MANAGE) {
                        // Do nothing
                    } else if (policy == ManualPolicy.ENFORCE) {
                        // ENFORCE turns wifi back off only when the screen rule does not want the
                        // network on.
                        if (!BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule)) {
                            Log.v(mTag, "Enforce WIFI back off");
                            disableWifiAndCancelTimeoutCheckAlarm();
                        }
                    }
                }
            } else if (intentWifiState == WifiManager.WIFI_STATE_ENABLED) {
                if (!mWifiAdapter.isWifiEnabledPending() && mWifiAdapter.isWifiManuallyDisabled()) {
                    mNotifAdapter.removeNotif(Notif.WIFI_MANUALLY_DISABLED);
                    mNotifAdapter.removeNotif(Notif.WIFI_NOT_MANAGED);
                    mPrefs.setManageWifi(true);
                    updateInfoScreen();
                }
                mWifiAdapter.updatePendingAndManual(intentWifiState);
            } else if (intentWifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                // An unknown state with the screen off is recorded as a manual disable, so the
                // managed handlers leave wifi alone.
                if (!mPowerAdapter.isScreenOn()) {
                    // Used to disable WIFI temporarily
                    Log.i(mTag, "WIFI_STATE_UNKNOWN: Temporary disabling Wifi");
                    mWifiAdapter.setWifiManuallyDisabled(true);
                }
            }
            mWifiPreviousState = intentWifiState;

            Log.v(mTag, getStatusStr());
        } catch (Exception ex) {
            Log.w(mTag, "Exception in handleEventWifiStateChanged: " + ex.getMessage(), ex);
        }
    }

    /**
     * Called when the WIFI supplicant state changed. Used to debug.
     *
     * @param intent
     */
    private void handleEventWifiSupplicantStateChanged(Intent intent) {
        // The supplicant extras are only dumped, and only when external logging is on.
        if (mPrefs.isExternalLogging()) {
            dumpExtras(intent);
        }
    }

    /**
     * Handles the user or system modification to the airplane mode setting. If airplane mode is off, wireless is turned on again.
     */
    private void handleEventAirplaneModeChanged() {
        // Once airplane mode is off, wireless is turned back on and a scheduled sync is allowed.
        Log.d(mTag, "handleEventAirplaneModeChanged() " + getStatusStr());
        checkAirplaneMode();
        if (!mSettingsAdapter.isAirplaneModeOn()) {
            handleEventMustTurnOnWireless(true);
        }
    }

    private void checkAirplaneMode() {
        if (mSettingsAdapter.isAirplaneModeOn()) {
            // The warning appears unless airplane mode is explained by night all-off with
            // airplane-at-night, or wifi is allowed in airplane mode. While airplane mode lasts,
            // both adapters' states are reset to unknown.
            if (!mPrefs.isEnableNight() || !mPrefs.isNightAllOff() || !mPrefs.isAirplaneModeAtNight()) {
                if (!mPrefs.isAllowWifiAirplaneMode()) {
                    mNotifAdapter.addNotif(createNotif(this, Notif.AIRPLANE_MODE_ON));
                }
            }
            mWifiAdapter.updatePendingAndManual(WifiManager.WIFI_STATE_UNKNOWN);
            mMobileDataAdapter.updateState(State.UNKNOWN);
        } else {
            mNotifAdapter.removeNotif(Notif.AIRPLANE_MODE_ON);
        }
    }

    /**
     * When user unlocks the phone, depending on the policy, this handler may be called to turn on wireless
     */
    private void handleEventUserPresent() {
        // An unlock within 5 s cancels the unlock-timeout alarm set at screen on, so the turn-on
        // below is not done twice.
        mAlarmAdapter.cancelAlarm(AlarmType.ALARM_SCREEN_UNLOCK);
        mNotifAdapter.updateNotification();
        // Under UNLOCK and UNLOCK_TIMEOUT the turn-on runs on the first unlock after screen on;
        // the flag keeps later unlocks in the same screen-on period from repeating it.
        if ((!mUserPresentHandled) && ((ScreenTogglePolicy.UNLOCK == mPrefs.screenTogglePolicyDayNight())
                || (ScreenTogglePolicy.UNLOCK_TIMEOUT == mPrefs.screenTogglePolicyDayNight()))) {
            handleEventScreenOnOrUserPresent();
            mUserPresentHandled = true;
        }
        // Bluetooth is enabled on unlock when its screen toggle policy is UNLOCK.
        if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth() && mPrefs.getBTScreenTogglePolicy().equals(ScreenTogglePolicy.UNLOCK)) {
            if (!mBluetoothManager.isEnabledOrEnabling()) {
                mBluetoothManager.enable();
            }
        }
        Log.v(mTag, getStatusStr());
    }

    private void handleEventScreenOnOrUserPresent() {
        // A sync runs only when a usable connection already exists. Mobile data counts only when
        // the sync is not wifi-only.
        if (mPrefs.isSyncForce() && mPrefs.isSyncOnScreenOn() &&
                (mWifiAdapter.isWifiConnected() || (!mPrefs.isSyncWifiOnly() && mMobileDataAdapter.isMobileDataConnected()))) {
            forceSync(mPrefs.isSyncOnScreenOnDelay());
        }
        // Links are enabled only when data may stay on during calls or the phone is idle. Wifi
        // uses the same location deferral as elsewhere, data skips a manual disable, and the
        // regular alarm is cancelled so no off timer runs while the device is in use.
        if (mPrefs.isKeepDataOnCall() || mTelephonyAdapter.isIdle()) {
            if (mPrefs.isManageWifi() && !mWifiAdapter.isWifiEnabled() &&
                    (!mSettingsAdapter.isAirplaneModeOn() || mPrefs.isAllowWifiAirplaneMode())) {
                if (mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI) && mPrefs.isLocationBasedWifi()
                        && mLocationAdapter != null && !mWifiLocalizer.isWifiInRange(mLocationAdapter.getLastLocation())) {
                    mWifiShouldBeOnIfInRange = true;
                } else {
                    enableWifiAndSetTimeoutAlarm(false, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                }
            }
            if (mPrefs.isManageAPN() && !mMobileDataAdapter.isMobileDataEnabled() && !mMobileDataAdapter.isMobileDataManuallyDisabled()) {
                enableMobileDataAndSetTimeoutAlarm(mNoBlacklistAppRunningRule);
            }
            mAlarmAdapter.cancelAlarm(AlarmType.ALARM_REGULAR);
        }
    }

    /**
     * Under UNLOCK_TIMEOUT, screen on sets this 5000 ms alarm; if no unlock cancels it, the
     * turn-on runs anyway when it fires.
     */
    private void handleEventScreenUnlockDelayExpired() {
        Log.i(mTag, "handleEventScreenUnlockDelayExpired");
        handleEventScreenOnOrUserPresent();
    }

    private void handleEventPhoneStateChanged() {
        // The previous state is kept before reading the new one, because the OFFHOOK case needs
        // it.
        int previousCallState = mCallState;
        mCallState = mTelephonyAdapter.getCallState();

        switch (mCallState) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.v(mTag, "IDLE");
                // Wireless comes back at idle only if a call had turned it off and data is not
                // kept during calls.
                if (!mPrefs.isKeepDataOnCall() && mDataDisabledByCall) {
                    handleEventScreenOnOrUserPresent();
                }
                if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth() && mBluetoothManager.isEnabled()) {
                    if (mBluetoothManager.isEnabledByCall() && mPrefs.isBluetoothOffAtCallEnd()) {
                        mBluetoothManager.disable();
                    }
                }
                mDataDisabledByCall = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.v(mTag, "RINGING");
                if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth()) {
                    if (!mBluetoothManager.isEnabledOrEnabling() && mPrefs.isBluetoothOnIfCallReceived()) {
                        mBluetoothManager.enable(true);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.v(mTag, "OFFHOOK");
                if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth()) {
                    // Off-hook straight from idle is a call being placed, while off-hook after
                    // ringing is an answered call; so only outgoing calls use the made-call
                    // bluetooth preference here.
                    if (!mBluetoothManager.isEnabledOrEnabling() && previousCallState == TelephonyManager.CALL_STATE_IDLE && mPrefs.isBluetoothOnIfCallMade()) {
                        mBluetoothManager.enable(true);
                    }
                }

                // When data may not stay on during calls and a managed link is up, the flag is set
                // and the traffic-checked turn-off starts.
                if (!mPrefs.isKeepDataOnCall()) {
                    if (((mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataEnabled())
                            || (mPrefs.isManageWifi() && mWifiAdapter.isWifiEnabled()))) {
                        mDataDisabledByCall = true;
                        handleEventMustTurnOffWireless();
                    }
                }
                break;
        }
    }

    private void handleEventWifiConnectionCheckTimeout() {
        try {
            // Wifi goes off only if, when the timeout fires, management and the timeout option are
            // still on and wifi is enabled without a connection.
            if (mPrefs.isManageWifi() && mPrefs.isWifiConnectionCheckTimeout() && mWifiAdapter.isWifiEnabled() && !mWifiAdapter.isWifiConnected()) {
                mWifiAdapter.disableWifi();
            }
        } catch (Exception ex) {
            Log.e(mTag, "Exception: ", ex);
        }
    }

    /**
     * The widget is set to the current stored pause state.
     */
    private void handleEventInitWidget() {
        updateWidget(mPStore.isServicePaused());
    }

    /**
     * Pause due to menu/widget/api call
     */
    private void handleEventPause(Intent intent) {
        String clientApp = null;
        String dataChange = EXTRA_DATA_CHANGE_NO_CHANGE;

        if (intent != null) {
            Bundle extras = intent.getExtras();
            dumpExtras(intent);
            if (extras != null) {
                // A missing data-change extra makes dataChange null, and equalsIgnoreCase(null) is
                // false, so neither data branch runs.
                clientApp = extras.getString(EXTRA_CLIENT_APP);
                dataChange = extras.getString(EXTRA_DATA_CHANGE);
            }
        }

        Log.v(mTag, "handleEventPause clientApp = " + clientApp + ", dataChange=" + dataChange + ", isPaused=" + mPStore.isServicePaused());

        // The service pauses before the data change, so cancelled alarms cannot undo it. The
        // DATA_ON branch enables links directly, without rules or timeout alarms.
        if (!mPStore.isServicePaused()) {
            updateWidget(true);
            pauseService();
            mNotifAdapter.updateNotification();
            updateInfoScreen();
            // Turn data on or off
            if (EXTRA_DATA_CHANGE_OFF.equalsIgnoreCase(dataChange)) {
                // Turn off
                if (mPrefs.isManageWifi()) {
                    disableWifiAndCancelTimeoutCheckAlarm();
                }
                if (mPrefs.isManageAPN()) {
                    disableMobileDataAndCancelCheckConnectedAlarm();
                }
            } else if (EXTRA_DATA_CHANGE_ON.equalsIgnoreCase(dataChange)) {
                // Turn on
                if (mPrefs.isManageWifi()) {
                    mWifiAdapter.enableWifi();
                }
                if (mPrefs.isManageAPN()) {
                    mMobileDataAdapter.enableMobileData();
                }
            }
            // For the night mode: Disable airplane mode when paused. It could have beeen activated by the service.
            if (mPrefs.isEnableNight() && mPrefs.isNight()) {
                if (mPrefs.isNightAllOff() && mPrefs.isAirplaneModeAtNight()) {
                    mSettingsAdapter.setAirplaneMode(false);
                }
            }

        }

    }

    /**
     * The cached list of installed apps is cleared when a package is added or removed.
     */
    private void handleEventPackageChanged() {
        if (mAppsAdapter != null) {
            mAppsAdapter.clearInstalledApps();
        }
    }

    /**
     * The installed-app cache is cleared after media is mounted.
     */
    private void handleEventMediaMounted() {
        if (mAppsAdapter != null) {
            mAppsAdapter.clearInstalledApps();
        }
    }

    private void handleEventResume(Intent intent) {
        Log.v(mTag, "handleEventResume");

        // The day cache is cleared first, so the resumed handlers use the current time.
        mPrefs.clearIsDayCache();

        if (mPStore.isServicePaused()) {
            updateWidget(false);

            // Re-enable service
            if (!mIsServiceStopped) {
                mPStore.setServicePaused(false);
                // Force the wifi state to unknown
                mWifiAdapter.updatePendingAndManual(WifiManager.WIFI_STATE_UNKNOWN);

                registerContentObservers();
                mReceiverAdapter.registerPausable();
            }

            // For the night mode: Enable airplane mode when resumed.
            if (mPrefs.isEnableNight() && mPrefs.isNight()) {
                // Resuming at night under all-off with airplane-at-night switches airplane mode
                // back on, undoing the pause.
                if (mPrefs.isNightAllOff() && mPrefs.isAirplaneModeAtNight()) {
                    mSettingsAdapter.setAirplaneMode(true);
                }
            }
            // Every feature alarm and setting that pauseService cancelled is rebuilt here.
            initFeatureNightmode();
            initFeatureBluetooth();
            handleChangeManageWifi();
            handleChangeManageAPN();
            handleBTChangeSettings();
            mNotifAdapter.updateNotification();
            updateInfoScreen();
        }
    }

    /**
     * The handler pauses a running service and resumes a paused one.
     */
    private void handleEventPausePressed() {
        if (!mPStore.isServicePaused()) {
            handleEventPause(null);
        } else {
            handleEventResume(null);
        }
    }

    private void handleEventScreenOn() {
        // Screen-on receivers are registered even while paused, because this action sits in the
        // second chain; handleEventScreenOff drops them, but only while running.
        mReceiverAdapter.registerScreenOn();

        if (!mPStore.isServicePaused()) {
            if (mPrefs.isManageWifi() && mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI)
                    && mPrefs.isLocationBasedWifi()
                    && mLocationAdapter != null) {
                mLocationAdapter.startRefreshLocation();
            }
            // Under ON the turn-on happens now; under UNLOCK_TIMEOUT a 5000 ms alarm is set; under
            // UNLOCK, handleEventUserPresent waits for the unlock.
            if (ScreenTogglePolicy.ON == mPrefs.screenTogglePolicyDayNight()) {
                handleEventScreenOnOrUserPresent();
                Log.v(mTag, getStatusStr());
            }
            if (ScreenTogglePolicy.UNLOCK_TIMEOUT == mPrefs.screenTogglePolicyDayNight()) {
                mAlarmAdapter.setAlarm(System.currentTimeMillis() + SCREEN_UNLOCK_TIMEOUT, AlarmType.ALARM_SCREEN_UNLOCK,
                        AlarmAdapterSingleton.ACTION_ALARM_SCREEN_UNLOCK_DELAY_EXPIRED);
            }
            if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth() && mPrefs.getBTScreenTogglePolicy().equals(ScreenTogglePolicy.ON)) {
                if (!mBluetoothManager.isEnabledOrEnabling()) {
                    mBluetoothManager.enable();
                }
            }
        }
        mNotifAdapter.updateNotification();
        startOrStopMonitoringAppsIfNeeded();
    }

    private void handleEventScreenOff() {
        mReceiverAdapter.unregisterScreenOn();

        mUserPresentHandled = false;
        mAlarmAdapter.cancelAlarm(AlarmType.ALARM_SCREEN_UNLOCK);

        // A pending turn-on alarm with both managed links down is kept, so the off period goes on.
        // Otherwise the regular alarm is replaced by the screen-off delay. Example: wireless off
        // with the turn-on due in 3 minutes keeps it; wifi on restarts the delay.
        if (mAlarmAdapter.isPending(AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_ON_WIRELESS, AlarmType.ALARM_REGULAR)
                && !(mPrefs.isManageWifi() && mWifiAdapter.isWifiEnabled())
                && !(mPrefs.isManageAPN() && mMobileDataAdapter.isMobileDataEnabled())) {
            // Network is off and the turn-on alarm is still pending
            Log.v(mTag, "handleEventScreenOff() keep pending alarm");
        } else {
            Log.v(mTag, "handleEventScreenOff() reset alarm");
            mAlarmAdapter.cancelAlarm(AlarmType.ALARM_REGULAR);
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getScreenOffWirelessDelayMilli(),
                    AlarmType.ALARM_REGULAR, AlarmAdapterSingleton.ACTION_ALARM_SCREEN_OFF_DELAY_EXPIRED);
        }

        // Under KEEP_MANAGE, manual flags last only until the screen goes off.
        if (ManualPolicy.KEEP_MANAGE == mPrefs.getWifiManualPolicy()) {
            mWifiAdapter.setWifiManuallyDisabled(false);
            mWifiAdapter.setWifiManuallyEnabled(false);
        }

        if (ManualPolicy.KEEP_MANAGE == mPrefs.getMobileDataManualPolicy()) {
            mMobileDataAdapter.setMobileDataManuallyDisabled(false);
            mMobileDataAdapter.setMobileDataManuallyEnabled(false);
        }

        // App monitoring stop is scheduled, and managed GPS goes off unless a GPS-whitelisted app
        // is active.
        mAppsAdapter.scheduleStopMonitoringApps();
        if (mPrefs.isManageGPS()) {
            if (mAppsAdapter != null && !mAppsAdapter.isGPSWhitelistAppsActive()) {
                mGPSAdapter.disableGPS();
            }
        }

        try {
            // The wifi sleep policy is set to NEVER when the preference asks, so the system does
            // not turn wifi off on its own.
            if (mPrefs.isManageWifi() && mPrefs.isManagetWifiSleepPolicy()) {
                mSettingsAdapter.setWifiSleepPolicySetting(android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
            }
        } catch (Exception ex) {
            Log.e(mTag, "Exception: " + ex.getMessage(), ex);
        }

        try {
            // mIsTampered is set only when the check value is not 0, the feature is present and
            // uptime passed TAMPER_CHECK_DELAY.
            if ((0 != mTamperedCheck) && (mConf.hasFeature(Feature.TAMPER_CHECK)) &&
                    (System.currentTimeMillis() - mStartTime > TAMPER_CHECK_DELAY)) {
                mIsTampered = true;
                Log.v(mTag, "klm mstc");
            }
        }catch(Exception ex) {

        }

        Log.v(mTag, getStatusStr());
    }

    private void handleEventScreenOffDelayExpired() {
        // If the screen is back on when the delay ends, nothing happens.
        if (!mPowerAdapter.isScreenOn()) {
            handleEventCheckTrafficToTurnOffWireless();
        }
    }

    /**
     * Checks whether wireless can be turned off now. There might still be some traffic.
     */
    private void handleEventCheckTrafficToTurnOffWireless() {
        // Traffic postpones the turn-off through a new check alarm, and a link still enabling gets
        // up to two 5 s waits. The final branch decides the turn-off and then always sets the
        // off-duration alarm unless in airplane mode, so the cycle goes on even when the links
        // stayed on.
        if (mTrafficAdapter.hasTraffic() && mPrefs.isCheckTraffic()) {
            Log.v(mTag, "Wait: There is traffic. Cannot turn off wireless." + getStatusStr());
            setAlarmRegularCheckTrafficToTurnOffWireless();
        }else if (mWifiAdapter.isWifiStateEnabling() && mTrafficCheckEnablePendingCount < 2) {
            Log.v(mTag, "Wait: Wifi is still being enabled.." + getStatusStr());
            mTrafficCheckEnablePendingCount++;
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + SCREEN_UNLOCK_TIMEOUT, AlarmType.ALARM_REGULAR, AlarmAdapterSingleton.ACTION_ALARM_CHECK_TRAFFIC);
        } else if (mMobileDataAdapter.isMobileDataEnabledPending() && mTrafficCheckEnablePendingCount < 2) {
            Log.v(mTag, "Wait: APN is still being enabled.." + getStatusStr());
            mTrafficCheckEnablePendingCount++;
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + SCREEN_UNLOCK_TIMEOUT, AlarmType.ALARM_REGULAR, AlarmAdapterSingleton.ACTION_ALARM_CHECK_TRAFFIC);
        } else {
            mTrafficCheckEnablePendingCount = 0;
            Log.v(mTag, "No traffic or traffic check disabled. Can turn off wireless." + getStatusStr());

            // With the power rule unfulfilled, a turn-off needs one of: an off-hook call without
            // keep-data, the screen rule unfulfilled with no call, or an active blacklist app. The
            // hotspot rule must also hold, stay-on must be off and no whitelist app may be active.
            if (!BusinessRuleChecker.isFulfilled(mPowerOnAndNetShouldbeOnRule) &&
                    ((mTelephonyAdapter.isOffHook() && !mPrefs.isKeepDataOnCall())
                            || (!mTelephonyAdapter.isOffHook() && !BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule)) ||
                        (mConf.hasFeature(Feature.APPS) && mPrefs.isEnableApps() && mAppsAdapter.isBlacklistAppsActive())
                    )
                    && BusinessRuleChecker.isFulfilled(mHotspotOffOrNotCheckedRule)
                    && !mPrefs.isStayOnDayNight()
                    && !(mConf.hasFeature(ConfigurationSingleton.Feature.APPS) && mPrefs.isEnableApps() && mAppsAdapter.isWhitelistAppsActive())) {
                // These conditions are fulfilled:
                // 1. Power is not keeping the network on
                // 2. A call is off hook, the screen rule is not fulfilled, or a blacklist app is running
                // 3. Hotspot is off or not checked, and the network is not kept on
                // 4. No Whitelist apps running
                // Then:
                //	=> Turn off Wifi and Data
                Log.v(mTag, "Now try to disable wireless");
                if (mPrefs.isSyncForce()) {
                    mSyncAdapter.cancelSync();
                }
                // Connected wifi stays on under the ON screen-off policy, unless stay-off, night
                // all-off or a blacklist app forces it off. When wifi goes off, managed data is
                // only marked for a later turn-off, which happens once wifi reports DISABLED.
                if (mPrefs.isManageWifi() && mWifiAdapter.isWifiEnabledOrEnabling() && !mWifiAdapter.isWifiManuallyOverridden()) {
                    ScreenOffPolicy policy = mPrefs.getWifiScreenOffPolicy();
                    if (policy != ScreenOffPolicy.ON || !mWifiAdapter.isWifiConnected() || mPrefs.isStayOffDayNight() || (!mPrefs.isDay() && mPrefs.isNightAllOff())
                            || (mConf.hasFeature(ConfigurationSingleton.Feature.APPS) && mPrefs.isEnableApps() && mAppsAdapter.isBlacklistAppsActive())) {
                        if (mPrefs.isManageAPN() && !mMobileDataAdapter.isMobileDataManuallyEnabled()) {
                            mMobileDataAdapter.setDisableDelayed(true);
                        }
                        disableWifiAndCancelTimeoutCheckAlarm();
                    }
                } else if (mPrefs.isManageWifi() && !mWifiAdapter.isWifiEnabled() && !mWifiAdapter.isWifiManuallyOverridden()) {
                    if (mPrefs.isManageAPN() && !mMobileDataAdapter.isMobileDataManuallyEnabled() && mMobileDataAdapter.isMobileDataEnabled()) {
                        disableMobileDataAndCancelCheckConnectedAlarm();
                    }
                } else if (mPrefs.isManageAPN() && !mMobileDataAdapter.isMobileDataManuallyEnabled() && mMobileDataAdapter.isMobileDataEnabled()) {
                    disableMobileDataAndCancelCheckConnectedAlarm();
                }
            }
            if (mSettingsAdapter.isAirplaneModeOn() && !mPrefs.isAllowWifiAirplaneMode()) {
                // Don't bother with on duration, Backoff
            } else {
                setAlarmRegularWirelessOffDurationExpired();
            }
        }
    }

    /**
     * The connected-check alarm is cancelled, so handleEventCheckMobileDataConnected cannot turn
     * data back on.
     */
    private void disableMobileDataAndCancelCheckConnectedAlarm() {
        Log.d(mTag, "disableMobileDataAndCancekCheckConnectedAlarm() ");
        mMobileDataAdapter.disableMobileData();
        mAlarmAdapter.cancelAlarm(AlarmType.ALARM_CHECK_MOBILE_DATA_CONNECTED);
    }

    /**
     * A turn-off request always goes through the traffic check, so ongoing transfers postpone it.
     */
    private void handleEventMustTurnOffWireless() {
        setAlarmRegularCheckTrafficToTurnOffWireless();
    }

    /**
     * doSync allows a sync over an existing connection. With the screen off, wifi is enabled
     * through the 20 s delayed alarm, while data is enabled at once; both need keep-data-on-call
     * or an idle phone.
     */
    private void handleEventMustTurnOnWireless(boolean doSync) {
        if (doSync && mPrefs.isSyncForce() && mPrefs.isSyncOnSchedule() &&
                (mWifiAdapter.isWifiConnected() || (!mPrefs.isSyncWifiOnly() && mMobileDataAdapter.isMobileDataConnected()))) {
            Log.d(mTag, "handleEventMustTurnOnWireless()");
            forceSync(mPrefs.isSyncOnScreenOnDelay());
        }

        Boolean delay = !mPowerAdapter.isScreenOn();
        if (mPrefs.isKeepDataOnCall() || mTelephonyAdapter.isIdle()) {
            if (mPrefs.isManageWifi() && !mWifiAdapter.isWifiManuallyOverridden()) {
                if (!mWifiAdapter.isWifiEnabled() &&
                        (!mSettingsAdapter.isAirplaneModeOn() || mPrefs.isAllowWifiAirplaneMode()) &&
                        (mPowerAdapter.isScreenOn() || ScreenOffPolicy.SCHEDULED == mPrefs.getWifiScreenOffPolicy())) {
                    if (mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI) && mPrefs.isLocationBasedWifi()
                            && mLocationAdapter != null && !mWifiLocalizer.isWifiInRange(mLocationAdapter.getLastLocation())) {
                        mWifiShouldBeOnIfInRange = true;
                    } else {
                        enableWifiAndSetTimeoutAlarm(delay, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                    }
                }
            }
            if (mPrefs.isManageAPN() && !mMobileDataAdapter.isMobileDataManuallyDisabled()) {
                if (!mMobileDataAdapter.isMobileDataEnabled()) {
                    enableMobileDataAndSetTimeoutAlarm(mNoBlacklistAppRunningRule);
                }
            }
        }
        // When neither rule keeps the network on, the on-duration alarm is set, with an extra
        // 20000 ms when delayed, the same as WIFI_ENABLE_DELAYED_TIMEOUT. Example: a 2 minute
        // on-duration at screen off fires at now + 140 s.
        if (!BusinessRuleChecker.isFulfilled(mScreenOnAndNetShouldbeOnRule) &&
                !BusinessRuleChecker.isFulfilled(mPowerOnAndNetShouldbeOnRule)) {
            setAlarmRegularWirelessOnDurationExpired(delay);
        }
        Log.v(mTag, getStatusStr());
    }

    /**
     * The 20 s delayed-enable alarm fired. No rule arguments are passed on this second call.
     */
    private void handleEventWifiEnableDelayed() {
        enableWifiAndSetTimeoutAlarm(false);
    }

    private void handleEventWhitelistPreferenceActivityPaused() {
        Log.v(mTag, "handleEventWhitelistPreferenceActivityPaused()");

        // The whitelist wins: every whitelist label is removed from the blacklist. Example:
        // whitelist {A, B} and blacklist {B, C} leave the blacklist {C}. The cache is cleared
        // before the refresh, so the installed lists are built from the stored lists.
        ArrayList<String> blackApps = mPrefs.getBlacklistAppsLabels();
        ArrayList<String> whiteApps = mPrefs.getWhitelistAppsLabels();

        if (blackApps != null && !blackApps.isEmpty()) {
            for (String label : whiteApps) {
                if (blackApps.contains(label)) {
                    mPrefs.removeBlackListedApp(label);
                }
            }
        }
        // The installed lists are built from the lists as stored after the removal.
        mPrefs.clearAppsCache();
        mAppsAdapter.refreshInstalledWhitelistApps();
        mAppsAdapter.refreshInstalledBlacklistApps();
        startOrStopMonitoringAppsIfNeeded();
    }

    /**
     * The installed GPS whitelist is rebuilt and monitoring is re-decided.
     */
    private void handleEventGPSWhitelistPreferenceActivityPaused() {
        Log.v(mTag, "handleEventWhitelistPreferenceActivityPaused()");

        mAppsAdapter.refreshInstalledGPSWhitelistApps();
        startOrStopMonitoringAppsIfNeeded();
    }

    private void handleEventBlacklistPreferenceActivityPaused() {
        Log.v(mTag, "handleEventBlacklistPreferenceActivityPaused()");
        // The blacklist wins: every blacklist label is removed from the whitelist. Example:
        // blacklist {B, C} and whitelist {A, B} leave the whitelist {A}.
        ArrayList<String> blackApps = mPrefs.getBlacklistAppsLabels();
        ArrayList<String> whiteApps = mPrefs.getWhitelistAppsLabels();

        if (whiteApps != null && !whiteApps.isEmpty()) {
            for (String label : blackApps) {
                if (whiteApps.contains(label)) {
                    mPrefs.removeWhiteListedApp(label);
                }
            }
        }
        // The installed lists are built from the lists as stored after the removal.
        mPrefs.clearAppsCache();
        mAppsAdapter.refreshInstalledWhitelistApps();
        mAppsAdapter.refreshInstalledBlacklistApps();
        startOrStopMonitoringAppsIfNeeded();
    }

    private void handleEventEnableAppsChanged() {
        Log.v(mTag, "handleEventEnableAppsChanged()");
        // Without the APPS feature the preference is forced off, so monitoring ends below.
        if (!mConf.hasFeature(Feature.APPS)) {
            mPrefs.setEnableApps(false);
        }
        mAppsAdapter.refreshPrefsCache();
        startOrStopMonitoringAppsIfNeeded();
    }

    /**
     * The cached apps preferences are refreshed, and monitoring is started or stopped as the GPS
     * setting requires.
     */
    private void handleEventManageGPSChanged() {
        Log.v(mTag, "handleEventManageGPSChanged()");
        mAppsAdapter.refreshPrefsCache();
        startOrStopMonitoringAppsIfNeeded();
    }

    private void handleEventLocationUpdated(Intent intent) {
        Log.i(mTag, "handleEventLocationUpdated");
        // A connected network is recorded at this location. A known location turns on wifi
        // deferred by mWifiShouldBeOnIfInRange, now with the screen on or 20 s later with it off
        // under SCHEDULED. An unknown location turns off enabled, unconnected wifi the user did
        // not enable.
        if (mConf.hasFeature(Feature.LOCATION_BASED_WIFI) && mPrefs.isLocationBasedWifi() && mLocationAdapter != null) {
            Location lastLocation = mLocationAdapter.getLastLocation();

            if (mWifiAdapter.isWifiEnabled() && mWifiAdapter.isWifiConnected()) {
                mWifiLocalizer.registerKnownWifiLocation(lastLocation, mWifiAdapter.getWifiInfo());
            } else if (mWifiLocalizer.isWifiInRange(lastLocation)) {
                if (!mWifiAdapter.isWifiEnabled() && !mWifiAdapter.isWifiManuallyDisabled() && mWifiShouldBeOnIfInRange) {
                    // The location matches a registered wifi position and wifi turned on.
                    if (mPowerAdapter.isScreenOn()) {
                        enableWifiAndSetTimeoutAlarm(false, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                    } else if (ScreenOffPolicy.SCHEDULED == mPrefs.getWifiScreenOffPolicy()) {
                        enableWifiAndSetTimeoutAlarm(true, mHotspotOffOrNotCheckedRule, mNoBlacklistAppRunningRule);
                    }
                } else if (mWifiAdapter.isWifiConnected()) {
                    mWifiLocalizer.registerKnownWifiLocation(lastLocation, mWifiAdapter.getWifiInfo());
                }
            } else {
                if (mWifiAdapter.isWifiEnabled() && !mWifiAdapter.isWifiConnected() && !mWifiAdapter.isWifiManuallyEnabled()) {
                    // The current position does not match an existing Wifi position.
                    disableWifiAndCancelTimeoutCheckAlarm();
                }
            }
            // The decisions above read getLastLocation before the intent is passed to
            // onLocationUpdated.
            mLocationAdapter.onLocationUpdated(intent);
            sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_UPDATE_LOCATION_WIFI_SCREEN));
        }
    }

    /**
     * Nothing happens unless every rule holds. While data is disconnecting, the enable is deferred
     * through a flag and finished by the DISCONNECTED mobile branch; otherwise data is enabled and
     * a 5000 ms connected-check alarm is set.
     */
    private void enableMobileDataAndSetTimeoutAlarm(BusinessRuleAbs... rules) {
        Log.d(mTag, "enableMobileDataAndSetTimeoutAlarm()");
        if (BusinessRuleChecker.isAllFulFilled(rules)) {
            if (mMobileDataAdapter.isMobileDataDisconnecting()) {
                mMobileDataAdapter.setEnableDelayed(true);
            } else {
                mMobileDataAdapter.setEnableDelayed(false);
                mMobileDataAdapter.enableMobileData();
                mAlarmAdapter.setAlarm(System.currentTimeMillis() + SCREEN_UNLOCK_TIMEOUT, AlarmType.ALARM_CHECK_MOBILE_DATA_CONNECTED,
                        AlarmAdapterSingleton.ACTION_ALARM_CHECK_MOBILE_DATA_CONNECTED);
            }
        }
    }

    /**
     * The old adapter is torn down with ExitPauseAction.ON, and the factory then builds a
     * replacement for the newly chosen toggle method.
     */
    private void handleChangeManageMobileDataToggleMethod() {
        mMobileDataAdapter.onDestroy(ExitPauseAction.ON);
        mMobileDataAdapter = MobileDataAdapterFactory.getMobileDataAdapter(this);
    }

    private void handleBTStateChanged(Intent intent) {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            return;
        }
        // The manager always learns the new state, even when bluetooth is not managed.
        int btState = BluetoothHelper.getBluetoothState(intent);
        mBluetoothManager.handleBTStateChanged(btState);
        if (!mPrefs.isManageBluetooth()) {
            return;
        }
        Log.d(mTag, mBluetoothManager.toString());
        // On OFF, a pending discovery is cancelled, and either a required enable is done or the
        // check alarm is dropped. On ON, a call-enabled adapter goes off at idle under the
        // off-at-call-end option; otherwise checks start and paired devices may connect.
        if (btState == BluetoothAdapter.STATE_OFF) {
            mBluetoothManager.cancelDiscovery();
            if (mBluetoothManager.isMustEnable()) {
                mBluetoothManager.enable(false);
            } else {
                mAlarmAdapter.cancelAlarm(AlarmType.ALARM_BLUETOOTH_CHECK);
            }
        }
        if (btState == BluetoothAdapter.STATE_ON) {
            if (mBluetoothManager.isEnabledByCall() && mTelephonyAdapter.isIdle() && mPrefs.isBluetoothOffAtCallEnd()) {
                mBluetoothManager.disable();
            } else {
                mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                        AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
                if (mPrefs.isBTAutoConnectPaired()) {
                    mBluetoothManager.connectPairedDevice();
                }
            }
        }
    }

    /**
     * This runs only while bluetooth is enabled and not kept on by power. Without connected
     * devices, the PAIRED and ANY policies start a discovery, whose result
     * handleBTDiscoveryFinished acts on, and CONNECTED turns bluetooth off. The alarm is re-armed
     * only while bluetooth is on, so the chain restarts at the next STATE_ON.
     */
    private void handleBTCheckAlarm() {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) || !mPrefs.isManageBluetooth()) {
            return;
        }
        if (mBluetoothManager.isEnabled()) {
            Log.d(mTag, mBluetoothManager.toString());
            if ((!mPrefs.isBluetoothOnIfPowerOn() || !mPowerAdapter.isPowerConnected())
                    && !mBluetoothManager.hasConnectedDevices()) {
                if (mPrefs.getBTDevicesTogglePolicy().equals(DevicesTogglePolicy.PAIRED)
                        || mPrefs.getBTDevicesTogglePolicy().equals(DevicesTogglePolicy.ANY)) {
                    mBluetoothManager.startDiscovery();
                } else if (mPrefs.getBTDevicesTogglePolicy().equals(DevicesTogglePolicy.CONNECTED)) {
                    Log.v(mTag, "Disabling bluetooth");
                    mBluetoothManager.disable();
                }
            }
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                    AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
        }
    }

    /**
     * The check alarm is re-armed with the new period, and bluetooth is enabled at once when power
     * keeps it on.
     */
    private void handleBTChangeSettings() {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) || !mPrefs.isManageBluetooth()) {
            return;
        }
        Log.d(mTag, mBluetoothManager.toString());
        mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
        if (mPrefs.isBluetoothOnIfPowerOn() && mPowerAdapter.isPowerConnected()) {
            if (!mBluetoothManager.isEnabledOrEnabling()) {
                mBluetoothManager.enable();
            }
        }
    }

    /**
     * When the preference is on, the manager connects to a paired device.
     */
    private void handleBTAutoConnect() {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) || !mPrefs.isManageBluetooth()) {
            return;
        }
        if (mPrefs.isBTAutoConnectPaired()) {
            mBluetoothManager.connectPairedDevice();
        }
    }

    /**
     * Without the BLUETOOTH feature the preference is forced off. When managed, the manager is
     * restarted if needed, the check alarm armed and auto-connect tried; when unmanaged, the check
     * alarm is cancelled.
     */
    private void handleBTChangeManage() {
        if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            if (mPrefs.isManageBluetooth()) {
                if (!mPStore.isServicePaused() && mBluetoothManager.isEnabled()) {
                    mBluetoothManager.restartIfNotDone();
                }
                Log.d(mTag, mBluetoothManager.toString());
                mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                        AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
                if (mPrefs.isBTAutoConnectPaired()) {
                    mBluetoothManager.connectPairedDevice();
                }
            } else {
                mAlarmAdapter.cancelAlarm(AlarmType.ALARM_BLUETOOTH_CHECK);
            }
        } else {
            mPrefs.setManageBluetooth(false);
        }
    }

    /**
     * The found-device counters are cleared at the start of each discovery, so
     * handleBTDiscoveryFinished sees only that scan's results.
     */
    private void handleBTDiscoveryStarted() {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            return;
        }
        Log.d(mTag, mBluetoothManager.toString());
        if (mPrefs.isManageBluetooth()) {
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                    AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
        }
        mBluetoothManager.clearFoundPairedDevices();
        mBluetoothManager.clearFoundAnyDevices();
    }

    private void handleBTDeviceFound(Intent intent) {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            return;
        }
        Log.d(mTag, mBluetoothManager.toString());
        BluetoothDevice device = BluetoothHelper.getBluetoothDevice(intent);
        // Bonded devices count only as paired, and the others only as any device.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            mBluetoothManager.addFoundPairedDevice();
        } else {
            mBluetoothManager.addFoundAnyDevice();
        }
    }

    private void handleBTDiscoveryFinished() {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            return;
        }
        // Only discoveries that the manager marked pending are judged. PAIRED turns bluetooth off
        // when no bonded device was found, and ANY when no unbonded one was; neither does so while
        // power keeps bluetooth on.
        if (mPrefs.isManageBluetooth() && mBluetoothManager.isDiscoveryPending()) {
            Log.d(mTag, mBluetoothManager.toString());
            mBluetoothManager.cancelDiscovery();
            if (mPrefs.getBTDevicesTogglePolicy().equals(DevicesTogglePolicy.PAIRED)) {
                if (!mBluetoothManager.hasFoundPairedDevices()
                        && (!mPrefs.isBluetoothOnIfPowerOn() || !mPowerAdapter.isPowerConnected())) {
                    mBluetoothManager.disable();
                }
            } else if (mPrefs.getBTDevicesTogglePolicy().equals(DevicesTogglePolicy.ANY)) {
                if (!mBluetoothManager.hasFoundAnyDevices() && (!mPrefs.isBluetoothOnIfPowerOn() || !mPowerAdapter.isPowerConnected())) {
                    mBluetoothManager.disable();
                }
            }
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                    AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
        }
    }

    /**
     * The connected-device count of the manager goes up.
     */
    private void handleBTACLConnected(Intent intent) {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            return;
        }
        Log.d(mTag, mBluetoothManager.toString());
        mBluetoothManager.addConnectedDevice();
    }

    private void handleBTACLDisconnected(Intent intent) {
        if (!mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            return;
        }
        Log.d(mTag, mBluetoothManager.toString());
        mBluetoothManager.removeConnectedDevice();
        // Under the CONNECTED policy a disconnect re-arms the check, which turns bluetooth off if
        // no device is left.
        if (mPrefs.isManageBluetooth()
                && mPrefs.getBTDevicesTogglePolicy().equals(DevicesTogglePolicy.CONNECTED)) {
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                    AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
        }
    }

    /**
     * Handles battery changes.
     *
     * @param intent
     */
    public void handleEventBatteryChanged(Intent intent) {
        try {
            Log.d(mTag, "handleEventBatteryChanged()");

            int newBatteryLevel = IntentHelper.getBatteryLevel(intent);
            // Equal levels are ignored. The notification and info screen refresh only with the
            // screen on, but the stored level is always updated.
            if (mLastBatteryLevel != newBatteryLevel) {
                Log.v(mTag, "handleEventBatteryChanged last: " + mLastBatteryLevel + "%, new: " + newBatteryLevel + "%");
                if (mPowerAdapter.isScreenOn()) {
                    mNotifAdapter.updateNotification();
                    updateInfoScreen();
                }
                mLastBatteryLevel = newBatteryLevel;
            }

        } catch (Exception ex) {
            Log.e(mTag, "Exception: " + ex.getMessage(), ex);
        }
    }

    /**
     * With traffic monitored and present, the check is set 2000 ms after the traffic adapter's
     * next check time; otherwise the check runs now.
     */
    private void setAlarmRegularCheckTrafficToTurnOffWireless() {
        if (mPrefs.isCheckTraffic() && mTrafficAdapter.hasTraffic()) {
            mAlarmAdapter.setAlarm(mTrafficAdapter.getNextCheckTime() + 2000, AlarmType.ALARM_REGULAR, AlarmAdapterSingleton.ACTION_ALARM_CHECK_TRAFFIC);
        } else {
            handleEventCheckTrafficToTurnOffWireless();
        }
    }

    /**
     * Example: a 15 minute off duration sets the turn-on alarm at now + 900000 ms.
     */
    private void setAlarmRegularWirelessOffDurationExpired() {
        Date currentTime = new Date(System.currentTimeMillis());
        long expireTime = currentTime.getTime() + mPrefs.getWirelessOffDurationMilliDayNight();
        mAlarmAdapter.setAlarm(expireTime, AlarmType.ALARM_REGULAR, AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_ON_WIRELESS);
    }

    private void setAlarmRegularWirelessOnDurationExpired(Boolean delay) {
        Date currentTime = new Date(System.currentTimeMillis());
        long expireTime = currentTime.getTime() + mPrefs.getWirelessOnDurationMilliDayNight();
        if (delay) {
            expireTime += 20000;
        }
        mAlarmAdapter.setAlarm(expireTime, AlarmType.ALARM_REGULAR, AlarmAdapterSingleton.ACTION_ALARM_TO_TURN_OFF_WIRELESS);
    }

    /**
     * The next day/night change is armed only with the NIGHT_MODE feature and the preference on.
     */
    private void setAlarmNightChangeIfFeatureEnabled() {
        if (mConf.hasFeature(ConfigurationSingleton.Feature.NIGHT_MODE) && mPrefs.isEnableNight()) {
            mAlarmAdapter.setAlarm(mPrefs.getNextNightChangeTime(), AlarmType.ALARM_DAY_NIGHT_CHANGE,
                    AlarmAdapterSingleton.ACTION_ALARM_CHANGE_DAY_NIGHT);
        }
    }

    /**
     * The feature test comes first, so mBluetoothManager is used only when initFeatureBluetooth
     * has created it.
     */
    private void setAlarmBTCheckIfFeatureEnabled() {
        if (mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH) && mPrefs.isManageBluetooth() && mBluetoothManager.isEnabledOrEnabling()) {
            mAlarmAdapter.setAlarm(System.currentTimeMillis() + mPrefs.getBTCheckPeriodMilli(), AlarmType.ALARM_BLUETOOTH_CHECK,
                    AlarmAdapterSingleton.ACTION_ALARM_BT_CHECK);
        }
    }

    /**
     * The status text is built only when logging is on; otherwise an empty string is returned at
     * no cost. Each section is skipped while its adapter is null, and any exception is logged.
     */
    private String getStatusStr() {
        String statusStr = "";
        if (Log.isLoggingEnabled()) {
            try {
                if (mPrefs != null) {
                    statusStr += "isDay=" + mPrefs.isDay();
                    statusStr += ", mngWifi=" + mPrefs.isManageWifi();
                    statusStr += ", mngAPN=" + mPrefs.isManageAPN();
                }
                if (mPowerAdapter != null) {
                    statusStr += ", scOn=" + mPowerAdapter.isScreenOn();
                    statusStr += ", pwOn=" + mPowerAdapter.isPowerConnected();
                }
                if (mWifiAdapter != null) {
                    statusStr += " [WIFI (state=" + mWifiAdapter.getWifiStateStr();
                    statusStr += ") Enbd=" + mWifiAdapter.isWifiEnabled();
                    statusStr += ", ManDsbd=" + mWifiAdapter.isWifiManuallyDisabled();
                    statusStr += ", DisPnd=" + mWifiAdapter.isWifiStateDisabling();
                    statusStr += ", ManEnbd=" + mWifiAdapter.isWifiManuallyEnabled();
                    statusStr += ", EnbdPnd=" + mWifiAdapter.isWifiStateEnabling();
                    statusStr += "]";
                }
                if (mMobileDataAdapter != null) {
                    statusStr += " [MOBILE: " + mMobileDataAdapter;
                    statusStr += ", ManDsbd=" + mMobileDataAdapter.isMobileDataManuallyDisabled();
                    statusStr += ", DisPnd=" + mMobileDataAdapter.isMobileDataDisabledPending();
                    statusStr += ", ManEnbd=" + mMobileDataAdapter.isMobileDataManuallyEnabled();
                    statusStr += ", EnbdPnd=" + mMobileDataAdapter.isMobileDataEnabledPending();
                    statusStr += "]";
                }
            } catch (Exception ex) {
                Log.e(mTag, "Exception: ", ex);
            }
        }
        return statusStr;
    }

    /**
     * The info screen is refreshed by a broadcast, and a failure is only logged.
     */
    private void updateInfoScreen() {
        try {
            Log.v(mTag, "updateInfoScreen");
            sendBroadcast(new Intent(GreenPowerActivity.ACTION_UPDATE_INFOSCREEN));
        } catch (Exception ex) {
            Log.e(mTag, "Exception: ", ex);
        }
    }

    /**
     * The restart is requested by a broadcast, and a failure is logged.
     */
    private void restartActivity() {
        try {
            sendBroadcast(new Intent(GreenPowerActivity.ACTION_RESTART_ACTIVITY));
        } catch (Exception ex) {
            Log.e(mTag, "Exception: ", ex);
        }

    }

    /**
     * This fetches the notification singleton itself, because onCreate calls this method before it
     * assigns mNotifAdapter.
     */
    private void addAllFeaturesAppOfTheDay() {
        // enable the app of the day features
        FeaturesAdapter.add(Feature.WIDGET);
        FeaturesAdapter.add(Feature.NIGHT_MODE);
        FeaturesAdapter.add(Feature.APPS);
        FeaturesAdapter.remove(Feature.GET_PREMIUM);
        FeaturesAdapter.add(Feature.CUSTOM_NOTIF);
        FeaturesAdapter.remove(Feature.PURCHASE_FEATURES);
        FeaturesAdapter.remove(Feature.CHECK_FREE_PRESENT);
        FeaturesAdapter.remove(Feature.CHECK_PRO_PRESENT);
        FeaturesAdapter.add(Feature.LOCATION_BASED_WIFI);

        sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_CLOSE_ALL_PREF_SCREENS));

        sendBroadcast(new Intent(GreenPowerActivity.ACTION_UPDATE_INFOSCREEN));

        NotifAdapterSingleton.getInstance(getApplicationContext()).updateNotification(true);

    }

    /**
     * The loop runs until take() or handleEvent throws. The thread then ends, the event being
     * handled is lost, and checkConsumerThreadHealth starts a replacement on the same queue at the
     * next onStartCommand.
     */
    private class QueueConsumer implements Runnable {

        private final BlockingQueue<Intent> queue;

        QueueConsumer(BlockingQueue<Intent> q) {
            queue = q;
        }

        public void run() {
            Log.i(mTag, "Thread starts: " + Thread.currentThread().getId());
            try {
                while (true) {
                    consume(queue.take());
                }
            } catch (Exception ex) {
                Log.e(mTag, "Consumer Exception: " + ex, ex);
                Log.i(mTag, "Thread finishes: " + Thread.currentThread().getId());
            }
        }

        /**
         * onStartCommand never queues a null intent, but getAction is guarded anyway, for the log
         * line.
         */
        void consume(Intent intent) throws Exception {
            String action = "";
            try {
                action = intent.getAction();
            } catch (Exception ex) {

            }
            Log.v(mTag, "consume starting: " + action + "(" + Thread.currentThread().getId() + ")");
            handleEvent(intent);
            Log.v(mTag, "consume finished: " + action + "(" + Thread.currentThread().getId() + ")");
        }
    }

    /**
     * The toast text is carried to the main thread.
     */
    private class ToastRunnable implements Runnable {

        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), mText, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Toasts are shown through mHandler on the main looper, so any thread may call this.
     */
    private void toastInUI(String text) {
        try {
            mHandler.post(new ToastRunnable(text));
        } catch (Exception ex) {
            Log.w(mTag, "toast exception: " + ex, ex);
        }
    }


}
