/*
 * Maps integer dialog ids to built Dialog objects for the activity given at construction, and
 * offers a static id-to-name lookup for logging. createDialog is the entry point: it either
 * constructs one of the package's Dialog subclasses directly or delegates to a private builder
 * that assembles an AlertDialog or a layout-based Dialog. The Premium and trial builders read
 * market URLs, image ids and listener class names from the ConfigurationSingleton held in mConf,
 * and attach click listeners created by reflection. The 11xx notification ids go to
 * createDialogNotif, which turns one notification into a plain text dialog.
 */
package org.telbelor.greenpower.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.dialog.listener.MarketOnClickListener;
import org.telbelor.greenpower.helpers.DebugHelper;
import org.telbelor.greenpower.helpers.EmailHelper;
import org.telbelor.greenpower.notif.Notif;
import org.telbelor.greenpower.notif.NotifFactory;
import org.telbelor.greenpower2.R;

/**
 * Class used to build all the dialogs.
 */
public class DialogBuilder {
    /**
     * Log tag taken from the runtime class's simple name, so a subclass would log under its own
     * name.
     */
    private String mTag = getClass().getSimpleName();
    /**
     * Activity every dialog is built on; also used to read strings, start the market intent, stop
     * the service and send broadcasts.
     */
    private Activity mActivity;
    /**
     * Source of market URLs, image resources, listener class names and the number of trial days
     * left.
     */
    private ConfigurationSingleton mConf;

    // Dialogs list
    public static final int ID_DIALOG_ABOUT = 1;
    public static final int ID_DIALOG_STOP = 2;
    public static final int ID_DIALOG_APN_SUPPORT = 3;
    public static final int ID_DIALOG_FREE_CHECK_PRO = 5;
    public static final int ID_DIALOG_GET_PREMIUM = 6;
    public static final int ID_DIALOG_RELEASE_NOTES = 7;

    public static final int ID_DIALOG_CHECK_TRIAL_EXPIRED = 10;

    public static final int ID_DIALOG_EULA = 12;
    public static final int ID_DIALOG_RESET_SETTINGS = 13;
    public static final int ID_DIALOG_BACKUP_SETTINGS = 14;
    public static final int ID_DIALOG_RESTORE_SETTINGS = 15;

    public static final int ID_DIALOG_PLEASE_RATE = 17;
    public static final int ID_DIALOG_NO_ROOT = 18;
    public static final int ID_DIALOG_BUSY_BOX = 19;
    public static final int ID_DIALOG_PAUSE = 20;
    public static final int ID_DIALOG_TRIAL_REMINDER = 21;
    public static final int ID_DIALOG_APP_OF_THE_DAY = 22;

    // Notification dialogs: 1000 + the notification id
    public static final int ID_DIALOG_NOTIF_WIFI_MANUALLY_DISABLED = 1100;
    public static final int ID_DIALOG_NOTIF_APN_NOT_MANAGED = 1101;
    public static final int ID_DIALOG_NOTIF_WIFI_NOT_MANAGED = 1102;
    public static final int ID_DIALOG_NOTIF_AIRPLANE_MODE_ON = 1105;
    public static final int ID_DIALOG_NOTIF_LICENSE_NOT_VALID = 1107;
    public static final int ID_DIALOG_NOTIF_PAUSED = 1109;
    public static final int ID_DIALOG_NOTIF_MOBILE_DATA_MANUALLY_DISABLED =
            1110;
    public static final int ID_DIALOG_NOTIF_LICENSE_NOT_VALID_ANDROIDPIT =
            1111;
    public static final int ID_DIALOG_NOTIF_MOBILE_DATA_MANUALLY_ENABLED =
            1112;
    public static final int ID_DIALOG_NOTIF_WIFI_MANUALLY_ENABLED =
            1113;

    /**
     * Constructor.
     *
     * @param activity Activity
     */
    public DialogBuilder(Activity activity) {
        mActivity = activity;
        // Resolved once here; every builder below reads configuration through this reference.
        mConf = ConfigurationSingleton.getInstance(activity);
    }

    /**
     * Returns the dialog name.
     *
     * @param dialogId int
     * @return String
     */
    public static String getDialogName(int dialogId) {
        // Returned for every id without a case below, which includes several ids that createDialog
        // accepts, such as ID_DIALOG_NO_ROOT, ID_DIALOG_PLEASE_RATE and all notification ids.
        String result = "undefined";
        switch (dialogId) {
        case ID_DIALOG_ABOUT:
            result = "ID_DIALOG_ABOUT";
            break;
        case ID_DIALOG_STOP:
            result = "ID_DIALOG_STOP";
            break;
        case ID_DIALOG_APN_SUPPORT:
            result = "ID_DIALOG_APN_SUPPORT";
            break;
        case ID_DIALOG_FREE_CHECK_PRO:
            result = "ID_DIALOG_FREE_CHECK_PRO";
            break;
        case ID_DIALOG_GET_PREMIUM:
            result = "ID_DIALOG_GET_PREMIUM";
            break;
        case ID_DIALOG_RELEASE_NOTES:
            result = "ID_DIALOG_RELEASE_NOTES";
            break;
        case ID_DIALOG_CHECK_TRIAL_EXPIRED:
            result = "ID_DIALOG_CHECK_TRIAL_EXPIRED";
            break;
        case ID_DIALOG_EULA:
            result = "ID_DIALOG_EULA";
            break;
        case ID_DIALOG_RESET_SETTINGS:
            result = "ID_DIALOG_RESET_SETTINGS";
            break;
        case ID_DIALOG_BACKUP_SETTINGS:
            result = "ID_DIALOG_BACKUP_SETTINGS";
            break;
        case ID_DIALOG_RESTORE_SETTINGS:
            result = "ID_DIALOG_RESTORE_SETTINGS";
            break;
        case ID_DIALOG_PAUSE:
            result = "ID_DIALOG_PAUSE";
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Creates a Dialog box.
     *
     * @param dialogId int
     * @return Dialog
     */
    public Dialog createDialog(int dialogId) {
        Log.d(mTag, "createDialog()");
        // Stays null when the id matches no case, so callers get null rather than an exception for
        // an unknown id.
        Dialog dialog = null;
        switch (dialogId) {
        case ID_DIALOG_ABOUT:
            dialog = createDialogAbout();
            break;
        case ID_DIALOG_STOP:
            // Dialog subclasses such as this one build their views in onCreate, which Android runs
            // when the dialog is first created or shown, not in this constructor call.
            dialog = new DialogExit(mActivity);
            break;
        case ID_DIALOG_APN_SUPPORT:
            // createDialogAPNSupport, createDialogFreeCheckPro and createDialogTrialExpired call
            // show() themselves, so these dialogs are already on screen when returned, unlike the
            // other branches.
            dialog = createDialogAPNSupport();
            break;
        case ID_DIALOG_FREE_CHECK_PRO:
            dialog = createDialogFreeCheckPro();
            break;
        case ID_DIALOG_GET_PREMIUM:
            dialog = createDialogGetPremium();
            break;
        case ID_DIALOG_RELEASE_NOTES:
            dialog = createDialogReleaseNote();
            break;
        case ID_DIALOG_CHECK_TRIAL_EXPIRED:
            dialog = createDialogTrialExpired();
            break;
        case ID_DIALOG_EULA:
            dialog = new DialogFirstInstall(mActivity);
            break;
        case ID_DIALOG_RESET_SETTINGS:
            dialog = new DialogResetSettings(mActivity);
            break;
        case ID_DIALOG_BACKUP_SETTINGS:
            dialog = new DialogBackupSettings(mActivity);
            break;
        case ID_DIALOG_RESTORE_SETTINGS:
            dialog = new DialogRestoreSettings(mActivity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                });
            break;
        case ID_DIALOG_PLEASE_RATE:
            dialog = new DialogPleaseRate(mActivity);
            // Android requires window features to be requested before the content view is set, so
            // this must run before the dialog is first shown and its onCreate builds the layout.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            break;
        case ID_DIALOG_NO_ROOT:
            dialog = new DialogNoRoot(mActivity);
            break;
        case ID_DIALOG_BUSY_BOX:
            dialog = new DialogBusyBox(mActivity);
            break;
        case ID_DIALOG_PAUSE:
            dialog = new DialogPause(mActivity);
            break;
        case ID_DIALOG_TRIAL_REMINDER:
            dialog = createDialogTrialReminder();
            break;
        case ID_DIALOG_APP_OF_THE_DAY:
            dialog = new DialogAppOfTheDay(mActivity);
            break;
        case ID_DIALOG_NOTIF_WIFI_MANUALLY_DISABLED:
            dialog = createDialogNotif(Notif.WIFI_MANUALLY_DISABLED);
            break;
        case ID_DIALOG_NOTIF_APN_NOT_MANAGED:
            dialog = createDialogNotif(Notif.APN_NOT_MANAGED);
            break;
        case ID_DIALOG_NOTIF_WIFI_NOT_MANAGED:
            dialog = createDialogNotif(Notif.WIFI_NOT_MANAGED);
            break;
        case ID_DIALOG_NOTIF_AIRPLANE_MODE_ON:
            dialog = createDialogNotif(Notif.AIRPLANE_MODE_ON);
            break;
        case ID_DIALOG_NOTIF_LICENSE_NOT_VALID:
            // The notification id 107 is this dialog id, 1107, less 1000, following the numbering
            // rule stated above the constants.
            dialog = createDialogNotif(107);
            break;
        case ID_DIALOG_NOTIF_PAUSED:
            dialog = createDialogNotif(Notif.PAUSED);
            break;
        case ID_DIALOG_NOTIF_MOBILE_DATA_MANUALLY_DISABLED:
            dialog = createDialogNotif(Notif.MOBILE_DATA_MANUALLY_DISABLED);
            break;
        case ID_DIALOG_NOTIF_LICENSE_NOT_VALID_ANDROIDPIT:
            // Likewise 1111 less 1000 gives the notification id 111.
            dialog = createDialogNotif(111);
            break;
        case ID_DIALOG_NOTIF_MOBILE_DATA_MANUALLY_ENABLED:
            dialog = createDialogNotif(Notif.MOBILE_DATA_MANUALLY_ENABLED);
            break;
        case ID_DIALOG_NOTIF_WIFI_MANUALLY_ENABLED:
            dialog = createDialogNotif(Notif.WIFI_MANUALLY_ENABLED);
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * Creates the dialog that presents the user with the option
     * to get the Premium version to continue using this app
     * after the trial has expired.
     *
     * @return Dialog
     */
    private Dialog createDialogTrialExpired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.dialog_trial_expired_text);

        // Cancel does more than close the dialog: it stops the service and closes the screens.
        builder.setNegativeButton(R.string.dialog_button_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitGreenPower();
                }
        });

        // OK acts only when a first market URL is set: it ends the app and then opens the URL with
        // ACTION_VIEW. With a null or empty URL nothing happens here, though the dismiss listener
        // below still ends the app.
        builder.setPositiveButton(R.string.dialog_button_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String url = mConf.getMarket1URL();
                        if (url != null && url.length() > 0) {
                            exitGreenPower();
                            mActivity.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } catch (Exception e) {
                        // A failure to start the activity, for example when nothing can handle the
                        // URL, is only logged; by then exitGreenPower has already run.
                        Log.e(mTag, "createDialogGetPremium exception:" + e.getMessage());
                    }
                }
        });

        Dialog dialog = builder.create();
        // AlertDialog dismisses itself after either button, so this listener also runs after
        // Cancel and OK and calls exitGreenPower again; together with back presses, every way of
        // closing this dialog stops the service and closes the screens.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Log.e(mTag, "onDismiss()");
                exitGreenPower();
            }
        });

        // Shown here, so createDialog hands back a dialog that is already visible.
        dialog.show();
        return dialog;
    }

    /**
     * Kills the GreenPowerService and all active Activities.
     */
    private void exitGreenPower() {
        // kill service and all activities
        Intent svc = new Intent(mActivity, GreenPowerService.class);
        // The service is stopped first, then ACTION_CLOSE_ALL_SCREENS is broadcast for the screens
        // listening for it; DialogExit and DialogFirstInstall repeat these same two steps inline.
        mActivity.stopService(svc);
        mActivity.sendBroadcast(new Intent(
                GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS));
    }

    /**
     * Creates the dialog that stops the service and closes
     * all the screens of the free version.
     *
     * @return an AlertDialog
     */
    private Dialog createDialogFreeCheckPro() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.dialog_free_check_pro_text);

        // The only button. It stops the service and broadcasts ACTION_CLOSE_ALL_FREE_SCREENS, a
        // different action from the one in exitGreenPower. Closing the dialog any other way leaves
        // the app running, as no dismiss listener is set.
        builder.setPositiveButton(R.string.dialog_free_check_pro_ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // kill service and all activities
                    Intent svc = new Intent(mActivity, GreenPowerService.class);
                    mActivity.stopService(svc);
                    mActivity.sendBroadcast(new Intent(
                            GreenPowerActivity.ACTION_CLOSE_ALL_FREE_SCREENS));
                }
            }
        );

        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Creates an Alert Dialog box to allow a user to email
     * a dump of all settings to support so support for the
     * user's carrier can be added to GreenPower.
     *
     * @return Dialog
     */
    private Dialog createDialogAPNSupport() {
        Log.d(mTag, "createDialogAPNSupport()");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.dialog_apn_support_title));
        builder.setMessage(mActivity.getString(R.string.dialog_apn_support_text));

        builder.setPositiveButton(R.string.dialog_apn_support_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The full settings dump becomes the email body; the support address and
                    // subject come from string resources, and EmailHelper does the sending.
                    DebugHelper d = new DebugHelper(mActivity);
                    String debugString = d.dumpAllSettings();
                    EmailHelper eh = new EmailHelper(mActivity);
                    eh.sendEmail(mActivity
                            .getString(R.string.support_email_address),
                            mActivity.getString(R.string.dialog_apn_support_email_subject),
                            debugString);
                }
            }
        );

        // A null listener still closes the dialog, because AlertDialog buttons dismiss on click.
        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        Dialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Creates a Dialog box with information about this app.
     *
     * @return Dialog
     */
    private Dialog createDialogAbout() {
        // Tab index 0 opens the shared dialog on the About tab; createDialogReleaseNote passes 1
        // to open it on the release notes instead.
        return createDialogAboutAndRelease(0);
    }

    /**
     * Creates a Dialog box with the release notes.
     *
     * @return Dialog
     */
    private Dialog createDialogReleaseNote() {
        return createDialogAboutAndRelease(1);
    }

    /**
     * Creates the About and Release Notes Dialog box.
     *
     * @param showTabIndex int the tab to show by default
     * @return Dialog
     */
    private Dialog createDialogAboutAndRelease(int showTabIndex) {
        Dialog dialog = new DialogAboutAndRelease(mActivity, showTabIndex);
        return dialog;
    }

    /**
     * Creates dialog to sell Premium version of GreenPower.
     *
     * @return Dialog
     */
    private Dialog createDialogGetPremium() {
        Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_get_premium);
        dialog.setTitle(R.string.dialog_get_premium_title);
        TextView text = (TextView) dialog
                .findViewById(R.id.get_premium_text);
        // The feature text is built in full before the dialog is ever shown; see getGetPremiumText
        // for its layout.
        text.setText(getGetPremiumText());

        // Each market slot has its own try block, so a failure while setting up slot 1 does not
        // stop slot 2 from being set up.
        try {
            ImageView image1 = (ImageView) dialog
                .findViewById(R.id.get_premium_image1);
            // A null or empty URL hides the image with GONE, so the slot takes no space in the
            // layout.
            if (mConf.getMarket1URL() == null || 
                    mConf.getMarket1URL().length() <= 0) {
                image1.setVisibility(View.GONE);
            } else {
                image1.setImageResource(mConf.getMarket1ImageResourceId());
                // The listener class is named in configuration and instantiated by reflection
                // through its no-argument constructor; a missing class, a failing constructor or a
                // class that is not a MarketOnClickListener all land in the catch below.
                MarketOnClickListener listener1 = (MarketOnClickListener) Class.forName(
                        mConf.getMarket1ListenerClassName()).newInstance();
                listener1.setActivity(mActivity);
                listener1.setURL(mConf.getMarket1URL());
                image1.setOnClickListener(listener1);
            }
        } catch (Exception e) {
            // After a failure the image keeps whatever the earlier steps set, and may be shown
            // without a click listener.
            Log.e(mTag, "createDialogGetPremium exception:" + e.getMessage());
        }

        // Same steps as slot 1, applied to the second market's URL, image and listener class.
        try {
            ImageView image2 = (ImageView) dialog
                .findViewById(R.id.get_premium_image2);
            if (mConf.getMarket2URL() == null || 
                    mConf.getMarket2URL().length() <= 0) {
                image2.setVisibility(View.GONE);
            } else {
                image2.setImageResource(mConf.getMarket2ImageResourceId());
                MarketOnClickListener listener2 = (MarketOnClickListener) Class.forName(
                        mConf.getMarket2ListenerClassName()).newInstance();
                listener2.setActivity(mActivity);
                listener2.setURL(mConf.getMarket2URL());
                image2.setOnClickListener(listener2);
            }
        } catch (Exception e) {
            Log.e(mTag, "createDialogGetPremium exception:" + e.getMessage());
        }
        return dialog;
    }

    /**
     * Creates dialog to remind trial users they can move to Premium version
     * of GreenPower.
     *
     * @return Dialog
     */
    private Dialog createDialogTrialReminder() {
        Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_trial_reminder);
        dialog.setTitle(R.string.trial_dialog_title);

        TextView text = (TextView) dialog
                .findViewById(R.id.trial_reminder_text);
        text.setText(getTrialText());

        // Only the first market slot is offered here, with the same hide-or-wire rules as in
        // createDialogGetPremium.
        try {
            ImageView image1 = (ImageView) dialog
                .findViewById(R.id.trial_reminder_image1);
            if (mConf.getMarket1URL() == null || 
                    mConf.getMarket1URL().length() <= 0) {
                image1.setVisibility(View.GONE);
            } else {
                image1.setImageResource(mConf.getMarket1ImageResourceId());
                MarketOnClickListener listener1 = (MarketOnClickListener) Class.forName(
                        mConf.getMarket1ListenerClassName()).newInstance();
                listener1.setActivity(mActivity);
                listener1.setURL(mConf.getMarket1URL());
                image1.setOnClickListener(listener1);
            }
        } catch (Exception e) {
            Log.e(mTag, "createDialogTrialReminder exception:" + e.getMessage());
        }

        return dialog;
    }

    /**
     * Returns the text with the information and
     * advantages by getting the GreenPower Premium version.
     *
     * @return String
     */
    private String getGetPremiumText() {
        String result = "";
        // Lines are joined with \n, with a blank line after the heading. Each _1 resource is a
        // format template whose placeholder is filled with the matching _2 resource.
        result += mActivity.getString(R.string.dialog_get_premium_save_more) + "\n\n";
        result += String.format(mActivity.getString(R.string.dialog_get_premium_night_1), 
                "" + mActivity.getString(R.string.dialog_get_premium_night_2)) + "\n";
        result += mActivity.getString(R.string.dialog_get_premium_whitelist) + "\n";
        result += String.format(mActivity.getString(R.string.dialog_get_premium_widget_1), 
                "" + mActivity.getString(R.string.dialog_get_premium_widget_2)) + "\n";
        result += mActivity.getString(R.string.dialog_get_premium_location_wifi) + "\n";
        result += String.format(mActivity.getString(R.string.dialog_get_premium_plugin_1), 
                "" + mActivity.getString(R.string.dialog_get_premium_plugin_2)) + "\n";
        result += String.format(mActivity.getString(R.string.dialog_get_premium_cerberus_1), 
                "" + mActivity.getString(R.string.dialog_get_premium_cerberus_2)) + "\n";
        // The last line has no trailing newline, unlike the lines above it.
        result += mActivity.getString(R.string.dialog_get_premium_no_ads);
        return result;
    }

    /**
     * Returns the trial reminder text with the
     * number of trial days left.
     *
     * @return String
     */
    private String getTrialText() {
        String result = "";
        // For example, 5 days left is turned into the string "5", placed into the
        // trial_dialog_text template, and a newline is appended.
        int daysLeft = mConf.getNumberOfTrialDaysLeft();
        result += String.format(mActivity.getString(R.string.trial_dialog_text), 
                "" + String.valueOf(daysLeft)) + "\n";
        return result;
    }

    /**
     * Creates a notification dialog.
     *
     * @param notifId int the notification id
     * @return Dialog
     */
    private Dialog createDialogNotif(int notifId) {
        // NotifFactory builds the Notif for this id; only its text and description are used here.
        Notif notif = NotifFactory.createNotif(mActivity, notifId);

        Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.dialog_notif);
        dialog.setTitle(R.string.pref_title_notification);

        TextView text = (TextView) dialog
                .findViewById(R.id.dialog_notif_text);
        // Text and description are separated by one blank line.
        text.setText(notif.getText() + "\n\n" + notif.getDescription());

        return dialog;
    }
}
