package com.elreza.ducksound;

/**
 * One track of a {@link Playlist}: where it is fetched from, what it is called and its type.
 */
public class AudioItem {
    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
