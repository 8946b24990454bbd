package com.mivavan.rambooster.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The action-bar drawer icon: three bars (parameter 0) that turn into an arrow (parameter 1) as
 * the drawer slides open. Flipped, the arrow points the other way, as when the drawer is open.
 */
public class DrawerArrowDrawable extends Drawable {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mSize;
	private float mParameter;
	private boolean mFlip;

	public DrawerArrowDrawable(Resources resources) {
		float density = resources.getDisplayMetrics().density;
		// The intrinsic size is 24dp square, for example 72px at density 3.
		mSize = Math.round(24 * density);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setStrokeWidth(2 * density);
		mPaint.setColor(0xFFFFFFFF);
	}

	public void setStrokeColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	public void setFlip(boolean flip) {
		mFlip = flip;
		invalidateSelf();
	}

	public void setParameter(float parameter) {
		// Clamped to 0..1 so the bars never overshoot the arrow or the three-bar shape.
		mParameter = Math.max(0f, Math.min(1f, parameter));
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// For 72px bounds: w = 54, half = 27 and gap = 18, so the bars sit 18px apart.
		float w = b.width() * 0.75f;
		float cx = b.exactCenterX();
		float cy = b.exactCenterY();
		float gap = b.height() * 0.25f;
		float p = mParameter;
		canvas.save();
		// The arrow turns half a turn while it forms; flipped, it ends pointing the other way.
		canvas.rotate((mFlip ? -180 : 180) * p, cx, cy);
		float half = w / 2;
		// Middle bar shortens slightly; top and bottom bars close towards its right end.
		canvas.drawLine(cx - half, cy, cx + half - p * gap * 0.3f, cy, mPaint);
		float tipX = cx + half;
		// Moves from the left end of the bar at p = 0 to the centre at p = 1.
		float outerX = cx - half + p * (w / 2);
		// At p = 1 this bar runs from (cx, cy - 0.35w) to (cx + half - 0.05w, cy), forming one
		// side of the arrow head. The next line mirrors it below.
		canvas.drawLine(outerX, cy - gap + p * (gap - w * 0.35f), tipX - p * (w * 0.05f),
				cy - gap + p * gap, mPaint);
		canvas.drawLine(outerX, cy + gap - p * (gap - w * 0.35f), tipX - p * (w * 0.05f),
				cy + gap - p * gap, mPaint);
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the anti-aliased strokes and alpha leave pixels partly covered.
		return PixelFormat.TRANSLUCENT;
	}
}
