package com.elreza.ducksound;

// STUB: to be written (issue 5).
public class TrackResolver {
    public interface Listener {
        void onResolved(ResolvedTrack track);

        void onMessage(String msg, int audioFocus);
    }
}
