// Stand-in for the ad network's SDK, which is not rebuilt here: it only lets the app's code run.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Does nothing here; the real SDK starts its initialisation.
     */
    public static void initialize(Context context) {
    }
}
