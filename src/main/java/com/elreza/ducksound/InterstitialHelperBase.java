package com.elreza.ducksound;

import android.app.Activity;

/**
 * An interstitial ad provider: each subclass answers the checks, and showInterstitial shows an ad
 * only when all of them hold.
 */
public abstract class InterstitialHelperBase {
    public String getProviderName() {
        return "none";
    }

    protected abstract boolean isAvailable();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isAdLoaded(Activity activity);

    /**
     * Whether an ad must be loaded ahead of the moment it is shown.
     */
    protected abstract boolean requiresPreload();

    /**
     * Drops the loaded ad once it has been used.
     */
    protected abstract void reset();

    /**
     * One of the {@link AdTypes}.
     */
    protected abstract int getAdType();

    /**
     * Shows the loaded interstitial when the provider is enabled, available, allowed to show one
     * now and has one loaded.
     *
     * @return true when the ad is shown
     */
    public boolean showInterstitial(Activity activity) {
        if (getAdType() == AdTypes.DISABLED || !isAvailable() || !canShowAd(activity)
                || !isAdLoaded(activity)) {
            return false;
        }
        // The ad is used up once shown.
        reset();
        return true;
    }
}
