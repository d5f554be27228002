/*
 * Reuses the first player's whole activity and swaps only the hooks its base class reads: the load
 * intent and action prefix send loading and broadcasts to this player's own manager, the loaded
 * playlist lives in that manager's static slot, and its own four string arrays feed the expansion.
 */
package com.elreza.ducksound;

import android.content.Intent;

/**
 * The second player: the first one's screen and behaviour over its own PlaylistManager and
 * tracks. Its files are named after this class.
 */
public class Audioplayer_1589760511_c2402a1373 extends Audioplayer_1589760513_e3601f1a1d {
    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1589760511_c2402a1373_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1589760511_c2402a1373_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getLoadedPlaylist() {
        return Audioplayer_1589760511_c2402a1373_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1589760511_c2402a1373_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * The order must stay files, titles, descriptions, types, since the base class reads the four
     * IDs by index.
     */
    @Override
    protected int[] getTrackArrayIds() {
        return new int[] {R.array.Audioplayer_1589760511_c2402a1373_files, R.array.Audioplayer_1589760511_c2402a1373_titles,
                R.array.Audioplayer_1589760511_c2402a1373_descriptions, R.array.Audioplayer_1589760511_c2402a1373_types};
    }
}
