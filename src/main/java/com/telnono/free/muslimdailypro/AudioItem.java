package com.telnono.free.muslimdailypro;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its location is a URL (http or https), or the file name of an asset
 * in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String location;
    public TrackType trackType;

    public AudioItem(String title, String description, String location, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * A placeholder without a location: it is the same as no track, itself included.
     */
    public static AudioItem emptyItem() {
        return new AudioItem("", "", null, TrackType.FILE);
    }

    public final boolean isRemote() {
        if (location == null) {
            return false;
        }
        String lower = location.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A bare relative file name such as "a.mp3" or "sub/a.mp3": no scheme and no absolute path.
     */
    public final boolean isAsset() {
        return location != null && location.length() > 0
                && location.indexOf(':') < 0 && !location.startsWith("/");
    }

    /**
     * Only remote files can be downloaded: live streams and lists of tracks can't.
     */
    public final boolean isDownloadable() {
        return isRemote() && trackType == TrackType.FILE;
    }

    public final boolean isSameAs(AudioItem other) {
        return other != null && location != null && location.equals(other.location)
                && TextUtils.equals(title, other.title) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(location);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
