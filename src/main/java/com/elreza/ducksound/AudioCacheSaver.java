package com.elreza.ducksound;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that writes the cache registered under FILENAME (see
 * {@link AudioCacheService#getCache(String)}) to the app's file of that name as JSON, and
 * broadcasts SAVED or ERROR with the name. AudioCacheService starts it with
 * startForegroundService, so it is in the foreground from onCreate to onDestroy. The cache files
 * are read and written only through {@link #readCache} and {@link #writeCache}, which the loader
 * and updater share, so that one file is never written and read at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.elreza.ducksound.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.elreza.ducksound.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android stops an app whose service was started with startForegroundService and does
        // not call startForeground within seconds.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                writeCache(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName));
    }

    /**
     * The notification of the cache services that run in the foreground, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the cache to the app's file of the given name as JSON.
     */
    static synchronized void writeCache(Context context, String fileName, AudioCacheMap cache)
            throws IOException, JSONException {
        byte[] bytes = cache.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
            out.write(bytes);
        }
    }

    /**
     * Adds the entries of the app's file of the given name to the cache.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static synchronized void readCache(Context context, String fileName, AudioCacheMap cache)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        cache.readJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
