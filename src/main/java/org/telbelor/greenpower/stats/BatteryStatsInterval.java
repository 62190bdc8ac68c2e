package org.telbelor.greenpower.stats;

/**
* Represents an interval for battery stats deduced from two battery stats points. It represents an interval in which
* the user was in a certain state, like screen on or wifi on and power is off
*
*/

public class BatteryStatsInterval {
    /**
     * The first match wins, with POWER_ON taking precedence, then SCREEN_ON, then WIFI_ON.
     */
    public enum Type{
        SCREEN_ON,
        WIFI_ON,
        WIFI_OFF,
        POWER_ON
    }
    
    private Type mType;
    /**
     * Battery levels lost per millisecond. The value is positive while draining and stays 0 until
     * a level change spans the interval.
     */
    private double mSpeedLvlMilli;
    private long mDurationMilli;
    
    void setDurationMilli(long durationMilli){
        mDurationMilli = durationMilli;
    }
    
    void setType(Type type){
        mType = type;
    }
    
    void setSpeedLvlMilli(double speedLvlMilli) {
        mSpeedLvlMilli = speedLvlMilli;        
    }
    
    public long getDurationMilli(){
        return mDurationMilli;
    }
    
    public Type getType(){
        return mType;
    }
    
    public double getSpeedLvlMilli() {
        return mSpeedLvlMilli;
    }
    
    /**
     * Levels consumed over the interval. For example, 1e-6 lvl/ms over 600000 ms gives 0.6.
     */
    public double getPowerUsed() {
        return mSpeedLvlMilli * mDurationMilli;  
    }
    
    @Override
    public String toString() {    
        String result = "";
        result += " mDuration = " + (mDurationMilli/1000.0);
        result += "s, mType = " + mType;
        // Converts per-millisecond to per-hour by multiplying by 3600000. For example, 1e-6 gives
        // 3.6 lvl/h.
        result += ", mSpeed = "  + (mSpeedLvlMilli*1000.0*60.0*60.0) + "lvl/h";
        result += ", power used = " + getPowerUsed();
        return result;
    }
    
    
    public String toCSV() {    
        String result = "";
        result += " " + (mDurationMilli/1000.0);
        result += ", " + mType;
        result += ", " + (mSpeedLvlMilli*1000.0*60.0*60.0) + "lvl/h";
        result += ", " + getPowerUsed();
        return result;
    }
}
