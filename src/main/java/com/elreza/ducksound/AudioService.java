/*
 * Plays one track at a time as a started service that cannot be bound. onStartCommand hands a PLAY
 * intent's source and title to play, which first releases any earlier MediaPlayer, then goes to
 * the foreground and prepares a new player asynchronously so it starts once ready. Completion, a
 * player error or a failed setDataSource each lead to stop, which releases the player, drops the
 * notification and ends the service. The static playlist is written by onPlaylistLoaded and
 * onPlaylistExpanded from any thread and is read only for the notification title.
 */
package com.elreza.ducksound;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service. PLAY plays one track, from a cached file or its URL, in the foreground
 * with a notification titled with the playlist the PlaylistManagers last loaded or expanded, or
 * that a player last played from; the service stops itself when the track ends or fails.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.elreza.ducksound.AudioService.action.PLAY";
    static final String EXTRA_SOURCE = "com.elreza.ducksound.AudioService.extra.SOURCE";
    static final String EXTRA_TITLE = "com.elreza.ducksound.AudioService.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Static, since the PlaylistManagers tell it from their own threads whether or not this
     * service runs.
     */
    private static volatile Playlist playlist;

    /**
     * Null when nothing plays; play calls release first, so a second PLAY replaces the running
     * track instead of leaving two players open.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Both hooks store the playlist the same way, so whichever call came last, from a manager or a
     * player, names the next notification.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: clients reach this service only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_TITLE));
        }
        // START_NOT_STICKY: after the process is killed the service is not recreated unless
        // intents are still pending, so a track never restarts on its own.
        return START_NOT_STICKY;
    }

    private void play(String source, String title) {
        release();
        // Read once into a local, since another thread may replace the volatile field between the
        // null check and reading its name.
        Playlist current = playlist;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; creating one again with the same ID
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The service enters the foreground before the player is built, so the notification is up
        // while the track buffers.
        startForeground(R.id.audio_service_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(current != null ? current.name : getString(R.string.app_name))
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepareAsync returns before the source is ready, so playback starts from the prepared
        // callback.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(player -> stop());
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            stop();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener, and stop runs once.
            return true;
        });
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        release();
        stopForeground(true);
        // stopSelf without a start ID stops the service even when several PLAY intents started it.
        stopSelf();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the player when the service is destroyed before the track ends.
        release();
        super.onDestroy();
    }
}
