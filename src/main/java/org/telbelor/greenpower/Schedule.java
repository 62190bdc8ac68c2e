/*
 * Pairs a day-start time and a night-start time, either of which may be the default marker. The
 * pair is read and written as "day,night" text such as "08:00,22:00". Helpers put a fallback
 * schedule's times in place of the markers, for display or for use.
 */
package org.telbelor.greenpower;

public class Schedule 
{
	HourMinute mDay;
	HourMinute mNight;
	public static final int DEFAULT_DAY_START_HOUR=8;
	public static final int DEFAULT_DAY_START_MINUTE=0;
	public static final int DEFAULT_NIGHT_START_HOUR=22;
	public static final int DEFAULT_NIGHT_START_MINUTE=0;
	
	public Schedule(String string) throws InvalidTimeException 
	{
		// Only the first two comma-separated parts are used; with fewer than two parts, times[1]
		// throws ArrayIndexOutOfBoundsException.
		String[] times = string.split(",");
		mDay = new HourMinute(times[0]);
		mNight = new HourMinute(times[1]);
	}

	public Schedule(HourMinute day, HourMinute night) 
	{
		mDay = day;
		mNight = night;
	}

	public HourMinute getDay() 
	{
		return mDay;
	}

	public HourMinute getNight() 
	{
		return mNight;
	}
	
	public String toString()
	{
		return mDay.toString()+","+mNight.toString();
	}

    public static String getSummaryStr(Schedule schedule, Schedule common, boolean inverseDayNight, boolean useParenthesis)
    {
		String p1 = useParenthesis ? "(" : "";
		String p2 = useParenthesis ? ")" : "";

		String summary="";
		String day="";
		// A marker shows the common schedule's time, in parentheses if requested: with common day
		// 08:00, "DEFAULT,22:00" becomes "(08:00) - 22:00", or "22:00 - (08:00)" when inverted.
		if(schedule.getDay().usesDefault())
			day+=p1+common.getDay().toString()+p2;
		else
			day+=schedule.getDay().toString();

		String night="";
		if(schedule.getNight().usesDefault())
			night+=p1+common.getNight().toString()+p2;
		else
			night+=schedule.getNight().toString();

		summary+= inverseDayNight ? night+" - "+day : day+" - "+night;

    	return summary;
    }

    /**
     * Returns the fallback's own value as is, so it can itself be a marker.
     */
    public HourMinute getDayOrDefault(Schedule defaultSchedule) 
    {
		if(mDay.usesDefault()) return defaultSchedule.getDay();
	    else return mDay;
	}

	public HourMinute getNightOrDefault(Schedule defaultSchedule) 
	{
		if(mNight.usesDefault()) return defaultSchedule.getNight();
		else return mNight;
	}
}
