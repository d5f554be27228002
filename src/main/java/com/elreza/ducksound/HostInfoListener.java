package com.elreza.ducksound;

/**
 * Told on the main thread what a host look-up found; the host is null when it is unknown.
 */
public interface HostInfoListener {
    void onHostInfo(HostInfo host);
}
