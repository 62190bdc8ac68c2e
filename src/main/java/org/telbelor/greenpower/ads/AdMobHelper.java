/*
 * Declares the ad-view operations that the factory returns, whether from the reflectively loaded
 * implementation or from the mock.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.view.ViewGroup;

public interface AdMobHelper
{
    void destroyAdView();

    void putAdViewOnLayout(Activity activity, ViewGroup layout);

    void refreshAd(Activity activity);

    void removeAdViewFromParentLayout(Activity activity);
}
