package com.elreza.ducksound;

/**
 * The kinds of interstitial ad a helper can show. No ad network is built in, so only DISABLED.
 */
public final class AdTypes {
    public static final int DISABLED = 0;

    private AdTypes() {
    }
}
