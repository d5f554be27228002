package com.elreza.ducksound;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A cache of downloaded tracks: URI -> {@link CacheItem}, ordered by last access. Past its
 * capacity the least recently used entry is dropped and its file deleted. The services use it
 * from their worker threads as well as the main thread, so every method is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when an evicted entry's file was deleted, or could not be.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Stands for "no cache"; AudioCacheService replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order: a get moves the entry to the end, so the eldest is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                if (path.length() > 0) {
                    File file = new File(path);
                    boolean success = !file.exists() || file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the item for the key, adding an empty one when the key is not tracked yet.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName == null || item.fileName.length() == 0 ? ""
                : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The public Music directory, where every cache keeps its files.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A new unique file name that keeps the extension of the URI's last path segment, if any.
     */
    public String generateFileName(String uri) {
        String segment = uri.substring(uri.lastIndexOf('/') + 1);
        int query = segment.indexOf('?');
        if (query >= 0) {
            segment = segment.substring(0, query);
        }
        int dot = segment.lastIndexOf('.');
        return UUID.randomUUID() + (dot >= 0 ? segment.substring(dot) : "");
    }

    /**
     * True when the key is tracked; counts as a use of the entry.
     */
    public synchronized boolean hasEntry(String key) {
        return items.get(key) != null;
    }

    /**
     * True when the key is tracked, without touching the access order.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The directory and the key's file name, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Sets the status, tracking the key if it was not, and tells the status listener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    /**
     * Adds the other cache's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded));
        }
        return new JSONObject().put("capacity", capacity).put("items", array);
    }

    /**
     * Adds or replaces the entries written by {@link #toJson()}, eldest first.
     */
    public synchronized void readJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.fileName = object.optString("fileName", "");
            item.size = object.optInt("size");
            item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.READY.name()));
            item.downloaded = object.optBoolean("downloaded");
            items.put(object.getString("key"), item);
        }
    }
}
