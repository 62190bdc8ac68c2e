/*
 * Keeps a cached list of installed packages and three subsets of it, chosen by labels stored in
 * preferences: whitelist, blacklist and GPS whitelist. It also polls on a background thread for
 * which apps are in the foreground. startMonitoringApps starts one checker thread that runs
 * checkRunningApps and then sleeps for the cached check period; scheduleStopMonitoringApps makes
 * that loop exit after its next check. Each check matches the foreground apps against the subsets
 * and stores three running flags that the isXxxActive getters read. When the whitelist or
 * blacklist flag flips, it sends GreenPowerService an action intent. Preference values are copied
 * into fields, so refreshPrefsCache and the list refresh methods must be called again after
 * settings change.
 */
package org.telbelor.greenpower.apps;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class AppsAdapterSingleton {

    /**
     * These equal the ActivityManager.RunningAppProcessInfo importance values that isActive
     * accepts for the process list used before Lollipop.
     */
    private static final int IMPORTANCE_FOREGROUND = 100;
    private static final int IMPORTANCE_PERCEPTIBLE = 130;
    private static final int IMPORTANCE_VISIBLE = 200;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppsAdapterSingleton mInstance;

    /**
     * Copied from preferences by refreshPrefsCache; the checker thread reads it for each sleep.
     */
    private long mCheckPeriodMilli;
    private boolean mIsEnableApps;
    /**
     * Loop condition of the checker thread: set true before a new thread starts and false after a
     * scheduled stop has been handled.
     */
    private boolean mIsMonitoring;
    private Thread mAppsCheckerThread;
    /**
     * Written only by checkRunningApps and read by the getters; the previous whitelist and
     * blacklist values decide whether an intent is sent.
     */
    private boolean mIsRunningWhitelistApp;
    private boolean mIsRunningBlacklistApp;
    private boolean mIsRunningGPSWhitelistApp;
    private boolean mStopMonitoringScheduled = false;
    /**
     * Null means the package list is not loaded; getInstalledApps and the subset refresh methods
     * load it on demand.
     */
    private List<AppVO> mInstalledApps;
    private List<AppVO> mInstalledBlacklistApps;
    private List<AppVO> mInstalledWhitelistApps;
    private List<AppVO> mInstalledGPSWhitelistApps;
    private PreferencesAdapterSingleton mPrefs;
    private PackageManager mPkgMgr;
    private ActivityManager mActivityMgr;
    private String mTag = getClass().getSimpleName();
    private Context mContext;
    private boolean mIsManageGPS;
    /**
     * True when the whitelist has priority, in which case a whitelist match stops the blacklist
     * scan in checkRunningApps.
     */
    private boolean mIsWhitePriority;

    private AppsAdapterSingleton(Context context) {
        mPkgMgr = context.getPackageManager();
        mActivityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        mPrefs = PreferencesAdapterSingleton.getInstance(context);
        mContext = context;
        // Preferences are cached first; the first subset refresh then loads mInstalledApps, and
        // the other two reuse it.
        refreshPrefsCache();

        refreshInstalledWhitelistApps();
        refreshInstalledBlacklistApps();
        refreshInstalledGPSWhitelistApps();
    }

    public static AppsAdapterSingleton getInstance(Context context) {
        if (mInstance == null) {
            // Stores the application context, so the long-lived instance keeps no reference to the
            // caller's Activity or Service.
            mInstance = new AppsAdapterSingleton(context.getApplicationContext());
        }
        return mInstance;
    }

    public void clearInstalledApps() {
        // The subset lists keep their old entries until their refresh methods run again.
        mInstalledApps = null;
    }

    public void refreshPrefsCache() {
        Log.d(mTag, "refreshPrefsCache()");
        mCheckPeriodMilli = mPrefs.getAppsCheckPeriodMilli();
        mIsEnableApps = mPrefs.isEnableApps();
        mIsManageGPS = mPrefs.isManageGPS();
        mIsWhitePriority = mPrefs.getWhiteBlackPriority() == PreferencesAdapterSingleton.WhiteBlackPriority.WHITELIST;
    }

    /**
     * Matches by substring of the process name, so "com.example" would also match the process
     * "com.example.app:remote"; loads the package list first if it is not loaded yet.
     */
    public boolean isAppInstalled (String packageName) {
        List<AppVO> installedApps = getInstalledApps();
        Iterator<AppVO> installedAppsIter = installedApps.iterator();
        while (installedAppsIter.hasNext()) {
            AppVO installedApp = installedAppsIter.next();
            String processNAme = installedApp.getAppProcessName();
            Log.e(mTag,"processNAme = "+processNAme);
            if(processNAme!=null && processNAme.contains(packageName)){
                return true;
            }
        }
        return false;
    }

    private void refreshInstalledApps() {
        mInstalledApps = new ArrayList<AppVO>();

        // The flag value 0 asks only for basic package info.
        List<PackageInfo> packages = mPkgMgr.getInstalledPackages(0);
        for( int i=0; i< packages.size(); i++ ) {
            PackageInfo packageInfo = packages.get(i);
            // FLAG_SYSTEM is tested as a bit mask, since applicationInfo.flags holds several
            // flags.
            boolean isSystemPackage = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) ==ApplicationInfo.FLAG_SYSTEM;
            // Leaves out every package whose name starts with this app's own prefix, so the app
            // never appears in its own lists.
            if( !packageInfo.packageName.startsWith("org.telbelor.greenpower") ) {
                AppVO gpApp = new AppVO();
                String appName = packageInfo.applicationInfo.loadLabel(mPkgMgr).toString();
                gpApp.setAppLabel(appName);
                gpApp.setAppProcessName(packageInfo.applicationInfo.processName);
                gpApp.setAppPackageName(packageInfo.applicationInfo.packageName);
                gpApp.setIsSystemApp(isSystemPackage);
                mInstalledApps.add(gpApp);
            }
        }

        // Sorts by AppVO's natural order, so callers get a stable display order.
        Collections.sort(mInstalledApps);
        Log.d(mTag, "refreshInstalledApps: " + mInstalledApps);
    }

    public List<AppVO> getInstalledApps() {
        if( mInstalledApps == null ) {
            refreshInstalledApps();
        }

        return mInstalledApps;
    }

    /**
     * Matches by label and not by package name, so every installed app whose label appears in the
     * stored label list is included, even when two apps share a label.
     */
    public void refreshInstalledBlacklistApps() {
        if( mInstalledApps == null ) {
            refreshInstalledApps();
        }

        mInstalledBlacklistApps = new ArrayList<AppVO>();
        ArrayList<String> appsLabelsSubset = mPrefs.getBlacklistAppsLabels();
        for (AppVO app : mInstalledApps) {
            if( appsLabelsSubset.contains(app.getAppLabel()) ) {
                mInstalledBlacklistApps.add(app);
            }
        }

        Log.d(mTag, "refreshInstalledBlacklistApps: " + mInstalledBlacklistApps);
    }

    public void refreshInstalledWhitelistApps() {
        if( mInstalledApps == null ) {
            refreshInstalledApps();
        }

        mInstalledWhitelistApps = new ArrayList<AppVO>();
        ArrayList<String> appsLabelsSubset = mPrefs.getWhitelistAppsLabels();
        for (AppVO app : mInstalledApps) {
            if( appsLabelsSubset.contains(app.getAppLabel()) ) {
                mInstalledWhitelistApps.add(app);
            }
        }

        Log.d(mTag, "refreshInstalledWhitelistApps: " + mInstalledWhitelistApps);
    }

    public void refreshInstalledGPSWhitelistApps() {
        if( mInstalledApps == null ) {
            refreshInstalledApps();
        }

        mInstalledGPSWhitelistApps = new ArrayList<AppVO>();
        ArrayList<String> appsLabelsSubset = mPrefs.getGPSWhiteListedAppsLabels();
        for (AppVO app : mInstalledApps) {
            if( appsLabelsSubset.contains(app.getAppLabel()) ) {
                mInstalledGPSWhitelistApps.add(app);
            }
        }

        Log.d(mTag, "refreshInstalledGPSWhitelistApps: " + mInstalledGPSWhitelistApps);
    }

    /**
     * Runs on the checker thread for each period, recomputing all three flags from scratch and
     * sending intents only on a change.
     */
    private void checkRunningApps() {
        long startTime = System.currentTimeMillis();
        Log.d(mTag, "checkRunningApps() start");
        // Saved before the reset so that a change of state can be detected below.
        boolean wasRunningWhitelistApp = mIsRunningWhitelistApp;
        boolean wasRunningBlacklistApp = mIsRunningBlacklistApp;

        // Reset on every pass: if no match is found this time, the flag ends false and a "stopped"
        // intent follows when it was true before.
        mIsRunningWhitelistApp = false;
        mIsRunningBlacklistApp = false;
        mIsRunningGPSWhitelistApp = false;
        // When the activity manager or its process list is null, every flag stays false; this
        // check is made on all Android versions, even though only the pre-Lollipop branch of
        // getRunningApps uses that list.
        if( mActivityMgr != null && mActivityMgr.getRunningAppProcesses() != null ) {
            List<AppVO> runningApps = getRunningApps();
            Iterator<AppVO> runningAppsIter = runningApps.iterator();
            while (runningAppsIter.hasNext()) {
                AppVO runningApp = runningAppsIter.next();
                Iterator<AppVO> installedAppsIter = mInstalledWhitelistApps.iterator();

                // Scans the whitelist only while apps are enabled and no match has been found yet.
                while(mIsEnableApps && !mIsRunningWhitelistApp && installedAppsIter.hasNext()) {
                    AppVO installedApp = installedAppsIter.next();
                    if (runningApp.isSame(installedApp)) {
                        if (Log.isLoggingEnabled()) {
                            Log.v(mTag, "Active whitelist app: " + installedApp.getAppLabel());
                        }
                        mIsRunningWhitelistApp = true;
                    }
                }
                installedAppsIter = mInstalledBlacklistApps.iterator();
                // With whitelist priority, a whitelist match skips the blacklist scan, so the
                // blacklist flag stays false even when the same foreground app is on both lists.
                while(mIsEnableApps && !mIsRunningBlacklistApp && !(mIsWhitePriority&&mIsRunningWhitelistApp) && installedAppsIter.hasNext()) {
                    AppVO installedApp = installedAppsIter.next();
                    if (runningApp.isSame(installedApp)) {
                        if (Log.isLoggingEnabled()) {
                            Log.v(mTag, "Active blacklist app: " + installedApp.getAppLabel());
                        }
                        mIsRunningBlacklistApp = true;
                    }
                }
                installedAppsIter = mInstalledGPSWhitelistApps.iterator();
                // Depends on mIsManageGPS alone and not on mIsEnableApps, so GPS matching works
                // with app lists disabled.
                while(mIsManageGPS && !mIsRunningGPSWhitelistApp && installedAppsIter.hasNext()) {
                    AppVO installedApp = installedAppsIter.next();
                    if (runningApp.isSame(installedApp)) {
                        if (Log.isLoggingEnabled()) {
                            Log.v(mTag, "Active GPS whitelist app: " + installedApp.getAppLabel());
                        }
                        mIsRunningGPSWhitelistApp = true;
                    }
                }
                // Stops looking at further running apps once the list with priority has matched,
                // or apps are disabled, and the GPS case is settled; e.g. with apps disabled and
                // GPS not managed it breaks after the first app. Apps after the break are never
                // compared, so the flag for the other list can stay false.
                if((!mIsEnableApps||(mIsRunningWhitelistApp&&mIsWhitePriority)||(mIsRunningBlacklistApp&&!mIsWhitePriority))&&(!mIsManageGPS||mIsRunningGPSWhitelistApp)){
                    break;
                } else {
                    continue;
                }
            }
        }

        // Only the whitelist and blacklist flags send intents; the GPS flag is seen only through
        // isGPSWhitelistAppsActive.
        if( wasRunningWhitelistApp != mIsRunningWhitelistApp ) {
            if( mIsRunningWhitelistApp ) {
                Log.d(mTag, "Whitelist app launched");
                mContext.startService( new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_WHITELIST_APP_LAUNCHED) );
            } else {
                Log.d(mTag, "Whitelist app stopped");
                mContext.startService( new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_WHITELIST_APP_STOPPED) );
            }
        }

        if( wasRunningBlacklistApp != mIsRunningBlacklistApp ) {
            if( mIsRunningBlacklistApp ) {
                Log.d(mTag, "Blacklist app launched");
                mContext.startService( new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_BLACKLIST_APP_LAUNCHED));
            } else {
                Log.d(mTag, "Blacklist app stopped");
                mContext.startService( new Intent(mContext, GreenPowerService.class).setAction(GreenPowerService.ACTION_BLACKLIST_APP_STOPPED));
            }
        }

        Log.d(mTag, "checkRunningApps() end (" + (System.currentTimeMillis() - startTime) + "ms)");
    }

    /**
     * Picks one of three ways to find foreground apps, by SDK level; the entries carry process
     * names, package names, or both, depending on the branch.
     */
    private List<AppVO> getRunningApps() {
        List<AppVO> runningApps = new ArrayList<AppVO>();

        //
        // < LOLLIPOP
        //
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            // Before Lollipop, only process names are filled in, and only for the importance
            // levels that isActive accepts.
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityMgr.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
                if (isActive(procInfo.importance)) {
                    AppVO appVO = new AppVO();
                    appVO.setAppProcessName(procInfo.processName);
                    runningApps.add(appVO);
                }
            }

            Log.d(mTag, "getRunningApps() before LOLLIPOP: " + runningApps);
        } else if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N ) {
        //
        // LOLLIPOP -> NOUGAT
        //
            List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
            // Keeps the processes that the AndroidProcesses library marks as foreground, recording
            // both the process and the package name.
            for( AndroidAppProcess process : processes ) {
                if( process.foreground ) {
                    AppVO appVO = new AppVO();
                    appVO.setAppProcessName(process.name);
                    appVO.setAppPackageName(process.getPackageName());
                    runningApps.add(appVO);
                }
            }

            Log.d(mTag, "getRunningApps() before NOUGAT: " + runningApps);
        } else {
        //
        // >= NOUGAT
        //
            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);

            // From Nougat on, usage stats for the last 10000 ms are queried, and the one package
            // with the latest last-used time counts as the only running app. This needs usage
            // access; without it the result can be null or empty, and the list stays empty.
            final long INTERVAL = 10000;
            final long end = System.currentTimeMillis();
            final long begin = end - INTERVAL;
            List<UsageStats> stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, begin, end);
            if (stats != null) {
                // Keyed by last-used time, so when two packages share a timestamp, the one put
                // later replaces the earlier one.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                // An empty map leaves runningApps empty, so checkRunningApps sets every flag to
                // false.
                if (!mySortedMap.isEmpty()) {
                    String topPackageName = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();

                    AppVO appVO = new AppVO();
                    appVO.setAppPackageName(topPackageName);
                    runningApps.add(appVO);
                }
            }

            Log.d(mTag, "getRunningApps() after NOUGAT: " + runningApps);
        }

        return runningApps;
    }

    public boolean isWhitelistAppsActive() {
        boolean res = mIsRunningWhitelistApp;
        Log.v(mTag, "isWhitelistAppsActive: " + res);
        return res;
    }

    public boolean isBlacklistAppsActive() {
        boolean res = mIsRunningBlacklistApp;
        Log.v(mTag, "isBlacklistAppsActive: " + res);
        return res;
    }

    public boolean isGPSWhitelistAppsActive() {
        boolean res = mIsRunningGPSWhitelistApp;
        Log.v(mTag, "isGPSWhitelistAppsActive: " + res);
        return res;
    }

    /**
     * Returns true only for the foreground, perceptible and visible importance values; every other
     * value, including background levels, counts as inactive.
     */
    private boolean isActive(int importance) {
        switch (importance) {
            case IMPORTANCE_FOREGROUND:
            case IMPORTANCE_PERCEPTIBLE:
            case IMPORTANCE_VISIBLE:
                return true;
            default:
                return false;
        }
    }

    public void startMonitoringApps() {
        Log.i(mTag, "startMonitoringApps()");

        // A start cancels a stop scheduled earlier.
        mStopMonitoringScheduled = false;
        try {
            // Only one checker thread runs at a time; a second start while it is alive does
            // nothing else.
            if( mAppsCheckerThread != null && mAppsCheckerThread.isAlive() ) {
                Log.i(mTag, "Thread already alive");
            } else {
                Log.d(mTag, "Starting new thread");
                // Set before start() so the new thread's loop condition is already true when run
                // begins.
                mIsMonitoring = true;
                mAppsCheckerThread = new Thread(new AppsCheckerThread());
                mAppsCheckerThread.start();
            }
        } catch(Exception ex) {
            // Any failure while starting the thread is only logged, and the monitoring state stays
            // as it was.
            Log.w(mTag, "startMonitoringApps exception: " + ex.getMessage());
        }
    }

    /**
     * Does not stop the thread at once: the loop exits after its next check. A startMonitoringApps
     * call before that clears the flag, and the same thread keeps running.
     */
    public void scheduleStopMonitoringApps() {
        Log.i(mTag, "scheduleStopMonitoringApps()");
        mStopMonitoringScheduled = true;
    }

    private enum AppType {
        WHITELIST, BLACKLIST, GPS_WHITELIST
    }

    /**
     * Loops check, then stop test, then sleep; because the stop test comes after the check, one
     * last check always runs after a stop is scheduled.
     */
    private class AppsCheckerThread implements Runnable {

        @Override
        public void run() {
            while (mIsMonitoring) {
                try {
                    checkRunningApps();

                    if( mStopMonitoringScheduled ) {
                        mIsMonitoring = false;
                        mStopMonitoringScheduled = false;
                    } else {
                        //
                        // Sleep until the check period has elapsed
                        //
                        long localTimeMillis = System.currentTimeMillis();
                        // Sleeps again whenever the thread wakes before the full period; with a
                        // period of 0 or less, the inner loop is skipped and checks run back to
                        // back.
                        while (System.currentTimeMillis() - localTimeMillis < mCheckPeriodMilli) {
                            Thread.sleep(Math.max(0, mCheckPeriodMilli));
                        }
                    }
                } catch (InterruptedException e) {
                    // nothing
                }
            }

            // Reached only after mIsMonitoring becomes false; an interrupt alone just starts the
            // next check.
            Log.i(mTag, "AppsCheckerThread exiting");
        }

    } // End class AppsCheckerThread

}
