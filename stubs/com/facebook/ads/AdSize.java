// Stand-in for the ad network's SDK, which is not rebuilt here: it only lets the app's code run.
package com.facebook.ads;

public enum AdSize {
    /**
     * Only one size is declared here; the real SDK defines several.
     */
    BANNER_HEIGHT_50
}
