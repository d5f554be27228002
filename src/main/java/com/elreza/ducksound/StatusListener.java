package com.elreza.ducksound;

/**
 * Told by an {@link AudioCacheMap} whenever the status of one of its items is set.
 */
public interface StatusListener {
    void onStatusChange(String key, CacheItem.Status status);
}
