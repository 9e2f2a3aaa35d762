/*
 * Draws a dark bar whose red part shows how much of a fixed 20000 ms budget has been counted, and
 * reports to a listener. startCounting stamps the uptime clock and posts a runnable to the main
 * looper, which repeats every 50 ms: it adds the running span to the stored total, redraws and
 * reports a percentage, and at the budget it stops, pins the total and reports the end.
 * stopCounting folds the running span into the stored total, so the next start resumes from there;
 * onDraw reads the same three fields.
 */
package com.pelbevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar showing how much of the recording limit is used. Counting pauses and resumes, adding up
 * the time counted; at the limit it stops and reports onCounterEnd.
 */
public class LimitProgressButton extends View {

    /**
     * The longest recording, the longest range the convert screen takes.
     */
    private static final long LIMIT_MS = 20000;

    /**
     * Delay between ticks, giving about 20 progress reports a second.
     */
    private static final long TICK_MS = 50;

    /**
     * Bound to the main looper, so ticks, invalidate and listener calls all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Paint trackPaint = new Paint();

    private final Paint progressPaint = new Paint();

    private CounterListener counterListener;

    private boolean counting;

    /**
     * Sum of finished spans only; the span since startTime is added live by tick and onDraw.
     */
    private long countedMs;

    private long startTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stored total plus the running span: with 12000 ms stored and a start 3000 ms ago,
            // elapsed is 15000 and 75 is reported.
            long elapsed = countedMs + SystemClock.uptimeMillis() - startTime;
            if (elapsed >= LIMIT_MS) {
                // stopCounting adds the running span first, and the next line then pins the total,
                // so an overshoot such as 20040 is stored as 20000.
                stopCounting();
                countedMs = LIMIT_MS;
                invalidate();
                if (counterListener != null) {
                    counterListener.onCounterEnd();
                }
                return;
            }
            invalidate();
            if (counterListener != null) {
                counterListener.onCounterProgress(elapsed * 100f / LIMIT_MS);
            }
            // Reschedules itself; stopCounting removes the pending run.
            handler.postDelayed(this, TICK_MS);
        }
    };

    public LimitProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.DKGRAY);
        progressPaint.setColor(Color.RED);
    }

    public void setCounterListener(CounterListener listener) {
        this.counterListener = listener;
    }

    /**
     * Resumes from the stored total rather than zero, and a call while counting does nothing. Once
     * the limit was reached, a new start ends again on its first tick.
     */
    public void startCounting() {
        if (counting) {
            return;
        }
        counting = true;
        startTime = SystemClock.uptimeMillis();
        if (counterListener != null) {
            counterListener.onCounterStart();
        }
        // The first tick runs at once, so a progress report follows onCounterStart immediately.
        handler.post(tick);
    }

    public void stopCounting() {
        if (!counting) {
            return;
        }
        counting = false;
        handler.removeCallbacks(tick);
        countedMs += SystemClock.uptimeMillis() - startTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Same sum as the tick, so a redraw between ticks is current.
        long used = counting ? countedMs + SystemClock.uptimeMillis() - startTime : countedMs;
        // Capped at 1: 10000 ms fills half the width, and anything from 20000 on fills all of it.
        float fraction = Math.min(1f, used / (float) LIMIT_MS);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), progressPaint);
    }

    public interface CounterListener {

        void onCounterProgress(float percentage);

        void onCounterStart();

        void onCounterEnd();
    }
}
