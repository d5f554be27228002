/*
 * A provider that offers no ads. Every check returns false and the ad type is disabled.
 */
package com.elreza.ducksound;

import android.app.Activity;

/**
 * This class does not override getProviderName, so its name comes from InterstitialHelperBase.
 */
public final class StubInterstitialHelper extends InterstitialHelperBase {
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
     * Empty because the class holds no fields to reset.
     */
    @Override
    protected final void reset() {
    }

    @Override
    protected final int getAdType() {
        return AdTypes.DISABLED;
    }
}
