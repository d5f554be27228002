package com.elreza.ducksound;

/**
 * A track ready to play: its source is the cached file's path or the track's URL.
 */
public class ResolvedTrack {
    public final String source;

    public ResolvedTrack(String source) {
        this.source = source;
    }
}
