/*
 * Shows one page of the app's settings per activity instance: the whole preference tree is
 * inflated, an intent extra picks which nested screen becomes the root, and tapping a nested
 * screen launches a fresh instance of this same activity for that key. Per-screen setup enables,
 * disables or forces off options depending on features, hardware and root access. While an
 * instance is resumed, each stored preference change goes to GreenPowerService as an intent whose
 * action is the changed key, and dependent options are re-enabled or lists refilled. Broadcasts
 * let instances close all settings pages, restore or reset settings, refresh the location-based
 * Wi-Fi list, or uncheck root-only options.
 */
package org.telbelor.greenpower;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telbelor.greenpower.PreferencesAdapterSingleton.DisplayBrightnessMode;
import org.telbelor.greenpower.apps.AppVO;
import org.telbelor.greenpower.apps.AppsAdapterSingleton;
import org.telbelor.greenpower.billing.BillingAdapterSingleton;
import org.telbelor.greenpower.bluetooth.BluetoothManager;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton.Feature;
import org.telbelor.greenpower.dialog.DialogBuilder;
import org.telbelor.greenpower.display.DisplayAdapter;
import org.telbelor.greenpower.location.LocatedWifi;
import org.telbelor.greenpower.location.LocationAdapter;
import org.telbelor.greenpower.location.LocationAdapterFactory;
import org.telbelor.greenpower.location.LocationHelper;
import org.telbelor.greenpower.location.WifiLocalizer;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.preference.ConfirmPreference;
import org.telbelor.greenpower.preference.DoubleTimePickerPreference;
import org.telbelor.greenpower.root.RootAdapter;
import org.telbelor.greenpower2.R;

/**
 * Two receiver lifetimes coexist: the permanent receiver lives from onCreate to onDestroy so
 * instances hidden lower in the back stack still react to close and root broadcasts, while the
 * visible receiver and the SharedPreferences listener live only between onResume and onPause, so
 * only the page on top reacts to edits, restores and brightness updates.
 */
public class GreenPowerPreferenceActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	private String mTag = getClass().getSimpleName();
	private RootAdapter mRootAdapter;
	private BillingAdapterSingleton mBillingAdapter;
	/**
	 * Guards initOnce so the preference XML is inflated at most once per instance;
	 * addPreferencesFromResource adds to the current root, so a repeated call would inflate the
	 * tree a second time.
	 */
	private boolean mInitDone;
	private ConfigurationSingleton mConf;
	private RelativeLayout mRLAd;
	private MenuHandler mMenuHandler;
	/**
	 * Key of the page this instance shows: KEY_MAIN_SCREEN unless an intent extra chose a nested
	 * one. onResume, onPause, the visible receiver and isForegroundLocationBasedWifi all branch on
	 * it.
	 */
	private String mCurrentScreenKey;
	/**
	 * Tap counter for the hidden heap-dump gesture on the external logging preference; reset to
	 * zero when the advanced page is built and after each dump.
	 */
	private int mLoggingPressedTime;
	/**
	 * Keys of the nested PreferenceScreens that can be opened as their own activity. initOnce
	 * gives each one a launch intent, and onCreate scans them in this array order, taking the
	 * first key whose boolean extra is true, so the order only matters if an intent carried more
	 * than one of these extras.
	 */
	private static final String[] mNestedPrefsScreensKeys = {
			PreferencesAdapterSingleton.KEY_BT_SETTINGS, PreferencesAdapterSingleton.KEY_NIGHT_SETTINGS,
			PreferencesAdapterSingleton.KEY_WIFI_SETTINGS, PreferencesAdapterSingleton.KEY_MOBILE_DATA_SETTINGS,
			PreferencesAdapterSingleton.KEY_WIFI_ADVANCED_SETTINGS, PreferencesAdapterSingleton.KEY_SYNC_SETTINGS,
			PreferencesAdapterSingleton.KEY_TRAFFIC_SETTINGS, PreferencesAdapterSingleton.KEY_DAY_SETTINGS,
			PreferencesAdapterSingleton.KEY_NOTIF_SETTINGS, PreferencesAdapterSingleton.KEY_ADVANCED_SETTINGS,
			PreferencesAdapterSingleton.KEY_APPS_SETTINGS, PreferencesAdapterSingleton.KEY_APPS_WHITELIST_SETTINGS,
			PreferencesAdapterSingleton.KEY_APPS_BLACKLIST_SETTINGS, PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS,
			PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SETTINGS, PreferencesAdapterSingleton.KEY_GPS_SETTINGS,
			PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SETTINGS, PreferencesAdapterSingleton.KEY_OTHER_SETTINGS };
	/**
	 * Header text per page; pages without an entry keep the header view in whatever state the
	 * layout defines, since setHeaderAndFooter only makes it visible when a text is found.
	 */
	private static final Map<String, Integer> mPrefsHeaderTexts = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put(PreferencesAdapterSingleton.KEY_APPS_SETTINGS, R.string.pref_header_apps);
			put(PreferencesAdapterSingleton.KEY_APPS_WHITELIST_SETTINGS, R.string.pref_header_whitelist);
			put(PreferencesAdapterSingleton.KEY_APPS_BLACKLIST_SETTINGS, R.string.pref_header_blacklist);
			put(PreferencesAdapterSingleton.KEY_WIFI_ADVANCED_SETTINGS, R.string.pref_header_wifi);
			put(PreferencesAdapterSingleton.KEY_BT_SETTINGS, R.string.pref_header_bluetooth);
			put(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS, R.string.pref_header_wifi_location_based);
			put(PreferencesAdapterSingleton.KEY_GPS_SETTINGS, R.string.pref_header_gps);
			put(PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SETTINGS, R.string.pref_header_gps_whitelist);
		}
	};
	/**
	 * Pages whose options depend on a purchasable feature. setHeaderAndFooter looks the current
	 * key up here and, when the feature is not owned, shows the purchase and premium links in the
	 * footer.
	 */
	private static final Map<String, ConfigurationSingleton.Feature> mPrefsInAppFeatures = new HashMap<String, ConfigurationSingleton.Feature>() {
		private static final long serialVersionUID = 1L;
		{
			put(PreferencesAdapterSingleton.KEY_BT_SETTINGS, ConfigurationSingleton.Feature.BLUETOOTH);
			put(PreferencesAdapterSingleton.KEY_APPS_SETTINGS, ConfigurationSingleton.Feature.APPS);
			put(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS, ConfigurationSingleton.Feature.LOCATION_BASED_WIFI);
			put(PreferencesAdapterSingleton.KEY_NIGHT_SETTINGS, ConfigurationSingleton.Feature.NIGHT_MODE);
		}
	};

	// Activity to close when receiving a CLOSE_ALL_PREF_SCREENS broadcast
	public static final String ACTION_CLOSE_ALL_PREF_SCREENS = "org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_PREF_SCREENS";
	/**
	 * Close and root-disable actions, registered in onCreate and unregistered in onDestroy, so
	 * every live instance of this activity receives them, paused or not.
	 */
	private static final IntentFilter mPermanentFilter;

	// Activity to update when receiving a RESTORE_SETTINGS broadcast
	public static final String ACTION_RESTORE_SETTINGS = "org.telbelor.greenpower.intent.ACTION_RESTORE_SETTINGS";
	public static final String EXTRA_RESTORE_FILE_NAME = "EXTRA_RESTORE_FILE_NAME";
	/**
	 * Actions that only matter to the page on screen; registered in onResume and unregistered in
	 * onPause.
	 */
	private static final IntentFilter mVisibleFilter = new IntentFilter();
	private VisibleActivityBroadcastReceiver mVisibleReceiver;
	private PermanentActivityBroadcastReceiver mPermanentReceiver;

	public static final String ACTION_RESET_SETTINGS = "org.telbelor.greenpower.intent.ACTION_RESET_SETTINGS";

	public static final String ACTION_UPDATE_LOCATION_WIFI_SCREEN = "org.telbelor.greenpower.intent.ACTION_UPDATE_LOCATION_WIFI_SCREEN";

	private AppsAdapterSingleton mAppsAdapter;

	/**
	 * Source of the change callbacks and of the raw schedule strings read by setPrefSummary and
	 * getNightScheduleSummary.
	 */
	private SharedPreferences mDefaultSharedPrefs;

	static {
		// Both filters are shared static instances filled once when the class loads; each activity
		// instance registers its own receiver object against them.
		mVisibleFilter.addAction(GreenPowerService.ACTION_UPDATE_WINDOW_BRIGHTNESS);
		mVisibleFilter.addAction(ACTION_UPDATE_LOCATION_WIFI_SCREEN);
		mVisibleFilter.addAction(GreenPowerActivity.ACTION_UPDATE_ADS);
		mVisibleFilter.addAction(ACTION_RESTORE_SETTINGS);
		mVisibleFilter.addAction(ACTION_RESET_SETTINGS);
		mPermanentFilter = new IntentFilter();
		mPermanentFilter.addAction(GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS);
		mPermanentFilter.addAction(GreenPowerActivity.ACTION_CLOSE_ALL_FREE_SCREENS);
		mPermanentFilter.addAction(ACTION_CLOSE_ALL_PREF_SCREENS);
		mPermanentFilter.addAction(GreenPowerService.ACTION_DISABLE_ROOT_FEATURES);
	}

	private PreferencesAdapterSingleton mPrefs;
	private LocationAdapter mLocationAdapter;
	private WifiLocalizer mWifiLocalizer;

	/**
	 * True between onResume and onPause; read by isForegroundLocationBasedWifi.
	 */
	private boolean mIsForeground;

	/**
	 * Order matters here: the billing adapter must exist before setHeaderAndFooter decides on the
	 * purchase link, initOnce must load the full tree before findPreference can find a nested
	 * screen by key, and the permanent receiver is registered before the per-page setup so
	 * broadcasts sent during setup are not missed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(mTag, "onCreate()");
		mConf = ConfigurationSingleton.getInstance(this);
		mPrefs = PreferencesAdapterSingleton.getInstance(this);
		mAppsAdapter = AppsAdapterSingleton.getInstance(this);
		mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		(new LocaleAdapter(this)).updateLocale(this);
		mMenuHandler = new MenuHandler(this);
		mRootAdapter = new RootAdapter(this);
		// If the billing singleton throws, mBillingAdapter stays null; the footer then hides the
		// purchase link, purchase clicks do nothing and onActivityResult skips finalizing.
		if (mConf.hasFeature(Feature.PURCHASE_FEATURES)) {
			try {
				mBillingAdapter = BillingAdapterSingleton.getInstance(this);
			} catch (Exception ex) {
				Log.w(mTag, "Exception: " + ex.getMessage());
				mBillingAdapter = null;
			}
		}
		initOnce();

		// Which screen is being launched?
		mCurrentScreenKey = PreferencesAdapterSingleton.KEY_MAIN_SCREEN; // Main screen
		// Example: an intent built by initOnce for the Bluetooth page carries
		// KEY_BT_SETTINGS=true, so that screen replaces the root and mCurrentScreenKey becomes
		// KEY_BT_SETTINGS; with no matching extra the main page stays the root.
		for (String key : mNestedPrefsScreensKeys) {
			if (getIntent().getBooleanExtra(key, false)) {
				setPreferenceScreen((PreferenceScreen) findPreference(key));
				mCurrentScreenKey = key;
				break;
			}
		}
		Log.i(mTag, "currentScreenKey=" + mCurrentScreenKey);
		// Called after the root screen is chosen; it calls setContentView and looks up header and
		// footer views by id for this page's key.
		setHeaderAndFooter(mCurrentScreenKey);

		// Common to all screens, registered before the screen logic can broadcast
		try {
			Log.v(mTag, "register mPermanentReceiver");
			// Registered here rather than in onResume so that paused instances underneath also
			// finish when a close-all broadcast arrives; a failure is only logged, and onDestroy
			// then logs the failed unregister too.
			mPermanentReceiver = new PermanentActivityBroadcastReceiver();
			registerReceiver(mPermanentReceiver, mPermanentFilter);
		} catch (Exception e) {
			Log.w(mTag, "onCreate() mPermanentReceiver exception: " + e, e);
		}

		// Launch specific screen logic
		if (PreferencesAdapterSingleton.KEY_MAIN_SCREEN.equals(mCurrentScreenKey)) {
			// Exactly one setup method runs per instance; nested keys without a branch here, such
			// as the advanced Wi-Fi, sync or other-settings pages, keep the state defined in the
			// XML plus whatever onResume sets.
			onCreateMainScreen();
		} else if (PreferencesAdapterSingleton.KEY_NIGHT_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateNightScreen();
		} else if (PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateNightTimesScreen();
		} else if (PreferencesAdapterSingleton.KEY_DAY_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateDayScreen();
		} else if (PreferencesAdapterSingleton.KEY_BT_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateBTScreen();
		} else if (PreferencesAdapterSingleton.KEY_APPS_WHITELIST_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateWhitelistScreen();
		} else if (PreferencesAdapterSingleton.KEY_APPS_BLACKLIST_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateBlacklistScreen();
		} else if (PreferencesAdapterSingleton.KEY_APPS_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateAppsScreen();
		} else if (PreferencesAdapterSingleton.KEY_WIFI_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateWifiScreen();
		} else if (PreferencesAdapterSingleton.KEY_MOBILE_DATA_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateMobileDataScreen();
		} else if (PreferencesAdapterSingleton.KEY_TRAFFIC_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateTrafficScreen();
		} else if (PreferencesAdapterSingleton.KEY_GPS_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateGPSScreen();
		} else if (PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateGPSWhitelistScreen();
		} else if (PreferencesAdapterSingleton.KEY_ADVANCED_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateAdvancedScreen();
		} else if (PreferencesAdapterSingleton.KEY_NOTIF_SETTINGS.equals(mCurrentScreenKey)) {
			onCreateNotifScreen();
		}

		// Remove the hardware menu key to show the software menu button
		getOverflowMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Lets other code tell whether this instance currently shows the location-based Wi-Fi page in
	 * the foreground; a paused instance of that page answers false.
	 */
	public boolean isForegroundLocationBasedWifi() {
		return (PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS.equals(mCurrentScreenKey) && mIsForeground);
	}

	/**
	 * With the APPS feature, the whitelist and blacklist entries follow the stored enable flag and
	 * the enable option shows a usage-access hint from API 24 (Android 7.0) on, or an empty
	 * summary below it. Without the feature the stored flag is committed as false before
	 * disabling, so the service also sees the option off.
	 */
	private void onCreateAppsScreen() {
		if (mConf.hasFeature(Feature.APPS)) {
			onEnableAppsChange(mPrefs.isEnableApps());
			// Warn about usage access on Android 7.0+
			String s = "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				s = getString(R.string.pref_please_allow_usage_access);
			}
			findPreference(PreferencesAdapterSingleton.KEY_ENABLE_APPS).setSummary(s);
		} else {
			final Preference pref = findPreference(PreferencesAdapterSingleton.KEY_ENABLE_APPS);
			pref.getEditor().putBoolean(PreferencesAdapterSingleton.KEY_ENABLE_APPS, false).commit();
			pref.setEnabled(false);
		}
	}

	/**
	 * The GPS whitelist summary keeps its base text and, from API 24 on, gets the usage-access
	 * hint appended after a space.
	 */
	private void onCreateGPSScreen() {
		onManageGPSChange(mPrefs.isManageGPS());
		// Warn about usage access on Android 7.0+
		String s = getString(R.string.pref_gps_summary_whitelist);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			s += " " + getString(R.string.pref_please_allow_usage_access);
		}
		findPreference(PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SETTINGS).setSummary(s);
	}

	/**
	 * Without the APPS feature the list is not filled at all and only its two filter checkboxes
	 * are disabled.
	 */
	private void onCreateWhitelistScreen() {
		if (mConf.hasFeature(Feature.APPS)) {
			fillWhitelistedApps(mAppsAdapter.getInstalledApps(), mPrefs.isWhitelistShowSystemApps(),
					mPrefs.isWhitelistShowSelectedApps());
		} else {
			findPreference(PreferencesAdapterSingleton.KEY_WHITELIST_SHOW_SELECTED_APPS).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_WHITELIST_SHOW_SYSTEM_APPS).setEnabled(false);
		}
	}

	private void onCreateBlacklistScreen() {
		if (mConf.hasFeature(Feature.APPS)) {
			fillBlacklistedApps(mAppsAdapter.getInstalledApps(), mPrefs.isBlacklistShowSystemApps(),
					mPrefs.isBlacklistShowSelectedApps());
		} else {
			findPreference(PreferencesAdapterSingleton.KEY_BLACKLIST_SHOW_SELECTED_APPS).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BLACKLIST_SHOW_SYSTEM_APPS).setEnabled(false);
		}
	}

	/**
	 * Unlike the app lists, this page is not gated on the APPS feature and fillGPSWhitelistedApps
	 * passes checkAppsFeature false, so its checkboxes stay enabled.
	 */
	private void onCreateGPSWhitelistScreen() {
		fillGPSWhitelistedApps(mAppsAdapter.getInstalledApps(), mPrefs.isGPSWhitelistShowSystemApps(),
				mPrefs.isGPSWhitelistShowSelectedApps());
	}

	/**
	 * Runs on every resume of the location-based Wi-Fi page and on each
	 * ACTION_UPDATE_LOCATION_WIFI_SCREEN broadcast. It creates a new location adapter and
	 * localizer each time, replacing the fields that KnownWifiListener and the group-by-name
	 * handler later use. When the factory returns null the known-network list is left as it was.
	 * Without the feature, the stored flag is committed false and the option disabled.
	 */
	public void onResumeLocationBasedWifiScreen() {
		Log.i(mTag, "handleLocationBasedWifiScreen");
		if (mConf.hasFeature(Feature.LOCATION_BASED_WIFI)) {
			findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED).setSummary("");
			mLocationAdapter = LocationAdapterFactory.getLocationAdapter(this);
			mWifiLocalizer = new WifiLocalizer(this);
			if (mLocationAdapter != null) {
				fillKnownNetworks(
						mWifiLocalizer.getKnownDistanceLocatedWifi(mPrefs.isWifiGroupByName(),
								mLocationAdapter.getLastLocation()), mLocationAdapter.getLastLocation(),
						mPrefs.isWifiGroupByName());
			}
		} else {
			final Preference pref = findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED);
			pref.getEditor().putBoolean(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED, false).commit();
			pref.setEnabled(false);
		}
	}

	/**
	 * Rebuilds the known-network category from scratch: one confirmable entry per network, in the
	 * collection's iteration order, with a distance summary only when a current location is known.
	 */
	private void fillKnownNetworks(Collection<WifiLocalizer.DistanceLocatedWifi> knownLocatedWifi,
			Location currentLocation, boolean isGroupByName) {
		Log.i(mTag, "fillKnownNetworks()");
		PreferenceCategory targetCategory = (PreferenceCategory) findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_KNOWN_NETWORKS_DISPLAY);
		Preference groupPref = findPreference(PreferencesAdapterSingleton.KEY_WIFI_GROUP_BY_NAME);
		// removeAll also drops the group-by-name checkbox, so it is added back first and stays at
		// the top of the rebuilt list.
		targetCategory.removeAll();
		targetCategory.addPreference(groupPref);
		String summary;
		for (WifiLocalizer.DistanceLocatedWifi dlw : knownLocatedWifi) {
			LocatedWifi locatedWifi = dlw.getLocatedWifi();
			Log.v(mTag, "One network:" + locatedWifi.toString());
			Long distance = dlw.getDistance();
			// A null attribute set is passed, so the preference starts with no XML-defined title,
			// key or dialog text; everything is set in code below.
			ConfirmPreference preference = new ConfirmPreference(this, null);
			// Double quotes are stripped only from the displayed title; the dialog message below
			// uses the raw name.
			preference.setTitle(locatedWifi.mName.replace("\"", ""));
			preference.setDialogTitle(getString(R.string.pref_title_wifi_location_based_remove));
			preference.setDialogMessage(String.format(getString(R.string.pref_summary_wifi_location_based_remove),
					locatedWifi.mName));
			// The BSSID is the key so KnownWifiListener can read it back from the preference and
			// unregister that network.
			preference.setKey(locatedWifi.mBSSID);
			preference.setOnPreferenceConfirmedListener(new KnownWifiListener(isGroupByName));
			if (currentLocation != null) {
				// The error margin adds both accuracies in metres and rounds: a fix accurate to
				// 12.4 and a stored network accurate to 20.0 give round(32.4) = 32.
				int accuracy = Math.round(currentLocation.getAccuracy() + locatedWifi.mAccuracy);
				summary = LocationHelper.getDisplayableDistance(distance.longValue()) + " +- "
						+ LocationHelper.getDisplayableDistance(accuracy);
				// While a location refresh is pending, the age suffix is replaced by a refreshing
				// note because the last fix is about to be superseded.
				if (mLocationAdapter != null && mLocationAdapter.isRefreshPending()) {
					summary += " (" + getString(R.string.pref_wifi_refreshing) + ")";
				} else {
					// Age of the fix in whole seconds: a fix taken 4600 ms ago gives round(4.6) =
					// 5, shown as "(5s)".
					long elapsedSecs = Math.round((System.currentTimeMillis() - currentLocation.getTime()) / 1000.0);
					summary += " (" + elapsedSecs + "s)";
				}
				preference.setSummary(summary);
			}
			targetCategory.addPreference(preference);
		}
	}

	/**
	 * Inflates the full preference tree and points every nested screen found in it at a new
	 * instance of this activity, so each nested page runs in its own activity with its own
	 * onCreate setup; keys absent from the XML are skipped.
	 */
	private void initOnce() {
		if (!mInitDone) {
			addPreferencesFromResource(R.layout.preferences);
			// Each nested screen opens in its own activity instance
			for (String key : mNestedPrefsScreensKeys) {
				PreferenceScreen screen = (PreferenceScreen) findPreference(key);
				if (screen != null) {
					// The extra is the screen key set to true, which is exactly what the search
					// loop in onCreate looks for.
					screen.setIntent(new Intent(this, GreenPowerPreferenceActivity.class).putExtra(key, true));
				}
			}
			mInitDone = true;
		}
	}

	/**
	 * Applies the manage-Wi-Fi dependency first, then may remove the location-based entry
	 * entirely; onManageWifiChange and onResume both null-check that entry for this reason.
	 */
	private void onCreateWifiScreen() {
		onManageWifiChange(mPrefs.isManageWifi());
		if (mConf.hasFeature(Feature.REMOVE_LOCATION_BASED_WIFI)) {
			final Preference pref = findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS);
			getPreferenceScreen().removePreference(pref);
		}
	}

	private void onCreateTrafficScreen() {
		onCheckTrafficChange(mPrefs.isCheckTraffic());
	}

	/**
	 * A null adapter from the factory is treated like supported mobile data. When data is
	 * unsupported, the option is disabled and committed as false, then the dependency handler is
	 * run with false so nothing prompts for root.
	 */
	private void onCreateMobileDataScreen() {
		MobileDataAdapter mobileDataAdapter = MobileDataAdapterFactory.getMobileDataAdapter(this);
		if (mobileDataAdapter != null && !mobileDataAdapter.isMobileDataSupported()) {
			// No mobile data: disable mobile data management
			Preference pref = findPreference(PreferencesAdapterSingleton.KEY_MANAGE_APN);
			pref.setEnabled(false);
			pref.getEditor().putBoolean(PreferencesAdapterSingleton.KEY_MANAGE_APN, false).commit();
			onManageAPNChange(false);
		} else {
			onManageAPNChange(mPrefs.isManageAPN());
		}
	}

	/**
	 * Only the unsupported case changes anything; the APN notification option is disabled and its
	 * stored value committed as false.
	 */
	private void onCreateNotifScreen() {
		MobileDataAdapter mobileDataAdapter = MobileDataAdapterFactory.getMobileDataAdapter(this);
		if (mobileDataAdapter != null && !mobileDataAdapter.isMobileDataSupported()) {
			Preference pref = findPreference(PreferencesAdapterSingleton.KEY_NOTIF_APN_MGMT);
			pref.setEnabled(false);
			pref.getEditor().putBoolean(PreferencesAdapterSingleton.KEY_NOTIF_APN_MGMT, false).commit();
		}
	}

	/**
	 * If the BLUETOOTH feature is missing or the device lacks Bluetooth, the master switch is
	 * committed false and it and every Bluetooth option on the page are disabled; otherwise only
	 * the summary is set.
	 */
	private void onCreateBTScreen() {
		if (!mConf.hasFeature(Feature.BLUETOOTH) || !BluetoothManager.isBluetoothSupported()) {
			final Preference pref = findPreference(PreferencesAdapterSingleton.KEY_MANAGE_BLUETOOTH);
			pref.getEditor().putBoolean(PreferencesAdapterSingleton.KEY_MANAGE_BLUETOOTH, false).commit();
			pref.setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_CHECK_PERIOD).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_DEVICES_TOGGLE_POLICY).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_SCREEN_TOGGLE_POLICY).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_ON_IF_POWER_ON).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_INSTANT_OFF_WHEN_POWER_OFF).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_ON_IF_CALL_RECEIVED).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_ON_IF_CALL_MADE).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_OFF_CALL_END).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_BT_AUTO_CONNECT_PAIRED).setEnabled(false);
		} else {
			findPreference(PreferencesAdapterSingleton.KEY_MANAGE_BLUETOOTH).setSummary(getString(R.string.pref_bt_manage_bluetooth_summary));
		}
	}

	/**
	 * The enum is turned into its name here and parsed back with valueOf inside
	 * onDayDisplayModeChange.
	 */
	private void onCreateDayScreen() {
		onDayDisplayModeChange(mPrefs.getDayDisplayBrightnessMode().toString());
	}

	/**
	 * With NIGHT_MODE the dependent options follow the stored values and the enable option's
	 * summary is cleared; without it every night option, including the schedule entry, is disabled
	 * but no stored value is changed.
	 */
	private void onCreateNightScreen() {
		if (mConf.hasFeature(Feature.NIGHT_MODE)) {
			onEnableNightChange(mPrefs.isEnableNight());
			findPreference(PreferencesAdapterSingleton.KEY_ENABLE_NIGHT).setSummary("");
			onNightAllOffChange(mPrefs.isNightAllOff());
			onNightDisplayModeChange(mPrefs.getNightDisplayBrightnessMode().toString());
		} else {
			findPreference(PreferencesAdapterSingleton.KEY_ENABLE_NIGHT).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_ALL_OFF).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_AIRPLANE).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_NIGHT).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_NIGHT).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_SCREEN_TOGGLE_POLICY_NIGHT).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_WIRELESS_ON_IF_POWER_ON_NIGHT).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE).setEnabled(false);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SETTINGS).setEnabled(false);
		}
	}

	/**
	 * Besides normal behaviour, the external logging preference hides a heap-dump gesture driven
	 * by mLoggingPressedTime.
	 */
	private void onCreateAdvancedScreen() {
		// Dump memory if the user taps the external logging preference 10 times
		mLoggingPressedTime = 0;
		findPreference(PreferencesAdapterSingleton.KEY_EXTERNAL_LOGGING).setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							mLoggingPressedTime++;
							// Example: taps one to nine only increment the counter; the tenth
							// reaches 10, resets it to 0 and starts the dump, so every tenth tap
							// dumps.
							if (mLoggingPressedTime >= 10) {
								mLoggingPressedTime = 0;
								Toast.makeText(GreenPowerPreferenceActivity.this,
										"Dumping memory. Please wait.", Toast.LENGTH_SHORT).show();
								try {
									(new File(ConfigurationSingleton.SD_DUMP_FOLDER_FULL_NAME)).mkdirs();
									// An IOException from the dump is only printed; any other
									// exception is swallowed by the outer catch, and the click is
									// reported as handled in both cases.
									Debug.dumpHprofData(ConfigurationSingleton.SD_DUMP_FILE_FULL_NAME);
									Toast.makeText(GreenPowerPreferenceActivity.this,
											"Memory dumped in sdcard/greenpower/dump", Toast.LENGTH_SHORT)
											.show();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} catch (Exception ex) {
						}
						return true;
					}
				});
	}

	/**
	 * Gives every day entry the same default string as the shared schedule, refreshes all eight
	 * summaries, then enables the day entries only when the schedule is not unique. It is also
	 * re-run when the shared schedule changes, because each day summary is computed against the
	 * shared one.
	 */
	private void onCreateNightTimesScreen() {
		if (mConf.hasFeature(Feature.NIGHT_MODE)) {
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_MONDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_TUESDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_WEDNESDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_THURSDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_FRIDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SATURDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SUNDAY).setDefaultValue(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_MONDAY);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_TUESDAY);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_WEDNESDAY);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_THURSDAY);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_FRIDAY);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SATURDAY);
			setPrefSummary(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SUNDAY);
			onNightTimesIsUniqueChange(mPrefs.isScheduleUnique());
		}
	}

	/**
	 * Applies each master switch's dependencies from stored values. Without NIGHT_MODE the night
	 * switch is committed false and disabled; the Bluetooth handler only runs when the feature and
	 * hardware are both present.
	 */
	private void onCreateMainScreen() {
		// Disable the mobile data toggle method on CDMA phones
		try {
			// Any failure getting the telephony service or its phone type is ignored and leaves
			// the toggle-method option enabled.
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				findPreference(PreferencesAdapterSingleton.KEY_MOBILE_DATA_TOGGLE_METHOD).setEnabled(false);
			}
		} catch (Exception ex) {
		}
		onManageWifiChange(mPrefs.isManageWifi());
		onManageAPNChange(mPrefs.isManageAPN());
		onCheckTrafficChange(mPrefs.isCheckTraffic());
		onSyncForceChange(mPrefs.isSyncForce());
		if (mConf.hasFeature(Feature.NIGHT_MODE)) {
			onEnableNightChange(mPrefs.isEnableNight());
		} else {
			final Preference pref = findPreference(PreferencesAdapterSingleton.KEY_ENABLE_NIGHT);
			pref.getEditor().putBoolean(PreferencesAdapterSingleton.KEY_ENABLE_NIGHT, false).commit();
			pref.setEnabled(false);
		}
		if (mConf.hasFeature(Feature.BLUETOOTH) && BluetoothManager.isBluetoothSupported()) {
			onManageBluetoothChange(mPrefs.isManageBluetooth());
		}
		// A device with no Wi-Fi service gets its manage-Wi-Fi option disabled, though its stored
		// value is not changed.
		if (getApplicationContext().getSystemService(Context.WIFI_SERVICE) == null) {
			findPreference(PreferencesAdapterSingleton.KEY_MANAGE_WIFI).setEnabled(false);
		}
	}

	/**
	 * Replaces the content view on every call, so the layout supplies the list plus header and
	 * footer views; the header is only shown when a text is mapped and non-empty.
	 */
	private void setHeaderAndFooter(String currentScreenKey) {
		setContentView(R.layout.preferences_no_ad);
		// Header
		if (mPrefsHeaderTexts.containsKey(currentScreenKey)) {
			String text = getString(mPrefsHeaderTexts.get(currentScreenKey));
			final TextView tv = (TextView) findViewById(R.id.pref_header_id);
			if (tv != null && !TextUtils.isEmpty(text)) {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
		// Footer in app features
		final TextView tvGetFeature = (TextView) findViewById(R.id.pref_get_feature_id);
		final TextView tvGetPremium = (TextView) findViewById(R.id.pref_get_premium_id);
		final Feature screenFeature = mPrefsInAppFeatures.get(currentScreenKey);
		// Example: on the Bluetooth page without the BLUETOOTH feature, the purchase link stays
		// only if purchases are enabled, billing started and the market is available, and the
		// premium link stays only with GET_PREMIUM; on pages not in mPrefsInAppFeatures, or with
		// the feature owned, both links are hidden.
		if (screenFeature != null && !mConf.hasFeature(screenFeature)) {
			// In app features
			if (!mConf.hasFeature(Feature.PURCHASE_FEATURES) || mBillingAdapter == null || !mBillingAdapter.isMarketAvailable()) {
				// No market available, remove the link
				tvGetFeature.setVisibility(View.GONE);
			} else {
				tvGetFeature.setOnClickListener(new PurchaseFeatureOnClickListener(this, mPrefsInAppFeatures
						.get(currentScreenKey)));
			}
			if (mConf.hasFeature(Feature.GET_PREMIUM)) {
				tvGetPremium.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog(DialogBuilder.ID_DIALOG_GET_PREMIUM);
					}

				});
			} else {
				tvGetPremium.setVisibility(View.GONE);
			}
		} else {
			// No in-app feature needed or feature granted
			tvGetFeature.setVisibility(View.GONE);
			tvGetPremium.setVisibility(View.GONE);
		}
	}

	private void trackClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(mTag, "onDestroy()");
		try {
			Log.v(mTag, "unregister mPermanentReceiver");
			unregisterReceiver(mPermanentReceiver);
			mPermanentReceiver = null;
		} catch (Exception e) {
			Log.w(mTag, "onPause() unregister mPermanentReceiver exception: " + e, e);
		}
	}

	// Handle preference changes

	private void onNightAllOffChange(Boolean newValue) {
		// When the night period turns everything off, the on/off durations, power-on wake-up and
		// screen-toggle policy no longer apply, so they are greyed out; they are enabled again
		// when the value is false.
		final Preference pref1 = findPreference(PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_NIGHT);
		final Preference pref2 = findPreference(PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_NIGHT);
		final Preference pref3 = findPreference(PreferencesAdapterSingleton.KEY_WIRELESS_ON_IF_POWER_ON_NIGHT);
		final Preference pref4 = findPreference(PreferencesAdapterSingleton.KEY_SCREEN_TOGGLE_POLICY_NIGHT);
		pref1.setEnabled(!newValue);
		pref2.setEnabled(!newValue);
		pref3.setEnabled(!newValue);
		pref4.setEnabled(!newValue);
	}

	private void onNightDisplayModeChange(String newValue) {
		final Preference pref1 = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL);
		// The brightness level is editable only in MANUAL mode. valueOf needs an exact enum name;
		// anything else throws IllegalArgumentException, which from onSharedPreferenceChanged is
		// caught and logged, and that change is then not sent to the service.
		pref1.setEnabled(PreferencesAdapterSingleton.DisplayBrightnessMode.MANUAL == PreferencesAdapterSingleton.DisplayBrightnessMode
				.valueOf(newValue));
	}

	private void onDayDisplayModeChange(String newValue) {
		final Preference pref1 = findPreference(PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL);
		// Same rule as the night variant, applied to the day brightness level.
		pref1.setEnabled(PreferencesAdapterSingleton.DisplayBrightnessMode.MANUAL == PreferencesAdapterSingleton.DisplayBrightnessMode
				.valueOf(newValue));
	}

	/**
	 * The location-based entry can be missing after onCreateWifiScreen removed it, hence the null
	 * check; the advanced Wi-Fi entry is expected to exist on every page that calls this.
	 */
	private void onManageWifiChange(Boolean newValue) {
		// Enable/disable location-based wifi
		Preference pref = findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS);
		if (pref != null) {
			pref.setEnabled(newValue);
		}
		// Enable/disable wifi management related preferences
		pref = findPreference(PreferencesAdapterSingleton.KEY_WIFI_ADVANCED_SETTINGS);
		pref.setEnabled(newValue);
	}

	/**
	 * Both app lists are usable only while the apps option is enabled.
	 */
	private void onEnableAppsChange(Boolean enabled) {
		// Enable/disable whitelist/blacklist preferences
		Preference pref = findPreference(PreferencesAdapterSingleton.KEY_APPS_WHITELIST_SETTINGS);
		Preference pref2 = findPreference(PreferencesAdapterSingleton.KEY_APPS_BLACKLIST_SETTINGS);
		pref.setEnabled(enabled);
		pref2.setEnabled(enabled);
	}

	/**
	 * Only turning the option on is checked. If no location adapter has been created on this
	 * instance, or it reports the device incompatible, the stored flag is set back to false and
	 * the checkbox unchecked.
	 */
	private void onLocationBasedWiFiChange(Boolean newValue) {
		if (newValue && !(mLocationAdapter != null && mLocationAdapter.checkCompatibility(this))) {
			mPrefs.setLocationBasedWifi(false);
			final CheckBoxPreference cb = (CheckBoxPreference) findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED);
			if (cb != null) {
				cb.setChecked(false);
			}
		}
	}

	/**
	 * Enabling GPS management needs root: from API 17 on the root adapter is invited with both
	 * flags false, below it with both true. If it answers false the stored flag is turned back
	 * off; the whitelist entry has already been enabled by then.
	 */
	private void onManageGPSChange(Boolean newValue) {
		Log.e(mTag, "onManageGPSChange newValue=" + newValue);
		Preference pref = findPreference(PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SETTINGS);
		pref.setEnabled(newValue);
		if (newValue) {
			// Checks root access
			Boolean rootOK = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				rootOK = mRootAdapter.inviteSystemize(false, false);
			} else {
				rootOK = mRootAdapter.inviteSystemize(true, true);
			}
			// Update value if permission refused
			if (!rootOK) {
				mPrefs.setManageGPS(false);
			}
		}
	}

	/**
	 * Airplane mode at night asks for root only on API 17 and later; on older versions the new
	 * value is kept as is.
	 */
	private void onAirplaneModeAtNightChange(Boolean newValue) {
		Log.e(mTag, "onAirplaneModeAtNightChange newValue=" + newValue);
		if (newValue) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Boolean rootOK = mRootAdapter.inviteSystemize(false, false);
				// Update value if permission refused
				if (!rootOK) {
					mPrefs.setAirplaneModeAtNight(false);
				}
			}
		}
	}

	/**
	 * Only turning management on is checked, and only from API 21 on; a refused root request
	 * stores false again.
	 */
	private void onManageAPNChange(Boolean newValue) {
		// Manage mobile data: check that we have root access (needed beginning with Android Lollipop)
		if (newValue) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				boolean rootOK = mRootAdapter.inviteSystemize(false, false);
				// Update value if permission refused
				if (!rootOK) {
					mPrefs.setManageAPN(false);
				}
			}
		}
	}

	private void onCheckTrafficChange(Boolean newValue) {
	}

	private void onSyncForceChange(Boolean newValue) {
	}

	/**
	 * The airplane option and the night schedule only matter while night mode is enabled.
	 */
	private void onEnableNightChange(Boolean newValue) {
		final Preference pref1 = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_AIRPLANE);
		final Preference pref2 = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SETTINGS);
		pref1.setEnabled(newValue);
		pref2.setEnabled(newValue);
	}

	private void onNightTimesIsUniqueChange(Boolean isUnique) {
		// Day-specific schedules are only editable when the schedule is not shared by all days
		Log.i(mTag, "onNightTimesIsUniqueChange newValue=" + isUnique);
		// All seven day entries are looked up unconditionally, so each must exist on the page this
		// runs on.
		final Preference prefMon = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_MONDAY);
		final Preference prefTue = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_TUESDAY);
		final Preference prefWed = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_WEDNESDAY);
		final Preference prefThu = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_THURSDAY);
		final Preference prefFri = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_FRIDAY);
		final Preference prefSat = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SATURDAY);
		final Preference prefSun = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SUNDAY);
		prefMon.setEnabled(!isUnique);
		prefTue.setEnabled(!isUnique);
		prefWed.setEnabled(!isUnique);
		prefThu.setEnabled(!isUnique);
		prefFri.setEnabled(!isUnique);
		prefSat.setEnabled(!isUnique);
		prefSun.setEnabled(!isUnique);
	}

	private void onManageBluetoothChange(Boolean newValue) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(mTag, "onPause()");
		// Cleared first so isForegroundLocationBasedWifi answers false as soon as pausing starts.
		mIsForeground = false;

		// Visible broadcast receiver
		try {
			Log.v(mTag, "unregisterReceiver");
			unregisterReceiver(mVisibleReceiver);
			mVisibleReceiver = null;
			try {
				mDefaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
			} catch (Exception ex) {
				// ignore
			}
		} catch (Exception e) {
			Log.w(mTag, "onPause() unregisterReceiver exception: " + e, e);
		}

		// Lauch slave service on whitelist and blacklist updates
		if (PreferencesAdapterSingleton.KEY_APPS_WHITELIST_SETTINGS.equals(mCurrentScreenKey)) {
			// Leaving an app list tells the service to reload selections; the cached app data is
			// cleared before the service is started so it reads the new checkboxes.
			mPrefs.clearAppsCache();
			startService(new Intent(GreenPowerPreferenceActivity.this, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_WHITELIST_PREFERENCE_ACTIVITY_PAUSED));
		} else if (PreferencesAdapterSingleton.KEY_APPS_BLACKLIST_SETTINGS.equals(mCurrentScreenKey)) {
			mPrefs.clearAppsCache();
			startService(new Intent(GreenPowerPreferenceActivity.this, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_BLACKLIST_PREFERENCE_ACTIVITY_PAUSED));
		} else if (PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SETTINGS.equals(mCurrentScreenKey)) {
			mPrefs.clearAppsCache();
			startService(new Intent(GreenPowerPreferenceActivity.this, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_GPS_WHITELIST_PREFERENCE_ACTIVITY_PAUSED));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(mTag, "onResume()");
		// Receivers and the change listener are registered on each resume, pairing with the
		// unregistering in onPause.
		mIsForeground = true;

		// Start listening to these events
		try {
			Log.v(mTag, "registerReceiver");
			mVisibleReceiver = new VisibleActivityBroadcastReceiver();
			registerReceiver(mVisibleReceiver, mVisibleFilter);
			mDefaultSharedPrefs.registerOnSharedPreferenceChangeListener(this);
		} catch (Exception e) {
			Log.w(mTag, "onResume() mReceiver exception: " + e, e);
		}

		// Set current summary(s) depending if wifi and notifications are enabled or not
		if (PreferencesAdapterSingleton.KEY_WIFI_SETTINGS.equals(mCurrentScreenKey)) {
			// Summaries are refreshed on each resume because the linked pages are edited in other
			// activity instances and this one only sees the result when it comes back to the
			// front.
			Preference pref = findPreference(PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS);
			if (pref != null) {
				pref.setSummary(!mPrefs.isLocationBasedWifi() ? R.string.pref_disabled
						: R.string.pref_enabled);
			}
		} else if (PreferencesAdapterSingleton.KEY_OTHER_SETTINGS.equals(mCurrentScreenKey)) {
			final Preference pref = findPreference(PreferencesAdapterSingleton.KEY_NOTIF_SETTINGS);
			pref.setSummary(!mPrefs.isDisplayNotification() ? R.string.pref_disabled
					: R.string.pref_enabled);
		} else if (PreferencesAdapterSingleton.KEY_NIGHT_SETTINGS.equals(mCurrentScreenKey)) {
			Preference pref = findPreference(PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SETTINGS);
			pref.setSummary(getNightScheduleSummary());
		} else if (PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS.equals(mCurrentScreenKey)) {
			// The known-network list is rebuilt on every resume so distances and fix age are
			// current.
			onResumeLocationBasedWifiScreen();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enables the up arrow, then inflates the menus in a fixed order: backup, premium when
		// GET_PREMIUM is present, about, and help and forum unless NO_ONLINE_LINKS is present.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_settings_backup, menu);
		if (mConf.hasFeature(Feature.GET_PREMIUM)) {
			inflater.inflate(R.menu.options_get_premium, menu);
		}
		inflater.inflate(R.menu.options_about, menu);
		if (!mConf.hasFeature(Feature.NO_ONLINE_LINKS)) {
			inflater.inflate(R.menu.options_help_and_forum, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(mTag, "onOptionsItemSelected(): " + item.getItemId() + ", " + item.getTitle());
		mMenuHandler.handleMenuItem(item);
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		DialogBuilder builder = new DialogBuilder(this);
		return builder.createDialog(id);
	}

	/**
	 * Whitelist checkboxes are disabled when the APPS feature is missing.
	 */
	public void fillWhitelistedApps(List<AppVO> instApps, boolean isShowSystemApps, boolean isShowSelectedAppsOnly) {
		fillAppsList(instApps, isShowSystemApps, isShowSelectedAppsOnly, true,
				PreferencesAdapterSingleton.KEY_APP_PREFIX, PreferencesAdapterSingleton.KEY_APPS_WHITELIST);

	}

	public void fillBlacklistedApps(List<AppVO> instApps, boolean isShowSystemApps, boolean isShowSelectedAppsOnly) {
		fillAppsList(instApps, isShowSystemApps, isShowSelectedAppsOnly, true,
				PreferencesAdapterSingleton.KEY_BLACK_APP_PREFIX, PreferencesAdapterSingleton.KEY_APPS_BLACKLIST);
	}

	public void fillGPSWhitelistedApps(List<AppVO> instApps, boolean isShowSystemApps,
			boolean isShowSelectedAppsOnly) {
		fillAppsList(instApps, isShowSystemApps, isShowSelectedAppsOnly, false,
				PreferencesAdapterSingleton.KEY_GPS_APP_PREFIX, PreferencesAdapterSingleton.KEY_GPS_APPS_WHITELIST);
	}

	/**
	 * Rebuilds a category as one checkbox per installed app, optionally hiding system apps and
	 * unselected apps. The key is the prefix followed by the app label, so two apps with the same
	 * label share one stored checkbox value, and the same app has separate values in each list
	 * because the prefixes differ.
	 */
	private void fillAppsList(List<AppVO> instApps, boolean isShowSystemApps, boolean isShowSelectedAppsOnly,
			boolean checkAppsFeature, String appPrefix, String categoryKey) {
		boolean hasFeatureApps = mConf.hasFeature(Feature.APPS);
		PreferenceCategory targetCategory = (PreferenceCategory) findPreference(categoryKey);
		targetCategory.removeAll();
		for (AppVO gpApp : instApps) {
			if (gpApp.isSystemApp() && !isShowSystemApps) {
				continue;
			}
			CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
			checkBoxPreference.setKey(appPrefix + gpApp.getAppLabel());
			checkBoxPreference.setTitle(gpApp.getAppLabel());
			if (checkAppsFeature && !hasFeatureApps) {
				checkBoxPreference.setEnabled(false);
			}
			// The checkbox is added before reading isChecked because attaching it to the hierarchy
			// loads its stored value; read earlier it would still be unchecked.
			targetCategory.addPreference(checkBoxPreference);
			if (!checkBoxPreference.isChecked()) { // application is not selected
				if (isShowSelectedAppsOnly) {
					// In selected-only mode unchecked apps are removed right after being added; a
					// newly installed app therefore only appears in this mode after it has been
					// checked while the list showed all apps.
					targetCategory.removePreference(checkBoxPreference);
				}
			}
		}
	}

	// Shared preferences change management

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, final String key) {
		// Runs only while this instance is resumed. For every changed key it clears the day cache,
		// refreshes the summary of that key's time picker if it is one, updates dependent options
		// on this page, and finally starts the service with the key as the action. Any exception
		// skips the remaining steps, including the service start, and is logged.
		try {
			// Clean up day cache if necessary
			mPrefs.clearIsDayCache();

			// Update summary
			setPrefSummary(key);

			// Tell service
			final Intent svc = (new Intent(GreenPowerPreferenceActivity.this, GreenPowerService.class)).setAction(key);

			// Some preferences have a dynamic status, react accordingly
			if (PreferencesAdapterSingleton.KEY_NIGHT_ALL_OFF.equalsIgnoreCase(key)) {
				onNightAllOffChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE.equalsIgnoreCase(key)) {
				// Brightness mode changes carry both the new mode and the stored level of the same
				// period, so the service can apply them without reading preferences itself.
				onNightDisplayModeChange(pref.getString(key, ""));
				// Provide level and mode info to service
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_LEVEL, mPrefs.getNightDisplayBrightnessLevel());
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_MODE, DisplayBrightnessMode.valueOf(pref
						.getString(key, "")));
			} else if (PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_MODE.equalsIgnoreCase(key)) {
				onDayDisplayModeChange(pref.getString(key, ""));
				// Provide level and mode info to service
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_LEVEL, mPrefs.getDayDisplayBrightnessLevel());
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_MODE, DisplayBrightnessMode.valueOf(pref
						.getString(key, "")));
			} else if (PreferencesAdapterSingleton.KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL.equalsIgnoreCase(key)) { // Slider
				// Level sliders send the new level straight from the changed preferences, with the
				// stored mode of the same period; 0 is the fallback when no level is stored.
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_LEVEL, pref.getInt(key, 0));
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_MODE, mPrefs.getNightDisplayBrightnessMode());
			} else if (PreferencesAdapterSingleton.KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL.equalsIgnoreCase(key)) { // Slider
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_LEVEL, pref.getInt(key, 0));
				svc.putExtra(GreenPowerService.EXTRA_DISPLAY_BRIGHTNESS_MODE, mPrefs.getDayDisplayBrightnessMode());
			} else if (PreferencesAdapterSingleton.KEY_MANAGE_WIFI.equalsIgnoreCase(key)) {
				onManageWifiChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_MANAGE_APN.equalsIgnoreCase(key)) {
				onManageAPNChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_MANAGE_BLUETOOTH.equalsIgnoreCase(key)) {
				onManageBluetoothChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_CHECK_TRAFFIC.equalsIgnoreCase(key)) {
				onCheckTrafficChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_SYNC_FORCE.equalsIgnoreCase(key)) {
				onSyncForceChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_ENABLE_NIGHT.equalsIgnoreCase(key)) {
				onEnableNightChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_IS_UNIQUE.equalsIgnoreCase(key)) {
				onNightTimesIsUniqueChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON.equalsIgnoreCase(key)) {
				// Day summaries are shown relative to the shared schedule, so the whole list is
				// redrawn.
				onCreateNightTimesScreen(); // easiest way: redraw the list
			} else if (PreferencesAdapterSingleton.KEY_ENABLE_APPS.equalsIgnoreCase(key)) {
				this.onEnableAppsChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION.equals(key)) {
				// Arguments are the changed key, then the opposite key and its default, so the
				// rule is applied from whichever side the user just edited.
				verifyDurations(PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION,
						PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION,
						PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_DEFAULT);
			} else if (PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION.equals(key)) {
				verifyDurations(PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION,
						PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION,
						PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_DEFAULT);
			} else if (PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_NIGHT.equals(key)) {
				verifyDurations(PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_NIGHT,
						PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_NIGHT,
						PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_NIGHT_DEFAULT);
			} else if (PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_NIGHT.equals(key)) {
				verifyDurations(PreferencesAdapterSingleton.KEY_WIRELESS_OFF_DURATION_NIGHT,
						PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_NIGHT,
						PreferencesAdapterSingleton.KEY_WIRELESS_ON_DURATION_NIGHT_DEFAULT);
			} else if (PreferencesAdapterSingleton.KEY_WHITELIST_SHOW_SYSTEM_APPS.equals(key)) {
				// The list filters use the changed value directly from the callback and take the
				// other filter from the adapter.
				fillWhitelistedApps(mAppsAdapter.getInstalledApps(), pref.getBoolean(key, true),
						mPrefs.isWhitelistShowSelectedApps());
			} else if (PreferencesAdapterSingleton.KEY_WHITELIST_SHOW_SELECTED_APPS.equals(key)) {
				fillWhitelistedApps(mAppsAdapter.getInstalledApps(), mPrefs.isWhitelistShowSystemApps(),
						pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_BLACKLIST_SHOW_SYSTEM_APPS.equals(key)) {
				fillBlacklistedApps(mAppsAdapter.getInstalledApps(), pref.getBoolean(key, true),
						mPrefs.isBlacklistShowSelectedApps());
			} else if (PreferencesAdapterSingleton.KEY_BLACKLIST_SHOW_SELECTED_APPS.equals(key)) {
				fillBlacklistedApps(mAppsAdapter.getInstalledApps(), mPrefs.isBlacklistShowSystemApps(),
						pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_MANAGE_GPS.equalsIgnoreCase(key)) {
				onManageGPSChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED.equalsIgnoreCase(key)) {
				onLocationBasedWiFiChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_NIGHT_AIRPLANE.equalsIgnoreCase(key)) {
				onAirplaneModeAtNightChange(pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SHOW_SYSTEM_APPS.equals(key)) {
				fillGPSWhitelistedApps(mAppsAdapter.getInstalledApps(), pref.getBoolean(key, true),
						mPrefs.isGPSWhitelistShowSelectedApps());
			} else if (PreferencesAdapterSingleton.KEY_GPS_WHITELIST_SHOW_SELECTED_APPS.equals(key)) {
				fillGPSWhitelistedApps(mAppsAdapter.getInstalledApps(), mPrefs.isGPSWhitelistShowSystemApps(),
						pref.getBoolean(key, true));
			} else if (PreferencesAdapterSingleton.KEY_WIFI_GROUP_BY_NAME.equals(key)) {
				// mLocationAdapter is only set once the location-based Wi-Fi page has been resumed
				// in this instance; elsewhere the change is still sent to the service but no list
				// is redrawn.
				if (mLocationAdapter != null) {
					fillKnownNetworks(
							mWifiLocalizer.getKnownDistanceLocatedWifi(pref.getBoolean(key, true),
									mLocationAdapter.getLastLocation()), mLocationAdapter.getLastLocation(),
							pref.getBoolean(key, true));
				}
			}
			// Sent for every key that reached this point, including those with no branch above;
			// brightness keys add extras.
			startService(svc);
		} catch (Exception e) {
			Log.e(mTag, "onSharedPreferenceChanged exception: " + e.getMessage(), e);
		}
	}

	// Verify that if one of the on/off mode duration is infinite, or 0, the other one does not have the same value
	private void verifyDurations(String keyWirelessOnDuration, String keyWirelessOffDuration, String value2Default) {
		// Keeps the on and off periods from both being unbounded. Values are whole numbers stored
		// as strings, and setValue persists, which fires this listener again for the other key.
		ListPreference pref = (ListPreference) findPreference(keyWirelessOnDuration);
		ListPreference pref2 = (ListPreference) findPreference(keyWirelessOffDuration);
		long value1 = Long.parseLong(pref.getValue());
		// Example: if the changed duration equals the 24-hour constant the other becomes "0", if
		// it is 0 the other becomes "1440"; if it is 30 and the other is 0 or the 24-hour
		// constant, the other is reset to its default.
		if (value1 == PreferencesAdapterSingleton.DURATION_24H_IN_MIN) { // infinity off
			pref2.setValue("0");
		} else if (value1 == 0) { // infinity on
			pref2.setValue("1440");
		} else {
			long pref2Value = Long.parseLong(pref2.getValue());
			if (pref2Value == 0 || pref2Value == PreferencesAdapterSingleton.DURATION_24H_IN_MIN) { // infinity on/off
				pref2.setValue(value2Default);
			}
		}
	}

	/**
	 * Only DoubleTimePickerPreference entries get a summary, showing their stored schedule
	 * compared with the shared one; other keys, and keys with no preference on this page, change
	 * nothing.
	 */
	private void setPrefSummary(String key) {
		try {
			final Preference currentPref = findPreference(key);
			if (currentPref instanceof DoubleTimePickerPreference) {
				final Schedule schedule = new Schedule(mDefaultSharedPrefs.getString(key,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT));
				final Schedule commonSchedule = new Schedule(mDefaultSharedPrefs.getString(
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT));
				currentPref.setSummary(Schedule.getSummaryStr(schedule, commonSchedule, false, true));
			}
		} catch (Exception ex) {
			Log.e(mTag, "setPrefSummary exception: " + ex.getMessage());
		}
	}

	// Returns the summary for the night schedule(s)
	private String getNightScheduleSummary() {
		// Returns an empty string if anything throws, and that is what the schedule entry then
		// shows.
		String summary = "";
		try {
			final Schedule commonSchedule = new Schedule(mDefaultSharedPrefs.getString(
					PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON,
					PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT));
			// With a unique schedule a single line is produced from the shared schedule compared
			// with itself.
			if (mPrefs.isScheduleUnique()) { // same times for all days
				summary = Schedule.getSummaryStr(commonSchedule, commonSchedule, false, false);
			} else { // custom times for week days
				String[] daysKeys = { PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_MONDAY,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_TUESDAY,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_WEDNESDAY,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_THURSDAY,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_FRIDAY,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SATURDAY,
						PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_SUNDAY };
				// Time --> days
				Map<String, Collection<CharSequence>> map = new HashMap<String, Collection<CharSequence>>();
				// Groups days by their summary text: the key is the rendered schedule and the
				// value the day titles in Monday-to-Sunday order.
				for (String dayKey : daysKeys) {
					CharSequence dayName = findPreference(dayKey).getTitle();
					String scheduleStr = Schedule.getSummaryStr(
							new Schedule(mDefaultSharedPrefs.getString(dayKey,
									PreferencesAdapterSingleton.KEY_NIGHT_SCHEDULE_COMMON_DEFAULT)), commonSchedule, false,
							false);
					if (map.containsKey(scheduleStr)) {
						map.get(scheduleStr).add(dayName);
					} else {
						Collection<CharSequence> days = new ArrayList<CharSequence>();
						days.add(dayName);
						map.put(scheduleStr, days);
					}
				}
				// Generate multi-line summary
				for (String key : map.keySet()) {
					Collection<CharSequence> days = map.get(key);
					summary += key; // time
					// Example: five weekdays sharing one schedule and a weekend sharing another
					// give two entries, each line followed by its day list and a newline. If all
					// seven days match, only the time text is appended, with no day list and no
					// newline. Lines follow HashMap order, not day order.
					if (days.size() < 7) { // same for every day: no day precision needed
						summary += " " + days.toString() + "\n";
					}
				}
			}
		} catch (Exception ex) {
			Log.e(mTag, "setPrefSummary exception: " + ex.getMessage());
		}
		return summary;
	}

	/**
	 * Resolves the given name inside the settings folder, refuses names that lead elsewhere or to
	 * no regular file, then clears the stored settings and imports the file. Clearing first means
	 * keys absent from the file become unset instead of keeping their old values; failures are
	 * logged and printed.
	 */
	private void restoreSettingsFromFile(String shortFileName) {
		Log.v(mTag, "restoreSettingsFromFile");
		File backupFile = new File(ConfigurationSingleton.SD_SETTINGS_FOLDER_FULL_NAME + File.separatorChar
				+ shortFileName);
		Log.v(mTag, "backupFile: " + backupFile.getAbsolutePath());
		try {
			// Checked before anything is read or cleared, so a name escaping the folder leaves the
			// settings untouched.
			if (!isInsideFolder(new File(ConfigurationSingleton.SD_SETTINGS_FOLDER_FULL_NAME), backupFile)) {
				Log.w(mTag, "restoreSettingsFromFile: file outside of settings folder: " + shortFileName);
				return;
			}
			// No file chosen, or none there: the settings stay as they are.
			if (shortFileName == null || !backupFile.isFile()) {
				Log.w(mTag, "restoreSettingsFromFile: no backup file: " + shortFileName);
				return;
			}
			mPrefs.clear();
			mPrefs.importFromXmlFile(backupFile);
		} catch (Exception e) {
			Log.e(mTag, "backupSettingsToFile exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths with a trailing separator added to the folder. Example: folder
	 * "/a/settings" becomes "/a/settings/"; "/a/settings/b.xml" passes, "/a/settings2/b.xml" fails
	 * because of the separator, and "/a/settings/../x.xml" resolves to "/a/x.xml" and fails.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// Only results returning with request code 1000001 are handed to billing, and only
			// when billing started; other results are ignored, and exceptions are logged.
			if ((requestCode == 1000001) && (mBillingAdapter != null)) {
				mBillingAdapter.finalizePurchase(resultCode, intent);
			}
		} catch (Exception ex) {
			Log.e(mTag, "onActivityResult exception: " + ex.getMessage());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(mTag, "onConfigurationChanged");

	}

	/**
	 * Forces the overflow menu button to show up on the ActionBar, even on devices with a
	 * hardware menu key.
	 */
	private void getOverflowMenu() {
		try {
			final ViewConfiguration config = ViewConfiguration.get(this);
			// The field is static, so the config instance passed to setBoolean is ignored. Setting
			// it to false makes the action bar show its overflow button; if the field cannot be
			// found or set, the exception is logged and the menu key stays as the device reports
			// it.
			final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			Log.w(mTag, "getOverflowMenu exception: " + ex.getMessage());
		}
	}

	// Internal classes

	private class VisibleActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Handles page-level actions: restore and reset replace stored settings then close
				// every settings page, a location-update refreshes the Wi-Fi list only on that
				// page, and a brightness update reapplies the window brightness. Any exception is
				// logged.
				String action = intent.getAction();
				Log.v(mTag, "VisibleActivityBroadcastReceiver: " + action);
				if (ACTION_RESTORE_SETTINGS.equals(action)) {
					// Stop listening before the settings get replaced
					try {
						// The change listener is removed before the settings are replaced so
						// clearing and importing do not trigger per-key callbacks and service
						// starts from this page.
						mDefaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(GreenPowerPreferenceActivity.this);
					} catch (Exception ex) {
						// ignore
					}
					// The extras bundle is expected to be present; without it the exception is
					// caught and logged and no close broadcast is sent.
					restoreSettingsFromFile((String) intent.getExtras().get(EXTRA_RESTORE_FILE_NAME));
					// Every live instance, including this one, receives the close action through
					// its permanent receiver and finishes, so no page keeps showing values from
					// before the restore.
					sendBroadcast(new Intent(ACTION_CLOSE_ALL_PREF_SCREENS));
				} else if (ACTION_RESET_SETTINGS.equals(action)) {
					// Stop listening before the settings get cleared
					try {
						mDefaultSharedPrefs.unregisterOnSharedPreferenceChangeListener(GreenPowerPreferenceActivity.this);
					} catch (Exception ex) {
						// ignore
					}
					mPrefs.clear();
					sendBroadcast(new Intent(ACTION_CLOSE_ALL_PREF_SCREENS));
				} else if (ACTION_UPDATE_LOCATION_WIFI_SCREEN.equals(action)) {
					if (PreferencesAdapterSingleton.KEY_WIFI_LOCATION_BASED_SETTINGS.equals(mCurrentScreenKey)) {
						onResumeLocationBasedWifiScreen();
					}
				} else if (GreenPowerService.ACTION_UPDATE_WINDOW_BRIGHTNESS.equals(action)) {
					(new DisplayAdapter(GreenPowerPreferenceActivity.this)).updateCurrentWindowBrigthness(GreenPowerPreferenceActivity.this);
				}
			} catch (Exception ex) {
				Log.w(mTag, "VisibleActivityBroadcastReceiver exception: " + ex, ex);
			}
		}

	}

	/**
	 * The close actions finish this instance, paused or not, so a whole stack of nested pages
	 * closes on one broadcast.
	 */
	private class PermanentActivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				Log.v(mTag, "PermanentActivityBroadcastReceiver: " + action);
				if (GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS.equals(action)) {
					finish();
				} else if (ACTION_CLOSE_ALL_PREF_SCREENS.equals(action)) {
					finish();
				} else if (GreenPowerActivity.ACTION_CLOSE_ALL_FREE_SCREENS.equals(action)) {
					// Close-free-screens only finishes this instance when CHECK_PRO_PRESENT is
					// configured.
					if (mConf.hasFeature(Feature.CHECK_PRO_PRESENT)) {
						finish();
					}
				} else if (GreenPowerService.ACTION_DISABLE_ROOT_FEATURES.equals(action)) {
					// Unchecking through the checkbox also stores false and notifies the change
					// listener if this page is resumed. Each box is only touched if it is on this
					// page, and the airplane and APN options only from the same API levels where
					// they need root.
					CheckBoxPreference cb = (CheckBoxPreference) findPreference(PreferencesAdapterSingleton.KEY_MANAGE_GPS);
					if (cb != null) {
						cb.setChecked(false);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						cb = (CheckBoxPreference) findPreference(PreferencesAdapterSingleton.KEY_NIGHT_AIRPLANE);
						if (cb != null) {
							cb.setChecked(false);
						}
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						cb = (CheckBoxPreference) findPreference(PreferencesAdapterSingleton.KEY_MANAGE_APN);
						if (cb != null) {
							cb.setChecked(false);
						}
					}
				}
			} catch (Exception ex) {
				Log.w(mTag, "PermanentActivityBroadcastReceiver exception: " + ex, ex);
			}
		}
	}

	/**
	 * Starts buying the feature mapped to the current page; with no billing adapter a click does
	 * nothing, and purchase exceptions are logged.
	 */
	private class PurchaseFeatureOnClickListener implements OnClickListener {
		private Activity mActivity;
		private Feature mFeature;

		public PurchaseFeatureOnClickListener(Activity activity, Feature feature) {
			mActivity = activity;
			mFeature = feature;
		}

		@Override
		public void onClick(View arg0) {
			try {
				if (mBillingAdapter != null) {
					mBillingAdapter.purchaseItem(mActivity, mFeature);
				}
			} catch (Exception ex) {
				Log.e(mTag, "Purchase exception: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Attached to each known-network entry; on confirmation it unregisters the network whose BSSID
	 * is the entry key, using the grouping captured when the list was built, then rebuilds the
	 * list with the current grouping setting.
	 */
	private class KnownWifiListener implements OnPreferenceChangeListener {
		private boolean mIsGrouped;

		// Grouped by name or not
		protected KnownWifiListener(boolean isGrouped) {
			mIsGrouped = isGrouped;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (mLocationAdapter != null && mWifiLocalizer != null) {
				mWifiLocalizer.unregisterWifiLocation(preference.getKey(), mIsGrouped);
				fillKnownNetworks(
						mWifiLocalizer.getKnownDistanceLocatedWifi(mPrefs.isWifiGroupByName(),
								mLocationAdapter.getLastLocation()), mLocationAdapter.getLastLocation(),
						mPrefs.isWifiGroupByName());
			}
			// Returning false means the confirmation never stores a value under the BSSID key; the
			// entry only triggers the removal.
			return false;
		}
	}
}
