package com.music.sonukakkarsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A packaged asset's url is its file name in assets/ (under the
 * playlist's folder when that is set); any other track's url is a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, spelled in R.array.Audio480079_track_types as "asset", "download" or
     * "stream".
     */
    public enum Type {
        /** A sound file packaged in assets/. */
        ASSET("asset"),
        /** A file at a web address: streamed while it plays, or downloaded to the cache. */
        DOWNLOAD("download"),
        /** A live stream: it has no end and cannot be downloaded. */
        STREAM("stream");

        /** The spelling used in the resource arrays and in the saved playlist. */
        public final String value;

        Type(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type spelled by value, as in R.array.Audio480079_track_types. Throws
         * IllegalArgumentException for any other text.
         */
        public static Type fromString(String value) {
            // Matching uses equals, so case and spaces count: "Asset" and "asset " are both
            // rejected.
            for (Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    /**
     * The one empty item. It stands for "no track": every text is empty, so it matches no real
     * track, and its type is DOWNLOAD, so type checks on it are safe and false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.DOWNLOAD);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // writeToParcel stores type.name(), the constant's name such as "ASSET", not value, so
        // valueOf reads it back here; a null type stays null.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A file packaged in assets/. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** An http or https URL that is not a live stream. */
    public boolean isDownloadable() {
        // Only STREAM is excluded, so an item with a null type and a web url still counts as
        // downloadable.
        return isWebUrl(url) && type != Type.STREAM;
    }

    /** A web address others can open; a packaged asset's file name is not one. */
    public boolean hasShareableUrl() {
        return !isAsset() && isWebUrl(url);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Returns the url in one spelling, so two spellings of one address compare equal: surrounding
     * spaces are trimmed, the scheme and the authority (host, port) are lower-cased, and one
     * trailing slash is dropped. Path and query keep their case. A text without "://" (an asset's
     * file name) is only trimmed and stripped of a trailing slash. Null gives null.
     * Example: " HTTP://Example.COM/Music/ " gives "http://example.com/Music".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        int schemeEnd = result.indexOf("://");
        // Must be greater than 0, so a text that begins with "://" has no scheme and only goes
        // through the trailing-slash rule.
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = hostStart;
            while (hostEnd < result.length() && "/?#".indexOf(result.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            result = result.substring(0, hostEnd).toLowerCase(Locale.US) + result.substring(hostEnd);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items are the same track: the same normalised url, ignoring case, and the
     * same title. Two nulls are the same; a null and an item are not.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        String urlA = normalizeUrl(a.url);
        String urlB = normalizeUrl(b.url);
        // Because of equalsIgnoreCase, case in the path and query is ignored here as well, so
        // ".../Music" and ".../music" match; the title, however, must match exactly.
        boolean sameUrl = (urlA == null) ? (urlB == null) : urlA.equalsIgnoreCase(urlB);
        return sameUrl && equal(a.title, b.title);
    }

    private static boolean equal(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Fields are compared exactly as stored, without normalising the url, so equals is
        // stricter than isSameTrack.
        return equal(title, other.title) && equal(description, other.description) && equal(url, other.url)
                && equal(artist, other.artist) && equal(album, other.album) && equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        Object[] fields = {title, description, url, artist, album, year, type};
        // The same sum with factor 31 that Arrays.hashCode makes over these fields, so items that
        // are equal by equals also hash alike.
        int hash = 1;
        for (Object field : fields) {
            hash = 31 * hash + ((field != null) ? field.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay the one in which the Parcel constructor reads the fields back.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
