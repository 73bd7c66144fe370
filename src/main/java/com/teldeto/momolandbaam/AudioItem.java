/*
 * A playlist track as a value. Its type, uri, title and description identify it, and album, artist
 * and year are extra fields set after construction. isAsset, isUrl and isCacheable split the four
 * types so the player and the cache know where a track is read from. matches and areSame compare
 * tracks by the identifying fields only. The Parcelable members write every field in one fixed
 * order, and createFromParcel reads them back in that same order.
 */
package com.teldeto.momolandbaam;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The screens put it in bundles and intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in a screen's _types array.
     */
    public enum Type {
        // A file in the assets folder of the playlist.
        ASSET,
        // A remote file.
        URL,
        // A live stream.
        STREAM,
        // A podcast feed or one of its episodes.
        PODCAST;

        /**
         * Only STREAM counts as live. PODCAST items are remote too, but they are not live.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        // "asset", "url", "stream" or "podcast".
        public static Type parse(String name) {
            // Surrounding spaces and letter case are ignored, so " Stream " gives STREAM.
            // Locale.US keeps the upper-casing the same under any device locale, and an unknown
            // name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    // The asset path (inside the playlist folder) or the remote url; also the cache key.
    public String uri;
    public String description;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    // The item that matches no track.
    public static AudioItem empty() {
        return new AudioItem(Type.ASSET, "", "", "");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    // Remote: a file, a stream or a podcast.
    public boolean isUrl() {
        return type != Type.ASSET;
    }

    // A remote file that can be downloaded into the cache.
    public boolean isCacheable() {
        return type == Type.URL || type == Type.PODCAST;
    }

    /**
     * Album, artist and year take no part, so items that differ only there still match.
     * TextUtils.equals counts two nulls as equal.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same object, or two nulls, counts as the same. A null first item with a non-null
        // second does not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The type is written by name, then the six strings follow in the order createFromParcel
        // reads them.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so these four reads take type,
            // uri, title and description in writeToParcel's order before the three extra fields.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
