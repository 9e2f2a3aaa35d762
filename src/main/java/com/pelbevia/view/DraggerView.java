/*
 * The handles startX and endX are pixels from the left edge, bounded by the view width and by
 * videoEnd, which is the video's last cell less the strip's scroll. A touch moves the nearer
 * handle, and on release the SeekHandler gets its pixel position. While playing, onDraw reads the
 * presenter's position and redraws every 30 ms to move a white progress line.
 */
package com.pelbevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelbevia.gifer.util.DensityUtil;
import com.pelbevia.gifer.video.encode.VideoConvertActivity;

/**
 * Laid over the thumbnail strip. Draws the chosen range between a start and an end handle and dims
 * the rest. Positions are pixels in this view; a cell of the strip is one second.
 */
public class DraggerView extends View {
    private static final int NONE = 0;
    private static final int START = 1;
    private static final int END = 2;

    /**
     * Twenty cells span the screen: on a 1080 px screen a cell is 54 px, and endX starts at 1080.
     */
    private final int cell = DensityUtil.getScreenWidth() / 20;
    private final Paint dimPaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final Paint linePaint = new Paint();
    private VideoConvertActivity presenter;
    private VideoConvertActivity.SeekHandler handler;
    private int maxClip;
    private int fence;
    private boolean playing;
    private int startX = 0;
    private int endX = cell * 20;
    private int dragging = NONE;

    public DraggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        handlePaint.setColor(Color.rgb(255, 193, 7));
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(3f);
    }

    public void setPresenter(VideoConvertActivity presenter) {
        this.presenter = presenter;
    }

    public void setHandler(VideoConvertActivity.SeekHandler handler) {
        this.handler = handler;
    }

    /**
     * The video holds clips cells; the end handle never goes past them.
     */
    public void setMaxClip(int clips) {
        maxClip = clips;
        // This only lowers endX: with 12 clips, 54 px cells and no scroll, videoEnd is 648, so the
        // end handle moves from 1080 to 648.
        endX = Math.min(endX, videoEnd());
        invalidate();
    }

    /**
     * fence is the strip's scroll in pixels.
     */
    public void setFence(int px) {
        fence = px;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    private int videoEnd() {
        // Scrolling the strip by fence moves the video's end left by the same amount, so 648
        // becomes 548 for a 100 px scroll.
        return maxClip * cell - fence;
    }

    /**
     * A touch near a handle drags it and is sent to the handler on lifting; other touches go on to
     * the strip below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int toStart = Math.abs(x - startX);
                int toEnd = Math.abs(x - endX);
                // A touch more than one cell from both handles returns false, so this view gets no
                // more events from that gesture and the strip below handles it.
                if (Math.min(toStart, toEnd) > cell) {
                    return false;
                }
                // When both distances are equal, the start handle is picked.
                dragging = toEnd < toStart ? END : START;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == START) {
                    // The start stays at least one cell before the end and never goes below 0.
                    startX = Math.max(0, Math.min(x, endX - cell));
                } else if (dragging == END) {
                    // Capped by the view width and videoEnd, but kept at least one cell after the
                    // start; if videoEnd is below startX + cell, the lower bound wins.
                    endX = Math.max(startX + cell, Math.min(x, Math.min(getWidth(), videoEnd())));
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging == START) {
                    // setHandler must have been called before a handle is released.
                    handler.seekToStart(startX);
                } else if (dragging == END) {
                    handler.seekToEnd(endX);
                }
                dragging = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // With 54 px cells, each handle bar is 13 px wide and is drawn just inside the range.
        int handleWidth = Math.max(4, cell / 4);
        canvas.drawRect(0, 0, startX, height, dimPaint);
        canvas.drawRect(endX, 0, width, height, dimPaint);
        canvas.drawRect(startX, 0, startX + handleWidth, height, handlePaint);
        canvas.drawRect(endX - handleWidth, 0, endX, height, handlePaint);
        if (playing && presenter != null) {
            // The position is taken as ms: 2500 ms with 54 px cells gives 135 px, less the scroll.
            float lineX = presenter.getCurrentPosition() * cell / 1000 - fence;
            canvas.drawLine(lineX, 0, lineX, height, linePaint);
            // Keeps redrawing about every 30 ms until playing turns false or the presenter is
            // unset.
            postInvalidateDelayed(30);
        }
    }
}
