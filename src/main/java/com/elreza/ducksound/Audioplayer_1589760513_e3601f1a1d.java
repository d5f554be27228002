/*
 * Drives a track list from three kinds of asynchronous events: playlist broadcasts from its
 * manager, audio cache broadcasts, and the connection to AudioCacheService. onCreate registers
 * both receivers, starts and binds the cache service, then either shows the playlist the manager
 * already holds or asks it to load the saved file. PLAYLIST_NOT_LOADED leads to expansion from the
 * string arrays, and LOADED or EXPANDED fills the adapter. Each row's download state is read from
 * the bound cache, so rows show the empty state until the connection arrives. Track info combines
 * a progress dialog, a host lookup or a posted runnable, and a ten-second time-out, all on the
 * main thread handler.
 */
package com.elreza.ducksound;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * An audio player. It lists the tracks of its playlist, which its PlaylistManager loads or else
 * expands from the player's string arrays and saves; a tap plays a track through AudioService, and
 * the context menu shows a track's info and downloads, cancels or deletes it through the bound
 * AudioCacheService. {@link Audioplayer_1589760511_c2402a1373} swaps in its own manager and tracks.
 */
public class Audioplayer_1589760513_e3601f1a1d extends AppCompatActivity {
    /**
     * Extras are keyed with the PlaylistManager's prefix, not this activity's, since the manager
     * reads them.
     */
    private static final String EXTRA_PREFIX = "com.elreza.ducksound.PlaylistManager.extra.";
    /**
     * Prefix of the cache service's actions and of the cache broadcasts this screen listens for.
     */
    private static final String CACHE_PREFIX = "com.elreza.ducksound.AudioCache.";
    /**
     * After 10 000 ms without host info, the time-out drops the progress dialog and shows a toast.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000;
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Context menu item IDs, matched in onContextItemSelected.
     */
    private static final int MENU_TRACK_INFO = Menu.FIRST;
    private static final int MENU_DOWNLOAD = Menu.FIRST + 1;
    private static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 2;
    private static final int MENU_DELETE_DOWNLOAD = Menu.FIRST + 3;

    /**
     * The last audio focus message worth showing; the status line shows it on resume.
     */
    String lastMessage;
    /**
     * Filled by TrackInfoListener or TrackInfoWithoutHost, then read by onCreateDialog when it
     * builds the info dialog.
     */
    String infoTitle;
    String infoHostName;
    String infoHostAddress;
    String infoHostDetails;
    String infoExtra;
    String infoUrl;
    /**
     * True once every info field is filled for the info dialog.
     */
    boolean infoReady;

    /**
     * Built while the activity is created on the main thread, so every runnable posted to it runs
     * there.
     */
    private final Handler handler = new Handler();
    private final Runnable infoTimeout = new InfoTimeout();
    /**
     * The running host lookup, kept so it can be cancelled; null when none runs.
     */
    private HostInfo.Lookup hostLookup;
    private TrackResolver trackResolver;
    /**
     * Null until the service connects and again after it disconnects; the menu actions and
     * getDownloadState check for this.
     */
    private AudioCacheApi audioCache;
    private ArrayAdapter<AudioItem> adapter;
    private TextView statusView;
    /**
     * Labels indexed by CacheItem.Status ordinal, so the array needs one entry per status, in
     * declaration order.
     */
    private String[] downloadStates;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matched by suffix, since the filter already admits only this player's manager
            // prefix.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showPlaylist();
            } else if (action.endsWith(".ERROR")) {
                statusView.setText(getString(R.string.playlist_error, intent.getStringExtra(EXTRA_PREFIX + "STATUS")));
            }
        }
    };

    /**
     * Every audio cache broadcast may change a track's download state.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws every row, since getView reads each track's state from the cache afresh.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps the service, which is used only through AudioCacheApi.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Each player selects its own cache file, named after its class, e.g.
            // Audioplayer_1589760511_c2402a1373.cache for the second player.
            audioCache.selectCache(getFileName(".cache"));
            // Rows drawn before the connection showed the empty state; this redraws them with the
            // cache's data.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /**
     * Overridable hooks; the rest of the activity reaches its manager only through these five
     * methods, so a subclass needs only to replace them.
     */
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1589760513_e3601f1a1d_PlaylistManager.createLoadIntent(this, filename);
    }

    protected String getActionPrefix() {
        return Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getPrefix();
    }

    protected Playlist getLoadedPlaylist() {
        return Audioplayer_1589760513_e3601f1a1d_PlaylistManager.getCurrentPlaylist();
    }

    protected void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1589760513_e3601f1a1d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The player's string arrays of track files, titles, descriptions and types.
     */
    protected int[] getTrackArrayIds() {
        return new int[] {R.array.Audioplayer_1589760513_e3601f1a1d_files, R.array.Audioplayer_1589760513_e3601f1a1d_titles,
                R.array.Audioplayer_1589760513_e3601f1a1d_descriptions, R.array.Audioplayer_1589760513_e3601f1a1d_types};
    }

    /**
     * Each player's files are named after its class.
     */
    private String getFileName(String extension) {
        // For this class and ".playlist" this gives "Audioplayer_1589760513_e3601f1a1d.playlist";
        // a subclass gets its own name, so two players never share a file.
        return getClass().getSimpleName() + extension;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        statusView = findViewById(R.id.status);
        downloadStates = getResources().getStringArray(R.array.download_states);
        trackResolver = new TrackResolver(this);
        // text1 is passed so the base adapter writes each item's toString there; getView then
        // overwrites it with the title.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.description + " · " + getDownloadState(item));
                return view;
            }
        };
        ListView listView = findViewById(R.id.tracks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            AudioItem item = adapter.getItem(position);
            // The resolver gets the cache as it stands, which is null before the service connects.
            trackResolver.resolve(item, audioCache, new PlayListener(item));
        });
        registerForContextMenu(listView);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // Each action is the manager's prefix plus "broadcast." plus the name, e.g. prefix +
        // "broadcast.PLAYLIST_LOADED".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(getActionPrefix() + "broadcast." + name);
        }
        // An intent carrying the DEFAULT category matches only a filter that lists it, and the
        // broadcasts add that category.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            cacheFilter.addAction(CACHE_PREFIX + "broadcast." + name);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Started as well as bound, so the cache service keeps running after this activity
        // unbinds.
        startService(new Intent(CACHE_PREFIX + "action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A playlist already held by the manager, for instance after a rotation, is shown at once
        // without reading the file again.
        if (getLoadedPlaylist() == null) {
            statusView.setText(R.string.status_loading);
            startService(createLoadIntent(getFileName(".playlist")));
        } else {
            showPlaylist();
        }
    }

    /**
     * Nothing was saved, or it could not be read: a new playlist is expanded from the player's
     * arrays and saved.
     */
    private void expandPlaylist() {
        // An empty playlist, named after the class and titled with the screen's title, is put in
        // the manager's slot before the expand intent is sent.
        setLoadedPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        // Index 0 is files, 1 titles, 2 descriptions and 3 types, as getTrackArrayIds lists them.
        int[] arrays = getTrackArrayIds();
        // The load intent already names the manager and the file.
        startService(createLoadIntent(getFileName(".playlist"))
                .setAction(getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        // Cleared first so that a second LOADED or EXPANDED broadcast does not list the tracks
        // twice.
        adapter.clear();
        adapter.addAll(getLoadedPlaylist().tracks);
        statusView.setText(null);
    }

    private String getDownloadState(AudioItem item) {
        CacheItem cached = audioCache != null ? audioCache.getItem(item.url) : CacheItem.empty();
        // The downloaded flag wins over the status, so a finished download shows as DOWNLOADED
        // whatever status the entry still holds.
        CacheItem.Status status = cached.downloaded ? CacheItem.Status.DOWNLOADED : cached.status;
        return downloadStates[status.ordinal()];
    }

    private void play(AudioItem item, ResolvedTrack track) {
        // Another player's manager may have loaded since: the notification names this playlist.
        AudioService.onPlaylistLoaded(getLoadedPlaylist());
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_SOURCE, track.source)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
        statusView.setText(getString(R.string.status_playing, item.title));
    }

    /**
     * Shows the progress dialog while the host is looked up, then the info dialog; the time-out
     * gives up with a toast.
     */
    private void showTrackInfo(AudioItem item) {
        // Cleared so onCreateDialog cannot build an info dialog from the previous track's fields.
        infoReady = false;
        // Cancels a lookup still running for an earlier track, so only the newest one is kept.
        dropHostLookup();
        showDialog(DIALOG_PROGRESS);
        // The time-out is posted before either path starts, and each path removes it once the info
        // is ready.
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
        // A URL without a host, such as a local file path, skips the lookup.
        String host = Uri.parse(item.url).getHost();
        if (host != null && host.length() > 0) {
            hostLookup = new HostInfo.Lookup(new TrackInfoListener(item));
            hostLookup.execute(host);
        } else {
            // Posted, not run at once, so this path also finishes after showTrackInfo returns,
            // like the lookup path.
            handler.post(new TrackInfoWithoutHost(item));
        }
    }

    private void dropHostLookup() {
        if (hostLookup != null) {
            hostLookup.cancel(true);
            hostLookup = null;
        }
    }

    private void removeInfoTimeout() {
        handler.removeCallbacks(infoTimeout);
    }

    /**
     * Removed so that the next showDialog(DIALOG_INFO) builds it anew from the info fields.
     */
    private void removeInfoDialog() {
        removeDialog(DIALOG_INFO);
    }

    /**
     * Plays the track resolved for its item, and keeps the audio focus messages worth showing.
     */
    final class PlayListener implements TrackResolver.Listener {
        final AudioItem item;

        PlayListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            play(item, track);
        }

        @Override
        public final void onMessage(String msg, int audioFocus) {
            // Only a loss of focus, for good or to duck, records the message; any other value is
            // ignored.
            if ((audioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                    || (audioFocus == AudioManager.AUDIOFOCUS_LOSS)) {
                lastMessage = msg;
            }
        }
    }

    final class TrackInfoListener implements HostInfoListener {
        final AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onHostInfo(HostInfo host) {
            // The progress dialog is removed first. The info dialog is shown only after every
            // info field is filled and infoReady is true.
            removeDialog(DIALOG_PROGRESS);
            // The lookup that called back has finished; only its reference is dropped.
            dropHostLookup();
            infoTitle = item.title;
            // A null host leaves empty strings, never null, in the host fields.
            if (host != null) {
                infoHostName = host.name;
                infoHostAddress = host.address;
                infoHostDetails = host.details;
            } else {
                infoHostName = "";
                infoHostAddress = "";
                infoHostDetails = "";
            }
            infoExtra = "";
            infoUrl = item.url;
            removeInfoDialog();
            infoReady = true;
            // Removed before the dialog shows, so the time-out's toast cannot follow a shown info
            // dialog.
            removeInfoTimeout();
            showDialog(DIALOG_INFO);
        }
    }

    final class TrackInfoWithoutHost implements Runnable {
        final AudioItem item;

        TrackInfoWithoutHost(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as the HostInfoListener path but with no host data. Here the time-out
            // is removed before the fields are filled, not after.
            removeDialog(DIALOG_PROGRESS);
            dropHostLookup();
            removeInfoTimeout();
            infoTitle = item.title;
            infoHostName = "";
            infoHostAddress = "";
            infoHostDetails = "";
            infoExtra = "";
            infoUrl = item.url;
            removeInfoDialog();
            infoReady = true;
            showDialog(DIALOG_INFO);
        }
    }

    final class InfoTimeout implements Runnable {
        @Override
        public final void run() {
            // The lookup keeps running; if it returns later, its listener still shows the info
            // dialog.
            removeDialog(DIALOG_PROGRESS);
            // Toast needs a thread with a Looper, so this Runnable must run on the UI thread.
            Toast.makeText(Audioplayer_1589760513_e3601f1a1d.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == DIALOG_INFO && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoHostName, infoHostAddress, infoHostDetails, infoExtra, infoUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Any other ID, or DIALOG_INFO before infoReady, gets the framework default, which returns
        // null.
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // All four items are offered for every track, whatever its download state.
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.menu_track_info);
        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.menu_download);
        menu.add(Menu.NONE, MENU_CANCEL_DOWNLOAD, Menu.NONE, R.string.menu_cancel_download);
        menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.menu_delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu's list position indexes the adapter directly, as the list has no header rows.
        AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // Before the service connects, the menu actions do nothing but still count as
                // handled.
                if (audioCache != null) {
                    audioCache.downloadItem(item.url);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(item.url);
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.deleteItem(item.url);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared options handler is tried first; the framework handles anything it does not
        // take.
        return OptionsMenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // lastMessage is never cleared, so the last focus loss message comes back on every later
        // resume.
        if (lastMessage != null) {
            statusView.setText(lastMessage);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks the cache service to save on every pause; the ONLY_IF_CHANGED extra carries a name
        // that differs from the cache prefix.
        startService(new Intent(CACHE_PREFIX + "action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("com.elreza.ducksound.extra.ONLY_IF_CHANGED", true));
    }

    @Override
    protected void onDestroy() {
        // Drops the pending time-out and any posted info runnable, so none runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        dropHostLookup();
        trackResolver.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        // Unbinding leaves the cache service running, since it was also started.
        unbindService(cacheConnection);
        super.onDestroy();
    }
}
