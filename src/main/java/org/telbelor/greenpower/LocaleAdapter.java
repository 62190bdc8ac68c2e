/*
 * Applies the language chosen in preferences to the app's resources. It builds a Locale from the
 * stored language and optional country, or uses the locale captured at class load when the system
 * choice is set. It then reports whether anything changed.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.telbelor.greenpower.notif.NotifAdapterSingleton;

public class LocaleAdapter
{
	/**
	 * Read once when the class loads, before updateLocale can call Locale.setDefault, so it keeps
	 * the device locale for the system choice.
	 */
	private static final Locale mDefaultLocale = Locale.getDefault();
	private String mTag=getClass().getSimpleName();
	private PreferencesAdapterSingleton mPreferences;
	private NotifAdapterSingleton mNotifAdapter;

	public LocaleAdapter(Context context)
	{
		mPreferences = PreferencesAdapterSingleton.getInstance(context);
        mNotifAdapter = NotifAdapterSingleton.getInstance(context);
	}

	protected boolean updateLocale(Context context)
	{
		boolean refreshNeeded=false; 
		Locale loc;
		if(mPreferences.getCountryCode()==null)
			loc = new Locale(mPreferences.getLanguageCode());
		else
			loc = new Locale(mPreferences.getLanguageCode(), mPreferences.getCountryCode());

		if(mPreferences.isLanguageCodeSystem())
			loc = mDefaultLocale;

		// When the target already matches, nothing is reconfigured and false is returned; only a
		// real switch updates the resources, refreshes notifications and returns true.
		if(!Locale.getDefault().equals(loc))
		{
			Resources res = context.getResources();
			Locale.setDefault(loc);	
		    Configuration conf = res.getConfiguration();
		    conf.locale = loc;
		    res.updateConfiguration(conf,res.getDisplayMetrics( ));
            if(mNotifAdapter!=null) mNotifAdapter.refreshLocale();
            refreshNeeded=true;
		}
		return refreshNeeded;
	}

}
