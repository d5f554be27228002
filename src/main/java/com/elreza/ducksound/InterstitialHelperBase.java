package com.elreza.ducksound;

import android.app.Activity;

// STUB: to be written (issue 6).
public abstract class InterstitialHelperBase {
    public String getProviderName() {
        return "";
    }

    protected abstract boolean isAvailable();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isAdLoaded(Activity activity);

    protected abstract boolean requiresPreload();

    protected abstract void reset();

    protected abstract int getAdType();
}
