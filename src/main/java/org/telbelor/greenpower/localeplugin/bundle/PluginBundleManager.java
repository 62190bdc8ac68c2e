/*
 * Checks the settings Bundle passed between the edit screen and the fire receiver. The Bundle must
 * hold exactly one key, the message extra, and its string must be non-empty. Each failed check
 * logs the reason and returns false, and a null Bundle fails without logging.
 */
package org.telbelor.greenpower.localeplugin.bundle;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public final class PluginBundleManager
{
	public static final String BUNDLE_EXTRA_STRING_MESSAGE = "org.telbelor.greenpower.localeplugin.extra.STRING_MESSAGE"; //$NON-NLS-1$

	private PluginBundleManager()
	{
		throw new UnsupportedOperationException("This class is non-instantiable");//$NON-NLS-1$
	}

	/**
	 * @param bundle bundle to inspect.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isBundleValid(final Bundle bundle)
	{
		if (null == bundle)
		{
			return false;
		}

		if (!bundle.containsKey(BUNDLE_EXTRA_STRING_MESSAGE))
		{
			Log.e(PluginBundleManager.class.getSimpleName(), String.format(
			                "bundle must contain extra %s",//$NON-NLS-1$
			                BUNDLE_EXTRA_STRING_MESSAGE));
			return false;
		}

		// Extra keys are rejected even when the message key is present: the message plus one other
		// key gives a size of 2 and fails.
		if (1 != bundle.keySet().size())
		{
			Log.e(PluginBundleManager.class.getSimpleName(), String.format(
			                "bundle must contain 1 key, but currently contains %d keys: %s",//$NON-NLS-1$
			                bundle.keySet().size(), bundle.keySet()
			                .toString()));
			return false;
		}

		// TextUtils.isEmpty covers both a missing string and an empty one, and Bundle.getString
		// returns null for a value under this key that is not a String.
		if (TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_MESSAGE)))
		{
			Log.e(PluginBundleManager.class.getSimpleName(),
			                String.format(
			                                "bundle extra %s appears to be null or empty.  It must be a non-empty string",//$NON-NLS-1$
			                                BUNDLE_EXTRA_STRING_MESSAGE));
			return false;
		}

		return true;
	}
}
