/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR). Every status change goes through setStatus, which
 * keeps the volatile field and a SharedPreferences entry in step, so other components can call
 * getStatus without reaching the service. The loaded or expanded playlist is kept in a static
 * field shared across the process. Expand and save both read that field, so a load or
 * setCurrentPlaylist must come first. A cancel intent is acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks.
 */
package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589760513_e3601f1a1d_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.elreza.ducksound.Audioplayer_1589760513_e3601f1a1d";
    private static final String SUFFIX = ".PlaylistManager";
    /**
     * Name of the private SharedPreferences file that holds the persisted status.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + SUFFIX;
    private static final String PREFIX = PACKAGE_NAME + SUFFIX + ".";
    private static final String INTENT_SUFFIX = SUFFIX + ".";
    private static final String INTENT_PREFIX = PACKAGE_NAME + INTENT_SUFFIX;
    private static final String BROADCAST_SUFFIX = SUFFIX + ".broadcast.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + BROADCAST_SUFFIX;
    /**
     * Extras use their own prefix rather than PACKAGE_NAME, so extra keys differ in form from the
     * action names, and senders must use these constants.
     */
    private static final String EXTRA_PREFIX = "com.elreza.ducksound.PlaylistManager.extra.";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Key of the status entry inside the PREFS_NAME file, written by saveStatus and read by
     * getStatus.
     */
    private static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work. It is volatile so that a write on one thread is seen on the other.
     */
    private volatile Playlist.Loader loader;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty. It is shared by every instance and every caller in the process.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.Expander expander;

    /**
     * Set by a cancel intent. Once true it stays true for this instance, so any later intent
     * handled by the same instance also sees it.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the latest status. broadcastError and the not-loaded broadcast send its
     * name as the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589760513_e3601f1a1d_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audioplayer_1589760513_e3601f1a1d_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589760513_e3601f1a1d_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes load accept a stored playlist of any age, overriding the 24-hour
        // default that onHandleIntent applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is within the max age, otherwise null. STALE,
     * NOT_FOUND and ERROR_LOADING are recorded here; a cancelled load leaves the status
     * unchanged.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local, so that onStartCommand and onDestroy can cancel a
        // load while it is running.
        loader = new Playlist.Loader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the request time
                // against loader.timestamp.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000,000 and loader.timestamp 400,000 give an age of
                    // 600,000. With a max age of 86,400,000 the playlist is FRESH; with 500,000 it
                    // is STALE. A negative age is accepted only when the max age is not positive.
                    long ageMillisecs = timestamp - loader.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if (0 >= maxAgeMillisecs || (0 <= ageMillisecs && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about a playlist that passed the age
                        // check, and before the caller broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND and not as a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the service field, so it works from any context
     * whether or not the service is running. A missing entry gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // saveStatus writes only name() values.
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that expand and save act on. It changes no status and sends no
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name,
     * or an IOException ends in ERROR_SAVING with an ERROR broadcast carrying the file name.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel targets the save. onDestroy leaves
            // the loader alone while the status is SAVING.
            loader = new Playlist.Loader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The only place status changes, so the field and the persisted copy always move together. The
     * write happens synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus called from elsewhere sees the new value once this
     * method returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the cause, so setStatus must run before this call. The file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    /**
     * Both helpers read the persisted status, so they report whatever the last setStatus left,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate, which runs before any intent is handled, so every handler can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader, which then holds the save, is left running. The
        // expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day. createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMillisecs);

                    // Cancellation wins even if load returned a playlist. It is seen through the
                    // service flag, the loader state, or an expander left over from an earlier
                    // expansion.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that load recorded, such as STALE or NOT_FOUND, so
                        // receivers can tell why no playlist came back.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null or empty file name skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs in the meantime.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;

                    // Each extra is the id of a string-array resource. The four arrays are passed
                    // to addTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so saving then depends only on the
                    // flag, and save turns the null name into ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel seen before any work starts returns at once, after reporting
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so a cancel can reach it. It copies the playlist
                            // id and name, and the lines below copy artist, image, album and
                            // genre.
                            expander = new Playlist.Expander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] audioFileUris = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;

                                // build produces a new playlist. currentPlaylist is replaced only
                                // after the cancellation check below.
                                expandedPlaylist = expander
                                        .addTracks(audioFileUris, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);

                        // The save runs in this same handler, so its SAVED or ERROR broadcast
                        // follows the EXPANDED one.
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when nothing was built and no cancel was seen. If the flag was
                        // set but the expander was not cancelled, no branch runs and the status
                        // stays EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside save, which handles a null playlist or file
                // name.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is busy instead of waiting behind it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no id stops the service even with intents still queued, and
                // onDestroy then cancels any work still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
