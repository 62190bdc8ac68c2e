/*
 * Runs short, bounded location refreshes through the Google Play services fused location API and
 * keeps the last Location it saw. startRefreshLocation connects the client, marks a refresh
 * pending and sets an expiry alarm 20 seconds ahead. onConnected then requests updates, delivered
 * to GreenPowerService through a PendingIntent. onLocationUpdated counts deliveries, and after two
 * of them, or an explicit stop, stopRefreshLocation removes the updates, stores the last fix,
 * disconnects, cancels the alarm and sends a broadcast. New refreshes are spaced more than one
 * minute apart, and a single instance is shared through a static field.
 */
package org.telbelor.greenpower.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.telbelor.greenpower.GreenPowerPreferenceActivity;
import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.alarms.AlarmAdapterSingleton;
import org.telbelor.greenpower.helpers.DebugHelper;

public class LocationAdapterNewSingleton
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationAdapter {

	private String mTag = this.getClass().getSimpleName();

	public static final String LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;

	protected static final long MAX_AGE_OF_NEW_API_LOCATION = 60*5 * 1000; // 5 minutes in milliseconds
	
	/**
	 * Counts the deliveries in the current refresh; it is reset to 0 on each accepted start.
	 */
	private int mRefreshCountNew = 0;
	protected static final int MAX_REFRESH_COUNT_NEW = 2;
	protected static final long LOCATION_UPDATE_TIMEOUT = 20 * 1000; // 20 seconds in milliseconds
	protected static final long MIN_LOCATION_CHECKS_DELAY = 1*60 * 1000; // 1 minutes in milliseconds
	/**
	 * True from an accepted start until stopRefreshLocation; it blocks new starts and gates the
	 * teardown in stop.
	 */
	private boolean mRefreshPending = false;
	private Context mContext = null;

	private static LocationAdapter mInstance = null;

	private GoogleApiClient mGoogleApiClient;
    protected static final long UPDATE_INTERVAL = 5000;
    protected static final long FASTEST_INTERVAL = 1000;

    private AlarmAdapterSingleton mAlarmAdapter;
	private PendingIntent mPendingIntentLocationUpdatedNewAPI;
	private Location mLastLocationNewAPI;
	/**
	 * Wall-clock time of the last accepted start; it begins at 0, so the first start always passes
	 * the one-minute check.
	 */
	private long mLastLocationCheckTime;

	
	/**
	 * Builds the client with this object as both the connection and the failure callback, then
	 * starts a refresh at once, so the first getInstance triggers a connect.
	 */
	private LocationAdapterNewSingleton(Context context) {
		mContext = context;
		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		mAlarmAdapter = AlarmAdapterSingleton.getInstance(context);
		startRefreshLocation();
    }
	
	
	/**
	 * Creates the instance lazily with the application context, so it does not hold the caller's
	 * Activity. A constructor exception is logged and null is returned, and the next call tries
	 * again.
	 */
	protected static LocationAdapter getInstance(Context context) {
		if (mInstance == null){
			try{
	    		mInstance = new LocationAdapterNewSingleton(context.getApplicationContext());
	    	} catch (Exception ex){
	    		Log.w("location", "LocationAdapter getInstance exception:" + ex.getMessage(), ex);
	    	}
		}
		return mInstance;
	}
	
	/**
	 * Asks the client for a fresh fix only while connected. Otherwise, or on any exception, it
	 * returns the value cached by onConnected or stopRefreshLocation, which may be null.
	 */
	public Location getLastLocation(){
		Location result = null;
		try{
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
				mLastLocationNewAPI = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			}
			result = mLastLocationNewAPI;
		} catch (Exception ex){}
		Log.d(mTag, "getLastLocation returns " + result);
		return result;
	}

	
	@Override
	public void onDestroy() {
		Log.i(mTag, "onDestroy()");
		// stopRefreshLocation() still needs the context for its broadcast
		stopRefreshLocation();
		// Clearing mInstance makes the next getInstance build a new adapter, which starts a new
		// refresh.
		mContext = null;
		mInstance = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.v(mTag, "onConnectionFailed()");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.v(mTag, "onConnected()");
		try{
			// The last fix is cached before updates are requested, so getLastLocation has a value
			// even if no update arrives.
			mLastLocationNewAPI = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			Log.v(mTag, "calling requestLocationUpdates");
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// Intervals are in milliseconds: updates come about every 5 s and are accepted as
			// often as every 1 s.
			locationRequest.setInterval(UPDATE_INTERVAL);
	        locationRequest.setFastestInterval(FASTEST_INTERVAL);
			// Request code 0 and flags 0 let a matching PendingIntent from an earlier refresh be
			// reused; the service receives each update as an Intent with the new-API action.
			mPendingIntentLocationUpdatedNewAPI = 
					PendingIntent.getService(mContext, 0,
							new Intent(mContext,
									GreenPowerService.class).setAction(GreenPowerService.ACTION_LOCATION_UPDATED_NEW_API), 0);
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mPendingIntentLocationUpdatedNewAPI);
		} catch (Exception ex){
			Log.w(mTag, "refreshing location exception:" + ex.getMessage());
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	
	@Override
	public void startRefreshLocation() {
		Log.i(mTag, "startRefreshLocation()");
		// Example: with mLastLocationCheckTime at 0, the elapsed time is the whole epoch, so the
		// first start passes. A second start 30 s later has 30000 ms elapsed, which is not over
		// 60000, so it is discarded.
		long elapsedTime = System.currentTimeMillis() - mLastLocationCheckTime;
		if (!mRefreshPending && elapsedTime > MIN_LOCATION_CHECKS_DELAY){
			try{
				// When the client is already connected, no connect is issued, so onConnected does
				// not run and no new update request follows; the pending state and alarm are still
				// set below.
				if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
					Log.v(mTag, "calling connect");
					mGoogleApiClient.connect();	
					Log.v(mTag, "connect called");
				} else {
					Log.d(mTag, "already connected, discarded");
				}
			} catch (Exception ex){
				Log.w(mTag, "startRefreshLocation exception with new API:" + ex.getMessage(), ex);
			}
			// The pending flag, counter reset and timestamp are set even if connect threw, so this
			// attempt still gets its expiry alarm and the one-minute spacing.
			mRefreshPending = true;
			mRefreshCountNew = 0;
			mLastLocationCheckTime = System.currentTimeMillis();
			setAlarmLocationUpdateExpired();
		} else {
			Log.d(mTag, "discarded pending=" + mRefreshPending + ", elapsedTime=" + elapsedTime);
		}
	}
	
	
	public boolean isRefreshPending(){
		return mRefreshPending;
	}
	
	@Override
	public void onLocationUpdated(Intent intent){
		mRefreshCountNew++;
		Log.i(mTag, "onLocationUpdated() API=" + intent.getAction() + ", new=" + mRefreshCountNew);
		// With MAX_REFRESH_COUNT_NEW at 2, the second delivery ends the refresh; only the next
		// accepted start resets the counter.
		if (mRefreshCountNew >= MAX_REFRESH_COUNT_NEW){
			Log.d(mTag, "max refresh count, stopping refresh");
			stopRefreshLocation();
		}
	}
	
	@Override
	public void stopRefreshLocation() {
		Log.i(mTag, "stopRefreshLocation()");
		// Does nothing unless a refresh is pending, so repeated stops, or a stop after the
		// delivery limit, are no-ops.
		if (mRefreshPending){
			try{
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mPendingIntentLocationUpdatedNewAPI);
				mPendingIntentLocationUpdatedNewAPI = null;
			} catch (Exception ex){
				Log.w(mTag, "stopRefreshLocation exception: " + ex.getMessage());
			}
			mRefreshPending = false;
			try{
				// The last fix is read before disconnecting because the fused API needs a
				// connected client; on failure the older cached value stays.
				mLastLocationNewAPI = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			} catch (Exception ex){}
			try{
				mGoogleApiClient.disconnect();
			} catch (Exception ex){
				Log.w(mTag, "stopRefreshLocation disconnect exception: " + ex.getMessage());
			}
			try{
				cancelAlarmLocationUpdateExpired();
			} catch (Exception ex){}
			// Sent on every stop that tears down a refresh, whether from the delivery limit, an
			// explicit call or onDestroy.
			mContext.sendBroadcast(new Intent(GreenPowerPreferenceActivity.ACTION_UPDATE_LOCATION_WIFI_SCREEN));
		}
	}
	
	/**
	 * Returns true only when Play services reports SUCCESS, and otherwise shows the library's
	 * error dialog over the given Activity with request code 9000. If the availability check
	 * itself throws, the result stays true; an exception after it is logged and false is returned.
	 */
	public boolean checkCompatibility(Activity activity){
		boolean result = true;
		try{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if (resultCode == ConnectionResult.SUCCESS) {
				result =  true;
			} else {
				result = false;
			}

			Log.d(mTag, "checkGooglePlay: "+result+" code = "+resultCode);

			if (!result) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000);
				errorDialog.show();
			}
		} catch (Exception ex){
			Log.w(mTag, "checkGooglePlay exception: " + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Makes the same availability check without a dialog, for callers that have no Activity; an
	 * exception from the check returns true.
	 */
	public boolean checkCompatbility(){
		boolean result = true;
		try{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if (resultCode == ConnectionResult.SUCCESS) {
				result =  true;
			} else {
				result = false;
			}

			Log.d(mTag, "checkGooglePlay: "+result+" code = "+resultCode);
		} catch (Exception ex){
			Log.w(mTag, "checkGooglePlay exception: " + ex.getMessage());
		}
		return result;
	}
	

	protected void cancelAlarmLocationUpdateExpired() {
		mAlarmAdapter.cancelAlarm(AlarmAdapterSingleton.AlarmType.ALARM_LOCATION_UPDATE_EXPIRED);
	}


	/**
	 * Expiry is 20 s from now in wall-clock milliseconds; cancelAlarmLocationUpdateExpired removes
	 * the alarm when stopRefreshLocation runs first.
	 */
	protected void setAlarmLocationUpdateExpired(){
		long expireTime = System.currentTimeMillis() + LOCATION_UPDATE_TIMEOUT;
		mAlarmAdapter.setAlarm(expireTime,
				AlarmAdapterSingleton.AlarmType.ALARM_LOCATION_UPDATE_EXPIRED,
				AlarmAdapterSingleton.ACTION_ALARM_LOCATION_UPDATE_EXPIRED);
		if (Log.isLoggingEnabled()) Log.i(mTag, "setAlarmLocationUpdateExpired(): " + DebugHelper.printTime(expireTime));
	}



}
