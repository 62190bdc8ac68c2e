/*
 * Clears a Bundle that fails a containsKey(null) probe, since any key lookup makes a Bundle read
 * its contents; returns true only when it cleared one.
 */
package org.telbelor.greenpower.localeplugin.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber {
	public static boolean scrub(final Intent intent) { 
		if (null == intent) {
			return false; 
		}
		return scrub(intent.getExtras()); 
	}

	public static boolean scrub(final Bundle bundle) { 
		if (null != bundle) { 
			try { 
				bundle.containsKey(null); 
			} catch (final Exception badBundle) { 
				bundle.clear(); 
				return true; 
			} 
		} 
		return false; 
	}
}
