/*
 * Answers battery and screen questions through one shared instance. Battery level and plug state
 * are read fresh on each call from the sticky battery-changed broadcast and decoded by
 * IntentHelper. Screen state comes from PowerManager.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import org.telbelor.greenpower.helpers.IntentHelper;

public class PowerAdapterSingleton 
{
	private String mTag=getClass().getSimpleName();
	private static PowerAdapterSingleton mInstance;
	private PowerManager mPowerMgr;
	private Context mContext;
    public final static String
    	ACTION_BATTERY_LEVEL_CHANGED = "ACTION_BATTERY_LEVEL_CHANGED";

	private PowerAdapterSingleton(Context context)
	{
		mPowerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mContext = context;
	}
	
	public static PowerAdapterSingleton getInstance(Context context)
	{
		if(mInstance==null)
		{
			// Stores the application context so the instance holds no activity; the first caller
			// creates it, and the contexts of later callers are ignored.
			mInstance = new PowerAdapterSingleton(context.getApplicationContext());
		}
		return mInstance;
	}
	
	public int getBatteryLevel()
	{
		int batteryLevel=-1;
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// With a null receiver nothing is registered; the call just returns the last sticky
			// battery broadcast.
			Intent battery = mContext.registerReceiver(null, filter);
		    batteryLevel = IntentHelper.getBatteryLevel(battery);
		}
		catch(Exception ex)
		{
			Log.w(mTag,"PowerAdapter() exception:"+ex);
		}
		return batteryLevel;
	}

	public boolean isScreenOn()
	{
		return mPowerMgr.isScreenOn();
	}

	public boolean isPowerConnected()
	{
		boolean isChargeing = false;
		try
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			Intent battery = mContext.registerReceiver(null, filter);				
			int chargePlug = IntentHelper.getBatteryPlugged(battery);
			// Any nonzero plug type counts as connected; an exception leaves the result false.
			if(chargePlug!=0)
				isChargeing=true;
			else
				isChargeing=false;
		}
		catch(Exception ex)
		{
			Log.w(mTag,"PowerAdapter() exception:"+ex);
		}
		
		return isChargeing;
	}

	public String getBatteryLevelStr()
	{
		// A failed read shows as "-1%".
		return getBatteryLevel()+"%";
	}

}
