/*
 * Contract for market button click listeners: it supplies the activity to launch from and the URL
 * to open.
 */
package org.telbelor.greenpower.dialog.listener;

import android.app.Activity;
import android.view.View;

public  interface MarketOnClickListener extends View.OnClickListener{
	
	public   void setActivity( Activity activity); 
	
	public void setURL( String URL);
	
}
