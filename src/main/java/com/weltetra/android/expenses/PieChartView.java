/*
 * Draws a pie chart in which each map entry gets a colored wedge sized by its share of the total
 * amount. updateData copies the map with computed ratios and invalidates the view. onSizeChanged
 * fits the oval, and onDraw sweeps wedges clockwise from angle 0 in the map's iteration order.
 * When no entry has a positive share, a single oval in the default color is drawn instead.
 * updateData must run before the first draw, since onDraw reads mData.
 */
package com.weltetra.android.expenses;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PieChartView extends View {
    /**
     * Callers only set color and amount; ratio is filled only in the copies made by deepConeData.
     */
    public static class Data {

        private int color;

        private double amount;

        private double ratio;

        Data(int color, double amount) {
            this.color = color;
            this.amount = amount;
        }

    }

    private Map<Long, Data> mData;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mDefaultColor = 0x88000000;

    private RectF mOval = new RectF();

    /**
     * When true, the pie is a circle centered in the view; when false, it stretches to an ellipse
     * filling the view.
     */
    private boolean mKeepAspect = true;

    public PieChartView(Context context, int defaultColorResId) {
        super(context);

        mDefaultColor = context.getResources().getColor(defaultColorResId);
    }

    public PieChartView(Context context, Map<Long, Data> chartData, int defaultColorResId) {
        this(context, defaultColorResId);
        updateData(chartData, false);
    }

    public void updateData(Map<Long, Data> chartData, boolean animated) {

        deepConeData(chartData);

        invalidate();
    }

    public void setKeepAspect(boolean keep) {
        mKeepAspect = keep;
        invalidate();
    }

    /**
     * Builds new Data copies, so later changes to the caller's map or objects don't affect
     * drawing; e.g. amounts 30 and 10 give ratios 0.75 and 0.25. With a zero total every ratio
     * stays 0, which makes onDraw fall back to the default oval.
     */
    private void deepConeData(Map<Long, Data> chartData) {
        double totalAmount = getSum(chartData);

        Map<Long, Data> newDatas = new HashMap<Long, Data>();

        Set<Long> keys = chartData.keySet();
        for (Long key : keys) {
            Data d = chartData.get(key);

            Data newData = new Data(d.color, d.amount);

            if (totalAmount != 0)
                newData.ratio = newData.amount / totalAmount;

            newDatas.put(key, newData);
        }

        this.mData = newDatas;
    }

    private double getSum(Map<Long, Data> chartData) {
        double total = 0;

        Set<Long> keys = chartData.keySet();
        for (Long key : keys) {
            Data d = chartData.get(key);
            total += d.amount;
        }

        return total;
    }

    private void calcOval(int w, int h) {
        if (!mKeepAspect) {
            mOval = new RectF(0, 0, w, h);
        } else {
            int size, startX, startY;

            // e.g. a 400×300 view gives size 300 and startX 50, so the circle's bounds are (50, 0,
            // 350, 300).
            if (w > h) {
                size = h;
                startX = (w - h) / 2;
                startY = 0;
            } else {
                size = w;
                startX = 0;
                startY = (h - w) / 2;
            }

            mOval = new RectF(startX, startY, startX + size, startY + size);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        calcOval(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean bDraw = false;

        Set<Long> keys = mData.keySet();
        float currStartAngle = 0;
        for (Long k : keys) {
            Data d = mData.get(k);
            float sweep = (float) (360 * d.ratio);

            // Zero and negative shares draw nothing and don't advance the start angle.
            if (sweep <= 0)
                continue;

            bDraw = true;

            float stopAngle = currStartAngle + sweep;

            // Float rounding can push the last stop angle slightly past 360, so the final sweep is
            // trimmed to end at 360.
            if (stopAngle > 360) {
                sweep = 360 - currStartAngle;
            }

            mPaint.setColor(d.color);

            canvas.drawArc(mOval, currStartAngle, sweep, true, mPaint);

            currStartAngle = stopAngle;
        }

        if (!bDraw) {
            mPaint.setColor(mDefaultColor);
            canvas.drawOval(mOval, mPaint);
        }
    }

}
