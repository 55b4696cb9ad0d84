package com.mivorio.dev341420.app417183;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset under the playlist's folder, or a remote or live URL.
 */
public class AudioItem implements Parcelable {

    /** The track type, written in the track_types arrays and playlist files as "asset", "remote" or "live". */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded into the cache; a live stream cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{title, description, artist, album, year, uri, type.name()});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[1], fields[5], TrackType.valueOf(fields[6]));
            item.artist = fields[2];
            item.album = fields[3];
            item.year = fields[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
