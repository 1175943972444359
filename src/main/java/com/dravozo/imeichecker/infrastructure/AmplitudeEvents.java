/*
 * Static wrapper that sends a named event through the shared Amplitude instance.
 */
package com.dravozo.imeichecker.infrastructure;

import com.amplitude.api.Amplitude;

public class AmplitudeEvents {
    public static void logEvent(String event) {
        Amplitude.getInstance().logEvent(event);
    }

}
