/*
 * Remembers where the phone was while connected to each wifi access point, and judges from those
 * spots whether a location is near a known wifi. Entries sit in one static map keyed by BSSID,
 * shared by all instances, loaded from preferences by the constructor and saved back after each
 * change.
 */
package org.telbelor.greenpower.location;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.PreferencesAdapterSingleton;

public class WifiLocalizer
{
	
	private String mTag = this.getClass().getSimpleName();
	
	/**
	 * Distance in meters from a located wifi at which we 
	 * count on the phone to be in range of this wifi.
	 */
	public static final long MAX_WIFI_RANGE_METERS = 20;
	
	
	/**
	 *  Allow Preferences to provide the estimated Range for WIFI. 
	 */
	private PreferencesAdapterSingleton mPreferences;

	/**
	 *  Map containing all locatable WIFI-Spots with their BSSIDs as keys.
	 */
	private static Map<String, LocatedWifi> mKnownWifiLocations;
	
	
	
	/**
	 * Constructor.
	 * isWifiInRange(Location locLast) may be used.
	 */
	public WifiLocalizer(Context context)
	{
		// Every construction replaces the shared static map with the stored copy, so the other
		// methods need at least one instance built first; before that the map is null.
		mPreferences = PreferencesAdapterSingleton.getInstance(context);
		mKnownWifiLocations = mPreferences.getKnownWifiLocations();
	}
	
	
	
	/**
	 * Pairs each known wifi with its distance in meters from locLast; with aggreateBySSID only the
	 * nearest entry per network name is kept, otherwise there is one entry per BSSID.
	 */
	public Collection<DistanceLocatedWifi>  getKnownDistanceLocatedWifi(boolean aggreateBySSID, Location locLast)
	{
		
		Map<String, DistanceLocatedWifi> dlwMap = new HashMap<String, DistanceLocatedWifi>();
		Collection<DistanceLocatedWifi> dlwCol = new Vector<DistanceLocatedWifi>();

		for (LocatedWifi locatedWifi:WifiLocalizer.mKnownWifiLocations.values())
		{			
			// Stays at Integer.MAX_VALUE when locLast is null, so every entry then carries the
			// same unknown distance.
			long distWifi = Integer.MAX_VALUE;
			
			if (locLast != null )
			{
				Location locWifi = new Location(locLast);
				locWifi.setLatitude(locatedWifi.mLatitude);
				locWifi.setLongitude(locatedWifi.mLongitude);
				distWifi = Math.round(locLast.distanceTo(locWifi));
			}
			
			if (aggreateBySSID)
			{
				DistanceLocatedWifi dlw =  dlwMap.get(locatedWifi.mName); 
				if (dlw == null)
					dlwMap.put(locatedWifi.mName, new DistanceLocatedWifi(distWifi, locatedWifi));
				else 
				{
					// The comparison is strictly smaller, so on a tie the entry met first in map
					// order stays; with no location, all distances tie.
					if (distWifi < dlw.getDistance())
					{
						dlwMap.remove(locatedWifi.mName);
						dlwMap.put(locatedWifi.mName, new DistanceLocatedWifi(distWifi, locatedWifi));	
					}
				}
			}
			else
			{
				dlwCol.add(new DistanceLocatedWifi(distWifi, locatedWifi)); 
			}
		}
		
		Collection<DistanceLocatedWifi> result;
		
		// With aggregation the result is the map's values view rather than a separate list.
		if (aggreateBySSID)
			result = dlwMap.values();
		else
			result = dlwCol;
		
		return result;
	}
	
	
	public void registerKnownWifiLocation(Location lastLocation, WifiInfo connectedWifiInfo) 
	{
		// Nothing is recorded without a fix, a connection and a BSSID.
		if ((lastLocation == null) || (connectedWifiInfo == null) || (connectedWifiInfo.getBSSID() == null))
			return;
		
		// Age of the fix in milliseconds at registration; a fix taken 3 s ago gives 3000.
		long delayMilli = System.currentTimeMillis() - lastLocation.getTime();  
		
		if (!WifiLocalizer.mKnownWifiLocations.containsKey(connectedWifiInfo.getBSSID()))
		{
			// bSSID not yet known.
			if (Log.isLoggingEnabled())
				Log.i(mTag, "Registering new wifi location for: "+connectedWifiInfo.getSSID());
			// Add as new;
			LocatedWifi locatedWifi = new LocatedWifi(connectedWifiInfo.getSSID(), connectedWifiInfo.getBSSID(), 
					lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), delayMilli); 
			addWifi(connectedWifiInfo.getBSSID(), locatedWifi);
			// Update preferences
			mPreferences.setKnownWifiLocations(WifiLocalizer.mKnownWifiLocations);
		}
		else
		{
			// bSSID already known:
			if (Log.isLoggingEnabled())
				Log.d(mTag, "Allready registered location for: "+connectedWifiInfo.getSSID());
			
			// Keep the location with the best accuracy: Replace only if new accuracy is better (smaller).
			// Accuracy Unit: Meter withe std. deviation.
			LocatedWifi existingLocatedWifi = WifiLocalizer.mKnownWifiLocations.get(connectedWifiInfo.getBSSID());

			float existingAccuracy = existingLocatedWifi.mAccuracy;
			float newAccuracy = lastLocation.getAccuracy();
			// Replace with better accuracy or  replace if gainig Diff > 10Sec
			if ((newAccuracy < existingAccuracy) || (existingLocatedWifi.mDelayMilli - delayMilli > 1000*10))
			{
				if (Log.isLoggingEnabled())
				{
					Log.i(mTag, "Replacing wifi location with better accuracy or delay: "+connectedWifiInfo.getBSSID());
					Log.i(mTag, "Old Acc: "+existingAccuracy+", New Acc: "+newAccuracy+", Old delay: "+
							existingLocatedWifi.mDelayMilli+", New delay: "+delayMilli+"ms");
				}
				WifiLocalizer.mKnownWifiLocations.remove(connectedWifiInfo.getBSSID());
				LocatedWifi locatedWifi = new LocatedWifi(connectedWifiInfo.getSSID(), connectedWifiInfo.getBSSID(), 
						lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), delayMilli);
				addWifi(connectedWifiInfo.getBSSID(), locatedWifi);
				// Update preferences
				mPreferences.setKnownWifiLocations(WifiLocalizer.mKnownWifiLocations);
			}
		}
	}
	
	
	private void addWifi(String bssid, LocatedWifi locatedWifi)
	{
		WifiLocalizer.mKnownWifiLocations.put(bssid, locatedWifi);
	}
	
	
	/**
	 * Reports true as soon as one known wifi may lie within MAX_WIFI_RANGE_METERS of locLast,
	 * after both positions' accuracy radii, scaled by the preference multiplier, are subtracted
	 * from their distance.
	 */
	public boolean isWifiInRange(Location locLast)
	{
		Log.d(mTag, "isWifiInRange()");
		
		boolean inRange=false;
		
		if (locLast != null)
		{
			// Use multiplier to compensate false accuracy measures.
			float multiplier = mPreferences.getAccuracyMultiplierFloat();
			float accLast = locLast.getAccuracy() * multiplier;
			// One Location is reused for every wifi, with each pass overwriting its latitude and
			// longitude.
			Location locWifi = new Location(locLast);
			
			for (Iterator<String> wifiIter = WifiLocalizer.mKnownWifiLocations.keySet().iterator(); wifiIter.hasNext(); )
			{
				String wifiBSSID = wifiIter.next();
				LocatedWifi wifi = WifiLocalizer.mKnownWifiLocations.get(wifiBSSID);
				
				float accWifi = wifi.mAccuracy * multiplier;
				locWifi.setLatitude(wifi.mLatitude);
				locWifi.setLongitude(wifi.mLongitude);
				
				// Distance 50 m with accuracies 10 and 8 and multiplier 1.5 gives 50 - 15 - 12 =
				// 23, which exceeds 20 and so is out of range; negative results are clamped to 0.
				long distMinWifiLast = (long) Math.max(0, locLast.distanceTo(locWifi) - accLast - accWifi);
				String debugStr="";
				
				if (Log.isLoggingEnabled())
				{
					Log.v(mTag, "LocLast: "+locLast);
					Log.v(mTag, "LocWifi: "+locWifi);
					
					debugStr="Wifi="+wifi.mName+", DlwMin="+distMinWifiLast+"m";
				}
				
				// Exactly 20 m still counts as in range.
				if (distMinWifiLast  > MAX_WIFI_RANGE_METERS )
				{
					inRange=false;
					if (Log.isLoggingEnabled())
						debugStr += "Last loc out of range.";
				}
				else 
				{
					inRange=true;
					if (Log.isLoggingEnabled())
						debugStr += "Last loc in range.";
				}
				if (Log.isLoggingEnabled())
				{
					debugStr += ", inRange:" + inRange+"\n";
					Log.v(mTag, debugStr);
				}
				
				// Do loop until the first wifi is in range.
				if (inRange)
					break;
			}
		}
		
		Log.i(mTag, "isWifiInRange: " + inRange);	
		return inRange;
	}
	
	
	/**
	 * Removes one BSSID, or with unregisterAll every entry sharing that BSSID's network name, then
	 * saves the map; an unknown bSSID with unregisterAll fails on the name lookup, is only logged,
	 * and nothing is saved.
	 */
	public void unregisterWifiLocation(String bSSID, boolean unregisterAll)
	{
		Log.d(mTag, "unregisterWifiLocation: bSSID" + bSSID+", unregisterAll="+unregisterAll);
		
		try
		{
			if (!unregisterAll)
				WifiLocalizer.mKnownWifiLocations.remove(bSSID);
			else 
			{
				String name = WifiLocalizer.mKnownWifiLocations.get(bSSID).mName;
				LocatedWifi lw;
				// Iterating a snapshot array lets entries be removed from the map inside the loop.
				for (Object value:WifiLocalizer.mKnownWifiLocations.values().toArray())
				{
					lw = (LocatedWifi)value;
					if (lw.mName.equals(name))
						WifiLocalizer.mKnownWifiLocations.remove(lw.mBSSID);
				}
			}
			// Update preferences
			mPreferences.setKnownWifiLocations(WifiLocalizer.mKnownWifiLocations);
		}
		catch (Exception e)
		{
			Log.e(mTag, "unregisterWifiLocation exception:"+e.getMessage());
		}
	}
	
	
	/**
	 * Pairs a known wifi with a distance for listing; as an inner class it needs a WifiLocalizer
	 * instance to be created.
	 */
	public class DistanceLocatedWifi
	{
		private Long mDistance;
				
		private LocatedWifi mLocatedWifi;

		public DistanceLocatedWifi(long distance, LocatedWifi locatedWifi)
		{
			mDistance = distance;
			mLocatedWifi = locatedWifi;
		}

		public long getDistance()
		{
			return mDistance;
		}
		
		public LocatedWifi getLocatedWifi()
		{
			return mLocatedWifi;
		}
		
		@Override
		public String toString()
		{
			return mLocatedWifi.toString() + ", distance="+mDistance;
		}
	}
	
}
