package com.pelbevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Laid over the video at its size. While enabled, a drag draws the crop rectangle from the
 * touch-down point to the finger and reports its corners in view pixels.
 */
public class CropView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean cropEnabled;
    private CropCallback callback;
    private float downX;
    private float downY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.YELLOW);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    public void setCropCallback(CropCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled) {
            return false;
        }
        // The finger is kept inside the view so the rectangle stays on the video.
        float x = Math.max(0, Math.min(getWidth(), event.getX()));
        float y = Math.max(0, Math.min(getHeight(), event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                rect.setEmpty();
                if (callback != null) {
                    callback.onCropStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                rect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
                if (callback != null) {
                    callback.onCropChanged(rect.left, rect.top, rect.right, rect.bottom, getWidth(), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (callback != null) {
                    callback.onCropStopped();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!rect.isEmpty()) {
            canvas.drawRect(rect, paint);
        }
    }

    public interface CropCallback {
        /**
         * Corners in view pixels; scale is the view's width, so videoWidth / scale maps to video
         * pixels.
         */
        void onCropChanged(float leftTopX, float leftTopY, float rightBottomX, float rightBottomY,
                           float scale, float rotateDegree);

        void onCropStopped();

        void onCropStarted();
    }
}
