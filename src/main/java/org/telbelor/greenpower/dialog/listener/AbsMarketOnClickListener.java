/*
 * Holds the URL and activity that the market click listeners read when clicked; both are set
 * through the setters.
 */
package org.telbelor.greenpower.dialog.listener;

import android.app.Activity;

public class AbsMarketOnClickListener {

	protected String mURL;
	protected Activity mActivity;
	
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setURL(String URL) {
		mURL = URL;
	}	
}
