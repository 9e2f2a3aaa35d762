package com.android.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

/**
 * Builds a progressive source (mp4 and the like) for one Uri, read through a data source that
 * sends the user agent over HTTP. A failed load is retried retryCount times; 0 fails at once.
 */
public class VideoRendererBuilder implements VideoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private final int retryCount;

    public VideoRendererBuilder(Context context, String userAgent, Uri uri, int retryCount) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.retryCount = retryCount;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public MediaSource buildSource() {
        return new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context, userAgent))
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(retryCount))
                .createMediaSource(MediaItem.fromUri(uri));
    }
}
