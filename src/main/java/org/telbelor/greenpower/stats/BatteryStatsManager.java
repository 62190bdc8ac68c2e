/*
 * Keeps a bounded, time-ordered history of battery samples and derives drain rates from it. Each
 * addStatsPoint call links the previous sample to the new one with an interval typed by the
 * previous sample's state. When the level changes, it spreads one level-per-millisecond speed over
 * the run of samples that held the old level. computeSpeeds later logs mean speeds per type and an
 * estimate of levels saved while Wi-Fi was off. Points must arrive in time order, because
 * durations are differences of successive timestamps.
 */
package org.telbelor.greenpower.stats;

import java.util.EnumMap;
import java.util.Vector;

import org.telbelor.greenpower.Log;

public class BatteryStatsManager {
    private String mTag;
    /**
     * History in insertion order, where every point but the newest carries the interval to its
     * successor.
     */
    private Vector<BatteryStatsPoint> mStatsPoints;
    private double SECONDS_PER_MINUTES;
    private double SECONDS_PER_HOUR;
    private double SECONDS_PER_DAY;
    private int MAX_STATS_POINTS;
    
    public BatteryStatsManager() {
        mStatsPoints = new Vector<BatteryStatsPoint>();
        mTag = this.getClass().getSimpleName();
        SECONDS_PER_MINUTES = 60;
        SECONDS_PER_HOUR = SECONDS_PER_MINUTES * 60; 
        SECONDS_PER_DAY = 24 * SECONDS_PER_HOUR;
        
        // Cap on history length; once it is exceeded the oldest point is dropped.
        MAX_STATS_POINTS = 200;     
    }
    
    public void addStatsPoint(BatteryStatsPoint point) {
        BatteryStatsPoint previousPoint = null;
        // Captured before the add, so it is the point the new interval starts from.
        if (!mStatsPoints.isEmpty())
            previousPoint = mStatsPoints.lastElement();
        
        mStatsPoints.add(point);
        
        if(previousPoint != null) {
            // there was at least one point previously
            BatteryStatsInterval interval = new BatteryStatsInterval();
            interval.setDurationMilli(point.getTime() - previousPoint.getTime());
            // The interval takes the state of its starting point: a connected charger outranks the
            // screen, and the screen outranks Wi-Fi.
            if (!previousPoint.isPowerConnected()) {
                if(previousPoint.isScreenOn())
                    interval.setType(BatteryStatsInterval.Type.SCREEN_ON);
                else if(previousPoint.isWifiOn())
                    interval.setType(BatteryStatsInterval.Type.WIFI_ON);
                else
                    interval.setType(BatteryStatsInterval.Type.WIFI_OFF);
            }
            else {
                interval.setType(BatteryStatsInterval.Type.POWER_ON);
            }
            
            // The earlier point owns the interval, so the newest point has none until another
            // point is added.
            previousPoint.setIntervalAfter(interval);
            Log.v(mTag, "Interval type set: " + interval.getType());
            
            if (previousPoint.getLevel() != point.getLevel()) {
                Log.v(mTag, "Change in LEVEL");
                // Deduce speed from last measurements points
                int startLocation = -1;
                int endLocation = mStatsPoints.size() - 1;
                for(int location = endLocation-1; location>=0; location--){
                    if (mStatsPoints.elementAt(location).getLevel() != previousPoint.getLevel()) {
                        startLocation = location+1;
                        break;
                    }
                }
                Log.v(mTag, "startLocation="+startLocation + ", endLocation="+endLocation);
                // Every interval from the run's start up to the previous point gets this same
                // speed.
                if (startLocation>=0){
                    double deltaTime = mStatsPoints.get(endLocation).getTime() - mStatsPoints.get(startLocation).getTime();
                    double deltaLevel = mStatsPoints.get(endLocation).getLevel() - mStatsPoints.get(startLocation).getLevel();
                    // Negated so that a falling level gives a positive drain. Example: level 80 at
                    // 100000 ms and 79 at 700000 ms gives 1/600000 per ms, or 6 levels per hour.
                    double speed = - deltaLevel / deltaTime;
                    Log.v(mTag, "deltaLevel="+deltaLevel + ", deltaTime=" + deltaTime);
                    Log.v(mTag, "speed (level/ms)="+speed);
                    
                    // update stats points with the new speed
                    for(int location = startLocation; location<endLocation; location++)
                                mStatsPoints.get(location).getIntervalAfter().setSpeedLvlMilli(speed);
                }
            }
        }
        
        // Trimming happens after the speed search, so that search can see one point more than the
        // cap.
        if (mStatsPoints.size() > MAX_STATS_POINTS )
            mStatsPoints.remove(0);
       
    }   
    
    public void displayPoints() {
        Log.v(mTag, "i, hour, action, powConnected, isWifiOn, isScreenOn, level, intAfter, duration(s), type, speed(lvl/h), powerUsed");
        for(int i=0; i<mStatsPoints.size(); i++) {
            Log.v(mTag, i + ", " + mStatsPoints.get(i).toCSV());
        }
    }
    
    public void computeSpeeds() {
        EnumMap<BatteryStatsInterval.Type, Long> totalDurationMap 
                                        = new EnumMap<BatteryStatsInterval.Type, Long>(BatteryStatsInterval.Type.class);
        EnumMap<BatteryStatsInterval.Type, Double> totalPowerUsedMap 
                                        = new EnumMap<BatteryStatsInterval.Type, Double>(BatteryStatsInterval.Type.class);
        EnumMap<BatteryStatsInterval.Type, Double> totalSpeedMap 
                                        = new EnumMap<BatteryStatsInterval.Type, Double>(BatteryStatsInterval.Type.class);
        
        for (BatteryStatsInterval.Type type : BatteryStatsInterval.Type.values()) {
            totalDurationMap.put(type, 0L);
            totalPowerUsedMap.put(type, 0.0);
            totalSpeedMap.put(type, 0.0);
        }        
        
        for(BatteryStatsPoint point : mStatsPoints) {
            BatteryStatsInterval interval = point.getIntervalAfter();
            // A zero speed marks an interval that has not yet been given a speed, so it is left
            // out of every total.
            if (interval!=null && interval.getSpeedLvlMilli()!=0) {
                BatteryStatsInterval.Type type = interval.getType();
                long currentTotalDuration = totalDurationMap.get(type);
                double currentTotalPowerUsed = totalPowerUsedMap.get(type);
                
                totalDurationMap.put(type, currentTotalDuration
                        + interval.getDurationMilli());
                totalPowerUsedMap.put(type, currentTotalPowerUsed 
                        + interval.getPowerUsed());
            }
        }
        
        double totalPowerUsed = 0;
        for (BatteryStatsInterval.Type type : BatteryStatsInterval.Type.values()) {
            totalPowerUsed += totalPowerUsedMap.get(type);
            
            double totalDurationSec = totalDurationMap.get(type)/1000.0;
            // Whole days are discarded and never printed. Example: 90061 s leaves 3661 s, shown as
            // 1h1m1s.
            double nbRemainingSeconds = totalDurationSec - ((long)Math.floor(totalDurationSec/SECONDS_PER_DAY) * SECONDS_PER_DAY); 
            long nbHours = (long)Math.floor(nbRemainingSeconds/SECONDS_PER_HOUR);
            nbRemainingSeconds -= nbHours*SECONDS_PER_HOUR;
            long nbMins = (long)Math.floor(nbRemainingSeconds/SECONDS_PER_MINUTES);
            long nbSecs = (long)(nbRemainingSeconds-nbMins*SECONDS_PER_MINUTES);
            
            // Duration-weighted mean speed; a type with no counted time divides 0.0 by 0 and gives
            // NaN.
            double totalSpeed = totalPowerUsedMap.get(type)/totalDurationMap.get(type);
            totalSpeedMap.put(type, totalSpeed);
            // The speed is scaled to levels per hour and truncated, not rounded, to two decimals.
            Log.d(mTag, "SPEED [" + type+ "]= "
                + (Math.floor(totalSpeed*1000.0*60.0*60.0*100.0)/100.0) 
                + " lvl/h TOTAL LENGTH = " + nbHours + "h" + nbMins + "m" + nbSecs + "s");
        }
        
        // This is what the Wi-Fi-off time would have cost at the Wi-Fi-on rate, minus what it did
        // cost. Example: one hour off at 6 versus 3 levels per hour saves 3 levels.
        double powerSaved = totalDurationMap.get(BatteryStatsInterval.Type.WIFI_OFF) *
                            (totalSpeedMap.get(BatteryStatsInterval.Type.WIFI_ON)-totalSpeedMap.get(BatteryStatsInterval.Type.WIFI_OFF));         
        // The percentage is taken against the levels used across every type and rounded down.
        double powerSavedPercent = Math.floor(100.0*(powerSaved/totalPowerUsed));
        Log.d(mTag, "Total power used = " + totalPowerUsed + ", power saved = " + powerSaved + " (" + powerSavedPercent + "%)");            
    }
}
