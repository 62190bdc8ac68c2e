/*
 * Shows a dialog saying root access is missing, with a single OK button. Pressing OK closes the
 * dialog and turns off the GPS-management preference. The preference and configuration singletons
 * are fetched once, in the constructor.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

public class DialogNoRoot extends Dialog{
			
	private Context mContext;
	private PreferencesAdapterSingleton mPrefs;
	private ConfigurationSingleton mConf;
		
	public DialogNoRoot(Context context){				
		super(context);
		mContext=context;
		// Both singletons are taken from the dialog's context at construction, so they are ready
		// before onCreate runs.
		mPrefs=PreferencesAdapterSingleton.getInstance(mContext);
		mConf=ConfigurationSingleton.getInstance(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_no_root);
		setTitle(R.string.dialog_no_root_title);
		
		// OK is the only button, so the preference changes only on this path; closing the dialog
		// with Back leaves it as it was.
		Button ok= (Button) findViewById(R.id.dialog_no_root_button_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// without root GPS cannot be managed, so turn that option off
				DialogNoRoot.this.dismiss();
				mPrefs.setManageGPS(false);
			}
		});		
	}		
}
