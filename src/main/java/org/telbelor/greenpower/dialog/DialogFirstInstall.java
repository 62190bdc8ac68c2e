/*
 * First-run dialog that shows a thank-you and help text, followed by the EULA read from the raw
 * eula resource. OK records approval in the preferences and closes the dialog. Cancel stops
 * GreenPowerService and broadcasts ACTION_CLOSE_ALL_SCREENS without recording approval.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower2.R;

/**
 * Creates first install dialog box.
 */
public class DialogFirstInstall extends Dialog {
    private PreferencesAdapterSingleton mPrefs;
    private Context mContext;

    /**
     * Constructor
     * @param context Context
     */
    public DialogFirstInstall(Context context) {
        super(context);
        mContext = context;
        mPrefs = PreferencesAdapterSingleton.getInstance(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_first_install);
        setTitle(R.string.dialog_first_install_title);

        TextView text1 = (TextView) findViewById(R.id.dialog_first_install_text);
        text1.setText(getFirstInstallText());
        TextView text2 = (TextView) findViewById(R.id.dialog_first_install_eula);
        // DialogHelper reads the whole raw resource as UTF-8, line by line with \n endings, and
        // closes the stream; a read error is appended to the text shown rather than thrown.
        text2.setText(new DialogHelper().convertStreamToString(
                mContext.getResources().openRawResource(R.raw.eula)));

        Button ok = (Button) findViewById(R.id.dialog_first_install_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Approval is stored before the dialog closes.
                mPrefs.setApprovedEula(true);
                dismiss();
            }
        });

        Button cancel = (Button) findViewById(R.id.dialog_first_install_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // kill service and all activities
                Intent svc = new Intent(mContext, GreenPowerService.class);
                // Approval is never set on this path.
                mContext.stopService(svc);
                mContext.sendBroadcast(new Intent(
                        GreenPowerActivity.ACTION_CLOSE_ALL_SCREENS));
            }
        });
    }

    /**
     * Returns the First Install text which includes
     * the EULA.
     * @return String
     */
    private String getFirstInstallText() {
        // The label is read from the package manager, so the thank-you line carries the app name
        // as installed.
        String applicationName = mContext.getPackageManager()
                .getApplicationLabel(mContext.getApplicationInfo()).toString();
        String result = "";
        // The thank-you paragraph with the app name comes first; the guide and forum sentences
        // then share one line, joined by a space; the EULA heading comes last. Paragraphs are
        // separated by a blank line.
        result += String.format(mContext.getString(R.string.dialog_first_install_thank_you), applicationName) + "\n\n";
        result += String.format(mContext.getString(R.string.dialog_first_install_user_guide_1), 
                mContext.getString(R.string.dialog_first_install_user_guide_2)) + " ";
        result += String.format(mContext.getString(R.string.dialog_first_install_forum_1), 
                "" + mContext.getString(R.string.dialog_first_install_forum_2)) + "\n\n";
        result += mContext.getString(R.string.dialog_first_install_eula);
        return result;
    }
}
