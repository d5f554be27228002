package com.elreza.ducksound;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: no ad network is built into this app, so no banner or interstitial is ever shown.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Hides the banner container, as there is no banner to put in it.
     */
    static void setupBanner(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    static void onActivityCreated() {
        // No ad network to tell that an activity was created.
    }

    /**
     * Asks the helper named by the interstitial_provider string to show an interstitial; true when
     * one is shown.
     */
    static boolean showInterstitial(Activity activity) {
        String provider = activity.getString(R.string.interstitial_provider);
        InterstitialHelperBase helper = new AppBrainInterstitialHelper();

        if (!helper.getProviderName().equals(provider)) {
            helper = new StubInterstitialHelper();
        }
        return helper.showInterstitial(activity);
    }
}
