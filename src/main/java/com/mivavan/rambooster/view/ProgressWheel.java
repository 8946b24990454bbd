/*
 * Draws a grey rim and a colored bar on a square centered in the padded view, with centered text.
 * The setters change plain fields and redraw with postInvalidate, and onDraw reads those fields.
 * While spinning, onDraw itself advances mProgress and schedules the next frame, so the animation
 * runs until a setter clears mSpinning.
 */
package com.mivavan.rambooster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise by a number of degrees (0..360), can spin while work runs, and
 * shows lines of text (split at "\n") in its middle.
 */
public class ProgressWheel extends View {

	/**
	 * Each frame moves a 90-degree arc by 10 degrees about every 16 ms, so a full turn takes 36
	 * frames, roughly 0.6 s.
	 */
	private static final int SPIN_STEP = 10;
	private static final int SPIN_ARC = 90;
	private static final long SPIN_DELAY = 16;

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	/**
	 * The filled degrees when still; while spinning, the same field is the arc's start angle.
	 */
	private int mProgress;
	private boolean mSpinning;
	private String[] mLines = new String[0];
	private boolean mTextVisible = true;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(12 * density);
		mRimPaint.setColor(0x33AAAAAA);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(12 * density);
		mBarPaint.setColor(0xFF33B5E5);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(18 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Degrees of the ring to fill, 0..360; may be called from any thread. */
	public void setProgress(int degrees) {
		mSpinning = false;
		mProgress = degrees;
		postInvalidate();
	}

	public void incrementProgress() {
		mSpinning = false;
		mProgress++;
		// 360 is shown once, and the next step, 361, starts over at 0.
		if (mProgress > 360)
			mProgress = 0;
		postInvalidate();
	}

	public void spin() {
		mSpinning = true;
		postInvalidate();
	}

	public void stopSpinning() {
		mSpinning = false;
		mProgress = 0;
		postInvalidate();
	}

	public boolean isSpining() {
		return mSpinning;
	}

	public void setText(String text) {
		mLines = text.split("\n");
		postInvalidate();
	}

	public void setTextVisible(boolean visible) {
		mTextVisible = visible;
		postInvalidate();
	}

	public void setBarColor(int color, boolean redraw) {
		mBarPaint.setColor(color);
		if (redraw)
			postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = mBarPaint.getStrokeWidth();
		// This is the largest square inside the padding, centered, with the arc box inset by half
		// the stroke. A 200x300 view with no padding and a 24 px stroke gives a square at top 50
		// and an arc box from 12 to 188 across and from 62 to 238 down.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		if (mSpinning) {
			canvas.drawArc(mBounds, mProgress - 90, SPIN_ARC, false, mBarPaint);
			mProgress = (mProgress + SPIN_STEP) % 360;
			postInvalidateDelayed(SPIN_DELAY);
		} else {
			// Starting at -90 makes the fill begin at twelve o'clock and run clockwise.
			canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		}
		if (mTextVisible && mLines.length > 0) {
			float lineHeight = mTextPaint.getTextSize() * 1.2f;
			// Moves the first baseline up by half the height of the extra lines. Subtracting half
			// of ascent plus descent centers the glyphs on the middle instead of resting them on
			// it.
			float y = mBounds.centerY() - lineHeight * (mLines.length - 1) / 2
					- (mTextPaint.descent() + mTextPaint.ascent()) / 2;
			for (String line : mLines) {
				canvas.drawText(line, mBounds.centerX(), y, mTextPaint);
				y += lineHeight;
			}
		}
	}
}
