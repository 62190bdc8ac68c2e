/*
 * Every AdMobHelper method here has an empty body, so calls on an instance change nothing. The
 * factory uses this class's getInstance() result as its fallback.
 */
package org.telbelor.greenpower.ads;

import android.app.Activity;
import android.view.ViewGroup;

public class AdMobHelperMock implements AdMobHelper
{
    public static AdMobHelper getInstance()
    {
        return null;
    }

    @Override
    public void putAdViewOnLayout(Activity activity, ViewGroup layout)
    {
    }

    @Override
    public void removeAdViewFromParentLayout(Activity activity)
    {
    }

    @Override
    public void destroyAdView()
    {
    }

    @Override
    public void refreshAd(Activity activity)
    {
    }
}
