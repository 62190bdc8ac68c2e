/*
 * Holds a time of day as an hour and a minute, or a marker that stands for the default schedule
 * time. Times are built from numbers or from "HH:MM" text, and both ways are checked to 0-23 and
 * 0-59. The marker comes from the exact text "DEFAULT" and writes back as "DEFAULT". For a marker,
 * getHour, getMinute and before throw UsingDefaultScheduleException.
 */
package org.telbelor.greenpower;

public class HourMinute 
{
	private static final String DEFAULT_STR = "DEFAULT";
	public static HourMinute DEFAULT;
	
	/**
	 * The "DEFAULT" text takes the branch that cannot throw, so the empty catch only satisfies the
	 * checked exception.
	 */
	static
	{
		try {
			DEFAULT = new HourMinute(DEFAULT_STR);
		} catch (InvalidTimeException e) 
		{	
		}
	}

	
	private int mHour;
	private int mMinute;
	/**
	 * A marker instance leaves hour and minute at 0.
	 */
	private boolean mIsDefault=false;

	public HourMinute(int hour, int minute) throws InvalidTimeException 
	{
		set(hour, minute);
	}

	public HourMinute(String hhmm) throws InvalidTimeException 
	{
		if(hhmm!=null && DEFAULT_STR.equals(hhmm))
		{
			mIsDefault=true;
		}
		else
		{
			// A null, unsplittable or non-numeric string, like "x", throws as an out-of-range one does.
			try{
				String[] splits = hhmm.split(":");
				mHour = Integer.valueOf(splits[0]);
				mMinute = Integer.valueOf(splits[1]);
			}
			catch(Exception e){
				throw new InvalidTimeException("String "+hhmm+" doesnt match regular expression");
			}
			// Out-of-range numbers throw too, e.g. "24:00" or "12:60".
			if ((mHour<0) || (mHour>23) || (mMinute<0) || (mMinute>59))
				throw new InvalidTimeException("String "+hhmm+" doesnt match regular expression");
		}
	}

	public void set(int hour, int minute) throws InvalidTimeException 
	{
		if ((hour<0) || (hour>23) || (minute<0) || (minute>59))
			throw new InvalidTimeException("Incorrect hour ("+hour+") or minute ("+minute+")");
		
		mHour = hour;
		mMinute = minute;
	}

	public boolean usesDefault()
	{
		return mIsDefault;
	}

	public int getHour() throws UsingDefaultScheduleException {
		if(mIsDefault) throw new UsingDefaultScheduleException();
		return mHour;
	}

	public int getMinute() throws UsingDefaultScheduleException 
	{
		if(mIsDefault) throw new UsingDefaultScheduleException();
		return mMinute;
	}
	
	@Override
	public String toString()
	{
		// Zero-padded, e.g. 7 and 5 give "07:05", which the string constructor parses back.
		return usesDefault() ? DEFAULT_STR : String.format("%02d:%02d", mHour, mMinute);
	}

	public boolean before(HourMinute hm) throws UsingDefaultScheduleException 
	{
		if(mIsDefault || (hm!=null && hm.usesDefault()))
            throw new UsingDefaultScheduleException();

		// Hours are compared first and minutes only when the hours are equal: 09:30 before 10:00
		// is true, and 10:00 before 10:00 is false.
		boolean result = ((mHour < hm.getHour()) || ((mHour == hm.getHour()) && (mMinute < hm.getMinute())));
		return result;
	}
}
