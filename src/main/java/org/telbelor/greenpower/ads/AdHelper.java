/*
 * Contract for an ad provider: attach its ad view to a parent layout, detach it, destroy it and
 * refresh the ad.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.view.ViewGroup;

public interface AdHelper {

    void putAdViewOnLayout(Activity activity, ViewGroup parentLayout);

    void removeAdViewFromParentLayout(Activity activity);

    void destroyAdView();

    void refreshAd(final Activity activity);
}
