/*
 * Asks the user to rate the app. OK sets the don't-show flag to true and opens the rating URL from
 * the configuration with ACTION_VIEW. Cancel instead saves the state of the don't-show checkbox as
 * that flag.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

public class DialogPleaseRate extends Dialog{
		
	private Context mContext;
	private PreferencesAdapterSingleton mPrefs;
	private ConfigurationSingleton mConf;
	
	
	
	public DialogPleaseRate(Context context){				
		super(context);
		mContext=context;
		mPrefs=PreferencesAdapterSingleton.getInstance(mContext);
		mConf=ConfigurationSingleton.getInstance(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_please_rate);
		setTitle(R.string.dialog_please_rate_title);
		
		Button ok= (Button) findViewById(R.id.dialog_please_rate_button_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The flag is written before the view is launched, so it is stored even if
				// launching fails.
				mPrefs.setRatePopupDontShow(true);
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(mConf.getAppRateURL())));			
				DialogPleaseRate.this.dismiss();
			}
		});
		
		Button cancel= (Button) findViewById(R.id.dialog_please_rate_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Boolean chkbox=((CheckBox) findViewById(R.id.dialog_please_rate_dont_show_box)).isChecked();
				
				// An unchecked box writes false, which clears a true value stored on an earlier
				// run.
				mPrefs.setRatePopupDontShow(chkbox);
				DialogPleaseRate.this.dismiss();
			}
		});	
		
	}
		

}
