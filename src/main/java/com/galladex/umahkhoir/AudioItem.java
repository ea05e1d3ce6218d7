/*
 * Holds one playlist track's URI, texts and Type, and passes between components as a Parcelable.
 * keyOf and isSame set the rules for matching tracks. The Type decides whether a track is read
 * from assets, can be cached as a file, or is treated as a stream.
 */
package com.galladex.umahkhoir;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type, taken from the playlist's track_types entry, tells an asset
 * of the playlist's folder, a remote file (which the audio cache can download) and a live stream
 * apart.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing type name counts as a remote file.
         */
        static Type of(String name) {
            // Names compare ignoring case, so stream or Stream both give STREAM; a null or unknown
            // name, such as video, falls through to FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * A single shared instance with a null URI, so hasUri is false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The placeholder item, with no URI, so it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The key under which a URI is matched and cached: the URI without surrounding blanks.
     */
    public static String keyOf(String uri) {
        // A null URI gives the empty key, so all items without a URI share that key.
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        if (a == null || b == null) {
            return a == b;
        }
        // Example: a URI with surrounding blanks and different letter case matches the trimmed
        // URI, but only when type and title also agree; the title comparison is case-sensitive.
        return keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri)) && a.type == b.type
                && (a.title == null ? b.title == null : a.title.equals(b.title));
    }

    public boolean hasUri() {
        // An empty string counts as no URI.
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR; a change to one needs the
        // same change to the other.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Constructor arguments are evaluated left to right, so they receive uri, title and
            // description in the order written; type is set after the remaining strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name, which is what name() wrote.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
