/*
 * Main status screen of the app: it builds a grid of tiles showing pause, day or night mode,
 * battery level and whether each managed feature is on, locked or paused, and each tile opens a
 * settings screen. onCreate loads the shared preference, configuration, power and persistence
 * objects, runs first-launch and upgrade handling, and binds to GreenPowerService, starting it if
 * it is not running. Each onResume checks pro and trial state, redraws the tiles and asks the
 * service to refresh its notification. Two broadcast receivers listen for outside requests: one
 * only while the activity is resumed, the other from onCreate to onDestroy. The service
 * connection, the receivers and mMenu are the state shared by these callbacks.
 */
package org.telbelor.greenpower;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.configuration.FeaturesAdapter;
import org.telbelor.greenpower.dialog.DialogBuilder;
import org.telbelor.greenpower.display.DisplayAdapter;
import org.telbelor.greenpower.helpers.DebugHelper;
import org.telbelor.greenpower.mobiledata.MobileDataAdapter;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.notif.NotifAdapterSingleton;
import org.telbelor.greenpower.persistence.ServiceLifeCyclePersistenceStore;
import org.telbelor.greenpower2.R;

/**
 * Also acts as the share listener for the action bar's share provider, starting whatever target
 * the user picks.
 */
public class GreenPowerActivity extends Activity  implements ShareActionProvider.OnShareTargetSelectedListener {
    // Action for intent asking to refresh the information screen
    public static final String ACTION_UPDATE_INFOSCREEN = "org.telbelor.greenpower.intent.ACTION_UPDATE_INFOSCREEN";
    // Action for intent received when user wants to close any other screen
    // like the preferences screen.
    public static final String ACTION_CLOSE_ALL_SCREENS = "org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_SCREENS";
    // Action for intent received when user wants to close any other free screens
    // like the preferences screen.
    public static final String ACTION_CLOSE_ALL_FREE_SCREENS = "org.telbelor.greenpower.intent.ACTION_CLOSE_ALL_FREE_SCREENS";
    // Action for intent asking to restart this activity
    public static final String ACTION_RESTART_ACTIVITY = "org.telbelor.greenpower.intent.ACTION_RESTART_ACTIVITY";
    // Action for intent notifying of updated ads
    public static final String ACTION_UPDATE_ADS = "org.telbelor.greenpower.intent.ACTION_UPDATE_ADS";

    /**
     * Starts as the simple class name and has the display version appended in onCreate, so log
     * lines written before that point carry the shorter tag.
     */
    private String mTag = getClass().getSimpleName();
    
    /**
     * These five collaborators are assigned once in onCreate and read by every later callback, so
     * none of them may be used before onCreate runs.
     */
    private ConfigurationSingleton mConf;
    private PreferencesAdapterSingleton mPreferences;
    private ServiceLifeCyclePersistenceStore mPStore;
    private PowerAdapterSingleton mPowerAdapter;
    private MobileDataAdapter mMobileDataAdapter;

    /**
     * Null until startAndBindService runs; unbindService checks for null so onDestroy can run even
     * if onCreate stopped earlier.
     */
    private ServiceConnection mConnection;
    /**
     * Receives every options-menu selection and also starts the gauge screen when the battery tile
     * is tapped.
     */
    private MenuHandler mMenuHandler;
    
    // Background colors
    private static final int COLOR_INFO_DAY = R.drawable.colorlist_light_blue;
    /**
     * Every value here goes to setBackgroundResource, which accepts either a drawable or a color
     * resource, so drawable color lists and plain colors can be mixed. Paused tiles and disabled
     * tiles both use the same dark green drawable.
     */
    private static final int COLOR_INFO_OK = R.drawable.colorlist_light_green;
    private static final int COLOR_INFO_WARN = R.drawable.colorlist_light_orange;
    private static final int COLOR_INFO_ERR = R.color.red;
    private static final int COLOR_DISABLED = R.drawable.colorlist_dark_green;
    
    /**
     * Used for a feature that is not managed while the service is paused, as the darker form of
     * COLOR_INFO_WARN.
     */
    private static final int COLOR_INFO_WARN_DISABLED = R.color.dark_orange;
    private static final int COLOR_INFO_NIGHT =  R.drawable.colorlist_dark_blue;
    private static final int COLOR_INFO_PAUSE =  R.drawable.colorlist_dark_green;

    /**
     * Actions that only matter while the screen is visible; the filter is registered in onResume
     * and removed in onPause.
     */
    static final IntentFilter mVisibleFilter = new IntentFilter();
    static {
        mVisibleFilter.addAction(ACTION_RESTART_ACTIVITY);
        mVisibleFilter.addAction(ACTION_UPDATE_INFOSCREEN);
        mVisibleFilter.addAction(ACTION_UPDATE_ADS);
        mVisibleFilter.addAction(GreenPowerService.ACTION_UPDATE_WINDOW_BRIGHTNESS);
    }
    
    /**
     * Close requests must reach the activity even when it is in the background, so this filter
     * stays registered from onCreate to onDestroy.
     */
    static final IntentFilter mPermanentFilter = new IntentFilter();
    static {
        mPermanentFilter.addAction(ACTION_CLOSE_ALL_SCREENS);
        mPermanentFilter.addAction(ACTION_CLOSE_ALL_FREE_SCREENS);
    }
    
    /**
     * Read once in onCreate, so the mobile-data tile keeps the same supported or unsupported state
     * for the life of this instance.
     */
    private boolean mIsMobileDataSupported;
    /**
     * A fresh receiver is created on each onResume and set to null on each onPause.
     */
    private VisibleActivityBroadcastReceiver mVisibleReceiver;
    private PermanentActivityBroadcastReceiver mPermanentReceiver;
    /**
     * True only between onResume and onPause; read through isForeground.
     */
    private boolean mIsForeground;
    /**
     * Set in onCreateOptionsMenu; until then it is null, and updateActionBar's lookups throw and
     * are caught.
     */
    private Menu mMenu;

    // Simple rot13 encryption
    public static String rot13(String aText) {
        // Builds the result one character at a time; a null argument throws a NullPointerException
        // at aText.length(). Characters that match none of the letter ranges are copied unchanged.
        String result = "";
        for (int i = 0; i < aText.length(); i++) {
          char c = aText.charAt(i);
          // Lower-case letters rotate by 13 inside the alphabet: 'a' becomes 'n' and 'n' becomes
          // 'a', so applying the method twice gives back the input.
          if (c >= 'a' && c <= 'm') c += 13;
          else if (c >= 'n' && c <= 'z') c -= 13;
          else if (c >= 'A' && c <= 'M') c += 13;
          else if (c >= 'A' && c <= 'Z') c -= 13;
          result += c;
        }
        return result;
      }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework call must come first; the collaborators below are then fetched from this
        // context.
        super.onCreate(savedInstanceState);

        Log.i(mTag, "onCreate() locale at startup="+Locale.getDefault());
        
        mConf = ConfigurationSingleton.getInstance(this);        
        // mTag is extended only after mConf exists, because the version string comes from it.
        mTag += mConf.getDisplayVersion(); 
        mPreferences = PreferencesAdapterSingleton.getInstance(this);
        mPStore = new ServiceLifeCyclePersistenceStore(this);
        mPowerAdapter = PowerAdapterSingleton.getInstance(this);
        mMenuHandler = new MenuHandler(this);
        mMobileDataAdapter = MobileDataAdapterFactory.getMobileDataAdapter(this);

        LocaleAdapter localeAdapter = new LocaleAdapter(this);
        // updateLocale returns true when the locale it applied differs from the current one.
        // restart then finishes this instance and starts a new one, but the rest of onCreate still
        // runs on this finishing instance.
        if (localeAdapter.updateLocale(this)) {
            // Recreate the activity to update the string resources
            restart();
        }
        
        // Cached here, after the mobile data adapter has been created by the factory.
        mIsMobileDataSupported = mMobileDataAdapter.isMobileDataSupported();
        
        Log.i(mTag, new DebugHelper(this).dumpSettings(false, false));
        
     // register permanent receiver
        try {
            Log.v(mTag, "register mPermanentReceiver");
            mPermanentReceiver = new PermanentActivityBroadcastReceiver();
            // Registered here and removed in onDestroy, so the close actions finish the activity
            // even while it is stopped. A failure is only logged and mPermanentReceiver keeps its
            // new instance.
            registerReceiver(mPermanentReceiver, mPermanentFilter);
        } catch (Exception e) {
            Log.w(mTag, "onCreate() mPermanentReceiver exception: "+e, e);
        }

        // Runs before postVersionUpgrade and the service start, so the feature checks that follow
        // already see the added and removed features.
        if (mPreferences.isAppOfTheDay()) {
            addAllFeaturesAppOfTheDay();
        }
        
        // It may queue the release notes, rating or EULA dialogs and writes the stored version
        // code that the next launch compares against.
        postVersionUpgrade(); // must be before onResume
        
        // Done before any menu is created, so the overflow change is in place when
        // onCreateOptionsMenu first runs.
        getOverflowMenu();
        
        // Bound last, after preferences and features are settled; onServiceConnected redraws the
        // screen once the connection is made.
        startAndBindService();

        Log.i(mTag, "onCreate() end");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

// restart activity to update language
    protected void restart() {
        Log.v(mTag, "restart");
        try {
            // Rebuilds the menu from the current resources; a failure is logged and the restart
            // continues.
            invalidateOptionsMenu();
        } catch (Exception e) {
            Log.e(mTag, "invalidateOptionsMenu exception: "+e.getMessage(), e);
        }
        // finish is called before the new instance is started; both use this class, so a subclass
        // restarts as itself.
        finish();
        Intent myIntent = new Intent(this, getClass());
        startActivity(myIntent);
    }

    private void postVersionUpgrade() {
        //============================================
        //CASE THERE IS A NEW VERSION, SHOW RELEASE LOG
        //============================================
        try {
            // The installed version code comes from the package manager; NameNotFoundException is
            // the only checked failure and skips all steps below.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA);
            int newVersionCode = pInfo.versionCode;
            if (newVersionCode == 0) newVersionCode = 1; // 0 is considered as "never launched" 
            int storedVersionCode = mPreferences.getStoredVersionCode();
            Log.i(mTag, "newVersionCode="+newVersionCode+ ", storedVersionCode="+storedVersionCode) ;
            // A stored value of 0 marks a first launch: neither the upgrade branch nor the rating
            // branch runs, and the initial settings section below applies instead. Example: stored
            // 5 and installed 6 takes the upgrade branch; stored 6 and installed 6 takes the
            // rating branch.
            if (storedVersionCode != 0) {
                if (newVersionCode != storedVersionCode) {
                    // Reset ratepopupshown time
                    mPreferences.setRatePopupShownTimeMillis(System.currentTimeMillis());
                    // This flag is the only gate that lets the rating popup appear later, so a
                    // fresh install that never upgrades never gets the rating dialog.
                    mPreferences.setAppUpgraded(true);
                    // Show release log
                    if (mConf.hasFeature(ConfigurationSingleton.Feature.SHOW_RELEASE_LOG))
                        showDialog(DialogBuilder.ID_DIALOG_RELEASE_NOTES);
                }
                else {
                    //============================================
                    //CASE THERE IS NO FURTHER VERSION, SHOW RATE POP-UP (IF IT HAS BEEN SHOWN SINCE 48 H)
                    //============================================

                    // Note: should show the rating popup only if a version was
                    // already insalled, not if the app is being installed for the first time
                    long elapsed = System.currentTimeMillis() - mPreferences.getRatePopupShownTimeMillis();
                    // All three conditions must hold: the delay has passed since the last shown
                    // time, the user has not opted out, and an upgrade has happened. Showing the
                    // popup resets the shown time, so the next popup needs another full delay.
                    if (elapsed > PreferencesAdapterSingleton.DELAY_SHOW_RATE_POPUP_MILLI
                            && ! mPreferences.isRatePopupDontShow()
                            && mPreferences.isAppUpgraded()) {
                        mPreferences.setRatePopupShownTimeMillis(System.currentTimeMillis());
                        showDialog(DialogBuilder.ID_DIALOG_PLEASE_RATE);
                    }
                }
            }
            
            //============================================
            //EULA/TERMS OF SERVICE
            //============================================
            if (! mPreferences.isApprovedEula()) {
                // User has not approved EULA
                if (!  mConf.hasFeature(ConfigurationSingleton.Feature.NO_ONLINE_LINKS) )
                    showDialog(DialogBuilder.ID_DIALOG_EULA);
                else {
                    // No online links: auto approve
                    mPreferences.setApprovedEula(true);
                }
            }
            
            
            //============================================
            //INITIAL SETTINGS
            //============================================
            if (storedVersionCode == 0) {
                // Disable manage apn if mobile data is off
                if (! mMobileDataAdapter.isMobileDataConnected()) {
                    // On a first launch with mobile data not connected, APN management and its
                    // related notification are both switched off.
                    mPreferences.setManageAPN(false);
                    mPreferences.setDisplayNotifApnNotManaged(false);
                }                
                // Starts the rating delay at install time, so the delay counts from first launch.
                mPreferences.setRatePopupShownTimeMillis(System.currentTimeMillis());
                
                // HTC "pyramid" devices use the APN toggle method
                if ("HTC".equalsIgnoreCase(Build.MANUFACTURER) && "pyramid".equalsIgnoreCase(Build.DEVICE)) {
                    mPreferences.setMobileDataToggleMethod(PreferencesAdapterSingleton.MobileDataToggleMethod.APN);
                }
            }
            
            // Runs on every launch, not only on first launch or upgrade.
            mPreferences.checkWifiScreenOffPolicy_Samsung();
            
            // update storedVersionCode last
            mPreferences.setStoredVersionCode(newVersionCode);
            // The stored code is written after the first-launch section, which must still see the
            // old 0; writing it earlier would make every launch skip the initial settings.
            Log.v(mTag, "setStoredVersionCode:"+newVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // On this failure nothing is stored, so the same comparison repeats on the next
            // launch.
            Log.e(mTag, "Exception: "+e.getMessage(), e);
        }
    }
    
    /**
     * Unlocks a fixed set of paid features and removes the purchase, premium and free or pro
     * presence checks, so menus and tiles drawn after this call treat the app as fully unlocked.
     */
    private void addAllFeaturesAppOfTheDay() {
        FeaturesAdapter.add(ConfigurationSingleton.Feature.WIDGET);
        FeaturesAdapter.add(ConfigurationSingleton.Feature.NIGHT_MODE);
        FeaturesAdapter.add(ConfigurationSingleton.Feature.APPS);
        FeaturesAdapter.remove(ConfigurationSingleton.Feature.GET_PREMIUM);
        FeaturesAdapter.add(ConfigurationSingleton.Feature.CUSTOM_NOTIF);
        FeaturesAdapter.remove(ConfigurationSingleton.Feature.PURCHASE_FEATURES);
        FeaturesAdapter.remove(ConfigurationSingleton.Feature.CHECK_FREE_PRESENT);
        FeaturesAdapter.remove(ConfigurationSingleton.Feature.CHECK_PRO_PRESENT);
        FeaturesAdapter.add(ConfigurationSingleton.Feature.LOCATION_BASED_WIFI);
        // Sends the close-all-preference-screens action, then refreshes the notification so both
        // reflect the changed feature set.
        sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_CLOSE_ALL_PREF_SCREENS));
        // Update notification to reflect the added features
        NotifAdapterSingleton.getInstance(getApplicationContext()).updateNotification(true);
    }

    private void checkTrialExpired() {
        // Only applies once the EULA is approved and the build has the TRIAL feature, so the EULA
        // dialog from postVersionUpgrade comes before any trial dialog.
        if (mPreferences.isApprovedEula() && mConf.hasFeature(ConfigurationSingleton.Feature.TRIAL)) {
            if (mConf.isTrialExpired()) {
                Log.e(mTag, "Trial expired");
                mPreferences.setBootStartup(false);
                // Boot startup is turned off before the dialog is requested; showDialog routes the
                // id through onCreateDialog to DialogBuilder.
                showDialog(10);
            } else if (mPreferences.isMustShowTrialPopup()) {
                Log.e(mTag, "Need to show popup");
                // The popup is marked as shown before it appears, so isMustShowTrialPopup governs
                // how often it comes back.
                mPreferences.setTrialPopupShown();
                showDialog(21);
            }
        }
    }
    
    private void checkIfProInstalled() {
        // Check if pro version is installed
        if (mConf.hasFeature(ConfigurationSingleton.Feature.CHECK_PRO_PRESENT)
                && ConfigurationSingleton.isProInstalled(this)) {
            // Remove auto start at boot
            mPreferences.setBootStartup(false);
            // Runs on every onResume, so while the pro package is present and the feature is set,
            // boot startup is cleared and the dialog is requested again on each resume.
            showDialog(5);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(mTag, "onDestroy()"); 
        super.onDestroy();
        // Unbinds after super.onDestroy; errors such as not being bound are caught inside
        // unbindService.
        unbindService(); // bind should be called in onCreate
        
        // unregister receiver
        try {
            Log.v(mTag, "unregister mPermanentReceiver");
            // Pairs with the registration in onCreate; if that registration had failed, the
            // resulting exception is only logged.
            unregisterReceiver(mPermanentReceiver);
            mPermanentReceiver = null;
        } catch (Exception e) {
            Log.w(mTag, "onPause() unregister mPermanentReceiver exception: "+e, e);
        }
    }

    @Override
    protected void onResume() {
        Log.i(mTag, "onResume()"); 
        super.onResume();
        // Set before the checks and the redraw, so anything that calls isForeground during them
        // already sees true.
        mIsForeground = true;
        checkIfProInstalled();
        checkTrialExpired();
        // Asks the framework to rebuild the menu so its pause and resume items and
        // feature-dependent entries follow any change made while the screen was away.
        invalidateOptionsMenu();
        // Rebuilds the whole layout on every resume from current preferences and service state.
        updateInformationScreen();
        
        // update notification
        Intent svc = new Intent(this, GreenPowerService.class);
        svc.setAction(GreenPowerService.ACTION_NOTIFICATION_UPDATE);
        // Sends the notification update action to the service; startService delivers it whether or
        // not the service is already running.
        startService(svc);
        
        // register receiver
        try {
            Log.v(mTag, "register mVisibleReceiver");
            mVisibleReceiver = new VisibleActivityBroadcastReceiver();
            // The receiver exists only while resumed, so refresh, restart and brightness
            // broadcasts sent while the screen is hidden are not received; the full redraw on the
            // next onResume picks up any changes.
            registerReceiver(mVisibleReceiver, mVisibleFilter);
        } catch (Exception e) {
            Log.w(mTag, "onResume() mReceiver exception: "+e, e);
        }

        Log.i(mTag, "onResume() end"); 
    }

    @Override
    protected void onPause() {
        Log.i(mTag, "onPause()"); 
        super.onPause();
        // Cleared before unregistering, so isForeground is false from here on.
        mIsForeground = false;
        
        // unregister receiver
        try {
            Log.v(mTag, "unregisterReceiver");
            // Set to null after removal so a later resume starts with a new receiver.
            unregisterReceiver(mVisibleReceiver);
            mVisibleReceiver = null;
        } catch (Exception e) {
            Log.w(mTag, "onPause() unregisterReceiver exception: "+e, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(mTag, "onCreateOptionsMenu");
        // Kept for updateActionBar, which toggles the pause and resume items on this menu.
        mMenu = menu;
        
        MenuInflater inflater = getMenuInflater();
        // Inflation order sets the order of the items; share, get-premium and help entries are
        // added only when their feature flags allow.
        inflater.inflate(R.menu.options_pause, menu);
        inflater.inflate(R.menu.options_gauge, menu);
        if (! mConf.hasFeature(ConfigurationSingleton.Feature.NO_SHARE)) {
            inflater.inflate(R.menu.options_share, menu);
        }
        if (mConf.hasFeature(ConfigurationSingleton.Feature.GET_PREMIUM) ) {
            inflater.inflate(R.menu.options_get_premium, menu);
        }
        inflater.inflate(R.menu.options_about, menu);
        if (!  mConf.hasFeature(ConfigurationSingleton.Feature.NO_ONLINE_LINKS) ) {
            inflater.inflate(R.menu.options_help_and_forum, menu);
        }
        inflater.inflate(R.menu.options_exit, menu);
        // Called here because the menu exists only now, so the pause and resume items can be shown
        // or hidden right away.
        updateActionBar();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(mTag, "onOptionsItemSelected(): " + item.getItemId() + ", " + item.getTitle());
        mMenuHandler.handleMenuItem(item);
        // Returning false lets the framework continue its normal handling after MenuHandler acts
        // on the item.
        return false;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id passed to showDialog in this class ends up here and is built by DialogBuilder.
        Dialog dialog = new DialogBuilder(this).createDialog(id);
        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(mTag, "onActivityResult():"+resultCode);
        // A stop result from a child screen closes this activity too.
        if (resultCode == MenuHandler.RESULT_ACTIVITY_STOP) {
            // The request code is not checked; every child screen here is started with request
            // code 0.
            Log.d(mTag, "finish !!!");
            finish();                
        }
    }
    
    private void updateActionBar() {
        Log.d(mTag, "updateActionBar()"); 
            // The title and logo setting run outside the try, so a missing action bar would throw
            // from this method.
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayUseLogoEnabled(false);
        try {
            // Exactly one of the pause and resume items is shown, chosen from the persisted paused
            // flag; before the menu exists mMenu is null and the exception is caught and logged.
            MenuItem itemPause = mMenu.findItem(R.id.menu_pause_service);
            MenuItem itemResume = mMenu.findItem(R.id.menu_resume_service);
            boolean paused = mPStore.isServicePaused();
            itemPause.setVisible(!paused); 
            itemResume.setVisible(paused);
        } catch (Exception e) {
            Log.i(mTag, "Exception: "+e.getMessage());
        }
    }

    /**
     * Rebuilds the screen from scratch: setContentView replaces every view, so each tile's text,
     * color and click listener is set again on every call. It is called from onResume, from the
     * service connection and from the refresh broadcast.
     */
    public void updateInformationScreen() {

        Log.d(mTag, "updateInformationScreen()");
        
        // Update content
        setContentView(R.layout.layout_main);
        
        updateActionBar();
        
        //###################
        // Display mode
        //###################
        TextView tvMode = (TextView)findViewById(R.id.text_mode);
        // Pause takes priority over day or night; the day and night choice is made only when the
        // service is not paused.
        if (mPStore.isServicePaused()) {
            tvMode.setText(getString(R.string.metro_mode_pause));
            tvMode.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icg_main_paused, 0, 0);
            tvMode.setBackgroundResource(COLOR_INFO_PAUSE);
        } else if (mPreferences.isDay()) {
            tvMode.setText(getString(R.string.metro_mode_day));
            tvMode.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icg_main_day_big, 0, 0);
            tvMode.setBackgroundResource(COLOR_INFO_DAY);
        } else {
            tvMode.setText(getString(R.string.metro_mode_night));
            tvMode.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icg_main_night_big, 0, 0);
            tvMode.setBackgroundResource(COLOR_INFO_NIGHT);
        }
        
      
        //###################
        // Battery
        //###################

        TextView textBatteryLevel = (TextView)findViewById(R.id.text_battery_level);
        // The text comes from the power adapter as-is; the number below only picks the background
        // color.
        textBatteryLevel.setText(mPowerAdapter.getBatteryLevelStr());
        ViewGroup llBattery = (ViewGroup)findViewById(R.id.layout_battery);
        int batteryLevel =  mPowerAdapter.getBatteryLevel();
        // A negative level is treated as unknown and gets the OK color. Otherwise 15 or less is
        // red, 16 to 30 is orange and above 30 is green; for example a level of 20 shows orange.
        if (batteryLevel < 0) {
            llBattery.setBackgroundResource(COLOR_INFO_OK);
        } else if (batteryLevel <= 15) {
            llBattery.setBackgroundResource(COLOR_INFO_ERR);
        } else if (batteryLevel <= 30) {
            llBattery.setBackgroundResource(COLOR_INFO_WARN);
        } else {
            llBattery.setBackgroundResource(COLOR_INFO_OK);
        }
        // Tapping the battery tile opens the gauge screen through MenuHandler.
        findViewById(R.id.layout_battery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MenuHandler.startActivityGauge(GreenPowerActivity.this);
            }
        });

        //###################
        // Pause toggle
        //###################
        tvMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode tile does not change state itself; it sends the pause-pressed action to
                // the service, which is expected to broadcast a refresh afterwards.
                Intent svc = new Intent(GreenPowerActivity.this, GreenPowerService.class);
                svc.setAction(GreenPowerService.ACTION_MENU_PAUSE_PRESSED);

                startService(svc);
            }
        });

        //###################
        // Settings
        //###################
        ImageView imageSettings = (ImageView)findViewById(R.id.image_settings);
        imageSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tile opens the same preference activity with a different boolean extra that
                // selects which settings section to show.
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_OTHER_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        // textColor, bgColorRes and text are shared by all tiles below; each tile branch assigns
        // them before they are applied to that tile.
        int textColor = Color.WHITE;
        int bgColorRes = 0;
        String text;


        //###################
        // WIFI
        //###################
        TextView tvNotif = (TextView)findViewById(R.id.text_notif_wifi);
        // Same rule as the tiles below: a managed feature shows the pause or OK color, an
        // unmanaged one shows the warning color, darker when the service is paused.
        if (mPreferences.isManageWifi()) {
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_PAUSE;
                text = getString(R.string.metro_notif_wifi_manage_pause);
            } else {
                bgColorRes = COLOR_INFO_OK;
                text = getString(R.string.metro_notif_wifi_manage);
            }
        } else {
            text = getString(R.string.metro_notif_wifi_manage_not);
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_WARN_DISABLED;
            } else
             bgColorRes = COLOR_INFO_WARN;
        }
        
        
        // Set color
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setText(text);
        tvNotif.setTextColor(textColor);

        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_WIFI_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        
        //###################
        // Mobile Data
        //###################
        textColor = Color.WHITE;
        // Unsupported mobile data is checked first and overrides the APN preference, using the
        // disabled color with no pause variant.
        tvNotif = (TextView)findViewById(R.id.text_notif_data);
        if (! mIsMobileDataSupported) {
            text = getString(R.string.metro_notif_data_not_supported);
            bgColorRes = COLOR_DISABLED;
        } else if (mPreferences.isManageAPN()) {
            if (mPStore.isServicePaused()) {
                text = getString(R.string.metro_notif_data_manage_pause);
                bgColorRes = COLOR_INFO_PAUSE;
            } else {
                text = getString(R.string.metro_notif_data_manage);
                bgColorRes = COLOR_INFO_OK;
            }
        } else {
            text = getString(R.string.metro_notif_data_manage_not);
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_WARN_DISABLED;
            } else
                bgColorRes = COLOR_INFO_WARN;
        }
        
        // set color
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setText(text);
        tvNotif.setTextColor(textColor);

        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_MOBILE_DATA_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        //###################
        // Bluetooth
        //###################
        textColor = Color.WHITE;
        tvNotif = (TextView)findViewById(R.id.text_notif_bt);
        
        // When the build lacks the BLUETOOTH feature the tile says the feature is locked, whatever
        // the Bluetooth preference holds.
        if (! mConf.hasFeature(ConfigurationSingleton.Feature.BLUETOOTH)) {
            text = getString(R.string.metro_notif_bt_manage_not) + "\n" + getString(R.string.feature_locked);
            bgColorRes = COLOR_DISABLED;
        } else if (mPreferences.isManageBluetooth()) {
            if (mPStore.isServicePaused()) {
                text = getString(R.string.metro_notif_bt_manage_pause);
                bgColorRes = COLOR_INFO_PAUSE;
            } else {
                text = getString(R.string.metro_notif_bt_manage);
                bgColorRes = COLOR_INFO_OK;
            }
        } else {
            text = getString(R.string.metro_notif_bt_manage_not);
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_WARN_DISABLED;
            } else
                bgColorRes = COLOR_INFO_WARN;
        }
        
        // Here the listener is set before the colors, which has no effect on the result since both
        // act on the same view.
        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_BT_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        // set color
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setText(text);
        tvNotif.setTextColor(textColor);

        //###################
        // GPS
        //###################
        textColor = Color.WHITE;
        tvNotif = (TextView)findViewById(R.id.text_notif_gps);
        
        // Remove GPS
        if (mConf.hasFeature(ConfigurationSingleton.Feature.REMOVE_GPS)) {
            // Turn gps off
            mPreferences.setManageGPS(false);
            // With REMOVE_GPS the GPS preference is written to false on every redraw and the tile
            // is hidden; the background and text set below still carry the Bluetooth tile's values
            // but are not seen while the view is gone.
            tvNotif.setVisibility(View.GONE);
        } else {
            if (mPreferences.isManageGPS()) {
                if (mPStore.isServicePaused()) {
                    bgColorRes = COLOR_INFO_PAUSE;
                    text = getString(R.string.metro_notif_gps_manage_pause);
                } else {
                    bgColorRes = COLOR_INFO_OK;
                    text = getString(R.string.metro_notif_gps_manage);
                }
            } else {
                text = getString(R.string.metro_notif_gps_manage_not);
                if (mPStore.isServicePaused()) {
                    bgColorRes = COLOR_INFO_WARN_DISABLED;
                } else
                    bgColorRes = COLOR_INFO_WARN;
            }
        }

        // set color
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setText(text);
        tvNotif.setTextColor(textColor);

        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_GPS_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });
        
        //###################
        // Apps
        //###################
        textColor = Color.WHITE;
        tvNotif = (TextView)findViewById(R.id.text_notif_apps);
        // Locked apps are reported like locked Bluetooth: fixed text plus the locked notice and
        // the disabled color.
        if (! mConf.hasFeature(ConfigurationSingleton.Feature.APPS)) {
            text = getString(R.string.metro_notif_apps_not) + "\n" + getString(R.string.feature_locked);
            bgColorRes = COLOR_DISABLED;
        } else if (mPreferences.isEnableApps()) {
            if (mPStore.isServicePaused()) {
                text = getString(R.string.metro_notif_apps_pause);
                bgColorRes = COLOR_INFO_PAUSE;
            } else {
                text = getString(R.string.metro_notif_apps);
                bgColorRes = COLOR_INFO_OK;
            }
        } else {
            text = getString(R.string.metro_notif_apps_not);
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_WARN_DISABLED;
            } else
              bgColorRes = COLOR_INFO_WARN;
        }
        
        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_APPS_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        // set color
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setText(text);
        tvNotif.setTextColor(textColor);

        //###################
        // Sync
        //###################
        textColor = Color.WHITE;
        tvNotif = (TextView)findViewById(R.id.text_notif_sync);
        // Sync and traffic tiles have no feature lock, only the managed, paused and unmanaged
        // cases.
        if (mPreferences.isSyncForce()) {
            if (mPStore.isServicePaused()) {
                text = getString(R.string.metro_notif_sync_pause);
                bgColorRes = COLOR_INFO_PAUSE;
            } else {
                text = getString(R.string.metro_notif_sync);
                bgColorRes = COLOR_INFO_OK;
            }
        } else {
            text = getString(R.string.metro_notif_sync_not);
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_WARN_DISABLED;
            } else
              bgColorRes = COLOR_INFO_WARN;
        }
        tvNotif.setText(text);
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setTextColor(textColor);

        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_SYNC_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        /**********************************************************/
        // Traffic
        /**********************************************************/
        textColor = Color.WHITE;
        tvNotif = (TextView)findViewById(R.id.text_notif_traffic);
        if (mPreferences.isCheckTraffic()) {
            if (mPStore.isServicePaused()) {
                text = getString(R.string.metro_notif_traffic_pause);
                bgColorRes = COLOR_INFO_PAUSE;
            } else {
                text = getString(R.string.metro_notif_traffic);
                bgColorRes = COLOR_INFO_OK;
            }
        } else {
            text = getString(R.string.metro_notif_traffic_not);
            if (mPStore.isServicePaused()) {
                bgColorRes = COLOR_INFO_WARN_DISABLED;
            } else
              bgColorRes = COLOR_INFO_WARN;
        }
        tvNotif.setText(text);
        tvNotif.setBackgroundResource(bgColorRes);
        tvNotif.setTextColor(textColor);

        tvNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_TRAFFIC_SETTINGS, true);
                startActivityForResult(intent, 0);
            }
        });

        //###################
        // Day mode
        //###################
        Schedule schedule = mPreferences.getCurrentSchedule();
        // Both schedules are fetched once and reused by the day and night tiles.
        Schedule commonSchedule = mPreferences.getCommonSchedule();
        // Without night mode available and enabled, the day tile reports the full day, 00:00 to
        // 24:00.
        if (mConf.hasFeature(ConfigurationSingleton.Feature.NIGHT_MODE) && mPreferences.isEnableNight()) {
            text = Schedule.getSummaryStr(schedule, commonSchedule, false, true);
        } else {
            text = "00:00 - 24:00";
        }
        // Stay off wins over stay on; only when neither is set are the on and off durations shown,
        // formatted by formatTimeMilli.
        if (mPreferences.isStayOffDay()) {
            text += "\n" + getString(R.string.pref_stay_off);
        } else if (mPreferences.isStayOnDay()) {
            text += "\n" + getString(R.string.pref_stay_on);
        } else {
            text += "\n" + getString(R.string.main_settings_on) + " " 
                    + formatTimeMilli(mPreferences.getWirelessOnDurationMilliDay()) 
                    + " - " 
                    + getString(R.string.main_settings_off)
                    + " " + formatTimeMilli(mPreferences.getWirelessOffDurationMilliDay());
        }
        if (mPreferences.isWirelessOnIfPowerOnDay()) {
            text += "\n" + getString(R.string.main_settings_keep_power_on);
        }
        // Each screen toggle policy except those listed adds no line.
        if (mPreferences.screenTogglePolicyDay() == PreferencesAdapterSingleton.ScreenTogglePolicy.UNLOCK) {
            text += "\n" + getString(R.string.main_settings_keep_if_unlocked);
        } else if (mPreferences.screenTogglePolicyDay() == PreferencesAdapterSingleton.ScreenTogglePolicy.UNLOCK_TIMEOUT) {
            text += "\n" + getString(R.string.main_settings_keep_if_unlocked_or_timeout);
        } else if (mPreferences.screenTogglePolicyDay() == PreferencesAdapterSingleton.ScreenTogglePolicy.ON) {
            text += "\n" + getString(R.string.main_settings_keep_screen_on);
        }
        // Set text
        TextView tvDay = (TextView)findViewById(R.id.text_day);
        tvDay.setText(text);
        // The day tile always uses the OK color, unlike the night tile, which can show as
        // disabled.
        tvDay.setBackgroundResource(COLOR_INFO_OK);
        tvDay.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_DAY_SETTINGS, true);
                startActivityForResult(intent, 0); 
            }
        });
        
        
        //###################
        // Night mode
        //###################
        bgColorRes = COLOR_INFO_OK;
        // bgColorRes is reset to OK first, so only the locked and disabled branches change it.
        if (! mConf.hasFeature(ConfigurationSingleton.Feature.NIGHT_MODE)) {
            text = getString(R.string.feature_locked);
            bgColorRes = COLOR_DISABLED;
        } else if (! mPreferences.isEnableNight()) {
            text = getString(R.string.main_settings_night_disabled);
            bgColorRes = COLOR_DISABLED;
        } else {
            text = Schedule.getSummaryStr(schedule, commonSchedule, true, true);
            // All-off mode replaces the whole wireless section: airplane mode or all-off is
            // reported, and the stay, duration, power and screen lines are skipped.
            if (mPreferences.isNightAllOff()) {
                if (mPreferences.isAirplaneModeAtNight()) {
                    text += "\n" + getString(R.string.main_settings_night_airplane);
                } else {
                    text += "\n" + getString(R.string.main_settings_night_all_off);
                }
            } else {
                // MANAGE Wifi
                if (mPreferences.isStayOffNight()) {
                    // Same order of checks as the day tile, using the night preferences.
                    text += "\n" + getString(R.string.pref_stay_off);
                } else if (mPreferences.isStayOnNight()) {
                    text += "\n" + getString(R.string.pref_stay_on);
                } else {
                    text += "\n" + getString(R.string.main_settings_on) + " " 
                            + formatTimeMilli(mPreferences.getWirelessOnDurationMilliNight()) 
                            + " - " 
                            + getString(R.string.main_settings_off)
                            + " " + formatTimeMilli(mPreferences.getWirelessOffDurationMilliNight());
                }
                if (mPreferences.isWirelessOnIfPowerOnNight()) {
                    text += "\n" + getString(R.string.main_settings_keep_power_on);
                }
                if (mPreferences.screenTogglePolicyNight() == PreferencesAdapterSingleton.ScreenTogglePolicy.UNLOCK) {
                    text += "\n" + getString(R.string.main_settings_keep_if_unlocked);
                } else if (mPreferences.screenTogglePolicyNight() == PreferencesAdapterSingleton.ScreenTogglePolicy.UNLOCK_TIMEOUT) {
                    text += "\n" + getString(R.string.main_settings_keep_if_unlocked_or_timeout);
                } else if (mPreferences.screenTogglePolicyNight() == PreferencesAdapterSingleton.ScreenTogglePolicy.ON) {
                    text += "\n" + getString(R.string.main_settings_keep_screen_on);
                }
            }
        }
        // Set text    
        TextView tvNight = (TextView)findViewById(R.id.text_night);
        // Set last so the color from the branch above applies.
        tvNight.setBackgroundResource(bgColorRes);
        tvNight.setText(text);
        tvNight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GreenPowerActivity.this, GreenPowerPreferenceActivity.class);
                intent.putExtra(PreferencesAdapterSingleton.KEY_NIGHT_SETTINGS, true);
                startActivityForResult(intent, 0); 
            }
        });
    }

    
    /**
     * Splits milliseconds into whole hours, minutes and seconds and appends each non-zero part
     * with its unit string. Example: 3,725,000 ms gives 62.08 minutes, so hour 1, min 2 and sec
     * floor(3725 - 62*60) = 5. An input of 0 returns an empty string.
     */
    private String formatTimeMilli(long time) {
        double minutes = time/1000D/60.0D;
        int hour = (int)Math.floor(minutes/60.0D);
        // The remainder keeps minutes in 0 to 59 after the hours are removed, and the cast drops
        // the fractional part.
        int min = (int)(minutes%60);
        // Seconds are what is left after subtracting whole hours and minutes, counted in seconds.
        int sec = (int)Math.floor(time/1000D-(hour*60D+min)*60D);
        String result = "";
        if (hour > 0) {
            result += "" + hour + getString(R.string.pref_duration_hour) ;
        }
        if (min > 0) {
            result += "" + min + getString(R.string.pref_duration_min);
        }
        if (sec > 0) {
            result += "" + sec + getString(R.string.pref_duration_sec);
        }
        return result;
    }
    
    /**
     * Format bytes per second.
     */
    private String formatBytesPerSec(long bytesPerSec) {
        String result = "";
        // From 1000 up the value is divided by 1000.0 and printed as a double with the kilobyte
        // unit, so 1500 gives 1.5; below that the raw count is used with the byte unit.
        if (bytesPerSec >= 1000L) {
            result += ""+ (bytesPerSec/1000.0) + getString(R.string.pref_duration_kbytes);
        } else {
            result += "" + bytesPerSec + getString(R.string.pref_duration_bytes);
        }
        return result;
    }
    
    //########################################
    // SERVICE
    //########################################

    /**
     * Connect to service and start it if needed.
     */
    private void startAndBindService() {
        Log.i(mTag, "bindService()");
        // Checked before binding so the decision to start the service reflects its state before
        // this activity touched it.
        boolean isServiceRunning = isServiceRunning();
        Log.i(mTag, "isServiceRunning: "+isServiceRunning);
        
        Intent svc = new Intent(this, GreenPowerService.class);
        // Only the connect callback acts, by redrawing the screen; nothing is cleared when the
        // service disconnects.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder iBinder) {
                Log.i(mTag, "onServiceConnected()"); 
                updateInformationScreen();
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };
        Log.i(mTag, "binding...");
        // Flags 0 means the bind does not create the service; the connection forms once the
        // service is running, whether already running or started below.
        bindService(svc, mConnection, 0);
        // A running service is not sent the started-by-activity action, so that action only
        // reaches a newly started service.
        if (! isServiceRunning) {
            svc.setAction(GreenPowerService.ACTION_STARTED_BY_ACTIVITY);
            startService(svc);
        }
        // startService is asynchronous, so this second check may still report false right after a
        // start.
        Log.i(mTag, "isServiceRunning: "+isServiceRunning());
    }
    
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans running services for a class name equal to GreenPowerService; Integer.MAX_VALUE
        // asks for the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GreenPowerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Do not forget to unbindService!
     */
    private void unbindService() {
        Log.i(mTag, "unbindService()"); 
        try {
            // Calls the framework overload that takes the connection; unbinding a connection that
            // was never bound throws, and that is caught and logged.
            if (mConnection != null)
                unbindService(mConnection);
        } catch (Exception ex) {
            Log.w(mTag, "Exception unbinding service: "+ex);
        }
    }
    
    /**
     * Lets other code ask whether the screen is between onResume and onPause.
     */
    public boolean isForeground() {
        Log.v(mTag, "isForeground()");
        return this.mIsForeground;
    }
    
    /**
     * Visible broadcast reciever
     *
     */
    private class VisibleActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.v(mTag, "VisibleActivityBroadcastReceiver: " + action);
            	// Refresh redraws the screen, restart recreates the activity, and brightness
            	// applies the display adapter's value to this window; any other action in the
            	// filter is only logged.
            	if (ACTION_UPDATE_INFOSCREEN.equals(action)) {
                    updateInformationScreen();
                } else if (ACTION_RESTART_ACTIVITY.equals(action)) {
                    restart();
                } else if (GreenPowerService.ACTION_UPDATE_WINDOW_BRIGHTNESS.equals(action)) {
                    // A new DisplayAdapter is created for each broadcast and applied to this
                    // activity's own window.
                    new DisplayAdapter(GreenPowerActivity.this).updateCurrentWindowBrigthness(GreenPowerActivity.this);
                }
            } catch (Exception e) {
                Log.w(mTag, "VisibleActivityBroadcastReceiver exception: "+e, e);
            }
        }
    }
    
    /**
     * Permanent broadcast reciever
     *
     */
    private class PermanentActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.v(mTag, "PermanentActivityBroadcastReceiver: " + action);
                // Close-all always finishes; close-all-free finishes only in builds with
                // CHECK_PRO_PRESENT, so other builds ignore it.
                if (ACTION_CLOSE_ALL_SCREENS.equals(action)) {
                    finish();
                } else if (ACTION_CLOSE_ALL_FREE_SCREENS.equals(action)
                        // finish only when checking for pro
                        && mConf.hasFeature(ConfigurationSingleton.Feature.CHECK_PRO_PRESENT)) {
                    finish();
                }
            } catch (Exception e) {
                Log.w(mTag, "PermanentActivityBroadcastReceiver exception: "+e, e);
            }
        }
    }
    
    @Override
    public boolean onShareTargetSelected(ShareActionProvider source,
            Intent intent) {
        // Starts the chosen share target directly; returning true tells the provider that this
        // method handled the launch.
        startActivity(intent);
        return true;
    }

    @Override 
    public void onConfigurationChanged(Configuration newConfig) {
        // This callback only runs for configuration changes the activity is declared to handle
        // itself; it logs them and changes nothing else.
        super.onConfigurationChanged(newConfig);
        Log.e(mTag, "onConfigurationChanged");
    }
    
    /**
     * Force showing the menu overflow in the action bar even if the device
     * has a menu button.
     */
    private void getOverflowMenu() {
        // The action bar shows its overflow button only when the device reports no permanent menu
        // key, so the cached value inside ViewConfiguration is forced to false.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is private to the framework class, so it is looked up by name through
            // reflection on the instance returned for this context.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                // setAccessible is needed because the field is private; setBoolean then writes
                // false into the shared configuration object.
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // If the field cannot be found or written, the error is logged and the menu keeps its
            // default behavior.
            Log.w(mTag, "getOverflowMenu exception: " + e.getMessage());
        }
    }
}
