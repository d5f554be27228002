package com.elreza.ducksound;

import android.app.PendingIntent;

/**
 * What a bound client can ask of {@link AudioCacheService}: which cache file is current, and the
 * downloads, deletions and items of that cache, keyed by the track's URI.
 */
public interface AudioCacheApi {
    void mergeCache(String fileName);

    void selectCache(String fileName);

    void setItemSize(String fromUri, int size);

    void setItemSizeStatus(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean download(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean hasEntry(String fromUri);

    String getCachePath(String fromUri);

    String getCacheFileName(String fromUri);

    String getCacheDirectory();
}
