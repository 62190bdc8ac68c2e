/*
 * Wraps two Android SharedPreferences stores behind one process-wide instance. The default store
 * holds user settings. The private store named by INTERNAL_SHARED_PREFS_NAME holds bookkeeping
 * such as the EULA flag, version code, popup times and known Wi-Fi locations. Getters turn stored
 * strings into milliseconds or enum constants, with fallbacks, and setters commit at once. Day or
 * night behavior flows through isDay, which compares the next night start with the next day start,
 * built from per-weekday or common schedules, and caches the answer until clearIsDayCache.
 * App-label lists and Wi-Fi locations are also cached, and the default store can be exported to
 * and imported from one-entry-per-line XML.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.location.LocatedWifi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The logic of the various settings which can be applied.
 * 
 */
public class PreferencesAdapterSingleton {

	/**
	 * One day as 24*60*60*1000. The duration getters are compared against it, so a stored duration
	 * of 1440 minutes means staying in that state all the time.
	 */
	public static final long DURATION_24H_IN_MILLI = 86400000;
	/**
	 * The same day in minutes and in seconds.
	 */
	public static final long DURATION_24H_IN_MIN = 1440;
	public static final long DURATION_24H_IN_SEC = 86400;

	/**
	 * Two days, that is 2*86400000 milliseconds.
	 */
	public static final long DELAY_SHOW_RATE_POPUP_MILLI = 172800000; // 2 days
	/**
	 * Stored language value meaning follow the system. It is the default of the language key, so
	 * isLanguageCodeSystem is true until a language is stored.
	 */
	private static final String LANGUAGE_CODE_SYS = "xx";
	/**
	 * Name of the private store. clear() and exportToXML touch only the default store, so values
	 * kept here survive a reset and are not exported.
	 */
	private static final String INTERNAL_SHARED_PREFS_NAME = "internal";

	/**
	 * Each key's string value is the stored key itself, so changing a value orphans what is
	 * already saved under the old one.
	 */
	public static final String KEY_ADVANCED_SETTINGS = "KEY_ADVANCED_SETTINGS";
	public static final String KEY_APPROVED_EULA = "KEY_APPROVED_EULA";
	public static final String KEY_APPS_BLACKLIST = "KEY_APPS_BLACKLIST";
	public static final String KEY_APPS_BLACKLIST_SETTINGS = "KEY_APPS_BLACKLIST_SETTINGS";
	public static final String KEY_APPS_CHECK_PERIOD = "KEY_APPS_CHECK_PERIOD";
	/**
	 * Defaults ending in _DEFAULT are strings because these settings are stored as strings and
	 * parsed with Long.valueOf. This one is in seconds and gives 10000 ms.
	 */
	public static final String KEY_APPS_CHECK_PERIOD_DEFAULT = "10";
	public static final String KEY_APPS_SETTINGS = "KEY_APPS_SETTINGS";
	public static final String KEY_APPS_WHITELIST = "KEY_APPS_WHITELIST";
	public static final String KEY_APPS_WHITELIST_SETTINGS = "KEY_APPS_WHITELIST_SETTINGS";
	public static final String KEY_APPS_WHITE_BLACK_PRIORITY = "KEY_APPS_WHITE_BLACK_PRIORITY";
	/**
	 * A per-app key is this prefix plus an app label, holding a boolean. getWhitelistAppsLabels
	 * strips the prefix back off to get the label.
	 */
	public static final String KEY_APP_PREFIX = "KEY_APP_PREFIX_";
	public static final String KEY_APP_UPGRADED = "KEY_APP_UPGRADED";
	public static final String KEY_BLACKLIST_SHOW_SELECTED_APPS = "KEY_BLACKLIST_SHOW_SELECTED_APPS";
	public static final String KEY_BLACKLIST_SHOW_SYSTEM_APPS = "KEY_BLACKLIST_SHOW_SYSTEM_APPS";
	/**
	 * Blacklist key prefix, built and stripped by length the same way as KEY_APP_PREFIX.
	 */
	public static final String KEY_BLACK_APP_PREFIX = "KEY_BLACK_APP_PREFIX";
	public static final String KEY_BOOT_STARTUP = "KEY_BOOT_STARTUP";
	public static final String KEY_BT_AUTO_CONNECT_PAIRED = "KEY_BT_AUTO_CONNECT_PAIRED";
	public static final String KEY_BT_CHECK_PERIOD = "KEY_BT_CHECK_PERIOD";
	/**
	 * Seconds; getBTCheckPeriodMilli turns 300 into 300000 ms.
	 */
	public static final String KEY_BT_CHECK_PERIOD_DEFAULT = "300";
	public static final String KEY_BT_DEVICES_TOGGLE_POLICY = "KEY_BT_DEVICES_TOGGLE_POLICY";
	public static final String KEY_BT_INSTANT_OFF_WHEN_POWER_OFF = "KEY_BT_INSTANT_OFF_WHEN_POWER_OFF";
	public static final String KEY_BT_OFF_CALL_END = "KEY_BT_OFF_CALL_END";
	public static final String KEY_BT_ON_IF_CALL_MADE = "KEY_BT_ON_IF_CALL_MADE";
	public static final String KEY_BT_ON_IF_CALL_RECEIVED = "KEY_BT_ON_IF_CALL_RECEIVED";
	public static final String KEY_BT_ON_IF_POWER_ON = "KEY_BT_ON_IF_POWER_ON";
	public static final String KEY_BT_SCREEN_TOGGLE_POLICY = "KEY_BT_SCREEN_TOGGLE_POLICY";
	public static final String KEY_BT_SETTINGS = "KEY_BT_SETTINGS";
	public static final String KEY_CHECK_TRAFFIC = "KEY_CHECK_TRAFFIC";
	public static final String KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL = "KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL";
	public static final String KEY_DAY_DISPLAY_BRIGHTNESS_MODE = "KEY_DAY_DISPLAY_BRIGHTNESS_MODE";
	public static final String KEY_DAY_SETTINGS = "KEY_DAY_SETTINGS";
	public static final String KEY_DISPLAY_NOTIFICATION = "KEY_DISPLAY_NOTIFICATION";
	public static final String KEY_ENABLE_APPS = "KEY_ENABLE_APPS";
	public static final String KEY_ENABLE_NIGHT = "KEY_ENABLE_NIGHT";
	public static final String KEY_EXIT_ACTION = "KEY_EXIT_ACTION";
	public static final String KEY_EXTERNAL_LOGGING = "KEY_EXTERNAL_LOGGING";
	public static final String KEY_GPS_APPS_WHITELIST = "KEY_GPS_APPS_WHITELIST";
	/**
	 * GPS whitelist per-app prefix, scanned by getGPSWhiteListedAppsLabels.
	 */
	public static final String KEY_GPS_APP_PREFIX = "KEY_GPS_APP_PREFIX_";
	public static final String KEY_GPS_SETTINGS = "KEY_GPS_SETTINGS";
	public static final String KEY_GPS_WHITELIST_SETTINGS = "KEY_GPS_WHITELIST_SETTINGS";
	public static final String KEY_GPS_WHITELIST_SHOW_SELECTED_APPS = "KEY_GPS_WHITELIST_SHOW_SELECTED_APPS";
	public static final String KEY_GPS_WHITELIST_SHOW_SYSTEM_APPS = "KEY_GPS_WHITELIST_SHOW_SYSTEM_APPS";
	public static final String KEY_IS_APP_OF_THE_DAY = "KEY_IS_APP_OF_THE_DAY";
	public static final String KEY_IS_SERVICE_PAUSED = "KEY_IS_SERVICE_PAUSED";
	public static final String KEY_KEEP_DATA_ON_CALL = "KEY_KEEP_DATA_ON_CALL";
	public static final String KEY_KNOWN_WIFI_PREFIX = "KEY_KNOWN_WIFI_PREFIX_";
	public static final String KEY_LANGUAGE = "KEY_LANGUAGE";
	public static final String KEY_MAIN_SCREEN = "KEY_MAIN_SCREEN";
	public static final String KEY_MANAGE_APN = "KEY_MANAGE_APN";
	public static final String KEY_MANAGE_BLUETOOTH = "KEY_MANAGE_BLUETOOTH";
	public static final String KEY_MANAGE_GPS = "KEY_MANAGE_GPS";
	public static final String KEY_MANAGE_WIFI = "KEY_MANAGE_WIFI";
	public static final String KEY_MANAGE_WIFI_SLEEP_POLICY = "KEY_MANAGE_WIFI_SLEEP_POLICY";
	public static final String KEY_MOBILE_DATA_MANUAL_POLICY = "KEY_MOBILE_DATA_MANUAL_POLICY";
	public static final String KEY_MOBILE_DATA_SETTINGS = "KEY_MOBILE_DATA_SETTINGS";
	public static final String KEY_MOBILE_DATA_TOGGLE_METHOD = "KEY_MOBILE_DATA_TOGGLE_METHOD";
	public static final String KEY_NIGHT_AIRPLANE = "KEY_NIGHT_AIRPLANE";
	public static final String KEY_NIGHT_ALL_OFF = "KEY_NIGHT_ALL_OFF";
	public static final String KEY_NIGHT_AUDIO_MODE = "KEY_NIGHT_AUDIO_MODE";
	public static final String KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL = "KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL";
	public static final String KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE = "KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE";
	@Deprecated
	public static final String KEY_NIGHT_END_TIME = "KEY_NIGHT_END_TIME";
	public static final String KEY_NIGHT_END_TIME_DEFAULT = "08:00";
	public static final String KEY_NIGHT_SCHEDULE_COMMON = "KEY_NIGHT_SCHEDULE_COMMON";
	/**
	 * Default for every night schedule key, common or per weekday. getScheduleForDay also writes
	 * it back over a stored value that fails to parse.
	 */
	public static final String KEY_NIGHT_SCHEDULE_COMMON_DEFAULT = "08:00,22:00";
	public static final String KEY_NIGHT_SCHEDULE_FRIDAY = "KEY_NIGHT_SCHEDULE_FRIDAY";
	/**
	 * When true, getCurrentSchedule, getNextSchedule and getPrevSchedule all use the common
	 * schedule instead of the weekday keys.
	 */
	public static final String KEY_NIGHT_SCHEDULE_IS_UNIQUE = "KEY_NIGHT_SCHEDULE_IS_UNIQUE";
	public static final String KEY_NIGHT_SCHEDULE_MONDAY = "KEY_NIGHT_SCHEDULE_MONDAY";
	public static final String KEY_NIGHT_SCHEDULE_SATURDAY = "KEY_NIGHT_SCHEDULE_SATURDAY";
	public static final String KEY_NIGHT_SCHEDULE_SETTINGS = "KEY_NIGHT_SCHEDULE_SETTINGS";
	public static final String KEY_NIGHT_SCHEDULE_SUNDAY = "KEY_NIGHT_SCHEDULE_SUNDAY";
	public static final String KEY_NIGHT_SCHEDULE_THURSDAY = "KEY_NIGHT_SCHEDULE_THURSDAY";
	public static final String KEY_NIGHT_SCHEDULE_TUESDAY = "KEY_NIGHT_SCHEDULE_TUESDAY";
	public static final String KEY_NIGHT_SCHEDULE_WEDNESDAY = "KEY_NIGHT_SCHEDULE_WEDNESDAY";
	public static final String KEY_NIGHT_SETTINGS = "KEY_NIGHT_SETTINGS";
	@Deprecated
	public static final String KEY_NIGHT_START_TIME = "KEY_NIGHT_START_TIME";
	public static final String KEY_NIGHT_START_TIME_DEFAULT = "22:00";
	public static final String KEY_NOTIF_APN_MGMT = "KEY_NOTIF_APN_MGMT";
	public static final String KEY_NOTIF_BATTERY_LEFT = "KEY_NOTIF_BATTERY_LEFT";
	public static final String KEY_NOTIF_SETTINGS = "KEY_NOTIF_SETTINGS";
	public static final String KEY_NOTIF_WIFI_MGMT = "KEY_NOTIF_WIFI_MGMT";
	public static final String KEY_OTHER_SETTINGS = "KEY_OTHER_SETTINGS";
	public static final String KEY_PAUSE_ACTION = "KEY_PAUSE_ACTION";
	public static final String KEY_RATE_POPUP_DONT_SHOW = "KEY_RATE_POPUP_DONT_SHOW";
	public static final String KEY_RATE_POPUP_SHOWN_TIME = "KEY_RATE_POPUP_SHOWN_TIME";
	public static final String KEY_SCREEN_OFF_WIRELESS_DELAY = "KEY_SCREEN_OFF_WIRELESS_DELAY";
	/**
	 * Seconds; getScreenOffWirelessDelayMilli turns 5 into 5000 ms.
	 */
	public static final String KEY_SCREEN_OFF_WIRELESS_DELAY_DEFAULT = "5";
	public static final String KEY_SCREEN_TOGGLE_POLICY_DAY = "KEY_SCREEN_TOGGLE_POLICY_DAY";
	public static final String KEY_SCREEN_TOGGLE_POLICY_NIGHT = "KEY_SCREEN_TOGGLE_POLICY_NIGHT";
	public static final String KEY_STORED_VERSION_CODE = "KEY_STORED_VERSION_CODE";
	public static final String KEY_SYNC_AVOID_AUTOSYNC = "KEY_SYNC_AVOID_AUTOSYNC";
	public static final String KEY_SYNC_FORCE = "KEY_SYNC_FORCE";
	public static final String KEY_SYNC_IF_CHARGING = "KEY_SYNC_IF_CHARGING";
	public static final String KEY_SYNC_MIN_PERIOD = "KEY_SYNC_MIN_PERIOD";
	/**
	 * Seconds; getSyncMinPeriodMilli turns 300 into 300000 ms.
	 */
	public static final String KEY_SYNC_MIN_PERIOD_DEFAULT = "300";
	public static final String KEY_SYNC_ON_SCHEDULE = "KEY_SYNC_ON_SCHEDULE";
	public static final String KEY_SYNC_ON_SCREEN_ON = "KEY_SYNC_ON_SCREEN_ON";
	public static final String KEY_SYNC_ON_SCREEN_ON_DELAY = "KEY_SYNC_ON_SCREEN_ON_DELAY";
	public static final String KEY_SYNC_SETTINGS = "KEY_SYNC_SETTINGS";
	public static final String KEY_SYNC_TAKE_CONTROL = "KEY_SYNC_TAKE_CONTROL";
	public static final String KEY_SYNC_WIFI_ONLY = "KEY_SYNC_WIFI_ONLY";
	public static final String KEY_SYSTEM_POWER_SAVER_DISABLED = "KEY_SYSTEM_POWER_SAVER_DISABLED";
	public static final String KEY_TRAFFIC_BITRATE = "KEY_TRAFFIC_BITRATE";
	/**
	 * Returned unscaled by getTrafficBitrate.
	 */
	public static final String KEY_TRAFFIC_BITRATE_DEFAULT = "64";
	public static final String KEY_TRAFFIC_SETTINGS = "KEY_TRAFFIC_SETTINGS";
	public static final String KEY_TRIAL_POPUP_SHOWN_TIME = "KEY_TRIAL_POPUP_SHOWN_TIME";
	public static final String KEY_USB_TETHERING_CHECK = "KEY_USB_TETHERING_CHECK";
	public static final String KEY_WHITELIST_SHOW_SELECTED_APPS = "KEY_WHITELIST_SHOW_SELECTED_APPS";
	public static final String KEY_WHITELIST_SHOW_SYSTEM_APPS = "KEY_WHITELIST_SHOW_SYSTEM_APPS";
	public static final String KEY_WIFI_ACCURACY_MULTIPLIER = "KEY_WIFI_ACCURACY_MULTIPLIER";
	public static final String KEY_WIFI_ADVANCED_SETTINGS = "KEY_WIFI_ADVANCED_SETTINGS";
	public static final String KEY_WIFI_ALLOW_AIRPLANE = "KEY_WIFI_ALLOW_AIRPLANE";
	public static final String KEY_WIFI_CONNECTION_CHECK_SIGNAL = "KEY_WIFI_CONNECTION_CHECK_SIGNAL";
	public static final String KEY_WIFI_CONNECTION_CHECK_TIMEOUT = "KEY_WIFI_CONNECTION_CHECK_TIMEOUT";
	public static final String KEY_WIFI_CONNECTION_TIMEOUT = "KEY_WIFI_CONNECTION_TIMEOUT";
	/**
	 * Seconds; getWifiConnectionTimeoutDelayMilli turns 30 into 30000 ms.
	 */
	public static final String KEY_WIFI_CONNECTION_TIMEOUT_DEFAULT = "30";
	public static final String KEY_WIFI_GROUP_BY_NAME = "KEY_WIFI_GROUP_BY_NAME";
	public static final String KEY_WIFI_HOTSPOT_CHECK = "KEY_WIFI_HOTSPOT_CHECK";
	public static final String KEY_WIFI_LOCATION_BASED = "KEY_WIFI_LOCATION_BASED";
	public static final String KEY_WIFI_LOCATION_BASED_SETTINGS = "KEY_WIFI_LOCATION_BASED_SETTINGS";
	public static final String KEY_WIFI_LOCATION_KNOWN_NETWORKS_DISPLAY = "KEY_WIFI_LOCATION_KNOWN_NETWORKS_DISPLAY";
	/**
	 * Internal-store key for the concatenated serialized LocatedWifi entries.
	 */
	public static final String KEY_WIFI_LOCATION_KNOWN_NETWORKS_INTERNAL = "KEY_WIFI_LOCATION_KNOWN_NETWORKS_INTERNAL";
	public static final String KEY_WIFI_MANUAL_POLICY = "KEY_WIFI_MANUAL_POLICY";
	public static final String KEY_WIFI_SCREEN_OFF_POLICY = "KEY_WIFI_SCREEN_OFF_POLICY";
	public static final String KEY_WIFI_SETTINGS = "KEY_WIFI_SETTINGS";
	public static final String KEY_WIFI_SIGNAL_LEVEL = "KEY_WIFI_SIGNAL_LEVEL";
	/**
	 * Returned unscaled by getWifiSignalThreshold.
	 */
	public static final String KEY_WIFI_SIGNAL_LEVEL_DEFAULT = "20";
	public static final String KEY_WIRELESS_OFF_DURATION = "KEY_WIRELESS_OFF_DURATION";
	/**
	 * Minutes; getWirelessOffDurationMilliDay turns 15 into 15*60*1000 = 900000 ms.
	 */
	public static final String KEY_WIRELESS_OFF_DURATION_DEFAULT = "15";
	public static final String KEY_WIRELESS_OFF_DURATION_NIGHT = "KEY_WIRELESS_OFF_DURATION_NIGHT";
	/**
	 * Minutes of off time at night; 60 becomes 3600000 ms.
	 */
	public static final String KEY_WIRELESS_OFF_DURATION_NIGHT_DEFAULT = "60";
	public static final String KEY_WIRELESS_ON_DURATION = "KEY_WIRELESS_ON_DURATION";
	/**
	 * Minutes on. Day and night both default to 1, that is 60000 ms.
	 */
	public static final String KEY_WIRELESS_ON_DURATION_DEFAULT = "1";
	public static final String KEY_WIRELESS_ON_DURATION_NIGHT = "KEY_WIRELESS_ON_DURATION_NIGHT";
	public static final String KEY_WIRELESS_ON_DURATION_NIGHT_DEFAULT = "1";
	public static final String KEY_WIRELESS_ON_IF_POWER_ON = "KEY_WIRELESS_ON_IF_POWER_ON";
	public static final String KEY_WIRELESS_ON_IF_POWER_ON_NIGHT = "KEY_WIRELESS_ON_IF_POWER_ON_NIGHT";

	/**
	 * Created lazily by getInstance and shared for the whole process.
	 */
	private static PreferencesAdapterSingleton mInstance;

	/**
	 * Stored by constant name under KEY_WIFI_SCREEN_OFF_POLICY. getWifiScreenOffPolicy returns
	 * UNDEFINED when nothing is stored or the name is unknown, and
	 * checkWifiScreenOffPolicy_Samsung replaces that value.
	 */
	public enum ScreenOffPolicy {
		ON, OFF, SCHEDULED,
		/**
		 * For example for Samsung devices
		 */
		UNDEFINED,
	}

	/**
	 * screenTogglePolicyDay, screenTogglePolicyNight and getBTScreenTogglePolicy read this with
	 * valueOf on the exact stored name, with no case folding and no catch.
	 */
	public enum ScreenTogglePolicy {
		/**
		 * the screen will bet kept on
		 */
		ON,
		/**
		 * the screen will bet kept on until an unlock. This policy will be
		 * changed to UNLOCK_TIMEOUT if the proximity sensor is detected
		 */
		UNLOCK,
		/**
		 * the screen will bet kept on until an unlock or the timeout before it
		 * was set to ON
		 */
		UNLOCK_TIMEOUT,
		/**
		 * the screen will not be kept on
		 */
		NONE,
	}

	/**
	 * Stored under KEY_BT_DEVICES_TOGGLE_POLICY, with CONNECTED used when nothing is stored.
	 */
	public enum DevicesTogglePolicy {
		ANY, PAIRED, CONNECTED,
	}

	/**
	 * INTERNAL is the fallback for a missing or unknown stored name.
	 */
	public enum MobileDataToggleMethod {
		INTERNAL, APN,
	}

	/**
	 * Shared by the exit and pause settings; both getters fall back to NONE.
	 */
	public enum ExitPauseAction {
		ON, OFF, NONE,
	}

	/**
	 * Used for both the Wi-Fi and the mobile data manual policies, with KEEP_MANAGE as the
	 * fallback.
	 */
	public enum ManualPolicy {
		DISABLE_MANAGE, KEEP_MANAGE, ENFORCE,
	}

	/**
	 * SYSTEM is the fallback for both the day and the night brightness modes.
	 */
	public enum DisplayBrightnessMode {
		SYSTEM, AUTOMATIC, MANUAL,
	}

	/**
	 * NONE is the fallback of getNightAudioMode.
	 */
	public enum AudioMode {
		NONE, SILENT, VIBRATE,
	}

	/**
	 * WHITELIST is the fallback of getWhiteBlackPriority.
	 */
	public enum WhiteBlackPriority {
		WHITELIST, BLACKLIST,
	}

	/**
	 * getAccuracyMultiplierFloat maps these names to 1.0, 1.5, 2.0 and 3.0.
	 */
	public enum AccuracyCircleMultiplier {
		X10, X15, X20, X30,
	}

	/**
	 * Caches of app labels, null until first read and reset to null by clearAppsCache. The getters
	 * hand out these same list objects, so a caller that changes a returned list changes the
	 * cache.
	 */
	private ArrayList<String> mWhitelistAppsLabels, mBlacklistAppsLabels, mGPSWhiteListedAppsLabels;
	/**
	 * Null until getKnownWifiLocations parses the internal string; setKnownWifiLocations resets
	 * it.
	 */
	private Map<String, LocatedWifi> mKnownWifiLocations;

	/**
	 * The default store holds user settings; the internal store holds bookkeeping that clear() and
	 * exportToXML leave out.
	 */
	private SharedPreferences mDefaultSharedPrefs, mInternalSharedPrefs;
	private ConfigurationSingleton mConf;
	private String mTag = getClass().getSimpleName();
	/**
	 * Three-state cache for isDay, where null means not yet computed. Only clearIsDayCache resets
	 * it, so a day or night transition is seen only after that call.
	 */
	private Boolean mIsDay = null;

	private boolean isAppOfTheDayPromotion;

	public void setAppOfTheDay() {
		// Kept in the internal store, so clear() does not undo it.
		mInternalSharedPrefs.edit().putBoolean(KEY_IS_APP_OF_THE_DAY, true).commit();
	}

	public boolean isAppOfTheDay() {
		// False until setAppOfTheDay has run.
		boolean isAppOfTheDay = mInternalSharedPrefs.getBoolean(KEY_IS_APP_OF_THE_DAY, false);
		return isAppOfTheDay;
	}

	// ---------------------------------------
	// Utility functions
	// ---------------------------------------

	public static PreferencesAdapterSingleton getInstance(Context context) {
		// The first call creates the instance from the application context, so no activity is
		// held. Later calls return the same instance and ignore their argument.
		if (mInstance == null) {
			mInstance = new PreferencesAdapterSingleton(context.getApplicationContext());
		}
		return mInstance;
	}

	private PreferencesAdapterSingleton(Context context) {
		// Same default store that PreferenceManager-based settings screens read and write.
		mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mInternalSharedPrefs = context.getSharedPreferences(INTERNAL_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Feature flags from this object gate isDay and isLocationBasedWifi.
		mConf = ConfigurationSingleton.getInstance(context);
	}

	public String exportToXML() {
		// Covers the default store only. getAll gives each entry with its boxed type, and that
		// type picks the element name below.
		Map<String, ?> allPrefs = mDefaultSharedPrefs.getAll();
		List<String> keys = new ArrayList<String>(allPrefs.keySet());
		// Sorting gives a stable key order, so two exports of the same settings produce the same
		// text.
		Collections.sort(keys);
		// Each entry goes on its own line because importFromXmlFile parses one line at a time. The
		// header line and the map lines each fail to parse alone there and are skipped.
		String result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + "<map>\n";
		for (String key : keys) {
			Object obj = allPrefs.get(key);
			// Values of any other type, such as string sets, match no branch and are not written.
			if (obj instanceof Boolean) {
				result += "<boolean name=\"" + escapeXml(key) + "\">" + obj + "</boolean>\n";
			} else if (obj instanceof Float) {
				result += "<float name=\"" + escapeXml(key) + "\">" + obj + "</float>\n";
			} else if (obj instanceof Integer) {
				result += "<int name=\"" + escapeXml(key) + "\">" + obj + "</int>\n";
			} else if (obj instanceof Long) {
				result += "<long name=\"" + escapeXml(key) + "\">" + obj + "</long>\n";
			} else if (obj instanceof String) {
				result += "<string name=\"" + escapeXml(key) + "\">" + escapeXml((String) obj) + "</string>\n";
			}
		}
		result += "</map>\n";
		return result;
	}

	// Escapes the XML special characters of a key or value
	private static String escapeXml(String text) {
		// The ampersand is replaced first so the & of entities added after it is not escaped
		// again. For example, a<b becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Parses one line as a whole XML document whose root is a single typed entry, such as <int
	 * name="k">3</int>, and commits it to the default store. Lines that are not one complete
	 * element, such as the header, <map> or </map>, throw and are dropped silently. So do values
	 * that fail to parse as their type.
	 */
	private void importFromXmlLine(String xmlLine) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlLine)));
			// The root's tag name gives the type, its name attribute the key, and its text the
			// value. The parser has already turned the entities from escapeXml back into
			// characters.
			Element element = (Element) doc.getFirstChild();
			String type = element.getNodeName();
			String value = element.getTextContent();
			String key = element.getAttribute("name");

			// Type names match ignoring case. An unknown tag writes nothing but is still logged.
			if ("boolean".equalsIgnoreCase(type)) {
				// Boolean.valueOf gives false for any text other than true in any case, so this
				// branch does not throw on bad text.
				mDefaultSharedPrefs.edit().putBoolean(key, Boolean.valueOf(value)).commit();
			} else if ("float".equalsIgnoreCase(type)) {
				// Float.valueOf, Integer.valueOf and Long.valueOf throw NumberFormatException on
				// bad text, and the catch below swallows it.
				mDefaultSharedPrefs.edit().putFloat(key, Float.valueOf(value)).commit();
			} else if ("int".equalsIgnoreCase(type)) {
				mDefaultSharedPrefs.edit().putInt(key, Integer.valueOf(value)).commit();
			} else if ("long".equalsIgnoreCase(type)) {
				mDefaultSharedPrefs.edit().putLong(key, Long.valueOf(value)).commit();
			} else if ("string".equalsIgnoreCase(type)) {
				mDefaultSharedPrefs.edit().putString(key, value).commit();
			}
			Log.d(mTag, "type=" + type + ", key=" + key + ", value=" + value);
		} catch (Exception e) {
			// Nothing to do
		}
	}

	public int getStoredVersionCode() {
		// 0 means not stored. The internal value wins when set; otherwise the default store's
		// value is used, and 0 comes back when neither holds one.
		int internalVersion = mInternalSharedPrefs.getInt(KEY_STORED_VERSION_CODE, 0);
		int defaultVersion = mDefaultSharedPrefs.getInt(KEY_STORED_VERSION_CODE, 0);

		int result = (internalVersion == 0 ? defaultVersion : internalVersion);
		return result;
	}

	public void setStoredVersionCode(int versionCode) {
		Log.v(mTag, "setStoredVersionCode(" + versionCode + ")");
		// Writes only the internal store, which getStoredVersionCode reads first.
		mInternalSharedPrefs.edit().putInt(KEY_STORED_VERSION_CODE, versionCode).commit();
	}

	public long getScreenOffWirelessDelayMilli() {
		// The setting is seconds kept as a string; the default 5 yields 5000. Non-numeric text
		// makes Long.valueOf throw NumberFormatException to the caller.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_SCREEN_OFF_WIRELESS_DELAY,
				KEY_SCREEN_OFF_WIRELESS_DELAY_DEFAULT))
				* 1000;
	}

	public long getTrafficBitrate() {
		// The stored number is returned as is, 64 by default.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_TRAFFIC_BITRATE, KEY_TRAFFIC_BITRATE_DEFAULT));
	}

	public boolean isNightAllOff() {
		return mDefaultSharedPrefs.getBoolean(KEY_NIGHT_ALL_OFF, false);
	}

	public boolean isScheduleUnique() {
		return mDefaultSharedPrefs.getBoolean(KEY_NIGHT_SCHEDULE_IS_UNIQUE, false);
	}

	public boolean isStayOffNight() {
		// True only when the night off duration is exactly 1440 minutes, since 1440*60*1000 equals
		// DURATION_24H_IN_MILLI.
		return getWirelessOffDurationMilliNight() == DURATION_24H_IN_MILLI;
	}

	public boolean isStayOnNight() {
		return getWirelessOnDurationMilliNight() == DURATION_24H_IN_MILLI;
	}

	public boolean isStayOffDay() {
		return getWirelessOffDurationMilliDay() == DURATION_24H_IN_MILLI;
	}

	public boolean isStayOnDay() {
		return getWirelessOnDurationMilliDay() == DURATION_24H_IN_MILLI;
	}

	public boolean isStayOnDayNight() {
		// Picks the day or night value through isDay, which may compute and cache the day state.
		return isDay() ? isStayOnDay() : isStayOnNight();
	}

	public boolean isStayOffDayNight() {
		return isDay() ? isStayOffDay() : isStayOffNight();
	}

	public long getWirelessOffDurationMilliDay() {
		// Minutes to milliseconds; the default 15 gives 15*60*1000 = 900000.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_WIRELESS_OFF_DURATION, KEY_WIRELESS_OFF_DURATION_DEFAULT))
				* 60 * 1000;
	}

	public long getWirelessOffDurationMilliNight() {
		// Same conversion; the default 60 gives 3600000.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_WIRELESS_OFF_DURATION_NIGHT,
				KEY_WIRELESS_OFF_DURATION_NIGHT_DEFAULT))
				* 60 * 1000;
	}

	public long getWirelessOnDurationMilliDay() {
		// The default of 1 minute gives 60000 ms. The night variant below has the same default.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_WIRELESS_ON_DURATION, KEY_WIRELESS_ON_DURATION_DEFAULT))
				* 60 * 1000;
	}

	public long getWirelessOnDurationMilliNight() {
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_WIRELESS_ON_DURATION_NIGHT,
				KEY_WIRELESS_ON_DURATION_NIGHT_DEFAULT))
				* 60 * 1000;
	}

	public long getWifiConnectionTimeoutDelayMilli() {
		// Seconds to milliseconds; the default 30 gives 30000.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_WIFI_CONNECTION_TIMEOUT,
				KEY_WIFI_CONNECTION_TIMEOUT_DEFAULT))
				* 1000;
	}

	// TODO : make them package private

	public void setManageWifi(boolean manageWifi) {
		// Setters here commit synchronously, so the value is persisted when the call returns and
		// later getters see it at once.
		mDefaultSharedPrefs.edit().putBoolean(KEY_MANAGE_WIFI, manageWifi).commit();
	}

	public void setManageGPS(boolean manageGPS) {
		Log.v(mTag, "setManageGPS:  " + manageGPS);
		mDefaultSharedPrefs.edit().putBoolean(KEY_MANAGE_GPS, manageGPS).commit();
	}

	public void setEnableApps(boolean enableApps) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_ENABLE_APPS, enableApps).commit();
	}

	public void setWifiHotspotCheck(boolean hotspotCheck) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_WIFI_HOTSPOT_CHECK, hotspotCheck).commit();
	}

	public boolean isManageWifi() {
		// Defaults to true, so Wi-Fi is managed unless it has been turned off.
		return mDefaultSharedPrefs.getBoolean(KEY_MANAGE_WIFI, true);
	}

	public boolean isManageGPS() {
		return mDefaultSharedPrefs.getBoolean(KEY_MANAGE_GPS, false);
	}

	public boolean isAllowWifiAirplaneMode() {
		return mDefaultSharedPrefs.getBoolean(KEY_WIFI_ALLOW_AIRPLANE, false);
	}

	public ManualPolicy getWifiManualPolicy() {
		// Starting from KEEP_MANAGE means a missing key, an unknown name or any other exception
		// still leaves a usable value.
		ManualPolicy result = ManualPolicy.KEEP_MANAGE;
		try {
			// Upper-casing lets a stored keep_manage match KEEP_MANAGE. valueOf throws
			// IllegalArgumentException on any other text, which is caught below.
			result = ManualPolicy.valueOf(mDefaultSharedPrefs.getString(KEY_WIFI_MANUAL_POLICY,
					ManualPolicy.KEEP_MANAGE.toString()).toUpperCase());
		} catch (Exception ex) {
			Log.w(mTag, "getWifiManualPolicy:  " + ex.getMessage());
		}
		if (result == null) {
			result = ManualPolicy.KEEP_MANAGE;
		}
		return result;
	}

	public ScreenOffPolicy getWifiScreenOffPolicy() {
		// UNDEFINED also serves as the not-yet-chosen marker that checkWifiScreenOffPolicy_Samsung
		// looks for.
		ScreenOffPolicy result = ScreenOffPolicy.UNDEFINED;
		try {
			result = ScreenOffPolicy.valueOf(mDefaultSharedPrefs.getString(KEY_WIFI_SCREEN_OFF_POLICY,
					ScreenOffPolicy.UNDEFINED.toString()).toUpperCase());
		} catch (Exception ex) {
			Log.w(mTag, "getWifiScreenOffPolicy:  " + ex.getMessage());
		}
		if (result == null) {
			result = ScreenOffPolicy.UNDEFINED;
		}
		return result;
	}

	public void setWifiScreenOffPolicy(ScreenOffPolicy policy) {
		Log.v(mTag, "setWifiScreenOffPolicy(" + policy + ")");
		// Stored by constant name, which the getter upper-cases and parses back.
		mDefaultSharedPrefs.edit().putString(KEY_WIFI_SCREEN_OFF_POLICY, policy.toString()).commit();
	}

	public void setWifiManualPolicy(ManualPolicy policy) {
		Log.v(mTag, "setWifiManualPolicy(" + policy + ")");
		mDefaultSharedPrefs.edit().putString(KEY_WIFI_MANUAL_POLICY, policy.toString()).commit();
	}

	public ManualPolicy getMobileDataManualPolicy() {
		// Same read pattern as getWifiManualPolicy, on the mobile data key.
		ManualPolicy result = ManualPolicy.KEEP_MANAGE;
		try {
			result = ManualPolicy.valueOf(mDefaultSharedPrefs.getString(KEY_MOBILE_DATA_MANUAL_POLICY,
					ManualPolicy.KEEP_MANAGE.toString()).toUpperCase());
		} catch (Exception ex) {
			Log.w(mTag, "getMobileDataManualPolicy:  " + ex.getMessage());
		}
		if (result == null) {
			result = ManualPolicy.KEEP_MANAGE;
		}
		return result;
	}

	public void setMobileDataManualPolicy(ManualPolicy policy) {
		Log.v(mTag, "setMobileDataManualPolicy(" + policy + ")");
		mDefaultSharedPrefs.edit().putString(KEY_MOBILE_DATA_MANUAL_POLICY, policy.toString()).commit();
	}

	public void setManageAPN(boolean manageAPN) {
		Log.v(mTag, "setManageAPN(" + manageAPN + ")");
		mDefaultSharedPrefs.edit().putBoolean(KEY_MANAGE_APN, manageAPN).commit();
	}

	public boolean isManageAPN() {
		// Defaults to true, like isManageWifi.
		return mDefaultSharedPrefs.getBoolean(KEY_MANAGE_APN, true);
	}

	/**
	 * The stored name must match a constant exactly, including case, since there is no
	 * upper-casing or catch here. Unknown text makes valueOf throw IllegalArgumentException to the
	 * caller. ON is used when nothing is stored.
	 */
	public ScreenTogglePolicy screenTogglePolicyDay() {
		// TODO takeControl! handle no AToggleWifi
		return ScreenTogglePolicy.valueOf(mDefaultSharedPrefs.getString(KEY_SCREEN_TOGGLE_POLICY_DAY,
				ScreenTogglePolicy.ON.toString()));
	}

	/**
	 * Same rules as screenTogglePolicyDay, on the night key.
	 */
	public ScreenTogglePolicy screenTogglePolicyNight() {
		// TODO takeControl! handle no AToggleWifi
		return ScreenTogglePolicy.valueOf(mDefaultSharedPrefs.getString(KEY_SCREEN_TOGGLE_POLICY_NIGHT,
				ScreenTogglePolicy.ON.toString()));
	}

	/**
	 * At night with the all-off option set, NONE takes the place of the stored night policy. The
	 * day branch ignores that option.
	 */
	public ScreenTogglePolicy screenTogglePolicyDayNight() {
		// TODO takeControl! handle no AToggleWifi
		ScreenTogglePolicy result;
		if (isDay()) {
			result = screenTogglePolicyDay();
		} else {
			if (isNightAllOff()) {
				result = ScreenTogglePolicy.NONE;
			} else {
				result = screenTogglePolicyNight();
			}
		}
		return result;
	}

	public boolean isWirelessOnIfPowerOnDay() {
		return mDefaultSharedPrefs.getBoolean(KEY_WIRELESS_ON_IF_POWER_ON, true);
	}

	public boolean isWirelessOnIfPowerOnNight() {
		return mDefaultSharedPrefs.getBoolean(KEY_WIRELESS_ON_IF_POWER_ON_NIGHT, true);
	}

	public boolean isEnableNight() {
		// Night mode is off by default, so isDay reports day unless this is enabled.
		return mDefaultSharedPrefs.getBoolean(KEY_ENABLE_NIGHT, false);
	}

	public boolean isEnableApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_ENABLE_APPS, false);
	}

	public boolean isWhitelistShowSystemApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_WHITELIST_SHOW_SYSTEM_APPS, false);
	}

	public boolean isWhitelistShowSelectedApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_WHITELIST_SHOW_SELECTED_APPS, false);
	}

	public boolean isBlacklistShowSystemApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_BLACKLIST_SHOW_SYSTEM_APPS, false);
	}

	public boolean isBlacklistShowSelectedApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_BLACKLIST_SHOW_SELECTED_APPS, false);
	}

	public boolean isGPSWhitelistShowSystemApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_GPS_WHITELIST_SHOW_SYSTEM_APPS, false);
	}

	public boolean isGPSWhitelistShowSelectedApps() {
		return mDefaultSharedPrefs.getBoolean(KEY_GPS_WHITELIST_SHOW_SELECTED_APPS, false);
	}

	public boolean isNight() {
		return !isDay();
	}

	public boolean isDay() {
		// Defaults to day. The schedule is consulted only when the NIGHT_MODE feature is present
		// and night mode is enabled; then it is day when the next night start comes before the
		// next day start. With day 08:00 and night 22:00 at 15:00, the next night is today 22:00
		// and the next day tomorrow 08:00, so it is day. At 23:00 the next night is tomorrow 22:00
		// and the next day tomorrow 08:00, so it is night.
		boolean dayValue = true;

		if (mIsDay == null) {
			// The cache is filled with true before the schedule check, so when the feature or
			// night mode is off the day answer is what stays cached.
			mIsDay = dayValue;

			if (mConf.hasFeature(ConfigurationSingleton.Feature.NIGHT_MODE) && isEnableNight()) {
				dayValue = getNextNightStartTime() < getNextDayStartTime();
				mIsDay = dayValue;
			}
		}

		// Returned from the cache until clearIsDayCache, even after a transition time has passed.
		// getNextNightChangeTime gives the next moment the answer changes.
		return mIsDay;
	}

	public void clearIsDayCache() {
		Log.i(mTag, "clearIsDayCache()");
		// The next isDay call recomputes from the schedule and the current time.
		mIsDay = null;
	}

	public boolean isDisplayNotification() {
		return mDefaultSharedPrefs.getBoolean(KEY_DISPLAY_NOTIFICATION, true);
	}

	public boolean isDisplayNotifWifiNotManaged() {
		return mDefaultSharedPrefs.getBoolean(KEY_NOTIF_WIFI_MGMT, true);
	}

	public boolean isDisplayNotifApnNotManaged() {
		return mDefaultSharedPrefs.getBoolean(KEY_NOTIF_APN_MGMT, true);
	}

	public void setDisplayNotifApnNotManaged(boolean value) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_NOTIF_APN_MGMT, value).commit();
	}

	@Override
	public String toString() {
		// Calls the DayNight getters, which go through isDay and so may fill its cache.
		String result = "Settings: ";
		result += "\n- getScreenOffWirelessDelayMilli = " + getScreenOffWirelessDelayMilli();
		result += "\n- getWirelessOnDurationMilli = " + getWirelessOnDurationMilliDayNight();
		result += "\n- getWirelessOffDurationMilli = " + getWirelessOffDurationMilliDayNight();
		result += "\n- isManageWifi = " + isManageWifi();
		result += "\n- isManageAPN = " + isManageAPN();
		result += "\n- isWirelessOnIfPowerOn = " + isWirelessOnIfPowerOnDayNight();
		result += "\n- screenTogglePolicyDayNight = " + screenTogglePolicyDayNight();
		result += "\n- isBootStartup = " + isBootStartup();
		return result;
	}

	public boolean isCheckTraffic() {
		return mDefaultSharedPrefs.getBoolean(KEY_CHECK_TRAFFIC, true);
	}

	public boolean isBootStartup() {
		return mDefaultSharedPrefs.getBoolean(KEY_BOOT_STARTUP, true);
	}

	public boolean isManagetWifiSleepPolicy() {
		return mDefaultSharedPrefs.getBoolean(KEY_MANAGE_WIFI_SLEEP_POLICY, true);
	}

	public boolean isAirplaneModeAtNight() {
		return mDefaultSharedPrefs.getBoolean(KEY_NIGHT_AIRPLANE, false);
	}

	public void setAirplaneModeAtNight(boolean value) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_NIGHT_AIRPLANE, value).commit();
	}

	public void setBootStartup(boolean bootStartup) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_BOOT_STARTUP, bootStartup).commit();
	}

	/**
	 * @return The next start of day (in milliseconds from 1970).
	 */
	private long getNextDayStartTime() {
		// Takes today's day start from the current schedule, passing the common schedule as the
		// fallback argument.
		HourMinute currentDayStart = getCurrentSchedule().getDayOrDefault(getCommonSchedule());
		// Both calendars start at the current instant. The day-start one is then moved to today's
		// day start, with seconds and milliseconds zeroed.
		Calendar dayStartCal = new GregorianCalendar();
		Calendar nowCal = new GregorianCalendar();
		try {
			dayStartCal.set(Calendar.HOUR_OF_DAY, currentDayStart.getHour());
			dayStartCal.set(Calendar.MINUTE, currentDayStart.getMinute());
			dayStartCal.set(Calendar.SECOND, 0);
			dayStartCal.set(Calendar.MILLISECOND, 0);

			// Once today's start has passed, the next one is tomorrow at the day start of
			// tomorrow's schedule. With day start 08:00, the result at 09:00 is tomorrow 08:00,
			// and at 07:00 it is today 08:00.
			if (nowCal.after(dayStartCal)) {
				// yet over -> next day
				HourMinute nextDayStart = getNextSchedule().getDayOrDefault(getCommonSchedule());
				// Adding to DAY_OF_YEAR rolls over into the next month or year as needed.
				dayStartCal.add(Calendar.DAY_OF_YEAR, 1);
				dayStartCal.set(Calendar.HOUR_OF_DAY, nextDayStart.getHour());
				dayStartCal.set(Calendar.MINUTE, nextDayStart.getMinute());
			}
		} catch (UsingDefaultScheduleException e) {
			Log.w(mTag, "getNextDayStartTime() Exception shouldn't occur since we can use default"
					+ e.getMessage());
		}

		long dayStartCalLong = dayStartCal.getTimeInMillis();

		// Times are formatted into the log only when external logging is on.
		Log.v(mTag, "getNextDayStartTime Now is: "
				+ (isExternalLogging() ? getTimeAsText(nowCal.getTimeInMillis()) : ""));
		Log.d(mTag, "getNextDayStartTime Returns: "
				+ (isExternalLogging() ? getTimeAsText(dayStartCalLong) : ""));
		return dayStartCalLong;
	}

	/**
	 * @return The next start of night (in milliseconds from 1970).
	 */
	private long getNextNightStartTime() {
		// Builds three candidate night starts: N0 from yesterday's schedule, N1 from today's and
		// N2 from tomorrow's. A night start earlier on the clock than its day start belongs to the
		// next calendar day, so that candidate moves one day later. If the schedule exception
		// fires, the result stays 0. isDay then finds 0 before any day start and reports day.
		long result = 0;

		try {
			boolean isExternalLogging = isExternalLogging();

			HourMinute currentNightStart = getCurrentSchedule().getNightOrDefault(getCommonSchedule());
			HourMinute currentDayStart = getCurrentSchedule().getDayOrDefault(getCommonSchedule());
			// A night start before the day start means that night begins after midnight.
			boolean isCurrentNightBeforeDay = currentNightStart.before(currentDayStart);
			Calendar currentNightStartT = new GregorianCalendar();
			currentNightStartT.set(Calendar.HOUR_OF_DAY, currentNightStart.getHour());
			currentNightStartT.set(Calendar.MINUTE, currentNightStart.getMinute());
			currentNightStartT.set(Calendar.SECOND, 0);
			currentNightStartT.set(Calendar.MILLISECOND, 0);
			// With night 02:00 and day 08:00, N1 is tomorrow 02:00. With night 22:00 and day
			// 08:00, N1 is today 22:00.
			if (isCurrentNightBeforeDay) {
				currentNightStartT.add(Calendar.DAY_OF_YEAR, 1);
			}
			long N1 = currentNightStartT.getTimeInMillis();
			Log.v(mTag, "N1: " + (isExternalLogging ? getTimeAsText(N1) : ""));

			HourMinute prevNightStart = getPrevSchedule().getNightOrDefault(getCommonSchedule());
			HourMinute prevDayStart = getPrevSchedule().getDayOrDefault(getCommonSchedule());
			boolean isPrevNightBeforeDay = prevNightStart.before(prevDayStart);
			Calendar prevNightStartT = new GregorianCalendar();
			prevNightStartT.set(Calendar.HOUR_OF_DAY, prevNightStart.getHour());
			prevNightStartT.set(Calendar.MINUTE, prevNightStart.getMinute());
			prevNightStartT.set(Calendar.SECOND, 0);
			prevNightStartT.set(Calendar.MILLISECOND, 0);
			// Yesterday's night start. When that night began after midnight it moves back to
			// today; night 02:00, for example, gives today 02:00.
			prevNightStartT.add(Calendar.DAY_OF_YEAR, -1);
			if (isPrevNightBeforeDay) {
				prevNightStartT.add(Calendar.DAY_OF_YEAR, 1);
			}
			long N0 = prevNightStartT.getTimeInMillis();
			Log.v(mTag, "N0: " + (isExternalLogging ? getTimeAsText(N0) : ""));

			HourMinute nextNightStart = getNextSchedule().getNightOrDefault(getCommonSchedule());
			HourMinute nextDayStart = getNextSchedule().getDayOrDefault(getCommonSchedule());
			boolean isNextNightBeforeDay = nextNightStart.before(nextDayStart);
			Calendar nextNightStartT = new GregorianCalendar();
			nextNightStartT.set(Calendar.HOUR_OF_DAY, nextNightStart.getHour());
			nextNightStartT.set(Calendar.MINUTE, nextNightStart.getMinute());
			nextNightStartT.set(Calendar.SECOND, 0);
			nextNightStartT.set(Calendar.MILLISECOND, 0);
			// Tomorrow's night start, or the day after when it begins after midnight.
			nextNightStartT.add(Calendar.DAY_OF_YEAR, 1);
			if (isNextNightBeforeDay) {
				nextNightStartT.add(Calendar.DAY_OF_YEAR, 1);
			}
			long N2 = nextNightStartT.getTimeInMillis();
			Log.v(mTag, "N2: " + (isExternalLogging ? getTimeAsText(N2) : ""));

			// One reading of now is compared against all three candidates.
			long t = new GregorianCalendar().getTimeInMillis();
			Log.v(mTag, "Now: " + (isExternalLogging ? getTimeAsText(t) : ""));

			// The first of N0, N1, N2 still ahead of now is returned. With day 08:00 and night
			// 02:00 every day, at 01:00 N0 is today 02:00, still ahead, so it is returned. With
			// night 22:00 at 23:00, N0 and N1 have passed, and N2, tomorrow 22:00, is returned.
			if (t < N0) {
				result = N0;
			} else if (t < N1) {
				result = N1;
			} else {
				result = N2;
			}
			Log.d(mTag, "getNextNightStartTime(): "
					+ (isExternalLogging ? getTimeAsText(result) : ""));
		} catch (UsingDefaultScheduleException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getTimeAsText(long timeMilli) {
		// Day name, time of day and milliseconds, used only for log text.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, HH:mm:ss.S");
		String result = sdf.format(timeMilli);
		return result;
	}

	/**
	 * @return The time of the next day/night transition time of day (in
	 *         milliseconds from 1970).
	 */
	public long getNextNightChangeTime() {
		// The earlier of the two next transitions, which is when isDay would next change its
		// answer.
		return Math.min(getNextNightStartTime(), getNextDayStartTime());
	}

	public long getWirelessOffDurationMilliDayNight() {
		long result;
		// At night with all-off set, DURATION_24H_IN_MILLI replaces the stored night off duration.
		if (isDay()) {
			result = getWirelessOffDurationMilliDay();
		} else {
			if (isNightAllOff()) {
				result = DURATION_24H_IN_MILLI;
			} else {
				result = getWirelessOffDurationMilliNight();
			}
		}
		return result;
	}

	public long getWirelessOnDurationMilliDayNight() {
		// TODO takeControl! handle no AToggleWifi
		return isDay() ? getWirelessOnDurationMilliDay() : getWirelessOnDurationMilliNight();
	}

	public boolean isWirelessOnIfPowerOnDayNight() {
		boolean result;
		if (isDay()) {
			result = isWirelessOnIfPowerOnDay();
		} else {
			// At night, all-off forces false whatever the stored night flag says.
			if (isNightAllOff()) {
				result = false;
			} else {
				result = isWirelessOnIfPowerOnNight();
			}
		}
		return result;
	}

	public boolean isKeepDataOnCall() {
		return mDefaultSharedPrefs.getBoolean(KEY_KEEP_DATA_ON_CALL, false);
	}

	public boolean isWifiConnectionCheckTimeout() {
		return mDefaultSharedPrefs.getBoolean(KEY_WIFI_CONNECTION_CHECK_TIMEOUT, false);
	}

	public boolean isWifiConnectionCheckSignal() {
		return mDefaultSharedPrefs.getBoolean(KEY_WIFI_CONNECTION_CHECK_SIGNAL, false);
	}

	public long getWifiSignalThreshold() {
		// Returned unscaled, 20 by default.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_WIFI_SIGNAL_LEVEL,
				KEY_WIFI_SIGNAL_LEVEL_DEFAULT));
	}

	public String getLanguageCode() {
		// Returns the first two characters of the stored value, so the default xx gives xx. A
		// stored value shorter than two characters makes substring throw.
		return mDefaultSharedPrefs.getString(KEY_LANGUAGE, LANGUAGE_CODE_SYS).substring(0, 2);
	}

	public String getCountryCode() {
		String language = mDefaultSharedPrefs.getString(KEY_LANGUAGE, LANGUAGE_CODE_SYS);
		// A value with a hyphen yields its fifth and sixth characters; other values are returned
		// whole, so the default gives xx.
		if (language.contains("-")) {
			language = language.substring(4, 6);
		}
		return language;
	}

	public boolean isLanguageCodeSystem() {
		// Case-insensitive comparison with xx.
		return LANGUAGE_CODE_SYS.equalsIgnoreCase(getLanguageCode());
	}

	public boolean isManageBluetooth() {
		return mDefaultSharedPrefs.getBoolean(KEY_MANAGE_BLUETOOTH, false);
	}

	public void setManageBluetooth(boolean manageBluetooth) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_MANAGE_BLUETOOTH, manageBluetooth).commit();
	}

	public boolean isBTAutoConnectPaired() {
		return mDefaultSharedPrefs.getBoolean(KEY_BT_AUTO_CONNECT_PAIRED, true);
	}

	/**
	 * @return The BT check period in milliseconds
	 */
	public long getBTCheckPeriodMilli() {
		// Seconds to milliseconds; the default 300 gives 300000.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_BT_CHECK_PERIOD, KEY_BT_CHECK_PERIOD_DEFAULT))
				* 1000;
	}

	/**
	 * @return The Apps check period in milliseconds
	 */
	public long getAppsCheckPeriodMilli() {
		// Seconds to milliseconds; the default 10 gives 10000.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_APPS_CHECK_PERIOD,
				KEY_APPS_CHECK_PERIOD_DEFAULT))
				* 1000;
	}

	public ScreenTogglePolicy getBTScreenTogglePolicy() {
		// Exact-name valueOf, as in screenTogglePolicyDay, with NONE when nothing is stored.
		return ScreenTogglePolicy.valueOf(mDefaultSharedPrefs.getString(KEY_BT_SCREEN_TOGGLE_POLICY,
				ScreenTogglePolicy.NONE.toString()));
	}

	public DevicesTogglePolicy getBTDevicesTogglePolicy() {
		// Exact-name valueOf, with CONNECTED when nothing is stored.
		return DevicesTogglePolicy.valueOf(mDefaultSharedPrefs.getString(KEY_BT_DEVICES_TOGGLE_POLICY,
				DevicesTogglePolicy.CONNECTED.toString()));
	}

	public boolean isBluetoothOnIfPowerOn() {
		return mDefaultSharedPrefs.getBoolean(KEY_BT_ON_IF_POWER_ON, true);
	}

	public boolean isBluetoothOnIfCallReceived() {
		return mDefaultSharedPrefs.getBoolean(KEY_BT_ON_IF_CALL_RECEIVED, false);
	}

	public boolean isBluetoothOnIfCallMade() {
		return mDefaultSharedPrefs.getBoolean(KEY_BT_ON_IF_CALL_MADE, false);
	}

	public boolean isBluetoothOffAtCallEnd() {
		return mDefaultSharedPrefs.getBoolean(KEY_BT_OFF_CALL_END, true);
	}

	public boolean isHotspotTeethCheck() {
		// Defaults to true, and each read is logged.
		boolean result = mDefaultSharedPrefs.getBoolean(KEY_WIFI_HOTSPOT_CHECK, true);
		Log.v(mTag, "isWifiHotspotCheck:" + result);
		return result;
	}

	public boolean isUSBTetheringCheck() {
		return mDefaultSharedPrefs.getBoolean(KEY_USB_TETHERING_CHECK, true);
	}

	public boolean isBluetoothInstantOffWhenPowerOff() {
		return mDefaultSharedPrefs.getBoolean(KEY_BT_INSTANT_OFF_WHEN_POWER_OFF, false);
	}

	public MobileDataToggleMethod getMobileDataToggleMethod() {
		MobileDataToggleMethod result = MobileDataToggleMethod.INTERNAL;
		try {
			// Upper-cased name lookup. On any failure INTERNAL is kept and the failure is logged
			// as an error with its stack trace.
			result = MobileDataToggleMethod.valueOf(mDefaultSharedPrefs.getString(KEY_MOBILE_DATA_TOGGLE_METHOD,
					MobileDataToggleMethod.INTERNAL.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = MobileDataToggleMethod.INTERNAL;
		}
		return result;
	}

	public void setMobileDataToggleMethod(MobileDataToggleMethod method) {
		Log.v(mTag, "setMobileDataToggleMethod(" + method + ")");
		mDefaultSharedPrefs.edit().putString(KEY_MOBILE_DATA_TOGGLE_METHOD, method.toString()).commit();
	}

	public void setExitAction(ExitPauseAction action) {
		// Stored by constant name, which getExitAction parses back after upper-casing.
		mDefaultSharedPrefs.edit().putString(KEY_EXIT_ACTION, action.toString()).commit();
	}

	public void setPauseAction(ExitPauseAction action) {
		mDefaultSharedPrefs.edit().putString(KEY_PAUSE_ACTION, action.toString()).commit();
	}

	public ExitPauseAction getExitAction() {
		ExitPauseAction result = ExitPauseAction.NONE;
		try {
			// Same upper-cased lookup, with NONE kept on any failure.
			result = ExitPauseAction.valueOf(mDefaultSharedPrefs.getString(KEY_EXIT_ACTION,
					ExitPauseAction.NONE.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = ExitPauseAction.NONE;
		}
		return result;
	}

	public ExitPauseAction getPauseAction() {
		ExitPauseAction result = ExitPauseAction.NONE;
		try {
			result = ExitPauseAction.valueOf(mDefaultSharedPrefs.getString(KEY_PAUSE_ACTION,
					ExitPauseAction.NONE.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = ExitPauseAction.NONE;
		}
		return result;
	}

	public boolean isExternalLogging() {
		return mDefaultSharedPrefs.getBoolean(KEY_EXTERNAL_LOGGING, false);
	}

	public boolean isSyncForce() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYNC_FORCE, false);
	}

	public boolean isSyncIfCharging() {
		boolean result = mDefaultSharedPrefs.getBoolean(KEY_SYNC_IF_CHARGING, true);
		return result;
	}

	public boolean isSyncOnScreenOn() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYNC_ON_SCREEN_ON, true);
	}

	public boolean isSyncOnSchedule() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYNC_ON_SCHEDULE, true);
	}

	public boolean isSyncOnScreenOnDelay() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYNC_ON_SCREEN_ON_DELAY, true);
	}

	public boolean isSyncAvoidAutosync() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYNC_AVOID_AUTOSYNC, true);
	}

	public long getSyncMinPeriodMilli() {
		// Seconds to milliseconds; the default 300 gives 300000.
		return Long.valueOf(mDefaultSharedPrefs.getString(KEY_SYNC_MIN_PERIOD, KEY_SYNC_MIN_PERIOD_DEFAULT))
				* 1000;
	}

	public boolean isSyncWifiOnly() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYNC_WIFI_ONLY, true);
	}

	public boolean isSystemPowerSaverDisabled() {
		return mDefaultSharedPrefs.getBoolean(KEY_SYSTEM_POWER_SAVER_DISABLED, true);
	}

	public boolean isApprovedEula() {
		// Approved if either store says so. setApprovedEula writes only the internal store, so
		// withdrawing approval also needs the default-store value to be false or gone.
		return mInternalSharedPrefs.getBoolean(KEY_APPROVED_EULA, false)
				|| mDefaultSharedPrefs.getBoolean(KEY_APPROVED_EULA, false);
	}

	public void setApprovedEula(boolean approvedEula) {
		mInternalSharedPrefs.edit().putBoolean(KEY_APPROVED_EULA, approvedEula).commit();
	}

	public ArrayList<String> getWhitelistAppsLabels() {
		// Built once by scanning all default-store keys for the prefix with a true value;
		// KEY_APP_PREFIX_Foo=true, for example, adds Foo. Later calls return the cached list until
		// clearAppsCache, so adds or removes in the store are not seen before that call.
		if (mWhitelistAppsLabels == null) {
			mWhitelistAppsLabels = new ArrayList<String>();
			Map<String, ?> preferences = mDefaultSharedPrefs.getAll();
			for (String key : preferences.keySet()) {
				// A key whose value is false is skipped, so its presence alone does not count.
				if (key.startsWith(KEY_APP_PREFIX) && (mDefaultSharedPrefs.getBoolean(key, false))) {
					mWhitelistAppsLabels.add(key.substring(KEY_APP_PREFIX.length()));
				}
			}
		}
		Log.v(mTag, "getWhiteListedAppsLabels: " + mWhitelistAppsLabels);
		return mWhitelistAppsLabels;
	}

	public ArrayList<String> getGPSWhiteListedAppsLabels() {
		// Same scan and caching as getWhitelistAppsLabels, on the GPS prefix.
		if (mGPSWhiteListedAppsLabels == null) {
			mGPSWhiteListedAppsLabels = new ArrayList<String>();
			Map<String, ?> preferences = mDefaultSharedPrefs.getAll();
			for (String key : preferences.keySet()) {
				if (key.startsWith(KEY_GPS_APP_PREFIX)
						&& (mDefaultSharedPrefs.getBoolean(key, false))) {
					mGPSWhiteListedAppsLabels.add(key.substring(KEY_GPS_APP_PREFIX.length()));
				}
			}
		}
		Log.v(mTag, "getGPSWhiteListedAppsLabels: " + mGPSWhiteListedAppsLabels);
		return mGPSWhiteListedAppsLabels;
	}

	public void removeWhiteListedApp(String appLabel) {
		// Removes the key outright rather than setting it to false. The label cache is not
		// touched, so the getters reflect the removal only after clearAppsCache.
		String appKey = KEY_APP_PREFIX + appLabel;
		if (mDefaultSharedPrefs.contains(appKey)) {
			mDefaultSharedPrefs.edit().remove(appKey).commit();
		}
	}

	public void removeGPSWhiteListedApp(String appLabel) {
		String appKey = KEY_GPS_APP_PREFIX + appLabel;
		if (mDefaultSharedPrefs.contains(appKey)) {
			mDefaultSharedPrefs.edit().remove(appKey).commit();
		}
	}

	public void removeBlackListedApp(String appLabel) {
		String appKey = KEY_BLACK_APP_PREFIX + appLabel;
		if (mDefaultSharedPrefs.contains(appKey)) {
			mDefaultSharedPrefs.edit().remove(appKey).commit();
		}
	}

	public void clearAppsCache() {
		// Setting these to null makes the next getter rebuild its list from the store.
		mWhitelistAppsLabels = null;
		mBlacklistAppsLabels = null;
		mGPSWhiteListedAppsLabels = null;
	}

	public boolean hasBlacklistApps() {
		// Builds the cache first if it is null.
		return !getBlacklistAppsLabels().isEmpty();
	}

	public boolean hasWhitelistApps() {
		return !getWhitelistAppsLabels().isEmpty();
	}

	public boolean hasGPSWhitelistApps() {
		return !getGPSWhiteListedAppsLabels().isEmpty();
	}

	public ArrayList<String> getBlacklistAppsLabels() {
		// Same scan on KEY_BLACK_APP_PREFIX; the label is the key with the prefix's length cut off
		// the front.
		if (mBlacklistAppsLabels == null) {
			mBlacklistAppsLabels = new ArrayList<String>();
			Map<String, ?> preferences = mDefaultSharedPrefs.getAll();
			for (String key : preferences.keySet()) {
				if (key.startsWith(KEY_BLACK_APP_PREFIX)
						&& (mDefaultSharedPrefs.getBoolean(key, false))) {
					mBlacklistAppsLabels.add(key.substring(KEY_BLACK_APP_PREFIX.length()));
				}
			}
		}
		Log.v(mTag, "getBlackListedAppsLabels: " + mBlacklistAppsLabels);
		return mBlacklistAppsLabels;
	}

	public void clear() {
		// Empties only the default store. The internal store and the in-memory caches keep their
		// contents.
		mDefaultSharedPrefs.edit().clear().commit();
	}

	/**
	 * Reads the file line by line and hands each line to importFromXmlLine, which applies what
	 * parses and skips the rest. Entries overwrite existing values, and keys absent from the file
	 * stay as they are. A read error stops the import midway and keeps the lines already applied;
	 * the label and day caches are not reset.
	 */
	public void importFromXmlFile(File backupFile) {
		BufferedReader reader = null;
		try {
			Log.v(mTag, "importFromXmlLine: " + backupFile.getName());
			reader = new BufferedReader(new FileReader(backupFile));

			String line;
			while ((line = reader.readLine()) != null) {
				importFromXmlLine(line);
			}
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage());
		} finally {
			// The reader is closed on every path; a failed close is only logged.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.w(mTag, "Exception: " + e.getMessage());
				}
			}
		}
	}

	public boolean isLocationBasedWifi() {
		// Without the LOCATION_BASED_WIFI feature this is false whatever is stored.
		return mConf.hasFeature(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI) ? mDefaultSharedPrefs
				.getBoolean(KEY_WIFI_LOCATION_BASED, false) : false;
	}

	public void setLocationBasedWifi(boolean locationBasedWiFi) {
		mDefaultSharedPrefs.edit().putBoolean(KEY_WIFI_LOCATION_BASED, locationBasedWiFi).commit();
	}

	public boolean isWifiGroupByName() {
		return mDefaultSharedPrefs.getBoolean(KEY_WIFI_GROUP_BY_NAME, false);
	}

	public void setKnownWifiLocations(Map<String, LocatedWifi> knownWifiLocations) {
		// Only the map's values are stored, each by its own serialize text with nothing added
		// between them. getKnownWifiLocations relies on deserializeMany to split them apart again.
		// An empty map stores an empty string.
		String mapStr = "";
		for (LocatedWifi wifi : knownWifiLocations.values()) {
			mapStr += wifi.serialize();
		}
		Log.d(mTag, "setKnownWifiLocations() stores: " + mapStr);

		// Kept in the internal store, out of reach of export and clear().
		mInternalSharedPrefs.edit().putString(KEY_WIFI_LOCATION_KNOWN_NETWORKS_INTERNAL, mapStr)
				.commit();

		// Force refresh
		mKnownWifiLocations = null;
	}

	public Map<String, LocatedWifi> getKnownWifiLocations() {
		if (mKnownWifiLocations == null) {
			// Parsed once from the internal string, which is empty when nothing is stored. It is
			// then served from the cache until the next setKnownWifiLocations.
			String mapStr = mInternalSharedPrefs.getString(KEY_WIFI_LOCATION_KNOWN_NETWORKS_INTERNAL,
					"");
			Log.i(mTag, "getKnownWifiLocations reads: " + mapStr);
			mKnownWifiLocations = LocatedWifi.deserializeMany(mapStr);

			if (isExternalLogging()) {
				// The entries are walked for logging only when external logging is on.
				for (String bssid : mKnownWifiLocations.keySet()) {
					Log.v(mTag, " wifi: " + mKnownWifiLocations.get(bssid));
				}
			}
		}
		return mKnownWifiLocations;
	}

	public void setNightDisplayBrightnessMode(DisplayBrightnessMode mode) {
		mDefaultSharedPrefs.edit().putString(KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE, mode.toString())
				.commit();
	}

	public DisplayBrightnessMode getNightDisplayBrightnessMode() {
		DisplayBrightnessMode result = DisplayBrightnessMode.SYSTEM;
		try {
			// Upper-cased lookup, with SYSTEM kept on any failure.
			result = DisplayBrightnessMode.valueOf(mDefaultSharedPrefs.getString(
					KEY_NIGHT_DISPLAY_BRIGHTNESS_MODE, DisplayBrightnessMode.SYSTEM.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = DisplayBrightnessMode.SYSTEM;
		}
		return result;
	}

	public void setNightAudioMode(AudioMode mode) {
		mDefaultSharedPrefs.edit().putString(KEY_NIGHT_AUDIO_MODE, mode.toString()).commit();
	}

	public AudioMode getNightAudioMode() {
		AudioMode result = AudioMode.NONE;
		try {
			// Upper-cased lookup, with NONE kept on any failure.
			result = AudioMode.valueOf(mDefaultSharedPrefs.getString(KEY_NIGHT_AUDIO_MODE,
					AudioMode.NONE.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = AudioMode.NONE;
		}
		return result;
	}

	public WhiteBlackPriority getWhiteBlackPriority() {
		WhiteBlackPriority result = WhiteBlackPriority.WHITELIST;
		try {
			// Upper-cased lookup, with WHITELIST kept on any failure.
			result = WhiteBlackPriority.valueOf(mDefaultSharedPrefs.getString(
					KEY_APPS_WHITE_BLACK_PRIORITY, WhiteBlackPriority.WHITELIST.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = WhiteBlackPriority.WHITELIST;
		}
		return result;
	}

	public AccuracyCircleMultiplier getAccuracyMultiplier() {
		// X10 stays when the stored name fails to parse.
		AccuracyCircleMultiplier result = AccuracyCircleMultiplier.X10;
		try {
			result = AccuracyCircleMultiplier.valueOf(mDefaultSharedPrefs.getString(
					KEY_WIFI_ACCURACY_MULTIPLIER, AccuracyCircleMultiplier.X10.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		return result;
	}

	public float getAccuracyMultiplierFloat() {
		float result;
		// Maps the name to a factor; X15, for example, gives 1.5 and X30 gives 3.0.
		switch (getAccuracyMultiplier()) {
		case X10:
			result = 1.0f;
			break;
		case X15:
			result = 1.5f;
			break;
		case X20:
			result = 2.0f;
			break;
		case X30:
			result = 3.0f;
			break;
		default:
			result = 1.0f;
		}
		return result;
	}

	public void setDayDisplayBrightnessMode(DisplayBrightnessMode mode) {
		mDefaultSharedPrefs.edit().putString(KEY_DAY_DISPLAY_BRIGHTNESS_MODE, mode.toString()).commit();
	}

	public DisplayBrightnessMode getDayDisplayBrightnessMode() {
		DisplayBrightnessMode result = DisplayBrightnessMode.SYSTEM;
		try {
			// Same upper-cased lookup as the night mode, on the day key.
			result = DisplayBrightnessMode.valueOf(mDefaultSharedPrefs.getString(
					KEY_DAY_DISPLAY_BRIGHTNESS_MODE, DisplayBrightnessMode.SYSTEM.toString()).toUpperCase());
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		if (result == null) {
			result = DisplayBrightnessMode.SYSTEM;
		}
		return result;
	}

	/**
	 * @return The night display brightness level in percent
	 */
	public int getNightDisplayBrightnessLevel() {
		// Percent, 50 by default. It is stored as an int, unlike most numbers here, which are
		// strings.
		return mDefaultSharedPrefs.getInt(KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL, 50);
	}

	public void setNightDisplayBrightnessLevel(int level) {
		Log.v(mTag, "setNightDisplayBrightnessLevel(" + level + ")");
		mDefaultSharedPrefs.edit().putInt(KEY_NIGHT_DISPLAY_BRIGHTNESS_LEVEL, level).commit();
	}

	/**
	 * @return The day display brightness level in percent
	 */
	public int getDayDisplayBrightnessLevel() {
		// Percent, 100 by default.
		return mDefaultSharedPrefs.getInt(KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL, 100);
	}

	public void setDayDisplayBrightnessLevel(int level) {
		Log.v(mTag, "setDayDisplayBrightnessLevel(" + level + ")");
		mDefaultSharedPrefs.edit().putInt(KEY_DAY_DISPLAY_BRIGHTNESS_LEVEL, level).commit();
	}

	public boolean isDisplayNotifBatteryLeft() {
		return mDefaultSharedPrefs.getBoolean(KEY_NOTIF_BATTERY_LEFT, true);
	}

	/**
	 * Acts only while no valid policy is stored; once it has written one, later calls change
	 * nothing.
	 */
	public void checkWifiScreenOffPolicy_Samsung() {
		// When no policy is set yet: OFF for Samsung devices, SCHEDULED otherwise
		if (getWifiScreenOffPolicy() == ScreenOffPolicy.UNDEFINED) {
			// Build.MANUFACTURER is compared ignoring case.
			if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
				setWifiScreenOffPolicy(ScreenOffPolicy.OFF);
			} else {
				setWifiScreenOffPolicy(ScreenOffPolicy.SCHEDULED);
			}
		}
	}

	public void setRatePopupShownTimeMillis(long timeMilli) {
		// Internal store; getRatePopupShownTimeMillis returns 0 when this has never been set.
		mInternalSharedPrefs.edit().putLong(KEY_RATE_POPUP_SHOWN_TIME, timeMilli).commit();
	}

	public void setTrialPopupShown() {
		// Current wall-clock time in milliseconds.
		long timeMilli = Calendar.getInstance().getTimeInMillis();
		mInternalSharedPrefs.edit().putLong(KEY_TRIAL_POPUP_SHOWN_TIME, timeMilli).commit();
	}

	public long getRatePopupShownTimeMillis() {
		return mInternalSharedPrefs.getLong(KEY_RATE_POPUP_SHOWN_TIME, 0);
	}

	private long getTrialPopupShownTimeMillis() {
		// 0 when the popup has never been shown.
		return Long.valueOf(mInternalSharedPrefs.getLong(KEY_TRIAL_POPUP_SHOWN_TIME, 0));
	}

	public boolean isMustShowTrialPopup() {
		// 7*24*3600*1000 = 604800000, which fits in an int before it widens to long.
		long ONE_WEEK_IN_MILLIS = 7 * 24 * 3600 * 1000;

		long currentTimeMilli = Calendar.getInstance().getTimeInMillis();

		// True when more than a week has passed since the stored time. With nothing stored the
		// time is 0, so the result is true.
		boolean result = (currentTimeMilli - getTrialPopupShownTimeMillis()) > ONE_WEEK_IN_MILLIS;
		return result;
	}

	public boolean isRatePopupDontShow() {
		return mInternalSharedPrefs.getBoolean(KEY_RATE_POPUP_DONT_SHOW, false);
	}

	public void setRatePopupDontShow(boolean dontShow) {
		mInternalSharedPrefs.edit().putBoolean(KEY_RATE_POPUP_DONT_SHOW, dontShow).commit();
	}

	public void setAppUpgraded(boolean wasUpgraded) {
		mInternalSharedPrefs.edit().putBoolean(KEY_APP_UPGRADED, wasUpgraded).commit();
	}

	public boolean isAppUpgraded() {
		return mInternalSharedPrefs.getBoolean(KEY_APP_UPGRADED, false);
	}

	/**
	 * Get the schedule common to all the days. Should be used if
	 * KEY_NIGHT_SCHEDULE_IS_UNIQUE enabled.
	 * 
	 * @return The common schedule
	 */
	public Schedule getCommonSchedule() {
		// -1 selects KEY_NIGHT_SCHEDULE_COMMON in getScheduleForDay.
		return getScheduleForDay(-1);
	}

	/**
	 * Get the schedule for a specific day. Should be used if
	 * KEY_NIGHT_SCHEDULE_IS_UNIQUE NOT enabled
	 * 
	 * @param day
	 *            if -1, gets the common for all days
	 * @return The saved schedule or a default value (and saves it) if the
	 *         saved one is invalid
	 */
	private Schedule getScheduleForDay(int day) {
		// Starts at the common key, so any day number other than -1 and the Calendar weekdays also
		// reads the common schedule.
		String key = KEY_NIGHT_SCHEDULE_COMMON;
		switch (day) {
		case -1:
			key = KEY_NIGHT_SCHEDULE_COMMON;
			break;
		// Calendar weekday constants run from SUNDAY = 1 to SATURDAY = 7.
		case Calendar.SUNDAY:
			key = KEY_NIGHT_SCHEDULE_SUNDAY;
			break;
		case Calendar.MONDAY:
			key = KEY_NIGHT_SCHEDULE_MONDAY;
			break;
		case Calendar.TUESDAY:
			key = KEY_NIGHT_SCHEDULE_TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			key = KEY_NIGHT_SCHEDULE_WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			key = KEY_NIGHT_SCHEDULE_THURSDAY;
			break;
		case Calendar.FRIDAY:
			key = KEY_NIGHT_SCHEDULE_FRIDAY;
			break;
		case Calendar.SATURDAY:
			key = KEY_NIGHT_SCHEDULE_SATURDAY;
			break;
		}
		// A missing key falls back to the default string.
		String scheduleStr = mDefaultSharedPrefs.getString(key, KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
		Schedule schedule = null;
		try {
			// A stored value that fails to parse is replaced by the default, which is also written
			// back so the bad value is not parsed again.
			schedule = new Schedule(scheduleStr);
		} catch (InvalidTimeException e) {
			try {
				Log.w(mTag, "getScheduleForDay() scheduleStr incorrect: " + scheduleStr);
				schedule = new Schedule(KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
				mDefaultSharedPrefs.edit().putString(key, KEY_NIGHT_SCHEDULE_COMMON_DEFAULT).commit();
			} catch (InvalidTimeException e1) {
				// Should never occur...
				Log.e(mTag, "getScheduleForDay() default schedule incorrect: "
						+ KEY_NIGHT_SCHEDULE_COMMON_DEFAULT);
			}
		}
		// Null only if even the default string fails to parse.
		return schedule;
	}

	public Schedule getCurrentSchedule() {
		// A unique schedule uses the common key; otherwise today's weekday picks its key.
		return isScheduleUnique() ? getCommonSchedule() : getScheduleForDay(new GregorianCalendar()
				.get(Calendar.DAY_OF_WEEK));
	}

	public Schedule getNextSchedule() {
		if (isScheduleUnique()) {
			return getCommonSchedule();
		} else {
			int currentDay = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
			// If day = Calendar.SATURDAY, then nextDay = Calendar.SUNDAY
			int nextDay = currentDay % 7 + 1;
			return getScheduleForDay(nextDay);
		}
	}

	public Schedule getPrevSchedule() {
		if (isScheduleUnique()) {
			return getCommonSchedule();
		} else {
			int currentDay = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
			// If day = Calendar.SUNDAY, then prevDay= Calendar.SATURDAY
			int prevDay = (currentDay + 5) % 7 + 1;
			return getScheduleForDay(prevDay);
		}
	}
}
