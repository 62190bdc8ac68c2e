/*
 * Lets the user pause GreenPowerService and choose a stored pause action: data on, data off, or no
 * data change. onCreate first wires the buttons, then preselects the radio button that matches the
 * stored action. OK saves the chosen action and sends the service an ACTION_API_PAUSE intent; for
 * on or off it adds an EXTRA_DATA_CHANGE extra. Cancel only closes.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower2.R;

public class DialogPause extends Dialog{

	private String mTag=getClass().getSimpleName();
	private Context mContext;
	private PreferencesAdapterSingleton mPrefs;

	public DialogPause(Context context) {
		super(context);
		mContext=context;
		mPrefs=PreferencesAdapterSingleton.getInstance(mContext);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pause);
		setTitle(R.string.menu_pause_service);

		Button ok= (Button) findViewById(R.id.dialog_pause_button_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				// The intent is built before the choice is read, and each branch below adds its
				// own extra.
				Intent serviceIntent=new Intent(mContext,GreenPowerService.class)
				.setAction(GreenPowerService.ACTION_API_PAUSE);

				// The on button is checked before the off button; if neither is checked, the
				// no-change action is saved and the intent goes out with no data extra.
				if (((RadioButton) findViewById(R.id.dialog_pause_data_on)).isChecked()){					
					mPrefs.setPauseAction(PreferencesAdapterSingleton.ExitPauseAction.ON);

					serviceIntent.putExtra(GreenPowerService.EXTRA_DATA_CHANGE, GreenPowerService.EXTRA_DATA_CHANGE_ON);
				}
				else if (((RadioButton) findViewById(R.id.dialog_pause_data_off)).isChecked()){					
					mPrefs.setPauseAction(PreferencesAdapterSingleton.ExitPauseAction.OFF);

					serviceIntent.putExtra(GreenPowerService.EXTRA_DATA_CHANGE, GreenPowerService.EXTRA_DATA_CHANGE_OFF);
				}
				else  mPrefs.setPauseAction(PreferencesAdapterSingleton.ExitPauseAction.NONE);
				// The service is started in every branch, including no change, so choosing no
				// change still pauses.
				mContext.startService(serviceIntent);
				DialogPause.this.dismiss();
			}
		});		

		// Any stored value other than ON or OFF selects the no-change button, so one of the three
		// buttons always starts checked.
		if (   PreferencesAdapterSingleton.ExitPauseAction.ON==mPrefs.getPauseAction()){
			RadioButton rb= (RadioButton) findViewById(R.id.dialog_pause_data_on);
			rb.setChecked(true);
		}
		else if (PreferencesAdapterSingleton.ExitPauseAction.OFF==mPrefs.getPauseAction()){
			RadioButton rb= (RadioButton) findViewById(R.id.dialog_pause_data_off);
			rb.setChecked(true);
		}
		else {
			RadioButton rb= (RadioButton) findViewById(R.id.dialog_pause_no_data_change);
			rb.setChecked(true);
		}

		Button cancel= (Button) findViewById(R.id.dialog_pause_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				DialogPause.this.dismiss();
			}
		});		
	}
}
