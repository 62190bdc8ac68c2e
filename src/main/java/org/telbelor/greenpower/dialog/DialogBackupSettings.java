/*
 * Lets the user save all preferences to an XML file on external storage under a chosen name. Each
 * time the dialog starts, the name field is refilled with a timestamped suggestion; OK writes the
 * preferences' XML export into the settings folder and closes only on success, otherwise a small
 * alert says whether the name was blank or the write failed. Cancel closes without writing.
 */
package org.telbelor.greenpower.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower2.R;

public class DialogBackupSettings extends Dialog {
	private String mTag = this.getClass().getSimpleName();
	private Context mContext;
	private PreferencesAdapterSingleton	mPrefs;
	
	public DialogBackupSettings(Context context) {
		super(context);
		mContext = context;
		mPrefs = PreferencesAdapterSingleton.getInstance(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_backup_settings);
		setTitle(R.string.menu_backup_settings);
		((Button)findViewById(R.id.dialog_backup_settings_button_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText et = ((EditText)findViewById(R.id.dialog_backup_settings_edit_text));
				String fileName = et.getText().toString();
				// A name made only of blanks counts as empty; the file is written only for a
				// non-blank name, and the dialog closes only once it is written.
				if(fileName != null && fileName.trim().length() > 0 && backupSettingsToFile(fileName)) {
					dismiss();
				} else {
					// Show error: no name, or the file could not be written.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					// Reaching here with a non-blank name means the write itself failed, so the
					// failure message is chosen; a blank name asks for a file name instead.
					builder.setMessage(fileName.trim().length() > 0 ? R.string.dialog_backup_settings_failed
							: R.string.dialog_backup_settings_please_enter_filename);
					builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing more.
								dialog.dismiss();
							}
						});
					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		});

		((Button)findViewById(R.id.dialog_backup_settings_button_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EditText et = ((EditText)findViewById(R.id.dialog_backup_settings_edit_text));
		// onStart runs on every show, so any name typed during an earlier showing is replaced by a
		// fresh suggestion.
		et.setText(generateFileName());
	}
	
	private CharSequence generateFileName() {
		// Use current time to generate a unique name.
		Time today = new Time();
    	today.setToNow();
    	// format2445 gives the compact RFC 2445 date-time form, so names differ by the second and
    	// sort in time order.
    	return "settings." + today.format2445() + ".xml";
	}
	
	private boolean backupSettingsToFile(String fileName) {
		Log.v(mTag, "backupSettingsToFile");
		try {
			// Create folder
			File folder = new File(ConfigurationSingleton.SD_SETTINGS_FOLDER_FULL_NAME);
			if(!folder.exists()) {
				// If the folder cannot be created, opening the writer below throws and the method
				// returns false.
				folder.mkdirs();
			}
			File selFile = new File(ConfigurationSingleton.SD_SETTINGS_FOLDER_FULL_NAME + File.separatorChar + fileName);
			Log.v(mTag, "backupFile: " + selFile.getAbsolutePath());
			// FileWriter replaces any existing file of the same name in that folder.
			BufferedWriter fw = new BufferedWriter(new FileWriter(selFile));

			String settingsAsXML = mPrefs.exportToXML();
			fw.write(settingsAsXML);
			fw.flush();
			fw.close();
			return true;
		} catch (Exception e) {
			// Any exception, from the folder, the file or the export, is logged and turned into
			// false so the caller shows the failure alert.
			Log.e(mTag, "backupSettingsToFile exception: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
}
