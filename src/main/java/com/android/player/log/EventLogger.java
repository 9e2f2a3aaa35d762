/*
 * Implements all three of the player's listener interfaces and writes each callback as one log
 * line tagged EventLogger. startSession sets the reference time, and every later line shows the
 * seconds since then in brackets, so it should be called before the events of interest.
 */
package com.android.player.log;

import android.os.SystemClock;

import com.android.player.VideoPlayer;
import com.pelbevia.gifer.util.Logger;

import java.io.IOException;
import java.util.Locale;

/**
 * Logs the player's events, each with the seconds since startSession.
 */
public class EventLogger implements VideoPlayer.Listener, VideoPlayer.InternalErrorListener,
        VideoPlayer.InfoListener {
    private static final String TAG = "EventLogger";
    /**
     * Zero until startSession runs, so lines logged before it show seconds since boot.
     */
    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Logger.d(TAG, "start [0]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onPlayerError(Exception e) {
        Logger.e(TAG, "playerFailed [" + getSessionTime() + "] " + e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        Logger.d(TAG, "videoSizeChanged [" + getSessionTime() + ", " + width + ", " + height + ", "
                + unappliedRotationDegrees + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onLoadError(IOException e) {
        Logger.e(TAG, "loadError [" + getSessionTime() + "] " + e);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        Logger.d(TAG, "droppedFrames [" + getSessionTime() + ", " + count + ", " + elapsedMs + "]");
    }

    private String getSessionTime() {
        // Elapsed ms over 1000 with two decimals, so 1234 ms shows as 1.23; Locale.US keeps the
        // decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }
}
