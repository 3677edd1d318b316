// Stand-in for the ad service: ads are not rebuilt, so no ad is ever shown.
package com.gallevel.hinawi.androapp2020;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
    private AdManager()
    {
    }

    /** Hides the ad's place in the layout. */
    public static void showContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null) layout.setVisibility(View.GONE);
    }

    public static void refresh()
    {
    }
}
