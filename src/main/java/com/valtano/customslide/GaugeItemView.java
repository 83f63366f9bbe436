package com.valtano.customslide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A half-circle gauge. The progress is the swept angle in degrees along the upper half, from the
 * left end (0) to the right end (180); values outside that range are clamped.
 */
public class GaugeItemView extends View {

    private static final int MAX_PROGRESS = 180;
    private static final int TRACK_COLOR = 0xFFE0E0E0;
    private static final int PROGRESS_COLOR = 0xFF4CAF50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;

    public GaugeItemView(Context context) {
        super(context);
        init();
    }

    public GaugeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The arc is a half circle, so its radius fits both half the width and the full height.
        float stroke = Math.max(1f, Math.min(width, height) / 8f);
        float radius = Math.min(width / 2f, height - stroke / 2f) - stroke / 2f;
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + (height + radius) / 2f;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        paint.setStrokeWidth(stroke);
        paint.setColor(TRACK_COLOR);
        canvas.drawArc(arcBounds, 180, MAX_PROGRESS, false, paint);
        if (progress > 0) {
            paint.setColor(PROGRESS_COLOR);
            canvas.drawArc(arcBounds, 180, progress, false, paint);
        }
    }
}
