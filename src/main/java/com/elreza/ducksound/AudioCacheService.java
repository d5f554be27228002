package com.elreza.ducksound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service that handles asynchronous caching and cache management for
 * downloaded audio files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so registered caches outlive a single service instance. It is created on the first
     * registration and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * The name of the current cache file.
     */
    private String currentFileName = "";

    /**
     * The pending file to load.
     */
    private String pendingFileName = "";

    /**
     * The name of the file we're currently saving.
     */
    private String savingFileName;

    /**
     * The name of the file we're currently loading.
     */
    private String loadingFileName;

    /**
     * The last time the cache was saved.
     */
    private long lastSaveTime;

    /**
     * When the save in progress started.
     */
    private long saveStartTime;

    /**
     * The last time the cache was changed.
     */
    private long lastChangeTime;

    /**
     * The number of active downloads.
     */
    private int foregroundCount;

    /**
     * Receiver for broadcasts when saving is done.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for broadcasts when loading is done.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for broadcasts when the cache is updated.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver for broadcasts from file downloads.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Manager for notifications.
     */
    private NotificationManager notificationManager;

    /**
     * Builder for foreground notifications for the audio download process.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The status listener.
     */
    private StatusListener statusListener;

    /**
     * The set of pending URLs.
     */
    private Set<String> pendingUrls;

    /**
     * Set in onCreate; every broadcast method here needs onCreate to have run. Broadcasts stay
     * within this process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The delete callback receiver.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
        // Passed to every cache this service owns. A failed delete is reported with the formatted
        // path.
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current cache.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Returns the default capacity (1024).
     *
     * @return The default capacity.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Shows the foreground notification.
     *
     * @param notification The notification to show.
     */
    private void showForeground(Notification notification) {
        // Each call counts one active download; the download receivers count it back down and call
        // stopForeground at zero. Every call reuses the same notification id, so the visible
        // notification is replaced, not added.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache for a file name.
     *
     * @param fileName The name of the file.
     * @param cache    The cache to register.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the mapping instead, since
        // ConcurrentHashMap rejects null values.
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the registered cache for a file name.
     *
     * @param fileName The name of the file.
     * @return The cache or null if not found.
     */
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        return fileName != null && fileName.length() > 0 && cacheRegistry != null ? cacheRegistry.get(fileName) : null;
    }

    /**
     * Marks a file name as not found.
     *
     * @param context  The context.
     * @param fileName The file name.
     */
    private static void markNotFound(Context context, String fileName) {
        // The preferences file name and the "notfound_" prefix must match the read in mergeCache.
        // apply writes asynchronously, and null or empty names are ignored.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver process.
     *
     * @param fileName The name of the cache file.
     * @param cache    The cache to save.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // At most one saver per file name at a time. savingFileName is cleared again by the SAVED,
        // CANCELLED and ERROR broadcasts and in onCreate and onDestroy. The cache is registered
        // before the intent goes out, and the intent carries only the name. On Android O and
        // later, a service started with startForegroundService must call startForeground promptly.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.elreza.ducksound.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current cache under the given file name.
     *
     * @param fileName The name of the cache file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Starts the loader service.
     *
     * @param fileName The name of the cache file.
     */
    final void startLoader(String fileName) {

        // Check the file name.
        if (fileName != null && fileName.length() > 0) {

            // If we're not already loading the file...
            if (!fileName.equals(loadingFileName)) {

                // Create the intent.
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Add the file name.
                intent.putExtra("com.elreza.ducksound.extra.FILENAME", fileName);

                // Set the loading file name to the specified name.
                loadingFileName = fileName;

                // Start the loader service without making it a foreground service.
                startService(intent);

                // If the current file is the pending file...
                if (fileName.equals(pendingFileName)) {

                    // Clear the pending file name.
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Makes the given file the current cache file.
     *
     * @param fileName     The file name.
     * @param mergeCurrent Whether to merge the previous current cache into an existing cache.
     */
    private void setCurrentFile(String fileName, boolean mergeCurrent) {

        // Try to get the current cache for the file name.
        AudioCacheMap cache = getCache(fileName);

        // If there is no existing cache for the file...
        if (cache == null) {

            // Add it and set it to listen.
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            // A new cache starts empty and the loader fills it. It is registered before the loader
            // starts so the LOADED handler can find it through getCache.
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);

            // Load the file's cache from storage.
            startLoader(fileName);
        }

        // Otherwise...
        else {

            // Set the given cache to listen.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            // If we should merge the old cache into the new one...
            if (mergeCurrent && currentCache != null) {

                // If the new current cache is not the old current cache...
                if (cache != currentCache) {

                    // Add anything from the old cache into the new cache that isn't in the new cache.
                    cache.merge(currentCache);
                }
            }

            // Set the new cache as the current one.
            currentCache = cache;
        }
        // Set in both branches. The loader and downloader receivers compare incoming names against
        // it.
        currentFileName = fileName;
    }

    /**
     * Saves the cache only if it has unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver ignores an empty name, so nothing is saved before a file is selected.
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Broadcasts that an item was detected to be already exist.
     *
     * @param fromUri The item's URI.
     * @param toPath  The item's file path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.ducksound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if there are unsaved changes that need to be flushed to file.
     *
     * @return true iff there are unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        // Both stamps are wall-clock milliseconds. lastChangeTime is set by status changes and
        // completed loads, and lastSaveTime, when a SAVED broadcast for the file being saved
        // arrives, to the time that save started. Example: a change at 1000 and a save started at
        // 900 is unsaved; a SAVED for a save started at 1200 clears it until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the notification builder for foreground notifications for the audio download process.
     *
     * @return The builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once and reused, so later calls see the content text and progress set before.
        // The channel id must match the channel created in onCreate. setOnlyAlertOnce keeps
        // progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The cache status listener
     */
    private StatusListener cacheStatusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        // Broadcast the change.
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name, so receivers can turn it back with valueOf.
        intent.putExtra("com.elreza.ducksound.extra.STATUS", status.name());
        intent.putExtra("com.elreza.ducksound.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

        // Pass on the status change.
        if (statusListener != null) {
            statusListener.onStatusChange(key, status);
        }
    };

    /**
     * Adds a pending URL.
     *
     * @param fromUri The URL.
     */
    private void addPending(String fromUri) {
        // Created lazily. The receivers set it back to null when it empties, so null means nothing
        // is pending, and isPending allows for that.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.ducksound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.ducksound.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elreza.ducksound.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.ducksound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.ducksound.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the URI is marked as pending.
     *
     * @param fromUri The URI.
     * @return true iff the URI is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    @Override
    public final void mergeCache(String fileName) {
        // fileName must not be null; an empty name is ignored. A name flagged "not found" or equal
        // to the current file is never loaded for merging. MERGE_AND_DELETE tells the loader
        // receiver to merge the result into the current cache and then delete the file.
        // loadingFileName is not set here, so merge results are not matched against it.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }

            // Load the other cache to merge it into the current one, unless it is known to be missing.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elreza.ducksound.extra.FILENAME", fileName);
                intent.putExtra("com.elreza.ducksound.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void selectCache(String fileName) {
        // Selecting the current name does nothing. With no name chosen yet, the unnamed cache is
        // adopted with mergeCurrent true. mergeCurrent only takes effect when a cache for the new
        // name is already registered. Otherwise the old cache is registered and saved under its
        // own name first, and switched away from without merging.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    @Override
    public final void setItemSizeStatus(String fromUri, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean download(String fromUri, boolean forceDownload, boolean autoPlay, PendingIntent autoplayIntent) {

        // If the file is marked as pending...
        if (isPending(fromUri)) {

            // Finish.
            return true;
        }

        // If we have a cache and the requested URI is not null nor empty...
        if (currentCache != null &&
                fromUri != null && fromUri.length() > 0) {

            // If not forcing the download and the cache has an entry for the requested URI...
            if (!forceDownload && currentCache.hasEntry(fromUri)) {

                // Get the path.
                String filePath = currentCache.getPath(fromUri);

                // If the file exists...
                if (new File(filePath).exists()) {

                    // Set the file is ready.
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);

                    // Broadcast that the item is already in the cache.
                    broadcastAlreadyInCache(fromUri, filePath);

                    // Finish.
                    return true;
                }
            }

            // Check availability.
            if (NetworkUtil.isAvailable()) {

                // Set it to download.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make the cache folders.
                new File(currentCache.getDirectory()).mkdirs();

                // Generate a file name for the item.
                String filePath = currentCache.generateFileName(fromUri);
                // The generated name is stored before TO_PATH is read back through getPath, so the
                // downloader receives the new path.
                currentCache.setFileName(fromUri, filePath);

                // Make a new intent.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elreza.ducksound.extra.FROM_URI", fromUri);
                intent.putExtra("com.elreza.ducksound.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.elreza.ducksound.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elreza.ducksound.extra.AUTOPLAY", autoPlay);
                // Lets FileDownloaderReceiver tell whether a result belongs to the cache that is
                // current when it arrives, even after the user switched caches.
                intent.putExtra("com.elreza.ducksound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.elreza.ducksound.extra.TIMESTAMP", System.currentTimeMillis());

                // If we have an autoplay intent...
                if (autoplayIntent != null) {

                    // Store it.
                    intent.putExtra("com.elreza.ducksound.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.elreza.ducksound.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elreza.ducksound.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Show the foreground notification, counted back down when the download ends.
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Start the file downloader service.
                startService(intent);
                // Added after the downloader is started. The DOWNLOADING broadcast adds it again,
                // which the set ignores.
                addPending(fromUri);
                return true;
            }
        }
        // Returns false for a missing cache, a null or empty URI, or no network. Returns true when
        // the URI is already pending, found in the cache, or queued.
        return false;
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null &&
                fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            // Only queued or downloading items get a cancel request. The result arrives as a
            // FileDownloader CANCELLED broadcast, which counts the download off.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.elreza.ducksound.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elreza.ducksound.extra.FROM_URI", fromUri);
                intent.putExtra("com.elreza.ducksound.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elreza.ducksound.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        // Returns true for any tracked entry, including one with an empty path, which is left
        // unchanged.
        if (currentCache != null &&
                fromUri != null && fromUri.length() > 0 &&
                currentCache.hasEntry(fromUri)) {
            String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The delete ends later: its result goes to this cache, even once another is
                    // current or the service is gone.
                    AudioCacheMap cache = currentCache;

                    new FileDeleteTask(success -> {
                        if (success) {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the state is reset and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri) {
        return currentCache != null ? currentCache.isTracked(fromUri) : false;
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        return currentCache != null ? currentCache.hasEntry(fromUri) : false;
    }

    @Override
    public final String getCachePath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    @Override
    public final String getCacheFileName(String fromUri) {
        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android Oreo...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the notification channel for the audio cache.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // IMPORTANCE_LOW plays no sound. Creating a channel that already exists does not
            // change its importance or other user-facing settings, so edits here may not reach
            // existing installs.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // If no cache is available...
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            // Create it.
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // The currentCache field initializer runs before cacheStatusListener is assigned, because
        // that field is declared later in the class, so the status listener can only be attached
        // here. deleteListener is declared earlier and is already set at that point.
        currentCache.statusListener = cacheStatusListener;

        // If the downloader receiver hasn't been created.
        if (downloaderReceiver == null) {

            // Create a filter to receive updates from the file downloader services.
            IntentFilter downloaderFilter = new IntentFilter("com.elreza.ducksound.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elreza.ducksound.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elreza.ducksound.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elreza.ducksound.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elreza.ducksound.FileDownloader.broadcast.ERROR");
            // A filter matches an intent only if it lists every category the intent carries. This
            // matters for intents that carry CATEGORY_DEFAULT, as the ones this class sends do.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive results.
            downloaderReceiver = new FileDownloaderReceiver();

            // If the receiver is valid...
            if (downloaderReceiver != null) {

                // Register it to listen for updates from the file downloader services.
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // If the saver receiver hasn't been created.
        if (saverReceiver == null) {

            // Create a filter to receive updates from the saver service.
            IntentFilter filter = new IntentFilter("com.elreza.ducksound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elreza.ducksound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elreza.ducksound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive results.
            saverReceiver = new AudioCacheSaverReceiver();

            // If the receiver is valid...
            if (saverReceiver != null) {

                // Register it to listen for updates from the saver service.
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A freshly registered receiver cannot be waiting for a save, so no save is marked
                // in progress.
                savingFileName = "";
            }
        }

        // If the loader receiver has not been created.
        if (loaderReceiver == null) {

            // Create a filter to receive updates from the loader service.
            IntentFilter filter = new IntentFilter("com.elreza.ducksound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elreza.ducksound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elreza.ducksound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elreza.ducksound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive results.
            loaderReceiver = new AudioCacheLoaderReceiver();

            // If the receiver is valid...
            if (loaderReceiver != null) {

                // Register it to listen for updates from the loader service.
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is marked in progress for a freshly registered receiver.
                loadingFileName = "";
            }
        }

        // If the updater receiver has not been created.
        if (updaterReceiver == null) {

            // Create a filter to receive updates from the updater service.
            IntentFilter filter = new IntentFilter("com.elreza.ducksound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elreza.ducksound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elreza.ducksound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register it to receive results.
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // If the receiver is valid...
            if (updaterReceiver != null) {

                // Register it to listen for updates from the updater service.
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // If we're registered to listen to the downloader services...
        if (downloaderReceiver != null) {

            // Un-register the broadcast receiver.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // If we're registered to listen to the save service...
        if (saverReceiver != null) {

            // Un-register the broadcast receiver.
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final saveIfChanged below, so a save still recorded under the
            // same name cannot make startSaver skip the last save.
            savingFileName = "";
        }

        // If we're registered to listen to the loader service...
        if (loaderReceiver != null) {

            // Un-register the broadcast receiver.
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // If we're registered to listen to the updater service...
        if (updaterReceiver != null) {

            // Un-register the broadcast receiver.
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there are unsaved changes, save the cache.
        saveIfChanged();

        // Clear the cache and references.
        if (currentCache != null) {
            // Registered caches stay in the static registry after this service is gone. The
            // listeners are detached so they no longer call back into it.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // From here on the API methods fall back to their defaults, and the receivers are already
        // unregistered.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        String action = intent.getAction();

        // START only creates the service through onCreate, keeping it running apart from any bound
        // clients.
        if (action.equals("com.elreza.ducksound.AudioCache.action.START")) {

        } else if (action.equals("com.elreza.ducksound.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

            // An empty name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED the save runs only when there are unsaved changes; without it,
            // it always runs.
            if (!intent.getBooleanExtra("com.elreza.ducksound.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.elreza.ducksound.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

            // If we don't have an explicit file name...
            if ((fileName == null || fileName.length() == 0) &&
                    // But we already have a default file name...
                    currentFileName != null && currentFileName.length() > 0) {

                // Assume the user wants the default cache.
                fileName = currentFileName;
            }

            // startLoader ignores an empty name and one that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.elreza.ducksound.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elreza.ducksound.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra of this action becomes forceDownload, while the downloader
            // itself is always sent OVERWRITE false.
            download(intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elreza.ducksound.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elreza.ducksound.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.elreza.ducksound.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elreza.ducksound.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI"));
        }

        // Don't restart the service if the OS kills it.
        return START_NOT_STICKY;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {

            // Get the action.
            String action = intent.getAction();

            // If the broadcast is that the cache was saved.
            if ("com.elreza.ducksound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Get the URI from the intent.
                String fromUri = intent.getStringExtra("com.elreza.ducksound.extra.KEY");

                // If we have a file URI...
                if (fromUri != null && fromUri.length() > 0) {

                    // Get the file path.
                    String toPath = intent.getStringExtra("com.elreza.ducksound.extra.PATH");

                    // Re-start autoplay (if requested and if available).
                    if (intent.getBooleanExtra("com.elreza.ducksound.extra.AUTOPLAY", false)) {
                        // A cancelled autoplay intent is dropped without further action.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.ducksound.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the file is marked as pending...
                    if (isPending(fromUri)) {

                        // If necessary, remove the item from the pending set.
                        if (pendingUrls != null) {
                            // The DOWNLOADED handler removes the URI from the pending set only
                            // when the current cache tracks it, and only then does it count the
                            // download off. So the URI is still pending here only if that handler
                            // skipped it, and foregroundCount drops once per download either way.
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Broadcast the change.
                        broadcastDownloaded(fromUri, toPath);

                        // Decrement the foreground counter.
                        foregroundCount--;

                        // If we have no more active downloads...
                        if (foregroundCount <= 0) {
                            // Clamped so extra completions cannot push the counter negative.
                            // Saving starts before the notification is removed by
                            // stopForeground(true).
                            foregroundCount = 0;

                            // Save the updated cache if needed.
                            saveIfChanged();

                            // Stop the foreground service.
                            stopForeground(true);
                        }
                    }

                    // Otherwise...
                    else {

                        // Broadcast that the item was downloaded.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // If the broadcast is that the cache was canceled to be saved.
            else if ("com.elreza.ducksound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Get the URI from the intent.
                String fromUri = intent.getStringExtra("com.elreza.ducksound.extra.KEY");

                // If we have a file URI...
                if (fromUri != null && fromUri.length() > 0) {

                    // If the file is marked as pending...
                    if (isPending(fromUri)) {

                        // If necessary, remove the item from the pending set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Decrement the foreground counter.
                        foregroundCount--;

                        // If we have no more active downloads...
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save the updated cache if needed.
                            saveIfChanged();

                            // Stop the foreground service.
                            stopForeground(true);
                        }
                    }
                }
            }

            // Otherwise, if it's an error.
            else if ("com.elreza.ducksound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Get the URI from the intent.
                String fromUri = intent.getStringExtra("com.elreza.ducksound.extra.KEY");

                // If we have a file URI...
                if (fromUri != null && fromUri.length() > 0) {

                    // If the file is marked as pending...
                    if (isPending(fromUri)) {

                        // If necessary, remove the item from the pending set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Decrement the foreground counter.
                        foregroundCount--;

                        // If we have no more active downloads...
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save the updated cache if needed.
                            saveIfChanged();

                            // Stop the foreground service.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the file was loaded...
            if ("com.elreza.ducksound.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Get the file name from the load operation.
                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    // If this is a merge...
                    if (intent.getBooleanExtra("com.elreza.ducksound.extra.MERGE_AND_DELETE", false)) {

                        // If we have a file name and it's not the current file...
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // Get the cache associated with that file name.
                            AudioCacheMap mergingCache = getCache(fileName);
                            // The cache the loader produced is looked up by the loaded file's
                            // name. Its missing entries are filled from the current cache, and it
                            // then replaces the current cache.
                            if (mergingCache != null) {

                                // Set the merging cache to listen.
                                mergingCache.deleteListener = deleteListener;
                                mergingCache.statusListener = cacheStatusListener;

                                // If the new current cache is not the old current cache...
                                if (mergingCache != currentCache) {

                                    // If there was an old current cache...
                                    if (currentCache != null) {

                                        // Add anything from the old cache into the new cache that isn't in the new cache.
                                        mergingCache.merge(currentCache);
                                    }
                                }

                                currentCache = mergingCache;

                                // The merged cache is registered under the current name, not
                                // the loaded one, so it is the cache that later saves of
                                // currentFileName write.
                                registerCache(currentFileName, currentCache);

                                // Delete the loaded file.
                                File loadedFile = getFileStreamPath(fileName);
                                String deletePath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(success -> {

                                    }).execute(deletePath);
                                }

                                // Mark the original filename as "not found" ever again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // Drops the loaded name from the registry so that name no
                                        // longer resolves to the cache that is now current.
                                        cacheRegistry.remove(fileName);
                                    }
                                }

                                // Inform the activity that the cache was loaded.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }

                    // If we're not merging...
                    else {

                        // If the file name matches that of the one we're loading...
                        if (fileName.equals(currentFileName)) {

                            // Cache the current file.
                            setCurrentFile(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Inform the activity that the cache was loaded.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Allow for other loads.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.elreza.ducksound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Get the file name from the load operation.
                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                // A cancellation for a load other than the one in progress is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    // Broadcast the message.
                    broadcastCancelled(fileName);

                    // Allow for other loads.
                    loadingFileName = "";
                }
            } else if ("com.elreza.ducksound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Get the file name from the load operation.
                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                // If this is a merge...
                if (intent.getBooleanExtra("com.elreza.ducksound.extra.MERGE_AND_DELETE", false)) {

                    // Mark that file name as not found.
                    markNotFound(AudioCacheService.this, fileName);
                }

                // If we're not merging...
                else {

                    // If the file name matches what we wanted...
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        // Broadcast the message.
                        broadcastError();

                        // Allow for other loads.
                        loadingFileName = "";
                    }
                }
            } else if ("com.elreza.ducksound.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Get the file name from the load operation.
                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                // If this isn't a merge and the file name is the one we wanted...
                if (!intent.getBooleanExtra("com.elreza.ducksound.extra.MERGE_AND_DELETE", false) &&
                        fileName != null && fileName.equals(loadingFileName)) {

                    // Broadcast the message.
                    broadcastError();

                    // Allow for other loads.
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elreza.ducksound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                // If the file name matches the one we were saving...
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Record the last save time: changes made while the saver ran are not saved.
                    lastSaveTime = saveStartTime;

                    // Inform the activity that the cache was saved.
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.elreza.ducksound.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.elreza.ducksound.extra.FILENAME", fileName));
                    // The pending load waits until the save in progress has ended, whether it was
                    // saved, cancelled or failed.
                    savingFileName = "";

                    // If we have a pending load...
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        // Start the pending load.
                        startLoader(pendingFileName);
                        // Cleared in any case, because startLoader clears pendingFileName only
                        // when it actually starts a load and skips a name that is already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.elreza.ducksound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                // If the file name matches the one we were saving...
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Broadcast the message.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // If we have a pending load...
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        // Start the pending load.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elreza.ducksound.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.elreza.ducksound.extra.FILENAME");

                // If the file name matches the one we were saving...
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Broadcast the message.
                    broadcastError();
                    savingFileName = "";

                    // If we have a pending load...
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        // Start the pending load.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action.
            String action = intent.getAction();

            // Get the intent's cache name.
            String intentCacheName = intent.getStringExtra("com.elreza.ducksound.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the cache that is current now. Results
            // for other caches are still applied to the current cache if it tracks the URI.
            boolean isIntentCurrentCache = intentCacheName != null && intentCacheName.equals(currentFileName);

            // A separate if rather than part of the chain below. The actions are distinct, so at
            // most one branch runs.
            if ("com.elreza.ducksound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI");
                // currentCache is dereferenced without a null check. This receiver is registered
                // only between onCreate, which guarantees a cache, and onDestroy, which
                // unregisters it before currentCache is set to null.
                if (uri != null && uri.length() > 0 &&
                        (isIntentCurrentCache ||      // We're updating the current cache...
                                currentCache.isTracked(uri))) { // Or the current cache is tracking the URI.
                    String path = intent.getStringExtra("com.elreza.ducksound.extra.TO_PATH");

                    // Set the item's status to downloading.
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    // A URI that is already pending is left as is, since the set ignores
                    // duplicates.
                    addPending(uri);

                    // Broadcast the change.
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.elreza.ducksound.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.elreza.ducksound.extra.FROM_URI", uri)
                            .putExtra("com.elreza.ducksound.extra.TO_PATH", path));
                }
            }

            // If the broadcast was that the file was downloaded...
            if ("com.elreza.ducksound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Get the URI from the intent.
                String fromUri = intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI");

                // If we have a file URI...
                if (fromUri != null && fromUri.length() > 0) {

                    // If the intent came from the current cache or we're tracking it in the current cache...
                    if (isIntentCurrentCache ||
                            currentCache.isTracked(fromUri)) {

                        // Get the file path.
                        String toPath = intent.getStringExtra("com.elreza.ducksound.extra.TO_PATH");

                        // Note that the current cache knows the item and it is now downloaded.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Re-start autoplay (if requested)...
                        if (intent.getBooleanExtra("com.elreza.ducksound.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.ducksound.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Remember if we should deduct from the foreground counter or not.
                        boolean isPendingFile = isPending(fromUri);
                        // Computed before the pending set is changed below, because removing the
                        // URI would make isPending return false and the download would never be
                        // counted off foregroundCount.
                        boolean countAsDownload = isIntentCurrentCache || isPendingFile;

                        // If necessary, remove the item from the pending set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Broadcast the change.
                        broadcastDownloaded(fromUri, toPath);

                        // If we should count the file against the foreground counter...
                        if (countAsDownload) {

                            // Decrement the foreground counter.
                            foregroundCount--;

                            // If we have no more active downloads...
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save the updated cache if needed.
                                saveIfChanged();

                                // Stop the foreground service.
                                stopForeground(true);
                            }
                        }
                    }

                    // If the intent is not for the current cache...
                    if (!isIntentCurrentCache) {

                        // Get the file path.
                        String toPath = intent.getStringExtra("com.elreza.ducksound.extra.TO_PATH");

                        // If the intent contains valid data...
                        if (intentCacheName != null && !intentCacheName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {

                            // The extras from the download broadcast are copied first and the
                            // three explicit extras are put after them, so the explicit values win
                            // over copied ones with the same name. The copied extras include
                            // AUTOPLAY and AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver
                            // checks.
                            Intent updaterIntent = new Intent("com.elreza.ducksound.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // If we have an event intent...
                            if (intent != null) {

                                // Add all extras from the original download event.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            // Add actual data that is important to updating the cache.
                            updaterIntent.putExtra("com.elreza.ducksound.extra.AUDIO_CACHE_FILENAME", intentCacheName);
                            updaterIntent.putExtra("com.elreza.ducksound.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elreza.ducksound.extra.PATH", toPath);

                            // Start service to save update.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Otherwise, if it's progress.
            else if ("com.elreza.ducksound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isIntentCurrentCache || // We're updating the current cache...
                                currentCache.isTracked(uri))) { // Or the current cache is tracking the URI.

                    // Get the progress and the total file size in bytes.
                    long progressBytes = intent.getLongExtra("com.elreza.ducksound.extra.PROGRESS_BYTES", 0);
                    // TOTAL_BYTES defaults to 0 when absent, and a max of 0 with indeterminate
                    // false shows no progress bar. The int casts keep values up to 2,147,483,647
                    // bytes unchanged.
                    long totalBytes = intent.getLongExtra("com.elreza.ducksound.extra.TOTAL_BYTES", 0);

                    // Get the filename to display in the notification.
                    String path = intent.getStringExtra("com.elreza.ducksound.extra.TO_PATH");
                    // The display name is the part after the last '/', or after the last '\' if
                    // there is no '/'. The whole path is used when neither is present, and "" when
                    // the path is null. Example: "cache/track.mp3" gives "track.mp3".
                    String fileName = "";
                    if (path != null) {
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            fileName = path.substring(slashIndex + 1);
                        } else {
                            fileName = path;
                        }
                    }

                    // Show download progress in the notification bar!
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Otherwise, if it's a cancellation.
            else if ("com.elreza.ducksound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isIntentCurrentCache || // We're updating the current cache...
                                currentCache.isTracked(uri))) { // Or the current cache is tracking the URI.

                    // Set the status to cancelled.
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);

                    // Only downloads for the current cache or still pending are counted off
                    // foregroundCount.
                    if (isIntentCurrentCache || isPending(uri)) {

                        // If necessary, remove the item from the pending set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Decrement the foreground counter.
                        foregroundCount--;

                        // If we have no more active downloads...
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save the updated cache if needed.
                            saveIfChanged();

                            // Stop the foreground service.
                            stopForeground(true);
                        }
                    }
                }
            }

            // Otherwise, if it's an error.
            else if ("com.elreza.ducksound.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elreza.ducksound.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        (isIntentCurrentCache || // We're updating the current cache...
                                currentCache.isTracked(uri))) { // Or the current cache is tracking the URI.

                    // Set the error status.
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);

                    // Try to get the error message.
                    String message = intent.getStringExtra("com.elreza.ducksound.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the ERROR_MESSAGE extra, with the URI as FILE;
                    // otherwise the generic error is sent.
                    if (message != null && message.length() > 0) {

                        // Include the message in the broadcast intent.
                        broadcastErrorMessage(uri, message);
                    }

                    // Otherwise...
                    else {

                        // Send a generic error message.
                        broadcastError();
                    }

                    if (isIntentCurrentCache || isPending(uri)) {

                        // If necessary, remove the item from the pending set.
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Decrement the foreground counter.
                        foregroundCount--;

                        // If we have no more active downloads...
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save the updated cache if needed.
                            saveIfChanged();

                            // Stop the foreground service.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
