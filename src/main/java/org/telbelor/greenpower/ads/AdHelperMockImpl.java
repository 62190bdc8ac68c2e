/*
 * No-op AdHelper: its four interface methods do nothing, and its getInstance() returns null rather
 * than an instance.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class AdHelperMockImpl implements AdHelper {

    /**
     * AdHelperFactory calls this to get the value it returns when reflective loading fails.
     */
    public static AdHelper getInstance() {
        return null;
    }

    @Override
    public void putAdViewOnLayout(Activity activity, ViewGroup parentLayout) {

    }

    @Override
    public void removeAdViewFromParentLayout(Activity activity) {

    }

    @Override
    public void destroyAdView() {

    }

    @Override
    public void refreshAd(Activity activity) {

    }

    public AdHelperMockImpl(){};
}
