/*
 * Runs the audio cache service in Robolectric, bound the way the players bind it, and checks the
 * files, item statuses and local broadcasts that follow each call through AudioCacheApi. setUp has
 * to run first. It starts the HTTP server, registers the receiver that fills broadcasts, makes
 * AsyncTask work run inline and binds the first service. Tests then queue work through the API and
 * let the started downloader services run, either with TestServices.runStarted or by building
 * FileDownloader by hand. tearDown destroys every service bind created and releases the latch, so
 * no /slow answer is left waiting.
 */
package com.elreza.ducksound;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService bound as the players bind it, with the services it starts, downloading from a
 * local server whose answer is the request path (an .html path answers text/html, a /slow path
 * sends half its length and waits).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys read from the service's broadcasts: FILE, STATUS, FROM_URI and
     * TO_PATH.
     */
    private static final String EXTRA = "com.elreza.ducksound.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server answers, so a test can show that a track already cached is
     * not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A /slow answer stops after its first 8192 bytes until this is counted down, by a test or by
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching broadcast in arrival order, read by statuses and last.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The controllers of every service bind created; setUp's service is at index 0, and tearDown
     * destroys them all.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url reads it back, so tests never depend on a
        // fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Only .html paths claim text/html, which lets a test check that the service refuses a
            // web page instead of audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length is 16384 while only 8192 bytes go out at first, so the
            // client sees a download still under way.
            exchange.sendResponseHeaders(200, slow ? 16384 : path.length());
            try (OutputStream out = exchange.getResponseBody()) {
                // A normal body is the path's own bytes, for example the six bytes of /a.mp3,
                // which downloadsTracksIntoTheCache compares with the cached file.
                out.write(slow ? new byte[8192] : path.getBytes(UTF_8));
                out.flush();
                // await returns false after ten seconds, and the second half is then never
                // written, so a forgotten release ends the exchange short instead of holding it.
                if (slow && release.await(10, SECONDS)) {
                    out.write(new byte[8192]);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The four AudioCache actions the tests read. The default category is added so that
        // broadcasts carrying it still match the filter.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.elreza.ducksound.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Any AsyncTask the service starts runs at once on the calling thread, so its result is in
        // place before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        api = bind();
        // setUp's service is the first one bind creates; it is kept for the foreground checks.
        service = services.get(0).get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no receiver behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing the latch before stopping the server lets a /slow exchange that is still held
        // finish without waiting out its ten seconds.
        services.forEach(ServiceController::destroy);
        release.countDown();
        server.stop(0);
    }

    /**
     * A new AudioCacheService, bound.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        // The service is created but never started; onBind returns the ServiceBinder, and its
        // getService is the AudioCacheApi.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return ((ServiceBinder<AudioCacheApi>) services.get(services.size() - 1).get().onBind(new Intent())).getService();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Joins the STATUS extras of the broadcasts whose FILE extra is the uri, in arrival order, for
     * example "QUEUED DOWNLOADING DOWNLOADED". The result is empty if none match.
     */
    private String statuses(String uri) {
        StringBuilder s = new StringBuilder();
        for (Intent intent : broadcasts) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                s.append(intent.getStringExtra(EXTRA + "STATUS")).append(' ');
            }
        }
        return s.toString().trim();
    }

    /**
     * The last AudioCache broadcast of the name.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // found is overwritten on each match, so the latest one wins, and it stays null if
            // none arrived. The leading dot keeps a name from matching the mere tail of a longer
            // action name.
            found = intent.getAction().endsWith("." + name) ? intent : found;
        }
        return found;
    }

    private PendingIntent autoplay() {
        // An immutable PendingIntent for an activity whose action is play; tests find it among the
        // started activities once the download ends.
        return PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        // Both tracks are queued before any downloader runs; runStarted then lets the started
        // services do the work.
        api.selectCache("calls");
        String[] uris = {url("/a.mp3"), url("/b.ogg")};
        for (String uri : uris) {
            assertTrue(api.downloadItem(uri));
        }
        TestServices.runStarted();
        for (String uri : uris) {
            String path = api.getCachePath(uri);
            assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses(uri));
            // The cached file holds what the server echoed, for example /a.mp3 for the first uri.
            assertArrayEquals(uri.substring(uri.lastIndexOf('/')).getBytes(UTF_8), Files.readAllBytes(new File(path).toPath()));
            assertTrue(api.getItem(uri).downloaded);
            // The DOWNLOADED broadcast for the uri names the same file that getCachePath returns.
            assertEquals(path, broadcasts.stream().filter(i -> i.getAction().endsWith(".DOWNLOADED")
                    && uri.equals(i.getStringExtra(EXTRA + "FROM_URI"))).findFirst().get().getStringExtra(EXTRA + "TO_PATH"));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAnswersCachedFilesAndAutoplays() throws Exception {
        String page = url("/page.html");
        api.downloadItem(page);
        TestServices.runStarted();
        // An answer served as text/html ends in ERROR and leaves no file at the cache path.
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertFalse(new File(api.getCachePath(page)).exists());

        String a = url("/a.mp3");
        assertTrue(api.download(a, false, true, autoplay()));
        TestServices.runStarted();
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        // A snapshot of the request count. Asking again for a downloaded track must not reach the
        // server; the service answers with ALREADY_IN_CACHE, naming the cached path.
        int served = requests.get();
        assertTrue(api.downloadItem(a));
        TestServices.runStarted();
        assertEquals(served, requests.get());
        assertEquals(api.getCachePath(a), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, api.getItem(a).status);
        // Nothing is downloading, so nothing keeps the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownloadAndDeletesADownloadedOne() throws Exception {
        String slow = url("/slow.mp3");
        api.downloadItem(slow);
        // The download runs on the downloader's worker thread; CANCEL arrives on the main thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // part is the file the downloader writes at the cache path. Its length reaching 8192 shows
        // that the first half of /slow has arrived and the transfer is held.
        File part = new File(api.getCachePath(slow));
        TestServices.waitFor(() -> part.length() == 8192);
        api.cancelDownload(slow);
        // The cancel reaches the downloader as the next started-service intent. It is delivered to
        // the same instance, whose first download is still waiting.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Ends the held exchange; the item then has to reach CANCELLED, and the partial file has
        // to be gone.
        release.countDown();
        TestServices.waitFor(() -> api.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(part.exists());
        downloader.destroy();

        String a = url("/a.mp3");
        api.downloadItem(a);
        TestServices.runStarted();
        String path = api.getCachePath(a);
        assertTrue(api.deleteItem(a));
        // File removal and the DELETED broadcast are checked only after the main looper has run
        // its pending work.
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(api.getItem(a).downloaded);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savesLoadsSwitchesAndMergesCachesByName() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        api.selectCache("one");
        api.downloadItem(a);
        TestServices.runStarted();
        String pathA = api.getCachePath(a);
        // The app-private file that holds the cache named one.
        File one = app.getFileStreamPath("one");
        // Saved when the downloads ended; switching away saves it again.
        assertTrue(one.delete());
        api.selectCache("two");
        api.downloadItem(b);
        TestServices.runStarted();
        assertTrue(one.exists());

        // A new service in a new process: nothing registered, the caches are on file.
        AudioCacheService.registerCache("one", null);
        AudioCacheService.registerCache("two", null);
        // A second service, also destroyed by tearDown. Selecting one has to read it back from
        // file, with a's path intact and without b.
        AudioCacheApi other = bind();
        other.selectCache("one");
        TestServices.runStarted();
        assertTrue(other.getItem(a).downloaded);
        assertEquals(pathA, other.getCachePath(a));
        assertFalse(other.isTracked(b));

        // Merging two brings b into the selected cache. It also removes two's file and records
        // notfound_two in the service's preferences.
        other.mergeCache("two");
        TestServices.runStarted();
        assertTrue(other.getItem(a).downloaded);
        assertTrue(other.getItem(b).downloaded);
        assertFalse(app.getFileStreamPath("two").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_two", false));
    }

    @Test
    public void downloadForAnotherCacheReachesItsFile() throws Exception {
        String a = url("/a.mp3");
        api.selectCache("u1");
        // The download is asked for while u1 is selected, but the selection moves to u2 before it
        // runs. The result must land in u1's file, stay untracked in u2, and still broadcast and
        // autoplay.
        api.download(a, false, true, autoplay());
        api.selectCache("u2");
        TestServices.runStarted();
        // A separate AudioCacheMap, not attached to the service, parses u1's saved JSON.
        AudioCacheMap onFile = new AudioCacheMap(8, null);
        onFile.readJson(new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("u1").toPath()), UTF_8)));
        assertTrue(onFile.getItem(a).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, onFile.getStatus(a));
        assertFalse(api.isTracked(a));
        assertEquals(onFile.getPath(a), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictionPastCapacityDeletesTheEldestFile() throws Exception {
        String a = url("/a.mp3");
        api.downloadItem(a);
        TestServices.runStarted();
        String path = api.getCachePath(a);
        // defaultCapacity new entries push the cache past its capacity, so the eldest, a, is
        // evicted. Its file is deleted, and a DELETED broadcast names both its uri and its path.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            api.setItemStatus("u" + i, CacheItem.Status.READY);
        }
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(api.isTracked(a));
        assertEquals(a, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
