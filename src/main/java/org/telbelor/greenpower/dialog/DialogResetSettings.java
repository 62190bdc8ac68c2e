/*
 * Confirms a settings reset. OK closes the dialog, broadcasts ACTION_RESET_SETTINGS for a receiver
 * to perform the reset, then starts GreenPowerService with ACTION_REFRESH_SETTINGS. Cancel only
 * closes.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.telbelor.greenpower.GreenPowerPreferenceActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower2.R;

public class DialogResetSettings extends Dialog{
		
	private Context mContext;

	
	public DialogResetSettings(Context context){				
		super(context);
		mContext=context;		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reset_settings);
		setTitle(R.string.dialog_reset_settings_title);
		
		Button ok= (Button) findViewById(R.id.dialog_reset_settings_button_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				DialogResetSettings.this.dismiss();
				// The reset is requested here by broadcast, not performed here. The dialog does
				// not wait for it before asking the service to reload its settings.
				mContext.sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_RESET_SETTINGS));
				Intent serviceIntent=new Intent(mContext,GreenPowerService.class)
				.setAction(GreenPowerService.ACTION_REFRESH_SETTINGS);
				mContext.startService(serviceIntent);
			}
		});		
		
		Button cancel= (Button) findViewById(R.id.dialog_reset_settings_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				DialogResetSettings.this.dismiss();
			}
		});	
		
	}


}
