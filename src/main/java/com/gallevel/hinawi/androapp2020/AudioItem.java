package com.gallevel.hinawi.androapp2020;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from.
     */
    public enum Type
    {
        /**
         * Parcels store the ordinal, so the order of these constants must not change.
         */
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a track type word of the resource arrays ("asset", "file", "url", "stream",
         * "playlist"). Anything else is an asset.
         */
        public static Type fromString(String name)
        {
            if ("file".equals(name)) return FILE;
            if ("url".equals(name)) return URL;
            if ("stream".equals(name)) return LIVE_STREAM;
            if ("playlist".equals(name)) return PLAYLIST;
            // A null or misspelled word also gives ASSET.
            return ASSET;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads fields in the order writeToParcel writes them, so the two must change together.
     */
    protected AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // An ordinal out of range throws ArrayIndexOutOfBoundsException.
        type = Type.values()[in.readInt()];
    }

    /** The shared empty item, which matches no track. */
    public static AudioItem none()
    {
        return NONE;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded to the cache; live streams never end. */
    public boolean isCacheable()
    {
        return type == Type.URL;
    }

    /** Remote tracks carry their address in shared messages. */
    public boolean includesUriInShare()
    {
        return type == Type.URL || type == Type.LIVE_STREAM;
    }

    /** Same uri and type. */
    public boolean isSame(AudioItem other)
    {
        // Title and the other tags are ignored, so a renamed track still counts as the same.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same. A null and an item do not.
        return a == b || (a != null && a.isSame(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type must not be null when the item is parceled.
        dest.writeInt(type.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
