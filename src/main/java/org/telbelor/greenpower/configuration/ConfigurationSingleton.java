/*
 * Builds one app-wide configuration object from the application Context: the package name, an
 * install time taken from the APK file, the version name, a three-letter locale code, and drawable
 * ids for two market slots. A build-specific ProjectConfiguration is loaded by class name, and
 * most URL and market getters pass straight through to it. Its feature list is copied into the
 * static FeaturesAdapter set during construction, so hasFeature later reads that shared set. Trial
 * checks compare the current time with the install time against fixed durations, and two static
 * helpers test whether sibling packages are installed.
 */
package org.telbelor.greenpower.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.telbelor.greenpower.Log;

public class ConfigurationSingleton {

	/**
	 * Compile-time switches whose values are returned unchanged by isStatsEnabled,
	 * isNullifiedDefaultAPN and isAlwaysShowReleaseNote.
	 */
	private static final boolean	IS_STATS_ENABLED				= 	false;
	private static final boolean	IS_NULLIFIED_DEFAULT_APN		= 	false;
	private static final boolean	IS_ALWAYS_SHOW_RELEASE_NOTE		= 	false;
	
	private static final int mCorrectSignatureHash = 3;
	public static final String GOOGLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1B1yq6IX8mLwwDCqnjPETDwBqoF235zxz5bovM2M6pq+760O4du5qOe57bb1n56LWK9g/gA9IfX8B4RAWZ740jXQLptD0aKmkqPaxJrGop4OM5jhV13t+WekJyCB7T94ZhjdSlPbcFL+GUmv7Gp7BTVHtBViH0RzzojhLhsy9sRtR9Sa7WZqFnzHHKaocv9IzHnIQ55tVlNoeAJJ8/vnm2Qv10kaw1TX4iUYgGFRLJWQF2rRAc2JX9AvAg6ivQWG2DS8R2Ti/H1/h56vpO804+3enuvW0HPeFRPf/v9hRLAOM1G3X3INQxtHIassxg1qVVRxxTyfSLBVpD5XlHtW4QIDAQAB";
	public static final String GOOGLE_PUBLIC_KEY_BETA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjX6piCOxKby3udJwGG/gHmjO2eOzZ+EtQzkG1IpQA4i5M0ELPbU2e3nTFJ8xBF4JbVb4cw61BpirS48YbSLUapyiLjxamFyGTb8eAVRlyDz4oRBjcn8Swc2xNbZILWv02hD5EoPm9gAYpwqR0rledjUqdq6Eb/t3+PKn7LrJ9UO55WxBJs9xj7eUFd4mc/q1s2/0AcUaqR+eg8bc83fxSOuH8mVZLXROYZSoTifNciNHxRarCbyl5iXe8C7a7z2NDa4pVQ1O2cJmyTtRlSO8T/RqGRtX+DMS873fy+JmXrrSqFNq2mSxcNdCUoogw0denERMzwsZ5HGMkwdE1Nh0uwIDAQAB";
	public static final String GOOGLE_PUBLIC_OLD = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkKfVZ1Rx2KSOPIviismXymTQcFDqbUKxEDPJ9gyEu0+ZMjSIs7HymxsG3FIUz5ZlE6RY1m0Ee/OFzmEiXm1L9mo4hnZzpmeN2UrzSYe3SSy6upbwQtzjqwUfZyxXTyeffLc2BxNgEkNCGd7vexbaGPcwa2z7quI6rAW+Q8JLnLGJcf0sTM4jJhZkwNdB2RVRG5Xv+gm2ptLoOS8HPxOqYg0OB5j2FY6DGHsEQ5N5Io14IqoTRlHmJ1se5j7ypq8ptXgdU8A6fzMGk9PdBZpKUjwNikMLCeSEix7bqAsT0/+0yDCI8lw9n9+XfimEG+ujrRZt5hTsWYgjQuh2IgsEaQIDAQAB";
	
	private static final String SD_ROOT_FOLDER_SIMPLE_NAME	=	"greenpower";
	
	/**
	 * Must name a public class that implements ProjectConfiguration and has a no-argument
	 * constructor, because the constructor creates it with Class.forName(...).newInstance().
	 */
	private static final String CONF_CLASS_NAME = "org.telbelor.greenpower.configuration.ProjectConfigurationImpl";
	private static final String	PKG_NAME_FREE = "org.telbelor.greenpower";
	private static final String	PKG_NAME_PRO = "org.telbelor.greenpower2";
	
	public static final	String DESCRIPTOR1 = Log.rot13("pbz.naqebvq.iraqvat.yvprafvat.VYvprafvatFreivpr");
	public static final	String DESCRIPTOR2 = Log.rot13("pbz.naqebvq.iraqvat.yvprafvat.VYvprafrErfhygYvfgrare");
	
	public static final String URL_RELEASE_NOTES			=	"http://gp-web.example/index.php/release-notes";
	public static final String URL_WIKIPEDIA_ROOTING		=	"http://en.m.wikipedia.org/wiki/Android_rooting";
	
	/**
	 * Resolved once, when the class is initialized, from the external storage root; every folder
	 * path below nests under it, for example the heap dump ends as
	 * <root>/greenpower/dump/dump.hprof.
	 */
	private static final String SD_BASE_FOLDER_FULL_NAME 	= 	Environment.getExternalStorageDirectory().getAbsolutePath() +
																File.separatorChar + SD_ROOT_FOLDER_SIMPLE_NAME;
	public static final	String SD_LOGS_FOLDER_FULL_NAME 		= 	SD_BASE_FOLDER_FULL_NAME + File.separatorChar + "logs";
	public static final	String SD_SETTINGS_FOLDER_FULL_NAME	=	SD_BASE_FOLDER_FULL_NAME + File.separatorChar + "settings";
	public static final String SD_DUMP_FOLDER_FULL_NAME		=	SD_BASE_FOLDER_FULL_NAME + File.separatorChar + "dump";
	public static final String SD_DUMP_FILE_FULL_NAME		= 	SD_DUMP_FOLDER_FULL_NAME + File.separatorChar + "dump.hprof";
	
	public static final String LOG_FILE_SHORT_NAME			=	"greenpowerlog.txt";
	
	public static final	String SHARED_PREFS_PATH			=	"shared_prefs";
	
	/**
	 * Set by the first getInstance call and kept in a static field, so it lives for the rest of
	 * the process.
	 */
	private static ConfigurationSingleton mInstance = null;
	
	private ProjectConfiguration mPConf;
	
	private final String mTag = this.getClass().getSimpleName();
	
	private long mTrialDialogShown;
	/**
	 * Epoch milliseconds; it stays 0 if the package lookup throws, and then both trial methods
	 * measure from the epoch.
	 */
	private	long mInstalledTime;
	private String mPackageName;
	private	String mLocale;
	
	private String mReleaseVersion;
	private String mReleaseDate;
	
	private	int mMarket1ImageResourceId;
	private	int mMarket2ImageResourceId;
	
	/**
	 * Values in milliseconds: a minute is 60,000, an hour 3,600,000 and a day 86,400,000; the
	 * 90-day trial is 7,776,000,000, which only fits because these fields are long.
	 */
	public static final	long MINUTES_IN_MILLI = 1000*60;
	public static final	long HOURS_IN_MILLI	= MINUTES_IN_MILLI*60;
	public static final	long SECONDS_IN_MILLI = 1000;
	public static final	long DAYS_IN_MILLI = HOURS_IN_MILLI * 24;
	public static final	long TRIAL_POPUP_DAYS_MILLI =	7L * DAYS_IN_MILLI;
	public static final long TRIAL_DURATION_MILLI =		90L * DAYS_IN_MILLI;
	
	/**
	 * Package data is read first, and a lookup failure is only logged, which leaves the version
	 * and date null. Reflection and resource failures are rethrown as RuntimeException, so no
	 * partly built instance is ever stored. Features are registered last, once mPConf is known to
	 * be set.
	 */
	private ConfigurationSingleton(Context context) {
		mPackageName = context.getPackageName();
		
		PackageManager pkgMgr = context.getPackageManager();
		ApplicationInfo appInfo;
		PackageInfo pkgInfo;
		try {
			appInfo = pkgMgr.getApplicationInfo(mPackageName, 0);
			String appFile = appInfo.sourceDir;
			// Install time is taken from the APK file's modification time
			mInstalledTime = new File(appFile).lastModified();
			pkgInfo = pkgMgr.getPackageInfo(mPackageName, 0);
			mReleaseVersion = pkgInfo.versionName;
			mReleaseDate = "2017-07-31";
			
		} catch (NameNotFoundException e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		
		try {  
			Resources resources = context.getResources();
			// A ClassCastException is raised here if the named class does not implement
			// ProjectConfiguration, and the catch below wraps it.
			mPConf = (ProjectConfiguration) Class.forName(CONF_CLASS_NAME).newInstance();

			// getIdentifier returns 0 when the package has no drawable of that name, and that 0 is
			// stored as the id.
			mMarket1ImageResourceId = resources.getIdentifier(	mPConf.getMarket1ImageRes(),
																"drawable",
																mPackageName );
			
			mMarket2ImageResourceId = resources.getIdentifier(mPConf.getMarket2ImageRes(),
																"drawable",
																mPackageName);
			
			Configuration configuration = resources.getConfiguration();
			Locale locale = configuration.locale;
			// A three-letter ISO 639-2 code, for example "eng" for English, which isLocaleEng
			// tests against.
			mLocale = locale.getISO3Language();

		} catch ( Exception e ){
			throw new RuntimeException("Configuration initialization failed", e);
		}
		// Specific features
		FeaturesAdapter.add(mPConf.getFeatures());
	}
	
	/**
	 * Later calls ignore their context and return the first instance. Storing the application
	 * context keeps the singleton from holding on to the caller's Activity.
	 */
	public static ConfigurationSingleton getInstance( Context context ) {
		if ( mInstance == null ){
			mInstance = new ConfigurationSingleton( context.getApplicationContext() );
		}
	
		return mInstance; 
	}
	
	public boolean isTrialExpired() {
		boolean isExpired = false;
		Calendar c = Calendar.getInstance();
		long nowMili = c.getTimeInMillis();
				
		// The comparison is strict: exactly 90 days after install gives false, and 91 days gives
		// true.
		if (nowMili - mInstalledTime  > TRIAL_DURATION_MILLI) {
			isExpired = true;
		}
		return isExpired;
	}
	
	public int getNumberOfTrialDaysLeft() {
		Calendar c = Calendar.getInstance();
		long nowMili = c.getTimeInMillis();
		 
		long millisPassed = nowMili - mInstalledTime;
		// Negative once the trial has expired
		int retVal = (int) ((TRIAL_DURATION_MILLI - millisPassed) / DAYS_IN_MILLI);
		Log.i(mTag, "Trial days left: " + retVal);
		return retVal;
	}
	
	public String getDisplayVersion() {
		return mPConf.getDisplayVersion();
	}
	
	/**
	 * Any exception from the lookup, including NameNotFoundException for an absent package, gives
	 * false. isFreeInstalled does the same for the other package name.
	 */
	public static boolean isProInstalled(Context context) {
		boolean result;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(PKG_NAME_PRO, 0);
			if ( pInfo == null ){
				result = false;
			} else {
				result = true;
			}
		} catch ( Exception e ){
			result = false;
		}
		return result;
	}
	
	public static boolean isFreeInstalled(Context context) {
		boolean result;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(PKG_NAME_FREE, 0);
			if ( pInfo == null ){
				result = false;
			} else {
				result = true;
			}
		} catch ( Exception e ){
			result = false;
		}
		return result;
	}
	
	public boolean isStatsEnabled() {
		return IS_STATS_ENABLED;
	}
	
	public	boolean isNullifiedDefaultAPN() {
		return IS_NULLIFIED_DEFAULT_APN;
	}
	
	public	boolean isAlwaysShowReleaseNote() {
		return IS_ALWAYS_SHOW_RELEASE_NOTE;
	}
	
	/**
	 * The comparison ignores case, and any exception is logged as a warning and answered with
	 * false.
	 */
	public boolean isLocaleEng() {
		boolean result;
		try { 
			result = mLocale.equalsIgnoreCase("eng");
		} catch( Exception e ) {
			Log.w(mTag, "isLocaleEng Exception: " + e.getMessage(), e);
			result = false;
		}
		return result;
	}
	
	/**
	 * For version name "3.1" the result is "v3.1 - " followed by mReleaseDate. If the package
	 * lookup failed, both parts print as "null".
	 */
	public String getVersionAndDate() {
		String result = "v"  + mReleaseVersion + " - " + mReleaseDate;
		return result;
	}

	public String getAppShareURL() {
		return mPConf.getAppShareURL();
	}
	
	public String getAppRateURL() {	
		return mPConf.getAppRateURL();
		
	}
	public String getForumURL() {
		return mPConf.getForumURL();
	}
	
	public String getHelpURL() {
		return mPConf.getHelpURL();
	}
	
	public String getReleaseNotesURL() {
		return URL_RELEASE_NOTES;
	}
	
	public String getMarket1URL() {
		return mPConf.getMarket1URL();
	}
	
	public String getMarket2URL() {
		return mPConf.getMarket2URL();
	}
	
	public	int getMarket1ImageResourceId() {
		return mMarket1ImageResourceId;
	}
	
	public	int getMarket2ImageResourceId() {
		return mMarket2ImageResourceId;
	}
	
	public	String getMarket1ListenerClassName() {
		return mPConf.getMarket1ListenerClassName();
	}
	
	public	String getMarket2ListenerClassName() {
		return mPConf.getMarket2ListenerClassName();
	}
	
	/**
	 * The shared set can also gain features through FeaturesAdapter.addFeaturesFromProducts or
	 * lose them through remove, so the answer is not limited to the configured list.
	 */
	public	boolean hasFeature(Feature aFeature) {
		return FeaturesAdapter.hasFeature(aFeature);
	}

	public enum Market 	{ 
		GOOGLE,
		ANDROIDPIT,
		TSTORE,
		SAMSUNG,
		AMAZON,
		VODAFONE
	};
	
	public String getAdsProvider(){
		return mPConf.getAdsProvider();
	}
	
	/**
	 * Which flags are active depends on ProjectConfiguration.getFeatures plus later changes made
	 * through FeaturesAdapter.
	 */
	public static enum Feature {	
			NIGHT_MODE,
			BLUETOOTH,
			GET_PREMIUM,
			TRIAL,
			CHECK_PRO_PRESENT,
			TAMPER_CHECK,
			SHOW_RELEASE_LOG,
			CHECK_FREE_PRESENT,
			APPS,
			LOCATION_BASED_WIFI,
			NO_ONLINE_LINKS,
			APPFREE,
			PURCHASE_FEATURES,
			CUSTOM_NOTIF,
			NO_SHARE,
			REMOVE_LOCATION_BASED_WIFI,
			REMOVE_GPS,
			WIDGET
	};
	
	
}
