/*
 * Holds an immutable record of a Wi-Fi network: its name, BSSID, position, accuracy and delay.
 * Records convert to and from a text form made of parenthesized, semicolon-separated fields.
 * deserializeMany builds a map keyed by BSSID, so a later record with the same BSSID replaces an
 * earlier one. A record that fails to parse is logged and skipped, and the rest are still read.
 */
package org.telbelor.greenpower.location;

import java.util.HashMap;
import java.util.Map;

import org.telbelor.greenpower.Log;

public class LocatedWifi{

	private String mTag = this.getClass().getSimpleName();

	public final String mName;
	public final String mBSSID;
	public final double mLatitude;
	public final double mLongitude;
	public final float mAccuracy;
	public final long mDelayMilli;
	
	public LocatedWifi(String name, String BSSID, double latitude, double longitude, float accuracy, long delayMilli){
		mName = name;
		mBSSID = BSSID;
		mLatitude = latitude;
		mLongitude = longitude;
		mAccuracy = accuracy;
		mDelayMilli = delayMilli;
	}
	
	/**
	 * Expects the six fields in the order serialize writes them. Fewer fields throw
	 * ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException;
	 * deserializeMany catches both. Names must not contain ';', '(' or ')', since those characters
	 * delimit fields and records.
	 */
	private LocatedWifi(String serializedString){
		// "(name;BSSID;latitude;longitude;accuracy;delay)"
		serializedString = serializedString.replace("(", "").replace(")", "");
		String[] items = serializedString.split(";");
		
		mName = items[0];
		mBSSID = items[1];
		mLatitude = Double.valueOf(items[2]);
		mLongitude = Double.valueOf(items[3]);
		mAccuracy = Float.valueOf(items[4]);
		mDelayMilli = Long.valueOf(items[5]);
	}
	
	public static Map<String, LocatedWifi> deserializeMany(String serializedString){
		Map<String, LocatedWifi> result = new HashMap<String, LocatedWifi>();
		try{
			if (serializedString != null && serializedString.length() > 0){
				// "(name;BSSID;latitude;longitude;accuracy;delay)"
				serializedString = serializedString.replace(")", "");
				// Example: "(a;b;1.0;2.0;3.0;4)(c;d;5.0;6.0;7.0;8)" becomes
				// "(a;b;1.0;2.0;3.0;4(c;d;5.0;6.0;7.0;8" once ')' is removed. Splitting on '('
				// then gives an empty first token, skipped below, and one token per record.
				String[] items = serializedString.split("\\(");
				LocatedWifi locWifi;
				for (String token: items){
					try{
						if (token != null && token.length() > 0){
							locWifi = new LocatedWifi(token);
							result.put(locWifi.mBSSID, locWifi);
						}
					} catch (Exception ex){
						Log.e("", "deserialize Exception:" + ex.getMessage());
						ex.printStackTrace();
					}
				}
			}

		} catch (Exception ex){
			Log.e("", "deserialize Exception:" + ex.getMessage());
			ex.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Joining the outputs of serialize back to back gives the input that deserializeMany reads.
	 */
	public String serialize(){
		// "(name;BSSID;latitude;longitude;accuracy;delay)"
		String result = "";
		result += "(";
		result += mName + ";";
		result += mBSSID + ";";
		result += mLatitude + ";";
		result += mLongitude + ";";
		result += mAccuracy + ";";
		result += mDelayMilli;
		result += ")";
		return result;
	}
	
	public String toString(){
		String result = "";
		result += "(";
		result += mName;
		result += " BSSID=" + mBSSID;
		result += " lat=" + mLatitude;
		result += " lon=" + mLongitude;
		result += " acc=" + mAccuracy;
		result += " delay=" + mDelayMilli;
		result += ")";
		return result;
	}

	
}
