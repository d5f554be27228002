package com.elreza.ducksound;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;

/**
 * Gets a track ready to play: asks for audio focus, passes later focus changes on as messages,
 * and picks the source, the cached file when the audio cache holds the downloaded track, else
 * the track's URL.
 */
public class TrackResolver implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Told the resolved track, and each later change of audio focus with a message for it.
     */
    public interface Listener {
        void onResolved(ResolvedTrack track);

        void onMessage(String msg, int audioFocus);
    }

    private final Context context;
    private final AudioManager audioManager;
    private Listener listener;

    public TrackResolver(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The cache is null while the audio cache service is not bound; the URL is used then.
     */
    public void resolve(AudioItem item, AudioCacheApi cache, Listener listener) {
        this.listener = listener;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        String source = item.url;
        if (cache != null && cache.getItem(item.url).downloaded) {
            String path = cache.getCachePath(item.url);
            if (path.length() > 0 && new File(path).exists()) {
                source = path;
            }
        }
        listener.onResolved(new ResolvedTrack(source));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (listener != null) {
            listener.onMessage(context.getString(focusChange < 0
                    ? R.string.audio_focus_lost : R.string.audio_focus_gained), focusChange);
        }
    }

    /**
     * Gives the focus back and lets go of the listener.
     */
    public void release() {
        audioManager.abandonAudioFocus(this);
        listener = null;
    }
}
