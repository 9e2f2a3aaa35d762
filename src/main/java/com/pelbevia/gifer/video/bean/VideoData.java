/*
 * An immutable value passed between components as a Parcelable; the Creator rebuilds it from a
 * Parcel in the same field order that writeToParcel uses.
 */
package com.pelbevia.gifer.video.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video file with its size in pixels and its duration in ms.
 */
public class VideoData implements Parcelable {

    public static final Creator<VideoData> CREATOR = new Creator<VideoData>() {
        @Override
        public VideoData createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order of path, width, height and duration;
            // changing one side alone scrambles the fields.
            return new VideoData(in.readString(), in.readInt(), in.readInt(), in.readLong());
        }

        @Override
        public VideoData[] newArray(int size) {
            // Used when an array of these is unparcelled.
            return new VideoData[size];
        }
    };

    private final String path;
    private final int width;
    private final int height;
    private final long duration;

    public VideoData(String path, int width, int height, long duration) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
    }
}
