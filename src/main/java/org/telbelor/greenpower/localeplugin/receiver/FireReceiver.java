/*
 * Handles the host app's fire broadcast by checking the stored settings Bundle and turning its
 * message into a command Intent for GreenPowerService. The command is one of three pause variants,
 * each with a data-change extra, or resume. It is sent through a PendingIntent that also carries
 * the plug-in client marker. A broadcast with any other action is logged and dropped, and an
 * unrecognised message sends nothing.
 */
package org.telbelor.greenpower.localeplugin.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.localeplugin.bundle.BundleScrubber;
import org.telbelor.greenpower.localeplugin.bundle.PluginBundleManager;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in setting.
 */

public final class FireReceiver extends BroadcastReceiver
{
	/**
	 * These message values are written by EditActivity and matched here with equals, so each must
	 * stay identical in both classes.
	 */
	public static final String PLUGIN_LOCALE_RESUME = "ACTION_LOCALE_RESUME";
	public static final String PLUGIN_LOCALE_PAUSE_DATA_OFF = "ACTION_LOCALE_PAUSE_DATA_OFF";
	public static final String PLUGIN_LOCALE_PAUSE_DATA_ON = "ACTION_LOCALE_PAUSE_DATA_ON";
	public static final String PLUGIN_LOCALE_PAUSE_NO_DATA_CHANGE = "ACTION_LOCALE_PAUSE_NO_DATA_CHANGE";
	
	private String mTag = this.getClass().getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (!"com.soldevo.locale.intent.action.FIRE_SETTING".equals(intent
		                .getAction()))
		{
			Log.e(mTag,
					String.format("Received unexpected Intent action %s", //$NON-NLS-1$
			                intent.getAction()));
			return;
		}

		// Scrubbing the outer extras and then the nested Bundle clears unreadable data, so a bad
		// Bundle is rejected by isBundleValid instead of throwing while it is read.
		BundleScrubber.scrub(intent);
		BundleScrubber
		                .scrub(intent
		                                .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE"));

		
		// This is read again after scrubbing: if the outer extras were cleared, the result is
		// null, and if the nested Bundle was cleared, it is empty, and isBundleValid rejects both.
		final Bundle bundle = intent
		                .getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");

		if (PluginBundleManager.isBundleValid(bundle))
		{
			Log.v(mTag,
			                "onReceive:"+ //$NON-NLS-1$
			                bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE));

			final String message = bundle
			                .getString(PluginBundleManager.BUNDLE_EXTRA_STRING_MESSAGE);

			// send intent to service
			Intent intentToService = null;
			// At most one branch matches; any other message leaves intentToService null, so
			// nothing is sent.
			if (message.equals(PLUGIN_LOCALE_PAUSE_NO_DATA_CHANGE)) 
				intentToService = new Intent(context, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_API_PAUSE)
					.putExtra(GreenPowerService.EXTRA_DATA_CHANGE, GreenPowerService.EXTRA_DATA_CHANGE_NO_CHANGE);
			else 
			if (message.equals(PLUGIN_LOCALE_PAUSE_DATA_OFF)) 
				intentToService = new Intent(context, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_API_PAUSE)
					.putExtra(GreenPowerService.EXTRA_DATA_CHANGE, GreenPowerService.EXTRA_DATA_CHANGE_OFF);
			else 
			if (message.equals(PLUGIN_LOCALE_PAUSE_DATA_ON)) 
				intentToService = new Intent(context, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_API_PAUSE)
					.putExtra(GreenPowerService.EXTRA_DATA_CHANGE, GreenPowerService.EXTRA_DATA_CHANGE_ON);
			else 
			if (message.equals(PLUGIN_LOCALE_RESUME)) 
				intentToService = new Intent(context, GreenPowerService.class)
					.setAction(GreenPowerService.ACTION_API_RESUME);
			if (intentToService != null){
				try {
					// Android matches a PendingIntent on action and component, not extras, so
					// FLAG_UPDATE_CURRENT puts this fire's extras into a matching one.
					final PendingIntent initIntent = PendingIntent.getService(context, 0, 
							intentToService.putExtra(GreenPowerService.EXTRA_CLIENT_APP, GreenPowerService.EXTRA_CLIENT_APP_LOCALE),
							PendingIntent.FLAG_UPDATE_CURRENT);
					// If the PendingIntent has been cancelled, send() throws CanceledException,
					// which is only logged and not retried.
					initIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.e(mTag, "Exception: " + e.getMessage(), e);
				}
			}
		}
	}
}
