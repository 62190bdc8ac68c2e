/*
 * Opens the stored URL with a plain ACTION_VIEW intent from the stored activity, then closes the
 * get-premium dialog.
 */
package org.telbelor.greenpower.dialog.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.dialog.DialogBuilder;

public class DefaultOnClickListener extends AbsMarketOnClickListener implements MarketOnClickListener{

	private String mTag=this.getClass().getSimpleName();

	/**
	 * Opens the URL with ACTION_VIEW, then closes the get-premium dialog; any failure is only logged.
	 */
	@Override
	public void onClick(View v) {
		try {
			Log.v(mTag,"DefaultOnClickListener click");
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(mURL)));			
			mActivity.dismissDialog(DialogBuilder.ID_DIALOG_GET_PREMIUM);
		} catch (Exception e) {
			// An unset activity or URL, or a launch that fails, ends here. In that case
			// dismissDialog is skipped and the dialog stays open.
			Log.w(mTag,"DefaultOnClickListener exception:"+e.getMessage());					
		}
	}
}
