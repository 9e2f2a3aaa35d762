/*
 * Wraps one MediaMetadataRetriever, and setDataSource must come first. The size getters then read
 * its metadata, and load turns a list of timestamps into a stream of frames read on RxJava's io
 * scheduler. Subscriptions passed to addSubscription are collected in one CompositeSubscription.
 */
package com.pelbevia.gifer.video.encode;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Reads the size of a video and its frames at given times through one MediaMetadataRetriever.
 */
public class ThumbnailLoader {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Throws as MediaMetadataRetriever does when the file can't be read.
     */
    public void setDataSource(String path) {
        retriever.setDataSource(path);
    }

    public int getVideoWidth() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public int getVideoHeight() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    private int readInt(int key) {
        String value = retriever.extractMetadata(key);
        // Missing metadata gives 0; a non-numeric value would throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Emits, on an io thread, one Thumbnail per timestamp (microseconds), positioned at its index.
     */
    public Observable<Thumbnail> load(final List<String> timestamps) {
        return Observable.create(new Observable.OnSubscribe<Thumbnail>() {
            @Override
            public void call(Subscriber<? super Thumbnail> subscriber) {
                // The loop stops early once the subscriber unsubscribes, so cancelling skips the
                // remaining frames.
                for (int i = 0; i < timestamps.size() && !subscriber.isUnsubscribed(); i++) {
                    Thumbnail thumbnail = new Thumbnail();
                    thumbnail.position = i;
                    // The string is parsed as microseconds; getFrameAtTime picks a nearby sync
                    // frame and returns null when no frame can be read, so bitmap may be null.
                    thumbnail.bitmap = retriever.getFrameAtTime(Long.parseLong(timestamps.get(i)));
                    subscriber.onNext(thumbnail);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public static class Thumbnail {
        public int position;
        public Bitmap bitmap;
    }
}
