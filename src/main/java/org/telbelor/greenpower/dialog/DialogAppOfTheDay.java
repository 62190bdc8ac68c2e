/*
 * Plain dialog that shows a fixed layout under a title and closes when its OK button is pressed.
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

public class DialogAppOfTheDay extends Dialog {
	private Context mContext;
	private ConfigurationSingleton mConf;
	private PreferencesAdapterSingleton mPrefs;

	public DialogAppOfTheDay(Context context) {
		super(context);
		mContext = context;
		mPrefs = PreferencesAdapterSingleton.getInstance(context);
		mConf = ConfigurationSingleton.getInstance(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set here in onCreate, before findViewById looks up the OK button, which
		// could not be found without it.
		setContentView(R.layout.dialog_app_of_the_day);
		setTitle(R.string.dialog_app_of_the_day_title);
		((Button)findViewById(R.id.dialog_app_of_the_day_button_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Dismissing is the button's only effect; nothing is saved.
				dismiss();
			}
		});
	}
}
