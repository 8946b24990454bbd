/*
 * Custom view that draws a two-slice pie of free versus used amounts from a UsageStat, with a size
 * label inside each slice. onSizeChanged computes a centered square in mColorRect, which onDraw
 * reads, so drawing depends on a size change having happened first. setData stores the current
 * stat and requests a redraw. setOldData stores an earlier stat whose slices are drawn slightly
 * larger behind the current ones. UsageStat turns total and avail into UsageItem slices with theme
 * colors and formatted labels.
 */
package com.mivavan.rambooster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.mivavan.rambooster.util.ThemeUtil;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.List;

public class UsageView extends View {
    /**
     * Set only by setUpColorRect, so it stays null until the first onSizeChanged.
     */
    private RectF mColorRect;
    private Paint mContentPaint;
    private static final float BORDER_WIDTH_PX = 1;

    public UsageView(Context context) {
        this(context, null);
    }

    public UsageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UsageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mContentPaint = new Paint();
        mContentPaint.setAntiAlias(true);
        mContentPaint.setStyle(Paint.Style.FILL);
        mContentPaint.setTextAlign(Paint.Align.CENTER);
        mContentPaint.setTextScaleX(1);
        // Center alignment makes the x passed to drawText the horizontal middle of each label.
        mContentPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.textsize));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw color rect
        RectF rect = mColorRect;
        float cx = rect.centerX();
        float cy = rect.centerY();
        // Half-width and half-height of the pie rectangle; because the bottom is inset twice as
        // much, ry is one pixel smaller than rx.
        float rx = (rect.right - rect.left) / 2;
        float ry = (rect.bottom - rect.top) / 2;

        if (mData != null)
            if (mData.total < 10) {
                mContentPaint.setColor(Color.WHITE);
                canvas.drawRect(rect, mContentPaint);
                mContentPaint.setColor(Color.BLACK);
                canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, mContentPaint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.top, mContentPaint);
                canvas.drawText("", cx, cy, mContentPaint);
            } else {
                int start;
                // Summing the items gives avail plus (total minus avail), which equals total. For
                // example, with total 4000 and avail 1000, the free slice sweeps 90 degrees and
                // the used slice sweeps 270.
                long total = 0;
                List<UsageItem> items = mData.getUsageItems(getContext());
                for (UsageItem item: items)
                    total += item.count;
                // drawArc measures 0 degrees at three o'clock and runs clockwise, so -90 starts
                // the first slice at twelve o'clock.
                start = -90;
                int del = 5;
                // Each drawn sweep gets one extra degree, so neighbouring slices overlap by that
                // much.
                int pad = 1; // padding of arc
                // Old slices are drawn first on a rectangle grown by del pixels on every side, so
                // they show as an outer ring behind the current pie. Their sweeps are divided by
                // the current total, not the old one.
                if (oldItems != null) {
                    List<UsageItem> oldUsageItems = oldItems.getUsageItems(getContext());
                    for (UsageItem item : oldUsageItems) {
                        mContentPaint.setColor(item.bcolor);
                        float sweep = 360 * ((float) item.count / total) + pad;
                        RectF oldrec = new RectF(rect.left - del, rect.top - del, rect.right + del, rect.bottom + del);
                        canvas.drawArc(oldrec, start, sweep, true, mContentPaint);
                        start += sweep;
                    }
                }
                start = -90;
                for (UsageItem item : items) {
                    mContentPaint.setColor(item.bcolor);
                    float sweep = 360 * ((float) item.count / total) + pad;
                    canvas.drawArc(rect, start, sweep, true, mContentPaint);
                    start += sweep;
                }
                start = -90;

                // Each label sits at half the radius along the slice's middle angle, converted to
                // radians. For example, a 90 degree slice starting at -90 has its middle at -45
                // degrees, giving x = cx + rx·0.707/2.
                for (UsageItem item : items) {
                    float sweep = 360 * ((float) item.count / total);
                    float angle = (float) ((start + sweep / 2) / 180 * Math.PI);
                    float x = (float) (cx + rx * Math.cos(angle) / 2);
                    float y = (float) (cy + ry * Math.sin(angle) / 2);
                    // A label within 15 px of the vertical center is moved 30 px further away;
                    // exactly on the center it moves up.
                    if (Math.abs(y - cy) < 15)
                        y += 30 * ((y - cy > 0) ? 1 : -1);
                    mContentPaint.setColor(item.tcolor);
                    canvas.drawText(item.label, x, y, mContentPaint);
                    start += sweep;
                }

            }
    }

    private UsageStat oldItems;
    /**
     * Does not call invalidate, so the old data appears on the next redraw, such as the one
     * setData triggers.
     */
    public void setOldData(UsageStat items) {
        this.oldItems = items;
    }

    private UsageStat mData;
    public void setData(UsageStat data) {
        this.mData = data;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The final size is taken straight from the parent's spec sizes whatever the mode, so the
        // view fills the space it is offered.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Prepare needed variable for drawing
        RectF drawingRect = new RectF();
        drawingRect.left = getPaddingLeft();
        drawingRect.right = w - getPaddingRight();
        drawingRect.top = getPaddingTop();
        drawingRect.bottom = h - getPaddingBottom();
        float dx = drawingRect.right - drawingRect.left;
        float dy = drawingRect.bottom - drawingRect.top;

        // Shrinks the longer side to make a centered square. For example, 300×200 with no padding
        // gives left 50, right 250, top 0 and bottom 200.
        float minSize = Math.min(dx, dy);

        drawingRect.left += (dx - minSize) / 2;
        drawingRect.right -= (dx - minSize) / 2;
        drawingRect.top += (dy - minSize) / 2;
        drawingRect.bottom -= (dy - minSize) / 2;

        setUpColorRect(drawingRect);
    }

    private void setUpColorRect(RectF drawingRect) {
        float left = drawingRect.left + BORDER_WIDTH_PX;
        float top = drawingRect.top + BORDER_WIDTH_PX;
        float bottom = drawingRect.bottom  - BORDER_WIDTH_PX*2;
        float right = drawingRect.right - BORDER_WIDTH_PX;
        mColorRect = new RectF(left, top, right, bottom);
    }


    public static class UsageStat {
        public String label;
        public double total, avail;

        /**
         * Returns the free item first, then the used one, with theme color indices 3 and 4 for
         * free and 1 and 2 for used. Counts are cast to long and formatted as byte sizes.
         */
        ArrayList<UsageItem> getUsageItems(Context c) {
            ArrayList<UsageItem> res = new ArrayList<UsageItem>();
            UsageItem item = new UsageItem();
            item.count = avail;
            item.bcolor = ThemeUtil.getValueColor(ThemeUtil.getThemeView(c), 3);
            item.tcolor = ThemeUtil.getValueColor(ThemeUtil.getThemeView(c), 4);
            item.label = c.getString(R.string.free_view) + " " + android.text.format.Formatter.formatFileSize(c, (long)item.count);
            res.add(item);
            item = new UsageItem();
            item.count = total - avail;
            item.bcolor = ThemeUtil.getValueColor(ThemeUtil.getThemeView(c), 1);
            item.tcolor = ThemeUtil.getValueColor(ThemeUtil.getThemeView(c), 2);
            item.label = c.getString(R.string.usage_view) + " " + android.text.format.Formatter.formatFileSize(c, (long)item.count);
            res.add(item);
            return res;
        }

        /**
         * Copies the three public fields into a new instance without calling Object.clone.
         */
        public UsageStat clone() {
            UsageStat copy = new UsageStat();
            copy.label = label;
            copy.total = total;
            copy.avail = avail;
            return copy;
        }
    }

    /**
     * One pie slice: count sets its share, bcolor fills the arc, and tcolor colors its label.
     */
    private static class UsageItem {
        public String label;
        public double count;
        public int bcolor, tcolor;
    }
}
