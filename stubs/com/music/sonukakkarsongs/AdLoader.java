/*
 * Stand-in for the ad service. The app was built against an ad provider's SDK that is not part
 * of this project and is not served to its build, so this plain class takes its place: there is
 * no ad to load, so the ad slots are hidden and nothing is refreshed.
 */
package com.music.sonukakkarsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {

    private AdLoader() {
    }

    /**
     * Would fill container with a content ad. With no ad service there is no ad, so the container
     * is hidden and takes no space.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would ask the ad service for fresh ads. With no ad service there is nothing to refresh.
     */
    static void refresh() {
    }
}
