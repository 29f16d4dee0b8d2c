package com.dravario.powerkeyboard.utils;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppAd;

/** Places the ad SDK's banners and interstitials. */
public class ActivityHelper {
    public static void loadBanner(Activity activity, RelativeLayout container) {
        container.addView(new Banner(activity));
    }

    /** Adds a banner along the bottom of a screen's main layout. */
    public static void setupLayout(Activity activity, RelativeLayout layout) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(new Banner(activity), params);
    }

    public static void showInterstitial(Activity activity) {
        StartAppAd.showAd(activity);
    }
}
