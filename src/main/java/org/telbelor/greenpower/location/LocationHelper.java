/*
 * Formats a distance in meters and a duration in seconds as short display strings, rounding
 * distances of 10 m or more to two significant digits.
 */
package org.telbelor.greenpower.location;

import java.text.DecimalFormat;

public class LocationHelper 
{
	public static String getDisplayableDistance(double dlw)
	{
		String result="";
		if (dlw < 10)
			result = (int)Math.round(dlw) + "m";
		else
		{
			// For example, 1234 gives factor 100 and rounded 1200, which is shown as 1.2km.
			double factor = Math.pow(10, Math.floor(Math.log10(dlw)) - 1);
			int rounded = (int)((Math.round(dlw/factor))*factor);
			if (rounded < 1000)
				result = rounded + "m";
			else
			{
				DecimalFormat     df = new DecimalFormat("#.#");
				result = df.format((double)rounded / 1000) + "km";
			}
		}
		return result;
	}

	public static String getDisplayableTimeSec(long dT)
	{
		String result="";
		long minute = dT/60;
		long second = dT%60;
		if (minute > 0)
			result += minute + "min ";
		result += second + "s";
		return result;
	}
	
}
