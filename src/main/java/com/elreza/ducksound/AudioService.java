package com.elreza.ducksound;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// STUB: to be written (issue 4).
public class AudioService extends Service {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
