/*
 * Dialog asking the user to install BusyBox. OK passes the activity to RootTools.offerBusyBox and
 * closes; Cancel instead switches off GPS management in the preferences and closes.
 */
package org.telbelor.greenpower.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.stericson.RootTools.RootTools;

import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

/**
 * Alerts the user that BusyBox needs to
 * be installed.
 */
public class DialogBusyBox extends Dialog {
    /**
     * Passed to RootTools.offerBusyBox when OK is pressed.
     */
    private Activity mActivity;
    /**
     * Preferences written when Cancel is pressed.
     */
    private PreferencesAdapterSingleton mPrefs;
    private ConfigurationSingleton mConf;

    /**
     * Constructor
     *
     * @param context Context
     */
    public DialogBusyBox(Activity context) {
        super(context);
        mActivity = context;
        mPrefs = PreferencesAdapterSingleton.getInstance(context);
        mConf = ConfigurationSingleton.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist only after setContentView, so the findViewById calls below must follow it.
        setContentView(R.layout.dialog_busy_box);
        setTitle(R.string.dialog_busy_box_title);

        Button ok = (Button) findViewById(R.id.dialog_busy_box_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // try to install BusyBox
                RootTools.offerBusyBox(mActivity);
                // Closes right after handing off to RootTools, leaving the GPS preference as it
                // was.
                dismiss();
            }
        });

        Button cancel = (Button) findViewById(R.id.dialog_busy_box_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // turn off feature
                mPrefs.setManageGPS(false);
                // Only this path changes a preference; pressing back closes the dialog with
                // nothing saved.
                dismiss();
            }
        });
    }
}
