/*
 * Animates a view's size by rewriting its layout params each frame: width and height are
 * interpolated linearly from the start values to the end values, and a layout is requested so the
 * parent measures the view again.
 */
package com.mivavan.rambooster.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view from one width and height to another by changing its layout params.
 */
public class ResizeAnimation extends Animation {
    private final View mView;
    private final int mFromWidth;
    private final int mFromHeight;
    private final int mToWidth;
    private final int mToHeight;

    public ResizeAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight, long duration) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
        setDuration(duration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // A view with no layout params yet has nothing to resize, so that frame is skipped instead
        // of throwing.
        if (params == null)
            return;
        // Example: from 100 to 300 at interpolatedTime 0.25 gives 100 + 200 * 0.25 = 150; the int
        // cast truncates toward zero.
        params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // True tells the framework the view's bounds change while this runs.
        return true;
    }
}
