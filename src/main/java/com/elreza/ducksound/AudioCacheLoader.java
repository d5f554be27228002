package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's cache file named FILENAME into the cache registered under
 * that name, or into a new cache that it then registers, and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.elreza.ducksound.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.elreza.ducksound.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elreza.ducksound.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            boolean created = cache == null;
            if (created) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            try {
                AudioCacheSaver.readCache(this, fileName, cache);
                if (created) {
                    AudioCacheService.registerCache(fileName, cache);
                }
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
