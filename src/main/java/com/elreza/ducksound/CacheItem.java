package com.elreza.ducksound;

/**
 * What an {@link AudioCacheMap} knows of one URI: the cached file's name, its size, the download
 * status and whether the file has been downloaded.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    /**
     * A new item with no file, the answer for a URI that no cache tracks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
