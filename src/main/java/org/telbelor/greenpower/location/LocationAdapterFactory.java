/*
 * Returns the shared fused-location singleton, which is null if its construction failed.
 */
package org.telbelor.greenpower.location;

import android.content.Context;

public class LocationAdapterFactory {
	
	public static LocationAdapter getLocationAdapter(Context context){
		return LocationAdapterNewSingleton.getInstance(context);
	}

}
