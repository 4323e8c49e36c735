/*
 * Stand-in for the ad service. The app was built against an ad provider's SDK that is not part
 * of this project and is not served to its build, so this plain class takes its place: it finds
 * no ad provider, and the screens then show no ads.
 */
package com.music.sonukakkarsongs;

import android.app.Activity;

final class AdUtils {

    private AdUtils() {
    }

    /**
     * The name of the ad provider configured for the activity. No provider is configured without
     * the ad service, so this is always null.
     */
    static String findAdProvider(Activity activity) {
        return null;
    }
}
