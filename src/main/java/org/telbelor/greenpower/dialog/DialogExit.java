/*
 * Confirms exiting: OK stops GreenPowerService and broadcasts ACTION_CLOSE_ALL_SCREENS, while
 * Cancel only dismisses. When the preferences name the INTERNAL mobile data toggle method, three
 * radio buttons set what happens to mobile data on exit. They are preselected in onCreate from the
 * stored ExitPauseAction, and whichever is checked is written back when OK is pressed. With any
 * other method the radio group is hidden and the text is swapped for a plain confirmation.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower2.R;

/**
 * Asks the user to confirm exiting GreenPower.
 */
public class DialogExit extends Dialog {
    private String mTag = getClass().getSimpleName();
    /**
     * Used to stop the service, send the broadcast and load the confirmation string.
     */
    private Context mContext;
    private PreferencesAdapterSingleton mPrefs;

    /**
     * Constructor
     *
     * @param context Context
     */
    public DialogExit(Context context) {
        super(context);
        mContext = context;
        mPrefs = PreferencesAdapterSingleton.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit);
        setTitle(R.string.dialog_exit_title);

        Button ok = (Button) findViewById(R.id.dialog_exit_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(mTag, "onClick() OK");
                // Checked again at click time, mirroring the check in onCreate that decides
                // whether the radio buttons are visible; with any other method the stored exit
                // action is left untouched.
                if (PreferencesAdapterSingleton.MobileDataToggleMethod.INTERNAL.equals(
                        mPrefs.getMobileDataToggleMethod())) {
                    if (((RadioButton) DialogExit.this
                            .findViewById(R.id.dialog_exit_data_on))
                            .isChecked()) {
                        mPrefs.setExitAction(PreferencesAdapterSingleton.ExitPauseAction.ON);
                    } else if (((RadioButton) DialogExit.this
                            .findViewById(R.id.dialog_exit_data_off))
                            .isChecked()) {
                        mPrefs.setExitAction(PreferencesAdapterSingleton.ExitPauseAction.OFF);
                    } else {
                        mPrefs.setExitAction(PreferencesAdapterSingleton.ExitPauseAction.NONE);
                    }
                }

                // kill service and all activities
                Intent svc = new Intent(mContext, GreenPowerService.class);
                // The exit action is saved before the service is stopped.
                mContext.stopService(svc);
                mContext.sendBroadcast(new Intent(
                        GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS));
            }
        });

        if (PreferencesAdapterSingleton.MobileDataToggleMethod.INTERNAL.equals(
                mPrefs.getMobileDataToggleMethod())) {
            // Any stored action other than ON or OFF, such as NONE, preselects the no-change
            // button, so one button always starts checked.
            if (PreferencesAdapterSingleton.ExitPauseAction.ON ==
                    mPrefs.getExitAction()) {
                ((RadioButton) findViewById(R.id.dialog_exit_data_on))
                        .setChecked(true);
            } else if (PreferencesAdapterSingleton.ExitPauseAction.OFF ==
                    mPrefs.getExitAction()) {
                ((RadioButton) findViewById(R.id.dialog_exit_data_off))
                        .setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.dialog_exit_no_data_change))
                        .setChecked(true);
            }
        } else {
            // hide the mobile data radio buttons as the exit action only
            // applies to the Internal Mobile Data method
            ((RadioGroup) findViewById(R.id.dialog_exit_radiogroup))
                    .setVisibility(View.GONE);
            ((TextView) findViewById(R.id.dialog_exit_text))
                    .setText(mContext.getString(R.string.dialog_exit_confirm_text));
        }

        // Cancel leaves both the preferences and the service as they are.
        Button cancel = (Button) findViewById(R.id.dialog_exit_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
