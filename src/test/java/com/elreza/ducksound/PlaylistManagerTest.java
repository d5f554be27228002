/*
 * Drives two playlist manager services and AudioService directly on the test's thread and checks
 * the local broadcasts they send. setUp clears the static current playlist and registers one
 * receiver that hears five broadcast names under both managers' prefixes. Each test builds a
 * service, calls onHandleIntent or onStartCommand on it, then calls received(), which flushes the
 * main looper and drains the collected intents as short strings. The managers' static playlist
 * accessors act as shared state that tests set before a call and read afterwards.
 */
package com.elreza.ducksound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getPrefix();
    /**
     * A fixed extra-key prefix, which the tests use for both managers.
     */
    private static final String EXTRA = "com.elreza.ducksound.PlaylistManager.extra.";
    /**
     * Filled by the receiver registered in setUp and emptied by each received() call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The current playlist is held statically, so it is cleared before each test to keep one
        // test's playlist from reaching the next.
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Each name is registered under both managers' prefixes with "broadcast." between them, so
        // one receiver hears either manager.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
            filter.addAction(Audioplayer_1589760511_c2402a1373_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // An IntentFilter rejects any intent carrying a category it does not list, so DEFAULT is
        // added to let broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds and creates a new instance on each call without starting it, and the tests then call
     * its handler methods themselves.
     */
    private Audioplayer_1589760513_e3601f1a1d_PlaylistManager manager() {
        return Robolectric.buildService(Audioplayer_1589760513_e3601f1a1d_PlaylistManager.class).create().get();
    }

    /** The names of the broadcasts received since the last call, each with its STATUS extra if any. */
    private List<String> received() {
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling
        // it first delivers any that are still pending.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, action PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND"
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; the text after the last dot is kept.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return names;
    }

    private Intent expandIntent() {
        // Points at four parallel resource arrays for files, titles, descriptions and types, and
        // asks for a save after the expand, which is why two broadcasts follow.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1589760513_e3601f1a1d_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1589760513_e3601f1a1d_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589760513_e3601f1a1d_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589760513_e3601f1a1d_types)
                .putExtra(EXTRA + "FILENAME", "calls.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadOfMissingFileIsNotLoadedNotFound() {
        // No file of that name was ever saved, so the load reports NOT_FOUND.
        manager().onHandleIntent(Audioplayer_1589760513_e3601f1a1d_PlaylistManager.createLoadIntent(context, "none.playlist"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());
    }

    @Test
    public void expandSavesAndTheFileLoadsBack() throws Exception {
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(new Playlist("calls", "Duck Calls"));
        manager().onHandleIntent(expandIntent());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());

        // Clearing the in-memory playlist before loading shows that the tracks read back come from
        // the saved file.
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(null);
        manager().onHandleIntent(Audioplayer_1589760513_e3601f1a1d_PlaylistManager.createLoadIntent(context, "calls.playlist"));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getCurrentPlaylist();
        assertEquals("Duck Calls", loaded.name);
        // The three tracks come from the resource arrays, and track 1 pairs the Mallard Call title
        // with its entry in the files array.
        assertEquals(3, loaded.tracks.size());
        assertEquals("Mallard Call", loaded.tracks.get(1).title);
        assertEquals("http://localhost:8080/mallard.wav", loaded.tracks.get(1).url);

        // Saved longer ago than the maximum age given: stale.
        Thread.sleep(5);
        // After the sleep the file is at least 5 ms old, more than the 1 ms MAX_AGE_MILLISECS, so
        // the load is refused as STALE.
        manager().onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "calls.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());
    }

    @Test
    public void saveWithoutPlaylistAndExpandAfterCancelAreErrors() {
        // setUp left no current playlist, so the save has nothing to write and reports
        // ERROR_SAVING.
        manager().onHandleIntent(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "calls.playlist"));
        assertEquals(List.of("ERROR ERROR_SAVING"), received());

        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(new Playlist("calls", "Duck Calls"));
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager manager = manager();
        // CANCEL is sent through onStartCommand on the same instance that then handles the expand,
        // so that expand stops with CANCELLED_EXPANDING, adds no tracks and sends no SAVED
        // broadcast, even though it asks for a save.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received());
        assertEquals(0, Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void secondManagerLoadsWhatItSaved() {
        Playlist playlist = new Playlist("songs", "Duck Songs");
        playlist.tracks.add(new AudioItem("http://localhost:8080/pond_song.wav", "Pond Song", "", "audio"));
        // The second manager keeps its playlist through its own static accessors but reads the
        // same EXTRA keys.
        Audioplayer_1589760511_c2402a1373_PlaylistManager.setLoadedPlaylist(playlist);
        Audioplayer_1589760511_c2402a1373_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1589760511_c2402a1373_PlaylistManager.class).create().get();
        String prefix = Audioplayer_1589760511_c2402a1373_PlaylistManager.getActionPrefix();
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "songs.playlist"));
        Audioplayer_1589760511_c2402a1373_PlaylistManager.setLoadedPlaylist(null);
        // The save and the load share one instance and the playlist is cleared between them, so
        // the track read back comes from songs.playlist.
        manager.onHandleIntent(Audioplayer_1589760511_c2402a1373_PlaylistManager.createLoadIntent(context, "songs.playlist"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
        assertEquals("Pond Song", Audioplayer_1589760511_c2402a1373_PlaylistManager.getLoadedPlaylist().tracks.get(0).title);
    }

    @Test
    public void audioServicePlaysTheSourceUnderThePlaylistsName() {
        String source = "http://localhost:8080/quack.wav";
        // Registering media info lets the shadow player accept this source; MediaInfo(1000, 0)
        // gives a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The playlist reaches AudioService through this static call, and the notification shows
        // its name, Duck Calls, not the track title Quack.
        AudioService.onPlaylistLoaded(new Playlist("calls", "Duck Calls"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects the shadow of each MediaPlayer made from here on, so
        // players.get(0) is the first one the service creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_SOURCE, source)
                .putExtra(AudioService.EXTRA_TITLE, "Quack"), 0, 1);
        // Runs the queued main-thread work, such as the prepare callbacks, that takes the player
        // to STARTED.
        shadowOf(getMainLooper()).idle();

        assertEquals(DataSource.toDataSource(source), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Duck Calls", notification.extras.getString(Notification.EXTRA_TITLE));

        // The track ends: the service stops.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
