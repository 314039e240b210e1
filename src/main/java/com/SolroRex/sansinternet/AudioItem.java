package com.SolroRex.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is (uri), what it is called, and the tag credits read from it. */
public class AudioItem implements Parcelable {
    /** The values of the *_track_types arrays ("asset", "file", "stream", "playlist"). */
    public enum TrackType {
        /** A file in the APK's assets. */
        ASSET,
        /** A remote file, which may be copied into the audio cache. */
        FILE,
        /** A live (Shoutcast-style) stream. */
        STREAM,
        /** An asset playlist file (m3u) that the playlist manager expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType parse(String type) {
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return trackType == TrackType.FILE && hasUrl();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET || trackType == TrackType.PLAYLIST;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
