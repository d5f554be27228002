package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache that is not the current one: its
 * SET_DOWNLOADED action marks KEY downloaded at PATH in the cache registered under
 * AUDIO_CACHE_FILENAME, or else in the one on file, writes that cache to its file and broadcasts
 * SAVED or ERROR with the extras it was given (so AUTOPLAY and AUTOPLAY_INTENT come back).
 * AudioCacheService starts it with startForegroundService, so it is in the foreground from
 * onCreate to onDestroy.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.elreza.ducksound.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.elreza.ducksound.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.elreza.ducksound.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    // Not registered: the cache lives only in its file, if it has one yet.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    if (getFileStreamPath(fileName).exists()) {
                        AudioCacheSaver.readCache(this, fileName, cache);
                    }
                }
                // The file was downloaded to PATH, whatever the entry held before.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCache(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
