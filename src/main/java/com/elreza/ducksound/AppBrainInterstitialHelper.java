/*
 * An interstitial provider named "appbrain" that offers no ads: it reports itself unavailable,
 * unable to show and never loaded, needs no preload and gives the disabled ad type.
 */
package com.elreza.ducksound;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAdLoaded(Activity activity) {
        return false;
    }

    @Override
    protected final boolean requiresPreload() {
        return false;
    }

    /**
     * Nothing to clear, because this class keeps no state.
     */
    @Override
    protected final void reset() {
    }

    @Override
    protected final int getAdType() {
        return AdTypes.DISABLED;
    }
}
