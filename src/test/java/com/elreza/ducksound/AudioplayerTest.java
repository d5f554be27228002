/*
 * Drives the two players in Robolectric: Audioplayer_1589760513_e3601f1a1d and
 * Audioplayer_1589760511_c2402a1373, which extends it. The audio cache service is bound through
 * TestServices. setUp clears the playlist each manager holds, so a player either loads its own
 * playlist or gets one a test injects through startWithTracks. start builds the activity, records
 * its controller and lets the started services run. Tests then read list rows, started-service
 * intents, dialogs, toasts and the player notification. tearDown destroys every started activity
 * and service and resets the AsyncTask shadow.
 */
package com.elreza.ducksound;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private Application app;
    /**
     * The controller of the latest player started; the focus check pauses and resumes it.
     */
    private ActivityController<? extends Audioplayer_1589760513_e3601f1a1d> controller;
    /**
     * Every player built, so tearDown can destroy all of them even when a test starts several.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With both held playlists cleared, a player started here loads its own playlist unless
        // the test injects one.
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589760511_c2402a1373_PlaylistManager.setLoadedPlaylist(null);
        // A player binding AudioCacheService gets the binder of the TestServices instance, so the
        // player and the test share one cache service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                TestServices.get(AudioCacheService.class).onBind(null));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no player receiving.
        started.forEach(ActivityController::destroy);
        TestServices.destroyAll();
        ShadowPausedAsyncTask.reset();
    }

    private Audioplayer_1589760513_e3601f1a1d start(Class<? extends Audioplayer_1589760513_e3601f1a1d> type) throws Exception {
        // setup takes the activity through create, start, resume and visible; runStarted then lets
        // the services the player started run.
        controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        TestServices.runStarted();
        return controller.get();
    }

    /** A player over tracks at the given URLs, as if its playlist had been loaded. */
    private Audioplayer_1589760513_e3601f1a1d startWithTracks(String... urls) throws Exception {
        // A playlist titled Duck Calls; the notification check expects the title "Duck Calls /
        // Quack" from it.
        Playlist playlist = new Playlist("calls", "Duck Calls");
        for (String url : urls) {
            playlist.tracks.add(new AudioItem(url, "Quack", "A quack", "audio"));
        }
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(playlist);
        return start(Audioplayer_1589760513_e3601f1a1d.class);
    }

    private static List<String> rows(Audioplayer_1589760513_e3601f1a1d activity, int textId) {
        ListView list = activity.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter. text1 holds the title, and text2 holds the
            // description and download status, for example "A quack · Queued".
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    /** Selects the context menu item of the track at the position. */
    private static void select(Audioplayer_1589760513_e3601f1a1d activity, int menuId, int position) {
        activity.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Menu info naming the position, as a long press on that row would give; the view
                // is null and the id equals the position.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        // Lets the work the selection posted run before the test checks its result.
        shadowOf(getMainLooper()).idle();
    }

    /** The source of the last track that the player asked AudioService to play. */
    private String playedSource() {
        String source = null;
        // Drains every started-service intent and keeps the source of the last ACTION_PLAY only,
        // so earlier plays and other services don't count; it returns null if there was none.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.ACTION_PLAY.equals(intent.getAction())) {
                source = intent.getStringExtra(AudioService.EXTRA_SOURCE);
            }
        }
        return source;
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsIt() throws Exception {
        // The track titles each player shows after its first start; the two players' playlists
        // differ.
        String[][] players = {{"Quack", "Mallard Call", "Teal Whistle"}, {"Pond Song", "Dawn Chorus"}};
        List<Class<? extends Audioplayer_1589760513_e3601f1a1d>> types =
                List.of(Audioplayer_1589760513_e3601f1a1d.class, Audioplayer_1589760511_c2402a1373.class);
        for (int i = 0; i < 2; i++) {
            Audioplayer_1589760513_e3601f1a1d activity = start(types.get(i));
            assertEquals(List.of(players[i]), rows(activity, android.R.id.text1));
            // On first start neither player holds a playlist, so each builds its own, shows it and
            // saves it under its simple class name plus .playlist.
            assertTrue(new File(app.getFilesDir(), types.get(i).getSimpleName() + ".playlist").exists());
            activity.finish();
        }
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1589760511_c2402a1373_PlaylistManager.setLoadedPlaylist(null);
        for (int i = 0; i < 2; i++) {
            // With the held playlists cleared again, each player has to read the same rows back
            // from its saved file, which leaves its status FRESH.
            assertEquals(List.of(players[i]), rows(start(types.get(i)), android.R.id.text1));
        }
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589760511_c2402a1373_PlaylistManager.getStatus(app));
    }

    @Test
    public void upFinishesThePlayer() throws Exception {
        Audioplayer_1589760513_e3601f1a1d activity = startWithTracks("http://localhost:8080/quack.wav");
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapPlaysTheUrlOrTheCachedFile() throws Exception {
        String url = "http://localhost:8080/quack.wav";
        Audioplayer_1589760513_e3601f1a1d activity = startWithTracks(url);
        ListView list = activity.findViewById(R.id.tracks);
        // Track 0 is not downloaded yet, so the player asks AudioService to play its URL.
        list.performItemClick(null, 0, 0);
        assertEquals(url, playedSource());

        AudioCacheMap cache = AudioCacheService.getCache("Audioplayer_1589760513_e3601f1a1d.cache");
        cache.setFileName(url, "quack.wav");
        cache.setDownloaded(url, true);
        // The track is marked downloaded in the player's cache, named after the class plus .cache,
        // and an empty file is created at its path, so the next tap resolves to the file path.
        File file = new File(cache.getPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        list.performItemClick(null, 0, 0);
        assertEquals(file.getPath(), playedSource());

        // Another app takes the audio focus: the status line tells so when the player resumes.
        AudioManager audioManager = (AudioManager) app.getSystemService(AudioManager.class);
        // AUDIOFOCUS_LOSS is negative, so TrackResolver turns it into the audio_focus_lost
        // message.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        controller.pause().resume();
        assertEquals(app.getString(R.string.audio_focus_lost), ((TextView) activity.findViewById(R.id.status)).getText().toString());

        // Up, the other player loads its playlist, Up, this player again: a tap names this playlist.
        activity.finish();
        start(Audioplayer_1589760511_c2402a1373.class).finish();
        // Media info for the cached file, 1000 ms long with no preparation delay, so the shadow
        // MediaPlayer can prepare it when AudioService plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((ListView) start(Audioplayer_1589760513_e3601f1a1d.class).findViewById(R.id.tracks)).performItemClick(null, 0, 0);
        TestServices.runStarted();
        // The notification shows the playlist title and the track title. This shows that the
        // reopened player names its own playlist and not the one the other player loaded.
        Notification notification = shadowOf(TestServices.get(AudioService.class)).getLastForegroundNotification();
        assertEquals("Duck Calls / Quack", notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private static String infoShown() {
        // Runs the pending main-looper work first, so the newest dialog is the one the selection
        // opened.
        shadowOf(getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheHostOrEmptyFieldsOrTimesOut() throws Exception {
        // The look-up runs at once; the main looper delivers its answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Menu.FIRST opens the info dialog for track 0.
        select(startWithTracks("http://localhost:8080/quack.wav"), Menu.FIRST, 0);
        // A URL with a host: the dialog begins with the host name and the address it resolves to.
        assertTrue(infoShown().startsWith("Host: localhost\nAddress: 127.0.0.1\n"));

        select(startWithTracks("quack.wav"), Menu.FIRST, 0);
        // A bare file name has no host, so the host, address and details lines stay empty and only
        // the URL is filled in.
        assertEquals("Host: \nAddress: \nDetails: \n\nURL: quack.wav", infoShown());

        // A look-up that never answers: the time-out gives up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(startWithTracks("http://localhost:8080/quack.wav"), Menu.FIRST, 0);
        // The executor drops the task, so no answer ever comes; ten seconds of looper time let the
        // time-out show its toast.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuDownloadsCancelsAndDeletes() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A /slow track sends half of itself and waits.
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Every track declares 8192 bytes and sends 4096 first. Other paths send the rest at
            // once, while /slow waits for release or for ten seconds.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                out.flush();
                if (!exchange.getRequestURI().getPath().startsWith("/slow") || release.await(10, SECONDS)) {
                    out.write(new byte[4096]);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audioplayer_1589760513_e3601f1a1d activity = startWithTracks(base + "/quack.wav", base + "/slow.wav");
        select(activity, Menu.FIRST + 1, 0);
        // Menu.FIRST + 1 queues row 0 before any downloader runs, while row 1 stays untouched.
        // Going by the rows, + 2 cancels and + 3 deletes.
        assertEquals(List.of("A quack · Queued", "A quack · Not downloaded"), rows(activity, android.R.id.text2));
        TestServices.runStarted();
        assertEquals("A quack · Downloaded", rows(activity, android.R.id.text2).get(0));
        select(activity, Menu.FIRST + 3, 0);
        assertEquals("A quack · Not downloaded", rows(activity, android.R.id.text2).get(0));

        // The download runs on the downloader's worker thread; the cancel arrives on the main thread.
        select(activity, Menu.FIRST + 1, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls until the row shows the worker's progress, which means the first half of /slow has
        // arrived and the transfer is held.
        TestServices.waitFor(() -> rows(activity, android.R.id.text2).get(1).endsWith("Downloading"));
        select(activity, Menu.FIRST + 2, 1);
        // The cancel from the menu is handed, as the next started intent, to the same downloader
        // still running row 1.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Ends the held exchange; the row then has to settle on Download cancelled.
        release.countDown();
        TestServices.waitFor(() -> rows(activity, android.R.id.text2).get(1).endsWith("Download cancelled"));
        downloader.destroy();
        server.stop(0);
    }
}
