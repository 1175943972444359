/*
 * Initializes Amplitude analytics once when the app starts, keyed by a string resource, with
 * foreground session tracking enabled.
 */
package com.dravozo.imeichecker;

import android.app.Application;

import com.amplitude.api.Amplitude;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the Amplitude SDK
        Amplitude.getInstance().initialize(this, getString(R.string.amplitudeKey)).enableForegroundTracking(this);
    }

}
