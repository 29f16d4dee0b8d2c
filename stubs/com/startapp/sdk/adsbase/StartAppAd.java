// Stand-in for the StartApp ad SDK, which Maven Central does not serve: it shows no ads.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    /** How many interstitials were asked for. */
    public static int requests;

    public static void showAd(Context context) {
        requests++;
    }
}
