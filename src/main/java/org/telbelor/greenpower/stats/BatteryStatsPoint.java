/*
 * Fixed snapshot of the time, charger, Wi-Fi and screen states and the battery level at one
 * moment, plus a settable link to the interval that follows it. BatteryStatsManager reads this
 * state to type and time intervals and sets the link. The two text methods render the snapshot
 * with that interval appended.
 */
package org.telbelor.greenpower.stats;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BatteryStatsPoint {
    private long mTime;
    private boolean mIsPowerConnected;
    private boolean mIsWifiOn;
    private boolean mIsScreenOn;
    private int mLevel;
    /**
     * Stays null until the manager receives the next point, so the newest point in the history has
     * none.
     */
    private BatteryStatsInterval mIntervalAfter;
    private String mAction;
    
    /**
     * The parameters share the field names, so the this. prefix is what makes each assignment
     * reach its field.
     */
    public BatteryStatsPoint(long mTime, boolean mIsPowerConnected,
            boolean mIsWifiOn, boolean mIsScreenOn, int mLevel, String action) {
        super();
        this.mTime = mTime;
        this.mIsPowerConnected = mIsPowerConnected;
        this.mIsWifiOn = mIsWifiOn;
        this.mIsScreenOn = mIsScreenOn;
        this.mLevel = mLevel;
        this.mAction = action;
    }

    public long getTime() {
        return mTime;
    }

    public boolean isPowerConnected() {
        return mIsPowerConnected;
    }

    public boolean isWifiOn() {
        return mIsWifiOn;
    }

    public boolean isScreenOn() {
        return mIsScreenOn;
    }

    public int getLevel() {
        return mLevel;
    }
    
    public void setIntervalAfter(BatteryStatsInterval interval) {
        mIntervalAfter = interval;
    }
    
    public BatteryStatsInterval getIntervalAfter() {
        return mIntervalAfter;
    }
    
    public String toCSV() {
        String result = "";
        Calendar cal = new GregorianCalendar(); 
        cal.setTime(new Date(mTime)); 
        // Fields are not zero-padded, so 09:05:03 prints as 9:5:3, and the calendar uses the
        // default time zone.
        result += cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
        result += ", " + mAction;
        result += ", " + mIsPowerConnected;
        result += ", " + mIsWifiOn;
        result += ", " + mIsScreenOn;
        result += ", " + mLevel;
        // Column order matches the header that displayPoints logs.
        result += ", " + (mIntervalAfter==null ? "null" : mIntervalAfter.toCSV());
        return result;
    }
    
    @Override
    public String toString() {      
        String result = "";
        Calendar cal = new GregorianCalendar(); 
        cal.setTime(new Date(mTime)); 
        result += cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
        result += ", act = " + mAction;
        result += ", pow = " + mIsPowerConnected;
        result += ", wif = " + mIsWifiOn;
        result += ", scr = " + mIsScreenOn;
        result += ", lvl = " + mLevel;
        result += ", " + (mIntervalAfter==null ? "null" : mIntervalAfter.toString());
        return result;
    }

}
