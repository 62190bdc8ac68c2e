/*
 * Reads and changes device settings for the app's power modes: airplane mode, GPS, mobile data,
 * Wi-Fi sleep policy, screen brightness and vendor power-saving flags. Most reads query the
 * settings content provider by name through getSetting, which returns the value column, or "" when
 * the row is missing or the read fails. Writes use Settings.System.putInt, a raw ContentResolver
 * update, or shell commands run as root through RootAdapter. The store and method chosen depend on
 * the API level, with 17 (JELLY_BEAN_MR1) as the dividing line for airplane mode and mobile data.
 */
package org.telbelor.greenpower;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import org.telbelor.greenpower.root.RootAdapter;

public class SystemSettingsAdapter 
{
	private String mTag=getClass().getSimpleName();
	private ContentResolver mContentResolver;
	private Context mContext;
	
    public SystemSettingsAdapter(Context context)
	{
		mContentResolver = context.getContentResolver();
		mContext = context;
	}
	
	public String getSystemSetting(String setting)
	{
		return getSetting(Settings.System.CONTENT_URI, setting);
	}
	
	/**
	 * Builds the global table's URI from its string instead of using Settings.Global; any failure
	 * yields "".
	 */
	public String getGlobalSetting_MinSDK17(String setting)
	{
		String result = "";
        try {
	        Uri uri = Uri.parse("content://settings/global");

	        Log.v(mTag, "getGlobalSetting_MinSDK17 uri: "+uri);
			result = getSetting(uri, setting);
			
        } catch (Exception e) {
            Log.w(mTag,"getGlobalSetting_MinSDK17 Exception: "+ e.getMessage(), e);
        }
        return result;
	}
	
	/**
	 * Selects the row whose name equals setting, bound as a query argument, and reads column 2,
	 * which is value in the projection _id, name, value. A missing row, a null cursor or an
	 * exception gives "", and a non-null cursor is closed in the finally block.
	 */
	private String getSetting(Uri uri, String setting)
	{
		Cursor cursor=null;
		String settingValue = "";
		try
		{   
			cursor = mContentResolver.query(
					uri, 
					new String[] {"_id", "name", "value"}, 
					"name=?", new String[] {setting}, null);

			if (cursor != null && cursor.moveToFirst())
	        {
				settingValue = cursor.getString(2);
			}
		} 
		catch (Exception e) 
		{
			Log.e(mTag,"Exception: "+e.getMessage(), e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		return settingValue;
	}

    public boolean isAirplaneModeOn() 
    {   
    	String airplaneMode;
    	boolean result;
    	// Before API 17 the flag is read from the system table, and from 17 on from the global
    	// one.
    	if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    	{
            airplaneMode = getSystemSetting(Settings.System.AIRPLANE_MODE_ON);
    	}
    	else
    	{
            airplaneMode = getGlobalSetting_MinSDK17(Settings.Global.AIRPLANE_MODE_ON);
    	}
        // Only the exact text "1" counts as on, so "" from a failed read means off.
        result = "1".equals(airplaneMode);
        Log.v(mTag, "airplaneMode: "+airplaneMode+", result="+result);
        return result;
    }
    
    @SuppressLint("NewApi")
	public boolean isGPSEnabled()
    {
    	boolean result=false;

        try {
    		String locationProviders;

        	// The allowed-providers setting is a comma list such as "network,gps", and a substring
        	// test for gps decides the result. A null list throws and leaves the result false.
        	locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        	Log.v(mTag,"isGPSEnabled loc providers: "+locationProviders);
        	
        	result = locationProviders.contains(LocationManager.GPS_PROVIDER);
        }catch(Exception e){
        
        	Log.e(mTag,"isGPSEnabled exception: "+e.getMessage());
        }
		
        Log.v(mTag,"isGPSEnabled: "+result);
		return result;
    }
 
	public int getWifiSleepPolicySetting()
	{
		String setting = getSystemSetting(Settings.System.WIFI_SLEEP_POLICY);
		// An empty value from a failed read makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(setting);
	}
    
	public void setWifiSleepPolicySetting(int policy)
	{
		ContentValues cv = new ContentValues();
		cv.put(Settings.System.VALUE, policy);
		// The name is matched by a literal quoted selection with no arguments; failures are only
		// logged.
		try{ mContentResolver.update(Settings.System.CONTENT_URI, cv, Settings.System.NAME + "=\"" + Settings.System.WIFI_SLEEP_POLICY + "\"", null); }
		catch(Exception e) {Log.e(mTag,"Exception: "+e.getMessage(), e);}

		Log.d(mTag,"setWifiSleepPolicySetting is set to " + policy);
	}
    
	public enum MobileDataSetting {ON, OFF, UNDEFINED}
	
	@SuppressLint("InlinedApi")
	public MobileDataSetting getMobileDataSetting()
	{
		MobileDataSetting result=MobileDataSetting.UNDEFINED;
        Cursor cursor=null;
        Uri uri = Settings.Secure.CONTENT_URI;
        // From API 17 the mobile-data flag is looked up in the global table instead of the secure
        // one.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) uri = Settings.Global.CONTENT_URI;
		try
		{
			// Either of two names is accepted and only the first row returned is read: "1" gives
			// ON, "0" gives OFF, and any other value, no row or an error gives UNDEFINED.
			cursor = mContentResolver.query(
					uri, 
					new String[] {"_id", "name", "value"}, 
					"name=\"mobiledata_on\" or name=\"mobile_data\""
						, null, null);
			String mobileDataEnabled="";
			if (cursor != null && cursor.moveToFirst())
	        {
				mobileDataEnabled = cursor.getString(2);
				if("1".equals(mobileDataEnabled))
				{
					result = MobileDataSetting.ON;
				}
				else if("0".equals(mobileDataEnabled))
				{
					result = MobileDataSetting.OFF;
				}
				else 
					result = MobileDataSetting.UNDEFINED;
			}
		} 
		catch (Exception e) 
		{
			Log.e(mTag,"Exception: "+e.getMessage(), e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		Log.d(mTag,"getMobileDataSetting() returns " + result);
		return result;
	}
	
	@SuppressLint("InlinedApi")
	public void setSystemPowerSaverEnabled(boolean status)
	{
		// The two keys are written in separate try blocks, so a failure on the first still lets
		// the second be written.
		try
		{
			Settings.System.putInt(mContentResolver, "maximum_power_saving", status ? 1:0);
		}
		catch(Exception e)
		{
			Log.i(mTag,"setSystemPowerSaverEnabled Exception: "+e.getMessage());
		}

		try
		{
			Settings.System.putInt(mContentResolver, "new_power_saving_mode", status ? 1:0);
		}
		catch(Exception e)
		{
			Log.i(mTag,"setSystemPowerSaverEnabled Exception: "+e.getMessage());
		}
	}

	public boolean isDisplayModeAutomatic()
	{
		String value = getSystemSetting(Settings.System.SCREEN_BRIGHTNESS_MODE);
		// An empty value from a failed read throws here instead of returning false.
		return Integer.valueOf(value) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	public void setDisplayModeAutomatic(boolean auto)
	{
		if(auto)
			Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		else
			Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public int getDisplayLevel() 
	{
		// A stored 128 gives round(12800 / 255f) = round(50.196) = 50; an empty value throws.
		String displayLevel = getSystemSetting(Settings.System.SCREEN_BRIGHTNESS);
		// The setting's 0 to 255 as the app's percent
		return Math.round(Integer.valueOf(displayLevel) * 100 / 255f);
	}

	/**
	 * For example 50 gives round(12750 / 100f) = round(127.5) = 128, so a stored 128 read and
	 * written back stays 128. Inputs outside 0-100 are not clamped.
	 */
	public void setDisplayLevel(int displayLevel) 
	{
		// The app's percent as the setting's 0 to 255
		try{Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, Math.round(displayLevel * 255 / 100f));}
		catch(Exception e){Log.i(mTag,"setDisplayLevel Exception: "+e.getMessage());}
	}

	/**
	 * Rewrites the whole provider list and stores it through a root shell, but only when the
	 * wanted state differs from isGPSEnabled.
	 */
	public void setGPSMode_SDK17(boolean status)
	{
		try
		{
			Log.v(mTag,"setGPSMode to: "+status+", current state: "+isGPSEnabled());
			if(status != isGPSEnabled())
			{
				Log.v(mTag,"setGPSMode to "+status);

				String newSet;
				String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), 
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

				if(status)
					newSet = locationProviders+','+LocationManager.GPS_PROVIDER;
				else
	        	{
					// The three replacements remove gps whether it leads, trails or stands alone:
					// "gps,network" and "network,gps" both become "network", and "gps" becomes "".
					newSet = locationProviders;
					newSet = newSet.replace(LocationManager.GPS_PROVIDER+",", "");
					newSet = newSet.replace(","+LocationManager.GPS_PROVIDER, "");
					newSet = newSet.replace(LocationManager.GPS_PROVIDER, "");
	        	}

		        // Quoted, so that an empty list (gps was the only provider) is still passed as the value.
		        String[] commands = { "settings put secure location_providers_allowed '"+newSet+"'" };
		        Log.v(mTag,"launching: "+commands[0]);
		        RootAdapter.runAsRoot(commands);
			}
		} 
		catch (Exception e) 
		{
			Log.e(mTag, "setGPSMode exception: "+e.getMessage());
		}
	}

	public void setGPSMode_SDK23(boolean status)
	{
		try 
		{
			Log.v(mTag,"setGPSMode to: "+status+", current state: "+isGPSEnabled());

			if(status != isGPSEnabled())
			{
				Log.v(mTag,"setGPSMode to "+status);
				
		        String provider = Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
		        // Uses the settings command's +gps or -gps form, e.g. "settings put secure
		        // location_providers_allowed +gps", which adds or removes one provider without
		        // reading the current list.
		        String command = "settings put secure "+provider+" "+(status ? "+" : "-")+LocationManager.GPS_PROVIDER;
		        String[] commands = { command };
		        Log.v(mTag,"launching: "+commands[0]);
		        RootAdapter.runAsRoot(commands);
			}
		} 
		catch (Exception e) 
		{
			Log.e(mTag, "setGPSMode exception: "+e.getMessage());
		}
	}

	public void setAirplaneMode(boolean status)
	{
		Log.v(mTag,"setAirplaneMode() from now "+isAirplaneModeOn()+" to "+status);
		// Nothing is written when the mode is already in the wanted state.
		if(isAirplaneModeOn() != status)
		{
			// Below API 17 the system table is written directly and the change broadcast is sent
			// with a boolean state extra. From 17 the same two steps run as root shell commands
			// against the global table.
			if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				Log.v(mTag,"setAirplaneMode SDK < 17");
				Settings.System.putInt(
				mContentResolver,
				Settings. System.AIRPLANE_MODE_ON, 
				status ? 1 : 0);
		
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", status);
				mContext.sendBroadcast(intent);
			}
			else
			{
				Log.v(mTag,"setAirplaneMode SDK >= 17");

		        String[] commands = { 
		        		"settings put global airplane_mode_on "+(status?"1":"0"), 
		        		"am broadcast -a android.intent.action.AIRPLANE_MODE --ez state "+status};
		        RootAdapter.runAsRoot(commands);
			}
		
		}
	}
}
