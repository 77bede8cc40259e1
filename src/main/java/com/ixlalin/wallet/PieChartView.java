/*
 * Draws its data points as pie wedges, clockwise from the top, across the whole view rectangle, so
 * a non-square view draws an oval.
 */
package com.ixlalin.wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie chart: one slice a value, sized by its share of the sum, each in its own colour.
 */
public class PieChartView extends View {
    private static final int[] COLORS = {Color.rgb(21, 101, 192), Color.rgb(46, 125, 50),
            Color.rgb(249, 168, 37), Color.rgb(198, 40, 40), Color.rgb(106, 27, 154)};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float[] dataPoints = new float[0];

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The array is stored as passed and must not be null; invalidate schedules the redraw.
     */
    public void setDataPoints(float[] dataPoints) {
        this.dataPoints = dataPoints;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sum = 0;
        for (float value : dataPoints) {
            sum += value;
        }
        // Nothing is drawn when there are no values or their sum is zero or negative.
        if (sum <= 0) {
            return;
        }
        oval.set(0, 0, getWidth(), getHeight());
        float startAngle = -90;
        for (int i = 0; i < dataPoints.length; i++) {
            // For [1, 3] the sum is 4: slice 0 sweeps 90 degrees from -90, and slice 1 sweeps 270
            // degrees from 0. A sixth value reuses the first colour.
            float sweepAngle = 360 * dataPoints[i] / sum;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawArc(oval, startAngle, sweepAngle, true, paint);
            startAngle += sweepAngle;
        }
    }
}
