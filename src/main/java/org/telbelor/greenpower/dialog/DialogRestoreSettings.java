/*
 * Lets the user pick a backup file from the settings folder on the SD card and restore it. Each
 * time the dialog starts, the spinner is created if it is absent, then filled with the folder's
 * file names. The listener records the picked name in mFileSelected. OK broadcasts
 * ACTION_RESTORE_SETTINGS with that name and asks the service to refresh its settings. The dismiss
 * override removes the spinner from its layout, which is why onStart checks for it and rebuilds
 * it.
 */
package org.telbelor.greenpower.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.telbelor.greenpower.GreenPowerPreferenceActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

public class DialogRestoreSettings extends Dialog{
			
	private String mTag=getClass().getSimpleName();
	private Context mContext;
	private Spinner mSpinner;
	/**
	 * Stays null until the spinner reports a selection, and is set back to null when the spinner
	 * reports nothing selected.
	 */
	private String mFileSelected=null;
	
	public DialogRestoreSettings(Context context){				
		super(context);
		mContext=context;			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.dialog_restore_settings);
		setTitle(R.string.menu_restore_settings);
		
		final Button ok= (Button) findViewById(R.id.dialog_restore_settings_button_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// dismiss removes the spinner but does not clear mFileSelected, so the chosen name
				// is still available to the broadcast below.
				DialogRestoreSettings.this.dismiss();
				
				Intent intent =new Intent(GreenPowerPreferenceActivity.ACTION_RESTORE_SETTINGS);
				// The file name may be null when the folder is empty; the settings screen then
				// restores nothing.
				intent.putExtra(GreenPowerPreferenceActivity.EXTRA_RESTORE_FILE_NAME,mFileSelected);
				
				mContext.sendBroadcast(intent);
				
				Intent serviceIntent=new Intent(mContext,GreenPowerService.class)
				.setAction(GreenPowerService.ACTION_REFRESH_SETTINGS);
				mContext.startService(serviceIntent);
						
			}
		});		
		
		Button cancel= (Button) findViewById(R.id.dialog_restore_settings_button_cancel);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				DialogRestoreSettings.this.dismiss();
			}
		});			
	}
	
	@Override
	protected void onStart(){
		super.onStart();
			// onStart runs on every show, so the list reflects the folder's contents at that
			// moment.
			updateSpiner();	
	}

	
	private void updateSpiner(){			
		// After dismiss has removed the spinner from the layout, this lookup returns null.
		mSpinner=(Spinner)findViewById(R.id.spinner_backup_files);
		
		// the spinner is removed on dismiss, so recreate it when missing
		if (null==mSpinner){			
			addSpinner();
		}
		
		// These are bare file names without a folder path, in the order File.list returns them.
		ArrayList<String> settings=getSettingsFilesList();			
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, 
				android.R.layout.simple_spinner_item, settings);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		
		// With a non-empty list, the spinner selects its first entry and reports it to the
		// listener below, so OK has a file name even if the user never touches the spinner.
		mSpinner.setAdapter(dataAdapter);
		
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				mFileSelected=parent.getItemAtPosition(pos).toString();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mFileSelected=null;					
			}

		});		
	}
	
	private void addSpinner(){			
		LinearLayout ll=(LinearLayout)findViewById(R.id.ll_spinner);
		
		// The new spinner gets the same id, so the lookup at the top of updateSpiner finds it next
		// time.
		mSpinner = new Spinner(mContext);
		mSpinner.setId(R.id.spinner_backup_files);
		LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mSpinner.setLayoutParams(lp);
		
		ll.addView(mSpinner);						
	}
		
	private ArrayList<String> getSettingsFilesList(){			
		ArrayList<String> settings=null;
		
		try {
			// File.list returns null when the folder is missing or unreadable. Arrays.asList then
			// fails, and the catch below turns that into an empty list.
			String[] files=new File(ConfigurationSingleton.SD_SETTINGS_FOLDER_FULL_NAME).list();						
			// The names are copied into an ArrayList, which is the type the method returns.
			settings= new ArrayList<String>(Arrays.asList(files));	
		} catch (Exception e) {			
			settings=new ArrayList<String>();
		}			
		
		return settings;			
	}
	
	@Override	
	public void dismiss(){
		// The dialog closes first; the spinner removal that follows does not affect whether it
		// closes.
		super.dismiss();
		try {
			LinearLayout ll=(LinearLayout)findViewById(R.id.ll_spinner);
			// Errors from this removal are swallowed, so dismiss always returns normally; the next
			// onStart builds a fresh spinner.
			ll.removeView(mSpinner);
		} catch (Exception e) {
		}		
	}
}
