package com.android.player;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one video on ExoPlayer 2's SimpleExoPlayer and reports to its listeners with the states
 * 1 idle, 2 preparing, 3 buffering, 4 ready and 5 ended. Buffering counts as preparing while the
 * media's duration is still unknown.
 */
public class VideoPlayer implements Player.Listener, AnalyticsListener {

    /** Gives the player its context and the media to play. */
    public interface RendererBuilder {
        Context getContext();

        MediaSource buildSource();
    }

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Has no callbacks. */
    public interface PlaybackListener {
    }

    /** Errors the player recovers from or reports later through onPlayerError. */
    public interface InternalErrorListener {
        void onLoadError(IOException e);
    }

    public interface InfoListener {
        void onDroppedFrames(int count, long elapsedMs);
    }

    private final RendererBuilder rendererBuilder;
    private final SimpleExoPlayer exoPlayer;
    private final PlayerControl playerControl = new PlayerControl();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;
    private Surface surface;
    private boolean backgrounded;
    private boolean sourceSet;
    private PlayerMessage endMessage;

    /**
     * @param mute true plays without sound.
     */
    public VideoPlayer(RendererBuilder rendererBuilder, boolean mute) {
        this.rendererBuilder = rendererBuilder;
        exoPlayer = new SimpleExoPlayer.Builder(rendererBuilder.getContext()).build();
        exoPlayer.addListener(this);
        exoPlayer.addAnalyticsListener(this);
        if (mute) {
            exoPlayer.setVolume(0f);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    /** PlaybackListener has no callbacks, so there is nothing to keep. */
    public void setPlaybackListener(PlaybackListener listener) {
    }

    /** A backgrounded player keeps the surface and attaches it when brought to the foreground. */
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (!backgrounded) {
            exoPlayer.setVideoSurface(surface);
        }
    }

    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded != backgrounded) {
            this.backgrounded = backgrounded;
            exoPlayer.setVideoSurface(backgrounded ? null : surface);
        }
    }

    public void seekTo(long positionMs) {
        exoPlayer.seekTo(positionMs);
    }

    /** Playback pauses when it reaches positionMs; a later call replaces the earlier position. */
    public void setEndPosition(int positionMs) {
        if (endMessage != null) {
            endMessage.cancel();
        }
        endMessage = exoPlayer.createMessage((type, payload) -> exoPlayer.setPlayWhenReady(false))
                .setPosition(positionMs)
                .setLooper(Looper.getMainLooper())
                .send();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return exoPlayer.getPlayWhenReady();
    }

    /** The first call sets the source from the builder; every call prepares if the player is idle. */
    public void prepare() {
        if (!sourceSet) {
            sourceSet = true;
            exoPlayer.setMediaSource(rendererBuilder.buildSource());
        }
        if (exoPlayer.getPlaybackState() == Player.STATE_IDLE) {
            exoPlayer.prepare();
        }
    }

    /** Frees the decoders and the playback thread; the player can't be used afterwards. */
    public void release() {
        exoPlayer.release();
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    private void reportState() {
        int state;
        switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = exoPlayer.getDuration() == C.TIME_UNSET ? 2 : 3;
                break;
            case Player.STATE_READY:
                state = 4;
                break;
            case Player.STATE_ENDED:
                state = 5;
                break;
            default:
                state = 1;
                break;
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(exoPlayer.getPlayWhenReady(), state);
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        reportState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        reportState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees,
                    size.pixelWidthHeightRatio);
        }
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(error);
        }
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        if (infoListener != null) {
            infoListener.onDroppedFrames(droppedFrames, elapsedMs);
        }
    }

    /** Times in milliseconds; an unknown duration is -1. */
    public class PlayerControl {
        public int getDuration() {
            long duration = exoPlayer.getDuration();
            return duration == C.TIME_UNSET ? -1 : (int) duration;
        }

        public int getCurrentPosition() {
            return (int) exoPlayer.getCurrentPosition();
        }
    }
}
