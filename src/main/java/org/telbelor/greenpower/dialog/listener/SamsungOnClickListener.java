/*
 * Opens the stored URL with an intent that carries only data and no action, flagged NEW_TASK and
 * CLEAR_TOP, then closes the get-premium dialog. Any failure prints a stack trace and leaves the
 * dialog open.
 */
package org.telbelor.greenpower.dialog.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.telbelor.greenpower.dialog.DialogBuilder;

public class SamsungOnClickListener extends AbsMarketOnClickListener implements MarketOnClickListener{

	@Override
	public void onClick(View v) {
		try { 
			Intent intent = new Intent();
			intent.setData(Uri.parse(mURL));
			intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			mActivity.startActivity(intent);
			mActivity.dismissDialog(DialogBuilder.ID_DIALOG_GET_PREMIUM); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
