package com.elreza.ducksound;

// STUB: to be written (issue 5).
public interface HostInfoListener {
    void onHostInfo(HostInfo host);
}
